/*
 * Groups collected triangles, children and a bounding box, each created empty by the constructor
 * so callers can add to them directly.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

// Data collected from a scene.
public final class SceneData 
{
	public ArrayList triangles;
	public BoundingBox bounds;
	public ArrayList children;
	
	
	public SceneData()
	{
		this.triangles = new ArrayList();
		this.bounds = new BoundingBox();
		this.children = new ArrayList();
	}
	
}
