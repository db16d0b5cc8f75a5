/*
 * Sky mesh that is always drawn around the camera. render keeps the node's rotation and scale,
 * moves the mesh to the camera position and enlarges it uniformly. updateNode queues the node in
 * pass 0 whenever it is enabled.
 */
package com.zenrotec.coppercubeplayer;

public final class SkyNode extends MeshNode {
   @Override
   public final SceneNode createClone(SceneNode parent, int idFlags, int options) {
      SkyNode myCopy = new SkyNode();
      this.cloneInto(myCopy, parent, idFlags, options);
      // Mesh buffers are shared with the copy, not duplicated.
      myCopy.meshBuffers = this.meshBuffers;
      myCopy.transparent = this.transparent;
      if(this.transform != null) {
         myCopy.transform = this.transform.copy();
      }

      return myCopy;
   }

   @Override
   public final String getTypeName() {
      return "sky";
   }

   @Override
   public final void render(Renderer renderer) {
      Camera camera = this.owner.getCamera();
      if(camera != null && this.meshBuffers != null) {
         // centered on the camera, scaled halfway between near and far plane
         Matrix4 model = new Matrix4(false);
         this.worldTransform.copyTo(model);
         model.setTranslation(camera.worldTransform.getTranslation());
         float depth = camera.nearPlane;
         float far = camera.farPlane;
         // Midpoint of the near and far planes: near 1 and far 1000 give 500.5, which becomes the
         // uniform scale.
         depth = 0.5F * (depth + far);
         Matrix4 scale = new Matrix4();
         scale.setScale(new Vector3(depth, depth, depth));
         renderer.applyModel(model.multiply(scale));
         renderer.drawMesh(this.meshBuffers);
      }

   }

   @Override
   public final void updateNode(SceneManager sceneManager) {
      if(this.enabled) {
         sceneManager.addToPass(this, 0);
         super.updateNode(sceneManager);
      }

   }
}
