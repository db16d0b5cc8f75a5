package com.zenrotec.coppercubeplayer;

/**
 * One texture, known by name. width and height are those of the original image in pixels and
 * stay 0 until it is loaded; offset and size give its image bytes inside the asset container.
 */
public final class Texture
{
	public String name;
	public int width;
	public int height;
	
	public int offset;
	public int size;
	
	public Texture()
	{
		width = 0;
		height = 0;
	}
	
	public final int getWidth()
	{
		return width;
	}
	
	public final int getHeight()
	{
		return height;
	}
}
