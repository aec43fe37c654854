/*
 * Checks that Wi-Fi stays on while a server on local port 80 is the upload server and goes off
 * when it serves another page, and that the app's timer switches it back on once no network is
 * left.
 */
package com.valvotec;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uploadserver.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class WiFiConnectionTesterTest
{
	@Test
	public void wifiStaysOnlyWhileItReachesTheDataPage() throws Exception
	{
		EksoLogger logger = Host.start();
		WifiManager wifi = (WifiManager) logger.getSystemService(Context.WIFI_SERVICE);

		UploadServer server = Host.server();
		new WiFiConnectionTester().run();
		server.stop();
		assertTrue(wifi.isWifiEnabled());

		// a page without "Data Views": Wi-Fi goes off
		HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		other.createContext("/", exchange -> {
			// The length 5 matches the five bytes of login; a different length would make the
			// exchange fail.
			exchange.sendResponseHeaders(200, 5);
			exchange.getResponseBody().write("login".getBytes());
			exchange.close();
		});
		other.start();
		new WiFiConnectionTester().run();
		other.stop(0);
		assertFalse(wifi.isWifiEnabled());

		// with no network left the app's timer tests again, which switches Wi-Fi on
		Host.network(false, false, false);
		EksoLogger.runTimerHandler();
		Host.waitFor("Wi-Fi on", () -> wifi.isWifiEnabled());
	}
}
