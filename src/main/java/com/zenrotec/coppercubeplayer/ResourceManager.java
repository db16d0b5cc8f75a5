/*
 * Keeps an ordered list of textures that are created on demand by name. addTexture returns an
 * existing entry when the name is already in the list, so each name appears at most once, and
 * getTexture and getCount give indexed access in insertion order.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

public final class ResourceManager 
{
	private ArrayList<Texture> textures;
	
	public ResourceManager()
	{
        textures = new ArrayList<Texture>();
	}	
	
	public final int getCount()
	{
		return textures.size();
	}
	
	public final Texture getTexture(int index)
	{
		// An index outside 0..getCount()-1 makes ArrayList throw IndexOutOfBoundsException.
		return textures.get(index);
	}
	
    /**
     * Linear search that returns the first texture whose name equals the argument, or null if none
     * matches.
     */
    public final Texture findTexture(String name)
    {
    	Texture s;
    	
        for(int i = 0; i < textures.size(); i++)
        {
            s = textures.get(i);
            if(s.name.equals(name))
            {
                return s;
            }
        }
        
        return null;
    }
      
    public final Texture addTexture(String name)
    {
        // Null or empty names create nothing and give null.
        if(name == null || name.equals(""))
            return null;
        
        Texture found = findTexture(name);
        
        if(found == null)
        {
        	found = new Texture();
            found.name = name;
            
            if (findTexture(found.name) != null)
    		{
    			System.out.println("ERROR! " + "Cannot add the texture multiple times: " + found.name);
    		}
            
            textures.add(found);
        }
        
        return found;
    }
}
