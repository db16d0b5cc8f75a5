/*
 * Moves a node along a PathNode found by targetName, feeding the fraction of durationMs elapsed,
 * shifted by delay, to path.interpolate. Past the end of a non-looping path, loopMode picks wrap,
 * hold, camera switch, per-lap actions or a one-time action. With alignToPath the node, or the
 * camera's target, turns toward a point just ahead on the path. The first update on a node only
 * binds it; the path is looked up and used from the next update on.
 */
package com.zenrotec.coppercubeplayer;

public final class SplineAnimator extends InputHandler
{
	public SplineAnimator(SceneManager context)
	{
		durationMs = 5000;
		pathResolved = false;
		isCamera = false;
		alignToPath = false;
		loop = true;
		delay = 0;
		firstFrame = true;
		loopMode = 0;
		waypointReached = false;
		this.context = context;
		arrivedAtEnd = Boolean.valueOf(false);
		lastLapProgress = 0.0F;
	}

	public int durationMs;
	private int startTimeMs;
	private SceneNode boundNode;
	private PathNode path;
	public String targetName;
	private boolean pathResolved;
	private boolean isCamera;
	public boolean alignToPath;
	public boolean loop;
	public int delay;
	private boolean firstFrame;
	public Vector3 rotationOffset;
	public int loopMode;
	public String cameraName;
	private boolean waypointReached;
	private SceneManager context;
	public ActionList eventHandler;
	/**
	 * Set once mode 4 has run eventHandler, so that action fires only once.
	 */
	private Boolean arrivedAtEnd;
	/**
	 * Clock value at the last mode-3 lap action.
	 */
	private float lastLapProgress;

	@Override
	public final Behavior getComponent(Class cls)
	{
		if (eventHandler != null)
			return eventHandler.findAction(cls);
		return null;
	}

	@Override
	public final InputHandler copyFor(SceneManager context, int oldId, int newId)
	{
		// The bound node, path, timing and lap state are not copied; the copy rebuilds them in its
		// own updates.
		SplineAnimator b = new SplineAnimator(context);
		b.durationMs = durationMs;
		b.alignToPath = alignToPath;
		b.loop = loop;
		b.targetName = targetName;
		b.delay = delay;
		b.rotationOffset = rotationOffset != null ? rotationOffset.copy() : null;
		b.loopMode = loopMode;
		b.cameraName = cameraName;
		b.eventHandler = eventHandler != null ? eventHandler.remapIds(oldId, newId) : null;
		return b;
	}

	@Override
	public final boolean update(SceneNode node, int timeMs)
	{
		if (node == null)
			return false;
		if (context == null)
			return false;
		if (durationMs == 0)
			return false;

		if (node != boundNode)
		{
			boundNode = node;
			if (boundNode != null)
				isCamera = boundNode instanceof Camera;
		}
		else
		{
			// The lookup by name repeats on each update while pathResolved stays false.
			if (!pathResolved && targetName.length() != 0 && context != null)
			{
				SceneNode targetNode = context.findNode(targetName);
				if (targetNode != null)
					path = targetNode instanceof PathNode ? (PathNode)targetNode : null;
			}
			if (path != null)
			{
				if (isCamera && loop)
				{
					// A looping camera that is not the active camera is parked at the first point,
					// and its timing restarts when it becomes active.
					boolean wasActive = !firstFrame;
					Camera cam = (Camera)node;
					Camera currentCam = context.getCamera();
					if (currentCam != cam)
					{
						if (path.points.size() != 0)
							cam.position = path.getPoint(0);
						firstFrame = true;
						return false;
					}
					firstFrame = false;
					if (startTimeMs == 0 || !wasActive)
						startTimeMs = timeMs;
				}

				if (startTimeMs == 0)
					startTimeMs = context.getStartTime();

				// durationMs 5000, delay 1000 and 6500 ms elapsed give clock 1.5.
				float clock = (float)(timeMs - startTimeMs + delay) / (float)durationMs;
				float cyclic = 0.0F;
				if (clock > 1 && !path.looping)
				{
					switch (loopMode)
					{
						case 0:
							// Clock 1.5 wraps to 0.5, halfway along the path.
							cyclic = clock % 1.0F;
							break;

						case 1:
							cyclic = 1.0F;
							break;

						case 2:
							// switch to the named camera once the end is reached
							if (!waypointReached)
							{
								if (context != null && cameraName.length() != 0)
								{
									SceneNode newCamNode = context.findNode(cameraName);
									if (newCamNode != null)
									{
										Camera newCam = (Camera)newCamNode;
										if (newCam != null)
										{
											Renderer renderer = context.getRenderer();
											if (renderer != null)
												newCam.setAspectFromSize(renderer.getWidth(), renderer.getHeight());
											context.setCamera(newCam);
										}
									}
								}
								waypointReached = true;
								cyclic = 1.0F;
							} else
							{
								cyclic = 1.0F;
							}
							break;

						case 3:
							// With lastLapProgress 0, clock 1.2 fires the action and stores 1.2,
							// so the next firing needs clock above 2.2.
							if (clock > lastLapProgress + 1.0F && eventHandler != null)
							{
								eventHandler.execute(node);
								lastLapProgress = clock;
							}
							cyclic = clock % 1.0F;
							break;

						case 4:
							if (!arrivedAtEnd.booleanValue() && eventHandler != null)
							{
								eventHandler.execute(node);
								arrivedAtEnd = Boolean.valueOf(true);
							}
							cyclic = 1.0F;
							break;

						default:
							cyclic = clock;
							break;
					}
				} else
				{
					// Clearing this lets mode 2 switch cameras again after the clock falls back
					// below 1.
					waypointReached = false;
					cyclic = clock;
				}
				Vector3 newPos = path.interpolate(cyclic);
				// wasStill compares the new position with the old one and drives the return value.
				boolean wasStill = newPos.approxEquals(node.position);
				node.position = newPos;
				if (alignToPath && path.points.size() > 0)
				{
					// The direction comes from a point 0.001 further on; if both points coincide,
					// no rotation is changed.
					Vector3 p1 = path.interpolate(cyclic + 0.001F);
					if (!MathUtils.isZero(p1.distanceTo(newPos)))
					{
						Vector3 forwardDir = p1.minus(newPos);
						// Length 100 puts a camera's target 100 units ahead.
						forwardDir.setLength(100.0F);
						if (isCamera)
						{
							Camera cam = (Camera)node;
							Vector3 target = newPos.plus(forwardDir);
							if (!wasStill || !target.approxEquals(cam.target))
							{
								cam.lookAt(target);
								return true;
							}
							cam.lookAt(target);
						} else
						if (rotationOffset != null && !rotationOffset.isZero())
						{
							Matrix4 viewMatrix = new Matrix4();
							viewMatrix.setRotation(forwardDir.toAngles());
							Matrix4 offsetMatrix = new Matrix4();
							offsetMatrix.setRotation(rotationOffset);
							// rotationOffset is applied on top of the path-facing rotation.
							Matrix4 combined = viewMatrix.multiply(offsetMatrix);
							Vector3 newRotation = combined.getRotation();
							if (!wasStill || !newRotation.approxEquals(node.rotation))
							{
								node.rotation = newRotation;
								return true;
							}
							node.rotation = newRotation;
						} else
						{
							Vector3 rotVector = forwardDir.toAngles();
							if (!wasStill || !rotVector.approxEquals(node.rotation))
							{
								node.rotation = rotVector;
								return true;
							}
							node.rotation = rotVector;
							return false;
						}
					}
				}
				// True when the position changed; the alignment branches above already returned
				// true when the orientation changed.
				return !wasStill;
			}
		}
		return false;
	}
}
