package com.zenrotec.coppercubeplayer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Writes the tests' containers into the assets folder before it is packaged for Robolectric,
 * which reads assets only from that package; the container to start (StartPlayer) goes in as
 * start.ccb.
 */
final class TestContainers
{
	public static void main(String[] args) throws IOException
	{
		File dir = new File(args[0]);
		dir.mkdirs();
		Files.copy(new File(args[1]).toPath(), new File(dir, "start.ccb").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		PlayerTest.twoScenes().writeTo(new File(dir, "two.ccb"));
	}
}
