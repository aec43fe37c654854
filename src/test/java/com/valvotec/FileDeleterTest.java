/*
 * Checks the messages FileDeleter posts while it removes every SKIP session with its files, and
 * that none remain afterwards.
 */
package com.valvotec;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.valvotec.LogDbAdapter.UploadPriority;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileDeleterTest
{
	@Test
	public void reportsTheCountThenEachSessionThenTheEnd() throws Exception
	{
		Host.card();
		LogDbAdapter db = LogDbAdapter.getInstance();
		for (String start : new String[] { "a", "b" })
			Host.finishedLog(db.createSession(start, UploadPriority.SKIP, false), start, start + ".slog", "0000", "1", new byte[1]);
		List<String> messages = new ArrayList<String>();
		// The handler runs on the main looper, so its messages queue until Host.idle after join.
		FileDeleter deleter = new FileDeleter(new Handler(Looper.getMainLooper())
		{
			public void handleMessage(Message msg)
			{
				messages.add(msg.arg1 + "/" + msg.arg2);
			}
		});
		deleter.start();
		deleter.join();
		Host.idle();
		// First -1/2 gives the session count; then 1 and 2 number each session, and -1/0 marks the
		// end.
		assertEquals("[-1/2, 1/0, 2/0, -1/0]", messages.toString());
		assertEquals(0, db.fetchAllSessions(UploadPriority.SKIP).size());
		assertEquals(0, FileManager.getDataFiles().size());
	}
}
