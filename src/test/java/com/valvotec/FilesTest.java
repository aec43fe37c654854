/*
 * Checks two storage rules on a mounted card: where a session's data file is placed, and when a
 * logger moves its file aside to start a new one.
 */
package com.valvotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FilesTest
{
	@Test
	public void dataFilesGoInSessionFoldersAFatCardAccepts()
	{
		Host.card();
		// The colons in the session start become underscores in the folder name, because a FAT
		// card rejects ':' in names; for example, "17:03:46.123+01:00" becomes
		// "17_03_46.123+01_00".
		File fl = FileUtils.getDataFile("x.slog", "2026-12-12 17:03:46.123+01:00");
		assertEquals("x.slog", fl.getName());
		assertEquals("2026-12-12 17_03_46.123+01_00", fl.getParentFile().getName());
		assertEquals("Sessions", fl.getParentFile().getParentFile().getName());
		assertTrue(fl.getParentFile().isDirectory());
		// With the card removed, getDataFile returns null instead of a path.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertNull(FileUtils.getDataFile("x.slog", "s"));
	}

	@Test
	public void aLoggerRotatesItsFilePast250000Bytes() throws Exception
	{
		Host.card();
		File big = FileUtils.getExternalStoragePrivateFile("Big.txt");
		// 250001 bytes is one byte past the limit and 250000 is exactly at it, so the pair shows
		// the bound is strict.
		Files.write(big.toPath(), new byte[250001]);
		File small = FileUtils.getExternalStoragePrivateFile("Small.txt");
		Files.write(small.toPath(), new byte[250000]);
		// Getting each logger and flushing it is what the test expects to trigger rotation:
		// Big.txt moves whole to Big.txt.old and restarts with the start marker, while Small.txt
		// is appended to and grows past 250000.
		CustomLogger.getLogger("Big.txt").flush();
		CustomLogger.getLogger("Small.txt").flush();
		assertEquals(250001, FileUtils.getExternalStoragePrivateFile("Big.txt.old").length());
		assertTrue(new String(Files.readAllBytes(big.toPath())).contains("#### Started ####"));
		assertFalse(FileUtils.getExternalStoragePrivateFile("Small.txt.old").exists());
		assertTrue(small.length() > 250000);
	}
}
