/*
 * Paces rendering on its own thread. Once about every frameTimeMs (1000/30 = 33 ms) it asks the
 * view to render, and between frames it waits. After each render request it checks the engine's
 * exit flag and finishes the activity. The loop runs while running is 1, so setting any other
 * value ends it.
 */
package com.zenrotec.coppercubeplayer;

import android.app.Activity;
import android.view.SurfaceHolder;

final class RenderThread extends Thread
{
	private long frameTimeMs		= 1000/30;
	GameSurfaceView	view;
	int				running			= 1;
	Activity		activity;
	private SurfaceHolder holder;
	DisplayEngineBase engine;

	public RenderThread(SurfaceHolder holder, DisplayEngineBase engine, Activity act, GameSurfaceView view)
	{
		this.activity = act;
		this.view = view;
		this.holder = holder;
		this.engine = engine;
	}

	@Override
	public final void run()
	{
		long timeNow = System.nanoTime() / 1000000;
		long lastFrameTime = timeNow - frameTimeMs;

		while (running == 1)
		{
			timeNow = System.nanoTime() / 1000000;

			// Still inside the frame period: the thread sleeps 1 ms only when logging is off and
			// more than a quarter frame (33/4 = 8 ms) remains, and otherwise it spins.
			if (timeNow < frameTimeMs + lastFrameTime)
			{
				int sleepTime = (int) (frameTimeMs + lastFrameTime)
						- (int) timeNow;

				if (!Settings.logEnabled
						&& sleepTime > frameTimeMs / 4)
					try
					{
						Thread.sleep(1);
					} catch (InterruptedException ex)
					{
					}
			}
			else
			{
				try
				{
					view.requestRender();
				} catch (RuntimeException ex)
				{
					System.out.println("Error in update: " + ex);
				}

				if (engine.isExitRequested())
				{
					activity.finish();
					break;
				}
				
				// Takes the start time of this frame, so the period is measured between render
				// requests, not after the render work.
				lastFrameTime = timeNow;
			}
		}
		
	}
	
}
