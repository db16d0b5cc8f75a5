/*
 * Behavior that sets or offsets a scene node's rotation, either at once or through a
 * RotateAnimator that blends over blendTime. apply() acts on the given node when absolute is true
 * and otherwise on the node found by targetIndex. Mode 0 uses offset as the new rotation, mode 1
 * adds offset to the current one, and any other mode changes nothing.
 */
package com.zenrotec.coppercubeplayer;

public final class TransformModifier extends Behavior
{
	public int mode;
	public int targetIndex;
	public boolean absolute;
	public Vector3 offset;
	public boolean blend = false;
	public int blendTime = 0;
	
	@Override
	public final Behavior copyFor(int oldTargetID, int newTargetID)
	{
		TransformModifier modifier = new TransformModifier();
		modifier.mode = mode;
		modifier.targetIndex = targetIndex;
		modifier.absolute = absolute;
		modifier.offset = (offset != null) ? offset.copy() : null;		
		modifier.blend = blend;
		modifier.blendTime = blendTime;		
		// Rewires the target from oldTargetID to newTargetID; other targets are kept.
		if (modifier.targetIndex == oldTargetID)
			modifier.targetIndex = newTargetID;
		return modifier;
	}	
	
	@Override
	public final void apply(SceneNode owner, SceneManager tree)
	{
		Vector3 settings = null;
		if ((owner != null) && (tree != null))
		{
			if (!absolute)
			{
				SceneNode targetNode = (targetIndex != -1) ? tree.findNodeById(targetIndex) : null;
				// A targetIndex of -1, or an id that is not found, leaves owner null, so nothing
				// is applied.
				owner = targetNode;
			}
			if (owner != null)
				switch (mode)
				{
					case 0:
						// set to the offset
						settings = offset.copy();
						break;
					case 1:
						// add the offset to the current value
						settings = owner.rotation.plus(offset);
						break;
					default:
						break;
				}
			if (settings != null)
			{
				if (!blend)
					owner.rotation = settings;
				else
				{
					// With blending on, the change is added to the node as an animator component
					// instead of being applied now.
					RotateAnimator animator = new RotateAnimator();
					animator.start(settings, owner.rotation, blendTime);
					owner.addComponent(animator);
				}		
			}
		}
	}	
}
