package com.zenrotec.coppercubeplayer;

// A vector with a name
public final class NamedVector 
{
	public float x;
	public float y;
	public float z;
	/**
	 * name is null and x, y, z are 0 until set.
	 */
	public String name;
	
}
