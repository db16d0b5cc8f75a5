package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

/**
 * Casts a ray from an anchor node, from an attacking enemy's last ray, or from the camera. Mode 1
 * sends a clone of a node along the ray; mode 0 damages the nearest live enemy hit.
 */
public class PlaceObjectAction extends Behavior
{
	/** Mode; 0 = instant hit test, 1 = spawn a moving projectile */
 	public int mode = 0;

 	/** Damage dealt to the enemy hit; passed on as trigger index of the projectile */
 	public int damage = 0;
 	
	/** Speed of the projectile animation (the ray length divided by it); 0 is treated as 1 */
 	public float speed;

	/** Index of the node cloned as projectile */
 	public int projectileIndex = -1;

 	/** Maximum extent (ray length limit) */
 	public float distance = 100.0f;

 	/** Anchor scene node */
 	public int anchorIndex = -1;

 	/** Whether to aim along the camera's view instead of the anchor's forward direction */
 	public boolean aimWithCamera = false;

 	/** Optional rotation euler angle for indirect placement */
 	public Vector3 rotationOffset = null;

 	/** Optional action list handed to the projectile animator */
 	public ActionList endActions;

 	/** Optional offset */
 	public Vector3 offset = new Vector3();
 
 	/**
 	 * Returns the nearest live EnemyAi node the ray hits within distance, skipping the anchor. On
 	 * a hit, the ray's end is moved to the hit point. For example, hits at 40 and 25 with distance 100
 	 * return the node at 25.
 	 */
 	private static SceneNode findNearestObject(final VectorPair vectorPair, final ArrayList objectList, float distance, final SceneNode anchor, final SceneManager scene)
	{
		/*
		Iterate through list of colliders; get results for those that are being intersected
		If any are found, and the distance is smaller than the current distance, return it
		*/
		SceneNode result = null;

		for (int k=0; k<objectList.size(); ++k)
		{
			// The ray never selects its own anchor.
			if (objectList.get(k) == anchor) continue;

			EnemyAi enemyComponent = (EnemyAi) ((SceneNode)objectList.get(k)).getComponent(EnemyAi.class);
			if (enemyComponent != null)
			{
				if (!enemyComponent.isAlive()) continue;
			}

			DoubleBox tmpBox = new DoubleBox();
			boolean hit = PickBehavior.hitTest(scene, (SceneNode)objectList.get(k), vectorPair, false, false, null, tmpBox);
			if (hit)
			{
				double hitDistance = tmpBox.value;
				// The comparison is strict: a hit exactly at the limit is ignored, and on equal
				// distances the first node found is kept.
				if (hitDistance < distance)
				{
					distance = (float)hitDistance;
					result = (SceneNode)objectList.get(k);
				}
			}
		}

		// shorten the ray to end at the hit point (if any)
		if (result != null)
		{
			final Vector3 forward = vectorPair.combine();
			forward.setLength(distance);
			vectorPair.end = vectorPair.start.plus(forward);
		}

		return result;
	}

 	/**
 	 * Only the collider of the first listed node is tested. An empty list, a missing EnemyAi or a
 	 * missing collider leave the ray unchanged.
 	 */
 	private static void snapToSurface(final VectorPair vectorPair, final ArrayList objectList, float distance, final SceneManager scene)
	{
		// use the collider of the first listed node
		if (objectList.size() == 0) return;
		EnemyAi enemyComponent = (EnemyAi) ((SceneNode)objectList.get(0)).getComponent(EnemyAi.class);
		if (enemyComponent == null) return;

		SceneNode2 g = enemyComponent.collider;
		if (g == null) return;

		// shorten the ray if it hits the collider
		final float groundDistance = PickBehavior.distanceToCollider(scene, vectorPair.start, vectorPair.end, g);
		// The ray is shortened only when the collider is nearer than distance.
		if (groundDistance < distance)
		{
			final Vector3 forward = vectorPair.combine();
			forward.setLength(groundDistance);
			vectorPair.end = vectorPair.start.plus(forward);
		}
	}

	@Override
	public final Behavior copyFor(final int oldIndex, final int newIndex)
	{
		final PlaceObjectAction result = new PlaceObjectAction();
		result.mode = mode;
		result.damage = damage;
		result.speed = speed;
		result.projectileIndex = projectileIndex;
		result.distance = distance;
		result.anchorIndex = anchorIndex;
		result.aimWithCamera = aimWithCamera;
		result.rotationOffset = rotationOffset;

		// endActions is remapped through remapIds. rotationOffset is shared with the original, while
		// offset gets its own copy.
		result.endActions = endActions != null ? endActions.remapIds(oldIndex, newIndex) : null;
		result.offset = offset.copy();

		if (result.projectileIndex == oldIndex)
			result.projectileIndex = newIndex;
		if (result.anchorIndex == oldIndex)
			result.anchorIndex = newIndex;

		return result;
	}

	@Override
	public final void apply(final SceneNode node, final SceneManager sceneManager)
	{
		if (sceneManager == null)
			return;

		VectorPair vectorPair = new VectorPair();
		boolean vectorOk = false;

		// collect the candidate objects once for all ray tests
		final ArrayList objectList = sceneManager.getNodesWithComponent(EnemyAi.class);

		// determine the transformation to place the visual on
		SceneNode anchorNode = null;

		if (anchorIndex != -1)
		{
			anchorNode = sceneManager.findNodeById(anchorIndex);

			if (anchorNode != null)
			{
				// ray starts at the anchor's bounding box center plus offset
				vectorPair.start = anchorNode.createBoundingBox().center();
				vectorPair.start.addInPlace(offset);
				anchorNode.worldTransform.transformPointInPlace(vectorPair.start);

				Camera camera = sceneManager.getCamera();
				// aimWithCamera needs a camera; without one, the anchor's own direction is used.
				if (aimWithCamera && camera != null)
				{
					// cast a ray along the camera's view direction
					final VectorPair ray1 = new VectorPair();
					ray1.start = camera.worldTransform.getTranslation();
					ray1.end = camera.target;

					// ray of the given length from the camera
					ray1.end = ray1.start.plus(ray1.combine().setLength(distance));

					// snap position to terrain or static objects
					snapToSurface(ray1, objectList, distance, sceneManager);

					// The returned node is discarded; only the shortened ray1.end is used as the
					// aim point.
					findNearestObject(ray1, objectList, distance, anchorNode, sceneManager);

					vectorPair.end = ray1.end;
				} else
				{
					// compute the end from the anchor
					Matrix4 xform = anchorNode.worldTransform;

					if (rotationOffset != null)
					{
						Matrix4 mat4 = new Matrix4();
						mat4.setRotation(rotationOffset);
						xform = xform.multiply(mat4);
					}

					// aim along the transformed X axis
					vectorPair.end.set(1, 0, 0);
					xform.rotateVector(vectorPair.end);
					vectorPair.end.addInPlace(vectorPair.start);
				}

				vectorOk = true;
			}
		}

		else if (node != null)
		{
			anchorNode = node;

			// If this is an enemyController, get the last ray
			EnemyAi enemyComponent = (EnemyAi) node.getComponent(EnemyAi.class);

			// Only an enemy that is attacking supplies its last ray. Otherwise the camera fallback
			// below runs and replaces the anchor with the camera.
			if (enemyComponent != null && enemyComponent.isAttacking())
			{
				vectorPair = enemyComponent.getLastRay();

				vectorOk = true;
			}
		}

		// Otherwise, pick the vector from the current camera
		if (!vectorOk)
		{
			Camera camera = sceneManager.getCamera();
			if (camera != null)
			{
				vectorPair.start = camera.worldTransform.getTranslation();
				vectorPair.end = camera.target;
				anchorNode = camera;
				vectorOk = true;
			}
		}

		// Whatever its length so far, the ray is set to exactly distance before snapping. For
		// example, a 5-unit camera ray becomes 100 units when distance is 100.
		if (vectorOk)
		{
			// clamp to length
			Vector3 forward = vectorPair.combine();
			forward.setLength(distance);
			vectorPair.end = vectorPair.start.plus(forward);

			// snap position to terrain or static objects
			snapToSurface(vectorPair, objectList, distance, sceneManager);
		}
		else return;

		if (mode == 1) // projectile
		{
			SceneNode destNode = null;
			if (projectileIndex != -1) destNode = sceneManager.findNodeById(projectileIndex);

			if (destNode == null) return;

			// create a clone at the matching location
			SceneNode clone = destNode.createClone(sceneManager.getRootNode(), -1, -1);
			sceneManager.getRootNode().addChild(clone);
			
			if (clone != null)
			{
				clone.position = vectorPair.start;
				clone.updateWorldTransform();
				clone.enabled = true;
				// The clone drops the template's id and name. An id of -1 is the same value that
				// means "no target" in the index fields.
				clone.nodeId = -1;
				clone.nodeName = "";
				// The clone is rotated to face along the ray.
				clone.rotation = vectorPair.combine().toAngles();

				// A speed of 0 is treated as 1, so the division below never divides by zero.
				float scalingFactor = (speed != 0.0f) ? speed : 1.0f;
				
				// move the clone along the ray
			   	final PositionAnimator sa = new PositionAnimator();
				sa.startPosition = vectorPair.start;
				sa.endPosition = vectorPair.end;
				// The duration is the ray length divided by speed. For example, a 100-unit ray
				// with speed 2 gives 50.
				sa.cycleLength = (int)((vectorPair.combine().length()) / scalingFactor);
				sa.removeAtEnd = true;
				sa.calculateStep();

				// one-way one-play animation; set the triggers
				sa.triggersEnabled = true;
				// Triggers report back to the anchor node and deal damage.
				sa.triggerNode = anchorNode;
				sa.damage = damage;

				sa.removeNodeAtEnd = true;
				sa.eventHandler = endActions;
				// The delay uses distance, not the possibly shortened ray. For example, distance
				// 100 with speed 4 gives 25.
				sa.eventDelay = (int)((distance) / scalingFactor);
				clone.addComponent(sa);                    
			}
		}
		
		else if (mode == 0) // instant hit
		{
			SceneNode nearestObject = findNearestObject(vectorPair, objectList, distance, anchorNode, sceneManager);
			if (nearestObject != null)
			{
				// The ray end, which is the hit point after shortening, is stored before damage is
				// applied.
				sceneManager.sortOrigin = vectorPair.end.copy();

				EnemyAi enemyComponent = (EnemyAi) nearestObject.getComponent(EnemyAi.class);
				if (enemyComponent != null)
				{
					enemyComponent.applyDamage(damage, nearestObject);
				}
			}
		}
	}
}
