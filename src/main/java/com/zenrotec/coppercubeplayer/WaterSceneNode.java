/*
 * Draws a planar water surface. The scene is rendered from a camera mirrored about the water
 * height into an off-screen texture, and the mesh is then drawn with a shader that samples it,
 * shifted by a scrolling normal texture. updateNode picks the passes each frame: pass 6 refreshes
 * the reflection, pass 5 draws the water, and pass 4 draws a tint or a preview. The isRendering
 * flag keeps the water out of its own reflection.
 */
package com.zenrotec.coppercubeplayer;

import android.opengl.GLES20;

public final class WaterSceneNode extends MeshNode implements Drawable, Renderable
{
	/**
	 * Packed ARGB int; render2 splits it into the mWaterColor uniform, using the top byte as
	 * alpha.
	 */
	public int waterColor;
	public boolean showPreview;
	/**
	 * Levels 0, 1 and 2 divide the screen size by 2, 3 and 4; any other value gives 512 by 512,
	 * before the power-of-two and square rounding in render.
	 */
	public int textureSizeLevel = 0;
	public Vector2 waveMovement = new Vector2(1, 1);
	/**
	 * Uploaded as mWaveLength after multiplying by 100; larger values stretch the wave texture
	 * over more world units.
	 */
	public double waveLength = 0.5;
	public double waveHeight = 0.5;
	/**
	 * Set in pass 6 and applied as the projection by draw.
	 */
	public Matrix4 reflectionMatrix;
	public int underwaterColor;
	public Texture reflectionTexture = null;
	
	public boolean underwaterOverlay = true;
	
	/**
	 * The vertex shader leaves clip-space values undivided so the fragment shader can divide by w:
	 * 0.5 * (x + w) / w maps x/w from -1..1 to 0..1, so x/w = 0 gives 0.5.
	 */
	protected final String vertexShader = ""
		+"#ifdef GL_ES\t\t\t\t\t\t\t\t\t\t\t\t\n"
		+"precision highp float;\t\t\t\t\t\t\t\t\t\t\n"
		+"#endif\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n"
		+"uniform mat4 worldviewproj;\t\t\t\t\t\t\t\t\n" //
		+"uniform float mWaveLength;\t\t\t\t\t\t\t\t\t\n" //wave texture length
		+"uniform vec2 mWaveMovement;\t\t\t\t\t\t\t\t\n" // wave movement
		+"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n"
		+"attribute vec4 vPosition;\t\t\t\t\t\t\t\t\t\n" // vertex position
		+"attribute vec4 vNormal;\t\t\t\t\t\t\t\t\t\n" // vertex normal
		+"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n"
		+"varying vec2 WavesTexCoord;\t\t\t\t\t\t\t\t\n" // wave texture coords
		+"varying vec3 TexCoord;\t\t\t\t\t\t\t\t\t\t\n" // texture coords
		+"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n"
		+"void main()\t\t\t\t\t\t\t\t\t\t\t\t\n"
		+"{\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n"
		+"\tvec4 pos = worldviewproj * vPosition;\t\t\t\t\t\n"
		+"    gl_Position = pos;\t\t\t\t\t\t\t\t\t\t\n"
		+"\tWavesTexCoord = (vPosition.xz / mWaveLength) + mWaveMovement;\t\n"
		+"\tTexCoord.x = 0.5 * (pos.w + pos.x);\t\t\t\t\t\t\n"
		+"\tTexCoord.y = 0.5 * (pos.w + pos.y);\t\t\t\t\t\t\n"
		+"\tTexCoord.z = pos.w;\t\t\t\t\t\t\t\t\t\t\n"
		+"}\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n";                          
	
	/**
	 * The normal texture's red and green channels minus 0.5, scaled by mWaveHeight, offset the
	 * projected lookup, which is clamped to 0..1 and sampled with y negated. The output alpha is
	 * replaced by the water colour's alpha.
	 */
	protected final String fragmentShader = ""
		+"#ifdef GL_ES\t\t\t\t\t\t\t\t\t\t\t\t\n"
		+"precision highp float;\t\t\t\t\t\t\t\t\t\t\n"
		+"#endif\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n"
		+"uniform sampler2D texture1;\t\t\t\t\t\t\t\t\n" //rtt 1					
		+"uniform sampler2D texture2;\t\t\t\t\t\t\t\t\n" //normal texture
		+"uniform float\t\tmWaveHeight;\t\t\t\t\t\t\t\n" //wave height
		+"uniform vec4\t\tmWaterColor;\t\t\t\t\t\t\t\n" //water color and transparency
		+"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n"
		+"varying vec2 WavesTexCoord;\t\t\t\t\t\t\t\t\n"
		+"varying vec3 TexCoord;\t\t\t\t\t\t\t\t\t\t\n"
		+"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n"
		+"void main()\t\t\t\t\t\t\t\t\t\t\t\t\n"
		+"{\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n"
		+"\tvec4 normalClr = texture2D(texture2, WavesTexCoord.xy);\t\n"
		+"\tvec2 waveMovement = mWaveHeight * (normalClr.xy - 0.5);\t\n"
		+"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n"
		+"\tvec2 projTexCoord = clamp((TexCoord.xy / TexCoord.z) + waveMovement, 0.0, 1.0);\t\t\n"
		+"\tvec4 reflectiveColor = texture2D(texture1, vec2(projTexCoord.x, -projTexCoord.y) );\t\n"
		+"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n"
		+"\tgl_FragColor = mWaterColor * reflectiveColor;\t\t\t\n"
		+"\tgl_FragColor.a = mWaterColor.a;\t\t\t\t\t\t\t\n" //alpha blending
		+"}\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t";                          

	public WaterSceneNode() 
	{
		super();
		
		material.lit = false;
		material.type = -1; // -1 until the shader has been created
		material.backfaceCulling = false;
	}
	
	@Override
	public final SceneNode createClone(SceneNode parent, int loadingVersion, int newNodeId)
	{
		WaterSceneNode cloned = new WaterSceneNode();
		this.cloneInto(cloned, parent, loadingVersion, newNodeId);
		
		// The clone shares the same mesh object, while the transform gets its own copy.
		cloned.meshBuffers = this.meshBuffers;
		cloned.transparent = this.transparent;
		
		if (this.transform != null)
			cloned.transform = this.transform.copy();
			
		return cloned;
	}
	
	/**
	 * Zero means no reflection refresh has been queued yet; updateNode reads this to throttle pass
	 * 6.
	 */
	public int lastRenderTime = 0;
	public Matrix4 lastSceneMatrix = new Matrix4();
	/**
	 * True while pass 6 renders the scene into the reflection texture, so this node does not draw
	 * itself in pass 5 or pass 4 during that time.
	 */
	public boolean isRendering = false;
	public RenderState material = new RenderState();
	
	@Override
	public final void render(Renderer r)
	{
		Camera cam = this.owner.getCamera();
		if (cam != null && meshBuffers != null) 
		{
			// check if we should clip
			FrustumPlanes f = this.owner.getClipArea();
			if (f != null && this.owner.getCurrentPass() != 4 && !f.intersectsBox(getWorldBounds()))
				return;
			
			if (this.owner.getCurrentPass() == 5)
			{
				// Skips drawing until pass 6 has created both the shader and the texture, and also
				// while the reflection is being rendered.
				if (material.type == -1 || reflectionTexture == null || isRendering == true)
					return;
				
				// render the water mesh with the reflection texture
				r.applyModel(worldTransform);
				
				Mesh m = meshBuffers;
				if (m != null) 
				{
					transform = m.bounds;
					
					material.material = reflectionTexture;
					// Every buffer is drawn with the reflection texture, plus the first buffer's
					// own texture as backMaterial.
					if (m.buffers != null && m.buffers.size() > 0) 
					{
						MeshBuffer mb0 = (MeshBuffer) m.buffers.get(0);
						material.backMaterial = mb0.material.material;
					}
					
					for (int i = 0; i < m.buffers.size(); i++) 
					{
						MeshBuffer mb = (MeshBuffer) m.buffers.get(i);
						if (mb != null) 
						{
							r.setMaterial(material);
							r.drawBuffer(mb);
						}
					}
				}
			} 
			else 
			if (this.owner.getCurrentPass() == 6)
			{
				// initialize only when current reflection need to be updated
				boolean initialized = false;
				
				// Setup runs only once. The flag is set before the render target is requested, so
				// a failed request leaves initialized false and every later pass 6 returns early.
				if (reflectionInitialized)
				{
					initialized = reflectionTexture != null;
				}
				else
				if (!reflectionInitialized)
				{
					reflectionInitialized = true;
					
					if (r != null) 
					{
						int w = r.getWidth();
						int h = r.getHeight();
						
						switch (textureSizeLevel) 
						{
							case 0:
							{
								w = w / 2;
								h = h / 2;
							}
							break;
	
							case 1:
							{
								w = w / 3;
								h = h / 3;
							}
							break;
	
							case 2:
							{
								w = w / 4;
								h = h / 4;
							}
							break;
	
							default: // 512 x 512
							{
								w = 512;
								h = 512;
							}
	
							break;
						}
						
						w = Renderer.nextPowerOfTwo(w);
						h = Renderer.nextPowerOfTwo(h);
	
						// Both sides become the smaller one, giving a square target. For example,
						// if 640 and 360 (level 0 on 1280x720) round to 1024 and 512, the target
						// is 512x512, and it is never below 64.
						w = Math.min(w, h);
						h = Math.min(w, h);
						if (w < 64)
							w = 64;
	
						if (h < 64)
							h = 64;
						
						reflectionTexture = r.createRenderTarget(w, h);
					}
					
					if (reflectionTexture != null)
					{
						initialized = true;
						
						material.type = 0;
						
						material.type = r.addMaterialType(vertexShader, fragmentShader, this);
					}
				}			
				
				if (!initialized) {
					return;
				}			
				
				// Render the scene to a texture
				Texture oldTarget = r.getRenderTarget();
				r.setDirty(true);
		
				// If switching to the reflection target fails, nothing is rendered and only the
				// dirty flag is reset below.
				if (r.setRenderTarget(reflectionTexture, true, true, r.getBackgroundColor()))
				{
					isRendering = true;
											
					Matrix4 oldProj = cam.projection;
					Matrix4 oldView = cam.view;
					Vector3 oldUp = cam.up;
					Vector3 oldTarget2 = cam.target;
					Vector3 oldPos = cam.position;
					
					// The camera is frozen and auto-update is off so the mirrored position, target
					// and view set here are not recomputed during the scene render.
					boolean oldAutoUpdate = cam.autoUpdate;
					boolean oldFrozen = cam.frozen;
					cam.frozen = true;	
					cam.autoUpdate = false;
					
					float y = worldTransform.getTranslation().y;
					
					Vector3 newTarget = oldTarget2.copy();
					Vector3 newPos = oldPos.copy();
					
					// mirror camera position and target at the water plane
					newPos.y = -oldPos.y + 2.f * y;
					// Mirroring reflects y about the water height: water at y = 2 and a camera at
					// y = 5 give a mirrored y of -1.
					cam.position = newPos;
					
					newTarget.y = -oldTarget2.y + 2.f * y;
					cam.target = newTarget;
					
					Matrix4 newView = new Matrix4();
					newView.setLookAt(newPos, newTarget, new Vector3(0f, 1f, 0f));
					cam.view = newView;		
					
					
					float cObliqueness = 1.0f;
					
					Plane plane = new Plane();
					// The water plane passes through the node's world height with an upward
					// normal. Below, it is moved into view space as a point cpos on it and a
					// normal cnormal.
					plane.setPlane(new Vector3(0.f, y,0.f), new Vector3(0f, 1f, 0f));
					
					Plane p = plane.copy();		
					float d = -p.distance;
					Vector3 cpos = p.normal.scaled(d);
					
					//view matrix transformPoint
					newView.transformPointInPlace(cpos);			
					
					Vector3 cnormal = p.normal.copy();
					cnormal.normalize();
								
					Vector3 scale = newView.getScale();
							
					// Under a non-zero, non-unit view scale, each axis of the normal is divided by
					// that axis's squared scale before rotation, so the normal stays perpendicular
					// to the plane.
					if (			MathUtils.isEqual(scale.x, 0f) == false
								&&	MathUtils.isEqual(scale.y, 0f) == false
								&&	MathUtils.isEqual(scale.z, 0f) == false
								&&	(MathUtils.isEqual(scale.x, 1f) == false || MathUtils.isEqual(scale.y, 1f) == false || MathUtils.isEqual(scale.z, 1f) == false)
							)
					{
						double d1 = 1.0 / (scale.x * scale.x);
						double d2 = 1.0 / (scale.y * scale.y);
						double d3 = 1.0 / (scale.z * scale.z);
						
						cnormal.x = (float) ((double)cnormal.x * d1);
						cnormal.y = (float) ((double)cnormal.y * d2);
						cnormal.z = (float) ((double)cnormal.z * d3);						
					}
					
					//rotate normal
					newView.rotateVector(cnormal);
					
					cnormal.normalize();
					
					p.setPlane(cpos, cnormal);
							
					Matrix4 clipProjection = new Matrix4();
					
					Matrix4 pm = oldProj.copy();
					
					// calculate the clip-space corner point opposite the clipping plane
					// as (sgn(clipPlane.x), sgn(clipPlane.y), 1, 1) and transform it into camera space by multiplying it
					// by the inverse of the projection matrix
					
					float qx = (MathUtils.sign(p.normal.x) + pm.m20) / pm.m00;
					float qy = (MathUtils.sign(p.normal.y) + pm.m21) / pm.m11;
					
					// qx, qy and qz are read from pm, a copy of the original projection, so
					// oldProj itself is left untouched for the restore.
					float qz = (1.f + pm.m22) / pm.m32;
					
					// calculate the scaled plane vector
					float factor = -2.0f / (qx * p.normal.x + qy * p.normal.y + -1.0f * p.normal.z + p.distance * qz);
					
					// replace the third row of the projection matrix
					pm.m02 = p.normal.x * factor;
					pm.m12 = p.normal.y * factor;
					pm.m22 = p.normal.z * factor + cObliqueness;
					pm.m32 = p.distance * factor;
					
					reflectionMatrix = pm;
					
					// The scene is rendered into the reflection texture while isRendering is set,
					// so this node does not draw itself into it.
					this.owner.render(r, this);
					
					cam.frozen = oldFrozen;					
					cam.projection = oldProj;
					cam.view = oldView;
					cam.target = oldTarget2;
					cam.position = oldPos;
					cam.up = oldUp;
					cam.autoUpdate = oldAutoUpdate;					
		
					r.setDirty(false);
					r.setRenderTarget(oldTarget, false, true, r.getBackgroundColor());
		
					isRendering = false;				
				}
				
				r.setDirty(false);
			}
			else 
			if (this.owner.getCurrentPass() == 4 && isRendering == false)
			{			
				// updateNode queues pass 4 without preview only when the camera is under the
				// water, so this tint fills the whole screen at that time.
				if (underwaterOverlay && !this.showPreview)
				{
					r.drawQuad(0, 0, r.getWidth(), r.getHeight(), underwaterColor);
				}
				
				// show reflection texture preview
				if (this.showPreview) 
				{
					r.drawImageEx(10, 10, 250, 200, reflectionTexture, false, null, 0f, 0f);
				}
			}		
		}
	}
	
	@Override
	public final void updateNode(SceneManager scene) 
	{
		if (enabled) 
		{
			scene.addToPass(this, 5);
			
			// get active camera
			Camera cam = scene.getCamera();
			
			// checken, ob die Wasser-Reflexionstextur aktualisiert werden soll.
			// Die Wahrscheinlichkeit soll bei weiter Entfernung geringer sein.
			boolean update = false;
			int now = Clock.getTime();
			
			// Once lastRenderTime is non-zero, a refresh is queued on every call; the
			// distance-based delay below applies only while it is still zero.
			if (lastRenderTime != 0) 
			{
				update = true;
			} 
			else 
			{
				if (cam != null) 
				{
					Vector3 campos = cam.worldTransform.getTranslation();
					
					int probability = 100;
					
					// calculate offset
					double offset = createBoundingBox().size().length();
					// The delay grows with distance compared with the mesh's bounding-box
					// diagonal: a diagonal of 10 and a distance of 35 give 350, capped at 1000.
					// Any change in the camera view drops it to 10.
					double dist = worldTransform.getTranslation().distanceTo(campos);
					if (dist > offset)
						probability = (int) ((dist / offset) * 100);
					
					if (probability > 1000)
						probability = 1000;
					
					if (!cam.view.isEqualTo(lastSceneMatrix))
						probability = 10;
					
					lastSceneMatrix = cam.view.copy();
								
					// trigger / draw needs to run at least once per sec
					if (lastRenderTime + probability < now) 
					{
						update = true;
					}
				} 
				else 
				{
					// trigger / draw needs to run at least once per sec
					if (lastRenderTime + 100 < now)
						update = true;
				}
			}
			
			if (update) 
			{
				lastRenderTime = now;
				scene.addToPass(this, 6);
			}
			
			//render preview
			if (this.showPreview)
			{
				scene.addToPass(this, 4);
			}
			else
			{
				//check if we should render
				
				//check if camera is below water
				if (cam != null) 
				{
					Vector3 campos = cam.worldTransform.getTranslation();
					Vector3 y = worldTransform.getTranslation();
					
					// The underwater tint is queued only when the camera is below the water height
					// and inside the mesh's x and z extent.
					if (campos.y < y.y)
					{
						BoundingBox bb = getWorldBounds();					
						if (campos.x >= bb.min.x && campos.x <= bb.max.x && campos.z >= bb.min.z && campos.z <= bb.max.z)
						{
							scene.addToPass(this, 4);
						}
					}
				}
			}
		}
	}
	
	private boolean reflectionInitialized = false;
	
	@Override
	public final boolean process(SceneManager scene, int pass) 
	{		
		super.process(scene, pass);
		return true;
	}
	
	@Override
	public final String getTypeName() 
	{
		return "water";
	}
	
	/** Called by the renderer before mesh rendering, right before meshbuffers are rendered. */
	@Override
	public final void draw(Renderer renderer)
	{
		renderer.applyProjection(reflectionMatrix);
	}

	/** Called at each iteration of mesh rendering */
	@Override
	public final void render2(Renderer renderer)
	{
		// set values
		GlRenderer renderer1 = (GlRenderer) renderer;
		if (renderer1 != null) 
		{
			Shader s = renderer1.getShader();
				
			int id = GLES20.glGetUniformLocation(s.programId, "mWaveMovement");
			
			// The wave offset grows linearly with clock time divided by 1000, so waveMovement is
			// the scroll per 1000 clock units.
			float t = (float) Clock.getTime() / 1000.0f;
			GLES20.glUniform2f (id, (float)waveMovement.x * t, (float)waveMovement.y * t);
			
			id = GLES20.glGetUniformLocation(s.programId, "mWaveHeight");
			GLES20.glUniform1f(id, (float)waveHeight);
			
			id = GLES20.glGetUniformLocation(s.programId, "mWaveLength");
			GLES20.glUniform1f(id, (float)waveLength * 100);								
			
			final float cbs = 1.0f / 255.0f;
			
			//retrieve alpha channel
			int a = (waterColor & 0xFF000000) >>> 24;			
			
			float alpha = cbs * a;
			id = GLES20.glGetUniformLocation(s.programId, "mWaterColor");
			// Each 8-bit channel is scaled by 1/255: 0x80FF0000 gives red 1, green 0, blue 0 and
			// alpha 128/255, about 0.5.
			GLES20.glUniform4f(id, cbs * ((waterColor & 0x00FF0000) >> 16), cbs * ((waterColor & 0x0000FF00) >> 8), cbs * ((waterColor & 0x000000FF)), alpha);		
		}
	}
}
