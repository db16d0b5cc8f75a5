/*
 * Loads the scene list on a delayed frame, then sets up and activates scenes by wiring cameras,
 * collision selectors and behaviors per scene. initialize counts down two frames before loading
 * the list, then calls loadScene on the start scene. loadScene does a one-time setup per scene
 * object and then activates the scene. That setup links sprites to this engine, finds or creates a
 * camera, and builds a TriangleSelectorGroup from lit meshes and static animated meshes for the
 * behaviors that collide. switchToScene and reloadScene find scenes by name, and setActiveCamera
 * defers a camera change to onPostRender. The constructor registers this instance with ActionList
 * and the scripting interface.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

/** Display engine that loads the scene list and switches
 * between its scenes, with a scene graph per scene.
 */
public final class GameDisplayEngine extends DisplayEngineBase implements PropertyHolder
{

	private int frameCount;
	/**
	 * Decremented once per frame by initialize; the list loads when it reaches 0, which is the
	 * second frame (2 to 1, then 1 to 0).
	 */
	private int initCountdown = 2;
	private SceneContext initialScene;
	private ResourceManager resourceManager;
	private SoundManager soundManager;
	private MeshCache meshCache;
	private TrackList sceneList;
	private int width;
	private int height;
	private CameraNode pendingCamera;
	/**
	 * The scene whose switch last ran to the end; currentScene is set at the start of a switch.
	 */
	private SceneContext readyScene;

	public GameDisplayEngine(float width, float height, ResourceManager _resourceManager,
			SoundManager sound, MeshCache files)
	{
		super();
		resourceManager = _resourceManager;
		soundManager = sound;
		meshCache = files;
		// Fractional sizes are truncated, e.g. 800.7 becomes 800.
		this.width = (int) width; this.height = (int) height;
		ActionList.sharedInstance = this;
		ScriptingInterface.getScriptingInterface().setDisplayEngine(this);
		ScriptingInterface.getScriptingInterface().setSoundManager(soundManager);
		ScriptingInterface.getScriptingInterface().setTextureManager(resourceManager);
	}

	/**
	 * Depth-first walk that points every SpriteNode's renderer at this engine; null children are
	 * skipped.
	 */
	private void linkNodeEngine(SceneNode n)
	{
		if (n == null) return;
		SpriteNode sprite = (n instanceof SpriteNode) ? (SpriteNode) n : null;
		if (sprite != null) sprite.renderer = this;
		for (int i = 0; i < n.children.size(); i++)
		{
			SceneNode c = (SceneNode) n.children.get(i);
			if (c != null) linkNodeEngine(c);
		}
	}

	/**
	 * Hands the selector group c to each component in the subtree by its first matching role:
	 * physics world, pick collider, enemy AI collider or follow collider. Components of other
	 * types are left as they are.
	 */
	private void assignCollider(SceneNode n, SceneNode2 c)
	{
		if (n == null) return;
		for (int i = 0; i < n.components.size(); i++)
		{
			InputHandler b = (InputHandler) n.components.get(i);
			PhysicsAnimator physics = (b instanceof PhysicsAnimator) ? 
					(PhysicsAnimator) b : null;
			if (physics != null) physics.world = c;
			else
			{
				PickBehavior pick = (b instanceof PickBehavior) ?
						(PickBehavior) b : null;
				if (pick != null) pick.collider = c;
				else
				{
					EnemyAi ai = (b instanceof EnemyAi) ?
							(EnemyAi) b : null;
					if (ai != null) ai.collider = c;
					else
					{
						FollowTargetController follow =
								(b instanceof FollowTargetController) ? (FollowTargetController) b : null;
						if (follow != null) follow.collider = c;
					}
				}
			}
		}
		for (int i = 0; i < n.children.size(); i++)
		{
			SceneNode c2 = (SceneNode) n.children.get(i);
			if (c2 != null) assignCollider(c2, c);
		}
	}

	private boolean loadScene(SceneContext scene)
	{
		boolean result = false;
		if (scene == null) return false;
		TextureLayer texLayer = (scene instanceof TextureLayer) ?
				(TextureLayer) scene : null;
		MinMaxVertex cameraScene = (scene instanceof MinMaxVertex) ?
				(MinMaxVertex) scene : null;
		result = true;
		// currentScene switches at the start, and readyScene only after activation finishes.
		currentScene = scene;
		// The loaded flag is set before setup, so switching back to the same scene object skips
		// straight to activation.
		if (!scene.loaded)
		{
			scene.loaded = true;
			linkNodeEngine(scene.rootNode);
			Camera cam = null;
			boolean found = false;
			CameraNode n = null;
			ArrayList cameras = scene.renderQueue.getNodesOfType(Camera.class);
			if (cameras != null)
			{
				for (int e = 0; e < cameras.size(); e++)
				{
					// Only a CameraNode with fixedUp counts; the first such node gets its aspect
					// from the stored size and ends the search.
					n = (cameras.get(e) instanceof CameraNode) ? (CameraNode) cameras.get(e) : null;
					cam = n;
					if ((cam != null) && n.fixedUp)
					{
						found = true;
						cam.setAspectFromSize(width, height);
						break;
					}
				}
			}
			// Without a usable camera, a new one is added to the root with aspect width/height
			// (800x480 gives about 1.67). It gets a walk controller for TextureLayer scenes and a
			// first-person controller otherwise.
			if (!found)
			{
				cam = new Camera();
				cam.setAspect(((float) width / (float) height));
				scene.rootNode.addChild(cam);
				FirstPersonController controller;
				if (texLayer != null)
				{
					controller = new SimpleWalkController(cam, this);
					cam.addComponent(controller);
				}
				else
				{
					controller = new FirstPersonController(cam, this);
					cam.addComponent(controller);
				}
				// The scene gives the start position and the look target.
				if (cameraScene != null)
				{
					if (cameraScene.cameraPosition != null)
						cam.position = cameraScene.cameraPosition.copy();
					if (cameraScene.cameraTarget != null)
						controller.lookAt(cameraScene.cameraTarget);
				}
				// The controller is enabled only in scenes that are not a TextureLayer.
				controller.setEnabled((texLayer == null));
			}
			scene.renderQueue.setCamera(cam);
			ArrayList meshList = scene.renderQueue.getNodesOfType(MeshNode.class);
			TriangleSelectorGroup group = null;
			if (meshList != null)
			{
				group = new TriangleSelectorGroup();
				for (int w = 0; w < meshList.size(); w++)
				{
					SceneNode s = (SceneNode) meshList.get(w);
					SkyNode sky = (s instanceof SkyNode) ? (SkyNode) s : null;
					MeshNode mn = (s instanceof MeshNode) ? (MeshNode) s : null;
					// Sky nodes and unlit meshes get no selector.
					if ((sky == null) && (mn != null))
					{
						if (!mn.lit) continue;
						SceneNode2 sn;
						// An existing nodeLink is reused, so each mesh node's selector is built
						// only once.
						if (mn.nodeLink != null) sn = mn.nodeLink;
						else
						{
							int ignoreType = 0;
							int ignoreType2 = 0;
							// Meshes whose parent is a TerrainNode pass the two ignore types
							// below; all others pass 0 for both.
							if ((mn.parent != null) && (mn.parent instanceof TerrainNode))
							{
								ignoreType = 14;
								ignoreType2 = 26;
							}
							// A mesh with more than 100 triangles gets an octree and one with 100
							// or fewer a plain triangle selector, e.g. 101 triangles takes the
							// octree.
							if ((mn.meshBuffers != null) &&
									(mn.meshBuffers.getTriangleCount() > 100))
								// Use an octree for selection on larger meshes
								sn = new OctTree(mn.meshBuffers, 
										mn, 64, ignoreType, ignoreType2);
							else
								sn = new MeshTriangleSelector(mn.meshBuffers, 
										mn, ignoreType, ignoreType2);
						}
						if (mn.nodeLink == null) mn.nodeLink = sn;
						group.addChild(sn);
					}
				}
				// Only static animated meshes get a box selector; non-static ones and boxes whose
				// max approximately equals min are skipped.
				ArrayList animList = scene.renderQueue.getNodesOfType(AnimatedMeshNode.class);
				for (int w = 0; w < animList.size(); w++)
				{
					AnimatedMeshNode s = (AnimatedMeshNode) animList.get(w);
					if (s != null)
					{
						if (s.mesh != null)
						{
							if (!s.mesh.isStatic()) continue;
							BoundingBox b = s.mesh.getBoundingBox();
							if (b.max.approxEquals(b.min)) continue;
							SceneNode2 sn;
							if (s.nodeLink != null) sn = s.nodeLink;
							else
							{
								sn = new BoxMesh(s.mesh.getBoundingBox(), s); 
							}
							if (s.nodeLink == null) s.nodeLink = sn;
							group.addChild(sn);
						}
					}
				}
			}
			// group stays null when there is no mesh list, and that null is what the behaviors
			// receive.
			scene.renderQueue.sceneGraph = group;
			assignCollider(scene.renderQueue.getRootNode(), scene.renderQueue.sceneGraph);
			// If the resource manager has a texture under this name, it becomes the renderer's
			// overlay.
			Texture tex = resourceManager.findTexture("#metal_42");
			if (tex != null) renderer.setOverlay(tex);
		}
		// Activation runs on every load, including scenes set up earlier: scripting gets the
		// scene, the render mode comes from the scene list, and a redraw is requested.
		ScriptingInterface.getScriptingInterface().setActiveScene(scene);
		scene.renderQueue.setRenderMode(sceneList.renderMode);
		scene.renderQueue.markRedraw();
		System.out.println("Scene ready.");
		readyScene = scene;
		return result;
	}

	/**
	 * GameSurfaceView calls this after each touch event to request a redraw of the ready scene.
	 */
	public final void update()
	{
		if (readyScene != null) 
			readyScene.renderQueue.markRedraw();
	}

	public final void setActiveCamera(CameraNode cam)
	{
		// A null camera leaves any pending one in place; the switch itself happens in
		// onPostRender.
		if (cam != null) pendingCamera = cam;
	}

	public final boolean onResize(int w, int h)
	{
		// The size is stored first, so cameras created or switched later use it even when the base
		// resize returns false.
		width = w;
		height = h;
		if (super.onResize(w, h))
		{
			if (readyScene != null) readyScene.renderQueue.markRedraw();
			return true;
		}
		return false;
	}

	/**
	 * Replaces the named entry with a freshly loaded scene and activates it only if the old entry
	 * was the ready scene. The method returns false in every case.
	 */
	public final boolean reloadScene(String name)
	{
		if ((readyScene != null) && (sceneList != null) && (name != null))
		{
			SceneContext ctx = null;
			int index = -1;
			for (int i = 0; i < sceneList.entries.size(); i++)
			{
				ctx = (SceneContext) sceneList.entries.get(i);
				if ((ctx != null) && (ctx.name != null) && 
						(name.equals(ctx.name)))
				{
					index = i;
					break;
				}
			}
			if (index != -1)
			{
				Initializer init = new Initializer(resourceManager, 
						soundManager, this, meshCache);
				SceneContext newScene = init.loadAt(CopperCubePlayerActivity.instance, index);
				if (newScene != null)
				{
					// Checked before ctx is overwritten, while ctx still holds the old entry.
					boolean wasActive = readyScene == ctx;
					ctx = newScene;
					if ((index >= 0) && (index < sceneList.entries.size()))
						sceneList.entries.set(index, ctx);
					if (wasActive) loadScene(ctx);
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Switches to the first scene whose name matches, exactly when exactMatch is true and otherwise
	 * ignoring case. Returns false if nothing matches.
	 */
	public final boolean switchToScene(String name, boolean exactMatch)
	{
		// Nothing can be switched before the first scene is ready.
		if ((readyScene == null) || (sceneList == null) || (name == null))
			return false;
		String caseInsens = name.toLowerCase();
		for (int i = 0; i < sceneList.entries.size(); i++)
		{
			SceneContext ctx = (SceneContext) sceneList.entries.get(i);
			boolean found = false;
			if (ctx != null)
			{
				if (ctx.name != null)
				{
					if (exactMatch) found = ctx.name.equals(name);
					else
					{
						String entryLower = ctx.name.toLowerCase();
						found = entryLower.equals(caseInsens);
					}
				}
			}
			if (found) 
			{
				// loadScene returns true for any non-null scene, so a match returns true.
				return loadScene(ctx);
			}
		}
		// With no match, the current statusText is printed.
		System.out.println(statusText);
		return false;
	}

	protected final void initialize()
	{
		if (initCountdown > 0)
		{
			initCountdown--;
			if (initCountdown == 0)
			{
				Initializer init = new Initializer(resourceManager, 
						soundManager, this, meshCache);
				sceneList = init.load(CopperCubePlayerActivity.instance);
				if (sceneList != null)
				{
					// A startIndex outside the entry list leaves initialScene null, and no scene
					// is loaded.
					initialScene = 
							((sceneList.startIndex >= 0) && (sceneList.startIndex < sceneList.entries.size()))
								? (SceneContext) sceneList.entries.get(sceneList.startIndex) : 
									null;
				}
			}
		}
		// loadScene returns true for any non-null scene, so initialScene is cleared after its
		// first load.
		if (initialScene != null)	if (loadScene(initialScene)) 
			initialScene = null;
	}

	protected final void onPostRender()
	{
		frameCount++;
		// A pending camera is applied only if it belongs to the ready scene's render queue;
		// otherwise it stays pending and is checked again after each frame.
		if ((pendingCamera != null) &&
				(readyScene != null) &&
				(readyScene.renderQueue != null) &&
				(pendingCamera.owner == readyScene.renderQueue))
		{
			// The aspect is refreshed from the stored size only when a renderer is set.
			if (renderer != null)
				pendingCamera.setAspectFromSize(width, height);
			readyScene.renderQueue.setCamera(pendingCamera);
			pendingCamera = null;
		}
	}

}
