package com.valvotec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;
import android.os.Environment;

import com.valvotec.LogDbAdapter.UploadPriority;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileDumperTest
{
	/** 40 x 0x96, n data bytes, 40 x 0xA5. */
	static byte[] wrapped(int n)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(intro());
		out.writeBytes(data(n));
		byte[] trailer = new byte[40];
		Arrays.fill(trailer, (byte) 0xA5);
		out.writeBytes(trailer);
		return out.toByteArray();
	}

	static byte[] intro()
	{
		byte[] intro = new byte[40];
		Arrays.fill(intro, (byte) 0x96);
		return intro;
	}

	/**
	 * Values 1 to 100 repeating; none is 0 or equals 0x96 or 0xA5, the intro and trailer bytes.
	 */
	static byte[] data(int n)
	{
		byte[] data = new byte[n];
		for (int i = 0; i < n; i++)
			data[i] = (byte) (1 + i % 100);
		return data;
	}

	@Before
	public void setUp()
	{
		Host.card();
	}

	/** One session: the buffers through a FileDumper, then its rows as "file_no type size". */
	private static List<String> session(byte[]... buffers) throws Exception
	{
		FileDumper dumper = FileDumper.CreateAndStart(Host.app());
		for (byte[] buffer : buffers)
			dumper.Add(buffer, buffer.length, true);
		dumper.StopIt();
		// Join before reading rows, since the dumper's thread writes them.
		dumper.join();
		List<String> rows = new ArrayList<String>();
		LogDbAdapter db = LogDbAdapter.getInstance();
		Bundle row;
		while ((row = db.fetchNextNewLog(UploadPriority.TENTATIVE)) != null)
		{
			File fl = FileUtils.getDataFile(row.getString("filename"), row.getString("session_start"));
			rows.add(row.getString("file_no") + " " + row.getString("file_type") + " " + fl.length());
			// Keeps the header file's bytes for the caller to compare. The static field outlives
			// the call.
			if (fl.getName().endsWith(".shdr"))
				header = Files.readAllBytes(fl.toPath());
			db.deleteLog(row.getLong("_id"));
		}
		return rows;
	}

	private static byte[] header;

	@Test
	public void aNewFileStartsPastThreeMillionBytes() throws Exception
	{
		// checked before each buffer, so a file ends with the buffer that took it past the limit
		assertEquals(Arrays.asList("0000 0 3000001", "0001 1 1"), session(new byte[1500000], new byte[1500000],
				new byte[1], new byte[1]));
		// A session's only file is type 1, as the last one is.
		assertEquals(Arrays.asList("0000 1 10"), session(new byte[10]));
		// No bytes, no rows.
		assertEquals(Arrays.asList(), session());
	}

	@Test
	public void headerRules() throws Exception
	{
		UserPreferences.getPrefs().edit().putBoolean("pref_upload_headers_only", true).commit();
		// Cleared so a value from an earlier session cannot satisfy the array check.
		header = null;
		// a complete header, split across buffers, keeps exactly its bytes
		byte[] full = wrapped(1000);
		// The header file holds only the 1,000 data bytes; the log holds all 40 + 1,000 + 40 =
		// 1,080.
		assertEquals(Arrays.asList("9999 3 1000", "0000 1 1080"), session(Arrays.copyOf(full, 500),
				Arrays.copyOfRange(full, 500, full.length)));
		assertArrayEquals(data(1000), header);
		// too short: fewer than 100 bytes
		assertEquals(Arrays.asList("0000 1 179"), session(wrapped(99)));
		// incomplete (no trailer) is kept at session end only from 900 bytes on
		assertEquals(Arrays.asList("0000 1 939"), session(intro(), data(899)));
		assertEquals(Arrays.asList("9999 3 900", "0000 1 940"), session(intro(), data(900)));
		// too large: saved as it is once past 5000000 bytes
		header = null;
		assertEquals("9999 3 5000001", session(intro(), data(5000001)).get(0));
		assertEquals(5000001, header.length);
		// a too large header never replaces one already saved
		assertEquals("9999 3 100", session(wrapped(100), intro(), data(5000001)).get(0));
	}

	@Test
	public void aSessionEndsWhenTheCardIsGoneAndNothingIsLeftToRemove() throws Exception
	{
		// The card is gone before the dumper starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		FileDumper dumper = FileDumper.CreateAndStart(Host.app());
		dumper.StopIt();
		// Bounded join: if the thread hangs, isAlive below fails instead of the test hanging.
		dumper.join(5000);
		assertFalse(dumper.isAlive());
	}
}
