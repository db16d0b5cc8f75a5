package com.zenrotec.coppercubeplayer;

/**
 * Holds two corner vectors; both are null until assigned.
 */
public final class MinMaxVertex extends SceneContext
{
	public Vector3 minCorner;
	public Vector3 maxCorner;
}
