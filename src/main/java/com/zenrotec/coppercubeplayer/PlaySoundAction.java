package com.zenrotec.coppercubeplayer;

public final class PlaySoundAction extends Behavior
{
	/**
	 * Index remapped when ids change
	 */
	public int soundSlot;

	public boolean paused;

	public Vector3 offset;
	
	/**
	 * Passed to the sound manager when playing
	 */
	public float volume;
	
	public float pan;
	
	public boolean spatial;
	
	public float radius;

	/**
	 * Passed to the sound manager when playing
	 */
	public boolean looping;

	/**
	 * Soundclip to play
	 */
	public Sound sound;

	/**
	 * Sound manager used for playback
	 */
	public SoundManager soundManager;

	public PlaySoundAction(final SoundManager s)
	{
		soundManager = s;
	}

	/**
	 * The copy shares the sound manager and clip, and gets its own copy of offset. Only soundSlot
	 * is remapped.
	 */
	@Override
	public final Behavior copyFor(final int oldIndex, final int newIndex)
	{
		final PlaySoundAction result = new PlaySoundAction(soundManager);
		result.soundSlot = soundSlot;
		result.paused = paused;
		result.offset = offset != null ? offset.copy() : null;
		result.volume = volume;
		result.pan = pan;
		result.spatial = spatial;
		result.radius = radius;
		result.looping = looping;
		result.sound = sound;

		if (result.soundSlot == oldIndex)
			result.soundSlot = newIndex;

		return result;
	}

	@Override
	public final void apply(final SceneNode node, final SceneManager sceneManager)
	{
		// The node may be null; only a scene manager and a clip are required.
		if (sceneManager == null || sound == null)
			return;
		
		// Playback errors are caught and printed, so this action never throws.
		try
		{
			soundManager.playWithVolume(sound, looping, volume);
		}
		catch(Exception e)
		{
			System.out.println("could not play sound" + e);
		}
	}
}
