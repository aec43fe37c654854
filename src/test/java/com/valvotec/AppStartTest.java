/*
 * Starts the app through its manifest and checks that the activity is the singleton, and that the
 * screen shows the title line and each expected info row.
 */
package com.valvotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
	@Test
	public void startsThroughItsManifestWithTitleAndInfoRows() throws Exception
	{
		EksoLogger logger = Host.start();
		assertEquals(logger, EksoLogger.getInstance());
		// The info rows appear only after the screen timer runs, so this waits for the last row.
		Host.waitFor("the screen timer's first run", () -> Host.screen(logger).contains("BT MAC"));
		String screen = Host.screen(logger);
		assertTrue(screen, screen.startsWith("AxLogger 1.0 | not connected\n"));
		String[] rows = { "Network: WiFi", "BT received: 0", "In files: 0", "Uploaded: 0", "Throughput: 0",
				"Battery: 80", "Power: Wall", "Airplane: No", "Timer interval: 10", "Phone number: +15550100",
				"BT MAC: 001122aabbcc" };
		// One line per row plus the title line: twelve lines in all.
		assertEquals(screen, rows.length + 1, screen.split("\n").length);
		for (String row : rows)
			assertTrue(screen, screen.contains("  " + row + "\n"));
	}
}
