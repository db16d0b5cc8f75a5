package com.zenrotec.coppercubeplayer;

/**
 * A GL program: the one bound while a material of its type draws. The renderer builds it from its
 * sources when it is first used and again after a lost surface; callback, when set, gives its own
 * uniforms before each draw.
 */
public final class Shader
{
	public int programId;
	
	String vertexSource;
	String fragmentSource;
	Renderable callback;
}
