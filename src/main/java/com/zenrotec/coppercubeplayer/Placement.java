/*
 * Holds a position, a scale and a rotation as public fields, all null until set.
 */
package com.zenrotec.coppercubeplayer;

public final class Placement
{
	public Vector3			position;
	public Vector3			scale;
	public Quaternion		rotation;	
}
