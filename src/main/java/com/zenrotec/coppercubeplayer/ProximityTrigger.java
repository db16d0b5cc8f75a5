/*
 * Each update picks a target, the camera or a node by id, and tests whether it lies in a zone
 * around the node. The zone is a sphere of radius distance, or a box of size bounds in the node's
 * local space. wasInside keeps the last result, so mode 0 runs the action on entering and mode 1
 * on leaving, passing it the target. update returns true only then.
 */
package com.zenrotec.coppercubeplayer;

public final class ProximityTrigger extends InputHandler
{
   private boolean wasInside;
   private SceneManager scene;
   public int targetMode;
   public int mode;
   public float distance;
   public int objectIndex;
   public ActionList action;
   public int testType;
   public Vector3 bounds;

   public ProximityTrigger(SceneManager sceneManager)
   {
      scene = sceneManager;
      wasInside = false;
   }

   @Override
   public final boolean update(SceneNode node, int systemTime)
   {
      if ((node == null) || (scene == null))
         return false;

      SceneNode target = null;
      // targetMode 0 means the camera. Otherwise objectIndex picks the node, and -1 means no
      // target.
      if (targetMode == 0)
      {
         target = scene.getCamera();
      }
      else if (objectIndex != -1)
      {
         target = scene.findNodeById(objectIndex);
      }

      if ((target == null) || (node == target))
         return false;

      boolean inside = false;
      Vector3 targetPos = target.worldTransform.getTranslation();
      Vector3 nodePos = node.worldTransform.getTranslation();

      // check location
      switch (testType)
      {
         case 0: // sphere
         {
            float dist = targetPos.distanceTo(nodePos);
            // The comparison is strict, so a target exactly at distance counts as outside.
            inside = dist < distance;
            break;
         }
         case 1: // box
         {
            // transform the target position into the node's local coordinates
            Matrix4 imat = new Matrix4(false);
            // A transform that cannot be inverted leaves inside false, and so does a testType
            // other than 0 or 1.
            if (node.worldTransform.invertInto(imat))
            {
               Vector3 localZone = targetPos.copy();
               
               imat.transformPointInPlace(localZone);

               BoundingBox bbox = new BoundingBox();
               // bounds is the full size, halved around the local origin. Bounds (4,2,2) gives x
               // from -2 to 2, so a local target at (1.5,0,0) is inside.
               bbox.min = bounds.scaled(-0.5f);
               bbox.max = bounds.scaled(0.5f);

               inside = bbox.containsPoint(localZone);
            }
            break;
         }
      }

      boolean enter = (inside && !wasInside);
      boolean exit = (!inside && wasInside);
      boolean success = false;

      switch (mode)
      {
         case 0:
            if (enter)
            {
               runAction(target);
               success = true;
            }
            break;
         case 1:
            if (exit)
            {
               runAction(target);
               success = true;
            }
            break;
      }

      wasInside = inside;

      return success;
   }

   private void runAction(SceneNode node)
   {
      if (action != null)
         action.execute(node);
   }

   @Override
   public final Behavior getComponent(Class type)
   {
      return (action != null) ? action.findAction(type) : null;
   }

   @Override
   public final InputHandler copyFor(SceneManager sm, int offset, int newId)
   {
      ProximityTrigger newTrigger = new ProximityTrigger(sm);
      // wasInside is not copied, so a copy that starts with the target inside reports an enter on
      // its first update. bounds refers to the same vector as the original.
      newTrigger.mode = mode;
      newTrigger.targetMode = targetMode;
      newTrigger.distance = distance;
      newTrigger.objectIndex = objectIndex;
      newTrigger.testType = testType;
      newTrigger.bounds = bounds;
      newTrigger.action = (action != null) ? action.remapIds(offset, newId) : null;

      return newTrigger;
   }
}
