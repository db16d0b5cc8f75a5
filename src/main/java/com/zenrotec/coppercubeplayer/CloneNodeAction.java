package com.zenrotec.coppercubeplayer;

/**
 * Clones a scene node under the same parent, gives it a fresh id and runs onCloneActions on the
 * clone.
 */
public final class CloneNodeAction extends Behavior
{
	
	public int nodeId;
	public ActionList onCloneActions;
	public boolean useTargetNode;	

	@Override
	public final Behavior copyFor(int oldNodeId, int newNodeId)
	{
		final CloneNodeAction cloned = new CloneNodeAction();
		
		// copy node id of the node to clone
		cloned.nodeId = this.nodeId;
		
		cloned.useTargetNode = this.useTargetNode;
		
		// clone the actions run on the cloned node
		if (this.onCloneActions != null)
			cloned.onCloneActions = this.onCloneActions.remapIds(oldNodeId, newNodeId);
		else
			cloned.onCloneActions = null;
		
		// update node id of node is in the cloned subtree
		if (cloned.nodeId == oldNodeId)
			cloned.nodeId = newNodeId;
			
		return cloned;
	}
	
	@Override
	public final void apply(SceneNode parent, SceneManager sceneManager)
	{		
		//check function params
		if (parent == null || sceneManager == null)
			return;
					
		//select target scene node
		SceneNode target = parent;
		if (!this.useTargetNode)
		{
			// -1 means no node was chosen, and nothing is cloned.
			if (nodeId != -1)
			{
				target = sceneManager.findNodeById(this.nodeId);
			}
			else
			{
				target = null;
			}
		}
		
		//check target scene node
		if (target == null)
			return;
			
		// The target's id is passed as the id to replace, so actions inside the clone that refer
		// to the target now refer to newId.
		int oldId = target.nodeId;
		
		// pick random nodeId, look maximal 1000 iterations for unique id
		int newId = -1;
		
		// Ids are drawn from 10 to 10009. If all 1000 tries hit used ids, newId stays -1 and the
		// clone is still added with it.
		for (int i = 0; i < 1000; i++)
		{
			int id = 10 + (int)(Math.random() * 10000.0);
			
			SceneNode n = sceneManager.findNodeById(id);
			if (n == null) 
			{
				newId = id;
				break;
			}
		}		
		
		//clone node
		SceneNode cloned = target.createClone(target.parent, oldId, newId);
		
		if (cloned == null)
			return;
		
		// get new node id
		cloned.nodeId = newId;
		target.parent.addChild(cloned);
		SceneManager.copyNodeState(target, cloned);
					
		SceneNode2 nl = target.nodeLink;
		
		if (nl != null)
		{
			// The returned object is attached to the clone and registered only if setMaterial
			// returns one.
			SceneNode2 n = nl.setMaterial(cloned);
			if (n != null)
			{
				cloned.nodeLink = n;
				
				if (sceneManager.sceneGraph != null)
				{
					sceneManager.sceneGraph.addChild(n);
				}
			}
		}
				
		if (this.onCloneActions != null && cloned != null)
		{			
			// call actions on the cloned subtree
			this.onCloneActions.execute(cloned);
		}
	}
}
