package com.zenrotec.coppercubeplayer;

/**
 * At most every 100 ms, checks whether the node is under the pointer's last position. Becoming inside
 * runs enterAction, and becoming outside runs exitAction.
 */
public final class SensorTrigger extends PickBehavior
{
   private int lastCheckTime;
   private boolean insideState;
   protected FrameSequence pointer;
   public ActionList enterAction;
   public ActionList exitAction;

   public SensorTrigger(SceneManager sceneManager, FrameSequence pointer)
   {
      super(sceneManager, false, pointer);

      this.lastCheckTime = 0;
      this.insideState = false;
      this.pointer = pointer;
   }

   @Override
   public final Behavior getComponent(Class type)
   {
      // enterAction is searched before exitAction, so it wins when both hold a match.
      if (enterAction != null)
      {
         Behavior act = enterAction.findAction(type);
         if (act != null)
            return act;
      }

      if (exitAction != null)
      {
         Behavior act = exitAction.findAction(type);
         if (act != null)
            return act;
      }

      return null;
   }

   @Override
   public final InputHandler copyFor(SceneManager sm, int offset, int newId)
   {
      SensorTrigger newTrigger = new SensorTrigger(sm, this.pointer);
      newTrigger.useBoundingBox = useBoundingBox;
      newTrigger.precise = precise;
      newTrigger.onHit = (onHit != null) ? onHit.remapIds(offset, newId) : null;
      newTrigger.collider = collider;
      newTrigger.enterAction = (enterAction != null) ? enterAction.remapIds(offset, newId) : null;
      newTrigger.exitAction = (exitAction != null) ? exitAction.remapIds(offset, newId) : null;

      return newTrigger;
   }

   @Override
   public final boolean update(SceneNode node, int systemTime)
   {
      // lastCheckTime 0 means no check has happened yet.
      boolean startFrame = (lastCheckTime == 0);
      int ms = Clock.currentMillis();
      // Checks are more than 100 ms apart. The int subtraction stays correct even when the
      // millisecond counter wraps.
      if (!startFrame && (ms - lastCheckTime) <= 100)
         return false;

      lastCheckTime = ms;
      boolean inside = false;

      // With no pointer, inside stays false, so a node that was inside reports an exit.
      if (this.pointer != null)
         inside = isNodeUnderPoint(node, pointer.getLastTouchX(), pointer.getLastTouchY());

      // the first check only records the state
      if (startFrame)
      {
         insideState = inside;
         return false;
      }

      // otherwise, act only when the state changed since the last check
      if (inside == insideState)
         return false;

      insideState = inside;

      if (inside)
      {
         if (enterAction != null)
            enterAction.execute(node);
      }
      else
      {
         if (exitAction != null)
            exitAction.execute(node);
      }
      // Returns true on any state change, even when the matching action is null.
      return true;
   }
}
