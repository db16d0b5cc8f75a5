/*
 * Builds test containers with ContainerWriter in the static methods cPlain, cFall, cViews, cSweep,
 * cJump and cGuards. Each test starts a Player on the container whose file name matches one of
 * these builders, then drives it with frames, key characters, pointer events and script calls. The
 * tests check node positions, rotations, enabled flags, component lists and script variables.
 * Script variables outlive a test, so any test that expects an empty value clears it first. The
 * helpers look nodes up by id in whichever scene is current and clone them through the script API.
 */
package com.zenrotec.coppercubeplayer;

import static com.zenrotec.coppercubeplayer.ContainerWriter.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

/**
 * Robolectric makes Android framework classes available on the plain JVM, so these tests need no
 * device.
 */
@RunWith(RobolectricTestRunner.class)
public class ComponentTest
{
	/** Plain nodes, each with one component, in a scene whose default camera looks down +z. */
	static ContainerWriter cPlain() throws IOException
	{
		ContainerWriter w = new ContainerWriter();
		// Mark's onAnimate copies its own step field into cMarked; the SCRIPT component on node 9
		// sets step to 7.5, which scriptAnimatorAnimatesAnInstanceOfItsClass reads back as "7.5".
		w.scripts.add("function Mark() { } Mark.prototype.onAnimate = function(n, t) "
				+ "{ ccbSetCopperCubeVariable('cMarked', this.step); };");
		Scene s = w.scene("Plain");
		// Scene.toBytes writes the six corner floats only when kind is 2, so the kind and the
		// corners have to be set together.
		s.kind = 2;
		s.corners = new float[] {0, 0, 0, 0, 0, 100};
		// put flattens this array inline as an action list: count 1, then a VISIBILITY action with
		// its data; the "once" and "key" nodes share it, and both tests expect it to disable its
		// node.
		Object[] hide = {1, VISIBILITY, -1, true, 0};
		// The timer waits 500 ms and then runs one POSITION action to (1, 2, 3); the test runs 10
		// frames of 50 ms, which is exactly 500 ms, and then expects z to be 3.
		component(s.node(PLAIN, "timed", 1), TIMER, 500, 1, POSITION, -1, true, 0, v(1, 2, 3),
				v(0, 0, 0), -1, false, false, 0);
		component(s.node(PLAIN, "once", 2), ONCE, hide);
		component(s.node(PLAIN, "key", 3), KEY, (int) 'K', 0, hide);
		// The test expects a gain of 10 degrees about y after one 100 ms frame, that is, this rate
		// of 1 for every 10 ms.
		component(s.node(PLAIN, "spin", 4), ROTATE, v(0, 1, 0));
		// The test expects y to stay at 5 (the centre's y) and the distance from the y axis to
		// stay at 10, at two different times.
		component(s.node(PLAIN, "orbit", 5), ORBIT, v(0, 5, 0), 10f, 0.001f, v(0, 1, 0));
		// The move goes from the origin to x 10 over 300 ms and ends with one SCALE action to (2,
		// 2, 2); at 100 ms x lies strictly between 0 and 10, and by 500 ms x is 10 and the scale
		// is 2.
		component(s.node(PLAIN, "move", 6), MOVE, v(0, 0, 0), v(10, 0, 0), 300, false, false, false,
				true, 0, 1, SCALE, -1, true, 0, v(2, 2, 2));
		Node near = s.node(PLAIN, "near", 7);
		// At z 60 the node lies on the line the default camera walks along, so walking forward
		// brings the camera within the 20-unit radius.
		near.position = new float[] {0, 0, 60};
		// Its actions run on the node that came near, the camera.
		component(near, PROXIMITY, 0, -1, 0, 20f, v(0, 0, 0), 0, 1, VISIBILITY, 7, false, 0);
		// The test expects z 10 after two 50 ms frames with W held; that is 0.1 units per ms over
		// 100 ms.
		component(s.node(PLAIN, "walker", 8), KEYBOARD, 0.1f, 0.2f, 90f, 0f, false, false, 0f, 0f,
				v(0, 0, 0), "", "", "", "", false);
		component(s.node(PLAIN, "script", 9), SCRIPT, "Mark", 1, "step", 1, 7.5f);
		// The floor spans x -60 to -40 and z -10 to 10 at y 0, under both "faller" at (-50, 10, 0)
		// and "ball" at (-50, 10, 5).
		s.node(MESH, "floor", 13).mesh(true, 0, "", new float[] {-60, 0, -10, -40, 0, -10, -40, 0,
				10, -60, 0, 10}, new int[] {0, 2, 1, 0, 3, 2});
		Node faller = s.node(PLAIN, "faller", 10);
		faller.position = new float[] {-50, 10, 0};
		// With radius (1, 1, 1) the test expects it to rest at y 1 on the floor at y 0.
		component(faller, PHYSICS, v(1, 1, 1), v(0, 0, 0), true, false, false, 0f);
		Node hunter = s.node(PLAIN, "hunter", 11);
		hunter.position = new float[] {50, 0, 0};
		// The hunter stands 10 units from the prey and hunts the tag "prey". Its first action list
		// sets cAttacked and its second sets cSpotted. The test sees cSpotted right after start
		// and cAttacked only after 300 ms.
		component(hunter, ENEMY, 1, 10f, 100, false, 100f, "", "prey", 0, 0, -1, 100, v(0, 0, 0),
				"", "", "", "", 1, SET_VAR, "cAttacked", 0, 0, "yes", 1, SET_VAR, "cSpotted", 0, 0,
				"yes", 0, 0);
		Node prey = s.node(PLAIN, "prey", 12);
		prey.position = new float[] {60, 0, 0};
		// The prey carries the tag "prey" in the field that the hunter's search string matches,
		// and its action lists are empty.
		component(prey, ENEMY, 0, 0f, 100, false, 0f, "prey", "", 0, 0, -1, 100, v(0, 0, 0), "",
				"", "", "", 0, 0, 0, 0);
		// A box zone about the camera, which takes itself off the node after 300 ms.
		Node zone = s.node(BILLBOARD, "zone", 14).billboard(1, 1, 0, "");
		// The box zone has extent (2, 2, 2) and sets cZone to "in"; the test expects this both
		// after start and again for a clone.
		component(zone, PROXIMITY, 0, -1, 1, 0f, v(2, 2, 2), 0, 1, SET_VAR, "cZone", 0, 0, "in");
		// This move goes from the origin to the origin and only ends after 300 ms, when it takes
		// itself off; the clone test waits 433 ms and then expects no PositionAnimator on the
		// clone.
		component(zone, MOVE, v(0, 0, 0), v(0, 0, 0), 300, false, false, false, true, 0, 0);
		// A skinned mesh ahead, its joint "root" rising by 10 over 10 frames, a hand on its tip.
		Node skin = s.node(ANIMATED, "skin", 15).animated("cSkin", new float[] {0, 0, 0, 1, 0, 0,
				0, 1, 0}, new int[] {0, 1, 2}, 10, 10, 0.01f, "", 16, 1);
		// At z 10 the skinned mesh sits ahead of the camera; its three vertices (0,0,0), (1,0,0)
		// and (0,1,0) all weigh on the joint "root".
		skin.position = new float[] {0, 0, 10};
		// Id 16 matches the link pair (16, 1) passed to animated, which ties this attachment to
		// joint index 1, "tip".
		skin.child(JOINT, "hand", 16).box(0, 0, 0, 1, 1, 1);
		// On F, a bullet flies from the camera at 100 units per second, 40 units to the target.
		s.node(BILLBOARD, "bullet", 17).billboard(1, 1, 0, "");
		// The bullet billboard, id 17, is the node that the SHOOT action below names. The target's
		// ENEMY health of 100 falls to 80 when two bullets hit it.
		Node target = s.node(BILLBOARD, "target", 18).billboard(1, 1, 0, "");
		target.position = new float[] {0, 0, 40};
		component(target, ENEMY, 0, 0f, 100, false, 0f, "", "", 0, 0, -1, 100, v(0, 0, 0), "", "",
				"", "", 0, 0, 0, 0);
		// At 100 units per second the bullet needs 400 ms to cover the 40 units, and the test
		// allows 600 ms.
		component(target, KEY, (int) 'F', 0, 1, SHOOT, 1, 10, 17, 0.1f, 100f, -1, false,
				v(0, 0, 0), v(0, 0, 0), 0);
		// A ball over the floor with its own step distance, 0.5: it rests higher than by default.
		Node ball = s.node(BILLBOARD, "ball", 19).billboard(1, 1, 0, "");
		// The ball sits above the same floor as "faller"; the clone test only compares the clone's
		// resting y with the original's.
		ball.position = new float[] {-50, 10, 5};
		component(ball, PHYSICS, v(1, 1, 1), v(0, 0, 0), true, false, true, 0.5f);
		// On T, it turns to 90 degrees about y in 200 ms.
		Node turner = s.node(BILLBOARD, "turner", 20).billboard(1, 1, 0, "");
		// The rotation runs to 90 degrees about y over 200 ms; the clone test makes the clone 50
		// ms in and checks for 90 degrees after 300 ms more.
		component(turner, KEY, (int) 'T', 0, 1, ROTATION, -1, true, 0, v(0, 90, 0), true, 200);
		return w;
	}

	/** Render mode 1 (drawn when something changes), where only a ball falls onto a floor. */
	static ContainerWriter cFall() throws IOException
	{
		ContainerWriter w = new ContainerWriter();
		// renderMode goes into the header; aFallingBodyIsDrawnAsItFalls checks that a frame is
		// still drawn while the ball moves.
		w.renderMode = 1;
		Scene s = w.scene("Fall");
		s.kind = 2;
		s.corners = new float[] {0, 0, 0, 0, 0, 100};
		// The floor lies at y -5 and spans x -10 to 10 and z 10 to 30, so it sits under the ball
		// at (0, 5, 20).
		s.node(MESH, "floor", 1).mesh(true, 0, "", new float[] {-10, -5, 10, 10, -5, 10, 10, -5,
				30, -10, -5, 30}, new int[] {0, 2, 1, 0, 3, 2});
		Node ball = s.node(PLAIN, "ball", 2);
		ball.position = new float[] {0, 5, 20};
		component(ball, PHYSICS, v(1, 1, 1), v(0, 0, 0), true, false, false, 0f);
		return w;
	}

	/** Scenes whose cameras, paths, billboards and overlays carry components. */
	static ContainerWriter cViews() throws IOException
	{
		ContainerWriter w = new ContainerWriter();
		// In each of the scenes Walk, Look and Follow, id 1 is the camera, so node(p, 1) finds
		// whichever of them is current.
		Node walk = w.scene("Walk").node(CAMERA, "walk", 1).camera(v(0, 0, 10), 1, true);
		component(walk, FIRST_PERSON, 0.1f, 0f, false, 0, 200f, 88f);
		Node look = w.scene("Look").node(CAMERA, "look", 1).camera(v(0, 0, 0), 1, true);
		look.position = new float[] {0, 0, -10};
		// The test expects the camera to stay 50 units from its target, both before and after a
		// 60-pixel drag.
		component(look, MOUSE_LOOK, 100f, 50f, false, false, 0f, false, 50f, 100f, 1.6f);
		Scene follow = w.scene("Follow");
		Node cam = follow.node(CAMERA, "follow", 1).camera(v(0, 0, 0), 1, true);
		cam.position = new float[] {0, 5, -10};
		// After the target's ONCE action moves it to x 5, the test expects the camera at x 5 and y
		// 5, with its target at y 1.
		component(cam, FOLLOW, 2, 0f, 1f, v(0, 0, 0), 2, false);
		component(follow.node(PLAIN, "target", 2), ONCE, 1, POSITION, -1, true, 1, v(5, 0, 0),
				v(0, 0, 0), -1, false, false, 0);
		Scene views = w.scene("Views");
		// This camera at z -50 is the start camera of Views; the chained call assigns the position
		// of the node that camera returns.
		views.node(CAMERA, "eye", 8).camera(v(0, 0, 0), 1, true).position = new float[] {0, 0, -50};
		// The path runs straight from (0, 0, 0) to (10, 0, 0), so the rider's x alone shows its
		// progress.
		views.node(PATH, "track", 3).path(0, false, 0, 0, 0, 10, 0, 0);
		// With 1000 ms over the track, the test expects x between 0 and 10 at 500 ms, and exactly
		// 10 at 1500 ms once it has stopped.
		component(views.node(PLAIN, "rider", 4), SPLINE, "track", 1000, 0, false, false, v(0, 0, 0),
				1, "", 0);
		// The cycler swaps between "one" and "two" every 100 ms; the test sees "one" at 33 ms and
		// "two" at 133 ms.
		component(views.node(BILLBOARD, "sign", 5).billboard(1, 1, 0, "one"), TEXTURES, 2, "one",
				"two", 100, true, 0, 0);
		// A tap at (50, 50) falls inside this overlay and sets cPicked, while a tap at (150, 50)
		// falls outside it.
		component(views.node(OVERLAY, "button", 6).overlay(new int[] {0, 0, 100, 100}, 0, "", ""),
				PICK, false, false, 1, SET_VAR, "cPicked", 0, 0, "yes");
		// Its first list runs when the pointer enters and sets cSensed to "in"; its second runs
		// when the pointer leaves and sets "out". The test presses at (250, 50) and then moves to
		// (400, 400).
		component(views.node(OVERLAY, "pad", 7).overlay(new int[] {200, 0, 100, 100}, 0, "", ""),
				SENSOR, false, false, 1, SET_VAR, "cSensed", 0, 0, "in", 1, SET_VAR, "cSensed", 0,
				0, "out");
		return w;
	}

	/**
	 * A node that drops onto the top corner of a slanted face, whose other corners lie far below;
	 * then a terrain tile of glass, which collisions leave out.
	 */
	static ContainerWriter cSweep() throws IOException
	{
		ContainerWriter w = new ContainerWriter();
		Scene s = w.scene("Corner");
		// The triangle's top corner is at the origin, and its other two corners lie 0.9 to the
		// side and 50 below it.
		s.node(MESH, "slope", 1).mesh(true, 0, "", new float[] {0.9f, -50, 0, 0, 0, 0, 0.9f, -50, 1},
				new int[] {0, 1, 2});
		Node faller = s.node(PLAIN, "faller", 2);
		faller.position = new float[] {0, 10, 0};
		component(faller, PHYSICS, v(1, 1, 1), v(0, 0, 0), false, false, false, 0f);
		// The ONCE action moves the faller from y 10 to y -100 in one step, and the test expects
		// it to stop at y 1, one radius above the top corner.
		component(faller, ONCE, 1, POSITION, -1, true, 0, v(0, -100, 0), v(0, 0, 0), -1, false,
				false, 0);
		Scene glass = w.scene("Glass");
		// Over 100 triangles give the tile an octree; on terrain, transparent ones (14) are left out.
		int[] tiles = new int[102 * 3];
		// 102 * 3 = 306 indices, filled 6 at a time, give 51 copies of the quad's two triangles,
		// so 102 triangles in all.
		for (int i = 0; i < tiles.length; i += 6)
			System.arraycopy(new int[] {0, 1, 2, 0, 2, 3}, 0, tiles, i, 6);
		// The tile uses material type 14 and lies flat at y 0 inside the terrain's box; the drop
		// starts at y 5 and the test expects it below y -1.
		glass.node(TERRAIN, "terrain", 1).box(-10, 0, -10, 10, 0, 10).child(MESH, "tile", 2)
				.mesh(true, 14, "", new float[] {-10, 0, -10, 10, 0, -10, 10, 0, 10, -10, 0, 10}, tiles);
		Node drop = glass.node(PLAIN, "drop", 3);
		drop.position = new float[] {0, 5, 0};
		component(drop, PHYSICS, v(1, 1, 1), v(0, 0, 0), true, false, false, 0f);
		return w;
	}

	/** A node that walks and jumps with a cooldown, its physics resting on a floor. */
	static ContainerWriter cJump() throws IOException
	{
		ContainerWriter w = new ContainerWriter();
		Scene s = w.scene("Jump");
		s.node(MESH, "floor", 1).mesh(true, 0, "", new float[] {-10, 0, -10, 10, 0, -10, 10, 0, 10,
				-10, 0, 10}, new int[] {0, 2, 1, 0, 3, 2});
		Node jumper = s.node(BILLBOARD, "jumper", 2).billboard(1, 1, 0, "");
		jumper.position = new float[] {0, 1, 0};
		component(jumper, PHYSICS, v(1, 1, 1), v(0, 0, 0), true, false, false, 0f);
		// The test comment names 0.5 as the jump force. A clone made at start must not rise within
		// 300 ms of its making, but must rise by more than 1 later.
		component(jumper, KEYBOARD, 0.1f, 0.2f, 90f, 0.5f, true, false, 0f, 0f, v(0, 0, 0), "", "",
				"", "", false);
		return w;
	}

	/** Enemies: one hunts a fox behind a colliding wall, one attacks a deer with a clip. */
	static ContainerWriter cGuards() throws IOException
	{
		ContainerWriter w = new ContainerWriter();
		Scene s = w.scene("Guards");
		s.kind = 2;
		s.corners = new float[] {0, 0, 0, 0, 0, 100};
		// The wall at x 55 stands between the hunter at 50 and the fox at 60, spanning y and z
		// from -10 to 10.
		s.node(MESH, "wall", 1).mesh(true, 0, "", new float[] {55, -10, -10, 55, 10, -10, 55, 10,
				10, 55, -10, 10}, new int[] {0, 1, 2, 0, 2, 3});
		Node hunter = s.node(BILLBOARD, "hunter", 2).billboard(1, 1, 0, "");
		hunter.position = new float[] {50, 0, 0};
		component(hunter, ENEMY, 1, 0f, 100, false, 100f, "", "fox", 0, 0, -1, 100, v(0, 0, 0), "",
				"", "", "", 1, SET_VAR, "gAttacked", 0, 0, "yes", 1, SET_VAR, "gSpotted", 0, 0,
				"yes", 0, 0);
		Node fox = s.node(PLAIN, "fox", 3);
		fox.position = new float[] {60, 0, 0};
		component(fox, ENEMY, 0, 0f, 100, false, 0f, "fox", "", 0, 0, -1, 100, v(0, 0, 0), "", "",
				"", "", 0, 0, 0, 0);
		// A guard that turns at once and attacks a deer with the clip "rise": 10 frames at 0.01
		// frames/ms.
		Node guard = s.node(ANIMATED, "guard", 4).animated("legs", new float[] {0, 0, 0, 1, 0, 0,
				0, 1, 0}, new int[] {0, 1, 2}, 10, 1, 0.01f, "");
		// The guard's clip "rise" has 10 frames at 0.01 frames per ms, so it lasts 1000 ms. The
		// deer is 10 units away along -x.
		guard.position = new float[] {-50, 0, 0};
		// The guard's attack clip is "rise", and its first action list sets gStruck.
		component(guard, ENEMY, 1, 0f, 0, false, 100f, "", "deer", 0, 0, -1, 100, v(0, 0, 0), "",
				"", "rise", "", 1, SET_VAR, "gStruck", 0, 0, "yes", 0, 0, 0);
		Node deer = s.node(PLAIN, "deer", 5);
		deer.position = new float[] {-60, 0, 0};
		component(deer, ENEMY, 0, 0f, 100, false, 0f, "deer", "", 0, 0, -1, 100, v(0, 0, 0), "", "",
				"", "", 0, 0, 0, 0);
		return w;
	}

	/** Empties the variables, which live on from test to test. */
	static void clear(String... names)
	{
		// A test that asserts "" therefore starts from a known value, even if an earlier test set
		// the variable.
		for (String n : names) DynamicValue.getValue(n, true, null).setString("");
	}

	static String var(String name)
	{
		// Answers null when no variable of that name exists, and its text otherwise.
		DynamicValue dv = DynamicValue.getValue(name, false, null);
		return (dv != null) ? dv.toText() : null;
	}

	private static SceneNode node(Player p, int id)
	{
		// The lookup searches only the current scene, so after switchToScene the same id can name
		// a different node.
		return p.scene().renderQueue.findNodeById(id);
	}

	/** Clones node id through the script API and answers the clone, the root's last child. */
	private static SceneNode cloneOf(Player p, int id)
	{
		// The clone is taken to be the last child appended to the current scene's root.
		ScriptingInterface.getScriptingInterface().executeCode("ccbCloneSceneNode(" + id + ");", "clone");
		SceneNode root = p.scene().rootNode;
		return (SceneNode) root.children.get(root.children.size() - 1);
	}

	@Test
	public void timerTriggerRunsItsActionsOnceItsIntervalHasPassed()
	{
		Player p = Player.start("cPlain.ccb");
		assertEquals(0, node(p, 1).position.x, 0);
		// 10 frames of 50 ms reach the timer's 500 ms interval.
		p.frames(10, 50);
		assertEquals(3, node(p, 1).position.z, 0);
	}

	@Test
	public void oneShotTriggerRunsOnTheFirstFrame()
	{
		Player p = Player.start("cPlain.ccb");
		// No frames run, so the ONCE trigger must already have fired during start.
		assertFalse(node(p, 2).enabled);
	}

	@Test
	public void keyTriggerRunsOnItsKey()
	{
		Player p = Player.start("cPlain.ccb");
		// J is not the trigger's key, so the node stays enabled.
		p.engine.sendKeyChar('J');
		assertTrue(node(p, 3).enabled);
		p.engine.sendKeyChar('K');
		assertFalse(node(p, 3).enabled);
	}

	@Test
	public void rotateAnimatorTurnsByItsRatePerTenMs()
	{
		Player p = Player.start("cPlain.ccb");
		float y = node(p, 4).rotation.y;
		// One 100 ms frame, so the rotation grows by 10.
		p.frames(1, 100);
		assertEquals(y + 10, node(p, 4).rotation.y, 0.01);
	}

	@Test
	public void orbitAnimatorCirclesAroundItsAxis()
	{
		Player p = Player.start("cPlain.ccb");
		p.frames(1, 500);
		Vector3 a = node(p, 5).position;
		p.frames(1, 700);
		Vector3 b = node(p, 5).position;
		assertFalse(a.approxEquals(b));
		for (Vector3 v : new Vector3[] {a, b})
		{
			assertEquals(5, v.y, 0.001);
			assertEquals(10, Math.hypot(v.x, v.z), 0.001);
		}
	}

	@Test
	public void positionAnimatorMovesAndRunsItsEventAtTheEnd()
	{
		Player p = Player.start("cPlain.ccb");
		// At 100 ms of the 300 ms move, neither the end point nor the end action has been reached.
		p.frames(1, 100);
		float x = node(p, 6).position.x;
		assertTrue(x > 0 && x < 10);
		assertEquals(1, node(p, 6).scale.x, 0);
		// 400 more ms bring the total to 500, past the move's end.
		p.frames(2, 200);
		assertEquals(10, node(p, 6).position.x, 0);
		assertEquals(2, node(p, 6).scale.x, 0);
		// removeAtEnd took the animator off its node.
		assertTrue(node(p, 6).components.isEmpty());
	}

	@Test
	public void proximityTriggerRunsWhenTheCameraComesNear()
	{
		Player p = Player.start("cPlain.ccb");
		// The camera walks toward the "near" node; the test expects the node still enabled after
		// 165 ms and disabled after 660 ms more.
		p.engine.sendKeyChar('W');
		p.frames(5, 33);
		assertTrue(node(p, 7).enabled);
		p.frames(20, 33);
		assertFalse(node(p, 7).enabled);
	}

	@Test
	public void clonesKeepTheBoxZoneAndTheRemovalAtTheEnd()
	{
		Player p = Player.start("cPlain.ccb");
		assertEquals("in", var("cZone"));
		// Clearing cZone lets the next check come from the clone alone.
		clear("cZone");
		SceneNode clone = cloneOf(p, 14);
		p.frames(1, 33);
		assertEquals("in", var("cZone"));
		p.frames(2, 200);
		assertNull(clone.getComponent(PositionAnimator.class));
	}

	@Test
	public void aSkinnedMeshPreparedAgainMovesEachVertexOnce()
	{
		Player p = Player.start("cPlain.ccb");
		SkeletalAnimator mesh = (SkeletalAnimator) ((AnimatedMeshNode) node(p, 15)).mesh;
		// Calling finalize again prepares the mesh a second time.
		mesh.finalize();
		p.frames(5, 33);
		// The vertex (1, 0, 0) moves with the joint "root" alone.
		Vector3 v = mesh.meshes[0].vertices[1].position;
		// If the skinning were applied twice, x or y would drift from the joint's own rise; the
		// test expects x to stay 1 and y to match the joint "root".
		assertEquals(1, v.x, 0.001);
		assertEquals(((AnimationNode) mesh.nodes.get(0)).position.y, v.y, 0.001);
	}

	@Test
	public void aSkinnedMeshBlendsFromTheShownPoseToTheNewClip()
	{
		Player p = Player.start("cPlain.ccb");
		ScriptingInterface s = ScriptingInterface.getScriptingInterface();
		s.executeCode("ccbSetSceneNodeProperty(15, 'AnimationBlending', true);"
				+ "ccbSetSceneNodeProperty(15, 'BlendTimeMs', 250);", "blend");
		p.frames(5, 33);
		SkeletalAnimator mesh = (SkeletalAnimator) ((AnimatedMeshNode) node(p, 15)).mesh;
		AnimationNode root = (AnimationNode) mesh.nodes.get(0);
		float shown = root.position.y;
		s.executeCode("ccbSetSceneNodeProperty(15, 'Animation', 'none');", "none");
		// 50 of the 250 ms: a fifth of the way from the pose shown to frame 0.
		p.frames(1, 50);
		assertEquals(shown * 0.8, root.position.y, 0.001);
		// Once the blend is over, frame 0 itself.
		p.frames(4, 60);
		assertEquals(0, root.position.y, 0.001);
	}

	@Test
	public void aClonedBulletHitsTheEnemyInItsWay()
	{
		Player p = Player.start("cPlain.ccb");
		p.engine.sendKeyChar('F');
		SceneNode root = p.scene().rootNode;
		// Right after F, the newest child of the root is the bullet that SHOOT made.
		SceneNode bullet = (SceneNode) root.children.get(root.children.size() - 1);
		root.addChild(bullet.createClone(root, -1, -1));
		// 600 ms covers the 400 ms flight for both bullets: 100 - 2 * 10 = 80.
		p.frames(10, 60);
		// The bullet and its clone each take 10.
		assertEquals(80, ((EnemyAi) node(p, 18).getComponent(EnemyAi.class)).health);
	}

	@Test
	public void aClonedBodyKeepsItsStepDistance()
	{
		Player p = Player.start("cPlain.ccb");
		SceneNode clone = cloneOf(p, 19);
		// 1000 ms gives both bodies time to come to rest.
		p.frames(20, 50);
		assertEquals(node(p, 19).position.y, clone.position.y, 0.01);
	}

	@Test
	public void aNodeClonedWhileTurningEndsAtTheSameRotation()
	{
		Player p = Player.start("cPlain.ccb");
		p.engine.sendKeyChar('T');
		p.frames(1, 50);
		SceneNode clone = cloneOf(p, 20);
		// The 300 ms that follow the clone outlast the 150 ms left of the turn.
		p.frames(5, 60);
		assertEquals(90, clone.rotation.y, 0.01);
	}

	@Test
	public void keyboardMoverWalksForwardOnItsKey()
	{
		Player p = Player.start("cPlain.ccb");
		p.engine.sendKeyChar('W');
		p.frames(2, 50);
		assertEquals(10, node(p, 8).position.z, 0.01);
	}

	@Test
	public void aClonedKeyboardMoverKeepsItsJumpCooldown()
	{
		Player p = Player.start("cJump.ccb");
		SceneNode clone = cloneOf(p, 2);
		p.frames(2, 50);
		float y = clone.position.y;
		// Jump force 0.5 gives a cooldown of 1000 ms from the clone's making.
		p.engine.sendKeyChar(' ');
		p.frames(4, 50);
		assertEquals(y, clone.position.y, 0.01);
		float top = y;
		// 20 more frames of 50 ms carry the run past the cooldown, so the jumper must rise by more
		// than 1 at some frame.
		for (int i = 0; i < 20; i++)
		{
			p.frames(1, 50);
			top = Math.max(top, clone.position.y);
		}
		assertTrue(top > y + 1);
	}

	@Test
	public void scriptAnimatorAnimatesAnInstanceOfItsClass()
	{
		Player p = Player.start("cPlain.ccb");
		assertEquals("7.5", var("cMarked"));
	}

	@Test
	public void physicsAnimatorLetsItsNodeFallOntoTheFloor()
	{
		Player p = Player.start("cPlain.ccb");
		// 200 ms of falling must take it at least 1 below its start at y 10.
		p.frames(4, 50);
		assertTrue(node(p, 10).position.y < 9);
		p.frames(16, 50);
		// It rests with its radius 1 above the floor.
		assertEquals(1, node(p, 10).position.y, 0.01);
	}

	@Test
	public void aFallingBodyIsDrawnAsItFalls()
	{
		Player p = Player.start("cFall.ccb");
		p.frames(2, 50);
		float y = node(p, 2).position.y;
		// The check compares one frame's y with the next, so the fall must go on from frame to
		// frame.
		p.frames(1, 50);
		assertTrue(node(p, 2).position.y < y);
		// The frame was drawn: the screen was cleared for it.
		assertFalse(p.renderer.clearPending);
	}

	@Test
	public void enemyAiSpotsAndAttacksAnotherOfTheTagItHunts()
	{
		// Cleared before start, because the hunter spots the prey during start itself.
		clear("cSpotted", "cAttacked");
		Player p = Player.start("cPlain.ccb");
		assertEquals("yes", var("cSpotted"));
		assertEquals("", var("cAttacked"));
		p.frames(6, 50);
		assertEquals("yes", var("cAttacked"));
	}

	@Test
	public void aClonedEnemyDoesNotAttackThroughAWall()
	{
		clear("gSpotted", "gAttacked");
		Player p = Player.start("cGuards.ccb");
		assertEquals("yes", var("gSpotted"));
		// Clearing gSpotted here means the "yes" read later comes from the clone.
		clear("gSpotted");
		ScriptingInterface.getScriptingInterface().executeCode("ccbCloneSceneNode(2);", "clone");
		p.frames(8, 50);
		// The clone spots the fox too, but chases it, as the wall stands between them.
		assertEquals("yes", var("gSpotted"));
		assertEquals("", var("gAttacked"));
	}

	@Test
	public void enemyAiAttacksForAsLongAsItsAttackClipPlays()
	{
		clear("gStruck");
		Player p = Player.start("cGuards.ccb");
		// The clip plays 1000 ms, and the attack's actions run at its middle.
		p.frames(4, 100);
		assertEquals("", var("gStruck"));
		p.frames(2, 100);
		assertEquals("yes", var("gStruck"));
	}

	@Test
	public void enemyAiWithATurnTimeOfZeroFacesItsTargetAtOnce()
	{
		// A sine of -1 means rotation.y is 270 degrees, give or take full turns, which is facing
		// along -x.
		Player p = Player.start("cGuards.ccb");
		// It faces the deer, along -x.
		assertEquals(-1, Math.sin(Math.toRadians(node(p, 4).rotation.y)), 0.001);
	}

	@Test
	public void firstPersonControllerWalksItsCameraOnKeys()
	{
		Player p = Player.start("cViews.ccb");
		p.engine.sendKeyChar('W');
		p.frames(2, 50);
		assertEquals(10, node(p, 1).position.z, 0.01);
	}

	@Test
	public void firstPersonControllerTurnsItsCameraByItsRateOnADrag()
	{
		Player p = Player.start("cViews.ccb");
		Camera c = (Camera) node(p, 1);
		p.engine.pointerDown(240, 400, 0);
		// The press and the move land in separate frames, and the turn shows a frame later.
		p.frames(1, 33);
		p.engine.pointerMove(250, 400, 0);
		p.frames(2, 33);
		// 10 px in 33 ms at turn speed 200 turn 10 * 33 * 200 * 0.00002 = 1.32 degrees, shown
		// from the next frame.
		Vector3 look = c.target.minus(c.position);
		look.normalize();
		// acos of the normalised look's z gives the angle between the look direction and +z, where
		// the camera started.
		assertEquals(1.32, Math.toDegrees(Math.acos(look.z)), 0.01);
	}

	@Test
	public void mouseLookControllerOrbitsItsTargetAtItsDistance()
	{
		Player p = Player.start("cViews.ccb");
		// After the switch, id 1 is the Look scene's camera.
		p.engine.switchToScene("Look", true);
		p.frames(1, 33);
		Camera c = (Camera) node(p, 1);
		assertEquals(50, c.position.distanceTo(c.target), 0.01);
		p.engine.pointerDown(240, 400, 0);
		p.engine.pointerMove(300, 400, 0);
		p.frames(1, 33);
		assertTrue(Math.abs(c.position.x) > 1);
		assertEquals(50, c.position.distanceTo(c.target), 0.01);
	}

	@Test
	public void followTargetControllerKeepsItsCameraWithTheTarget()
	{
		Player p = Player.start("cViews.ccb");
		p.engine.switchToScene("Follow", true);
		p.frames(2, 33);
		Camera c = (Camera) node(p, 1);
		// The target node was moved to x 5 by its ONCE action.
		assertEquals(5, c.position.x, 0.01);
		assertEquals(5, c.position.y, 0.01);
		assertEquals(1, c.target.y, 0.01);
	}

	@Test
	public void splineAnimatorMovesAlongItsPathAndStopsAtTheEnd()
	{
		Player p = Player.start("cViews.ccb");
		p.engine.switchToScene("Views", true);
		// 500 ms is half of the path's 1000 ms.
		p.frames(5, 100);
		float x = node(p, 4).position.x;
		assertTrue(x > 0 && x < 10);
		// 1500 ms in all, well past the end, where it must stay at x 10.
		p.frames(10, 100);
		assertEquals(10, node(p, 4).position.x, 0.001);
	}

	@Test
	public void textureCyclerShowsItsTexturesInTurn()
	{
		Player p = Player.start("cViews.ccb");
		p.engine.switchToScene("Views", true);
		// Texture "one" shows at 33 ms and "two" at 133 ms, after the 100 ms swap.
		p.frames(1, 33);
		assertEquals("one", node(p, 5).getMaterial(0).material.name);
		p.frames(1, 100);
		assertEquals("two", node(p, 5).getMaterial(0).material.name);
	}

	@Test
	public void pickBehaviorRunsOnATapOverItsNode()
	{
		clear("cPicked");
		Player p = Player.start("cViews.ccb");
		p.engine.switchToScene("Views", true);
		p.frames(1, 33);
		// (150, 50) is outside the button, so nothing may run.
		p.engine.pointerDown(150, 50, 0);
		p.engine.pointerUp(150, 50, 0, true);
		assertEquals("", var("cPicked"));
		p.engine.pointerDown(50, 50, 0);
		p.engine.pointerUp(50, 50, 0, true);
		assertEquals("yes", var("cPicked"));
	}

	@Test
	public void sensorTriggerRunsWhenThePointerEntersAndLeaves()
	{
		Player p = Player.start("cViews.ccb");
		p.engine.switchToScene("Views", true);
		p.frames(2, 60);
		// (250, 50) is inside the pad, which starts at x 200; (400, 400) is outside it.
		p.engine.pointerDown(250, 50, 0);
		p.frames(2, 60);
		assertEquals("in", var("cSensed"));
		p.engine.pointerMove(400, 400, 0);
		p.frames(2, 60);
		assertEquals("out", var("cSensed"));
	}

	@Test
	public void physicsAnimatorStopsAtTheFirstCornerItMeets()
	{
		// No frames are run, so the physics stop must already happen during start.
		Player p = Player.start("cSweep.ccb");
		// Moved 110 units down at once, it stops on the corner under it, not on one far lower.
		assertEquals(1, node(p, 2).position.y, 0.01);
	}

	@Test
	public void physicsAnimatorFallsThroughATerrainTileOfGlass()
	{
		Player p = Player.start("cSweep.ccb");
		p.engine.switchToScene("Glass", true);
		p.frames(20, 50);
		// The check on the name makes sure that node(p, 3) is the Glass scene's drop.
		assertEquals("Glass", p.scene().name);
		assertTrue(node(p, 3).position.y < -1);
	}
}
