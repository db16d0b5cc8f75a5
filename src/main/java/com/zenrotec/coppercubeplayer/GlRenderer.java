package com.zenrotec.coppercubeplayer;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GLES 2 renderer: the surface's callbacks clear the frame with the scene's background colour
 * and let the engine render it through the drawing methods below.
 */
public final class GlRenderer extends Renderer implements GLSurfaceView.Renderer
{
	private DisplayEngineBase engine;
	private ResourceManager resources;
	private Shader shader;

	public GlRenderer(DisplayEngineBase _engine, ResourceManager _resources)
	{
		super();
		engine = _engine;
		resources = _resources;
		flags = Settings.clearColor;
	}

	public final void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		GLES20.glDepthFunc(GLES20.GL_LEQUAL);
	}

	public final void onSurfaceChanged(GL10 gl, int w, int h)
	{
		GLES20.glViewport(0, 0, w, h);
		setSize(w, h);
	}

	public final void onDrawFrame(GL10 gl)
	{
		Color4 c = ColorUtils.toComponents(flags);
		GLES20.glClearColor(c.red, c.green, c.blue, c.alpha);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		engine.renderFrame();
	}

	/**
	 * The program of the material that draws now.
	 */
	public final Shader getShader()
	{
		return shader;
	}
}
