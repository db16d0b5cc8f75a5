/*
 * Fires an action list when a chosen key, or a mouse button if keyCode is 1, goes down (keyState
 * 0) or up (keyState 1). The node comes from update, so input before the first update does
 * nothing. update then reports and clears whether input fired since its last call. The constructor
 * registers the trigger as an input listener.
 */
package com.zenrotec.coppercubeplayer;

public final class KeyTrigger extends InputHandler
{
   public int keyState;
   public boolean repeat;
   private boolean pending;
   public int keyCode;

   protected SceneManager scene;
   public ActionList action;
   private SceneNode heldTarget;

   public KeyTrigger(SceneManager sceneManager)
   {
      pending = false;
      scene = sceneManager;
      scene.addInputListener(this, false);
   }

   private KeyTrigger(SceneManager sceneManager, byte flags)
   {
      pending = false;
      scene = sceneManager;
      scene.addInputListener(this, false);
   }

   @Override
   public final Behavior getComponent(Class type)
   {
      return (action != null) ? action.findAction(type) : null;
   }

   @Override
   public final InputHandler copyFor(SceneManager sm, int offset, int newId)
   {
      // Only the settings are copied; the remembered node and pending flag start empty in the
      // copy.
      KeyTrigger newTrigger = new KeyTrigger(sm, (byte)0);
      newTrigger.keyState = keyState;
      newTrigger.repeat = repeat;
      newTrigger.keyCode = keyCode;
      newTrigger.action = (action != null) ? action.remapIds(offset, newId) : null;

      return newTrigger;
   }

   @Override
   public final void onKeyPressed(char key)
   {
      if (keyState == 0)
      {
         if (key == keyCode)
            triggerPending();
      }
   }

   @Override
   public final void onKeyReleased(char key)
   {
      if (keyState == 1)
      {
         if (key == keyCode)
            triggerPending();
      }
   }

   @Override
   public final boolean update(SceneNode node, int systemTime)
   {
      if (node == null)
         return false;

      heldTarget = node;

      boolean fired = pending;
      pending = false;
      return fired;
   }

   private void triggerPending()
   {
      // Input is ignored unless the remembered node belongs to this scene and is enabled.
      if ((heldTarget == null) || (heldTarget.owner != scene) ||
         !heldTarget.isEnabledInHierarchy())
         return;

      // A node with no parent that is not the scene root counts as detached, so it is forgotten
      // until update supplies one again.
      if ((heldTarget.parent == null) &&
         ((heldTarget.owner == null) || (heldTarget.owner.getRootNode() != heldTarget)))
      {
         heldTarget = null;
         return;
      }

      pending = true;

      // The action runs right away on input; pending only records it for the next update.
      if (action != null)
         action.execute(heldTarget);

      scene.markRedraw();
   }

   @Override
   public final boolean onMouseDown(int screenX, int screenY, int buttonCode, int modCode)
   {
      if ((keyState == 0) && (keyCode == 1))
      {
         triggerPending();
      }
      return false;
   }

   @Override
   public final boolean onMouseUp(int screenX, int screenY, int buttonCode, int modCode)
   {
      if ((keyState == 1) && (keyCode == 1))
      {
         triggerPending();
      }
      return false;
   }
}
