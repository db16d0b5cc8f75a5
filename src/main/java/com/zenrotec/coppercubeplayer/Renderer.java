/*
 * Base renderer that keeps shared scene state: matrices, lights, fog, ambient colour, size and
 * frame rate. Its drawing and texture methods do nothing or return null, false or 0 here, for
 * subclasses to override. applyProjection, applyView and applyModel copy matrices in, and
 * projectToScreen uses the projection and view matrices to map world points to pixels. reset must
 * run before addLight has any effect, and updateFrameRate counts one frame per call and also moves
 * the overlay.
 */
package com.zenrotec.coppercubeplayer;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class Renderer 
{
    protected int	fps;
    protected ArrayList lights;
    
    protected AnimKey mainLight;

    protected Texture overlay;
    protected int 			overlayX;
    protected int 			overlayY;
    /**
     * Counts the fps updates made while an overlay is set; it decides when the overlay moves.
     */
    protected int 			overlayTick;
    
    protected int			backgroundColor;

    protected boolean		dirty=false;
    
    protected Color4 ambientColor = new Color4();
	
    protected boolean		fogEnabled;
	protected Color4		fogColor;
	protected float			fogDensity;	
	
    
	public float			scaleX;
	public float			scaleY;    
	
    protected Matrix4		projectionMatrix;
    protected Matrix4		viewMatrix;
    protected Matrix4		modelMatrix;
    
    protected int width;
    protected int height;
    
    protected int frameCount;
    protected int lastFpsTime;
    
	public Renderer()
	{
		ambientColor.alpha=1.0f;
		ambientColor.red=0;
		ambientColor.green=0;
		ambientColor.blue=0;
		
		fogEnabled=false;
		fogColor=new Color4();
		fogColor.alpha=1.0f;
		fogColor.red=0;
		fogColor.green=0;
		fogColor.blue=0;
		fogDensity=0.01f;
		
		scaleX = 1.0f;
		scaleY = 1.0f;
		projectionMatrix = new Matrix4();
		viewMatrix = new Matrix4();
		modelMatrix = new Matrix4();	   
		
		width = 320; 
		height = 200;

		frameCount = 0;

		// Because this starts at construction time, the first fps reading covers the time since
		// the renderer was made.
		lastFpsTime = Clock.currentMillis();
	}    
   
	public int addMaterialType(String vertexShader, String fragmentShader, Renderable callback)
	{
		return 0;
	}     
	
	public Texture getRenderTarget()
	{
		return null;
	}     
	
	public Texture loadImage(Bitmap image)
	{
		return null;
	}     
	
	public void unloadImage(Texture t)
	{
	}     
	
	public Texture createRenderTarget(int width,int height)
	{
		return null;
	}     
	
	public Boolean setRenderTarget(Texture target, Boolean clearColor, Boolean clearDepth, int argb)
	{
		return false;
	}     	

	public void drawMesh(Mesh mesh)
	{
	}     	
	
	public void drawBuffer(MeshBuffer buffer)
	{
	}     	
	
	public void drawBuffer(MeshBuffer buffer, int indexCount)
	{
	}     	

	public final int getBackgroundColor()
	{
		return backgroundColor;
	} 
	
	/**
	 * Projects point through projection times view as a row vector. Clip x and y in [-1,1] map to
	 * 0..width and height..0, so y is flipped. For example, width 320 and clip x 0.5 give 160 + 80
	 * = 240.
	 */
	public final Vector2 projectToScreen(Vector3 point)
	{
			Vector2 result;
	
			Matrix4 mvp = new Matrix4(false);
			projectionMatrix.copyTo(mvp);
			mvp=mvp.multiply(viewMatrix);
			
			// The half sizes are integers, so an odd width such as 321 centres at 160, not 160.5.
			int mx=width/2;
			int my=height/2;
			
	        Vector4 v1 = new Vector4(point.x,point.y,point.z,1.0f), v2 = v1.copy();
	        v1.x = v2.x * mvp.m00 + v2.y * mvp.m10 + v2.z * mvp.m20 + v2.w * mvp.m30;
	        v1.y = v2.x * mvp.m01 + v2.y * mvp.m11 + v2.z * mvp.m21 + v2.w * mvp.m31;
	        v1.z = v2.x * mvp.m02 + v2.y * mvp.m12 + v2.z * mvp.m22 + v2.w * mvp.m32;
	        v1.w = v2.x * mvp.m03 + v2.y * mvp.m13 + v2.z * mvp.m23 + v2.w * mvp.m33;
	        
			float inv_b=1.0f;
			
			// A w of zero keeps the divisor at 1, so no division by zero occurs and x and y are
			// used undivided.
			if (v1.w!=0.0f)
				inv_b=1.0f/v1.w;
	
			// Points with clip z below zero give null instead of a position, so callers must check
			// the result.
			if (v1.z < 0.0f)
				result=null;
				
			else
			{
				result=new Vector2();
			
				result.x=((mx + mx * (v1.x * inv_b)));
				result.y=((my - my * (v1.y * inv_b)));
			}
			
			return result;
	}	
	
	public void drawQuad(float x1, float y1, float x2, float y2, int color)
	{
	}     
	
	public void drawImage(float x1, float y1, float x2, float y2, Texture tex, int color)
	{
	}     

	public void drawImageEx(float x, float y, float angle, float r, Texture tex, boolean usetexs, Shader shader, float sx, float sy)
	{
	}   

	public void setMaterial(RenderState material)
	{
	}   
	
	public void flush()
	{
	}   
	
	public void setMode(int newMode)	
	{
	}

	public final void setAmbientColor(Color4 color)
	{
		// Keeps the caller's object itself, so later changes to it show up in the renderer.
		ambientColor=color;
	}

	public final void setOverlay(Texture o)
	{
         overlay = o;
	}

	public final void addLight(AnimKey anim)
	{
		// Lights stay null until reset(). At most 8 are kept, and any further ones are dropped
		// silently.
		if (lights!=null)
		if (lights.size()<8)
			lights.add(anim);
	}

	public boolean loadTexture(Texture t)
	{
		return false;
	}

	public final void applyProjection(Matrix4 m)
	{
        m.copyTo(projectionMatrix);
	}

	public final void applyModel(Matrix4 m)
	{
        m.copyTo(modelMatrix);
	}	
	
	public final void applyView(Matrix4 m)
	{
		m.copyTo(viewMatrix);
	}	
	
	//implemented in derived classes
	public void onFrame()
	{
	}
	
	public void finish()
	{
	}

	public final void reset()
	{
		// Each call replaces the list, dropping every light added so far along with the main
		// light.
		lights  = new ArrayList();
		mainLight = null;	
	}
    
	public final Matrix4 getProjectionMatrix()
	{
		return projectionMatrix;
	}
    
	public final Matrix4 getViewMatrix()
	{

		return viewMatrix;
	}
    
	public boolean setSize(int w, int h)
	{
		if (width==w && height==h)
			return false;
    	
		width=w;
		height=h;
    	
		return true; //true if changed, false otherwise
	}

	public final int getWidth()
	{
		return width;
	}

	public final int getHeight()
	{
		return height;
	}

	//smallest power of two not less than v
	public static int nextPowerOfTwo(int v)
	{
		// For v 5, v-1 = 4 (binary 100) and ORing in right shifts of 1, 2, 4, 8 and 16 fills the
		// lower bits to 111 = 7, so the result is 8. For v 8 the result is 8 again. v 0 gives -1 +
		// 1 = 0, and values above 2^30 overflow to Integer.MIN_VALUE.
		v--;

		int i = 1;

		while (i < 32)
		{
			v |= v >> i;
			i <<= 1;
		}

		return v + 1;
	}	
	
	public final void setFog(boolean enabled, float density, int color)
	{
		fogEnabled=enabled;
		
		// Only the red, green and blue bytes of the value are read, and fogColor.alpha is left as
		// it was. For example, 0x00FF8000 gives red 1.0, green 128/255 ≈ 0.502 and blue 0.
		fogColor.red = (((color & 0x00FF0000) >> 16) / 255.0f);
		fogColor.green = (((color & 0x0000FF00) >> 8) / 255.0f);
		fogColor.blue = ((color & 0x000000FF) / 255.0f);
		
		fogDensity = density;
	}	

	public final void setMainLight(AnimKey l)
	{
		mainLight = l;
	}

	public final void setDirty(Boolean ready)
	{
		dirty = ready;
	}
	
	public final void updateFrameRate()
	{
		++frameCount;
		
		int now = Clock.currentMillis();

		// Once more than 1000 ms have passed, fps becomes the frame count times 1000 over the
		// elapsed ms, truncated: 62 frames over 1240 ms gives 50.
		if (now - lastFpsTime > 1000)
		{
			int framesPerSecond = frameCount * 1000 / (now - lastFpsTime);
			
			lastFpsTime=now;
			frameCount=0;			
			
			fps = (int) framesPerSecond;

			if (overlay != null)
			{
				++overlayTick;

				//move the overlay to another place every 5th update
				if ((overlayTick % 5) == 0)
				{
					int effect = Clock.currentMillis() % 3;

					switch (effect)
					{
					case 0:
						overlayX = 0;
						overlayY = 0;
						break;

					case 1:
						overlayX = 0;
						overlayY = height
								- (int) (overlay.height * Settings.scale);
						break;

					case 2:
						overlayX = width
								- (int) (overlay.width * Settings.scale);
						overlayY = height
								- (int) (overlay.height * Settings.scale);
						break;
					}

					// After 40 updates y instead comes from the clock times 20 modulo the height
					// left beside the scaled overlay, while x keeps the value from the chosen
					// case.
					if (overlayTick > 40)
					{
						overlayY = (Clock.currentMillis() * 20)
								% ((int) (height - overlay.height
										* Settings.scale));
					}
				}
			}			
			
		}
	}

}
