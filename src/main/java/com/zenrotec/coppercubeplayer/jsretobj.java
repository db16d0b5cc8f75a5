/*
 * Holds one typed return value, where retType tells which field is valid.
 */
package com.zenrotec.coppercubeplayer;

public class jsretobj {
	public jsretobj() {
		retType = 0;
	}
	public float retFloat;
	public String retString;
	public int retType; // 0=void, 1=float, 2=vector3d, 3=string
	public jsretvector3d retVect;
	public Object retObj;
	
	
	/**
	 * Booleans are stored as float type 1, with the value 1.0 or 0.0.
	 */
	public void setRetBool(boolean value){ retType = 1;
			if(value) retFloat = 1.0f; else retFloat = 0.0f; }
	public void setRetFloat(float nf) { retType = 1; retFloat = nf; }
	public void setRetString(String ns) { retType = 3; retString = ns; }
	public void setRetVect(jsretvector3d nv) { retType = 2; retVect = nv; }
}
