package com.zenrotec.coppercubeplayer;

/**
 * strength starts at 1; unit starts at 0 and texture at null.
 */
public final class TextureLayer2 
{
     public int				unit;
     public float			strength;
     public Sound	texture;
     
     public TextureLayer2()
     {
 		 strength=1.0f;
     }   
}
