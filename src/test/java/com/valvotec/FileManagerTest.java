/*
 * Drives the file manager screen from the main activity's menu to a confirmed "delete all". The
 * test seeds two sessions with finished logs and a stray file in the private folder, then checks
 * the listed rows. It waits for the deletion, which finishes off the main thread, and then checks
 * the list, the progress dialog, the database rows and the stray file. The LogDbAdapter singleton
 * and the card set up by Host.start are the state the screen and the test share.
 */
package com.valvotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.valvotec.LogDbAdapter.UploadPriority;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest
{
	@Test
	public void listsTheFilesAndDeletesThemAll() throws Exception
	{
		EksoLogger logger = Host.start();
		// All networks are reported disconnected right after start, so the list is read while the
		// seeded logs are still in place.
		Host.network(false, false, false);
		LogDbAdapter db = LogDbAdapter.getInstance();
		long s1 = db.createSession("s1", UploadPriority.NORMAL, false);
		Host.finishedLog(s1, "s1", "a.slog", "0000", "1", new byte[10]);
		// The TENTATIVE session plays the running one, and the test expects its log to survive the
		// deletion.
		long running = db.createSession("now", UploadPriority.TENTATIVE, false);
		Host.finishedLog(running, "now", "b.slog", "0000", "0", new byte[3]);
		// The file has no database row, yet the test expects delete-all to remove it too.
		File leftover = FileUtils.getExternalStoragePrivateFile("old.hdr");
		leftover.createNewFile();

		shadowOf(logger).clickMenuItem(R.id.file_mgr);
		Intent intent = shadowOf(logger).getNextStartedActivity();
		FileManager files = Robolectric.buildActivity(FileManager.class, intent).setup().get();
		ListView list = (ListView) files.findViewById(R.id.file_list);
		// Two rows, a.slog and b.slog. The stray .hdr file is not listed.
		assertEquals(2, list.getAdapter().getCount());
		// The row order is not fixed, so both rows are joined before searching, and the failure
		// message shows both.
		assertTrue(String.valueOf(list.getAdapter().getItem(0)) + list.getAdapter().getItem(1),
				(list.getAdapter().getItem(0) + " " + list.getAdapter().getItem(1)).contains("s1/a.slog  10 bytes"));

		// The first option item asks for confirmation, and the dialog's positive button starts the
		// deletion.
		shadowOf(files).clickMenuItem(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work posted by the click, so the progress dialog exists before it is
		// fetched.
		Host.idle();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The deletion ends off the main thread, so the test polls until one row is left and the
		// progress dialog is gone.
		Host.waitFor("deleted", () -> list.getAdapter().getCount() == 1 && !progress.isShowing());
		assertEquals(2, progress.getMax()); // s1 and the empty session of the start
		assertEquals("now/b.slog  3 bytes", list.getAdapter().getItem(0));
		// Deleting a session removes its rows as well as its files.
		assertTrue(db.getAllLogFilesForSession(s1).isEmpty());
		assertFalse(leftover.exists());
	}
}
