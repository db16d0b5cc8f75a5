/*
 * Runs its action list on the node whenever more than interval ms have passed since the last run.
 * Timing uses Clock.currentMillis rather than the systemTime argument.
 */
package com.zenrotec.coppercubeplayer;

public final class TimerTrigger extends InputHandler
{
   private int lastFire;
   protected SceneManager scene;
   public int interval;
   public ActionList action;

   public TimerTrigger(SceneManager sceneManager)
   {
      scene = sceneManager;
      lastFire = Clock.currentMillis();
   }

   @Override
   public final InputHandler copyFor(SceneManager sm, int offset, int newId)
   {
      TimerTrigger newTrigger = new TimerTrigger(sm);
      newTrigger.action = (action != null) ? action.remapIds(offset, newId) : null;
      newTrigger.lastFire = lastFire;
      newTrigger.interval = interval;

      return newTrigger;
   }

   @Override
   public final boolean update(SceneNode node, int systemTime)
   {
      if (node == null)
         return false;

      if (interval <= 0)
         return false;

      int ms = Clock.currentMillis();
      // The check is strict and re-based on the current call: with interval 500 it fires once 501
      // ms have passed, and lateness is not carried over.
      if (ms - lastFire <= interval)
         return false;

      if (action != null)
         action.execute(node);

      lastFire = ms;
      return true;
   }
}
