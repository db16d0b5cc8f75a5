/*
 * Holds a texture with its tiling counts, clamp flag, frame count and frame rate.
 */
package com.zenrotec.coppercubeplayer;

public final class TextureLayer extends SceneContext
{
	public Texture texture;
	public int tileX, tileY;
	public boolean clamped;
	public int frameCount, frameRate;
}
