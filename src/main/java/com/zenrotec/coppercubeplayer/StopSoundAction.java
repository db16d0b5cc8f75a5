/*
 * Stops one sound clip through the sound manager given at construction; copies share both the
 * manager and the clip.
 */
package com.zenrotec.coppercubeplayer;

public final class StopSoundAction extends Behavior
{
	/**
	 * Soundclip to stop
	 */
	public Sound sound;

	/**
	 * Sound manager used for playback
	 */
	public SoundManager soundManager;

	public StopSoundAction(final SoundManager s)
	{
		soundManager = s;
	}

	@Override
	public final Behavior copyFor(final int oldIndex, final int newIndex)
	{
		final StopSoundAction result = new StopSoundAction(soundManager);
		result.sound = sound;

		return result;
	}

	@Override
	public final void apply(final SceneNode node, final SceneManager sceneManager)
	{
		if (sceneManager == null || sound == null)
			return;

	
		try
		{
			// A missing clip ends the action earlier; exceptions from stopping are printed and
			// otherwise ignored.
			soundManager.stopSound(sound);
		}
		catch(Exception e)
		{
			System.out.println("could not stop sound" + e);
		}
	}

}
