package com.zenrotec.coppercubeplayer;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Small clips play through one shared SoundPool and large ones through a MediaPlayer per sound.
 * Each started play is tracked in playingSounds so volume, pause and stop can reach it.
 */
public final class SoundManager 
{
	private ArrayList<Sound> sounds;
	private ArrayList<TextureLayer2> playingSounds;
	
    private SoundPool soundPool;
    private float volume; 
    
    /**
     * Set by the latest constructor call; getInstance returns null until one has been built.
     */
    private static SoundManager instance;
    
    /**
     * Counts up per cache file so each extracted sound gets its own name, e.g. ccbsound1.tmpsnd,
     * then ccbsound2.tmpsnd.
     */
    private int cacheCounter = 0;
    
    public SoundManager()
    {        	
        sounds = new ArrayList<Sound>();
        playingSounds = new ArrayList<TextureLayer2>();
        
        // The pool mixes at most 10 streams at once.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
   
		instance = this;
		
		volume = 1.0f;
    }
    
    public static SoundManager getInstance()
    {
    	return instance;
    }
    
    /**
     * Writes data to a new file in the external cache dir. On failure the error is only printed,
     * and the result is null.
     */
    private File writeCacheFile(byte[] data)
    {
    	File f = null;
    	
    	try
    	{
    		cacheCounter++;
    		File extern = CopperCubePlayerActivity.instance.getExternalCacheDir();
    		f = new File(extern, "ccbsound" + cacheCounter + ".tmpsnd"); 
    		
    		// A file left with the same name is deleted and recreated so its old content is
    		// dropped.
    		if (!f.createNewFile())
    		{
    			f.delete();
    			f.createNewFile();
    		}
    		
    		try (FileOutputStream fos = new FileOutputStream(f))
    		{
    			fos.write(data, 0, data.length);
    		}
    		
    	} catch(Exception e) {
     	   System.out.println("Error caching sound cache file " + e);
     	   f = null;
    	}
    	
    	return f;
    }
    
    public TextureLayer2 play(Sound s, boolean loop)
    {
    	return playWithVolume(s, loop, 1.0f);
    }
    	    	
    /**
     * Returns null when s is null, not loaded, or the pool cannot start it.
     */
    public TextureLayer2 playWithVolume(Sound s, boolean loop, float volume)
    {
    	if (s == null)  
    	{
    		return null;    	
    	}
    	else if (!s.loaded)
    	{
    		return null; 		
    	}
  	
    	//keep the volume just below 1.0
    	if (MathUtils.isEqual(volume, 1.0f))
    		volume = 0.99f;
    	
    	//only keep one playing instance of this sound in the list
    	for (int i=0;i<playingSounds.size();i++)
    	{
    		if (playingSounds.get(i).sound == s)
    		{
    			// A pool stream left untracked stops looping, so it ends by itself.
    			if (s.player == null)
    				soundPool.setLoop(playingSounds.get(i).streamId, 0);
    			playingSounds.remove(i);
    			// Step back so the element shifted into index i is checked too.
    			i--;
    		}
    	}
    	
    	TextureLayer2 slot = new TextureLayer2();
    	// The slot keeps the per-play volume so setVolume can later scale it by the master volume.
    	slot.volume = volume;
    	slot.sound = s;
    	
	    if (s.player != null) //played by the media player
	    {
	        	s.player.setLooping(loop);
	        	s.player.setVolume(volume,volume);
	        		        	
	        	//reset time
	        	s.player.seekTo(0);
	        	//restart playing
	           	s.player.start();
	        	
	           	playingSounds.add(slot); 
	    }
	    else //played by the sound pool
	    {
	    	// Priority 1; loop -1 repeats forever, 0 plays once; rate 1.0 is normal speed.
	    	int id = soundPool.play(s.soundId, volume, volume, 1, loop ? -1 : 0, 1.0f);
	    	
	    	if (id == 0)
	    	{
	    		//sound pool could not play the sound
	    		return null;
	    	}
	    	else
	    	{
	    		// streamId is needed later to pause, resume, stop or change volume of
	    		// this play.
	    		slot.streamId = id;		        	
	        	playingSounds.add(slot);        		
		    }
	    }  
	    
	    return slot;
    }
    
    /**
     * On first load, copies the bytes at offset and size from the asset container into a cache
     * file. The file is then loaded into MediaPlayer or SoundPool. Returns null if no cache file
     * could be opened; otherwise returns s, with loaded left false if loading failed.
     */
    public Sound loadSound(Sound s)
    {    
    	//create a file cache from that, if it is being loaded for the first time
    	if (s.file == null)
    	{
	        try (DataInputStream in = new DataInputStream(
						CopperCubePlayerActivity.instance.getAssets().open(Settings.defaultFile)))
	        {
				    in.skip(s.offset);
					// readFully throws if the container ends before size bytes; the catch then
					// leaves s.file null.
					byte[] buf = new byte[s.size];
					in.readFully(buf, 0, s.size);
					
					s.file  = writeCacheFile(buf);
			} catch (Exception e) {
			   System.out.println("Could not open sound file container"); 
			}
    	}
    	
    	
    	FileInputStream inptr = null;    	
    	FileDescriptor fd = null;
    	
    	if (s.file != null)
    	{
    		try 
    		{
    			//open the cached file
    			inptr = new FileInputStream(s.file);
    			// The descriptor is valid only while inptr is open, so inptr is closed after
    			// SoundPool.load has used it.
    			fd = inptr.getFD();       			
    		} catch (Exception e) {}
    	}
	
    	if (fd == null)
		{
			return null;        		
		}    	  	
	else {
        try
		{    
        	//search file extension name
        	int pos = s.name.lastIndexOf('.');
        	boolean compressed = false;        	
        	
        	if (pos != -1)
        	{
        		String ext = s.name.substring(pos+1);
        		compressed = ext.equalsIgnoreCase("ogg") || ext.equalsIgnoreCase("mp3");
        		
        	}
        	
        	// Sizes in bytes: a 60000-byte .ogg or a 120000-byte .wav goes to MediaPlayer, while a
        	// 60000-byte .wav stays in the pool.
        	boolean tooBig = s.size > 100000 || (s.size > 50000 && compressed);        		
        	
        	if (tooBig)        		
			{
        		//bigger sounds are played by the media player class
		        s.player = MediaPlayer.create(CopperCubePlayerActivity.instance, 
		        							  Uri.fromFile(s.file));		        						 
		
		        s.loaded = true;
			}
        	else	
		    {
		        //smaller sounds are being loaded by the soundpool
		        s.soundId = soundPool.load(fd, 0, s.size, 1);
		        s.loaded = true;		        
		    }
        } catch(Exception e) {
        	System.out.println("Could not load sound" + s.name + " e:" + e);
        }
        
        if (inptr != null)
        try 
        {
			inptr.close();
        } catch (Exception z) {}
       	
        if (s.loaded)
        	System.out.println("Loaded sound " + s.name + " id:" + s.soundId);
        
    	return s;
	}
    }
    
    /**
     * Linear, case-sensitive search by name; null if none matches.
     */
    public Sound findSound(String name)
    {
        for(int i = 0; i < sounds.size(); i++)
        {
            Sound s = sounds.get(i);
            if(s.name.equals(name))
            {
                return s;
            }
        }
        
        return null;
    }
    
    /**
     * Clamps the master volume to [0,1] and applies slot volume * volume, capped at 0.99, to every
     * tracked play. E.g. slot volume 0.5 at master 0.8 plays at 0.4.
     */
    public void setVolume(float newVolume)
    { 
    	volume = newVolume;    	
    	
    	if (volume < 0)
    		volume = 0;
    	
    	if (volume > 1)
    		volume = 1;
    	    	
    	for (int i = 0; i < playingSounds.size(); i++)
    	{
    		TextureLayer2 slot = playingSounds.get(i);
    		
    		float slotVolume = slot.volume * volume;
    		
    		if (slotVolume > 0.99) slotVolume = 0.99f;   	 
     	
	        if (slot.sound != null)
	        {
	        	  if (slot.sound.player != null)
	        	  {
	        		  slot.sound.player.setVolume(slotVolume, slotVolume);
	        	  } else {	        		        	
	        		  soundPool.setVolume(slot.streamId, slotVolume, slotVolume);
	        	  }
	        }
    	} 	
    }
    
    /**
     * A MediaPlayer tells when its play has ended or was stopped. SoundPool cannot tell when a
     * stream ends, so a pool play counts as ended once started.
     */
    final boolean isPlaying(TextureLayer2 slot)
    {
    	return slot.sound.player != null && slot.sound.player.isPlaying();
    }
    
    /**
     * Sets one slot's volume as given, without the master volume.
     */
    final void setInstanceVolume(TextureLayer2 slot, float volume)
    {
    	if (slot != null && slot.sound != null)
    	{
    		  if (slot.sound.player != null)
    		  {
    			 slot.sound.player.setVolume(volume, volume);	        			 
    		  } else if (soundPool != null) {
    		        soundPool.setVolume(slot.streamId, volume, volume); 
    		  }
    	}
    }
        
    /**
     * Playing sounds stay in the list, so resuming reaches the same ones that were paused.
     */
    public void setPaused(boolean paused)
	{
		for(int j = 0; j < playingSounds.size(); j++)
		{
			TextureLayer2 l = playingSounds.get(j);
			
			if (l.sound != null )
			{
				if (l.sound.player != null)
				{
					if (paused)
					{						 
						l.sound.player.pause();
					} else {
						//resume
						l.sound.player.start(); 
					}
				}
				else
				{
					if (paused)
					{
						soundPool.pause(l.streamId);
					}
					else
					{
						soundPool.resume(l.streamId); 
					}
				}
			}
		}
		
    }
    
	public float getVolume()
    {
    	return volume;
    }
    
    /**
     * Returns the existing entry for name or registers a new one; null or empty names return null.
     */
    public Sound addSound(String name)
    {
        if(name == null || name.equals(""))
            return null;
        Sound found = findSound(name);
        if(found == null)
        {
            found = new Sound();
            found.name = name;
            
            if (findSound(found.name) != null)
    		{
    			System.out.println("ERROR! " + "Cannot add the sound multiple times: " + found.name);
    		}
            
            sounds.add(found);
        }
        return found;
    }
    
    /**
     * Stops only the first tracked play of s; play keeps at most one per sound. MediaPlayer sounds
     * are paused and rewound rather than stopped, so start can run again without prepare.
     */
    public void stopSound(Sound s)
    {   	
        if(s == null)
            return;

        for (int j=0;j<playingSounds.size();j++)
        {
        	TextureLayer2 l = playingSounds.get(j);
        	
        	if (l.sound == s)
        	{
        		// Removing inside the loop is fine because the method returns right after.
        		playingSounds.remove(j);
        				
	        	if (l.sound.player != null)
	    		{
	        		try 
	    			{
						l.sound.player.pause(); 
			        	l.sound.player.seekTo(0);
	    			} catch (Exception e) {
	    				System.out.println("Problem - Cannot manually reset : " + l.sound.name);
	    			}
	        		
	    		}
	    		else
	    		{
	    			soundPool.stop(l.streamId);
	    		}
	    	
	    		return;
        	}	
        }       
    }

    public void stopAll()
    {               	     
	    for(int j = 0; j < playingSounds.size(); j++)
	    {
		    	TextureLayer2 l = playingSounds.get(j);
		    	
		    	if (l.sound != null )
		    	{
	    	    	if (l.sound.player != null)
	    	    	{
		    	    	try 
		    	    	{
		    				l.sound.player.pause();
			    			l.sound.player.seekTo(0);
		    	    	} catch (Exception e) {
		    	    		System.out.println("Problem - Cannot manually reset : " + l.sound.name);
		    	    	}
	    	    	
	    	    	}
	    	    	else
	    	    	{
	    	    		soundPool.stop(l.streamId);
	    	    	}
    	    	}
	    }
        
        // Cleared after the loop so no index shifts while iterating.
        playingSounds.clear();
    }
}
