/*
 * Mutable four-float value with w included. The default constructor zeroes all four components,
 * and copy and clone each return a new Vector4 holding the same values.
 */
package com.zenrotec.coppercubeplayer;

public final class Vector4 
{
	public float x;	
	public float y;
	public float z;
	public float w;

	public Vector4()
	{
		x = 0;
		y = 0;
		z = 0;
		w = 0;
	}
	
	public Vector4(float sx, float sy, float sz, float sw)
	{
		x = sx;
		y = sy;
		z = sz;
		w = sw;
	}

	public final Vector4 copy()
	{
		return new Vector4(x, y, z, w);
	}
	
	@Override
	public final Object clone()
	{
		return copy();
	}
}
