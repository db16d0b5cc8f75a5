/*
 * Stores control points in local space and evaluates a smooth curve through them in world space.
 * interpolate maps a 0 to 1 position onto a segment and blends the two segment points with
 * tangents taken from their neighbors and scaled by tension. wrapIndex either wraps neighbor
 * indices around for looping paths or clamps them at the ends. The node draws nothing and does not
 * queue itself for rendering.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

public final class PathNode extends SceneNode {
   public BoundingBox mesh;
   public float tension;
   public boolean looping;
   public ArrayList points = new ArrayList();

   /**
    * Looping paths wrap by one period only, which is valid for indices from -pointCount to
    * 2*pointCount-1. Open paths clamp to the first or last point.
    */
   private int wrapIndex(int index, int pointCount) {
      if(this.looping) {
         if(index < 0) {
            index += pointCount;
         } else if(index >= pointCount) {
            index -= pointCount;
         }
      } else if(index < 0) {
         index = 0;
      } else if(index >= pointCount) {
         index = pointCount - 1;
      }

      return index;
   }

   @Override
   public final SceneNode createClone(SceneNode parent, int idFlags, int options) {
      PathNode myCopy = new PathNode();
      this.cloneInto(myCopy, parent, idFlags, options);
      if(this.mesh != null) {
         myCopy.mesh = this.mesh.copy();
      }

      myCopy.tension = this.tension;
      myCopy.looping = this.looping;
      // Shallow list copy: both nodes share the same Vector3 point objects.
      myCopy.points = (ArrayList)this.points.clone();
      return myCopy;
   }

   @Override
   public final String getTypeName() {
      return "path";
   }

   public final Vector3 interpolate(float position) {
      int pointCount = this.points.size();
      float posOnPath;
      if(this.looping) {
         // Looping paths spread position over pointCount segments, including the closing one; open
         // paths spread it over pointCount-1. With 5 points on an open path, 0.6 gives 2.4: the
         // segment from point 2 to point 3 at t 0.4, with neighbors 1 and 4.
         posOnPath = (float)pointCount * position;
      } else {
         posOnPath = MathUtils.clamp(position, 0.0F, 1.0F) * (float)(pointCount - 1);
      }

      Vector3 result = new Vector3();
      // With zero or one point, the untransformed new Vector3 is returned.
      if(pointCount != 0 && pointCount != 1) {
         position = posOnPath - (float)Math.floor((double)posOnPath);
         // On an open path, position 1 lands on the last point with t 0. On a looping path the
         // index wraps to 0, so position 1 returns the first point.
         int index = (int)Math.floor((double)posOnPath) % pointCount;
         Vector3 P0 = (Vector3)this.points.get(this.wrapIndex(index - 1, pointCount));
         Vector3 P1 = (Vector3)this.points.get(this.wrapIndex(index + 0, pointCount));
         Vector3 P2 = (Vector3)this.points.get(this.wrapIndex(index + 1, pointCount));
         Vector3 P3 = (Vector3)this.points.get(this.wrapIndex(index + 2, pointCount));
         // Tangents are the neighbor differences times tension. At open ends, the clamped neighbor
         // repeats an endpoint.
         Vector3 T1 = P2.minus(P0);
         T1.scaleBy(this.tension);
         Vector3 T2 = P3.minus(P1);
         T2.scaleBy(this.tension);
         // cubic Hermite spline between P1 and P2
         result = P1.scaled(2.0F * position * position * position - 3.0F * position * position + 1.0F);
         result.addInPlace(P2.scaled(-2.0F * position * position * position + 3.0F * position * position));
         result.addInPlace(T1.scaled(position * position * position - 2.0F * position * position + position));
         result.addInPlace(T2.scaled(position * position * position - position * position));
         if(this.worldTransform != null) {
            this.updateWorldTransform();
         }

         this.worldTransform.transformPointInPlace(result);
      }

      return result;
   }

   @Override
   public final BoundingBox createBoundingBox() {
      return this.mesh;
   }

   /**
    * Draws nothing.
    */
   @Override
   public final void render(Renderer renderer) {
   }

   /**
    * Neither queues the node nor calls the base update.
    */
   @Override
   public final void updateNode(SceneManager sceneManager) {
   }

   /**
    * Runs the base processing but always reports no change.
    */
   @Override
   public final boolean process(SceneManager scene, int time) {
      super.process(scene, time);
      return false;
   }

   /**
    * Out-of-range indices give a zero vector. Valid ones return a world-space copy and leave the
    * stored point untouched.
    */
   public final Vector3 getPoint(int index) {
      if(index >= 0 && index < this.points.size()) {
         if(this.worldTransform == null) {
            this.updateWorldTransform();
         }

         Vector3 result = ((Vector3)this.points.get(index)).copy();
         this.worldTransform.transformPointInPlace(result);
         return result;
      } else {
         return new Vector3(0.0F, 0.0F, 0.0F);
      }
   }
}
