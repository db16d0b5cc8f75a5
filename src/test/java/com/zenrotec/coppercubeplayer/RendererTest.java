package com.zenrotec.coppercubeplayer;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
// The player's own classes are instrumented so that Clock reads the clock the frames advance.
@Config(instrumentedPackages = "com.zenrotec.coppercubeplayer")
public class RendererTest
{
	static ContainerWriter rendererOverlay() throws IOException
	{
		ContainerWriter w = new ContainerWriter();
		w.texture("#metal_42", ContainerWriter.png(40, 20));
		w.scene("Start");
		return w;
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
}
