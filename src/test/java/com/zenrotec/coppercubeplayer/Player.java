package com.zenrotec.coppercubeplayer;

import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Runs the player as a device would, with Robolectric as its host: the activity through onCreate
 * and onResume, and the GL surface's callbacks, which Robolectric doesn't make, frame by frame.
 */
final class Player
{
	static final int WIDTH = 480;
	static final int HEIGHT = 800;

	ActivityController<CopperCubePlayerActivity> controller;
	CopperCubePlayerActivity activity;
	GameSurfaceView view;
	GameDisplayEngine engine;
	GlRenderer renderer;

	/** Starts the player on the container name (TestContainers) and runs its first frames. */
	static Player start(String name)
	{
		Settings.defaultFile = name;
		Player p = new Player();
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

	/** Draws n frames, ms apart. */
	void frames(int n, int ms)
	{
		for (int i = 0; i < n; i++)
		{
			ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
			renderer.onDrawFrame(null);
		}
	}

	SceneContext scene()
	{
		return engine.currentScene;
	}
}
