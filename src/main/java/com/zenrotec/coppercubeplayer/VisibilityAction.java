/*
 * Hides, shows or toggles a node by setting its enabled flag; the target is the calling node when
 * useSelf is set, else the node with targetIndex.
 */
package com.zenrotec.coppercubeplayer;

public final class VisibilityAction extends Behavior
{
	/**
	 * 0 hides, 1 shows and 2 toggles; any other value leaves the node untouched.
	 */
	public int mode;

	public int targetIndex;

	public boolean useSelf;

	@Override
	public final Behavior copyFor(final int oldIndex, final int newIndex)
	{
		final VisibilityAction result = new VisibilityAction();
		result.mode = mode;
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

		boolean showTarget;

		switch (mode)
		{
		case 0: // hide
			showTarget = false;
			break;
		case 1: // show
			showTarget = true;
			break;
		case 2: // toggle
			// Toggle inverts the current flag, so a shown node becomes hidden and a hidden one
			// becomes shown.
			showTarget = (targetNode.enabled == false);
			break;
		default:
			return;
		}

		targetNode.enabled = showTarget;
	}
}
