package com.zenrotec.coppercubeplayer;

/**
 * Holds the default camera's start position and look target; both are null until assigned.
 */
public final class MinMaxVertex extends SceneContext
{
	public Vector3 cameraPosition;
	public Vector3 cameraTarget;
}
