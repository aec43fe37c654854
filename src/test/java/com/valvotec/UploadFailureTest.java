/*
 * Checks that, with no upload server, a failed upload is logged and followed by the 3 s powered
 * wait before the next file is tried, that the failure turns Wi-Fi off, and that the failed file's
 * row stays in its session.
 */
package com.valvotec;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.valvotec.LogDbAdapter.UploadPriority;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadFailureTest
{
	@Test
	public void aFailedUploadGoesBehindTheOthersWaitsAndTestsTheWifi() throws Exception
	{
		// no upload server, and no page behind the Wi-Fi
		EksoLogger logger = Host.start();
		WifiManager wifi = (WifiManager) logger.getSystemService(Context.WIFI_SERVICE);
		assertTrue(wifi.isWifiEnabled());
		LogDbAdapter db = LogDbAdapter.getInstance();
		long s = db.createSession("s", UploadPriority.NORMAL, false);
		Host.finishedLog(s, "s", "a.slog", "0000", "0", new byte[5]);
		Host.finishedLog(s, "s", "b.slog", "0001", "1", new byte[5]);
		Host.waitFor("Wi-Fi off", () -> !wifi.isWifiEnabled());
		Host.waitFor("second file", () -> Host.log("RESTUploader.txt").contains("Start file upload: b.slog"));
		String log = Host.log("RESTUploader.txt");
		// (?s) lets .* cross line breaks, so these four entries only need to appear in this order
		// anywhere in the log.
		assertTrue(log, log.matches("(?s).*Start file upload: a.slog.*Upload failed.*wait powered: 3s.*Start file upload: b.slog.*"));
		assertTrue(db.getAllLogFilesForSession(s).containsKey("a.slog"));
	}
}
