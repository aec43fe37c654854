/*
 * Drives the main activity's "more" popup: removing empty log files, clearing orphaned rows,
 * writing generated data of a chosen size, and clearing statistics. Each pick opens the popup
 * again from the menu. answerSize returns the size as UtilGetNumericValueActivity's result, and
 * the test then checks the files written and the counters shown on screen.
 */
package com.valvotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.PopupMenu;

import com.valvotec.LogDbAdapter.UploadPriority;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class MoreMenuTest
{
	/**
	 * Calls the popup's listener directly with the item, after checking the popup has four
	 * entries.
	 */
	private static void pick(EksoLogger logger, int id)
	{
		shadowOf(logger).clickMenuItem(R.id.more);
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		assertEquals(4, popup.getMenu().size());
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
	}

	/** Answers the size asked by UtilGetNumericValueActivity. */
	private static void answerSize(EksoLogger logger, double megabytes)
	{
		pick(logger, R.id.test2);
		// Takes the request the activity started and answers it with the extra "v" in megabytes.
		Intent ask = shadowOf(logger).getNextStartedActivityForResult().intent;
		assertEquals(UtilGetNumericValueActivity.class.getName(), ask.getComponent().getClassName());
		shadowOf(logger).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("v", megabytes));
	}

	@Test
	public void upkeepFakeDataAndStats() throws Exception
	{
		EksoLogger logger = Host.start();
		Host.network(false, false, false);
		LogDbAdapter db = LogDbAdapter.getInstance();
		long s = db.createSession("s", UploadPriority.NORMAL, false);
		Host.finishedLog(s, "s", "empty.slog", "0000", "0", new byte[0]);
		Host.finishedLog(s, "s", "full.slog", "0001", "1", new byte[4]);

		// Only the zero-byte file is removed.
		pick(logger, R.id.delete_empty_log_files);
		assertFalse(FileUtils.getDataFile("empty.slog", "s").exists());
		assertTrue(FileUtils.getDataFile("full.slog", "s").exists());
		// The row of the removed file is dropped, leaving the row of full.slog.
		pick(logger, R.id.clear_orphaned_db_entries);
		assertEquals(1, db.getAllLogFilesForSession(s).size());

		// 0 or more than 20000 MB starts nothing
		answerSize(logger, 0);
		answerSize(logger, 20001);
		Host.idle();
		// Neither 0 nor 20001 opened any dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		answerSize(logger, 1);
		Host.waitFor("Done", () -> "Done".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		// The writer thread must stop before the sizes are summed.
		Host.waitFor("written", () -> !FileDumper.IsRunning());
		long written = 0;
		for (File fl : FileManager.getDataFiles())
			written += fl.length();
		// 1 MB gives seven files of 128 × 1024 + 1 = 131073 bytes, 917511 bytes in all, plus the 4
		// bytes of full.slog.
		assertEquals(4 + 7 * (128 * 1024 + 1), written);
		// The counter covers only the written files, not full.slog.
		assertEquals(7 * (128 * 1024 + 1), (long) FileDumper.getTotalBytesInFiles());

		pick(logger, R.id.clear_stats);
		assertEquals(0, (long) FileDumper.getTotalBytesInFiles());
		// The zeroed counters reach the screen through posted work, so the rows are polled.
		Host.waitFor("screen", () -> Host.screen(logger).contains("BT received: 0\n  In files: 0\n  Uploaded: 0\n  Throughput: 0\n"));
	}
}
