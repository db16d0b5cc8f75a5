package com.zenrotec.coppercubeplayer;

import static org.junit.Assert.*;

import android.media.MediaPlayer;
import android.media.SoundPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.ArrayList;
import java.util.List;

/**
 * Input, the activity's lifecycle and the sounds, through the activity's GameSurfaceView and the
 * engine's frames.
 */
@RunWith(RobolectricTestRunner.class)
public class InputTest
{
	/** A button overlay that holds the up arrow (forward) while pressed, and the default camera. */
	static ContainerWriter inputControls() throws Exception
	{
		ContainerWriter w = new ContainerWriter();
		ContainerWriter.Scene s = w.scene("Controls");
		s.node(ContainerWriter.MOBILE_INPUT, "Forward", 1)
				.overlay(new int[] {0, 600, 200, 200}, 0xFF0000FF, "button", "").input(1, 38, "");
		return w;
	}

	/**
	 * A start camera whose controller zooms on scroll codes, and nodes whose KeyTriggers hide
	 * them: on pressing up, down, left, right (38, 40, 37, 39), on releasing ']' (93, the menu
	 * key), on releasing up, and on pressing 'A'.
	 */
	static ContainerWriter inputKeys() throws Exception
	{
		ContainerWriter w = new ContainerWriter();
		ContainerWriter.Scene s = w.scene("Keys");
		ContainerWriter.Node cam = s.node(ContainerWriter.CAMERA, "Eye", 1)
				.camera(new float[] {0, 0, 0}, (float) Math.PI / 2, true);
		cam.position = new float[] {0, 0, -50};
		ContainerWriter.component(cam, ContainerWriter.MOUSE_LOOK, 100f, 50f, false, false, 0f, true,
				30f, 120f, 10f);
		int[][] keys = {{38, 0}, {40, 0}, {37, 0}, {39, 0}, {93, 1}, {38, 1}, {65, 0}};
		for (int i = 0; i < keys.length; i++)
			ContainerWriter.component(s.node(ContainerWriter.PLAIN, "Key" + i, 2 + i),
					ContainerWriter.KEY, keys[i][0], keys[i][1], 1, ContainerWriter.VISIBILITY, -1, true, 0);
		return w;
	}

	/** Compressed sounds over 50000 bytes play through MediaPlayer. */
	static ContainerWriter inputSounds() throws Exception
	{
		ContainerWriter w = new ContainerWriter();
		w.sound("music.ogg", new byte[60000]);
		w.sound("bird.ogg", new byte[60000]);
		ContainerWriter.Scene s = w.scene("Sounds");
		s.node(ContainerWriter.SOUND, "Music", 1).sound("music.ogg", 1, 2, 0, 0);
		s.node(ContainerWriter.SOUND, "Bird", 2).sound("bird.ogg", 1, 1, 1000, 1000);
		return w;
	}

	@Test
	public void tapAndDragReachTheOverlayAndTheCamerasController()
	{
		Player p = Player.start("inputControls.ccb");
		Camera cam = p.scene().renderQueue.getCamera();
		Vector3 start = cam.position.copy();
		Vector3 look = cam.target.minus(cam.position);
		// The button holds the up arrow while pressed, and the camera's controller walks forward.
		p.events("tap:100,700");
		assertTrue(cam.position.distanceTo(start) > 1);
		Vector3 walked = cam.position.minus(start);
		walked.normalize();
		look.normalize();
		assertEquals(1, walked.dot(look), 0.01);
		// A drag off the button turns the camera where it stands.
		Vector3 at = cam.position.copy();
		p.events("drag:200,300,400,300");
		Vector3 turned = cam.target.minus(cam.position);
		turned.normalize();
		assertEquals(0, cam.position.distanceTo(at), 0.001);
		assertTrue(turned.dot(look) < 0.99);
	}

	@Test
	public void aButtonOverlayIsCloned()
	{
		Player p = Player.start("inputControls.ccb");
		Camera cam = p.scene().renderQueue.getCamera();
		Vector3 start = cam.position.copy();
		ScriptingInterface.getScriptingInterface().executeCode(
				"ccbSetSceneNodeProperty(ccbCloneSceneNode(1), 'Pos X (pixels)', 250);", "clone");
		SceneNode root = p.scene().rootNode;
		SceneNode clone = (SceneNode) root.children.get(root.children.size() - 1);
		assertTrue(clone instanceof MobileInputOverlay);
		assertNotNull(clone.getComponent(MobileInputHandler.class));
		// The clone, beside the button, holds the up arrow while pressed.
		p.frames(1, 33);
		p.events("tap:350,700");
		assertTrue(cam.position.distanceTo(start) > 1);
	}

	@Test
	public void dpadAndMenuKeysReachKeyTriggers()
	{
		Player p = Player.start("inputKeys.ccb");
		p.events("key:dpad_up;key:dpad_down;key:dpad_left;key:dpad_right;key:menu;key:a");
		SceneManager scene = p.scene().renderQueue;
		for (int id = 2; id <= 6; id++)
			assertFalse(scene.findNodeById(id).enabled);
		// Of the releases only the menu key's is sent, and other keys are left to the system.
		assertTrue(scene.findNodeById(7).enabled);
		assertTrue(scene.findNodeById(8).enabled);
	}

	@Test
	public void aPinchSendsScrollCodesToTheCamerasController()
	{
		Player p = Player.start("inputKeys.ccb");
		Camera cam = p.scene().renderQueue.getCamera();
		float fov = cam.fov;
		// Fingers closing give -1 codes, which narrow the view.
		p.events("pinch:240,400,400,200");
		p.frames(5, 33);
		assertTrue(cam.fov < fov - 0.1f);
	}

	/** Two nodes loop the same short sound, which the SoundPool plays. */
	static ContainerWriter inputPoolLoops() throws Exception
	{
		ContainerWriter w = new ContainerWriter();
		w.sound("fire.wav", ContainerWriter.wav());
		ContainerWriter.Scene s = w.scene("Fires");
		s.node(ContainerWriter.SOUND, "Fire", 1).sound("fire.wav", 1, 2, 0, 0);
		s.node(ContainerWriter.SOUND, "Fire2", 2).sound("fire.wav", 1, 2, 0, 0);
		return w;
	}

	/** The stand-in SoundPool, which also keeps the streams told to stop looping. */
	@Implements(SoundPool.class)
	public static class LoopPool extends ShadowSoundPool
	{
		static final List<Integer> ended = new ArrayList<>();

		@Implementation
		protected void setLoop(int stream, int loop)
		{
			if (loop == 0)
				ended.add(stream);
		}
	}

	/** The second play of a pool sound replaces the first in the list; that loop ends. */
	@Test
	@Config(shadows = LoopPool.class)
	public void aPoolLoopPlayedAgainEndsTheUntrackedLoop()
	{
		LoopPool.ended.clear();
		Player.start("inputPoolLoops.ccb");
		// The stand-in gives every stream the id 1.
		assertEquals(List.of(1), LoopPool.ended);
	}

	@Test
	public void pauseResumeAndTheSurfaceReachTheSounds()
	{
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		Player p = Player.start("inputSounds.ccb");
		p.surface(true);
		MediaPlayer music = ((SoundElement) p.scene().renderQueue.findNodeById(1)).sound.player;
		assertTrue(music.isPlaying());
		p.controller.pause();
		assertFalse(music.isPlaying());
		p.controller.resume();
		assertTrue(music.isPlaying());

		RenderThread thread = p.view.renderThread;
		assertTrue(thread.isAlive());
		p.surface(false);
		assertFalse(thread.isAlive());
		assertFalse(music.isPlaying());
		// A new surface gets a new thread, since a stopped one cannot start again.
		p.surface(true);
		assertTrue(p.view.renderThread.isAlive());
	}

	@Test
	public void aModeOneSoundPlaysAgainAfterItsDelay()
	{
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		Player p = Player.start("inputSounds.ccb");
		MediaPlayer bird = ((SoundElement) p.scene().renderQueue.findNodeById(2)).sound.player;
		assertTrue(bird.isPlaying());
		// The 500 ms play ends, and the 1000 ms delay runs from its end.
		p.frames(20, 33);
		assertFalse(bird.isPlaying());
		p.frames(20, 33);
		assertFalse(bird.isPlaying());
		p.frames(15, 33);
		assertTrue(bird.isPlaying());
	}

	/** With the original's play stopped, its clone, of the same sound and mode, starts it. */
	@Test
	public void aClonedSoundNodePlaysTheSound()
	{
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		Player p = Player.start("inputSounds.ccb");
		MediaPlayer music = ((SoundElement) p.scene().renderQueue.findNodeById(1)).sound.player;
		ScriptingInterface.getScriptingInterface().executeCode(
				"ccbStopSound('music.ogg'); ccbCloneSceneNode(1);", "clone");
		assertFalse(music.isPlaying());
		p.frames(1, 33);
		assertTrue(music.isPlaying());
	}
}
