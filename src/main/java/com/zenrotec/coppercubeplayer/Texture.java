package com.zenrotec.coppercubeplayer;

import android.graphics.Bitmap;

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
	
	/** GL names, 0 until made; a render target has a framebuffer too. */
	int textureId;
	int framebufferId;
	/** The pixels of an image made from a Bitmap, kept to upload it again after a lost surface. */
	Bitmap image;
	/** Set when the image bytes couldn't be decoded, so they aren't read again. */
	boolean loadFailed;
	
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
