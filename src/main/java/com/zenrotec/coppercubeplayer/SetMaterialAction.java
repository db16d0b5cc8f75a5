package com.zenrotec.coppercubeplayer;

public final class SetMaterialAction extends Behavior
{
	public int nodeId;
	public int materialType;
	public boolean useTargetNode;
	
	@Override
	public final Behavior scale(int oldNodeId, int newNodeId)
	{
		final SetMaterialAction cloned = new SetMaterialAction();
		cloned.nodeId = this.nodeId;
		cloned.useTargetNode = this.useTargetNode;
		cloned.materialType = this.materialType;
		
		// A reference to the node being cloned is redirected to the clone.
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
			SceneNode tmp = node;
			if (!this.useTargetNode)
			{
				if (nodeId != -1)
					tmp = sceneManager.findNodeById(this.nodeId);
				else
					tmp = null;
			}			

			if (tmp != null)
			{
				// The node is not changed here. It is handed to scheduleRemoval together with
				// materialType.
				sceneManager.scheduleRemoval(tmp, this.materialType);		
			}			
		}
	}
}
