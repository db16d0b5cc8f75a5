/*
 * Holds one sound's state: offset and size locate its bytes, file holds a cached copy, and soundId
 * stays -1 until loaded.
 */
package com.zenrotec.coppercubeplayer;

import android.media.MediaPlayer;

import java.io.File;

public final class Sound 
{
	public String name;
	public boolean loaded;
	public boolean ready;	
	public int soundId;
	
	//caching
	public int offset;
	public int size;
	public File file;
	
	public MediaPlayer player;    	
	
	public Sound()
	{
		file = null;
		player = null;
		soundId = -1;
		offset = 0;
		size = 0;
		
        loaded = false;
        ready = false;
	}
}
