package com.zenrotec.coppercubeplayer;

/**
 * Besides the drag and touch queries, this also reports through isPointerDown whether a pointer is down.
 */
public interface FrameSequence {
   boolean isPointerDown(int pointerId);

   void requestExit();

   boolean isDragging();

   int getTouchDownX();

   int getTouchDownY();

   int getLastTouchX();

   int getLastTouchY();

   void resetDragStart();
}
