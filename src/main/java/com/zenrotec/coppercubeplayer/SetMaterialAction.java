/*
 * Picks a target node and passes it to the scene manager's scheduleRemoval together with
 * removalDelay. Copies retarget nodeId when it names the node being cloned.
 */
package com.zenrotec.coppercubeplayer;

public final class SetMaterialAction extends Behavior
{
	public int nodeId;
	public int removalDelay;
	public boolean useTargetNode;
	
	@Override
	public final Behavior copyFor(int oldNodeId, int newNodeId)
	{
		final SetMaterialAction cloned = new SetMaterialAction();
		cloned.nodeId = this.nodeId;
		cloned.useTargetNode = this.useTargetNode;
		cloned.removalDelay = this.removalDelay;
		
		if (cloned.nodeId == oldNodeId)
			cloned.nodeId = newNodeId;
			
		return cloned;
	}
	
	@Override
	public final void apply(SceneNode node, SceneManager sceneManager)
	{
		if (node != null && sceneManager != null)
		{
			// select scene node
			SceneNode target = node;
			// useTargetNode selects the node the action runs on; otherwise nodeId is looked up,
			// and -1 means there is no target, so nothing happens.
			if (!this.useTargetNode)
			{
				if (nodeId != -1)
					target = sceneManager.findNodeById(this.nodeId);
				else
					target = null;
			}			

			if (target != null)
			{
				// The node is not changed here. It is handed to scheduleRemoval together with
				// removalDelay.
				sceneManager.scheduleRemoval(target, this.removalDelay);		
			}			
		}
	}
}
