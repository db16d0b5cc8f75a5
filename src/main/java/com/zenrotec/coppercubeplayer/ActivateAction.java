package com.zenrotec.coppercubeplayer;

public final class ActivateAction extends Behavior
{
	FrameSequence target;

	public ActivateAction(final FrameSequence sequence)
	{
		target = sequence;
	}

	/**
	 * The copy shares the same sequence instance, so a request through any copy ends the same
	 * engine.
	 */
	@Override
	public final Behavior copyFor(final int oldIndex, final int newIndex)
	{
		return new ActivateAction(target);
	}

	@Override
	public final void apply(final SceneNode node, final SceneManager sceneManager)
	{
		if (sceneManager == null || target == null)
			return;

		target.requestExit();
	}
}
