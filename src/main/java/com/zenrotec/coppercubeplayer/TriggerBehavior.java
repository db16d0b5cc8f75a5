/*
 * A Behavior that, when applied to a non-null node and graph, asks the shared ActionList to switch
 * to the scene named sceneName, passing true.
 */
package com.zenrotec.coppercubeplayer;

public final class TriggerBehavior extends Behavior
{
	public String sceneName;
	
	@Override
	public final void apply(SceneNode node, SceneManager graph)
	{
		if (node == null || graph == null || ActionList.sharedInstance == null)
			return;
		ActionList.sharedInstance.switchToScene(this.sceneName, true);
	}
	
	/**
	 * The copy carries only sceneName; the node ids are ignored.
	 */
	@Override
	public final Behavior copyFor(int oldId, int newId)
	{
		TriggerBehavior b = new TriggerBehavior();
		b.sceneName = this.sceneName;
		return b;
	}
}
