package com.valvotec;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the app launched under Robolectric as the phone would, left running for
 * -Dstart.seconds, printing its screen as it changes and then the log files it wrote. Not a test
 * (run it with -Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
	@Test
	public void run() throws Exception
	{
		EksoLogger logger = Host.start();
		// -Dstart.seconds defaults to 20. Example: 30 runs for 30000 ms.
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 20);
		String shown = "";
		while (System.currentTimeMillis() < end)
		{
			// Polled every 200 ms. Only a changed screen is printed, so a steady screen prints
			// once.
			Thread.sleep(200);
			Host.idle();
			String screen = Host.screen(logger);
			if (!screen.equals(shown))
			{
				System.out.println(screen);
				shown = screen;
			}
		}
		// Flushed first, so buffered lines are in the files printed below.
		CustomLogger.flushAllLogs();
		for (File fl : Host.app().getExternalFilesDir(null).listFiles())
		{
			if (fl.isFile())
			{
				System.out.println("==== " + fl.getName());
				System.out.println(new String(Files.readAllBytes(fl.toPath())));
			}
		}
	}
}
