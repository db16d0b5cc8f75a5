/*
 * An axis-aligned box held as min and max corners. resetTo seeds it with a point, includePoint and
 * extendBox grow each axis on its own, and the queries test points, boxes and segments against it,
 * with intersectsSegment building on center and size.
 */
package com.zenrotec.coppercubeplayer;

public final class BoundingBox
{
   public Vector3 min;
   public Vector3 max;

   /**
    * A new box is a single point at the origin. includePoint then always keeps the origin, so
    * start with resetTo.
    */
   public BoundingBox()
   {
      min = new Vector3();
      max = new Vector3();
   }

   /**
    * This does the same per-axis growth as includePoint. extendBox passes both corners of the
    * other box, which bound it fully since the box is axis-aligned.
    */
   private void extendValues(float x, float y, float z)
   {
      if (x > max.x)
         max.x = x;

      if (y > max.y)
         max.y = y;

      if (z > max.z)
         max.z = z;

      if (x < min.x)
         min.x = x;

      if (y < min.y)
         min.y = y;

      if (z < min.z)
         min.z = z;
   }

   public final void reset()
   {
      max.set(0.0f, 0.0f, 0.0f);
      min.set(0.0f, 0.0f, 0.0f);
   }

   public final void extendBox(BoundingBox o)
   {
      extendValues(o.max.x, o.max.y, o.max.z);
      extendValues(o.min.x, o.min.y, o.min.z);
   }

   public final void resetTo(Vector3 point)
   {
      // This resets the box to this single point, and later includePoint calls
      // grow it.
      max.set(point.x, point.y, point.z);
      min.set(point.x, point.y, point.z);
   }

   public final boolean intersectsSegment(Vector3 a, Vector3 b)
   {
      // move the box and the segment so the segment's midpoint is at the origin
      Vector3 v = b.minus(a);
      // len is read before normalize, so e0 is half the true segment length while v becomes the
      // unit direction.
      float len = v.length();

      v.normalize();
      Vector3 cubeCenter = a.plus(b).scaled(0.5f);
      float e0 = len * 0.5f;

      Vector3 e = size().scaled(0.5f);
      Vector3 c = center().minus(cubeCenter);

      // Separating-axis test on the three box axes compares the centre offset with the box
      // half-size plus the segment half-extent. Example: box (0,0,0)-(2,2,2) and segment
      // (5,1,1)-(7,1,1) give c=(-5,0,0), e=(1,1,1), e0=1, and 5 > 2 returns false.
      if (Math.abs(c.x) > e.x + Math.abs(v.x) * e0)
         return false;
      if (Math.abs(c.y) > e.y + Math.abs(v.y) * e0)
         return false;
      if (Math.abs(c.z) > e.z + Math.abs(v.z) * e0)
         return false;
      // The remaining axes are the cross products of the segment direction with each box axis;
      // passing all six tests means overlap.
      if (Math.abs(c.y * v.z - c.z * v.y) > e.y * Math.abs(v.z) + e.z * Math.abs(v.y))
         return false;
      if (Math.abs(c.z * v.x - c.x * v.z) > e.x * Math.abs(v.z) + e.z * Math.abs(v.x))
         return false;
      if (Math.abs(c.x * v.y - c.y * v.x) > e.x * Math.abs(v.y) + e.y * Math.abs(v.x))
         return false;

      return true;
   }

   public final void includePoint(Vector3 point)
   {
      if (point.x > max.x)
         max.x = point.x;

      if (point.y > max.y)
         max.y = point.y;

      if (point.z > max.z)
         max.z = point.z;

      if (point.x < min.x)
         min.x = point.x;

      if (point.y < min.y)
         min.y = point.y;

      if (point.z < min.z)
         min.z = point.z;
   }

   public final boolean intersectsBox(BoundingBox other)
   {
      // Inclusive, so boxes that only share a face still intersect.
      return (min.x <= other.max.x &&
              min.y <= other.max.y &&
              min.z <= other.max.z &&
              max.x >= other.min.x &&
              max.y >= other.min.y &&
              max.z >= other.min.z);
   }

   public final Vector3 center()
   {
      Vector3 center = min.plus(max);
      center.scaleBy(0.5f);
      return center;
   }

   public final boolean containsPoint(Vector3 point)
   {
      // Inclusive, so points on the surface count as inside.
      return (point.x >= this.min.x && point.x <= this.max.x &&
              point.y >= this.min.y && point.y <= this.max.y &&
              point.z >= this.min.z && point.z <= this.max.z);
   }

   @Override
   public final Object clone()
   {
      return copy();
   }

   public final Vector3 size()
   {
      return this.max.minus(this.min);
   }

   public final Vector3[] corners()
   {
      Vector3 center = this.center();
      // center minus max is the negated half-size, so corners[0] is min and corners[7] is max.
      // Indices 0 to 3 lie at min.x, even indices at min.y, and indices 0, 1, 4 and 5 at min.z.
      Vector3 extents = center.minus(this.max);

      Vector3[] corners = {
         new Vector3(center.x + extents.x, center.y + extents.y, center.z + extents.z),
         new Vector3(center.x + extents.x, center.y - extents.y, center.z + extents.z),
         new Vector3(center.x + extents.x, center.y + extents.y, center.z - extents.z),
         new Vector3(center.x + extents.x, center.y - extents.y, center.z - extents.z),
         new Vector3(center.x - extents.x, center.y + extents.y, center.z + extents.z),
         new Vector3(center.x - extents.x, center.y - extents.y, center.z + extents.z),
         new Vector3(center.x - extents.x, center.y + extents.y, center.z - extents.z),
         new Vector3(center.x - extents.x, center.y - extents.y, center.z - extents.z)
      };
      return corners;
   }

   public final BoundingBox copy()
   {
      BoundingBox b = new BoundingBox();
      b.max = this.max.copy();
      b.min = this.min.copy();
      return b;
   }
}
