package com.zenrotec.coppercubeplayer;

/**
 * A GL program: the one bound while a material of its type draws.
 */
public final class Shader
{
	public int programId;
}
