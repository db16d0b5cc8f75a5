package com.zenrotec.coppercubeplayer;

public final class TriggerBehavior extends Behavior
{
	public String sceneName;
	
	@Override
	public final void apply(SceneNode node, SceneManager graph)
	{
		// Does nothing unless the node, the graph and the shared ActionList all exist.
		if (node == null || graph == null || ActionList.sharedInstance == null)
			return;
		ActionList.sharedInstance.switchToScene(this.sceneName, true);
	}
	
	/**
	 * The copy carries only sceneName; numerator and denominator are ignored.
	 */
	@Override
	public final Behavior scale(int numerator, int denominator)
	{
		TriggerBehavior b = new TriggerBehavior();
		b.sceneName = this.sceneName;
		return b;
	}
}
