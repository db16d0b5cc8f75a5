/*
 * Turns a box's eight corners into a twelve-triangle surface owned by a scene node, and lets the
 * same triangle list be reused for another owner.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

public final class BoxMesh extends MeshTriangleSelector
{
   public BoxMesh(BoundingBox box, SceneNode owner)
   {
      super(null, owner, 0, 0);

      this.node = owner;
      this.triangles = new ArrayList<Triangle>();

      if (box != null)
      {
         Vector3[] points = box.corners();
         // Each consecutive pair covers one face; the first pair uses corners 0 to 3, which all
         // lie on min.x in the order corners returns.
         triangles.add(new Triangle(points[3], points[0], points[2]));
         triangles.add(new Triangle(points[3], points[1], points[0]));
         triangles.add(new Triangle(points[3], points[2], points[7]));
         triangles.add(new Triangle(points[7], points[2], points[6]));
         triangles.add(new Triangle(points[7], points[6], points[4]));
         triangles.add(new Triangle(points[5], points[7], points[4]));
         triangles.add(new Triangle(points[5], points[4], points[0]));
         triangles.add(new Triangle(points[5], points[0], points[1]));
         triangles.add(new Triangle(points[1], points[3], points[7]));
         triangles.add(new Triangle(points[1], points[7], points[5]));
         triangles.add(new Triangle(points[0], points[6], points[2]));
         triangles.add(new Triangle(points[0], points[4], points[6]));
      }
   }

   @Override
   public final SceneNode2 setMaterial(SceneNode owner)
   {
      BoxMesh newMesh = new BoxMesh(null, owner);
      // The list is shared, not rebuilt, so edits to it show in both meshes; passing null above
      // skips building triangles that would be replaced.
      newMesh.triangles = this.triangles;
      newMesh.node = owner;

      return newMesh;
   }
}
