package com.zenrotec.coppercubeplayer;

/**
 * Besides the drag and touch queries, this also reports button state through isButtonPressed.
 */
public interface FrameSequence {
   boolean isButtonPressed(int button);

   void requestExit();

   boolean isDragging();

   int getTouchDownX();

   int getTouchDownY();

   int getLastTouchX();

   int getLastTouchY();

   void resetDragStart();
}
