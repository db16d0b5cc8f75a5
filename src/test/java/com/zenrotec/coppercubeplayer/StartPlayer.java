package com.zenrotec.coppercubeplayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the player: mvn test -Dtest=StartPlayer [-Dcontainer=file.ccb] [-Dframes=N] [-Devents=...]
 * Without -Dcontainer it plays the shipped def.ccb; TestContainers puts the container in the assets.
 * The events (Player.events) are delivered after the frames, then the surface is destroyed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartPlayer
{
	@Test
	public void play() throws Exception
	{
		Player p = Player.start("start.ccb");
		p.surface(true);
		p.frames(Integer.getInteger("frames", 30), 33);
		String events = System.getProperty("events", "");
		if (!events.isEmpty())
		{
			p.events(events);
			System.out.println("Events delivered: " + events);
		}
		p.surface(false);
		SceneContext s = p.scene();
		System.out.println("Playing: scene "
				+ (s == null ? "none" : "\"" + s.name + "\"") + ", title \"" + Settings.title + "\"");
	}
}
