/*
 * Sets the frame range an animated mesh plays, either by a named clip or by the keywords all and
 * none. The target must be an AnimatedMeshNode whose mesh is a SkeletalAnimator; otherwise nothing
 * changes.
 */
package com.zenrotec.coppercubeplayer;

public final class SetBoundsAction extends Behavior
{
	/**
	 * Index of the target animated mesh node
	 */
	public int targetIndex;

	/**
	 * Use the calling node as target
	 */
	public boolean useSelf;

	/**
	 * Whether the selected range loops
	 */
	public boolean looping;

	/**
	 * Name of the animation clip; "all" and "none" are also accepted
	 */
	public String sectionName;

	@Override
	public final Behavior copyFor(final int oldIndex, final int newIndex)
	{
		final SetBoundsAction result = new SetBoundsAction();
		result.targetIndex = targetIndex;
		result.useSelf = useSelf;
		result.looping = looping;
		result.sectionName = sectionName;

		if (result.targetIndex == oldIndex)
			result.targetIndex = newIndex;

		return result;
	}

	@Override
	public final void apply(final SceneNode node, final SceneManager sceneManager)
	{
		if (node == null || sceneManager == null)
			return;

		SceneNode targetNode = null;

		if (useSelf) targetNode = node;
		else if (targetIndex != -1) targetNode = sceneManager.findNodeById(targetIndex);

		if (targetNode == null)
			return;

		AnimatedMeshNode targetMesh = null;
		if (targetNode instanceof AnimatedMeshNode) targetMesh = (AnimatedMeshNode)targetNode;
		if (targetMesh == null)
			return;

		SkeletalAnimator targetAbstractMesh = (SkeletalAnimator)targetMesh.mesh;
		if (targetAbstractMesh == null)
			return;

		// A named clip wins over the keywords; for example, a clip of (10, 40, 0) plays frames 10
		// to 40 and keeps the current frame step, because its z is zero.
		NamedVector ai = targetAbstractMesh.findClip(sectionName);
		if (ai != null)
		{
			targetMesh.setRange((int)ai.x, (int)ai.y);
			if (ai.z != 0) targetMesh.frameStep = ai.z; // use the clip's speed if set

			targetMesh.looping = looping;
		}
		else if (sectionName != null)
		{
			// Keywords match in any case; any other unknown name leaves the mesh unchanged,
			// including its looping flag.
			String an = sectionName.toLowerCase();
			if (an.equals("all"))
			{
				// all spans from 0 to the size reported by the animator, and uses its timeOffset
				// as the frame step when it is non-zero.
				targetMesh.setRange(0, targetAbstractMesh.getSize());
				if (targetAbstractMesh.timeOffset != 0) targetMesh.frameStep = targetAbstractMesh.timeOffset;
				targetMesh.looping = looping;
			}
			else if (an.equals("none"))
			{
				targetMesh.setRange(0, 0);
				targetMesh.looping = looping;
			}
		}
	}
}
