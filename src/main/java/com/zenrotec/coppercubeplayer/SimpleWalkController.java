/*
 * A FirstPersonController that starts with movement and jumping disabled until setEnabled, no
 * first-frame boost and lockedPitch set. Its ensureActive does nothing, and update defers to the
 * base class.
 */
package com.zenrotec.coppercubeplayer;

public final class SimpleWalkController extends FirstPersonController {

	public SimpleWalkController(Camera entity, FrameSequence pointer) {
		super(entity, pointer);
        this.enabled = false;
        this.firstFrame = false;
        this.pendingReset = false;
        this.lockedPitch = true;
        this.mouseLookEnabled = true;
	}

	@Override
	public final boolean update(SceneNode onNode, int time) {
		return super.update(onNode, time);
	}

	@Override
	protected final void ensureActive() {
	}
}
