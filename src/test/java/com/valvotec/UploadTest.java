/*
 * Runs a real upload server on ports 80 and 443 in a temporary folder and checks, in one app run,
 * the upload of a log written by FileDumper, how an empty file and a row whose file is gone are
 * handled, that disabling uploads keeps a file, and that in headers-only mode a session's data is
 * cancelled once its header is stored.
 */
package com.valvotec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.valvotec.LogDbAdapter.UploadPriority;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uploadserver.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class UploadTest
{
	/**
	 * The name the server is expected to store an upload under: the fixed prefix, session, type
	 * and number joined by underscores, with each character outside letters, digits and ._+-
	 * turned into _.
	 */
	private static File stored(File folder, String session, String type, String fileNo)
	{
		return new File(folder, ("001122aabbcc_" + session + "_" + type + "_" + fileNo).replaceAll("[^A-Za-z0-9._+-]", "_"));
	}

	@Test
	public void theTimerUploadsFinishedFilesWithTheirMac() throws Exception
	{
		File folder = Files.createTempDirectory("uploads").toFile();
		UploadServer server = new UploadServer(folder, 80, 443);
		try
		{
			EksoLogger logger = Host.start();
			LogDbAdapter db = LogDbAdapter.getInstance();

			// a session recorded by the app's own dumper
			FileDumper dumper = FileDumper.CreateAndStart(logger);
			dumper.Add(FileDumperTest.data(1234), 1234);
			dumper.StopIt();
			dumper.join();
			// Reads the dumper's session start from its pending row, as the stored name is built
			// from it.
			String session = db.fetchNextNewLog(UploadPriority.TENTATIVE).getString("session_start");
			// an empty first file counts as uploaded without a request
			long s2 = db.createSession("empty", UploadPriority.NORMAL, false);
			Host.finishedLog(s2, "empty", "e.slog", "0000", "1", new byte[0]);
			// a row whose file is gone is dropped, not sent
			db.activateTentativeLog(db.createTentativeLog("gone.slog", "start", s2, "0001"), "end", "1");

			Host.waitFor("uploads", () -> db.fetchNextNewLog(UploadPriority.TENTATIVE) == null);
			assertArrayEquals(FileDumperTest.data(1234), Files.readAllBytes(stored(folder, session, "eof", "0000").toPath()));
			// Only the dumper's file reached the server; the empty file and the missing one sent
			// nothing.
			assertEquals(1, folder.list().length);
			assertFalse(FileUtils.getDataFile("e.slog", "empty").exists());
			Host.waitFor("the screen", () -> Host.screen(logger).contains("  Uploaded: 1,234\n"));

			// uploads disabled: the file stays
			UserPreferences.getPrefs().edit().putBoolean("pref_disable_upload", true).commit();
			long s3 = db.createSession("kept", UploadPriority.NORMAL, false);
			long kept = Host.finishedLog(s3, "kept", "k.slog", "0000", "1", new byte[5]);
			// A fixed 11 s sleep, since nothing signals that the timer ran and skipped the upload.
			Thread.sleep(11000);
			assertFalse(stored(folder, "empty", "eof", "0001").exists());
			assertEquals(kept, db.fetchNextNewLog(UploadPriority.TENTATIVE).getLong("_id"));
			db.deleteSession(s3, true);

			// headers only: once a session's header is up, its data is cancelled
			UserPreferences.getPrefs().edit().putBoolean("pref_disable_upload", false)
					.putBoolean("pref_upload_headers_only", true).commit();
			long s4 = db.createSession("hdrs", UploadPriority.NORMAL, true);
			Host.finishedLog(s4, "hdrs", "d.slog", "0000", "1", new byte[7]);
			Host.finishedLog(s4, "hdrs", "h.shdr", "9999", "3", new byte[3]);
			Host.waitFor("cancelled", () -> db.fetchAllSessions(UploadPriority.SKIP).containsKey("hdrs"));
			assertEquals(3, stored(folder, "hdrs", "hdr", "0000").length());
			assertFalse(stored(folder, "hdrs", "eof", "0000").exists());
			assertNull(db.fetchNextNewLog(UploadPriority.TENTATIVE));
			// The data row stays listed for the session after the session moves to SKIP.
			assertEquals(Arrays.asList("d.slog"), java.util.Collections.list(db.getAllLogFilesForSession(s4).keys()));
		}
		finally
		{
			server.stop();
		}
	}
}
