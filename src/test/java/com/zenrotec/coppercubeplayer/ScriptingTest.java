/*
 * Exercises the ccb* JavaScript API end to end: each test starts a container built by scriptScenes
 * or scriptActions, runs script text through js, and compares what the script printed or the
 * scene, renderer, sound and engine state afterwards. The node ids given to the builders are the
 * ids that scripts pass to the API and that findNodeById looks up. Where an effect is checked
 * after p.frames advances the engine, such as a removed node, a physics move, a frame callback or
 * an AI command, the test runs frames between the script and its check.
 */
package com.zenrotec.coppercubeplayer;

import static com.zenrotec.coppercubeplayer.ContainerWriter.*;
import static org.junit.Assert.*;

import android.media.MediaPlayer;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * The JavaScript API, called from scripts that the player's own ScriptingInterface runs on a
 * loaded scene. Scripts report with print, which the tests read.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptingTest
{
	/**
	 * Main: group nodes A (with B) and C, the start camera at the origin looking along +z, a
	 * second camera, a square wall at z 50 that collides, an overlay, a light, an animated mesh
	 * and a node with physics behind it. Other: the group node D.
	 */
	static ContainerWriter scriptScenes() throws IOException
	{
		ContainerWriter w = new ContainerWriter();
		w.texture("tex.png", png(0xFF336699, 16));
		w.texture("pic.png", png(0x80FFFFFF, 24, 12));
		// The sound is never decoded here; soundsPlayAndStop stubs the media info for every source
		// before starting.
		w.sound("music.ogg", new byte[50001]);
		Scene s = w.scene("Main");
		Node a = s.node(PLAIN, "A", 1);
		a.position = new float[] {1, 2, 3};
		a.child(PLAIN, "B", 2);
		s.node(PLAIN, "C", 3);
		// Its target (0, 0, 10) from the origin makes it look along +z; its flag is true where
		// Cam2's is false, and ccbGetActiveCamera answers 5.
		s.node(CAMERA, "Cam", 5).camera(new float[] {0, 0, 10}, 1.2f, true);
		s.node(CAMERA, "Cam2", 6).camera(new float[] {0, 0, 0}, 1.2f, false).position
				= new float[] {0, 10, 0};
		// A 20 by 20 square in the plane z 50 centred on the z axis; the first argument makes it
		// collide, so a line from the origin along +z hits it at (0, 0, 50).
		s.node(MESH, "Wall", 7).mesh(true, 0, "tex.png",
				new float[] {-10, -10, 50, 10, -10, 50, 10, 10, 50, -10, 10, 50},
				new int[] {0, 2, 1, 0, 3, 2});
		// Bounds are x, y, width, height: the script reads Width (pixels) as 100 and Height
		// (pixels) as 50.
		s.node(OVERLAY, "Ov", 8).overlay(new int[] {10, 20, 100, 50}, 0xFF00FF00, "", "");
		s.node(LIGHT, "Lamp", 9).light(0xFFFFFFFF, 20);
		s.node(ANIMATED, "Anim", 10).animated("skin", new float[] {0, 0, 0, 1, 0, 0, 0, 1, 0},
				new int[] {0, 1, 2}, 10, 1, 0.01f, "");
		// A node that isn't drawn holds the texture that only a script draws.
		s.node(MESH, "Hidden", 12).mesh(false, 0, "pic.png",
				new float[] {0, 0, 0, 1, 0, 0, 0, 1, 0}, new int[] {0, 1, 2}).enabled = false;
		// Ball starts at z 40 with a physics component, on the camera's side of the wall, so a
		// plain move to z 60 through the wall ends short of z 50.
		Node ball = s.node(PLAIN, "Ball", 11);
		ball.position = new float[] {0, 0, 40};
		component(ball, PHYSICS, v(1, 1, 1),
				v(0, 0, 0), false, false, false, 0f);
		w.scene("Other").node(PLAIN, "D", 4);
		return w;
	}

	/**
	 * The one-shot trigger of keeper runs the extension action Keeper, which keeps the id of its
	 * action list (a script printing the node it runs on, hiding that node). enemy has an AI
	 * whose attack hides victim; listener's extension behaviour takes keys. shooter's attack
	 * shoots (damage 10, range 50), and a hit hides the mesh mark, 10 units in front of it.
	 */
	static ContainerWriter scriptActions() throws IOException
	{
		ContainerWriter w = new ContainerWriter();
		// Keeper only copies its onRun action list into the global kept; Listener stores the code
		// of each pressed key in the variable key.
		w.scripts.add("function Keeper() { }"
				+ "Keeper.prototype.execute = function(node) { kept = this.onRun; };"
				+ "function Listener() { } Listener.prototype.onAnimate = function(n, t) { };"
				+ "Listener.prototype.onKeyEvent = function(k, down)"
				+ " { if (down) ccbSetCopperCubeVariable('key', k); };");
		Scene s = w.scene("Actions");
		// The trigger's list runs Keeper, whose onRun list prints the current node and hides it;
		// because Keeper just stores that list, keeper itself stays visible.
		component(s.node(PLAIN, "keeper", 1), ONCE, 1,
				SCRIPT_ACTION, "Keeper", 1, "onRun", 9, 2,
				JS, "print('on ' + ccbGetCurrentNode());".getBytes("UTF-8"),
				VISIBILITY, -1, true, 0);
		s.node(PLAIN, "target", 2);
		component(s.node(PLAIN, "enemy", 3), ENEMY, 0, 100f, 180, false, 0f, "", "", 0, 0, -1,
				100, v(0, 0, 0), "", "", "", "", 1, VISIBILITY, 4, false, 0, 0, 0, 0);
		s.node(PLAIN, "victim", 4);
		component(s.node(PLAIN, "listener", 5), SCRIPT, "Listener", 0);
		Node shooter = s.node(PLAIN, "shooter", 6);
		// shooter and mark share this position; mark's quad lies 10 units along z from it, inside
		// the shot range of 50.
		shooter.position = new float[] {0, 50, 0};
		component(shooter, ENEMY, 0, 0f, 100, false, 0f, "", "", 0, 0, -1, 100, v(0, 0, 0), "", "",
				"", "", 1, SHOOT, 0, 10, -1, 1f, 50f, -1, false, v(0, 0, 0), v(0, 0, 0), 0, 0, 0, 0);
		Node mark = s.node(MESH, "mark", 7).mesh(false, 0, "", new float[] {-5, -5, 10, 5, -5, 10,
				5, 5, 10, -5, 5, 10}, new int[] {0, 2, 1, 0, 3, 2});
		mark.position = new float[] {0, 50, 0};
		component(mark, ENEMY, 0, 0f, 100, false, 0f, "", "", 0, 0, -1, 100, v(0, 0, 0), "", "",
				"", "", 0, 0, 1, VISIBILITY, -1, true, 0, 0);
		return w;
	}

	/** Runs the code through the player's ScriptingInterface; answers what it printed. */
	static String js(String code)
	{
		// Output is trimmed so tests can compare it without the trailing newline that print adds.
		return Player.printed(() -> ScriptingInterface.getScriptingInterface().executeCode(code, "test")).trim();
	}

	@Test
	public void nodesAreFoundReadAndChanged()
	{
		Player p = Player.start("scriptScenes.ccb");
		// Trace: A is 1, id 2 is B, A has 1 child, B's name and A's (1, 2, 3), root is -1, root's
		// second child is C (3), camera 5, and Wall has 1 material with tex.png, type solid.
		assertEquals("1,2,1,B,(1, 2, 3),-1,3,5,1,tex.png,solid", js(
				"var a = ccbGetSceneNodeFromName('A'); var b = ccbGetChildSceneNode(a, 0);"
				+ "var r = ccbGetRootSceneNode(); var m = 7;"
				+ "print([a, ccbGetSceneNodeFromId(2), ccbGetSceneNodeChildCount(a),"
				+ " ccbGetSceneNodeProperty(b, 'Name'), ccbGetSceneNodeProperty(a, 'Position'),"
				+ " r, ccbGetChildSceneNode(r, 1), ccbGetActiveCamera(),"
				+ " ccbGetSceneNodeMaterialCount(m),"
				+ " ccbGetSceneNodeMaterialProperty(m, 0, 'Texture1'),"
				+ " ccbGetSceneNodeMaterialProperty(m, 0, 'Type')].join());"
				+ "ccbSetSceneNodeProperty(a, 'Position', new vector3d(4, 5, 6));"
				+ "ccbSetSceneNodeProperty(a, 'Rotation', 0, 90, 0);"
				+ "ccbSetSceneNodeProperty(b, 'Visible', false);"
				+ "ccbSetSceneNodeProperty(b, 'Name', 'B2');"
				+ "ccbSetSceneNodeParent(b, 3); ccbRemoveSceneNode(a); ccbSetActiveCamera(6);"
				+ "ccbSetSceneNodeMaterialProperty(m, 0, 'Type', 'trans_add');"
				+ "ccbSetSceneNodeMaterialProperty(m, 0, 'Texture2', 'tex.png');"
				+ "var k = ccbCloneSceneNode(m);"
				+ "ccbSetSceneNodeProperty(k, 'Position', 0, 0, -30);"));
		SceneManager q = p.scene().renderQueue;
		SceneNode a = q.findNodeById(1);
		SceneNode b = q.findNodeById(2);
		assertEquals(5, a.position.y, 0);
		assertEquals(90, a.rotation.y, 0);
		assertFalse(b.enabled);
		assertEquals("B2", b.nodeName);
		assertSame(q.findNodeById(3), b.parent);
		assertSame(q.findNodeById(6), q.getCamera());
		// trans_add reads back as type 12, and Texture2 set to tex.png resolves to the same
		// texture instance as Texture1.
		RenderState wall = q.findNodeById(7).getMaterial(0);
		assertEquals(12, wall.type);
		assertSame(wall.material, wall.backMaterial);
		// The removal of A is checked only after frames have run.
		p.frames(2, 33);
		assertNull(q.findNodeById(1));
		// The clone stands in front of the wall, and collides.
		assertEquals("Wall (0, 0, 20) lightmap_m4", js(
				"ccbSetSceneNodeMaterialProperty(7, 0, 'Type', 'lightmap_m4');"
				+ "print(ccbGetSceneNodeProperty(k, 'Name') + ' '"
				+ " + ccbGetCollisionPointOfWorldWithLine(0, 0, 0, 0, 0, 100) + ' '"
				+ " + ccbGetSceneNodeMaterialProperty(7, 0, 'Type'));"));
	}

	@Test
	public void overlayCameraLightAndAnimationProperties()
	{
		Player p = Player.start("scriptScenes.ccb");
		// Field of view 1.2 radians is about 68.75 degrees and rounds to 69; Width (percent) is 0
		// while the overlay is sized in pixels, and BlendTimeMs starts at 0.
		assertEquals("100,50,0,69,20,0", js("var get = ccbGetSceneNodeProperty;"
				+ "var set = ccbSetSceneNodeProperty;"
				+ "print([get(8, 'Width (pixels)'), get(8, 'Height (pixels)'),"
				+ " get(8, 'Width (percent)'), Math.round(get(5, 'FieldOfView_Degrees')),"
				+ " get(9, 'Radius'),"
				+ " get(10, 'BlendTimeMs')].join());"
				+ "set(8, 'Width (percent)', 50); set(8, 'Height (percent)', 25);"
				+ "set(8, 'Position Mode', 'relative (percent)'); set(8, 'Image', 'tex.png');"
				+ "set(8, 'Background Color', 0x80ff0000);"
				+ "set(5, 'FieldOfView_Degrees', 60); set(5, 'Target', 0, 10, 10);"
				+ "set(9, 'Radius', 30); set(9, 'Color', 255, 0, 0); set(9, 'Visible', 0);"
				+ "set(10, 'Looping', 0); set(10, 'BlendTimeMs', 100);"
				+ "set(10, 'Animation', 'None');"));
		SceneManager q = p.scene().renderQueue;
		Overlay2D o = (Overlay2D) q.findNodeById(8);
		// In relative mode on the 480 by 800 screen, 50 percent of 480 is 240 and 25 percent of
		// 800 is 200, while the pixel width of 100 is kept.
		IntRect r = o.computeBounds(p.renderer);
		assertEquals(240, r.width);
		assertEquals(200, r.height);
		assertEquals(100, o.absoluteWidth);
		assertEquals("tex.png", o.texture.name);
		assertEquals(0x80FF0000, o.backgroundColor);
		CameraNode c = (CameraNode) q.findNodeById(5);
		// The degrees set by script are stored as radians.
		assertEquals(60, Math.toDegrees(c.fov), 0.01);
		assertEquals(10, c.target.y, 0);
		LightNode l = (LightNode) q.findNodeById(9);
		assertEquals(30, l.lightData.radius, 0);
		// Colour channels given as 0 to 255 are stored as fractions, 255 becoming 1.
		assertEquals(1, l.lightData.color.red, 0);
		assertEquals(0, l.lightData.color.green, 0);
		assertFalse(l.enabled);
		AnimatedMeshNode n = (AnimatedMeshNode) q.findNodeById(10);
		assertEquals(100, n.transitionTime);
		assertFalse(n.looping);
		// Setting Animation to None leaves the end frame at 0.
		assertEquals(0, n.endFrame);
		assertEquals("50,25", js("print(ccbGetSceneNodeProperty(8, 'Width (percent)') + ','"
				+ " + ccbGetSceneNodeProperty(8, 'Height (percent)'));"));
	}

	@Test
	public void positionWithoutCollisionPassesTheWall()
	{
		Player p = Player.start("scriptScenes.ccb");
		SceneNode ball = p.scene().renderQueue.findNodeById(11);
		js("ccbSetSceneNodeProperty(11, 'Position', 0, 0, 60);");
		p.frames(2, 33);
		assertTrue(ball.position.z < 50);
		// Unlike the plain Position setter, this call leaves the ball at z 60 even after physics
		// frames.
		js("ccbSetSceneNodePositionWithoutCollision(11, 0, 0, 60);");
		p.frames(2, 33);
		assertEquals(60, ball.position.z, 0);
	}

	@Test
	public void drawCallbacksRunEachFrameUntilUnregistered()
	{
		Player p = Player.start("scriptScenes.ccb");
		// pic prints as 1, and a texture not in the container prints as -1.
		assertEquals("1 -1", js("var drawn = 0; var alpha = false;"
				+ "var pic = ccbLoadTexture('pic.png');"
				+ "var draw = function() { drawn++;"
				+ " ccbDrawColoredRectangle(0x80ff0000, 0, 0, 10, 10);"
				+ " if (alpha) ccbDrawTextureRectangleWithAlpha(pic, 0, 0, 16, 16);"
				+ " else ccbDrawTextureRectangle(pic, 10, 20, 42, 36); };"
				+ "ccbRegisterOnFrameEvent(draw); print(pic + ' ' + ccbLoadTexture('none.png'));"));
		p.frames(1, 33);
		// The last rectangle drawn: its corners from the top left, clockwise, x, y, u, v each.
		assertEquals(10, p.renderer.quad[0], 0);
		assertEquals(20, p.renderer.quad[1], 0);
		assertEquals(42, p.renderer.quad[8], 0);
		assertEquals(36, p.renderer.quad[9], 0);
		// The last rectangle drawn is the plain texture rectangle, which is not blended even
		// though the coloured one before it is half transparent.
		assertFalse(p.renderer.blend);
		// The texture was loaded to be drawn.
		assertEquals(24, p.scene().renderQueue.findNodeById(12).getMaterial(0).material.width);
		js("alpha = true;");
		p.frames(2, 33);
		assertEquals(16, p.renderer.quad[8], 0);
		assertTrue(p.renderer.blend);
		// One frame and then two frames make 3 calls; after unregistering, two more frames leave
		// the count at 3.
		assertEquals("3", js("print(drawn); ccbUnregisterOnFrameEvent(draw);"));
		p.frames(2, 33);
		assertEquals("3", js("print(drawn);"));
	}

	@Test
	public void materialsMadeFromShadersCallTheirScriptWhileTheyDraw()
	{
		Player p = Player.start("scriptScenes.ccb");
		// ccbCreateMaterial answers a material type number, which the wall then takes as its type.
		String type = js("var calls = 0;"
				+ "var mat = ccbCreateMaterial('void main() { }', 'void main() { }', 0,"
				+ " function() { ccbSetShaderConstant(mat, 'tint', 1, 0, 0, 1); calls++;"
				+ " shut = typeof java.lang.System.getProperty != 'function'; });"
				+ "ccbSetSceneNodeMaterialProperty(7, 0, 'Type', mat); print(mat);");
		p.frames(2, 33);
		assertEquals(type, "" + p.scene().renderQueue.findNodeById(7).getMaterial(0).type);
		// The callback ran on more than one draw, and the script found
		// java.lang.System.getProperty not callable as a function.
		assertEquals("true true", js("print((calls > 1) + ' ' + shut);"));
	}

	@Test
	public void screenAndWorldQueries()
	{
		Player p = Player.start("scriptScenes.ccb");
		// A press and release at (100, 200) set the mouse position that the script reads.
		p.engine.pointerDown(100, 200, 0);
		p.engine.pointerUp(100, 200, 0, true);
		// The start camera stands at the origin and looks along +z, at the wall.
		assertEquals("480,800,100,200,240,400,0,0,true,true,true,false,(0, 0, 50),true", js(
				"var s = ccbGet2DPosFrom3DPos(0, 0, 10); var w = ccbGet3DPosFrom2DPos(240, 400);"
				+ "var c = ccbGet3DPosFrom2DPos(0, 0);"
				+ "print([ccbGetScreenWidth(), ccbGetScreenHeight(),"
				+ " ccbGetMousePosX(), ccbGetMousePosY(),"
				+ " s.x, s.y, Math.round(w.x), Math.round(w.y), w.z > 0, c.x < 0 && c.y > 0,"
				+ " ccbDoesLineCollideWithBoundingBoxOfSceneNode(7, 0, 0, 0, 0, 0, 100),"
				+ " ccbDoesLineCollideWithBoundingBoxOfSceneNode(7, 0, 20, 0, 0, 20, 100),"
				+ " ccbGetCollisionPointOfWorldWithLine(0, 0, 0, 0, 0, 100),"
				+ " ccbGet2DPosFrom3DPos(0, 0, -10) == null].join());"));
	}

	@Test
	public void soundsPlayAndStop()
	{
		// A duration of 1000 ms lets every media source prepare.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Player.start("scriptScenes.ccb");
		MediaPlayer music = SoundManager.getInstance().findSound("music.ogg").player;
		// The unknown sound doesn't keep music from playing.
		js("ccbPlaySound('music.ogg'); ccbPlaySound('none.ogg');");
		assertTrue(music.isPlaying());
		js("ccbStopSound('music.ogg');");
		assertFalse(music.isPlaying());
	}

	@Test
	public void variablesAreSetAndRead()
	{
		Player.start("scriptScenes.ccb");
		// Names are matched regardless of case, so SCORE reads the 7 stored as score and adds 1 as
		// a number; an unset name reads null.
		assertEquals("8 text true null", js("ccbSetCopperCubeVariable('score', 7);"
				+ "ccbSetCopperCubeVariable('name', 'text');"
				+ "var get = ccbGetCopperCubeVariable;"
				+ "print((get('SCORE') + 1) + ' ' + get('name') + ' ' + (get('score') == 7) + ' '"
				+ " + get('unset'));"));
	}

	@Test
	public void invokeActionRunsAStoredActionList()
	{
		Player p = Player.start("scriptActions.ccb");
		// The stored list runs on node 2, printing its id and hiding it, while keeper (1) stays
		// visible.
		assertEquals("on 2", js("ccbInvokeAction(kept, 2);"));
		assertFalse(p.scene().renderQueue.findNodeById(2).enabled);
		assertTrue(p.scene().renderQueue.findNodeById(1).enabled);
		// Without a node it runs on the root.
		assertEquals("on -1", js("ccbInvokeAction(kept);"));
		// The key code stored by Listener for K is 75.
		p.engine.sendKeyChar('K');
		assertEquals("true", js("print(ccbGetCopperCubeVariable('key') == 75);"));
	}

	@Test
	public void aiCommandsMoveStopAndAttack()
	{
		Player p = Player.start("scriptActions.ccb");
		SceneNode enemy = p.scene().renderQueue.findNodeById(3);
		// Three frames of 50 ms move the enemy only part of the way toward x 50, and after cancel
		// two more frames leave x unchanged.
		js("ccbAICommand(3, 'moveto', new vector3d(50, 0, 0));");
		p.frames(3, 50);
		float x = enemy.position.x;
		assertTrue(x > 5 && x < 50);
		js("ccbAICommand(3, 'cancel');");
		p.frames(2, 50);
		assertEquals(x, enemy.position.x, 0);
		// After six frames of 100 ms, the attack has hidden victim (4).
		js("ccbAICommand(3, 'attack', 4);");
		p.frames(6, 100);
		assertFalse(p.scene().renderQueue.findNodeById(4).enabled);
		// shooter's shot reaches mark within the range of 50, and the hit hides mark.
		js("ccbAICommand(6, 'attack', 7);");
		p.frames(6, 100);
		assertFalse(p.scene().renderQueue.findNodeById(7).enabled);
	}

	@Test
	public void switchesTheScene()
	{
		Player p = Player.start("scriptScenes.ccb");
		// Only the end of the output is compared; an unknown name answers false and keeps Main,
		// while OTHER matches Other regardless of case.
		assertTrue(js("print(ccbSwitchToScene('none'));").endsWith("false"));
		assertEquals("Main", p.scene().name);
		assertTrue(js("print(ccbSwitchToScene('OTHER'));").endsWith("true"));
		assertEquals("Other", p.scene().name);
		assertEquals("4", js("print(ccbGetSceneNodeFromName('D'));"));
	}

	@Test
	public void filesAreWrittenAndReadBack()
	{
		Player.start("scriptScenes.ccb");
		// The written text comes back with its newline, and a file never written reads as null.
		assertEquals("line one\nline two|null", js(
				"ccbWriteFileContent('save.txt', 'line one\\nline two');"
				+ "print(ccbReadFileContent('save.txt') + '|'"
				+ " + ccbReadFileContent('missing.txt'));"));
	}

	@Test
	public void httpCallbacksGetTheBodyOrNothingWhenCancelled() throws Exception
	{
		// Port 0 binds any free local port; the handler answers every path with the body "the
		// body".
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] b = "the body".getBytes("UTF-8");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		try
		{
			Player p = Player.start("scriptScenes.ccb");
			String url = "'http://127.0.0.1:" + server.getAddress().getPort() + "/'";
			// The first request is cancelled at once and its callback prints [], an empty body,
			// during this script; the second callback stores its data in got.
			assertEquals("[]", js("var got = null; var id = ccbDoHTTPRequest(" + url
					+ ", function(d) { print('[' + d + ']'); }); ccbCancelHTTPRequest(id);"
					+ "ccbDoHTTPRequest(" + url + ", function(d) { got = d; });"));
			// The body arrives asynchronously, so got is polled after each frame, for up to 100
			// rounds of 20 ms sleeps.
			for (int i = 0; i < 100 && js("print(got);").equals("null"); i++)
			{
				Thread.sleep(20);
				p.frames(1, 10);
			}
			assertEquals("the body", js("print(got);"));
		}
		finally
		{
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void endProgramQuits()
	{
		Player p = Player.start("scriptScenes.ccb");
		js("ccbEndProgram();");
		// Ending the program both flags the engine to exit and finishes the activity.
		assertTrue(p.engine.isExitRequested());
		assertTrue(p.activity.isFinishing());
	}

	@Test
	public void aMissingNodeChangesNothing()
	{
		Player p = Player.start("scriptScenes.ccb");
		// Trace: id 99 and A's child 5 both answer -1, properties of a missing node and unknown
		// property names answer null, a missing node has 0 children, and done shows that none of
		// the calls on 99 stopped the script.
		assertEquals("-1 -1 null null 0 done", js(
				"ccbSetSceneNodeProperty(99, 'Position', 7, 7, 7);"
				+ "ccbSetSceneNodeParent(1, 99); ccbRemoveSceneNode(99);"
				+ "print(ccbGetSceneNodeFromId(99) + ' ' + ccbGetChildSceneNode(1, 5) + ' '"
				+ " + ccbGetSceneNodeProperty(99, 'Position') + ' '"
				+ " + ccbGetSceneNodeProperty(1, 'Nonsense') + ' ' + ccbGetSceneNodeChildCount(99)"
				+ " + ' done');"));
		p.frames(2, 33);
		SceneNode a = p.scene().renderQueue.findNodeById(1);
		// After frames A keeps its y of 2 and still hangs under the root, since neither the move
		// nor the reparent to 99 took effect.
		assertEquals(2, a.position.y, 0);
		assertSame(p.scene().rootNode, a.parent);
	}
}
