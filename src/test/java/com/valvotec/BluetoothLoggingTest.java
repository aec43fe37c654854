/*
 * Feeds bytes from a fake device through the Bluetooth service into session files and checks the
 * resulting database rows. The first session is plain and split at the size limit; the second
 * uploads headers only.
 */
package com.valvotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.valvotec.LogDbAdapter.UploadPriority;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLoggingTest
{
	/** The finished rows as "file_no type size extension", taken off the database. */
	private static List<String> rows()
	{
		List<String> rows = new ArrayList<String>();
		LogDbAdapter db = LogDbAdapter.getInstance();
		Bundle row;
		// Each fetched row is deleted after reading, so the loop ends and a later call sees only
		// rows made since.
		while ((row = db.fetchNextNewLog(UploadPriority.TENTATIVE)) != null)
		{
			File fl = FileUtils.getDataFile(row.getString("filename"), row.getString("session_start"));
			// Data files sit two folders below Sessions.
			assertEquals("Sessions", fl.getParentFile().getParentFile().getName());
			rows.add(row.getString("file_no") + " " + row.getString("file_type") + " " + fl.length()
					+ fl.getName().substring(fl.getName().lastIndexOf('.')));
			db.deleteLog(row.getLong("_id"));
		}
		return rows;
	}

	@Test
	public void theDevicesBytesGoIntoSessionFilesAndRows() throws Exception
	{
		Host.device();
		Host.storeAddress(false);
		EksoLogger logger = Host.start();
		Host.network(false, false, false);
		OutputStream device = Host.connectByTimer(logger);
		// 3100 writes of 1000 bytes give 3,100,000 bytes.
		for (int i = 0; i < 3100; i++)
			device.write(new byte[1000]);
		device.close(); // the device goes away
		Host.waitFor("session end", () -> Host.service().getState() == 1 && !FileDumper.IsRunning());
		assertEquals(3100000, BluetoothChatService.getTotalReceived());
		Host.waitFor("the screen", () -> Host.screen(logger).contains("BT received: 3,100,000\n  In files: 3,100,000\n"));
		List<String> rows = rows();
		assertEquals(2, rows.size());
		// The first file passes 3,000,000 bytes with the buffer that crossed the limit, so its
		// size is 300 followed by four digits and its type is 0; the last file of a session has
		// type 1.
		assertTrue(rows.get(0), rows.get(0).matches("0000 0 300\\d{4}\\.slog"));
		assertTrue(rows.get(1), rows.get(1).matches("0001 1 \\d+\\.slog"));

		// uploading headers only: a wrapped header becomes a header file
		UserPreferences.getPrefs().edit().putBoolean("pref_upload_headers_only", true).commit();
		device = Host.connectByTimer(logger);
		device.write(FileDumperTest.wrapped(500));
		device.close();
		Host.waitFor("session end", () -> Host.service().getState() == 1 && !FileDumper.IsRunning());
		// wrapped(500) is 580 bytes: the 500 data bytes become header file 9999 of type 3, while
		// the log keeps all 580.
		assertEquals(List.of("9999 3 500.shdr", "0000 1 580.slog"), rows());
	}
}
