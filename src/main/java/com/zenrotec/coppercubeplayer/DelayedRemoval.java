/*
 * Pairs a node with the clock time after which SceneManager.update detaches it.
 */
package com.zenrotec.coppercubeplayer;

public final class DelayedRemoval {
	public SceneNode node;
	public int removeAtTime;
	final SceneManager owner;

	protected DelayedRemoval(SceneManager sceneManager) {
		this.owner = sceneManager;
	}
}
