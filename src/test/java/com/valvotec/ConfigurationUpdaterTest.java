/*
 * Drops prefs and wifi files into the app's external private folder and starts the app. Its first
 * timer run must apply and delete the usable files and keep and log the bad one. A later call to
 * startCheckForUpdates must skip a check that falls within the given hours.
 */
package com.valvotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationUpdaterTest
{
	/**
	 * Writes the text as a file in the external private folder, where the updater finds it.
	 */
	private static File drop(String name, String text) throws Exception
	{
		File fl = FileUtils.getExternalStoragePrivateFile(name);
		Files.write(fl.toPath(), text.getBytes());
		return fl;
	}

	@Test
	@SuppressWarnings("deprecation")
	public void filesInTheExternalFolderUpdatePreferencesAndWifi() throws Exception
	{
		Host.card();
		// Malformed lines sit between valid ones; the asserts below show that later valid lines
		// still apply.
		File prefs = drop("new.prefs", "pref_disable_upload=true\n\nno equals sign\n=no key\n"
				+ "pref_shutdown_threshold=45\nnew_key=hello\npref_upload_while_roaming=maybe\n");
		File wpa = drop("home.wifi", "ssid=Home\nkey=secret1234\n");
		File open = drop("cafe.wifi", "ssid=Cafe\n");
		File bad = drop("bad.wifi", "key=nossid\n");
		Host.start(); // the timer's first run, 2 s later, checks
		Host.waitFor("applied", () -> !prefs.exists() && !wpa.exists() && !open.exists());
		assertTrue(UserPreferences.getBool("pref_disable_upload"));
		assertEquals("45", UserPreferences.getString("pref_shutdown_threshold"));
		assertEquals("hello", UserPreferences.getString("new_key"));
		// A value of maybe reads back as false.
		assertFalse(UserPreferences.getBool("pref_upload_while_roaming"));

		WifiManager wifi = (WifiManager) Host.app().getSystemService(Context.WIFI_SERVICE);
		List<WifiConfiguration> networks = wifi.getConfiguredNetworks();
		assertEquals(2, networks.size());
		for (WifiConfiguration network : networks)
		{
			// Configured SSIDs are stored wrapped in double quotes.
			boolean home = network.SSID.equals("\"Home\"");
			assertTrue(network.SSID, home || network.SSID.equals("\"Cafe\""));
			// A key makes the network WPA-PSK; an ssid alone makes it open.
			assertTrue(network.allowedKeyManagement.get(home ? WifiConfiguration.KeyMgmt.WPA_PSK : WifiConfiguration.KeyMgmt.NONE));
		}
		// A wifi file with no ssid is kept and logged rather than deleted.
		assertTrue(bad.exists());
		assertTrue(Host.log("ConfigurationUpdater.txt").contains("Could not apply bad.wifi"));

		// at most one check per the given hours
		File later = drop("later.prefs", "new_key=again\n");
		// The first run checked moments ago, so a 1-hour limit skips this check; 0 hours lets the
		// next one through.
		ConfigurationUpdater.startCheckForUpdates(1.0);
		Thread.sleep(500);
		assertTrue(later.exists());
		ConfigurationUpdater.startCheckForUpdates(0.0);
		Host.waitFor("applied", () -> !later.exists());
		assertEquals("again", UserPreferences.getString("new_key"));
	}
}
