/*
 * Stops every sound on a sound manager when applied; the manager is given at construction and
 * handed to each copy, so all copies act on the same player.
 */
package com.zenrotec.coppercubeplayer;

public final class PauseAction extends Behavior
{
	public int unusedIndex;

	public String value;

	

	public PauseAction(final SoundManager aSoundManager)
	{
		musicPlayer = aSoundManager;
	}

	@Override
	public final Behavior copyFor(final int oldIndex, final int newIndex)
	{
		final PauseAction result = new PauseAction(musicPlayer);
		result.unusedIndex = unusedIndex;
		result.value = value;

		return result;
	}

	@Override
	public final void apply(final SceneNode node, final SceneManager sceneManager)
	{
		if (sceneManager == null)
		return;

		// Any exception from stopAll is swallowed, so a failed stop leaves the action silent.
		if( this.musicPlayer != null )
		{
			try
			{
				this.musicPlayer.stopAll();
			}
			catch(Exception e)
			{}
		}
	}

	private static int MODE_NONE = 0;
	private static int MODE_ALL = 1;
	private SoundManager musicPlayer;
	
}
