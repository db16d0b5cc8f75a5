/*
 * Checks that the player starts a container on its configured start scene and can reload a single
 * scene by index. twoScenes builds a two-scene container with windowed mode, a loading text
 * holding $PROGRESS$, a title and start scene 1. The tests start twoScenes.ccb, whose name matches
 * that builder, and then read the scene, renderer, dialog and activity state it produced.
 */
package com.zenrotec.coppercubeplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
public class PlayerTest
{
	static ContainerWriter twoScenes()
	{
		ContainerWriter w = new ContainerWriter();
		w.windowed = true;
		w.loadingText = "Wait $PROGRESS$";
		w.title = "Two";
		// Index 1 picks the second scene written, so the player should open on "Second" rather
		// than "First".
		w.startScene = 1;
		ContainerWriter.Scene a = w.scene("First");
		a.background = 0xFF112233;
		ContainerWriter.Scene b = w.scene("Second");
		b.kind = 2;
		// The test reads the camera target z as 6, the last value, and the default camera's y as
		// 2, the second value.
		b.corners = new float[] {1, 2, 3, 4, 5, 6};
		b.background = 0xFF445566;
		b.ambient = 0xFF808080;
		b.fog = true;
		b.fogDensity = 0.5f;
		b.fogColor = 0x102030;
		b.gravity = 2;
		return w;
	}

	@Test
	public void startsOnTheContainersStartScene() throws Exception
	{
		Player[] started = new Player[1];
		String printed = Player.printed(() -> started[0] = Player.start("twoScenes.ccb"));
		Player p = started[0];
		assertTrue(printed.contains("Scene ready."));
		// Portrait is expected even though the container is marked windowed.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
				p.activity.getRequestedOrientation());
		// Once loading has finished, $PROGRESS$ is replaced by 100%, giving "Wait 100%".
		assertEquals("Wait 100%", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		assertEquals("Two", Settings.title);

		SceneContext s = p.scene();
		assertEquals("Second", s.name);
		assertTrue(s instanceof MinMaxVertex);
		assertEquals(6, ((MinMaxVertex) s).cameraTarget.z, 0);
		assertEquals(0xFF445566, s.backgroundColor);
		assertEquals(0xFF445566, p.renderer.getBackgroundColor());
		assertTrue(s.renderQueue.fogEnabled);
		assertEquals(0x102030, s.renderQueue.fogColor);
		assertEquals(2, s.renderQueue.gravity, 0);
		// The default camera starts at the scene's first corner.
		assertEquals(2, s.renderQueue.getCamera().position.y, 0);
	}

	@Test
	public void loadAtReloadsOneScene() throws Exception
	{
		Player p = Player.start("twoScenes.ccb");
		SceneContext first = new Initializer(null, null, p.engine, null).loadAt(p.activity, 0);
		assertEquals("First", first.name);
		assertEquals(0xFF112233, first.backgroundColor);
		// Index 2 is past the two scenes, so loadAt answers null.
		assertNull(new Initializer(null, null, p.engine, null).loadAt(p.activity, 2));
	}
}
