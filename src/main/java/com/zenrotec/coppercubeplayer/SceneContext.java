/*
 * Per-scene bundle: the constructor creates a root node with id -1 and a SceneManager around it,
 * then links the root's owner back to that manager.
 */
package com.zenrotec.coppercubeplayer;

public class SceneContext {
   public String name;
   public int backgroundColor;
   public SceneManager renderQueue;
   public boolean loaded;
   public SceneNode rootNode;

   public SceneContext() {
      this.name = "";
      this.rootNode = new SceneNode();
      this.rootNode.nodeId = -1;
      this.renderQueue = new SceneManager(this.rootNode);
      this.rootNode.owner = this.renderQueue;
      this.loaded = false;
   }
}
