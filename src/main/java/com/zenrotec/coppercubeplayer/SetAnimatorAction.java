/*
 * Points a camera at a new target computed from a stored vector, either at once or over time.
 * apply picks the camera, derives the target according to mode, then either attaches a
 * PositionAnimator that moves the camera target, or turns the camera and any first-person
 * controller immediately.
 */
package com.zenrotec.coppercubeplayer;

public final class SetAnimatorAction extends Behavior
{
	/**
	 * Mode; absolute, relative, relative to another node
	 */
	public int mode;

	/**
	 * Index of the camera node
	 */
	public int sourceIndex;

	/**
	 * Index of the reference node used in mode 2
	 */
	public int fallbackIndex;

	/**
	 * Use the calling node as camera
	 */
	public boolean useSelf;

	/**
	 * Use the calling node as reference in mode 2
	 */
	public boolean useFallback;

	/**
	 * Target position or offset
	 */
 	public Vector3 value;

	/**
	 * Animation params
	 */
 	public boolean animate = false;

	/**
	 * Animation params
	 */
 	public int duration = 0;

	@Override
	public final Behavior copyFor(final int oldIndex, final int newIndex)
	{
		final SetAnimatorAction result = new SetAnimatorAction();
		result.mode = mode;
		result.sourceIndex = sourceIndex;
		result.fallbackIndex = fallbackIndex;
		result.useSelf = useSelf;
		result.useFallback = useFallback;
		result.value = value != null ? value.copy() : null;
		result.animate = animate;
		result.duration = duration;

		if (result.sourceIndex == oldIndex)
			result.sourceIndex = newIndex;
		if (result.fallbackIndex == oldIndex)
			result.fallbackIndex = newIndex;

		return result;
	}

	@Override
	public final void apply(final SceneNode node, final SceneManager sceneManager)
	{
		if (node == null || sceneManager == null)
			return;

		// useSelf wins over sourceIndex; an index of -1 or an unknown id leaves no camera and ends
		// the action.
		SceneNode sourceNode = null;
		if (useSelf) sourceNode = node;
		else if (sourceIndex != -1) sourceNode = sceneManager.findNodeById(sourceIndex);

		final Camera camera = (Camera)sourceNode;

		if (camera == null)
			return;

		final Vector3 oldTarget = camera.target;
		// Starts as a copy of the current target, so mode 2 without a reference node, and any
		// unknown mode, keep the camera aimed where it was.
		Vector3 newTarget = oldTarget.copy();

		switch (mode)
		{
		case 0: // absolute
			newTarget = value.copy();
			break;
		case 1: // relative
			// Offsets from the camera's own position; for example, position (10,0,5) and value
			// (0,2,0) give (10,2,5).
			newTarget = sourceNode.position.plus(value);
			break;
		case 2: // relative to another node
			SceneNode fallbackNode = null;
			if (useFallback) fallbackNode = node;
			else if (fallbackIndex != -1) fallbackNode = sceneManager.findNodeById(fallbackIndex);

			if (fallbackNode != null)
				newTarget = fallbackNode.position.plus(value);
			break;
		default:
			break;
		}

		if (animate && duration > 0)
		{
			final PositionAnimator sa = new PositionAnimator();
			// The animator starts from a copy of the current target, moves the camera target
			// rather than the node, and removes itself after duration.
			sa.startPosition = camera.target.copy();
			sa.endPosition = newTarget;
			sa.cycleLength = duration;
			sa.removeAtEnd = true;
			sa.moveCameraTarget = true;
			sa.calculateStep();
			sourceNode.addComponent(sa);
		}
		else
		{
			camera.lookAt(newTarget);

			final FirstPersonController fpc = (FirstPersonController)camera.getComponent(FirstPersonController.class);
			if (fpc != null) fpc.lookAt(newTarget);
		}
	}
}
