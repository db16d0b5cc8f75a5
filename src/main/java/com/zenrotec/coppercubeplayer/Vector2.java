/*
 * Mutable pair of float coordinates, zero by default, changed in place with set.
 */
package com.zenrotec.coppercubeplayer;

public final class Vector2 
{
	public float x;
	public float y;	
	
	public Vector2()
	{
		x = 0;
		y = 0;
	}
	
	public Vector2(float sx, float sy)
	{
		x = sx;
		y = sy;
	}
	
	public final void set(float sx, float sy)
	{
		x = sx;
		y = sy;
	}
}
