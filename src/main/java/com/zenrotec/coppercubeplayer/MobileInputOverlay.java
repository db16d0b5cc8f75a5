/*
 * Draws a touch control that shares its layout with the MobileInputHandler created in its
 * constructor: a stick with a cursor in mode 0, or a button key in mode 1. Each render stores the
 * drawn content rectangle and whether the handler's last pointer position lies inside it. The
 * handler reads these to compute stickX and stickY, which the next render draws as a cursor over
 * the image.
 */
package com.zenrotec.coppercubeplayer;

public final class MobileInputOverlay extends Overlay2D {
	public int mode = 0;
	public int buttonIndex = 0;

	/**
	 * Size and top-left of the image drawn in the last render; a size of 0, from no image or an
	 * empty area, stops the handler from moving the stick.
	 */
	protected float contentWidth = 0.0f;
	protected float contentHeight = 0.0f;
	protected float originX = 0.0f;
	protected float originY = 0.0f;
	protected IntRect hitArea;
	protected boolean pointerInside = false;

	/**
	 * Written by the handler from the tracked pointer; -1 before any press.
	 */
	public int pointerX = -1;
	public int pointerY = -1;

	protected float stickY = 0.0f;
	protected float stickX = 0.0f;

	public Texture cursorTexture;

	public MobileInputOverlay(FrameSequence context, SceneManager sceneManager) {
		super(context);
		MobileInputHandler handler = new MobileInputHandler(sceneManager, this);
		addComponent(handler);
	}

	@Override
	public final SceneNode createClone(SceneNode owner, int startFrame, int endFrame) {
		// this.owner serves as the scene manager, so the clone registers its own new handler
		// there; stick and pointer state start fresh.
		MobileInputOverlay newNode = new MobileInputOverlay(context, this.owner);
		copyOverlayInto(newNode, owner, startFrame, endFrame);
		newNode.mode = mode;
		newNode.buttonIndex = buttonIndex;
		newNode.cursorTexture = cursorTexture;
		return newNode;
	}

	@Override
	public final void render(Renderer renderer) {
		// The hit area is rebuilt each frame and may be shrunk below by the aspect fit, so
		// containsPoint tests the drawn image.
		hitArea = computeBounds(renderer);
		boolean hover = false;
		if(context != null) {
			int px = pointerX;
			int py = pointerY;
			// The far edge is left + width. All edges count as inside.
			pointerInside = hitArea.left <= px && hitArea.top <= py && hitArea.left + hitArea.width >= px && hitArea.top + hitArea.height >= py;
			if(trackPointer) {
				hover = pointerInside;
			}
		}
		if(hover && hasHighlight) {
			renderer.drawQuad(hitArea.left, hitArea.top, hitArea.width, hitArea.height, highlightColor);
		}
		else if(hasBackground) {
			renderer.drawQuad(hitArea.left, hitArea.top, hitArea.width, hitArea.height, backgroundColor);
		}
		Texture image = texture;
		if(hover && pressedTexture != null && usePressedImage) {
			image = pressedTexture;
		}
		int textureWidth = 0;
		int textureHeight = 0;
		if(image != null) {
			renderer.loadTexture(image);
			int width = image.getWidth();
			int height = image.getHeight();
			if(!keepAspect) {
				renderer.drawImageEx(hitArea.left, hitArea.top, hitArea.width, hitArea.height, image, true, null, 1.0f, 1.0f);
				textureWidth = hitArea.width;
				textureHeight = hitArea.height;
			}
			else if(width != 0 && height != 0 && hitArea.height != 0 && hitArea.width != 0) {
				float scale = 0.0f;
				int dw = hitArea.width;
				// The image is fitted to the width, then shrunk to the height: a 50x100 image in a
				// 200x300 area gives 200x400, which a scale of 0.75 turns into 150x300.
				int dh = (int)((float)height / (float)width * (float)dw);
				if(dh > hitArea.height) {
				 scale = (float)hitArea.height / (float)dh;
					dw = (int)((float)dw * scale);
					dh = (int)((float)dh * scale);
				}
				hitArea.width = dw;
				hitArea.height = dh;
				renderer.drawImageEx(hitArea.left, hitArea.top, hitArea.width, hitArea.height, image, true, null, 1.0f, 1.0f);
				textureWidth = hitArea.width;
				textureHeight = hitArea.height;
			}
		}
		contentWidth = textureWidth;
		contentHeight = textureHeight;
		originX = hitArea.left;
		originY = hitArea.top;
		if(mode == 0 && cursorTexture != null && image != null) {
			renderer.loadTexture(cursorTexture);
			// map the square stick range onto a disc
			float x = stickX;
			float y = stickY;
			// The corner (1, 1) becomes about (0.707, 0.707), which lies on the unit circle.
			x = x * (float)(Math.sqrt(1.0 - 0.5 * (stickY * stickY)));
			y = y * (float)(Math.sqrt(1.0 - 0.5 * (stickX * stickX)));
			// The cursor keeps its size ratio to the image, so it scales with the drawn content.
			float sx = 1.0f / ((float)image.getWidth() / (float)cursorTexture.getWidth());
			float sy = 1.0f / ((float)image.getHeight() / (float)cursorTexture.getHeight());
			float w = textureWidth * sx;
			float h = textureHeight * sy;
			// Maps -1..1 onto the content's extent and centres the cursor on that point; 0 puts it
			// in the middle.
			float cx = x + 1.0f;
			float cy = y + 1.0f;
			cx *= 0.5f;
			cy *= 0.5f;
			cx = cx * (float)textureWidth + hitArea.left;
			cy = cy * (float)textureHeight + hitArea.top;
			cx -= 0.5f * w;
			cy -= 0.5f * h;
			renderer.drawImageEx(cx, cy, w, h, cursorTexture, true, null, 1.0f, 1.0f);
		}
	}

	@Override
	public final boolean isInputElement() {
		return true;
	}

	public final boolean containsPoint(int x, int y) {
		// False before the first render sets hitArea; edges count as inside.
		if(hitArea != null && hitArea.left <= x && hitArea.top <= y && hitArea.left + hitArea.width >= x && hitArea.top + hitArea.height >= y) {
			return true;
		}
		return false;
	}

	@Override
	public final String getTypeName() {
		return "mobile2dinput";
	}
}
