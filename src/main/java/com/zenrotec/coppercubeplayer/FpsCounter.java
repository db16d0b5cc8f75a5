/*
 * Counts frames and, once more than 5000 ms have passed, stores the frames per second in the
 * static fps, prints it and restarts the window.
 */
package com.zenrotec.coppercubeplayer;

public final class FpsCounter {
   public static String fpsText = "";
   public static float fps = 0.0F;
   private int frameCount = 0;
   private int lastTime = Clock.currentMillis();

   public final void countFrame() {
      ++this.frameCount;
      int newTime = Clock.currentMillis();
      if(newTime - this.lastTime > 5000) {
         // For example, 300 frames over 5010 ms gives about 59.9.
         fps = (float)this.frameCount / (float)(newTime - this.lastTime) * 1000.0F;
         System.out.println("FPS: " + fps);
         this.lastTime = newTime;
         this.frameCount = 0;
      }

   }
}
