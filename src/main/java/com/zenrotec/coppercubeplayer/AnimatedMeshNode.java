/*
 * Plays a frame range of a mesh template on a scene node and draws its buffers. process() turns
 * elapsed time into currentFrame, looping or clamping within startFrame..endFrame, and for
 * joint-bound meshLinks copies joint world matrices into the linked material nodes. render() poses
 * a SkeletalAnimator template at currentFrame, rebuilds the skin only when it isn't static, and
 * draws each buffer in the pass that matches its material's transparency. When a loop wraps or
 * setRange changes the range, the shown joint pose is stored in keyFrames. For transitionTime
 * clock ticks after that, interpolateFrames restores the stored pose before each advance, so the
 * new pose blends from it.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

public class AnimatedMeshNode extends SceneNode
{
	public ObjectTemplate mesh;
	public boolean looping;
	public BoundingBox transform;
	public int startFrame;
	public int endFrame;	
	/**
	 * The constructor replaces this with 250; it is the length of a blend, compared against
	 * differences of Clock.getTime().
	 */
	public int transitionTime = 0;
	public boolean interpolate = true;
	public ArrayList materials = new ArrayList();
	/**
	 * Frames advanced per unit of (currentTime - startTime); with 0.25, 100 elapsed units move 25
	 * frames past startFrame.
	 */
	public float frameStep = 0.25f;
	/**
	 * Reference time for frame playback; setRange resets it so that elapsed time maps back to
	 * currentFrame.
	 */
	public int startTime = Clock.getTime();
	public float currentFrame;
	/**
	 * Set after the first render of a skeletal template; beginTransition does nothing until then,
	 * and render marks buffers dirty on that first draw.
	 */
	private boolean wasRendered = false;
	/**
	 * With Settings.vsync on, process() recomputes the frame only once more than 100
	 * Clock.currentMillis() units have passed since this time; zero forces a recompute.
	 */
	private int lastProcessTime = 0;
	
	/**
	 * MaterialBinding entries tie a joint index to a MaterialNode; onAdded resolves their nodeIds
	 * and drops any it cannot resolve.
	 */
	public ArrayList meshLinks;
	
	private boolean transitioning;
	/**
	 * Stored pose with one Placement per joint, index-aligned with the animator's nodes; it grows
	 * as needed and never shrinks.
	 */
	private ArrayList keyFrames;
	private int transitionStart;
	
	public AnimatedMeshNode()
	{		
		transitionTime = 250;
		interpolate = true;
		transitioning = false;
		keyFrames = new ArrayList();
		transitionStart = 0;
		meshLinks = new ArrayList();
	}
	
	// Stores the current joint pose so the following frames can blend from it.
	private void beginTransition(float frame)
	{
		if (wasRendered)
		{
			// Blending applies only to SkeletalAnimator templates; other templates skip the
			// snapshot.
			SkeletalAnimator joints = (this.mesh instanceof SkeletalAnimator) ? (SkeletalAnimator) this.mesh : null;
			if (joints != null)
			{
				// Poses the joints at the outgoing frame first, blending if a transition is
				// already running, so the snapshot matches what was last shown.
				interpolateFrames(frame);
				transitionStart = Clock.getTime();			
				transitioning = true;
				ensureKeyFrames(joints.nodes);
				for (int i = 0; i < joints.nodes.size(); i++)
				{
					Placement key = (Placement) keyFrames.get(i);
					AnimationNode pk = (AnimationNode) joints.nodes.get(i);
					// Copies are stored so that later posing of the joint cannot change the
					// snapshot.
					key.position = pk.position.copy();
					key.scale = pk.scale.copy();
					key.rotation = pk.rotation.copy();
				}
			}
		}
	}
	
	/**
	 * Pads keyFrames with identity placements (zero position, unit scale, default quaternion)
	 * until there is one per joint; surplus entries are left in place.
	 */
	private void ensureKeyFrames(ArrayList joints)
	{
		int key = joints.size();
		if (key > keyFrames.size())
		{
			while (keyFrames.size() < key)
			{
				Placement v = new Placement();
				v.position = new Vector3(0.0f, 0.0f, 0.0f);
				v.scale = new Vector3(1.0f, 1.0f, 1.0f);
				v.rotation = new Quaternion();
				keyFrames.add(v);
			}
		}
	}
	
	// While a transition runs, restores the stored pose and blends towards the given frame.
	private boolean interpolateFrames(float frame)
	{	
		// position is the blend weight passed to advance, where 1 means the target frame alone;
		// with transitionTime 250 and 100 ticks elapsed it is 0.4. Once more than transitionTime
		// has elapsed, transitioning is cleared and the weight stays 1.
		boolean success = false;
		SkeletalAnimator joints = (this.mesh instanceof SkeletalAnimator) ? (SkeletalAnimator) this.mesh : null;
		if (joints != null)
		{
			float position = 1;
			if (transitioning)
			{
				int c = Clock.getTime();
				if ((c - transitionStart) > transitionTime)
					transitioning = false;
				else
				{
					position = ((float)(c - transitionStart)) / transitionTime;
					ensureKeyFrames(joints.nodes);
					for (int i = 0; i < joints.nodes.size(); i++)
					{
						Placement key = (Placement) keyFrames.get(i);
						AnimationNode output = (AnimationNode) joints.nodes.get(i);	
						// Writes the snapshot back into the joints so that advance blends from it
						// rather than from the last computed pose.
						output.position = key.position.copy();
						output.scale = key.scale.copy();
						output.rotation = key.rotation.copy();
					}
				}
			}	
			success = joints.advance(frame, position);			
		}
		return success;
	}
	
	@Override
	public final RenderState getMaterial(int property)
	{		
		// Returns the material at an existing index. Asking for exactly the next index (size),
		// with a mesh that has items and an index below 256, appends a new RenderState. With 3
		// materials, index 3 creates a fourth and index 5 returns null.
		if (materials != null)
		{
			if ((property >= 0) && (property < materials.size()))
			{
				RenderState material = (RenderState) materials.get(property);
				return material;
			}
			else
			if ((mesh != null) && (mesh.items != null) && (property >= 0) && ((materials.size() == property) && (property < 256)))
			{
				RenderState newMaterial = new RenderState();
				materials.add(newMaterial);
				return newMaterial;
			}	
		}
		return null;
	}

	@Override
	public final SceneNode createClone(SceneNode root, int clientW, int clientH)
	{
		AnimatedMeshNode node = new AnimatedMeshNode();
		cloneInto(node, root, clientW, clientH);
		// The template is shared, not copied; materials are deep-copied below, and the clone
		// starts with no transition in progress.
		node.mesh = mesh;
		for (int i = 0; i < materials.size(); i++)
		{
			RenderState material = (RenderState) materials.get(i);
			node.materials.add(material.copy());
		}
		if (transform != null)
			node.transform = transform.copy();
		node.nodeLink = nodeLink;
		node.lastProcessTime = lastProcessTime;
		node.frameStep = frameStep;
		node.startTime = startTime;
		node.startFrame = startFrame;
		node.endFrame = endFrame;
		node.looping = looping;
		node.currentFrame = currentFrame;
		node.transitionTime = transitionTime;
		node.interpolate = interpolate;
		node.transitioning = false;
		node.keyFrames = new ArrayList();
		node.transitionStart = 0;
		// Bindings become new objects that still point at the same MaterialNode and nodeId;
		// onAdded re-resolves them against the clone's scene.
		for (int i = 0; i < meshLinks.size(); i++)
		{
			MaterialBinding link = new MaterialBinding();
			link.material = ((MaterialBinding) meshLinks.get(i)).material;
			link.jointIndex = ((MaterialBinding) meshLinks.get(i)).jointIndex;
			link.nodeId = ((MaterialBinding) meshLinks.get(i)).nodeId;
			node.meshLinks.add(link);
		}		
		return node;
	}

	public final void setMesh(ObjectTemplate target)
	{
		if (target != null)
		{
			mesh = target;
			// Takes the template's bounding box and selects its whole frame range; setRange clamps
			// the end to getSize() - 1.
			transform = mesh.getBoundingBox();
			setRange(0, mesh.getSize());
		}
	}
	
	@Override
	public final void render(Renderer r)
	{
		FrustumPlanes frustum;
		// Skips drawing when the world bounds lie outside the owner's clip frustum.
		if (owner != null)
			if ((frustum = owner.getClipArea()) != null)
				if (!frustum.intersectsBox(getWorldBounds()))
					return;
		r.applyModel(worldTransform);
		boolean active = false, invisible;
		SkeletalAnimator joints = (this.mesh instanceof SkeletalAnimator) ? (SkeletalAnimator) this.mesh : null;
		if (joints != null)
		{
			// The pose is only rebuilt when isStatic() returns false.
			invisible = joints.isStatic();
			if (!invisible)
			{
				if (joints != null)
				{
					active = interpolateFrames(currentFrame);
					// After each non-static pose, the node's box is replaced by a copy of the
					// animator's, which createBoundingBox then returns.
					transform = joints.getBoundingBox().copy();
					// Rebuild when advance succeeded or the animator reports upToDate; a lit
					// material has update() skin the normals too.
					if (active || joints.upToDate)
					{
						boolean skinNormals = false;
						for (int i = 0; i < materials.size(); i++)
						{
							RenderState setup = (RenderState) materials.get(i);
							if (setup.lit)
							{
								skinNormals = true;
								break;
							}
						}
						// Skinning runs before buildPose, and only for lit materials does it
						// include the normals.
						joints.update(skinNormals);
						joints.buildPose();
					}	
				}
			}
			if (joints.meshes != null)
			{
				for (int i = 0; i < joints.meshes.length; i++)
				{
					MeshBuffer buffer = joints.meshes[i];
					// Buffers beyond the material list keep whatever material they already hold.
					if (i < materials.size())
					{
						RenderState p = (RenderState) materials.get(i);
						buffer.material = p;
						
					}
					// Transparent buffers draw only in pass 5 and opaque ones only in other
					// passes; without an owner nothing is drawn.
					if ((owner != null) && ((buffer.material.isTransparent()) == (owner.getCurrentPass() == 5)))
					{
						// A buffer with its own transform is drawn with world * buffer transform,
						// and the plain world matrix is restored afterwards.
						if (buffer.transform != null)
							r.applyModel(worldTransform.multiply(buffer.transform));
						// Re-uploads vertices on the first draw and on every draw while animated.
						if ((wasRendered == false) || (invisible == false))
							buffer.markDirty(true, false);
						r.setMaterial(buffer.material);
						r.drawBuffer(buffer);
						if (buffer.transform != null)
							r.applyModel(worldTransform);		
					}
				}
			}
			wasRendered = true;
		}
	}

	@Override
	public final boolean process(SceneManager manager, int currentTime)
	{
		boolean status = false;
		int time = Clock.currentMillis();
		// Recomputes the frame when vsync is off, on the first call, or once more than 100 units
		// have passed since the last recompute.
		if (!Settings.vsync || (lastProcessTime == 0) || ((time - lastProcessTime) > 100))
		{
			float frame;			
			if (startFrame == endFrame)
				frame = startFrame;
			else
			if (frameStep == 0)
				frame = startFrame;
			else
			if (looping)
			{
				// range is the number of time units in one pass; start 0, end 10 and step 0.25
				// give 40, so an elapsed time of 45 wraps to 5 and gives frame 1.25.
				int range = (int) Math.abs((endFrame - startFrame) / frameStep);
				boolean passedBegin = false;
				if (frameStep > 0.0f)
				{
					frame = startFrame + (((currentTime - startTime) % range) * frameStep);
					// A new frame below the previous one means the loop wrapped, which starts a
					// blend from the old frame when interpolate is on.
					passedBegin = (frame < currentFrame);
				}
				else
				{
					// A negative step plays downward from endFrame, and a wrap shows as the frame
					// rising.
					frame = endFrame - (((currentTime - startTime) % range) * (-frameStep));
					passedBegin = (frame > currentFrame);
				}
				if (passedBegin && interpolate)
					beginTransition(currentFrame);
			}
			else
			if (frameStep > 0.0f)
			{
				// Without looping, playback stops at endFrame; start 0, step 0.25 and 60 elapsed
				// would give 15, which becomes endFrame if that is smaller.
				frame = startFrame + ((currentTime - startTime) * frameStep);
				if (frame > endFrame)
					frame = endFrame;
			}
			else
			{
				frame = endFrame - ((currentTime - startTime) * (-frameStep));
				if (frame < startFrame)
					frame = startFrame;
			}	
			// status reports a changed frame and is OR-ed with the base class result.
			if (currentFrame != frame)
				status = true;
			currentFrame = frame;
			lastProcessTime = time;
		}
		status = super.process(manager, currentTime) || status;

		if (meshLinks.size() != 0)
		{
			SkeletalAnimator joints = (this.mesh instanceof SkeletalAnimator) ? (SkeletalAnimator) this.mesh : null;
			if ((joints != null) && (!joints.isStatic()))
			{
				// Poses the joints and computes their world matrices before any are copied into
				// linked MaterialNodes, which use them as their local transform.
				interpolateFrames(currentFrame);
				joints.applyParentTransform(null, null);
				ArrayList nodes = joints.nodes;
				for (int i = 0; i < meshLinks.size(); i++)
				{
					MaterialBinding binding = (MaterialBinding) meshLinks.get(i);
					// jointIndex indexes the joint list; bindings outside it are skipped.
					if ((binding.jointIndex >= 0) && (binding.jointIndex < nodes.size()))
					{		
						if (binding.material != null)
						{
							AnimationNode currentNode = (AnimationNode) nodes.get(binding.jointIndex);
							if (currentNode != null)
								binding.material.jointTransform = currentNode.worldTransform.copy();
						}					
					}
				}
			}
		}
		return status;
	}
	
	@Override
	public final void updateNode(SceneManager manager)
	{
		if (enabled)
		{
			// A node with both kinds of material is queued in pass 5 and pass 0; with none it is
			// queued in neither.
			boolean needsForwardPass = false, needsTransparentPass = false;
			if (materials != null)
			{
				for (int i = 0; i < materials.size(); i++)
					if (((RenderState) materials.get(i)).isTransparent())
						needsTransparentPass = true;
					else
						needsForwardPass = true;
			}
			if (needsTransparentPass)
				manager.addToPass(this, 5);
			if (needsForwardPass)
				manager.addToPass(this, 0);
			super.updateNode(manager);
		}
	}

	@Override
	public final void onChildChanged(SceneNode added, SceneNode removed)
	{
		// Each binding that points at added is repointed to removed if that is a MaterialNode, and
		// is cleared otherwise.
		for (int i = 0; i < meshLinks.size(); i++)
		{
			if (((MaterialBinding) meshLinks.get(i)).material == added)
			{
				if ((removed != null) && (removed instanceof MaterialNode))			
					((MaterialBinding) meshLinks.get(i)).material = (MaterialNode) removed;
				else
					((MaterialBinding) meshLinks.get(i)).material = null;
			}
		}
	}

	/**
	 * Returns true only when a mesh is set. Bounds are swapped if reversed and clamped to the
	 * template: with getSize() 20, setRange(30, 5) gives 5..19.
	 */
	public final boolean setRange(int start, int end)
	{
		boolean vsync = false;
		if (mesh != null)
		{
			int frames = mesh.getSize();
			int max = frames - 1;
			int from = startFrame;
			int to = endFrame;
			if (end < start)
			{
				startFrame = MathUtils.clamp(end, 0, max);
				endFrame = MathUtils.clamp(start, startFrame, max);
			}
			else
			{
				startFrame = MathUtils.clamp(start, 0, max);
				endFrame = MathUtils.clamp(end, startFrame, max);
			}
			if ((from != startFrame) || (to != endFrame))
			{				
				// currentFrame resets to startFrame, so the floor term is 0 and startTime becomes
				// the current time.
				float state = startFrame;
				float previousFrame = currentFrame;
				currentFrame = MathUtils.clamp(state, startFrame, endFrame);
				startTime = Clock.getTime() - (int) Math.floor((currentFrame - startFrame) / frameStep);				
				// A changed range blends from the frame that was showing before the reset.
				if (interpolate && (transitionTime != 0))
					beginTransition(previousFrame);
			}
			vsync = true;			
		}
		return vsync;
	}

	@Override
	public final String getTypeName()
	{
		return "animatedmesh";
	}

	@Override
	public final int getMaterialCount()
	{
		return (materials != null) ? materials.size() : 0;
	}

	@Override
	public final BoundingBox createBoundingBox()
	{
		return transform;
	}
	
	@Override
	public final void onAdded()
	{
		// Without an owner, bindings are left unresolved and none are removed.
		if (owner != null)
		{
			int i = 0;
			// Resolves each nodeId to a MaterialNode. Bindings with -1 or a non-material target
			// are removed, and i advances only when one is kept.
			while (i < meshLinks.size())
			{
				SceneNode target = null;
				int id = ((MaterialBinding) meshLinks.get(i)).nodeId;
				if (id != -1)
					target = owner.findNodeByIdIn(this, id);
				if ((target != null) && (target instanceof MaterialNode))					
				{					
					((MaterialBinding) meshLinks.get(i)).material = (MaterialNode) target;
					++i;
				}
				else
					meshLinks.remove(i);
			}
		}
	}	
}
