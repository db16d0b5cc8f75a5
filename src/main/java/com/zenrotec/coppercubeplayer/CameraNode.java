/*
 * Camera scene node whose createClone copies fixedUp and the lens values, and copies target, up,
 * projection, view and bounds only where they are non-null.
 */
package com.zenrotec.coppercubeplayer;

public final class CameraNode extends Camera
{
	public boolean fixedUp;	
	
	@Override
	public final SceneNode createClone(SceneNode c, int w, int h)
	{
		CameraNode node = new CameraNode();
		cloneInto(node, c, w, h);
		node.fixedUp = fixedUp;
		if (target != null)
			node.target = target.copy();
		if (up != null)
			node.up = up.copy();
		if (projection != null)
			node.projection = projection.copy();
		if (view != null)
			node.view = view.copy();
		node.fov = fov;
		node.aspect = aspect;
		node.nearPlane = nearPlane;
		node.farPlane = farPlane;
		if (bounds != null)
			node.bounds = bounds.copy();
		return node;
	}

	@Override
	public final String getTypeName()
	{
		return "camera";
	}	
}
