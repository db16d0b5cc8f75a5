/*
 * Scene node whose local transform is jointTransform; AnimatedMeshNode.process overwrites it with
 * a joint's world matrix, so the node follows that joint.
 */
package com.zenrotec.coppercubeplayer;

public final class MaterialNode extends SceneNode
{
	public BoundingBox transform;
	public Matrix4 jointTransform = new Matrix4();
	
	@Override
	public final SceneNode createClone(SceneNode c, int w, int h)
	{
		MaterialNode node = new MaterialNode();
		cloneInto(node, c, w, h);
		if (transform != null)
			node.transform = transform.copy();
		if (jointTransform != null)
			node.jointTransform = jointTransform;
		return node;
	}

	@Override
	public final BoundingBox createBoundingBox()
	{
		return transform;
	}
	
	@Override
	public final Matrix4 computeLocalTransform()
	{
		return jointTransform;
	}
}
