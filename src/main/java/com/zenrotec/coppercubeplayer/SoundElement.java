/*
 * Plays a Sound through the SoundManager from the node's position and scales its volume by the
 * camera's distance on each process call. playMode picks the schedule: 1 replays a one-shot after
 * a random pause, 2 keeps a looping instance, and 3 starts a looping instance a single time.
 * render draws nothing.
 */
package com.zenrotec.coppercubeplayer;

public final class SoundElement extends SceneNode {
	public Sound sound;
	public BoundingBox boundingBox;
	public float minDistance;
	public float maxDistance;
	public int playMode;
	public boolean looping;
	public int minDelay;
	public int maxDelay;
	public float volume;
	public boolean disabled;
	public SoundManager soundEngine;

	/**
	 * The instance being played, or null; only the mode 1 branch of process sets it back to null.
	 */
	private TextureLayer2 soundInstance;
	private float baseVolume = 1.0f;
	private boolean finished = false;
	private int triggerCount = 0;
	private int nextTriggerTime = 0;

	/**
	 * The sound plays at full volume inside minDistance; beyond it, volume is multiplied by
	 * minDistance over the excess distance, with the excess capped at the range. E.g. with volume
	 * 1, min 10 and max 50, distance 30 gives 0.5 and distance 100 gives 0.25. The result is
	 * capped at 1, and nothing is set without a camera.
	 */
	private void updateVolume(TextureLayer2 instance, Vector3 translation, SceneManager sceneManager) {
		float VOLUME_LIMIT = 1.0f;
		float MAX_VOLUME = 10.0f;
		float vol = this.volume;
		if(sceneManager != null && instance != null) {
			Camera cam = sceneManager.getCamera();
			if(cam != null) {
				Vector3 position = cam.worldTransform.getTranslation();
				cam.target.minus(position).normalize();
				float distance = position.distanceTo(translation);
				if(distance < this.minDistance) {
					vol = this.volume;
				}
				else {
					float excess = distance - this.minDistance;
					float range = this.maxDistance - this.minDistance;
					if(range > 0.0f) {
						if(excess > range) {
							excess = range;
						}
						vol = this.volume * (excess == 0.0f ? MAX_VOLUME : this.minDistance / excess);
						if(vol > MAX_VOLUME) {
							vol = MAX_VOLUME;
						}
					}
					else {
						vol = MAX_VOLUME;
					}
				}
				if(vol > VOLUME_LIMIT) {
					vol = VOLUME_LIMIT;
				}
				this.soundEngine.setInstanceVolume(instance, vol);
			}
		}
	}

	private void startSound(boolean pLooping) {
		// Does nothing while an instance is held; if play throws, soundInstance stays null and a
		// later call retries.
		if(soundInstance == null && sound != null) {
			try {
				finished = false;
				soundInstance = soundEngine.play(sound, pLooping);
				if(!disabled) {
					Vector3 translation = worldTransform.getTranslation();
					updateVolume(soundInstance, translation, owner);
				}
			}
			catch(Exception e) {
				System.out.println("could not play sound");
			}
		}
	}

	public SoundElement(SoundManager pSoundEngine) {
		soundEngine = pSoundEngine;
	}

	@Override
	public final SceneNode createClone(SceneNode parent, int id, int newId) {
		// Settings are copied and the bounding box duplicated, while playback state starts fresh
		// in the clone.
		SoundElement newNode = new SoundElement(soundEngine);
		cloneInto(newNode, parent, id, newId);
		if(boundingBox != null) {
			newNode.boundingBox = boundingBox.copy();
		}
		newNode.sound = sound;
		newNode.minDistance = minDistance;
		newNode.maxDistance = maxDistance;
		newNode.playMode = playMode;
		newNode.looping = looping;
		newNode.minDelay = minDelay;
		newNode.maxDelay = maxDelay;
		newNode.volume = volume;
		newNode.disabled = disabled;
		return newNode;
	}

	@Override
	public final String getTypeName() {
		return "sound";
	}

	@Override
	public final void render(Renderer renderer) { }

	@Override
	public final void updateNode(SceneManager sceneManager) {
		if(enabled) {
			super.updateNode(sceneManager);
		}
	}

	@Override
	public final boolean process(SceneManager sceneManager, int timeStamp) {
		super.process(sceneManager, timeStamp);
		try {
			Vector3 translation = this.worldTransform.getTranslation();
			if(soundInstance != null && !disabled) {
				updateVolume(soundInstance, translation, sceneManager);
			}
			switch(playMode) {
				case 1:
					// The end is seen and scheduled on the same call: the next start comes
					// minDelay plus a random part below max(maxDelay - minDelay, 2) after now, so
					// delays of 1000 and 3000 give 1000 to 2999 later.
					if(soundInstance != null && !soundEngine.isPlaying(soundInstance)) {
						finished = true;
					}
					if(soundInstance != null && finished) {
						soundInstance = null;
						int range = maxDelay - minDelay;
						int delay;
						if(range >= 2) {
							delay = range;
						}
						else {
							delay = 2;
						}
						double random = Math.random();
						nextTriggerTime = timeStamp + minDelay + (int)(delay * random);
					}
					else if(soundInstance == null && (nextTriggerTime == 0 || timeStamp > nextTriggerTime) && this.sound != null) {
						startSound(false);
					}
					break;
				case 2:
					if(soundInstance == null && this.sound != null) {
						startSound(true);
					}
					break;
				case 3:
					if(triggerCount <= 0 && this.sound != null) {
						startSound(true);
						// Counted even if the start failed, so mode 3 attempts playback only once.
						triggerCount++;
					}
					break;
			}
		}
		catch(Exception e) {
			System.out.println("Error:" + e);
		}
		return false;
	}

	@Override
	public final BoundingBox createBoundingBox() {
		return boundingBox;
	}
}
