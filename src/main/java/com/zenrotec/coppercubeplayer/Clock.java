/*
 * Global millisecond time kept in static fields. markTick samples the monotonic clock into
 * lastTick. getTime returns accumulatedTime alone while paused is nonzero, and otherwise adds
 * lastTick minus pauseStart.
 */
package com.zenrotec.coppercubeplayer;

public final class Clock {
   public static int paused = 0;
   public static int accumulatedTime = 0;
   public static int pauseStart = 0;
   public static int lastTick = 0;

   public static int currentMillis() {
      return (int)(System.nanoTime() / 1000000L);
   }

   public static int getTime() {
      return paused != 0?accumulatedTime:accumulatedTime + (lastTick - pauseStart);
   }

   public static void markTick() {
      lastTick = currentMillis();
   }
}
