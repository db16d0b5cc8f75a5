/*
 * Each update treats how far other code moved the node since the last update as the intended
 * motion and adds a gravity step. It then sweeps the node's collision sphere through world's mesh,
 * and the swept result becomes the new position. targetPoint carries the resolved position from
 * one update to the next, and binding to a different node resets it. The sweep's neededScale
 * output sets the falling state, which scales gravity on later updates; optional steps tilt the
 * node to the hit triangle and keep a camera's look offset.
 */
package com.zenrotec.coppercubeplayer;

/**
 * Moves the node by sweeping it through world along its frame motion plus gravity, and tracks
 * whether it is falling.
 */
public class PhysicsAnimator extends InputHandler
{
	public PhysicsAnimator()
	{
		reset();
	}

	/**
	 * Collision radii passed to the sweep; their length also sets the default stepTime.
	 */
	public Vector3		radius;
	public boolean		useGravity = true;
	public SceneNode2			world;
	public Vector3		anchorOffset;
	public boolean		customStepTime = false;
	public float		stepTime;
	public boolean		clampRotation;

	private int			lastTime;
	public Vector3		targetPoint;
	private boolean		falling;
	private int			fallStartTime;
	private SceneNode	currentNode;
	/**
	 * Upward impulse budget, drained by dt on each update.
	 */
	private float		impulseRemaining = 0;

	@Override
	public final InputHandler copyFor(SceneManager target, int oldId, int newId)
	{
		PhysicsAnimator behavior = new PhysicsAnimator();
		behavior.radius = radius.copy();
		behavior.useGravity = useGravity;
		if (anchorOffset != null)
			behavior.anchorOffset = anchorOffset.copy();
		if (targetPoint != null)
			behavior.targetPoint = targetPoint.copy();
		behavior.clampRotation = clampRotation;
		behavior.customStepTime = customStepTime;
		behavior.stepTime = stepTime;
		behavior.world = world;
		return behavior;
	}

	@Override
	public final void reset()
	{
		currentNode = null;
		lastTime = Clock.getTime();
	}

	public final void startImpulse(float length)
	{
		// A new impulse is ignored while one is running. Length 2 gives 200, and with dt 16 one
		// update adds 3.2 upward and leaves 184.
		if (impulseRemaining == 0)
			impulseRemaining = length * 100;
	}

	@Override
	public final boolean update(SceneNode node, int timeMs)
	{
		boolean moved = false;

		if (world != null)
		{
			int dt = timeMs - lastTime;
			// Capping dt at 150 keeps a long pause from becoming one huge gravity or impulse step.
			if (dt > 150)
				dt = 150;

			lastTime = timeMs;
			if (currentNode != node)
			{
				currentNode = node;
				targetPoint = currentNode.position.copy();
			}

			Vector3 motion = currentNode.position.minus(targetPoint);

			Vector3 accel = new Vector3(0.0f, -0.1f * currentNode.owner.gravity, 0.0f);

			if (!useGravity)
				accel.y = 0.0f;

			Vector3 delta = accel.scaled(dt);

			// On the ground, gravity is damped heavily. While falling it grows with seconds since
			// the fall began, up to 5. With dt 16 and scale 1 the base is -1.6: -0.0016 on the
			// ground, -3.2 after 2 s of falling.
			if (!falling)
				delta.scaleBy(0.001f);
			else
			{
				float t = (timeMs - fallStartTime) / 1000.0f;
				if (t > 5)
					t = 5;
				delta.scaleBy(t);
			}

			if (impulseRemaining > 0)
			{
				// impulse
				motion.y += (0.001f * impulseRemaining) * dt;
				impulseRemaining -= dt;
				if (impulseRemaining < 0)
					impulseRemaining = 0;
			}

			if (!motion.plus(delta).isZero())
			{
				if (!customStepTime)
					stepTime = radius.length() * 0.001f;

				Camera cam = currentNode instanceof Camera ? (Camera)currentNode : null;
				Vector3 camToTarget = cam != null ? cam.target.minus(cam.position) : null;

				Triangle target = new Triangle();
				DoubleBox neededScale = new DoubleBox();
				neededScale.value = 0;

				world.applyMaterial(currentNode);
				// The sweep starts from the sphere centre, the position minus anchorOffset, and
				// the next line shifts the result back by anchorOffset.
				Vector3 intersection = PickUtil.sweepSphereAgainstMesh(world, targetPoint.minus(anchorOffset), radius, motion, target, neededScale, stepTime, delta);
				world.applyMaterial(null);

				intersection.addInPlace(anchorOffset);

				// A neededScale below 0.5 means the gravity step touched ground. fallStartTime is
				// set only when a fall begins.
				if (neededScale.value < 0.5)
					falling = false;
				else
				{
					if (!falling)
						fallStartTime = timeMs;
					falling = true;
				}

				// If the sweep leaves the node where it is, targetPoint is resynced and the method
				// returns without touching rotation or the camera.
				if (currentNode.position.approxEquals(intersection))
				{
					targetPoint = currentNode.position.copy();
					return moved;
				}
				else
					currentNode.position = intersection.copy();

				if (clampRotation)
				{
					if (!falling && (!target.vertexA.isZero() || !target.vertexB.isZero() || !target.vertexC.isZero()))
					{
						// rotate over average point
						float rotY = currentNode.rotation.y;
						Vector3 centroid = target.vertexA.plus(target.vertexB).plus(target.vertexC);
						centroid.scaleBy(1.0f / 3.0f);
						target.vertexA.x -= centroid.x;
						target.vertexA.z -= centroid.z;
						target.vertexB.x -= centroid.x;
						target.vertexB.z -= centroid.z;
						target.vertexC.x -= centroid.x;
						target.vertexC.z -= centroid.z;
						target.vertexA.rotateY(rotY);
						target.vertexB.rotateY(rotY);
						target.vertexC.rotateY(rotY);
						target.vertexA.x += centroid.x;
						target.vertexA.z += centroid.z;
						target.vertexB.x += centroid.x;
						target.vertexB.z += centroid.z;
						target.vertexC.x += centroid.x;
						target.vertexC.z += centroid.z;

						Vector3 normal = target.getNormal();

						Vector3 newRotation = new Vector3();
						// 57.295776 is degrees per radian; a flat normal (0,1,0) gives zero X and
						// Z rotation, and Y rotation is kept.
						newRotation.x = (float)Math.atan2(normal.z, normal.y) * 57.295776F;
						newRotation.y = currentNode.rotation.y;
						newRotation.z = (float)-Math.atan2(normal.x, normal.y) * 57.295776F;
						currentNode.rotation = newRotation;
					}
				}

				if (cam != null && camToTarget != null)
				{
					// keep the camera's look direction unless a mouse look controller is attached
					boolean hasMouseLook = false;
					for (int i = 0; i < currentNode.components.size(); ++i)
						if (currentNode.components.get(i) instanceof MouseLookController)
							hasMouseLook = true;
					if (!hasMouseLook)
						cam.target = currentNode.position.plus(camToTarget);
				}
			}

			// True only when the final position differs from where the node stood at the start of
			// this update.
			moved = !targetPoint.approxEquals(currentNode.position);
			targetPoint = currentNode.position.copy();
		}

		return moved;
	}

	public final boolean isFalling()
	{
		return falling;
	}
}
