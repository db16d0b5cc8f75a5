package com.zenrotec.coppercubeplayer;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;

/**
 * Runs the player as a device would, with Robolectric as its host: the activity through onCreate
 * and onResume, and the GL thread's renderer callbacks, which Robolectric doesn't make, frame by
 * frame. The surface's holder callbacks are sent by surface() where a test needs them.
 */
final class Player
{
	static final int WIDTH = 480;
	static final int HEIGHT = 800;

	/** The last player started; its surface is destroyed when the next starts. */
	private static Player last;

	ActivityController<CopperCubePlayerActivity> controller;
	CopperCubePlayerActivity activity;
	GameSurfaceView view;
	GameDisplayEngine engine;
	GlRenderer renderer;

	/** Starts the player on the container name (TestContainers) and runs its first frames. */
	static Player start(String name)
	{
		if ((last != null) && last.view.renderThread.isAlive())
			last.surface(false);
		Settings.defaultFile = name;
		Player p = new Player();
		last = p;
		p.controller = Robolectric.buildActivity(CopperCubePlayerActivity.class).setup();
		p.activity = p.controller.get();
		p.view = (GameSurfaceView) ((ViewGroup) p.activity.findViewById(android.R.id.content)).getChildAt(0);
		p.engine = (GameDisplayEngine) p.view.engine;
		p.renderer = (GlRenderer) p.engine.getRenderer();
		p.renderer.onSurfaceCreated(null, null);
		p.renderer.onSurfaceChanged(null, WIDTH, HEIGHT);
		p.frames(3, 33);
		return p;
	}

	/**
	 * Calls the holder's callbacks for the surface being created (which starts the RenderThread)
	 * or destroyed. surfaceChanged is not sent: GLSurfaceView's own GL thread would then start
	 * EGL, which Robolectric lacks; onSurfaceChanged has set the size. The RenderThread reads the
	 * test clock and spins while it stands less than 8 ms before its next frame, so only tests
	 * that need it create the surface.
	 */
	void surface(boolean created)
	{
		SurfaceHolder holder = view.getHolder();
		ShadowSurfaceView shadow = Shadow.extract(view);
		for (SurfaceHolder.Callback c : shadow.getFakeSurfaceHolder().getCallbacks())
		{
			if (created) c.surfaceCreated(holder);
			else c.surfaceDestroyed(holder);
		}
	}

	/** Draws n frames, ms apart. */
	void frames(int n, int ms)
	{
		for (int i = 0; i < n; i++)
		{
			ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
			renderer.onDrawFrame(null);
		}
	}

	/**
	 * Delivers input to the view with a frame after each event, as a device does. Events are
	 * separated by ';': tap:x,y  drag:x1,y1,x2,y2  key:name (KEYCODE_ name, e.g. dpad_up, menu)
	 * pinch:x,y,from,to (two fingers about x,y, from apart to to apart).
	 */
	void events(String list)
	{
		for (String event : list.split(";"))
		{
			String[] e = event.trim().split(":");
			if (e[0].equals("key"))
			{
				int code = KeyEvent.keyCodeFromString("KEYCODE_" + e[1].toUpperCase());
				view.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
				frames(1, 33);
				view.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
				frames(1, 33);
				continue;
			}
			String[] s = e[1].split(",");
			float[] a = new float[s.length];
			for (int i = 0; i < s.length; i++) a[i] = Float.parseFloat(s[i].trim());
			if (e[0].equals("tap")) gesture(a, a, 0);
			else if (e[0].equals("drag")) gesture(new float[] {a[0], a[1]}, new float[] {a[2], a[3]}, 4);
			else if (e[0].equals("pinch"))
				gesture(new float[] {a[0] - a[2] / 2, a[1], a[0] + a[2] / 2, a[1]},
						new float[] {a[0] - a[3] / 2, a[1], a[0] + a[3] / 2, a[1]}, 4);
			else throw new IllegalArgumentException("unknown event " + event);
		}
	}

	/** One finger per x,y pair: down at from, held two frames more, moved to to in steps, up. */
	private void gesture(float[] from, float[] to, int steps)
	{
		int n = from.length / 2;
		for (int i = 1; i <= n; i++)
			touch(i == 1 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN, i, from);
		frames(2, 33);
		for (int s = 1; s <= steps; s++)
		{
			float[] p = new float[from.length];
			for (int i = 0; i < p.length; i++) p[i] = from[i] + (to[i] - from[i]) * s / steps;
			touch(MotionEvent.ACTION_MOVE, n, p);
		}
		for (int i = n; i >= 1; i--)
			touch(i == 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_POINTER_UP, i, to);
	}

	/** Sends one event with the first n fingers at p; a pointer down or up is finger n's. */
	private void touch(int action, int n, float[] p)
	{
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++)
		{
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = p[2 * i];
			coords[i].y = p[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		int index = (action == MotionEvent.ACTION_MOVE) ? 0 : n - 1;
		MotionEvent e = MotionEvent.obtain(t, t, action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		view.onTouchEvent(e);
		e.recycle();
		frames(1, 33);
	}

	SceneContext scene()
	{
		return engine.currentScene;
	}

	/**
	 * Runs r and answers what this thread printed meanwhile; what other threads print (the
	 * finalizer's lines, SkeletalAnimator) goes on to the console.
	 */
	static String printed(Runnable r)
	{
		final PrintStream out = System.out;
		final ByteArrayOutputStream b = new ByteArrayOutputStream();
		final Thread test = Thread.currentThread();
		System.setOut(new PrintStream(new OutputStream()
		{
			public void write(int c)
			{
				if (Thread.currentThread() == test) b.write(c); else out.write(c);
			}
		}, true));
		try
		{
			r.run();
		}
		finally
		{
			System.setOut(out);
		}
		return b.toString();
	}
}
