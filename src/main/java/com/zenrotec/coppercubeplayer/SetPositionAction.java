/*
 * Moves a target node, itself or one found by id, to a position chosen by mode. The position is a
 * fixed point, an offset from the target or another node, a step along the target's facing, a
 * random point in a box, or an offset from the scene's sort origin. The move is instant, or with
 * animate and a positive duration it is handed to a PositionAnimator attached to the target.
 * copyFor swaps either id that matches oldId for newId.
 */
package com.zenrotec.coppercubeplayer;

public final class SetPositionAction extends Behavior
{
   public int targetIndex;
   public Vector3 offset;
   public int mode;
   public int sourceIndex;
   public boolean useSelf;
   public boolean useEndpoint;
   public Vector3 offsetMax;
   public boolean animate;
   public int duration;

   public SetPositionAction()
   {
      animate = false;
      duration = 0;
   }

   @Override
   public final Behavior copyFor(int oldId, int newId)
   {
      SetPositionAction nact = new SetPositionAction();
      nact.mode = this.mode;
      nact.targetIndex = this.targetIndex;
      nact.sourceIndex = this.sourceIndex;
      nact.useSelf = this.useSelf;
      nact.useEndpoint = this.useEndpoint;
      nact.offset = (this.offset != null) ? this.offset.copy() : null;
      nact.offsetMax = (this.offsetMax != null) ? this.offsetMax.copy() : null;
      nact.animate = this.animate;
      nact.duration = this.duration;
      if (nact.targetIndex == oldId)
         nact.targetIndex = newId;
      if (nact.sourceIndex == oldId)
         nact.sourceIndex = newId;
      return nact;
   }

   @Override
   public final void apply(SceneNode node, SceneManager scene)
   {
      if ((node == null) || (scene == null))
         return;

      SceneNode target = null;
      if (this.useSelf)
         target = node;
      else if (this.targetIndex != -1)
         target = scene.findNodeById(this.targetIndex);

      // A missing target ends the action. Likewise, an unknown mode or a missing source node in
      // mode 2 leaves nPos null and skips the move.
      if (target == null)
         return;

      Vector3 nPos = null;
      switch (mode)
      {
         case 0: // Absolute
            nPos = this.offset.copy();
            break;
         case 1: // Relative
            // Offsets apply to the local position field, not to the world translation.
            nPos = target.position.plus(this.offset);
            break;
         case 2: // Node Relative
            SceneNode other = null;
            if (this.useEndpoint)
               other = node;
            else if (this.sourceIndex != -1)
               other = scene.findNodeById(this.sourceIndex);

            if (other != null)
               nPos = other.position.plus(this.offset);
            break;
         case 3: // along the node's facing direction, or a camera's view direction
         {
            // Only the length of offset is used here. The direction comes from the world
            // transform's rotation of +X, or from target minus position for a camera.
            float dist = this.offset.length();
            Matrix4 myTransform = target.worldTransform;
            Vector3 direction = new Vector3(1.0f, 0.0f, 0.0f);

            myTransform.rotateVector(direction);

            Camera cl = null;
            if (target instanceof Camera)
               cl = (Camera)target;

            if (cl != null)
               direction = cl.target.minus(cl.position);

            direction.setLength(dist);
            nPos = target.position.plus(direction);
            break;
         }
         case 4: // Random
         {
            BoundingBox bbox = new BoundingBox();
            // resetTo then includePoint orders each axis. Offset (5,0,0) and offsetMax (1,2,0)
            // give x in [1,5) and y in [0,2), with z fixed at 0.
            bbox.resetTo(this.offset);
            bbox.includePoint(this.offsetMax);

            nPos = new Vector3();
            nPos.x = bbox.min.x + (float)(Math.random() * (bbox.max.x - bbox.min.x));
            nPos.y = bbox.min.y + (float)(Math.random() * (bbox.max.y - bbox.min.y));
            nPos.z = bbox.min.z + (float)(Math.random() * (bbox.max.z - bbox.min.z));
            break;
         }
         case 5: // relative to the scene's sort origin
            nPos = scene.sortOrigin.plus(this.offset);
            break;
      }

      if (nPos != null)
      {
         // Animates over duration only when animate is set and duration is positive. Otherwise
         // the node jumps.
         if (this.animate && (this.duration > 0))
         {
            PositionAnimator pa = new PositionAnimator();
            // The position is not changed now; the animator, removed when it ends, moves the
            // target from here to nPos over duration ms.
            pa.startPosition = target.position.copy();
            pa.endPosition = nPos;
            pa.cycleLength = this.duration;
            pa.removeAtEnd = true;
            pa.calculateStep();
            target.addComponent(pa);
         }
         else
            target.position = nPos;
      }
   }
}
