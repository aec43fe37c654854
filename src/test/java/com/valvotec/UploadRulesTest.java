/*
 * Drives the uploader against the local upload server and checks how finished logs map to stored
 * names and which are rejected, that an uploader running past 30 minutes stops and no new one
 * starts right after, and which wait, and whether uploads go on, is chosen after a failure for
 * each power and network state.
 */
package com.valvotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valvotec.LogDbAdapter.UploadPriority;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import uploadserver.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class UploadRulesTest
{
	/**
	 * Finds the live uploader among all JVM threads, or null, relying on RESTUploader being a
	 * Thread.
	 */
	private static RESTUploader runningUploader()
	{
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread instanceof RESTUploader && thread.isAlive())
				return (RESTUploader) thread;
		return null;
	}

	/** The wait chosen for the current power and network: its log line and whether uploads go on. */
	private static void assertWait(String line, boolean goesOn) throws InterruptedException
	{
		Thread.currentThread().interrupt(); // no real wait: the sleep throws at once
		boolean ret = new RESTUploader().waitDependingOnPowerAndNetworkState();
		// Clears the interrupt flag, whatever the call left, so it cannot cut short a later sleep
		// in this test.
		Thread.interrupted();
		assertEquals(line, goesOn, ret);
		// The separator makes No network match only a whole line, not the start of No network -
		// Low battery.
		assertTrue(line, Host.log("RESTUploader.txt").contains(line + CustomLogger.lineSeparator));
	}

	@Test
	public void queryTypesDeadTimeAndWaits() throws Exception
	{
		EksoLogger logger = Host.start();
		UploadServer server = Host.server();
		File folder = ReflectionHelpers.getField(server, "mFolder");
		LogDbAdapter db = LogDbAdapter.getInstance();
		long s = db.createSession("q", UploadPriority.NORMAL, false);
		Host.finishedLog(s, "q", "c.slog", "0000", "0", new byte[1]);
		Host.finishedLog(s, "q", "e.slog", "0001", "1", new byte[1]);
		Host.finishedLog(s, "q", "h.shdr", "9999", "3", new byte[1]);
		Host.finishedLog(s, "q", "x.slog", "9999", "1", new byte[1]);
		long bad = Host.finishedLog(s, "q", "bad.slog", "0002", "2", new byte[1]);
		Host.waitFor("uploads", () -> db.getAllLogFilesForSession(s).size() == 1);
		String[] names = folder.list();
		Arrays.sort(names);
		// Types 0 and 1 are stored as chunk and eof under their number, and the type 3 header as
		// hdr_0000 despite its 9999; eof_9999 shows that the warning on x.slog did not stop its
		// upload.
		assertEquals("[001122aabbcc_q_chunk_0000, 001122aabbcc_q_eof_0001, 001122aabbcc_q_eof_9999, 001122aabbcc_q_hdr_0000]",
				Arrays.toString(names));
		String log = Host.log("RESTUploader.txt");
		assertTrue(log.contains("Unexpected file number for non-header file of type eof"));
		assertTrue(log.contains("Invalid file type: 2"));
		assertEquals(bad, db.fetchNextNewLog(UploadPriority.TENTATIVE).getLong("_id"));
		server.stop();

		// after 30 minutes the uploader stops, and none starts for 2 minutes
		Host.waitFor("uploader", () -> runningUploader() != null);
		// Backdating the start by 31 minutes passes the 30-minute limit without a real wait.
		ReflectionHelpers.setField(runningUploader(), "mThreadStartTime", System.currentTimeMillis() - 31 * 60000L);
		Host.waitFor("stopped", () -> !RESTUploader.isRunning());
		assertTrue(Host.log("RESTUploader.txt").contains("Stop Uploader to release wakelock"));
		EksoLogger.runTimerHandler();
		assertTrue(Host.log("RESTUploader.txt").contains("Not starting uploader because of dead time."));
		assertEquals(null, runningUploader());

		// the waits after a failure, by power and network
		assertWait("wait powered: 3s", true);
		Host.power(80, false);
		assertWait("wait high batt: 10s", true);
		Host.network(false, false, false);
		assertWait("wait NN lostPowerRecently: 15s", true);
		// A power loss 16 minutes back no longer counts as recent, so no network alone now ends
		// uploads.
		EksoPowerManager.mPowerLostMsecs = Calendar.getInstance().getTimeInMillis() - 16 * 60000L;
		assertWait("No network", false);
		Host.power(80, true);
		assertWait("wait NN high batt: 15s", true);
		Host.power(10, false);
		assertWait("No network - Low battery", false);
		Host.network(true, false, false);
		assertWait("Low battery", false);
	}
}
