/*
 * Turns touches on its MobileInputOverlay into key presses. The handler registers with the scene
 * manager for pointer events, claims the pointer that first presses inside the overlay, and turns
 * that pointer's drags into a stick position stored on the overlay. Each update maps this state to
 * keys: one button key in mode 1, or codes 37 to 40 for a stick. Every change of a key is sent to
 * the camera and then to the scene manager.
 */
package com.zenrotec.coppercubeplayer;

public final class MobileInputHandler extends InputHandler {
	protected MobileInputOverlay overlay;
	protected SceneManager inputSystem;
	protected boolean pressed = false;
	/**
	 * -1 means no pointer is tracked; update resets it once the context reports the pointer as up.
	 */
	protected int pointerId = -1;
	/**
	 * Last state sent for each key code, so only changes are forwarded; codes must be below 255.
	 */
	protected boolean[] keyStates;
	protected Vector2[] directions;

	public MobileInputHandler(SceneManager pInputSystem, MobileInputOverlay pNode) {
		overlay = pNode;
		inputSystem = pInputSystem;
		inputSystem.addInputListener(this, true);
		keyStates = new boolean[255];
		for(int i = 0; i < 255; i++) {
			keyStates[i] = false;
		}
		directions = new Vector2[4];
		directions[0] = new Vector2(-1f, 0f);
		directions[1] = new Vector2(0f, -1f);
		directions[2] = new Vector2(1f, 0f);
		directions[3] = new Vector2(0f, 1f);
	}

	private void setKeyState(boolean state, int key) {
		if(keyStates[key] != state) {
			keyStates[key] = state;
			if(state) {
				if(overlay.owner.getCamera() != null) {
					overlay.owner.getCamera().forwardKeyDown((char)key);
				}
				inputSystem.dispatchCharPressed((char)key);
			}
			else {
				if(overlay.owner.getCamera() != null) {
					overlay.owner.getCamera().forwardKeyUp((char)key);
				}
				inputSystem.dispatchCharReleased((char)key);
			}
		}
	}

	@Override
	public final boolean onDrag(int x, int y, int pointer) {
		// Drags from other pointers are ignored, and pointerInside comes from the overlay's last
		// render, not from this drag.
		if(pointer == pointerId) {
			overlay.pointerX = x;
			overlay.pointerY = y;
			if(pressed && overlay.pointerInside && overlay.contentWidth != 0.0f && overlay.contentHeight != 0.0f) {
				float dx = x - overlay.originX;
				float dy = y - overlay.originY;
				// The offset from the content's top-left corner becomes a fraction of its size,
				// clamped to 0..1 and then mapped to -1..1; e.g. origin 100, width 200 and x 250
				// give 0.75, then 0.5.
				overlay.stickX = dx / overlay.contentWidth;
				overlay.stickY = dy / overlay.contentHeight;
				overlay.stickX = MathUtils.clamp(overlay.stickX, 0.0f, 1.0f);
				overlay.stickY = MathUtils.clamp(overlay.stickY, 0.0f, 1.0f);
				overlay.stickX = overlay.stickX * 2.0f - 1.0f;
				overlay.stickY = overlay.stickY * 2.0f - 1.0f;
				return overlay.containsPoint(x, y);
			}
		}
		return false;
	}

	@Override
	public final boolean onMouseDown(int x, int y, int button, int pointer) {
		// Only a press inside the overlay's last rendered hit area claims the pointer.
		if(overlay.containsPoint(x, y)) {
			pressed = true;
			pointerId = pointer;
			overlay.pointerX = x;
			overlay.pointerY = y;
		}
		else {
			return false;
		}
		return true;
	}

	@Override
	public final boolean onMouseUp(int x, int y, int button, int pointer) {
		if(pointerId == pointer) {
			pressed = false;
			overlay.pointerX = x;
			overlay.pointerY = y;
			return true;
		}
		return false;
	}

	@Override
	public final boolean update(SceneNode owner, int time) {
		boolean active = true;
		if(overlay.mode == 1) {
			if(pressed && overlay.pointerInside) {
				setKeyState(true, overlay.buttonIndex);
			}
			else {
				setKeyState(false, overlay.buttonIndex);
			}
		}
		else if(((float)Math.sqrt(overlay.stickX * overlay.stickX + overlay.stickY * overlay.stickY) < 0.3f) || !pressed) {
			if(!pressed) {
				if(overlay.stickX == 0f || overlay.stickY == 0f) {
					active = false;
				}
				overlay.stickX = 0.0f;
				overlay.stickY = 0.0f;
			}
			// release the arrow keys (codes 37 to 40)
			setKeyState(false, 37);
			setKeyState(false, 38);
			setKeyState(false, 39);
			setKeyState(false, 40);
		}
		else {
			// each direction presses the arrow key whose code is 37 plus its index
			for(int i = 0; i < 4; i++) {
				float dx = directions[i].x - overlay.stickX;
				float dy = directions[i].y - overlay.stickY;
				// E.g. stick (0.7, 0.7) lies 0.76 from both (1, 0) and (0, 1), so codes 39 and 40
				// are held together.
				double distance = Math.sqrt(dx * dx + dy * dy);
				setKeyState((distance < 1.0), i + 37);
			}
		}
		if(pointerId != -1 && overlay != null && overlay.context != null) {
			if(!overlay.context.isPointerDown(pointerId)) {
				pointerId = -1;
			}
		}
		return active;
	}
}
