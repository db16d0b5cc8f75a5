package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

public final class MeshCache {
	private ArrayList meshes;  // ObjectTemplate objects
	
	
	public MeshCache()
	{
		this.meshes = new ArrayList();
	}
	
	
	// Finds a mesh model which has a specific name. Returns null if not found.
	public final ObjectTemplate findMesh(String name)
	{
		// Linear search by exact, case-sensitive name. Every stored template needs a non-null
		// name.
		for (int i=0; i<this.meshes.size(); i++)
		{
			ObjectTemplate currentTemplate = (ObjectTemplate)this.meshes.get(i);
			if (currentTemplate.name.equals(name))
			{
				return currentTemplate;
			}
		}
		
		return null;
	}
	
	
	// Adds a mesh model to the list. Prints an error if one with the same name is already present, but adds it anyway.
	public final void addMesh(ObjectTemplate mesh)
	{
		// A duplicate still goes into the list, but findMesh keeps returning the earlier entry.
		if (findMesh(mesh.name) != null)
		{
			System.out.println("ERROR! Cannot add the mesh multiple times: " + mesh.name);
		}
		
		meshes.add(mesh);
	}
	
}
