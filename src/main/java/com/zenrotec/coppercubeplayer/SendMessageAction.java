package com.zenrotec.coppercubeplayer;

public final class SendMessageAction extends Behavior
{
	/**
	 * Name of the scene the shared action list reloads
	 */
	public String sceneName;

	@Override
	public final Behavior copyFor(final int oldIndex, final int newIndex)
	{
		final SendMessageAction result = new SendMessageAction();
		result.sceneName = sceneName;

		return result;
	}

	@Override
	public final void apply(final SceneNode node, final SceneManager sceneManager)
	{
		// Both node and scene manager must be present, although neither is used to send.
		if (node == null || sceneManager == null)
			return;

		// Without a shared action list, the reload is dropped silently.
		if (ActionList.sharedInstance != null)
		{
			ActionList.sharedInstance.reloadScene(sceneName);
		}
	}
}
