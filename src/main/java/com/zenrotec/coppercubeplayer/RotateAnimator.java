/*
 * Changes a node's rotation in one of two ways. Before start, update adds startRotation scaled by
 * elapsed time on each call, a steady spin. After start, it blends between startRotation and
 * endRotation through quaternions and removes itself once the time span has passed.
 */
package com.zenrotec.coppercubeplayer;

public final class RotateAnimator extends InputHandler
{
   public Vector3 startRotation;
   private Vector3 endRotation;
   private boolean running;
   private int endTime;
   private int startTime;

   public RotateAnimator()
   {
      running = false;
      startTime = Clock.getTime();
   }

   @Override
   public final InputHandler copyFor(SceneManager sm, int oldId, int newId)
   {
      RotateAnimator newAnimator = new RotateAnimator();
      newAnimator.startRotation = startRotation.copy();
      newAnimator.startTime = startTime;
      newAnimator.endRotation = endRotation != null ? endRotation.copy() : null;
      newAnimator.running = running;
      newAnimator.endTime = endTime;
      return newAnimator;
   }

   public final void start(Vector3 srot, Vector3 erot, int millis)
   {
      running = true;
      startRotation = srot.copy();
      endRotation = erot.copy();
      // The span is measured from startTime, which was set at construction or by the last spin
      // update, not from when start is called.
      endTime = startTime + millis;
   }

   @Override
   public final boolean update(SceneNode node, int systemTime)
   {
      int dt = systemTime - startTime;

      // not started with a target rotation: keep rotating continuously
      if (!running)
      {
         if (dt == 0)
            return false;

         // startRotation acts as a rate per 10 ms: (0,1,0) over 50 ms adds 5 to y. startTime then
         // moves forward so the next call adds only new time.
         float delta = (float)dt / 10.0f;
         Vector3 valueScaled = startRotation.scaled(delta);
         node.rotation.addInPlace(valueScaled);
         startTime = systemTime;
      }
      else
      {
         float denom = (float)(endTime - startTime);
         if (denom == 0.0f)
            return false;

         // Example: a 1000 ms span with 250 ms elapsed gives t = 0.25.
         float t = (float)(systemTime - startTime) / denom;
         if (t > 1.0)
         {
            node.rotation = startRotation.copy();
            node.removeComponent(this);
            return false;
         }

         Quaternion start = new Quaternion();
         // Degrees are converted to radians for the quaternions and back afterwards.
         start.setEuler(startRotation.x * 0.017453292f, startRotation.y * 0.017453292f, 
                        startRotation.z * 0.017453292f);

         Quaternion end = new Quaternion();
         end.setEuler(endRotation.x * 0.017453292f, endRotation.y * 0.017453292f, 
                      endRotation.z * 0.017453292f);

         // slerp writes its result into end.
         end.slerp(end, start, t);
         Vector3 blendRot = new Vector3();
         end.toEuler(blendRot);
         blendRot.scaleBy(57.295776f);
         node.rotation = blendRot;
         return true;
      }

      return true;
   }
}
