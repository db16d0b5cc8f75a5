/*
 * Holds a name and an item list. Size, static flag and bounding boxes are fixed at 0, false and
 * new BoundingBox instances, and clone copies only the name.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

public class ObjectTemplate {
	
	public String name;
	public ArrayList items;

	public int getSize() {
		return 0;
	}

	public Boolean isStatic() {
		return false;
	}

	public BoundingBox getBoundingBox() {
		return new BoundingBox();
	}

	public BoundingBox getBindPoseBoundingBox() {
		return new BoundingBox();
		
	}

	@Override
	public Object clone()
	{
		ObjectTemplate copy = new ObjectTemplate();
		copy.name = this.name;
		return copy;
	}
}
