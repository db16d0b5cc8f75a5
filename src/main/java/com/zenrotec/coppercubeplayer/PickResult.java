/*
 * Public fields only, with no behavior: a validity flag, selector, hit triangle, several vectors,
 * two distances and a hit count.
 */
package com.zenrotec.coppercubeplayer;

public final class PickResult
{
   public boolean valid;
   public SceneNode2 selector;
   public Vector3 unitVelocity;
   public Vector3 center;
   public Vector3 position;
   public double distance;
   public double depth;
   public Vector3 radius;
   public Vector3 direction;
   public Vector3 contactPoint;
   public Vector3 velocity;
   public Triangle face;
   public int hitCount;
}
