package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

/**
 * Base class with no-op behaviour; getNode and setMaterial return null here.
 */
public class SceneNode2
{
	public SceneNode getNode()
	{
		return null;
	}

	public SceneNode2 setMaterial(SceneNode material)
	{
		return null;
	}

	/**
	 * This base version only renders children.
	 */
	public void render(BoundingBox bb, Matrix4 m, ArrayList modifiers, boolean recurse)
	{
		renderChildren(m, modifiers);
	}

	public void renderChildren(Matrix4 m, ArrayList modifiers) { }

	public void applyMaterial(SceneNode material)
	{

	}
}
