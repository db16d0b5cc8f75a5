package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

// Data collected from a scene.
public final class SceneData 
{
	public ArrayList meshBuffers;
	public BoundingBox transform;
	public ArrayList nodes;
	
	
	public SceneData()
	{
		// All three members are created empty, so a new instance has no null members.
		this.meshBuffers = new ArrayList();
		this.transform = new BoundingBox();
		this.nodes = new ArrayList();
	}
	
}
