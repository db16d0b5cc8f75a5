/*
 * Calls reset on every component of a node, chosen either as the calling node or by id, with
 * useSelf taking precedence.
 */
package com.zenrotec.coppercubeplayer;

public final class TriggerAllAction extends Behavior
{
	/**
	 * Index of the target node
	 */
	public int targetIndex;

	/**
	 * Use the calling node rather than targetIndex
	 */
	public boolean useSelf;

	@Override
	public final Behavior copyFor(final int oldIndex, final int newIndex)
	{
		final TriggerAllAction result = new TriggerAllAction();
		result.targetIndex = targetIndex;
		result.useSelf = useSelf;

		if (result.targetIndex == oldIndex)
			result.targetIndex = newIndex;

		return result;
	}

	@Override
	public final void apply(final SceneNode node, final SceneManager sceneManager)
	{
		if (node == null || sceneManager == null)
			return;

		SceneNode targetNode = null;

		if (useSelf) targetNode = node;
		else if (targetIndex != -1) targetNode = sceneManager.findNodeById(targetIndex);

		if (targetNode == null)
			return;

		for (int k = 0; k < targetNode.components.size(); ++k)
		{
			// Each entry is cast to InputHandler before use, so the target's components must all
			// be of that type; null entries are skipped.
			final InputHandler ih = (InputHandler) targetNode.components.get(k);
			if (ih != null) ih.reset();
		}
	}
}
