/*
 * Holds a plane as a normal and a distance such that normal·p + distance is 0 for every point p on
 * it; by default this is the plane through the origin with normal (0,1,0). setFromPoint derives
 * the distance from the current normal, so setPlane assigns the normal before calling it.
 * distanceTo returns that signed sum, and intersect finds a point common to three planes.
 */
package com.zenrotec.coppercubeplayer;

public final class Plane
{	
 	public Vector3	normal;
 	public float		distance;
 	
   public Plane()
   {	
  	 normal = new Vector3(0.0f, 1.0f, 0.0f);
  	 
  	 setFromPoint(new Vector3(0.0f, 0.0f, 0.0f));
   }
   
  public final Plane copy()
  {
  	 Plane p = new Plane();
  	 
  	 p.normal = normal.copy();
  	 p.distance = distance;
  	 
  	 return p;
  }    
	
  public final void setFromPoint(Vector3 point)
  {
  	 // Puts point on the plane. For normal (0,1,0) and point (5,2,7) the distance becomes -2, and
  	 // distanceTo for that point gives 2 - 2 = 0.
  	 distance = -point.dot(normal);
  }    
  
  public final void setPlane(Vector3 point, Vector3 nvector)
  {
     normal=nvector.copy();
     setFromPoint(point);
  }
  
  /**
   * Finds the line shared with p2, with direction normal × p2.normal through h1·normal +
   * h2·p2.normal, then where p3 meets that line. outpoint is written only when true is returned;
   * false comes back when det is smaller than 1e-8 or when p3 runs parallel to the line.
   */
  public final boolean intersect(Plane p2, Plane p3, Vector3 outpoint)
  {
     Vector3 linepoint=new Vector3();
     Vector3 linevect=new Vector3();
     float len1=normal.length();
     float pd=normal.dot(p2.normal);
     float len2=p2.normal.length();
     float det=len1*len2-pd*pd;
  
     if (Math.abs(det) < 1.0E-08)
    	 return false;
  
     float invdet=1.0f/det;
     float h1=(len2*-distance+p2.distance*pd)*invdet;
     float h2=(len1*-p2.distance+pd*distance)*invdet;
  
     normal.cross(p2.normal).copyTo(linevect);
     normal.scaled(h1).plus(p2.normal.scaled(h2)).copyTo(linepoint);
  
     pd=p3.normal.dot(linevect);
     
     if (pd != 0.0f)
     {
    	 h1=(-(p3.normal.dot(linepoint)+p3.distance)/pd);
    	 linepoint.plus(linevect.scaled(h1)).copyTo(outpoint);
    	 return true;
     }
  
    return false;
  }
  
  public final float distanceTo(Vector3 P)   
  {                                                   
    	return ((P.dot(normal)) + distance);                                     
  }                                                   
  

	@Override
	public final Object clone()
	{
	 return copy();
	}  
	
}
