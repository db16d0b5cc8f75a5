package com.zenrotec.coppercubeplayer;

/**
 * Plain holder for the fields of a pick result, with no behavior.
 */
public final class PickResult
{
   public boolean valid;
   public SceneNode2 hitObject;
   public Vector3 start;
   public Vector3 end;
   public Vector3 hitPoint;
   public double distance;
   public double depth;
   public Vector3 origin;
   public Vector3 direction;
   public Vector3 tangent;
   public Vector3 normal;
   public Triangle face;
   public int faceIndex;
}
