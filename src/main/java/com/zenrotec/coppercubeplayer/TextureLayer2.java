package com.zenrotec.coppercubeplayer;

/**
 * A started play: volume starts at 1; streamId (pool stream) starts at 0 and sound at null.
 */
public final class TextureLayer2 
{
     public int				streamId;
     public float			volume;
     public Sound	sound;
     
     public TextureLayer2()
     {
 		 volume=1.0f;
     }   
}
