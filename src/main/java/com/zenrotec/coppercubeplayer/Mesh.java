/*
 * Holds a list of MeshBuffer objects plus bounds; copy rebuilds the list from each buffer's own
 * copy and leaves bounds unset, and getTriangleCount sums index counts across all buffers.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

public final class Mesh {

	
	public ArrayList buffers; // MeshBuffer objects
	public BoundingBox bounds;
	
	public Mesh()
	{
		this.buffers = new ArrayList();
	}
	
	
		// Create a copy of this mesh, including copies of its buffers
	public final Mesh copy()
	{
	    Mesh copyObject = new Mesh();
  
	    if (buffers != null) {
		    for (int i=0; i<this.buffers.size(); i++)
		    {
		    	copyObject.buffers.add(((MeshBuffer)buffers.get(i)).copy());
		    }
	    }
	      
	    return copyObject;
	}


	public final int getTriangleCount()
	{
		int tri = 0;
		
		if (buffers != null)
		{
			for (int i=0; i<buffers.size(); i++)
			{
				if (((MeshBuffer) buffers.get(i)).indices != null)
				{
					tri += ((MeshBuffer) buffers.get(i)).indices.length;
				}
			}
		}
		
		// Three indices make one triangle: buffers with 6 and 3 indices give 9 / 3 = 3, and
		// buffers with null indices add nothing.
		return (tri / 3);
	}

	
   @Override
	public final Object clone() {
		return copy();		
	}
}
