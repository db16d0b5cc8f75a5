/*
 * Holds one vertex's data. create() gives each vector field its own new object and sets a fixed
 * colour, while plain construction leaves the vector fields null and the colour 0.
 */
package com.zenrotec.coppercubeplayer;

public final class Vertex
{
	public Vector3			position;
	public Vector3			normal;
	public int				color;
	public Vector2			texCoord;
	public Vector2			texCoord2;
	
	public static Vertex create()
	{
		Vertex v = new Vertex();

		v.position = new Vector3();
		v.normal = new Vector3();
		v.color = 0xFF404040;
		v.texCoord = new Vector2();
		v.texCoord2 = new Vector2();
		
		return v;
	}	
}
