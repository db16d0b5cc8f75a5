/*
 * Swaps a node's material textures through a list over time. update picks an index from the time
 * since the scene start, or since the last reset, one entry per frameInterval. The index wraps
 * around unless loop is off, in which case the last entry stays once the full run has passed. Mode
 * 1 changes only the material at slot, any other mode changes every material, and update returns
 * true when any material changed.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

public final class TextureCycler extends InputHandler {

	public int mode;
	public ArrayList textures;
	public int frameInterval;
	public boolean loop;
	public int slot;
	
	private int restartTime = 0;

	/**
	 * The texture list is shared, not copied. restartTime starts at 0, so the copy counts from
	 * the scene start until reset.
	 */
	@Override
	public final InputHandler copyFor(SceneManager graph, int oldId, int newId)
	{
		TextureCycler c = new TextureCycler();
		c.textures = this.textures;
		c.loop = this.loop;
		c.frameInterval = this.frameInterval;
		c.mode = this.mode;
		c.slot = this.slot;

		return c;
	}

	@Override
	public final boolean update(SceneNode onNode, int time) {
		boolean result = false;

		if ((onNode == null) || (this.textures == null) || this.textures.size() <= 0)
			return result;

		int activateTime;
		int loopTime;

		if (this.restartTime == 0) {
			// restartTime 0 means reset was never called, so the scene's start time is the base.
			activateTime = onNode.owner.getStartTime();
		} else {
			activateTime = this.restartTime;
		}

		loopTime = time - activateTime;
		int endTime = activateTime + this.frameInterval * this.textures.size();
		int index;

		if (!this.loop && time >= endTime) {
			index = this.textures.size() - 1;
		} 
		else if (this.frameInterval > 0) {
			// For example, frameInterval 100 with 4 textures at 650 ms gives 6 % 4, so index 2.
			index = (loopTime / this.frameInterval) % this.textures.size();
		} else {
			index = 0;
		}

		if (index < this.textures.size()) {
			if (this.mode == 1) {
				if (this.slot >= 0 && this.slot < onNode.getMaterialCount()) {
					RenderState p = onNode.getMaterial(this.slot);
					if (p != null && p.material != this.textures.get(index)) {
						p.material = (Texture) (this.textures.get(index));
						result = true;
					}
				}
			} else {
				int layerCount = onNode.getMaterialCount();
				for (int i = 0; i < layerCount; i++) {
					RenderState p = onNode.getMaterial(i);
					if (p != null && p.material != this.textures.get(index)) {
						p.material = (Texture) (this.textures.get(index));
						result = true;
					}
				}
			}
		}
		return result;
	}

	@Override
	public final void reset() {
		this.restartTime = Clock.getTime();
	}
}
