/*
 * Orders scene nodes by the squared distance from viewPoint to each node's world translation,
 * nearest first; SceneManager.render sorts light nodes with it.
 */
package com.zenrotec.coppercubeplayer;

import java.util.Comparator;

public final class FrontToBackComparator implements Comparator {
	final SceneManager owner;
	public Vector3 viewPoint;

	public FrontToBackComparator(SceneManager sManager, Vector3 cameraPosition) {
		this.owner = sManager;
		this.viewPoint = cameraPosition;
	}

	public final int compare(Object object1, Object object2) {
		SceneNode node1 = (SceneNode)object1;
		SceneNode node2 = (SceneNode)object2;
		final float n = this.viewPoint.distanceSquared(node1.worldTransform
				.getTranslation());
		final float n2 = this.viewPoint.distanceSquared(node2.worldTransform
				.getTranslation());

		// A farther node1 returns 1 and sorts later, so squared distances 9 and 4 put the 4 node
		// first; equal distances give 0.
		return (n > n2) ? 1 :
			((n < n2) ? -1 : 0);
	}
}
