package com.zenrotec.coppercubeplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GLES 2 renderer: the surface's callbacks clear the frame with the scene's background colour
 * and let the engine render it through the drawing methods below. Matrices are in row-vector form,
 * so toArray hands them to GL as they are; the projection is in projectionMatrix and the view in
 * viewMatrix (see Camera.render).
 */
public final class GlRenderer extends Renderer implements GLSurfaceView.Renderer
{
	/**
	 * The materials' program. uType is RenderState.type: 2 to 5 multiply texture 1 by texture 2 on
	 * the second coordinates (3 adds it, 4 and 5 double and quadruple it), 11 and 16 by texture 2
	 * mapped from the view normal. Vertex colours come at a quarter (Vertex.create, particles).
	 */
	private static final String MESH_VS = ""
		+ "uniform mat4 worldviewproj;\n"
		+ "uniform mat4 uModel;\n"
		+ "uniform mat4 uView;\n"
		+ "uniform mediump int uType;\n"
		+ "uniform bool uLighting;\n"
		+ "uniform vec3 uAmbient;\n"
		+ "uniform vec4 uLights[9];\n" // xyz position and w 1, or xyz towards the light and w 0
		+ "uniform vec4 uLightColors[9];\n" // rgb and a the radius
		+ "uniform int uLightCount;\n"
		+ "uniform mediump vec4 uFog;\n" // rgb and a the density, 0 without fog
		+ "attribute vec4 vPosition;\n"
		+ "attribute vec3 vNormal;\n"
		+ "attribute vec4 vColor;\n"
		+ "attribute vec2 vTexCoord;\n"
		+ "attribute vec2 vTexCoord2;\n"
		+ "varying vec4 color;\n"
		+ "varying vec2 uv;\n"
		+ "varying vec2 uv2;\n"
		+ "varying float fog;\n"
		+ "void main()\n"
		+ "{\n"
		+ "	gl_Position = worldviewproj * vPosition;\n"
		+ "	vec4 world = uModel * vPosition;\n"
		+ "	vec3 n = normalize((uModel * vec4(vNormal, 0.0)).xyz);\n"
		+ "	color = vec4(min(vColor.rgb * 4.0, 1.0), vColor.a);\n"
		+ "	if (uLighting)\n"
		+ "	{\n"
		+ "		vec3 light = uAmbient;\n"
		+ "		for (int i = 0; i < 9; i++)\n"
		+ "		{\n"
		+ "			if (i >= uLightCount) break;\n"
		+ "			vec3 d = uLights[i].xyz - world.xyz * uLights[i].w;\n"
		+ "			float a = uLights[i].w == 0.0 ? 1.0 : clamp(1.0 - length(d) / uLightColors[i].a, 0.0, 1.0);\n"
		+ "			light += uLightColors[i].rgb * max(dot(n, normalize(d)), 0.0) * a;\n"
		+ "		}\n"
		+ "		color.rgb *= light;\n"
		+ "	}\n"
		+ "	uv = vTexCoord;\n"
		+ "	uv2 = (uType == 11 || uType == 16) ? normalize((uView * vec4(n, 0.0)).xyz).xy * 0.5 + 0.5 : vTexCoord2;\n"
		+ "	fog = exp(-uFog.a * length((uView * world).xyz));\n"
		+ "}\n";

	private static final String MESH_FS = ""
		+ "precision mediump float;\n"
		+ "uniform sampler2D texture1;\n"
		+ "uniform sampler2D texture2;\n"
		+ "uniform int uType;\n"
		+ "uniform vec4 uFog;\n"
		+ "varying vec4 color;\n"
		+ "varying vec2 uv;\n"
		+ "varying vec2 uv2;\n"
		+ "varying float fog;\n"
		+ "void main()\n"
		+ "{\n"
		+ "	vec4 c = texture2D(texture1, uv) * color;\n"
		+ "	vec3 l = texture2D(texture2, uv2).rgb;\n"
		+ "	if (uType == 3) c.rgb += l;\n"
		+ "	else if (uType == 2 || uType == 11 || uType == 16) c.rgb *= l;\n"
		+ "	else if (uType == 4 || uType == 5) c.rgb *= l * (uType == 4 ? 2.0 : 4.0);\n"
		+ "	gl_FragColor = vec4(mix(uFog.rgb, c.rgb, fog), c.a);\n"
		+ "}\n";

	/** The 2D program: vPosition holds x and y in pixels from the top left, then u and v. */
	private static final String FLAT_VS = ""
		+ "uniform vec2 uScreen;\n"
		+ "attribute vec4 vPosition;\n"
		+ "varying vec2 uv;\n"
		+ "void main()\n"
		+ "{\n"
		+ "	uv = vPosition.zw;\n"
		+ "	gl_Position = vec4(vPosition.x / uScreen.x * 2.0 - 1.0, 1.0 - vPosition.y / uScreen.y * 2.0, 0.0, 1.0);\n"
		+ "}\n";

	private static final String FLAT_FS = ""
		+ "precision mediump float;\n"
		+ "uniform sampler2D texture1;\n"
		+ "uniform vec4 uColor;\n"
		+ "varying vec2 uv;\n"
		+ "void main()\n"
		+ "{\n"
		+ "	gl_FragColor = texture2D(texture1, uv) * uColor;\n"
		+ "}\n";

	private DisplayEngineBase engine;
	private ResourceManager resources;
	private Shader shader;
	private Shader meshShader = new Shader();
	private Shader flatShader = new Shader();
	/** The material types that addMaterialType made, type 100 first. */
	private ArrayList<Shader> shaders = new ArrayList<Shader>();
	/** Textures made here (loadImage, createRenderTarget and the white one), to make again after a lost surface. */
	private ArrayList<Texture> images = new ArrayList<Texture>();
	/** Drawn where a material has no texture. */
	private Texture white = new Texture();
	/** The render target, null for the screen. */
	private Texture target;

	/**
	 * The screen is cleared with the background colour at a frame's first drawing, so a frame that
	 * the engine doesn't draw (render modes 0 and 1) keeps showing the last one.
	 */
	boolean clearPending;

	/** The material type drawing now, and whether it blends. */
	int materialType;
	boolean blend;
	/** The last 2D rectangle: x and y in pixels, u and v, for each corner from the top left, clockwise. */
	final float[] quad = new float[16];
	private FloatBuffer quadBuffer = floats(16);
	/** Counts the frames while Settings.profiling is on. */
	private FpsCounter fpsCounter = new FpsCounter();
	/** The thread that draws the frames, and whether flush waits for it. */
	private volatile Thread glThread;
	private volatile boolean flushPending;

	public GlRenderer(DisplayEngineBase _engine, ResourceManager _resources)
	{
		super();
		engine = _engine;
		resources = _resources;
		backgroundColor = Settings.clearColor;
		meshShader.vertexSource = MESH_VS;
		meshShader.fragmentSource = MESH_FS;
		flatShader.vertexSource = FLAT_VS;
		flatShader.fragmentSource = FLAT_FS;
		white.image = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		white.image.eraseColor(0xFFFFFFFF);
		images.add(white);
	}

	/**
	 * A new context: the GL names made before are gone, and are made again when they are next
	 * needed.
	 */
	public final void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		meshShader.programId = 0;
		flatShader.programId = 0;
		for (Shader s : shaders)
			s.programId = 0;
		for (int i = 0; i < resources.getCount(); i++)
			resources.getTexture(i).textureId = 0;
		for (Texture t : images)
		{
			t.textureId = 0;
			t.framebufferId = 0;
		}
		target = null;
		GLES20.glDepthFunc(GLES20.GL_LEQUAL);
		// Triangles are clockwise on screen, as the billboards and particles build them.
		GLES20.glFrontFace(GLES20.GL_CW);
	}

	public final void onSurfaceChanged(GL10 gl, int w, int h)
	{
		GLES20.glViewport(0, 0, w, h);
		setSize(w, h);
	}

	public final void onDrawFrame(GL10 gl)
	{
		glThread = Thread.currentThread();
		if (flushPending)
			flush();
		if (Settings.profiling)
			fpsCounter.countFrame();
		setRenderTarget(null, false, false, backgroundColor);
		clearPending = true;
		engine.renderFrame();
	}

	/**
	 * Frees the GL textures of the container's textures, which are loaded again at their next
	 * draw. Called from another thread than the one that draws, it frees them at the next frame.
	 */
	@Override
	public void flush()
	{
		flushPending = Thread.currentThread() != glThread;
		if (flushPending)
			return;
		for (int i = 0; i < resources.getCount(); i++)
		{
			Texture t = resources.getTexture(i);
			if (t.textureId != 0)
				GLES20.glDeleteTextures(1, new int[] {t.textureId}, 0);
			t.textureId = 0;
		}
	}

	/**
	 * The program of the material that draws now.
	 */
	public final Shader getShader()
	{
		return shader;
	}

	/**
	 * Sets the material: its program, textures, blending, depth, culling and lighting, with the
	 * lights, ambient colour and fog.
	 */
	@Override
	public void setMaterial(RenderState m)
	{
		materialType = m.type;
		use(m.type >= 100 ? shaders.get(m.type - 100) : meshShader);
		bind(0, m.material);
		bind(1, m.backMaterial);
		setBlend(m.isTransparent() || m.type >= 100, m.type == 12 ? GLES20.GL_ONE : GLES20.GL_SRC_ALPHA,
				m.type == 12 ? GLES20.GL_ONE : GLES20.GL_ONE_MINUS_SRC_ALPHA);
		enable(GLES20.GL_DEPTH_TEST, m.zBuffer);
		// addMaterialType's material types blend, but draw with the opaque meshes, so they write depth.
		GLES20.glDepthMask(m.zBuffer && !m.isTransparent());
		enable(GLES20.GL_CULL_FACE, m.backfaceCulling);
		GLES20.glUniform1i(loc("uLighting"), m.lit ? 1 : 0);
		GLES20.glUniform3f(loc("uAmbient"), ambientColor.red, ambientColor.green, ambientColor.blue);
		GLES20.glUniform4f(loc("uFog"), fogColor.red, fogColor.green, fogColor.blue, fogEnabled ? fogDensity : 0);
		// The main light, then the others.
		float[] positions = new float[36];
		float[] colors = new float[36];
		int n = 0;
		ArrayList all = new ArrayList();
		if (mainLight != null)
			all.add(mainLight);
		if (lights != null)
			all.addAll(lights);
		for (Object o : all)
		{
			AnimKey k = (AnimKey) o;
			boolean directional = (k == mainLight) && (k.direction != null);
			Vector3 p = directional ? k.direction.scaled(-1) : k.position;
			positions[n * 4] = p.x;
			positions[n * 4 + 1] = p.y;
			positions[n * 4 + 2] = p.z;
			positions[n * 4 + 3] = directional ? 0 : 1;
			colors[n * 4] = k.color.red;
			colors[n * 4 + 1] = k.color.green;
			colors[n * 4 + 2] = k.color.blue;
			colors[n * 4 + 3] = k.radius;
			n++;
		}
		GLES20.glUniform4fv(loc("uLights"), 9, positions, 0);
		GLES20.glUniform4fv(loc("uLightColors"), 9, colors, 0);
		GLES20.glUniform1i(loc("uLightCount"), n);
	}

	@Override
	public void drawBuffer(MeshBuffer buffer)
	{
		draw(buffer, buffer.indices.length);
	}

	@Override
	public void drawBuffer(MeshBuffer buffer, int indexCount)
	{
		draw(buffer, indexCount);
	}

	/**
	 * Draws every buffer of the mesh with its own material.
	 */
	@Override
	public void drawMesh(Mesh mesh)
	{
		for (int i = 0; i < mesh.buffers.size(); i++)
		{
			MeshBuffer mb = (MeshBuffer) mesh.buffers.get(i);
			setMaterial(mb.material);
			drawBuffer(mb);
		}
	}

	/**
	 * Draws the first count indices of the buffer with the material set last. Its NIO buffers are
	 * made when it is new or has grown, its indices filled again when indicesChanged is set and its
	 * vertices when verticesChanged is (markDirty).
	 */
	private void draw(MeshBuffer mb, int count)
	{
		if (shader.programId == 0 || mb.vertices == null || mb.indices == null)
			return;
		int n = mb.vertices.length;
		MeshBuffers b = mb.glBuffers;
		if (b == null || b.vertexBuffer.capacity() < n * 3 || b.indexBuffer.capacity() < mb.indices.length)
		{
			b = new MeshBuffers();
			b.vertexBuffer = floats(n * 3);
			b.normalBuffer = floats(n * 3);
			b.colorBuffer = floats(n * 4);
			b.texCoordBuffer = floats(n * 2);
			b.texCoord2Buffer = floats(n * 2);
			b.indexBuffer = ByteBuffer.allocateDirect(mb.indices.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
			mb.glBuffers = b;
			mb.indicesChanged = true;
		}
		if (mb.indicesChanged)
		{
			b.indexBuffer.clear();
			for (int i : mb.indices)
				b.indexBuffer.put((short) i);
			mb.verticesChanged = true;
		}
		if (mb.verticesChanged)
		{
			b.vertexBuffer.clear();
			b.normalBuffer.clear();
			b.colorBuffer.clear();
			b.texCoordBuffer.clear();
			b.texCoord2Buffer.clear();
			for (Vertex v : mb.vertices)
			{
				b.vertexBuffer.put(v.position.x).put(v.position.y).put(v.position.z);
				b.normalBuffer.put(v.normal.x).put(v.normal.y).put(v.normal.z);
				Color4 c = ColorUtils.toComponents(v.color);
				b.colorBuffer.put(c.red).put(c.green).put(c.blue).put(c.alpha);
				b.texCoordBuffer.put(v.texCoord.x).put(v.texCoord.y);
				b.texCoord2Buffer.put(v.texCoord2.x).put(v.texCoord2.y);
			}
		}
		mb.indicesChanged = false;
		mb.verticesChanged = false;
		attrib("vPosition", 3, b.vertexBuffer);
		attrib("vNormal", 3, b.normalBuffer);
		attrib("vColor", 4, b.colorBuffer);
		attrib("vTexCoord", 2, b.texCoordBuffer);
		attrib("vTexCoord2", 2, b.texCoord2Buffer);
		Matrix4 mvp = projectionMatrix.multiply(viewMatrix).multiply(modelMatrix);
		GLES20.glUniformMatrix4fv(loc("worldviewproj"), 1, false, mvp.toArray(), 0);
		GLES20.glUniformMatrix4fv(loc("uModel"), 1, false, modelMatrix.toArray(), 0);
		GLES20.glUniformMatrix4fv(loc("uView"), 1, false, viewMatrix.toArray(), 0);
		GLES20.glUniform1i(loc("uType"), materialType);
		if (shader.callback != null)
			shader.callback.render2(this);
		b.indexBuffer.position(0);
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, count, GLES20.GL_UNSIGNED_SHORT, b.indexBuffer);
		disableAttribs();
	}

	/**
	 * Makes a material type from GLSL: its program has the attributes vPosition and vNormal, the
	 * uniform worldviewproj and the samplers texture1 and texture2; callback gives its other
	 * uniforms. -1 when it doesn't build.
	 */
	@Override
	public int addMaterialType(String vertexShader, String fragmentShader, Renderable callback)
	{
		Shader s = new Shader();
		s.vertexSource = vertexShader;
		s.fragmentSource = fragmentShader;
		s.callback = callback;
		if (!build(s))
			return -1;
		shaders.add(s);
		return 99 + shaders.size();
	}

	/**
	 * A render target of w by h pixels with a depth buffer, null when GL can't make one.
	 */
	@Override
	public Texture createRenderTarget(int w, int h)
	{
		Texture t = new Texture();
		t.width = w;
		t.height = h;
		images.add(t);
		return makeTarget(t) ? t : null;
	}

	@Override
	public Texture getRenderTarget()
	{
		return target;
	}

	/**
	 * Draws into t from now on (the screen when it is null) and clears it as asked with the colour
	 * argb. False when t can't be made again after a lost surface.
	 */
	@Override
	public Boolean setRenderTarget(Texture t, Boolean clearColor, Boolean clearDepth, int argb)
	{
		if (t != null && t.framebufferId == 0 && !makeTarget(t))
			return false;
		target = t;
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, t == null ? 0 : t.framebufferId);
		GLES20.glViewport(0, 0, t == null ? width : t.width, t == null ? height : t.height);
		Color4 c = ColorUtils.toComponents(argb);
		GLES20.glClearColor(c.red, c.green, c.blue, c.alpha);
		GLES20.glDepthMask(true);
		GLES20.glClear((clearColor ? GLES20.GL_COLOR_BUFFER_BIT : 0) | (clearDepth ? GLES20.GL_DEPTH_BUFFER_BIT : 0));
		return true;
	}

	private boolean makeTarget(Texture t)
	{
		int[] id = new int[1];
		GLES20.glGenTextures(1, id, 0);
		t.textureId = id[0];
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, t.textureId);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, t.width, t.height, 0, GLES20.GL_RGBA,
				GLES20.GL_UNSIGNED_BYTE, null);
		// The water reads it at -v, so it repeats.
		params(GLES20.GL_LINEAR, GLES20.GL_REPEAT);
		GLES20.glGenRenderbuffers(1, id, 0);
		int depth = id[0];
		GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, depth);
		GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, t.width, t.height);
		GLES20.glGenFramebuffers(1, id, 0);
		t.framebufferId = id[0];
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, t.framebufferId);
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D,
				t.textureId, 0);
		GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER,
				depth);
		boolean ok = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) == GLES20.GL_FRAMEBUFFER_COMPLETE;
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, target == null ? 0 : target.framebufferId);
		return ok;
	}

	/**
	 * A texture of the bitmap's pixels, kept to upload again after a lost surface.
	 */
	@Override
	public Texture loadImage(Bitmap image)
	{
		Texture t = new Texture();
		t.image = image.copy(Bitmap.Config.ARGB_8888, false);
		t.width = image.getWidth();
		t.height = image.getHeight();
		images.add(t);
		load(t);
		return t;
	}

	@Override
	public void unloadImage(Texture t)
	{
		if (t == null)
			return;
		GLES20.glDeleteTextures(1, new int[] {t.textureId}, 0);
		t.textureId = 0;
		t.image = null;
		images.remove(t);
	}

	/**
	 * Loads the texture if it isn't yet; false when it can't be drawn.
	 */
	@Override
	public boolean loadTexture(Texture t)
	{
		return load(t);
	}

	/**
	 * Uploads t when it has no GL texture: a kept bitmap as it is, a scene texture from its image
	 * bytes in the container, scaled to powers of two to repeat and have mipmaps. A scene texture
	 * takes its image's width and height. Render targets are made again by setRenderTarget.
	 */
	private boolean load(Texture t)
	{
		if (t == null)
			return false;
		if (t.textureId == 0 && t.image != null)
			upload(t, t.image, false);
		else if (t.textureId == 0 && t.size > 0 && !t.loadFailed)
		{
			Bitmap b = null;
			try
			{
				DataInputStream in = new DataInputStream(
						CopperCubePlayerActivity.instance.getAssets().open(Settings.defaultFile));
				byte[] bytes = new byte[t.size];
				long left = t.offset;
				for (long s; left > 0 && (s = in.skip(left)) > 0; )
					left -= s;
				in.readFully(bytes);
				in.close();
				b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			}
			catch (IOException e)
			{
			}
			if (b == null)
			{
				System.out.println("Could not load texture " + t.name);
				t.loadFailed = true;
				return false;
			}
			t.width = b.getWidth();
			t.height = b.getHeight();
			Bitmap pot = Bitmap.createScaledBitmap(b, nextPowerOfTwo(t.width), nextPowerOfTwo(t.height), true);
			upload(t, pot, true);
			pot.recycle();
			b.recycle();
		}
		return t.textureId != 0;
	}

	private void upload(Texture t, Bitmap b, boolean mipmaps)
	{
		int[] id = new int[1];
		GLES20.glGenTextures(1, id, 0);
		t.textureId = id[0];
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, t.textureId);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, b, 0);
		if (mipmaps)
			GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
		params(mipmaps ? GLES20.GL_LINEAR_MIPMAP_LINEAR : GLES20.GL_LINEAR,
				mipmaps ? GLES20.GL_REPEAT : GLES20.GL_CLAMP_TO_EDGE);
	}

	private static void params(int min, int wrap)
	{
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, min);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrap);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrap);
	}

	/** Binds t, or the white texture when t can't be drawn, to the texture unit. */
	private void bind(int unit, Texture t)
	{
		// An upload binds on the active unit, so the unit is chosen first.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
		if (!load(t))
			t = white;
		load(t);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, t.textureId);
	}

	/** A filled rectangle in pixels from the top left. */
	@Override
	public void drawQuad(float x1, float y1, float x2, float y2, int color)
	{
		draw2D(x1, y1, x2, y2, null, color, true);
	}

	/** The texture on a rectangle, tinted with color. */
	@Override
	public void drawImage(float x1, float y1, float x2, float y2, Texture tex, int color)
	{
		draw2D(x1, y1, x2, y2, tex, color, true);
	}

	/** The texture stretched on a rectangle, blended by its alpha when usetexs is set. */
	@Override
	public void drawImageEx(float x, float y, float angle, float r, Texture tex, boolean usetexs, Shader shader, float sx, float sy)
	{
		draw2D(x, y, angle, r, tex, 0xFFFFFFFF, usetexs);
	}

	/** Draws the overlay where updateFrameRate placed it. */
	@Override
	public void onFrame()
	{
		if (load(overlay))
			draw2D(overlayX, overlayY, overlay.width * Settings.scale, overlay.height * Settings.scale, overlay,
					0xFFFFFFFF, true);
	}

	private void draw2D(float x, float y, float w, float h, Texture tex, int color, boolean alpha)
	{
		float[] q = {x, y, 0, 0, x + w, y, 1, 0, x + w, y + h, 1, 1, x, y + h, 0, 1};
		System.arraycopy(q, 0, quad, 0, 16);
		use(flatShader);
		if (shader.programId == 0)
			return;
		bind(0, tex);
		setBlend(alpha, GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		enable(GLES20.GL_DEPTH_TEST, false);
		enable(GLES20.GL_CULL_FACE, false);
		Color4 c = ColorUtils.toComponents(color);
		GLES20.glUniform4f(loc("uColor"), c.red, c.green, c.blue, c.alpha);
		GLES20.glUniform2f(loc("uScreen"), width, height);
		quadBuffer.clear();
		quadBuffer.put(quad).position(0);
		attrib("vPosition", 4, quadBuffer);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
		disableAttribs();
	}

	/** Builds the program from its sources when it has none yet; false when it doesn't build. */
	private boolean build(Shader s)
	{
		if (s.programId == 0)
		{
			int p = GLES20.glCreateProgram();
			GLES20.glAttachShader(p, compile(GLES20.GL_VERTEX_SHADER, s.vertexSource));
			GLES20.glAttachShader(p, compile(GLES20.GL_FRAGMENT_SHADER, s.fragmentSource));
			GLES20.glLinkProgram(p);
			int[] ok = new int[1];
			GLES20.glGetProgramiv(p, GLES20.GL_LINK_STATUS, ok, 0);
			if (ok[0] == 0)
			{
				System.out.println("Could not link a program: " + GLES20.glGetProgramInfoLog(p));
				GLES20.glDeleteProgram(p);
				p = 0;
			}
			s.programId = p;
		}
		return s.programId != 0;
	}

	private static int compile(int type, String source)
	{
		int s = GLES20.glCreateShader(type);
		GLES20.glShaderSource(s, source);
		GLES20.glCompileShader(s);
		int[] ok = new int[1];
		GLES20.glGetShaderiv(s, GLES20.GL_COMPILE_STATUS, ok, 0);
		if (ok[0] == 0)
			System.out.println("Could not compile a shader: " + GLES20.glGetShaderInfoLog(s));
		return s;
	}

	/** Binds the program, building it when needed, with texture1 on unit 0 and texture2 on 1. */
	private void use(Shader s)
	{
		if (clearPending && (target == null))
		{
			clearPending = false;
			setRenderTarget(null, true, true, backgroundColor);
		}
		build(s);
		shader = s;
		GLES20.glUseProgram(s.programId);
		GLES20.glUniform1i(loc("texture1"), 0);
		GLES20.glUniform1i(loc("texture2"), 1);
	}

	private int loc(String name)
	{
		return GLES20.glGetUniformLocation(shader.programId, name);
	}

	private void attrib(String name, int size, Buffer b)
	{
		int a = GLES20.glGetAttribLocation(shader.programId, name);
		if (a < 0)
			return;
		b.position(0);
		GLES20.glVertexAttribPointer(a, size, GLES20.GL_FLOAT, false, 0, b);
		GLES20.glEnableVertexAttribArray(a);
	}

	/** Leaves no attribute array pointing at a buffer that the next draw may not cover. */
	private static void disableAttribs()
	{
		for (int i = 0; i < 8; i++)
			GLES20.glDisableVertexAttribArray(i);
	}

	private void setBlend(boolean on, int src, int dst)
	{
		blend = on;
		enable(GLES20.GL_BLEND, on);
		GLES20.glBlendFunc(src, dst);
	}

	private static void enable(int cap, boolean on)
	{
		if (on)
			GLES20.glEnable(cap);
		else
			GLES20.glDisable(cap);
	}

	private static FloatBuffer floats(int n)
	{
		return ByteBuffer.allocateDirect(n * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}
}
