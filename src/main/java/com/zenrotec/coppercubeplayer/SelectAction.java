/*
 * Makes a node found by id the active camera of the shared action list; a calling node must be
 * given, though only the id chooses the target.
 */
package com.zenrotec.coppercubeplayer;

public final class SelectAction extends Behavior
{
	/**
	 * Index of the node passed to the shared action list
	 */
	public int targetIndex;

	@Override
	public final Behavior copyFor(final int oldIndex, final int newIndex)
	{
		final SelectAction result = new SelectAction();
		result.targetIndex = targetIndex;

		// Only an index equal to oldIndex moves to newIndex; any other index is kept.
		if (result.targetIndex == oldIndex)
			result.targetIndex = newIndex;

		return result;
	}

	@Override
	public final void apply(final SceneNode node, final SceneManager sceneManager)
	{
		if (node == null || sceneManager == null)
			return;

		SceneNode camera = null;
		if (targetIndex != -1) camera = sceneManager.findNodeById(targetIndex);

		if (camera == null)
			return;
	
		final PropertyHolder actionList = ActionList.sharedInstance;
		
		if (actionList != null)
		{
			// The found node is cast to CameraNode before being passed on.
			actionList.setActiveCamera((CameraNode)camera);
		}
	}
}
