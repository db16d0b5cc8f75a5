/*
 * Turns pinch gestures into scroll steps for the engine: each scale event sends one step and then
 * updates the engine, and nothing happens while the view has no engine.
 */
package com.zenrotec.coppercubeplayer;

import android.view.ScaleGestureDetector;

final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
{
	GameSurfaceView	view;
	ScaleListener(GameSurfaceView v)
	{
		this.view = v;
	}

    @Override
    public final boolean onScale(ScaleGestureDetector detector)
    {
    	
    	float scaleFactor = detector.getScaleFactor();
    	
    	if (view.engine!=null)
    	{
    		// A factor below 1 means the fingers moved together and gives -1; any other factor,
    		// even exactly 1, gives 1.
    		int k = scaleFactor < 1.0f ? -1: 1;
    		
			view.engine.sendScroll(k);
			view.engine.update();
    	}
    		
    	return true;
    }    
}
