/*
 * Stores three vertex references; the second constructor shares the given vectors and does not
 * copy them.
 */
package com.zenrotec.coppercubeplayer;

public final class Triangle 
{
	public Vector3 vertexA;
	public Vector3 vertexB;
	public Vector3 vertexC;
	
	public Triangle()
	{
		vertexA = new Vector3();
		vertexB = new Vector3();
		vertexC = new Vector3();
	}
		
	public Triangle(Vector3 a, Vector3 b, Vector3 c)
	{
		vertexA = a;
		vertexB = b;
		vertexC = c;
	}
	
	/**
	 * True when p1 and p2 lie on the same side of line a-b. Because the test is >= 0, a point on
	 * the line also counts.
	 */
	public static boolean sameSide(Vector3 p1, Vector3 p2, Vector3 a, Vector3 b) 
	{
		Vector3 cp1 = b.minus(a).cross(p1.minus(a));
    	Vector3 cp2 = b.minus(a).cross(p2.minus(a));
         
    	return cp1.dot(cp2) >= 0;
	}	
	
	public final Vector3 getNormal()
	{
		// The result is not normalized: its length is twice the triangle's area, and its direction
		// follows the A, B, C order.
		return vertexB.minus(vertexA).cross(vertexC.minus(vertexA));
	}
}
