package com.zenrotec.coppercubeplayer;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Writes the tests' containers into the assets folder before it is packaged for Robolectric,
 * which reads assets only from that package: each static no-argument method of a test class that
 * returns a ContainerWriter gives the container "method name.ccb". The container to start
 * (StartPlayer) goes in as start.ccb.
 */
final class TestContainers
{
	public static void main(String[] args) throws Exception
	{
		File dir = new File(args[0]);
		dir.mkdirs();
		Files.copy(new File(args[1]).toPath(), new File(dir, "start.ccb").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		File classes = new File(TestContainers.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		File[] files = new File(classes, "com/zenrotec/coppercubeplayer").listFiles();
		for (File f : files)
		{
			String name = f.getName();
			if (!name.endsWith("Test.class")) continue;
			Class<?> c = Class.forName("com.zenrotec.coppercubeplayer." + name.substring(0, name.length() - 6));
			for (Method m : c.getDeclaredMethods())
				if (Modifier.isStatic(m.getModifiers()) && (m.getParameterCount() == 0)
						&& (m.getReturnType() == ContainerWriter.class))
				{
					m.setAccessible(true);
					((ContainerWriter) m.invoke(null)).writeTo(new File(dir, m.getName() + ".ccb"));
				}
		}
	}
}
