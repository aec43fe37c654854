package com.valvotec;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Static file helpers over the app's external files folder (logs and session data) and its
 * private internal files (small state such as the previous version).
 */
public class FileUtils
{
	private static final String TAG = "FileUtils";

	/**
	 * A FAT folder holds at most 65534 entries.
	 */
	private static final int MAX_FILES_IN_FOLDER = 65534;

	/**
	 * The app's external files folder, or null while the card is not mounted.
	 */
	public static File getExternalStorageDir()
	{
		// This is checked on every call, so callers must handle null whenever the card is removed.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			return null;
		}
		return AxLoggerApplication.getAppContext().getExternalFilesDir(null);
	}

	public static File getExternalStoragePrivateFile(String name)
	{
		File dir = getExternalStorageDir();
		return (dir != null) ? new File(dir, name) : null;
	}

	public static File getExternalStorageSubDir(String sub)
	{
		File dir = getExternalStoragePrivateFile(sub);
		if (dir != null)
		{
			// The result of mkdirs is ignored, so the File is returned even if the folder could
			// not be made.
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * Sessions/<session start>/fileName, with the characters that a FAT card refuses in the session
	 * start replaced by '_'.
	 */
	public static File getDataFile(String fileName, String sessionStart)
	{
		// Example: a start of "a:b/c" gives the folder "a_b_c".
		File dir = getExternalStorageSubDir("/Sessions/" + sessionStart.replaceAll("[\\\\/:*?\"<>|]", "_"));
		return (dir != null) ? new File(dir, fileName) : null;
	}

	public static File[] getFiles(final String ext)
	{
		File dir = getExternalStorageDir();
		if (dir == null)
		{
			return null;
		}
		return dir.listFiles(new java.io.FileFilter()
		{
			public boolean accept(File fl)
			{
				// Folders are left out. ext is a plain name suffix, so "log" also matches
				// "catalog".
				return fl.isFile() && fl.getName().endsWith(ext);
			}
		});
	}

	public static long getAvailableSpaceInMegaBytes()
	{
		File dir = getExternalStorageDir();
		if (dir == null)
		{
			return 0;
		}
		StatFs stat = new StatFs(dir.getPath());
		// Multiplying before dividing keeps precision. Example: 1000 blocks of 4096 bytes is
		// 4096000 / 1048576, which rounds down to 3 MB.
		return stat.getAvailableBlocksLong() * stat.getBlockSizeLong() / (1024 * 1024);
	}

	public static boolean canWeAddNFilesToFolder(File dir, int n)
	{
		String[] entries = (dir != null) ? dir.list() : null;
		// Also false when the folder cannot be listed. Example: 65530 entries plus 4 fits, but
		// plus 5 does not.
		return (entries != null) && (entries.length + n <= MAX_FILES_IN_FOLDER);
	}

	public static void deleteEmptySubDirs(File dir)
	{
		File[] subs = (dir != null) ? dir.listFiles() : null;
		if (subs == null)
		{
			return;
		}
		for (File sub : subs)
		{
			if (sub.isDirectory())
			{
				// Subfolders are handled first, so a folder that held only empty folders is
				// removed too.
				deleteEmptySubDirs(sub);
				sub.delete(); // only succeeds when it is empty
			}
		}
	}

	public static void writeStringToFile(String text, String name, boolean append)
	{
		File fl = getExternalStoragePrivateFile(name);
		if (fl == null)
		{
			return;
		}
		try
		{
			FileWriter writer = new FileWriter(fl, append);
			writer.write(text);
			writer.close();
		}
		catch (IOException e)
		{
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * The whole private file, or null when it does not exist.
	 */
	public static byte[] readInternalStoragePrivate(String name)
	{
		try
		{
			FileInputStream in = AxLoggerApplication.getAppContext().openFileInput(name);
			byte[] bytes = new byte[(int) in.getChannel().size()];
			int read = 0;
			// Loops because a single read may return fewer bytes than asked.
			while (read < bytes.length)
			{
				read += in.read(bytes, read, bytes.length - read);
			}
			in.close();
			return bytes;
		}
		catch (IOException e)
		{
			// A missing file throws FileNotFoundException, which is an IOException, so it also
			// gives null.
			return null;
		}
	}

	public static void writeInternalStoragePrivate(String name, byte[] bytes)
	{
		try
		{
			// MODE_PRIVATE replaces any earlier content of the file.
			FileOutputStream out = AxLoggerApplication.getAppContext().openFileOutput(name, Context.MODE_PRIVATE);
			out.write(bytes);
			out.close();
		}
		catch (IOException e)
		{
			Log.e(TAG, e.toString());
		}
	}
}
