/*
 * Tests the player's scene actions by building scenes with ContainerWriter, starting the player
 * and typing key characters that fire key triggers on the panel node. aActs lays out the scene
 * "Acts" with fixed node ids and binds one action list to each key, and aSound does the same for
 * sound actions. Tests then check node state, CopperCube variables, started intents, preferences
 * or the media player, often after stepping frames with p.frames. Lookups through node(p, id) rely
 * on the ids chosen in aActs, so renumbering a node there means updating the tests that read it.
 */
package com.zenrotec.coppercubeplayer;

import static com.zenrotec.coppercubeplayer.ComponentTest.clear;
import static com.zenrotec.coppercubeplayer.ComponentTest.var;
import static com.zenrotec.coppercubeplayer.ContainerWriter.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;

/** Each action runs from a key trigger on the node "panel" (id 1), so "self" is the panel. */
@RunWith(RobolectricTestRunner.class)
public class ActionTest
{
	/**
	 * A visibility action on node 2, "box"; visibilityActionToggles shows two presses of 's'
	 * disable and then re-enable it.
	 */
	private static final Object[] HIDE_BOX = {VISIBILITY, 2, false, 2};

	/**
	 * The first value in actions counts the actions that follow: 1 for single actions, 5 for key
	 * '1', and 0 for an empty nested list as in key 'v'.
	 */
	private static void key(Node n, char key, Object... actions) throws IOException
	{
		component(n, KEY, (int) key, 0, actions);
	}

	static ContainerWriter aActs() throws IOException
	{
		ContainerWriter w = new ContainerWriter();
		// Act.execute copies its amount property into the variable aAmount, then runs the action
		// list in its then property on the same node; the script action tests read both effects.
		w.scripts.add("function Act() { } Act.prototype.execute = function(n) { "
				+ "ccbSetCopperCubeVariable('aAmount', this.amount); "
				+ "ccbInvokeAction(this.then, n); };");
		Scene s = w.scene("Acts");
		s.kind = 2;
		s.corners = new float[] {0, 0, -20, 0, 0, 0};
		Node panel = s.node(PLAIN, "panel", 1);
		s.node(PLAIN, "box", 2);
		// Camera "side" (id 3) sits at x 10; keys 'i' and 'k' act on it.
		s.node(CAMERA, "side", 3).camera(v(0, 0, 0), 1, false).position = new float[] {10, 0, 0};
		s.node(OVERLAY, "label", 4).overlay(new int[] {0, 0, 100, 20}, 0, "", "");
		// The restart test sees this billboard on "t2" after frames(3, 100) and back on "t1" one
		// frame after 'q'.
		component(s.node(BILLBOARD, "cycle", 5).billboard(1, 1, 0, "t1"), TEXTURES, 2, "t1", "t2",
				100, false, 0, 0);
		// Two triangles, indices 0,2,1 and 0,3,2, form a square from -5 to 5 in x and y at z 10,
		// in line with the shot from key 'y'.
		Node enemy = s.node(MESH, "enemy", 6).mesh(true, 0, "", new float[] {-5, -5, 10, 5, -5, 10,
				5, 5, 10, -5, 5, 10}, new int[] {0, 2, 1, 0, 3, 2});
		// After the 'y' shot the test expects health 90 and aHit "yes", so this component ends
		// with one SET_VAR action that runs on a hit.
		component(enemy, ENEMY, 0, 0f, 100, false, 0f, "", "", 0, 0, -1, 100, v(0, 0, 0), "", "",
				"", "", 0, 0, 1, SET_VAR, "aHit", 0, 0, "yes", 0);
		// The joint child "hand" (id 10) lets setBoundsActionSetsTheAnimation read the joint
		// transform as frames play.
		s.node(ANIMATED, "walker", 7).animated("legs", new float[] {0, 0, 0, 1, 0, 0, 0, 1, 0},
				new int[] {0, 1, 2}, 10, 1, 0.01f, "", 10, 1)
				.child(JOINT, "hand", 10).box(0, 0, 0, 1, 1, 1);
		// Node 8 keeps texture "old" until 't' sets "new", and 'a' clones it.
		s.node(BILLBOARD, "sign", 8).billboard(1, 1, 0, "old");
		component(s.node(PLAIN, "body", 9), PHYSICS, v(1, 1, 1), v(0, 0, 0), false, false, false, 0f);
		// Moves the box to (5, 5, 5); key 'l' uses it so the reload test can see the position
		// reset.
		Object[] setBox = {POSITION, 2, false, 0, v(5, 5, 5), v(0, 0, 0), -1, false, false, 0};
		// The nested POSITION aimed at -1 lands on the new clone: the test finds the clone at x 9
		// while node 8 stays at x 0.
		key(panel, 'a', 1, CLONE, 8, false, 1, POSITION, -1, true, 0, v(9, 9, 9), v(0, 0, 0), -1,
				false, false, 0);
		// With aN 3 the second SET_VAR writes "small", with aN 7 the first writes "big", so the
		// first nested action is the branch taken when the test against "5" holds.
		key(panel, 'b', 1, IF, "aN", 2, 0, "5", 1, SET_VAR, "aBranch", 0, 0, "big", 1, SET_VAR,
				"aBranch", 0, 0, "small");
		key(panel, 'c', 1, JS, "ccbSetCopperCubeVariable('aJs', 'ran');".getBytes());
		// Each press multiplies the scale, so "dd" turns y from 1 to 3 and then to 3 × 3 = 9.
		key(panel, 'd', 1, SCALE, 2, false, 1, v(2, 3, 4));
		key(panel, 'e', 1, URL, "http://example.com/page");
		key(panel, 'f', 1, PERSIST, false, "aKeep");
		key(panel, 'g', 1, PERSIST, true, "aKeep");
		// Property amount is kind 1 holding 2.5 and then is kind 9, an action list of one SET_VAR;
		// key 'v' instead passes a kind 2 string with a backslash, newline and quotes that must
		// arrive unchanged.
		key(panel, 'h', 1, SCRIPT_ACTION, "Act", 2, "amount", 1, 2.5f, "then", 9, 1, SET_VAR,
				"aInvoked", 0, 0, "yes");
		key(panel, 'v', 1, SCRIPT_ACTION, "Act", 2, "amount", 2, "C:\\new\n\"x\"", "then", 9, 0);
		key(panel, 'i', 1, SELECT, 3);
		key(panel, 'j', 1, RELOAD, "Acts");
		key(panel, 'k', 1, LOOK_AT, 3, false, 0, v(1, 2, 3), -1, false, false, 0);
		key(panel, 'l', 1, setBox);
		// The test still finds node 2 after one 50 frame and no longer after two more.
		key(panel, 'm', 1, REMOVE, 2, false, 100);
		// With aHp "7.5" and aMax "6" the text becomes "hp 7.56": the two $-delimited names are
		// filled in back to back.
		key(panel, 'n', 1, TEXT, 4, false, "hp $aHp$$aMax$");
		// Mode 1 adds, so two presses from a cleared aSum give 2.5 + 2.5 = 5.
		key(panel, 'o', 1, SET_VAR, "aSum", 1, 0, "2.5");
		// Each press adds 90 to y, so "pp" gives 180.
		key(panel, 'p', 1, ROTATION, 2, false, 1, v(0, 90, 0), false, 0);
		key(panel, 'q', 1, RESTART, 5, false);
		key(panel, 'r', 1, SWITCH, "Other");
		key(panel, 's', 1, HIDE_BOX);
		key(panel, 't', 1, TEXTURE, 8, false, 0, 0, "new");
		key(panel, 'u', 1, QUIT);
		key(panel, 'y', 1, SHOOT, 0, 10, -1, 1f, 100f, -1, false, v(0, 0, 0), v(0, 0, 0), 0);
		key(panel, 'z', 1, ANIMATION, 7, false, "none", false);
		// A "#node.field" name writes into a component: the test reads the physics animator's
		// stepTime as 0.5.
		key(panel, 'x', 1, SET_VAR, "#body.colsmalldistance", 0, 0, "0.5");
		// Each names a node that isn't there.
		key(panel, '1', 5, POSITION, 99, false, 0, v(7, 7, 7), v(0, 0, 0), -1, false, false, 0,
				CLONE, 99, false, 0, VISIBILITY, 99, false, 0, SCALE, 99, false, 0, v(3, 3, 3),
				ROTATION, 99, false, 0, v(1, 1, 1), false, 0);
		// Key 'r' switches to this empty scene.
		w.scene("Other");
		return w;
	}

	/**
	 * Searches the current scene by id; removed nodes give null, which the removal test relies on.
	 */
	private static SceneNode node(Player p, int id)
	{
		return p.scene().renderQueue.findNodeById(id);
	}

	/**
	 * Starts a fresh player and sends each character in order, one key event per character.
	 */
	private static Player keys(String keys)
	{
		Player p = Player.start("aActs.ccb");
		for (char c : keys.toCharArray())
			p.engine.sendKeyChar(c);
		return p;
	}

	@Test
	public void cloneNodeActionAddsACloneWithANewIdAndRunsItsActionsOnIt()
	{
		Player p = Player.start("aActs.ccb");
		// The count is taken before the key so the clone, appended last, sits at index count.
		int count = p.scene().rootNode.children.size();
		p.engine.sendKeyChar('a');
		assertEquals(count + 1, p.scene().rootNode.children.size());
		SceneNode clone = (SceneNode) p.scene().rootNode.children.get(count);
		assertEquals("sign", clone.nodeName);
		assertTrue(clone.nodeId >= 10);
		assertEquals(9, clone.position.x, 0);
		assertEquals(0, node(p, 8).position.x, 0);
	}

	@Test
	public void conditionalActionTakesEachBranch()
	{
		Player p = Player.start("aActs.ccb");
		DynamicValue.getValue("aN", true, null).setString("3");
		p.engine.sendKeyChar('b');
		assertEquals("small", var("aBranch"));
		DynamicValue.getValue("aN", true, null).setString("7");
		p.engine.sendKeyChar('b');
		assertEquals("big", var("aBranch"));
	}

	@Test
	public void javaScriptActionRunsItsCode()
	{
		keys("c");
		assertEquals("ran", var("aJs"));
	}

	@Test
	public void modifyNodeActionMultipliesTheScale()
	{
		Player p = keys("dd");
		assertEquals(9, node(p, 2).scale.y, 0);
	}

	@Test
	public void openUrlActionStartsAViewIntent()
	{
		Player p = keys("e");
		Intent i = shadowOf(p.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://example.com/page", i.getDataString());
	}

	@Test
	public void persistVariableActionSavesAndLoadsThroughThePreferences()
	{
		Player p = Player.start("aActs.ccb");
		DynamicValue.getValue("aKeep", true, null).setString("42");
		p.engine.sendKeyChar('f');
		assertEquals("42",
				p.activity.getPreferences(Context.MODE_PRIVATE).getString("aKeep", null));
		DynamicValue.getValue("aKeep", true, null).setString("0");
		p.engine.sendKeyChar('g');
		assertEquals("42", var("aKeep"));
	}

	@Test
	public void scriptActionRunsItsClassWithItsPropertiesAndInvokesItsActions()
	{
		clear("aInvoked");
		keys("h");
		assertEquals("2.5", var("aAmount"));
		assertEquals("yes", var("aInvoked"));
	}

	@Test
	public void scriptActionPassesAStringPropertyAsItIs()
	{
		keys("v");
		assertEquals("C:\\new\n\"x\"", var("aAmount"));
	}

	@Test
	public void selectActionMakesItsCameraActive()
	{
		Player p = keys("i");
		// The test steps one frame before checking, so the camera switch is only read after a
		// frame has run.
		p.frames(1, 33);
		assertSame(node(p, 3), p.scene().renderQueue.getCamera());
	}

	@Test
	public void sendMessageActionReloadsTheScene()
	{
		// Key 'l' first moves the box to x 5 so that the reload back to x 0 can be seen.
		Player p = keys("l");
		SceneContext before = p.scene();
		assertEquals(5, node(p, 2).position.x, 0);
		p.engine.sendKeyChar('j');
		assertNotSame(before, p.scene());
		assertEquals(0, node(p, 2).position.x, 0);
	}

	@Test
	public void setAnimatorActionSetsTheCamerasTarget()
	{
		Player p = keys("k");
		assertEquals(2, ((Camera) node(p, 3)).target.y, 0);
	}

	@Test
	public void setMaterialActionRemovesTheNodeAfterItsDelay()
	{
		Player p = keys("m");
		p.frames(1, 50);
		assertNotNull(node(p, 2));
		p.frames(2, 50);
		assertNull(node(p, 2));
	}

	@Test
	public void setTextWithVarsActionWritesVariablesIntoTheText()
	{
		DynamicValue.getValue("aHp", true, null).setString("7.5");
		DynamicValue.getValue("aMax", true, null).setString("6");
		Player p = keys("n");
		assertEquals("hp 7.56", ((Overlay2D) node(p, 4)).text);
	}

	@Test
	public void setVariableActionAdds()
	{
		clear("aSum");
		keys("oo");
		assertEquals(5, DynamicValue.getValue("aSum", false, null).toFloat(), 0);
	}

	@Test
	public void setVariableActionWritesAComponentsValue()
	{
		Player p = keys("x");
		PhysicsAnimator a = (PhysicsAnimator) node(p, 9).getComponent(PhysicsAnimator.class);
		assertEquals(0.5, a.stepTime, 0);
	}

	@Test
	public void transformModifierAddsToTheRotation()
	{
		Player p = keys("pp");
		assertEquals(180, node(p, 2).rotation.y, 0);
	}

	@Test
	public void triggerAllActionRestartsTheComponents()
	{
		Player p = Player.start("aActs.ccb");
		p.frames(3, 100);
		assertEquals("t2", node(p, 5).getMaterial(0).material.name);
		p.engine.sendKeyChar('q');
		p.frames(1, 33);
		assertEquals("t1", node(p, 5).getMaterial(0).material.name);
	}

	@Test
	public void triggerBehaviorSwitchesTheScene()
	{
		Player p = keys("r");
		assertEquals("Other", p.scene().name);
	}

	@Test
	public void visibilityActionToggles()
	{
		Player p = keys("s");
		assertFalse(node(p, 2).enabled);
		p.engine.sendKeyChar('s');
		assertTrue(node(p, 2).enabled);
	}

	@Test
	public void materialOverrideSetsTheTexture()
	{
		Player p = keys("t");
		assertEquals("new", node(p, 8).getMaterial(0).material.name);
	}

	@Test
	public void activateActionQuitsThePlayer()
	{
		Player p = keys("u");
		assertTrue(p.activity.isFinishing());
	}

	@Test
	public void placeObjectActionHitsTheEnemyInFrontOfTheCamera()
	{
		clear("aHit");
		Player p = keys("y");
		assertEquals("yes", var("aHit"));
		assertEquals(90, ((EnemyAi) node(p, 6).getComponent(EnemyAi.class)).health);
	}

	@Test
	public void setBoundsActionSetsTheAnimation()
	{
		Player p = Player.start("aActs.ccb");
		AnimatedMeshNode a = (AnimatedMeshNode) node(p, 7);
		assertTrue(a.endFrame > 0);
		MaterialNode hand = (MaterialNode) node(p, 10);
		p.frames(5, 33);
		assertTrue(hand.jointTransform.getTranslation().y > 1.1);
		p.engine.sendKeyChar('z');
		assertEquals(0, a.endFrame);
		assertFalse(a.looping);
		// The hand on the joint "tip" goes back to where frame 0 puts it, a unit above the root.
		p.frames(4, 33);
		assertEquals(1, hand.jointTransform.getTranslation().y, 0.001);
	}

	@Test
	public void actionsNamingAMissingNodeLeaveTheSceneAsItWas()
	{
		Player p = Player.start("aActs.ccb");
		int count = p.scene().rootNode.children.size();
		p.engine.sendKeyChar('1');
		p.frames(1, 33);
		assertEquals(count, p.scene().rootNode.children.size());
		SceneNode box = node(p, 2);
		assertTrue(box.enabled);
		// Position and rotation both start at 0, so a sum of 0 checks that neither the POSITION
		// nor the ROTATION action moved the box.
		assertEquals(0, box.position.x + box.rotation.x, 0);
		assertEquals(1, box.scale.x, 0);
	}

	/** A sound long enough for the MediaPlayer, played, stopped, played and all stopped. */
	static ContainerWriter aSound() throws IOException
	{
		ContainerWriter w = new ContainerWriter();
		w.sound("long.wav", new byte[100001]);
		Node panel = w.scene("Sound").node(PLAIN, "panel", 1);
		key(panel, 'v', 1, PLAY, "long.wav", true, 0.5f);
		key(panel, 'w', 1, STOP, "long.wav");
		key(panel, 'x', 1, STOP_ALL);
		return w;
	}

	@Test
	public void soundActionsPlayWithTheirLoopAndVolumeAndStop()
	{
		// Reports a 1000 duration for every data source so the shadowed MediaPlayer can prepare
		// the sound.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Player p = Player.start("aSound.ccb");
		MediaPlayer m = SoundManager.getInstance().findSound("long.wav").player;
		p.engine.sendKeyChar('v');
		assertTrue(m.isPlaying());
		assertTrue(m.isLooping());
		// The left volume reflects the 0.5f passed to PLAY by key 'v'.
		assertEquals(0.5f, shadowOf(m).getLeftVolume(), 0);
		p.engine.sendKeyChar('w');
		assertFalse(m.isPlaying());
		p.engine.sendKeyChar('v');
		// Plays again and then stops everything, checking that STOP_ALL reaches this player too.
		p.engine.sendKeyChar('x');
		assertFalse(m.isPlaying());
	}
}
