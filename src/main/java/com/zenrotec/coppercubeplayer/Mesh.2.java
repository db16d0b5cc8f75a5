package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

/**
 * Base class with no-op behaviour; getMaterial and setMaterial return null here.
 */
public class Mesh
{
	public SceneNode2 getMaterial()
	{
		return null;
	}

	public Mesh setMaterial(SceneNode2 material)
	{
		return null;
	}

	/**
	 * This base version only renders children.
	 */
	public void render(BoundingBox bb, Matrix4 m, ArrayList<Mesh> modifiers, boolean recurse)
	{
		renderChildren(m, modifiers);
	}

	public void renderChildren(Matrix4 m, ArrayList<Mesh> modifiers) { }

	public void applyMaterial(SceneNode2 material)
	{

	}
}
