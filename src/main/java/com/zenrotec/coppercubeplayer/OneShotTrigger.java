/*
 * Runs its action list on the node passed to the first update and never again.
 */
package com.zenrotec.coppercubeplayer;

public final class OneShotTrigger extends InputHandler
{
   public boolean enabled;
   protected SceneManager scene;
   public ActionList action;
   public boolean fired;

   public OneShotTrigger(SceneManager sceneManager)
   {
      scene = sceneManager;
      fired = false;
   }

   @Override
   public final boolean update(SceneNode node, int systemTime)
   {
      if (fired)
         return false;

      // This is set before the null check, so an action assigned after the first update never
      // runs.
      fired = true;
      if (action != null)
      {
         action.execute(node);
         return true;
      }
      return false;
   }
}
