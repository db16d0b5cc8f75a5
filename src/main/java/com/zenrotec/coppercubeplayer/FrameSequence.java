package com.zenrotec.coppercubeplayer;

/**
 * Besides the frame queries, this also reports button state through isButtonPressed.
 */
public interface FrameSequence {
   boolean isButtonPressed(int button);

   void reset();

   boolean isPlaying();

   int getFrame();

   int getFrameCount();

   int getStartFrame();

   int getEndFrame();

   void step();
}
