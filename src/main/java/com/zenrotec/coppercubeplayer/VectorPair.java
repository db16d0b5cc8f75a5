package com.zenrotec.coppercubeplayer;

public final class VectorPair {
	
	public Vector3 base;
    public Vector3 offset;
	
	public VectorPair()
	{
		this.offset = new Vector3();
		this.base = new Vector3();
	}
	
	/**
	 * The result is base minus offset, e.g. base (5,1,0) and offset (2,1,0) give (3,0,0).
	 */
	public final Vector3 combine() 
	{
		return base.minus(offset);
	}
	
}
