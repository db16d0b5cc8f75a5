/*
 * Plain record of a ray hit: vectors start null and numbers start at zero, and nothing here sets
 * them.
 */
package com.zenrotec.coppercubeplayer;

public final class RayHit
{
	public Vector3 hitPoint;
	public Vector3 hitNormal;
	public Vector3 rayOrigin;				
	public float			distance;         
	public float			depth;
	public float			barycentricU;
	public float			barycentricV;
	public int 			    triangleIndex;   
	public int 			    subMeshIndex;    
	public int				materialIndex;   
	public int			    flags;
}
