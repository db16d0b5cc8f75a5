package com.zenrotec.coppercubeplayer;

public final class VectorPair {
	
	public Vector3 end;
    public Vector3 start;
	
	public VectorPair()
	{
		this.start = new Vector3();
		this.end = new Vector3();
	}
	
	/**
	 * The result is end minus start, e.g. end (5,1,0) and start (2,1,0) give (3,0,0).
	 */
	public final Vector3 combine() 
	{
		return end.minus(start);
	}
	
}
