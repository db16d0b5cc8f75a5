/*
 * Each test starts the player on loaderKinds.ccb and checks what loading made of the scene that
 * loaderKinds describes. The checks cover node classes and their fields, owner links through the
 * whole tree, and the selectors and joint movement that the first frames produce. They also cover
 * skinned meshes shared by name across a reload, the texture's and sound's bytes, and the
 * container scripts calling one another. Most assertions expect a value passed to a
 * ContainerWriter call in loaderKinds, so changing an argument there means changing the matching
 * assertion.
 */
package com.zenrotec.coppercubeplayer;

import static com.zenrotec.coppercubeplayer.ContainerWriter.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LoaderTest
{
	/**
	 * Four x,y,z corners of a flat square on y = 0, spanning -1 to 1 in x and z. Vertex 3 is (-1,
	 * 0, 1), which the floor's buffer check reads back.
	 */
	static final float[] QUAD = {-1, 0, -1, 1, 0, -1, 1, 0, 1, -1, 0, 1};
	/**
	 * Two triangles, 0-1-2 and 0-2-3, cover the square along its 0-2 diagonal.
	 */
	static final int[] TWO = {0, 1, 2, 0, 2, 3};

	/** One node of each kind, a texture, a sound and two scripts. */
	static ContainerWriter loaderKinds() throws IOException
	{
		ContainerWriter w = new ContainerWriter();
		// The same png call is made again when the texture's bytes are compared, so both calls
		// must take the same arguments.
		w.texture("stone.png", png(0xFF336699, 4));
		w.sound("beep.wav", wav());
		// The second script calls the function the first one defines, and
		// containerScriptsCallEachOther expects 2 * 21 = 42 in loaderResult.
		w.scripts.add("function loaderTwice(x) { return 2 * x; }");
		w.scripts.add("ccbSetCopperCubeVariable('loaderResult', loaderTwice(21));");
		Scene s = w.scene("Kinds");
		// The tests expect fov 1 and a target z of 10 from these arguments; the position is set
		// separately on the returned node.
		s.node(CAMERA, "Cam", 1).camera(new float[] {0, 0, 10}, 1, true).position = new float[] {0, 2, -10};
		// The assertions expect red 1 from the color 0xFFFF0000 and a radius of 50.
		s.node(LIGHT, "Light", 2).light(0xFFFF0000, 50);
		// Nodes built with true here (3, and 8 under the terrain) are expected to get a nodeLink
		// after the first frames, and node 4, built with false, is not.
		s.node(MESH, "Floor", 3).mesh(true, 13, "stone.png", QUAD, TWO);
		s.node(MESH, "Deco", 4).mesh(false, 0, "", QUAD, TWO);
		s.node(SKY, "Sky", 5).mesh(false, 0, "stone.png", QUAD, TWO);
		s.node(WATER, "Water", 6).mesh(false, 0, "stone.png", QUAD, TWO)
				.water(0x80FF0000, 0x400000FF, new float[] {1, 2}, 3, 4);
		// The box reaches 5 in y, which the terrain's mesh bounds must show; the tile is checked
		// to have the terrain as its parent.
		s.node(TERRAIN, "Terrain", 7).box(0, 0, 0, 5, 5, 5)
				.child(MESH, "Tile", 8).mesh(true, 0, "", QUAD, TWO);
		s.node(BILLBOARD, "Billboard", 9).billboard(2, 3, 12, "stone.png");
		s.node(ANIMATED, "Walker", 10).animated("walker", QUAD, TWO, 10, 5, 0.01f, "stone.png", 11, 1)
				.child(JOINT, "Hand", 11).box(0, 0, 0, 1, 1, 1);
		// This node reuses the name "walker", so the tests expect it to hold the same mesh object
		// as node 10.
		s.node(ANIMATED, "Walker2", 12).animated("walker", QUAD, TWO, 10, 5, 0.01f, "");
		// The fourth rectangle value, 4, is the expected absoluteHeight.
		s.node(OVERLAY, "Label", 13).overlay(new int[] {1, 2, 3, 4}, 0xFF00FF00, "stone.png", "Hi");
		s.node(MOBILE_INPUT, "Jump", 14).overlay(new int[] {5, 6, 7, 8}, 0, "", "").input(1, 32, "stone.png");
		s.node(PARTICLES, "Sparks", 15).particles(0.01f, 10, 20, 500, 12, "stone.png");
		s.node(PATH, "Route", 16).path(0.5f, true, 0, 0, 0, 1, 1, 1, 2, 0, 2);
		s.node(SOUND, "Beep", 17).sound("beep.wav", 0.5f, 2, 100, 200);
		s.node(SPRITE, "Sprite", 18).sprite(16, 8, "stone.png");
		s.node(PLAIN, "Group", 19);
		return w;
	}

	/**
	 * Recurses through every child, using each node's name as the failure message so the first
	 * node with another owner is named.
	 */
	private static void assertOwner(SceneNode n, SceneManager q)
	{
		assertSame(n.nodeName, q, n.owner);
		for (Object c : n.children) assertOwner((SceneNode) c, q);
	}

	@Test
	public void loadsEveryNodeKind()
	{
		Player p = Player.start("loaderKinds.ccb");
		SceneManager q = p.scene().renderQueue;
		assertOwner(p.scene().rootNode, q);

		CameraNode cam = (CameraNode) q.findNodeById(1);
		assertSame(cam, q.getCamera());
		assertEquals(1, cam.fov, 0);
		assertEquals(10, cam.target.z, 0);
		LightNode light = (LightNode) q.findNodeById(2);
		assertTrue(light.lightData.enabled);
		assertEquals(1, light.lightData.color.red, 0);
		assertEquals(-1, light.lightData.direction.y, 0);
		assertEquals(50, light.lightData.radius, 0);

		MeshNode floor = (MeshNode) q.findNodeById(3);
		assertTrue(floor.lit);
		assertFalse(((MeshNode) q.findNodeById(4)).lit);
		assertEquals(1, floor.transform.max.z, 0);
		MeshBuffer b = (MeshBuffer) floor.meshBuffers.buffers.get(0);
		assertArrayEquals(TWO, b.indices);
		assertEquals(-1, b.vertices[3].position.x, 0);
		assertEquals(1, b.vertices[3].texCoord.y, 0);
		assertEquals(1, b.bounds.max.x, 0);
		assertEquals(13, b.material.type);
		assertEquals("stone.png", b.material.material.name);
		assertTrue(q.findNodeById(5) instanceof SkyNode);
		WaterSceneNode water = (WaterSceneNode) q.findNodeById(6);
		assertEquals(0x80FF0000, water.waterColor);
		assertEquals(2, water.waveMovement.y, 0);
		assertEquals(4, water.waveHeight, 0);
		assertEquals(1, water.textureSizeLevel);
		assertEquals(-1, water.meshBuffers.bounds.min.x, 0);
		TerrainNode terrain = (TerrainNode) q.findNodeById(7);
		assertEquals(5, terrain.mesh.max.y, 0);
		assertSame(terrain, q.findNodeById(8).parent);
		BillboardNode board = (BillboardNode) q.findNodeById(9);
		assertEquals(3, board.height, 0);
		assertEquals(12, board.getMaterial(0).type);

		AnimatedMeshNode walker = (AnimatedMeshNode) q.findNodeById(10);
		SkeletalAnimator mesh = (SkeletalAnimator) walker.mesh;
		assertEquals(2, mesh.nodes.size());
		assertSame(mesh.nodes.get(1), ((AnimationNode) mesh.nodes.get(0)).children.get(0));
		assertEquals(10, mesh.findClip("rise").y, 0);
		assertEquals(9, walker.endFrame);
		assertEquals(0.01f, walker.frameStep, 0);
		assertEquals(1, walker.materials.size());
		assertSame(q.findNodeById(11), ((MaterialBinding) walker.meshLinks.get(0)).material);

		Overlay2D label = (Overlay2D) q.findNodeById(13);
		assertEquals(4, label.absoluteHeight);
		assertEquals(0xFF00FF00, label.backgroundColor);
		assertEquals("Hi", label.text);
		assertEquals("stone.png", label.texture.name);
		MobileInputOverlay jump = (MobileInputOverlay) q.findNodeById(14);
		assertEquals(32, jump.buttonIndex);
		assertEquals("stone.png", jump.cursorTexture.name);
		ParticleSystemNode sparks = (ParticleSystemNode) q.findNodeById(15);
		assertEquals(20, sparks.maxParticles);
		assertEquals(12, sparks.getMaterial(0).type);
		PathNode route = (PathNode) q.findNodeById(16);
		assertEquals(2, ((Vector3) route.points.get(2)).z, 0);
		assertTrue(route.looping);
		SoundElement beep = (SoundElement) q.findNodeById(17);
		assertEquals("beep.wav", beep.sound.name);
		assertEquals(200, beep.maxDelay);
		SpriteNode sprite = (SpriteNode) q.findNodeById(18);
		assertEquals(8, sprite.frameHeight);
		assertEquals("stone.png", sprite.settings.owner.name);
		assertEquals("Group", q.findNodeById(19).nodeName);
	}

	@Test
	public void firstFramesGiveSelectorsAndAnimateSkinnedMeshes()
	{
		Player p = Player.start("loaderKinds.ccb");
		SceneManager q = p.scene().renderQueue;
		assertNotNull(q.findNodeById(3).nodeLink);
		assertNotNull(q.findNodeById(8).nodeLink);
		assertNull(q.findNodeById(4).nodeLink);

		SkeletalAnimator mesh = (SkeletalAnimator) ((AnimatedMeshNode) q.findNodeById(10)).mesh;
		AnimationNode root = (AnimationNode) mesh.nodes.get(0);
		MaterialNode hand = (MaterialNode) q.findNodeById(11);
		// Both heights are read before the frames so that the frames can be shown to raise the
		// root and the hand.
		float y = root.position.y;
		float handY = hand.jointTransform.getTranslation().y;
		p.frames(5, 33);
		assertTrue(root.position.y > y);
		// The hand hangs on the joint "tip", one unit above the root.
		assertEquals(root.position.y + 1, hand.jointTransform.getTranslation().y, 0.001);
		assertTrue(hand.jointTransform.getTranslation().y > handY);
	}

	@Test
	public void skinnedMeshesAreSharedByName()
	{
		Player p = Player.start("loaderKinds.ccb");
		SceneContext first = p.scene();
		ObjectTemplate mesh = ((AnimatedMeshNode) first.renderQueue.findNodeById(10)).mesh;
		assertSame(mesh, ((AnimatedMeshNode) first.renderQueue.findNodeById(12)).mesh);
		// Reloading gives a new SceneContext, yet the skinned mesh must still be the same object,
		// so the sharing outlasts the scene.
		p.engine.reloadScene("Kinds");
		assertNotSame(first, p.scene());
		assertSame(mesh, ((AnimatedMeshNode) p.scene().renderQueue.findNodeById(10)).mesh);
	}

	@Test
	public void texturesAndSoundsComeFromTheirByteRanges() throws Exception
	{
		Player p = Player.start("loaderKinds.ccb");
		SceneManager q = p.scene().renderQueue;
		// These are the container's raw bytes; the texture's offset and size must select exactly
		// the PNG that was written.
		byte[] container = p.activity.getAssets().open("loaderKinds.ccb").readAllBytes();
		Texture t = q.findNodeById(3).getMaterial(0).material;
		assertArrayEquals(png(0xFF336699, 4), Arrays.copyOfRange(container, t.offset, t.offset + t.size));
		Sound s = ((SoundElement) q.findNodeById(17)).sound;
		assertTrue(s.loaded);
		// The loaded sound is read from a file, and that file must hold the WAV bytes unchanged.
		assertArrayEquals(wav(), Files.readAllBytes(s.file.toPath()));
	}

	@Test
	public void containerScriptsCallEachOther()
	{
		Player.start("loaderKinds.ccb");
		assertEquals(42, DynamicValue.getValue("loaderResult", false, null).toFloat(), 0);
	}
}
