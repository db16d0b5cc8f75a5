package com.zenrotec.coppercubeplayer;

import static com.zenrotec.coppercubeplayer.ContainerWriter.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;

/** The player's classes are instrumented, so that their System.nanoTime (Clock) follows the frames. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zenrotec.coppercubeplayer")
public class ComponentTest
{
	/** Plain nodes, each with one component, in a scene whose default camera looks down +z. */
	static ContainerWriter cPlain() throws IOException
	{
		ContainerWriter w = new ContainerWriter();
		w.scripts.add("function Mark() { } Mark.prototype.onAnimate = function(n, t) "
				+ "{ ccbSetCopperCubeVariable('cMarked', this.step); };");
		Scene s = w.scene("Plain");
		s.kind = 2;
		s.corners = new float[] {0, 0, 0, 0, 0, 100};
		Object[] hide = {1, VISIBILITY, -1, true, 0};
		component(s.node(0, "timed", 1), TIMER, 500, 1, POSITION, -1, true, 0, v(1, 2, 3),
				v(0, 0, 0), -1, false, false, 0);
		component(s.node(0, "once", 2), ONCE, hide);
		component(s.node(0, "key", 3), KEY, (int) 'K', 0, hide);
		component(s.node(0, "spin", 4), ROTATE, v(0, 1, 0));
		component(s.node(0, "orbit", 5), ORBIT, v(0, 5, 0), 10f, 0.001f, v(0, 1, 0));
		component(s.node(0, "move", 6), MOVE, v(0, 0, 0), v(10, 0, 0), 300, false, false, false,
				true, 0, 1, SCALE, -1, true, 0, v(2, 2, 2));
		Node near = s.node(0, "near", 7);
		near.position = new float[] {0, 0, 60};
		// Its actions run on the node that came near, the camera.
		component(near, PROXIMITY, 0, -1, 0, 20f, v(0, 0, 0), 0, 1, VISIBILITY, 7, false, 0);
		component(s.node(0, "walker", 8), KEYBOARD, 0.1f, 0.2f, 90f, 0f, false, false, 0f, 0f,
				v(0, 0, 0), "", "", "", "", false);
		component(s.node(0, "script", 9), SCRIPT, "Mark", 1, "step", 1, 7.5f);
		return w;
	}

	private static SceneNode node(Player p, int id)
	{
		return p.scene().renderQueue.findNodeById(id);
	}

	@Test
	public void timerTriggerRunsItsActionsOnceItsIntervalHasPassed()
	{
		Player p = Player.start("cPlain.ccb");
		assertEquals(0, node(p, 1).position.x, 0);
		p.frames(10, 50);
		assertEquals(3, node(p, 1).position.z, 0);
	}

	@Test
	public void oneShotTriggerRunsOnTheFirstFrame()
	{
		Player p = Player.start("cPlain.ccb");
		assertFalse(node(p, 2).enabled);
	}

	@Test
	public void keyTriggerRunsOnItsKey()
	{
		Player p = Player.start("cPlain.ccb");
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
		p.frames(1, 100);
		float x = node(p, 6).position.x;
		assertTrue(x > 0 && x < 10);
		assertEquals(1, node(p, 6).scale.x, 0);
		p.frames(2, 200);
		assertEquals(10, node(p, 6).position.x, 0);
		assertEquals(2, node(p, 6).scale.x, 0);
		// attachToTarget took the animator off its node.
		assertTrue(node(p, 6).components.isEmpty());
	}

	@Test
	public void proximityTriggerRunsWhenTheCameraComesNear()
	{
		Player p = Player.start("cPlain.ccb");
		p.engine.sendKeyChar('W');
		p.frames(5, 33);
		assertTrue(node(p, 7).enabled);
		p.frames(20, 33);
		assertFalse(node(p, 7).enabled);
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
	public void scriptAnimatorAnimatesAnInstanceOfItsClass()
	{
		Player p = Player.start("cPlain.ccb");
		assertEquals("7.5", DynamicValue.getValue("cMarked", false, null).toText());
	}
}
