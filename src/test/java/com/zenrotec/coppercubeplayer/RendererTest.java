package com.zenrotec.coppercubeplayer;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class RendererTest
{
	static final float[] QUAD = {-10, 0, -10, 10, 0, -10, 10, 0, 10, -10, 0, 10};
	static final int[] TRIANGLES = {0, 1, 2, 0, 2, 3};

	/** A floor, water above it, a panel with a background, an image and text, seen from above. */
	static ContainerWriter rendererScene() throws IOException
	{
		ContainerWriter w = new ContainerWriter();
		w.texture("stone", ContainerWriter.png(0xFF808080, 8));
		w.texture("pic", ContainerWriter.png(0xFF808080, 50, 10));
		ContainerWriter.Scene s = w.scene("Pond");
		s.kind = 2;
		s.corners = new float[] {0, 10, -30, 0, 0, 0};
		s.node(ContainerWriter.MESH, "Floor", 1).mesh(false, 0, "stone", QUAD, TRIANGLES).position[1] = -1;
		s.node(ContainerWriter.WATER, "Water", 2).mesh(false, 0, "stone", QUAD, TRIANGLES)
				.water(0x80FFFFFF, 0x400000FF, new float[] {1, 1}, 0.5f, 0.5f);
		s.node(ContainerWriter.OVERLAY, "Panel", 3).overlay(new int[] {10, 20, 200, 100}, 0x80FF0000, "pic", "Hi");
		return w;
	}

	/** The other kinds that draw meshes, a lit floor under a main light, fog. */
	static ContainerWriter rendererKinds() throws IOException
	{
		ContainerWriter w = new ContainerWriter();
		w.texture("stone", ContainerWriter.png(0xFF808080, 8));
		ContainerWriter.Scene s = w.scene("Kinds");
		s.kind = 2;
		s.corners = new float[] {0, 10, -30, 0, 0, 0};
		s.fog = true;
		s.node(ContainerWriter.LIGHT, "Sun", 1).light(0xFFFFFF80, 100);
		s.node(ContainerWriter.SKY, "Sky", 2).mesh(false, 0, "stone", QUAD, TRIANGLES);
		s.node(ContainerWriter.BILLBOARD, "Tree", 3).billboard(2, 4, 13, "stone");
		s.node(ContainerWriter.PARTICLES, "Smoke", 4).particles(0.01f, 50, 20, 500, 12, "stone");
		s.node(ContainerWriter.ANIMATED, "Crate", 5).animated("crate", QUAD, TRIANGLES, 10, 2, 0.01f, "stone");
		s.node(ContainerWriter.MESH, "Floor", 6).mesh(false, 0, "stone", QUAD, TRIANGLES);
		return w;
	}

	static ContainerWriter rendererOverlay() throws IOException
	{
		ContainerWriter w = new ContainerWriter();
		w.texture("#metal_42", ContainerWriter.png(0xFF808080, 40, 20));
		w.scene("Start");
		return w;
	}

	static ContainerWriter rendererProfiled()
	{
		ContainerWriter w = new ContainerWriter();
		w.profiling = true;
		w.scene("Start");
		return w;
	}

	/** A sprite with a mesh under it. */
	static ContainerWriter rendererSprite() throws IOException
	{
		ContainerWriter w = new ContainerWriter();
		w.texture("stone", ContainerWriter.png(0xFF808080, 8));
		ContainerWriter.Scene s = w.scene("Sprite");
		s.kind = 2;
		s.corners = new float[] {0, 10, -30, 0, 0, 0};
		s.node(ContainerWriter.SPRITE, "Sprite", 1).sprite(8, 8, "stone")
				.child(ContainerWriter.MESH, "Floor", 2).mesh(false, 0, "stone", QUAD, TRIANGLES);
		return w;
	}

	/** Render mode 0: drawn only when the camera moves. */
	static ContainerWriter rendererStill() throws IOException
	{
		ContainerWriter w = rendererKinds();
		w.renderMode = 0;
		return w;
	}

	/** A frame that the engine doesn't draw leaves the screen as it was; a drawn one clears it first. */
	@Test
	public void onlyDrawnFramesClearTheScreen()
	{
		Player p = Player.start("rendererStill.ccb");
		p.frames(3, 33);
		assertTrue(p.renderer.clearPending);
		p.engine.update();
		p.frames(1, 33);
		assertFalse(p.renderer.clearPending);
	}

	static SceneNode node(Player p, int i)
	{
		return (SceneNode) p.scene().rootNode.children.get(i);
	}

	/** A buffer draws with its material's type, blended only for the transparent kinds. */
	@Test
	public void buffersDrawWithTheirMaterialType()
	{
		Player p = Player.start("rendererScene.ccb");
		node(p, 1).enabled = false;
		node(p, 2).enabled = false;
		MeshBuffer floor = (MeshBuffer) ((MeshNode) node(p, 0)).meshBuffers.buffers.get(0);
		int[][] typeBlend = {{0, 0}, {2, 0}, {5, 0}, {11, 0}, {12, 1}, {13, 1}, {14, 1}, {16, 1}};
		for (int[] t : typeBlend)
		{
			floor.material.type = t[0];
			p.frames(1, 33);
			assertEquals(t[0], p.renderer.materialType);
			assertEquals("type " + t[0], t[1] == 1, p.renderer.blend);
		}
		assertNotNull(floor.glBuffers);
		assertEquals(8, floor.material.material.getWidth());
	}

	/** Sky, billboard, particles and a skinned mesh draw their buffers, lit and fogged, without a fault. */
	@Test
	public void everyKindDrawsItsBuffers()
	{
		Player[] started = new Player[1];
		String printed = Player.printed(() ->
		{
			started[0] = Player.start("rendererKinds.ccb");
			((MeshBuffer) ((MeshNode) node(started[0], 5)).meshBuffers.buffers.get(0)).material.lit = true;
			started[0].frames(20, 33);
		});
		Player p = started[0];
		assertFalse(printed, printed.contains("problem rendering"));
		assertNotNull(((MeshBuffer) ((SkyNode) node(p, 1)).meshBuffers.buffers.get(0)).glBuffers);
		assertNotNull(((SkeletalAnimator) ((AnimatedMeshNode) node(p, 4)).mesh).meshes[0].glBuffers);
		assertNotNull(((MeshBuffer) ((MeshNode) node(p, 5)).meshBuffers.buffers.get(0)).glBuffers);
	}

	/**
	 * An overlay draws its background, image and text in pixels from the top left: the image
	 * stretched to the bounds or, keeping its aspect, as wide as them; the text at its own size.
	 */
	@Test
	public void overlayDrawsItsPartsInPixels()
	{
		Player p = Player.start("rendererScene.ccb");
		Overlay2D o = (Overlay2D) node(p, 2);
		float[] q = p.renderer.quad;
		// The text: one line of the 12 pixel font is 16 pixels high.
		assertEquals(10, q[0], 0);
		assertEquals(20, q[1], 0);
		assertTrue(q[4] > 10);
		assertEquals(36, q[13], 0);
		o.hasText = false;
		p.frames(1, 33);
		assertArrayEquals(new float[] {10, 20, 0, 0, 210, 20, 1, 0, 210, 120, 1, 1, 10, 120, 0, 1}, q, 0);
		o.keepAspect = true;
		p.frames(1, 33);
		assertEquals(50, o.texture.getWidth());
		assertEquals(210, q[4], 0);
		assertEquals(60, q[9], 0);
		o.texture = null;
		p.frames(1, 33);
		assertEquals(210, q[4], 0);
		assertEquals(120, q[9], 0);
	}

	/**
	 * The water gets a square render target of a power of two and its own material type, draws
	 * its reflection into the target, then itself blended with its program.
	 */
	@Test
	public void waterGetsItsRenderTargetAndMaterialType()
	{
		Player p = Player.start("rendererScene.ccb");
		node(p, 2).enabled = false;
		p.frames(2, 33);
		WaterSceneNode water = (WaterSceneNode) node(p, 1);
		assertEquals(256, water.reflectionTexture.getWidth());
		assertEquals(256, water.reflectionTexture.getHeight());
		assertTrue(water.material.type >= 100);
		assertEquals(water.material.type, p.renderer.materialType);
		assertTrue(p.renderer.blend);
		assertSame(water, p.renderer.getShader().callback);
		assertNull(p.renderer.getRenderTarget());
	}

	/** After a lost surface, textures, render targets and programs are made again as they are used. */
	@Test
	public void lostSurfaceMakesGlNamesAgain()
	{
		Player p = Player.start("rendererScene.ccb");
		WaterSceneNode water = (WaterSceneNode) node(p, 1);
		Overlay2D o = (Overlay2D) node(p, 2);
		Texture[] textures = {water.reflectionTexture, o.texture, o.textTexture};
		Shader shader = p.renderer.getShader();
		p.renderer.onSurfaceCreated(null, null);
		for (Texture t : textures)
			assertEquals(0, t.textureId);
		assertEquals(0, water.reflectionTexture.framebufferId);
		assertEquals(0, shader.programId);
		p.frames(1, 33);
		for (Texture t : textures)
			assertNotEquals(0, t.textureId);
		assertNotEquals(0, water.reflectionTexture.framebufferId);
		assertNotEquals(0, shader.programId);
	}

	/** With profiling on, the renderer prints the frames it drew each second, every 5 s. */
	@Test
	public void profilingPrintsTheFrameRate()
	{
		Player p = Player.start("rendererProfiled.ccb");
		Matcher fps = Pattern.compile("FPS: ([0-9.]+)").matcher(Player.printed(() -> p.frames(160, 33)));
		assertTrue(fps.find());
		assertEquals(30, Float.parseFloat(fps.group(1)), 1);
	}

	/**
	 * ccbCleanMemory frees the GL names of the scene's textures, which are loaded again at their
	 * next draw; called from another thread than the one that draws, at the next frame.
	 */
	@Test
	public void cleanMemoryFreesTheSceneTextures() throws Exception
	{
		Player p = Player.start("rendererScene.ccb");
		Texture stone = node(p, 0).getMaterial(0).material;
		int name = stone.textureId;
		assertNotEquals(0, name);
		Runnable clean = () -> ScriptingInterface.getScriptingInterface()
				.executeCode("ccbCleanMemory();", "clean");
		clean.run();
		assertEquals(0, stone.textureId);
		p.frames(1, 33);
		assertNotEquals(0, stone.textureId);
		assertNotEquals(name, stone.textureId);
		name = stone.textureId;
		Thread ui = new Thread(clean);
		ui.start();
		ui.join();
		assertEquals(name, stone.textureId);
		p.frames(1, 33);
		assertNotEquals(name, stone.textureId);
	}

	/**
	 * The overlay's image is decoded from the container when it is first drawn, and wherever
	 * updateFrameRate moves it, it is drawn at its size inside the screen.
	 */
	@Test
	public void overlayIsDecodedAndDrawnInsideTheScreen()
	{
		Player p = Player.start("rendererOverlay.ccb");
		Texture overlay = p.renderer.overlay;
		assertEquals(40, overlay.getWidth());
		assertEquals(20, overlay.getHeight());
		float[] q = p.renderer.quad;
		for (int i = 0; i < 60; i++)
		{
			p.frames(1, 1100);
			assertEquals(40, q[4] - q[0], 0);
			assertEquals(20, q[13] - q[1], 0);
			assertTrue(q[0] >= 0 && q[1] >= 0 && q[4] <= Player.WIDTH && q[9] <= Player.HEIGHT);
		}
	}

	/** A sprite's children are drawn. */
	@Test
	public void spriteChildrenAreDrawn()
	{
		Player p = Player.start("rendererSprite.ccb");
		MeshNode floor = (MeshNode) p.scene().renderQueue.findNodeById(2);
		assertNotNull(((MeshBuffer) floor.meshBuffers.buffers.get(0)).glBuffers);
	}

	/** A bottom-aligned billboard stands upright on its node, the image's top (v 0) at its top. */
	@Test
	public void bottomAlignedBillboardStandsOnItsNode() throws Exception
	{
		Player p = Player.start("rendererKinds.ccb");
		BillboardNode tree = (BillboardNode) node(p, 2);
		tree.bottomAligned = true;
		p.frames(1, 33);
		java.lang.reflect.Field f = BillboardNode.class.getDeclaredField("meshBuffer");
		f.setAccessible(true);
		for (Vertex v : ((MeshBuffer) f.get(tree)).vertices)
			assertEquals(v.texCoord.y == 0 ? 4 : 0, v.position.y, 1e-4);
	}

	/** Wrapped text whose last character is a carriage return ends with an empty line. */
	@Test
	public void wrappedTextMayEndWithACarriageReturn()
	{
		Player p = Player.start("rendererScene.ccb");
		Overlay2D o = (Overlay2D) node(p, 2);
		o.textMode = 2;
		o.text = "Hi\r";
		p.frames(1, 33);
		assertEquals(31, o.textTexture.height);
	}
}
