/*
 * Scene node that only carries a bounding box. Cloning copies the box, and createBoundingBox
 * returns the stored one, which may be null.
 */
package com.zenrotec.coppercubeplayer;

public final class TerrainNode extends SceneNode {
   public BoundingBox mesh;

   @Override
   public final SceneNode createClone(SceneNode parent, int idFlags, int options) {
      TerrainNode myCopy = new TerrainNode();
      this.cloneInto(myCopy, parent, idFlags, options);
      if(this.mesh != null) {
         myCopy.mesh = this.mesh.copy();
      }

      return myCopy;
   }

   @Override
   public final String getTypeName() {
      return "terrain";
   }

   @Override
   public final BoundingBox createBoundingBox() {
      return this.mesh;
   }
}
