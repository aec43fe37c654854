package com.valvotec;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Applies configuration files dropped into the app's external folder: ".prefs" files of key=value
 * lines to the preferences, ".wifi" files (ssid= and key= lines) to the Wi-Fi networks. A file
 * that was applied is deleted; one that could not be stays.
 */
public class ConfigurationUpdater
{
	private static final String LOGFILE_NAME = "ConfigurationUpdater.txt";

	public interface fileHandler
	{
		boolean doWork(File fl);
	}

	private static CheckForUpdatesThread mThread = null;

	/**
	 * -1 until the first check, which starts at once.
	 */
	private static long mLastStartMsecs = -1;

	/**
	 * Starts a check unless one runs or the last one started less than hours ago.
	 */
	public static synchronized void startCheckForUpdates(double hours)
	{
		long now = System.currentTimeMillis();
		if ((mThread != null) && mThread.isAlive())
		{
			return;
		}
		// hours 0.5 gives 1,800,000 ms, so a call 20 minutes after the last start returns early.
		// hours 0 or less never waits.
		if ((mLastStartMsecs >= 0) && (now - mLastStartMsecs < hours * 3600D * 1000D))
		{
			return;
		}
		// Recorded when the check starts, not when it finishes.
		mLastStartMsecs = now;
		mThread = new CheckForUpdatesThread();
		mThread.start();
	}

	public static class CheckForUpdatesThread extends Thread
	{
		public void run()
		{
			// .prefs files are applied before .wifi files.
			handleFiles(".prefs", new UpdatePreferencesFileHandler(this));
			handleFiles(".wifi", new UpdateWifiFileHandler(this));
		}

		private void handleFiles(String ext, fileHandler handler)
		{
			File[] files = FileUtils.getFiles(ext);
			if (files == null)
			{
				return;
			}
			CustomLogger logger = CustomLogger.getLogger(LOGFILE_NAME);
			for (File fl : files)
			{
				if (handler.doWork(fl))
				{
					logger.appendLine("Applied " + fl.getName(), true);
					// Only applied files are deleted, so a failed one is tried again on the next
					// check.
					fl.delete();
				}
				else
				{
					logger.appendLine("Could not apply " + fl.getName(), true);
				}
			}
			logger.flush();
		}
	}

	/**
	 * Passes each file to ConfigurationUpdater.updatePreferences and returns its success flag.
	 */
	static class UpdatePreferencesFileHandler implements ConfigurationUpdater.fileHandler
	{
		final ConfigurationUpdater.CheckForUpdatesThread thread;

		UpdatePreferencesFileHandler(ConfigurationUpdater.CheckForUpdatesThread thread)
		{
			this.thread = thread;
		}

		@Override
		public boolean doWork(File fl)
		{
			return ConfigurationUpdater.updatePreferences(fl);
		}
	}

	/**
	 * Passes each file to ConfigurationUpdater.updateWifi and returns its success flag.
	 */
	static class UpdateWifiFileHandler implements ConfigurationUpdater.fileHandler
	{
		final ConfigurationUpdater.CheckForUpdatesThread thread;

		UpdateWifiFileHandler(ConfigurationUpdater.CheckForUpdatesThread thread)
		{
			this.thread = thread;
		}

		@Override
		public boolean doWork(File fl)
		{
			return ConfigurationUpdater.updateWifi(fl);
		}
	}

	/**
	 * The file's lines, or null when it cannot be read.
	 */
	private static List<String> readLines(File fl)
	{
		List<String> lines = new ArrayList<String>();
		try
		{
			BufferedReader reader = new BufferedReader(new FileReader(fl));
			String line;
			while ((line = reader.readLine()) != null)
			{
				// Lines are trimmed, so "  ssid=x" still matches startsWith("ssid=").
				lines.add(line.trim());
			}
			reader.close();
			return lines;
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/**
	 * key=value lines; blank lines and lines without a key are skipped. "true" and "false" stay
	 * booleans where the preference holds a boolean, and such a preference takes nothing else.
	 */
	public static boolean updatePreferences(File fl)
	{
		List<String> lines = readLines(fl);
		if (lines == null)
		{
			return false;
		}
		SharedPreferences prefs = UserPreferences.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		for (String line : lines)
		{
			int eq = line.indexOf('=');
			// eq 0 means an empty key and -1 means no '='; both lines are skipped.
			if (eq <= 0)
			{
				continue;
			}
			String key = line.substring(0, eq).trim();
			// Only the first '=' splits, so "a=b=c" sets a to "b=c".
			String value = line.substring(eq + 1).trim();
			// getAll reflects stored values, not edits made earlier in this file. Unknown keys and
			// non-boolean keys are written as strings.
			if (prefs.getAll().get(key) instanceof Boolean)
			{
				// The match is case-sensitive: "True" or "yes" for a boolean key is dropped
				// without failing the file.
				if ("true".equals(value) || "false".equals(value))
				{
					editor.putBoolean(key, Boolean.parseBoolean(value));
				}
			}
			else
			{
				editor.putString(key, value);
			}
		}
		// commit writes at once and reports success; its result decides whether the file is
		// deleted.
		return editor.commit();
	}

	/**
	 * Adds and enables the network: WPA with a key, open without. False when there is no ssid or
	 * WifiManager refuses it.
	 */
	public static boolean updateWifi(File fl)
	{
		List<String> lines = readLines(fl);
		if (lines == null)
		{
			return false;
		}
		String ssid = null;
		String key = null;
		for (String line : lines)
		{
			// A later ssid= or key= line overrides an earlier one.
			if (line.startsWith("ssid="))
				ssid = line.substring(5);
			else if (line.startsWith("key="))
				key = line.substring(4);
		}
		if ((ssid == null) || (ssid.length() == 0))
		{
			return false;
		}
		WifiConfiguration config = new WifiConfiguration();
		// Android reads quoted SSID and key values as text; unquoted ones are read as hex.
		config.SSID = "\"" + ssid + "\"";
		// An empty "key=" line still counts as a key and selects WPA.
		if (key == null)
		{
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}
		else
		{
			config.preSharedKey = "\"" + key + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		}
		WifiManager wifiManager = (WifiManager) AxLoggerApplication.getAppContext().getSystemService(Context.WIFI_SERVICE);
		int id = wifiManager.addNetwork(config);
		// addNetwork returns -1 on failure. Passing false to enableNetwork leaves the other
		// networks enabled.
		return (id >= 0) && wifiManager.enableNetwork(id, false);
	}
}
