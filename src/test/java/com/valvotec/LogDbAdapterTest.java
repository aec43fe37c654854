/*
 * Exercises LogDbAdapter directly on a fresh database in each test. The tests cover the life cycle
 * of sessions and logs from tentative to active to deleted, the order in which logs are handed out
 * for upload, cleanup of tentative and orphaned rows, cancelling data uploads, and removing the
 * oldest session. Logs come from Host.finishedLog, which writes the file under the session folder
 * and then creates and activates its row. File and row therefore agree unless a test removes one
 * of them.
 */
package com.valvotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.valvotec.LogDbAdapter.UploadPriority;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LogDbAdapterTest
{
	/**
	 * The adapter for the current test, replaced in setUp.
	 */
	private LogDbAdapter db;

	@Before
	public void setUp()
	{
		// The card is mounted first because getDataFile returns null without it.
		Host.card();
		// The instance is per process; each test gets a fresh database.
		ReflectionHelpers.setStaticField(LogDbAdapter.class, "mInstance", null);
		// Resetting the flag to true matches a fresh process, which
		// aSessionGoesFromTentativeToUploaded checks at its start.
		ReflectionHelpers.setStaticField(LogDbAdapter.class, "mDirty", true);
		db = LogDbAdapter.getInstance();
	}

	/**
	 * Writes a data file of size zero bytes with no row, so a test can pair it with a tentative
	 * row or leave it orphaned.
	 */
	private static File file(String name, String session, int size) throws Exception
	{
		File fl = FileUtils.getDataFile(name, session);
		Files.write(fl.toPath(), new byte[size]);
		return fl;
	}

	/**
	 * Writes 10 bytes per log; the file name comes before the session start here, which is the
	 * reverse of Host.finishedLog.
	 */
	private long finishedLog(long session, String name, String start, String fileNo, String type) throws Exception
	{
		return Host.finishedLog(session, start, name, fileNo, type, new byte[10]);
	}

	@Test
	public void aSessionGoesFromTentativeToUploaded() throws Exception
	{
		assertTrue(LogDbAdapter.isDirty());
		long s = db.createSession("s1", UploadPriority.TENTATIVE, false);
		long log = finishedLog(s, "a.slog", "s1", "0000", "1");
		// Logs of a TENTATIVE session are not handed out until activateTentativeSessions runs.
		assertNull(db.fetchNextNewLog(UploadPriority.TENTATIVE)); // session still tentative
		// By the first fetch the dirty flag is false.
		assertFalse(LogDbAdapter.isDirty());
		db.activateTentativeSessions();
		Bundle row = db.fetchNextNewLog(UploadPriority.TENTATIVE);
		// The Bundle's keys follow the log row's columns, including the end text and file type set
		// on activation.
		assertEquals(log, row.getLong("_id"));
		assertEquals("a.slog", row.getString("filename"));
		assertEquals("s1", row.getString("session_start"));
		assertEquals("end", row.getString("end"));
		assertEquals("0000", row.getString("file_no"));
		assertEquals("1", row.getString("file_type"));
		db.deleteLog(log);
		assertNull(db.fetchNextNewLog(UploadPriority.TENTATIVE));
	}

	@Test
	public void fetchOrderIsFailuresThenHeadersThenSessionThenFileNumber() throws Exception
	{
		long s1 = db.createSession("s1", UploadPriority.NORMAL, false);
		long s2 = db.createSession("s2", UploadPriority.NORMAL, false);
		long s1f1 = finishedLog(s1, "s1f1", "s1", "0001", "1");
		long s1f0 = finishedLog(s1, "s1f0", "s1", "0000", "0");
		long s2hdr = finishedLog(s2, "s2hdr", "s2", "9999", "3");
		// A row still tentative is never fetched.
		db.createTentativeLog("open", "s1", s1, "0002");
		assertEquals(s2hdr, db.fetchNextNewLog(UploadPriority.TENTATIVE).getLong("_id"));
		db.markLogAsFailed(s2hdr);
		assertEquals(s1f0, db.fetchNextNewLog(UploadPriority.TENTATIVE).getLong("_id"));
		db.markLogAsFailed(s1f0);
		assertEquals(s1f1, db.fetchNextNewLog(UploadPriority.TENTATIVE).getLong("_id"));
		db.markLogAsFailed(s1f1);
		db.markLogAsFailed(s1f1);
		// With s2hdr and s1f0 failed once and s1f1 failed twice, the header is first again.
		assertEquals(s2hdr, db.fetchNextNewLog(UploadPriority.TENTATIVE).getLong("_id"));
	}

	@Test
	public void orphanedAndTentativeLogs() throws Exception
	{
		long s = db.createSession("s1", UploadPriority.TENTATIVE, false);
		file("full", "s1", 5);
		file("empty", "s1", 0);
		long full = db.createTentativeLog("full", "s1", s, "0000");
		db.createTentativeLog("empty", "s1", s, "0001");
		db.createTentativeLog("gone", "s1", s, "0002");
		// Leaves two of the three tentative rows, and nothing is fetched while the session is
		// tentative.
		db.removeTentativeLogs(false);
		assertEquals(2, db.getAllLogFilesForSession(s).size());
		assertNull(db.fetchNextNewLog(UploadPriority.TENTATIVE));
		assertFalse(LogDbAdapter.isDirty());
		// The orphaned-log step sets the dirty flag again, and after the session is activated only
		// "full" is left, with file type "1".
		db.possiblyActivateOrphanedLog();
		assertTrue(LogDbAdapter.isDirty());
		db.activateTentativeSessions();
		Bundle row = db.fetchNextNewLog(UploadPriority.TENTATIVE);
		assertEquals(full, row.getLong("_id"));
		assertEquals("1", row.getString("file_type"));
		assertEquals(1, db.getAllLogFilesForSession(s).size());
		db.createTentativeLog("full", "s1", s, "0003");
		// The new tentative row for "full" is dropped, leaving only the activated one.
		db.removeTentativeLogs(true);
		assertEquals(1, db.getAllLogFilesForSession(s).size());
	}

	@Test
	public void cancelDataUploadsSkipsSessionsWithNoHeaderLeft() throws Exception
	{
		long plain = db.createSession("plain", UploadPriority.NORMAL, false);
		long headerOnly = db.createSession("hdrOnly", UploadPriority.NORMAL, true);
		long withHeader = db.createSession("withHdr", UploadPriority.NORMAL, true);
		long running = db.createSession("running", UploadPriority.TENTATIVE, true);
		finishedLog(withHeader, "h", "withHdr", "9999", "3");
		// With true, only sessions created with the header flag and no header log left go to SKIP.
		// withHdr keeps its header, so only hdrOnly moves.
		db.cancelDataUploads(true);
		assertEquals(headerOnly, (long) db.fetchAllSessions(UploadPriority.SKIP).get("hdrOnly"));
		assertEquals(1, db.fetchAllSessions(UploadPriority.SKIP).size());
		// With false, plain sessions are skipped as well, making two, while the TENTATIVE session
		// stays as it was in both calls.
		db.cancelDataUploads(false);
		Hashtable<String, Long> skipped = db.fetchAllSessions(UploadPriority.SKIP);
		assertEquals(plain, (long) skipped.get("plain"));
		assertEquals(2, skipped.size());
		assertEquals(running, (long) db.fetchAllSessions(UploadPriority.TENTATIVE).get("running"));
	}

	@Test
	public void removeOldestSessionAndOrphanedEntries() throws Exception
	{
		// An empty database gives an empty table rather than null.
		assertTrue(db.removeOldestSession().isEmpty());
		long running = db.createSession("running", UploadPriority.TENTATIVE, false);
		long old = db.createSession("old", UploadPriority.NORMAL, false);
		long newer = db.createSession("newer", UploadPriority.NORMAL, false);
		finishedLog(old, "o1", "old", "0000", "0");
		finishedLog(old, "o2", "old", "0001", "1");
		File gone = file("n1", "newer", 3);
		finishedLog(newer, "n1", "newer", "0000", "1");
		// "old" is removed as the oldest NORMAL session although the tentative one was created
		// first. The map sends each removed file name to its session start.
		Hashtable<String, String> removed = db.removeOldestSession();
		assertEquals(2, removed.size());
		assertEquals("old", removed.get("o1"));
		assertTrue(db.getAllLogFilesForSession(old).isEmpty());
		// Deleting n1's file orphans its row, and the cleanup drops that row and the then empty
		// session while keeping the tentative one.
		gone.delete();
		db.removeOrphanedEntries();
		assertTrue(db.getAllLogFilesForSession(newer).isEmpty());
		assertTrue(db.fetchAllSessions(UploadPriority.NORMAL).isEmpty());
		assertEquals(running, (long) db.fetchAllSessions(UploadPriority.TENTATIVE).get("running"));
	}
}
