/*
 * Routes touch, scroll and key input into the current scene's render queue and camera components,
 * tracks drag state, and drives one frame per renderFrame call. Each pointer handler first offers
 * the event to the render queue with a true flag. Only if that call returns false does it update
 * the drag coordinates, notify every camera component as an InputHandler and dispatch again with
 * false. renderFrame calls the initialize hook; unless paused and when a scene is set, it then
 * ticks the clock, updates and prepares the queue, runs script draw callbacks and draws. Last it
 * calls onPostRender, which subclasses override along with initialize and update.
 */
package com.zenrotec.coppercubeplayer;

import java.util.TreeSet;

/** Base implementation of a renderer. Basically takes care
 * of input (touch, key) handling, and calls a derived class'
 * hooks before and after rendering a single frame.
 */
public class DisplayEngineBase implements FrameSequence
{

	protected Renderer renderer;
	protected SceneContext currentScene;
	protected String statusText;
	protected boolean paused = false;
	private int lastPressedId = -1;
	private boolean touchPending = true;
	private boolean exitRequested = false;

	public final void sendKeyChar(char key)
	{
		if ((currentScene != null) && (currentScene.renderQueue != null))
		{
			// The camera receives the key before the render queue's own char dispatch.
			if (currentScene.renderQueue.getCamera() != null)
				currentScene.renderQueue.getCamera().forwardKeyDown(key);
			currentScene.renderQueue.dispatchCharPressed(key);
		}
	}

	public final void sendScroll(int amount)
	{
		if ((currentScene != null) && (currentScene.renderQueue != null))
		{
			if (currentScene.renderQueue.getCamera() != null)
			{
				Camera camera = currentScene.renderQueue.getCamera();
				// Every camera component is cast to InputHandler, so each one must implement it.
				for (int i = 0; i < camera.components.size(); i++)
					((InputHandler) camera.components.get(i)).onScroll(amount);
			}
			currentScene.renderQueue.dispatchKeyDown(amount);
		}
	}

	public final void pointerDown(int x, int y, int id)
	{
		touchPending = true;
		if ((currentScene != null) && (currentScene.renderQueue != null))
		{
			// The true pass lets the queue claim the press; when it returns true, the drag state
			// and camera are left untouched.
			if (!currentScene.renderQueue.dispatchMousePress(x, y, id, true))
			{
				// Only the first press of a drag sets touchDownX/Y, so they keep the gesture start
				// while later fingers only move lastTouchX/Y.
				if (!dragging)
				{
					dragging = true; touchDownX = x; touchDownY = y;
				}
				lastTouchX = x; lastTouchY = y;
				if (currentScene.renderQueue.getCamera() != null)
				{
					Camera camera = currentScene.renderQueue.getCamera();
					for (int i = 0; i < camera.components.size(); i++)
						((InputHandler) camera.components.get(i)).onMouseDown(x, y, 0, id);
				}
				currentScene.renderQueue.dispatchMousePress(x, y, id, false);
			}
		}
	}

	public final void pointerUp(int x, int y, int id, boolean gestureFinished)
	{
		touchPending = true;
		// GameSurfaceView passes true on the final lift or cancel, which ends the drag even when
		// the queue claims the release.
		if (gestureFinished) dragging = false;
		if ((currentScene != null) && (currentScene.renderQueue != null))
		{
			if (!currentScene.renderQueue.dispatchMouseRelease(x, y, id, true))
			{
				// An unclaimed release also ends the drag, even for a finger that is not the last.
				dragging = false;
				lastTouchX = x; lastTouchY = y;
				if (currentScene.renderQueue.getCamera() != null)
				{
					Camera camera = currentScene.renderQueue.getCamera();
					for (int i = 0; i < camera.components.size(); i++)
						((InputHandler) camera.components.get(i)).onMouseUp(x, y, 0, id);
				}
				currentScene.renderQueue.dispatchMouseRelease(x, y, id, false);
			}
		}
	}

	public final void setRenderer(Renderer r)
	{
		renderer = r;
	}
	
	/**
	 * touchDown holds the gesture start and lastTouch the latest unclaimed pointer position; both
	 * are read through the getters below.
	 */
	private boolean dragging = false;

	private int touchDownX;

	private int touchDownY;

	private int lastTouchX;

	private int lastTouchY;

	/**
	 * With a renderer, returns its setSize result and skips the update hook; without one, calls
	 * update and returns false.
	 */
	public boolean onResize(int w, int h)
	{
		if (renderer != null)
		{
			return renderer.setSize(w, h);
		}
		update();
		return false;
	}

	protected void initialize()
	{
	}

	public void update()
	{
	}

	public final void pointerMove(int x, int y, int id)
	{
		if ((currentScene != null) && (currentScene.renderQueue != null))
			if (!currentScene.renderQueue.dispatchMouseMove(x, y, id, true))
			{
				lastTouchX = x; lastTouchY = y;
				if (currentScene.renderQueue.getCamera() != null)
				{
					Camera camera = currentScene.renderQueue.getCamera();
					for (int i = 0; i < camera.components.size(); i++)
						((InputHandler) camera.components.get(i)).onDrag(x, y, id);
				}
				currentScene.renderQueue.dispatchMouseMove(x, y, id, false);
			}
	}

	public final boolean isPointerDown(int pointerId)
	{ 
		// Until a view shares its pointer set, every id counts as down.
		return (activePointerIds != null) ? activePointerIds.contains(Integer.valueOf(pointerId)) : true; 
	}

	protected void onPostRender()
	{
	}

	public final void requestExit()
	{
		exitRequested = true;
		// The flag is set before the shared activity is finished, so isExitRequested reads true
		// from then on.
		CopperCubePlayerActivity.instance.finish();
	}

	public final boolean isExitRequested()
	{
		return exitRequested;
	}

	int inputMode = 0;

	public final Renderer getRenderer()
	{
		return renderer;
	}

	public TreeSet activePointerIds = null;


	public final void renderFrame()
	{
		try
		{
			// Runs on every frame, even while paused; GameDisplayEngine uses it to load the scene
			// list and the start scene.
			initialize();
			if (!paused)
			{
				if (currentScene != null)
				{
					Clock.markTick();
					renderer.updateFrameRate();
					// The background color, scene preparation, script draw callbacks and drawing
					// happen only when the queue's update returns true.
					if (currentScene.renderQueue.update(renderer))
					{
						renderer.backgroundColor = currentScene.backgroundColor;
						currentScene.renderQueue.prepareRender(renderer);
						ScriptingInterface s = ScriptingInterface.getScriptingInterfaceReadOnly();
						if (s != null) s.runDrawCallbacks(renderer);
						renderer.onFrame();
					}
				}
			}
			// Also runs when paused or without a scene, so post-frame work such as a pending
			// camera switch still happens.
			onPostRender();
		} 
		catch (Exception e)
		{
			// An exception is printed and swallowed, so the next call tries the frame again.
			System.out.println("problem rendering:" + e);
		}
	}

	public final boolean isDragging()
	{
		return dragging;
	}

	public final int getTouchDownX()
	{
		return touchDownX;
	}

	public final int getTouchDownY()
	{
		return touchDownY;
	}

	public final int getLastTouchX()
	{
		return lastTouchX;
	}

	public final int getLastTouchY()
	{
		return lastTouchY;
	}

	public final void resetDragStart()
	{
		// Moves the drag origin to the latest position, so a delta measured from touchDown starts
		// again at zero.
		touchDownX = lastTouchX;
		touchDownY = lastTouchY;
	}

	public final void sendMenuKeyUp()
	{
		if ((currentScene != null) && (currentScene.renderQueue != null))
		{
			// Pairs with the ']' that GameSurfaceView sends on menu key down.
			if (currentScene.renderQueue.getCamera() != null)
				currentScene.renderQueue.getCamera().forwardKeyUp(']');
			currentScene.renderQueue.dispatchCharReleased(']');
		}
	}

	public final int getWidth()
	{
		// Returns 0 until setRenderer has been called.
		return (renderer != null) ? renderer.width : 0;
	}

	public final int getHeight()
	{
		return (renderer != null) ? renderer.height : 0;
	}

}
