/*
 * Hosts the GL surface, turns Android key and touch events into engine calls, and ties the render
 * thread's lifetime to the surface. The constructor shares its active pointer set with the engine
 * and creates a GlRenderer for GLES 2 in continuous mode. It also creates a RenderThread, which
 * surfaceCreated starts. Touch events feed the scale detector, track pointer ids, and forward to
 * pointerDown, pointerUp or pointerMove before calling engine.update. surfaceDestroyed finishes
 * the renderer, marks the thread with running = 2 and joins it; surfaceCreated builds a new thread
 * when it finds that mark.
 */
package com.zenrotec.coppercubeplayer;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;

import java.util.TreeSet;

/** A {@link GLSurfaceView} intended for use as the entire view of
 * a game-like {@link Activity class}.
 */
final class GameSurfaceView extends GLSurfaceView
{

	DisplayEngineBase engine;
	SoundManager soundManager;
	Activity activity;

	RenderThread renderThread;
	protected TreeSet activePointerIds = new TreeSet();
	private ScaleGestureDetector scaleDetector;

	public GameSurfaceView(Context context, 
			DisplayEngineBase _engine, 
			ResourceManager _resources,
			SoundManager _sound,
			Activity _activity)
	{
		super(context);
		setKeepScreenOn(true);
		engine = _engine;
		soundManager = _sound;
		activity = _activity;
		// The engine shares this live set, so isPointerDown sees the pointers added and removed
		// below.
		engine.activePointerIds = activePointerIds;
		setEGLContextClientVersion(2);
		setEGLConfigChooser(true);
		engine.setRenderer(new GlRenderer(engine, _resources));
		// The engine's renderer must also be a GLSurfaceView.Renderer for this cast to succeed.
		setRenderer((GLSurfaceView.Renderer)engine.getRenderer());
		setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		getHolder().addCallback(this);
		renderThread = new RenderThread(getHolder(), engine, activity, this);
		setFocusable(true);
		setFocusableInTouchMode(true);
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener(this));
	}

	// Scaling is not reported; callers ignore the result.
	private boolean isScaling()
	{
		if ((scaleDetector != null) &&
				(scaleDetector.isInProgress())) { }
		return false;
	}

	public final boolean onKeyDown(int k, KeyEvent e)
	{
		if (engine == null) return false;
		// D-pad keys become the chars '&', '(', '\'' and '%', and menu becomes ']'; other keys
		// return false so they go on to default handling.
		switch (k)
		{
			case KeyEvent.KEYCODE_DPAD_UP:
				engine.sendKeyChar('&');
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				engine.sendKeyChar('(');
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				engine.sendKeyChar('\'');
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				engine.sendKeyChar('%');
				break;
			case KeyEvent.KEYCODE_MENU:
				engine.sendKeyChar(']');
				break;
			default:
				return false;
		}
		return true;
	}
	
	public final boolean onKeyUp(int k, KeyEvent e)
	{
		if ((k == KeyEvent.KEYCODE_MENU) && (engine != null))
		{
			engine.sendMenuKeyUp();
			return true;
		}
		return false;
	}

	public final boolean onTouchEvent(MotionEvent event)
	{
		if (scaleDetector != null)
		{
			// The scale detector sees every event first; its result is not used.
			scaleDetector.onTouchEvent(event);
		}

		float x;
		float y;
		int id;
		final int action = event.getActionMasked();
		final int index = event.getActionIndex();
		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
				// For ACTION_DOWN the action index is 0, so pointer 0 is the finger going down.
				x = event.getX(0);
				y = event.getY(0);
				id = event.getPointerId(index);
				activePointerIds.add(id);
				if (engine != null) engine.pointerDown((int)x, (int)y, id);
				break;
			// A second or later finger going down.
			case MotionEvent.ACTION_POINTER_DOWN:
				isScaling();
				id = event.getPointerId(index);
				x = event.getX(index);
				y = event.getY(index);
				activePointerIds.add(id);
				if (engine != null) engine.pointerDown((int)x, (int)y, id);
				break;
			// A final lift or cancel releases every pointer still in the event, passing
			// gestureFinished true.
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				int count = event.getPointerCount();
				for (int i = 0; i < count; i++)
				{
					id = event.getPointerId(i);
					activePointerIds.remove(id);
					x = event.getX(i);
					y = event.getY(i);
					if (engine != null) engine.pointerUp((int)x, (int)y, id, true);
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				isScaling();
				id = event.getPointerId(index);
				x = event.getX(index);
				y = event.getY(index);
				activePointerIds.remove(id);
				// A non-final lift passes false, so the engine ends the drag only if the queue
				// leaves the release unclaimed.
				if (engine != null) engine.pointerUp((int)x, (int)y, id, false);
				break;
			case MotionEvent.ACTION_MOVE:
				if (engine != null)
				{
					isScaling();
					count = event.getPointerCount();
					for (int i = 0; i < count; i++)
					{
						id = event.getPointerId(i);
						// Move adds each id again, so a pointer not recorded at down still counts
						// as active.
						activePointerIds.add(id);
						x = event.getX(i);
						y = event.getY(i);
						engine.pointerMove((int)x, (int)y, id);
					}
				}
				break;
		}
		// Every touch event requests a redraw and is consumed by returning true.
		if (engine != null) engine.update();
		return true;
	}

	public final void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
	{
		super.surfaceChanged(holder, format, w, h);
		if (engine != null) engine.onResize(w, h);
	}

	public final void surfaceCreated(SurfaceHolder holder)
	{
		super.surfaceCreated(holder);
		if (renderThread != null)
		{
			// A thread stopped by surfaceDestroyed (running == 2) cannot be started again in Java,
			// so a new one is built.
			if (renderThread.running == 2)
				renderThread = new RenderThread(getHolder(), engine, activity, this);
			renderThread.start();
		}
	}

	public final void surfaceDestroyed(SurfaceHolder holder)
	{
		super.surfaceDestroyed(holder);
		if ((engine != null) && (engine.getRenderer() != null))
		{
			// The renderer is finished before the thread is stopped and joined.
			engine.getRenderer().finish();
		}
		if (renderThread != null)
		{
			boolean retry = true;
			renderThread.running = 2;
			// The join is retried until it completes without interruption; sounds stop only after
			// the thread has ended.
			while (retry)
			{
				try
				{
					renderThread.join();
					retry = false;
					if (soundManager != null) soundManager.stopAll();
				} 
				catch (InterruptedException e)
				{
				}
			}
		}
	}
	
}
