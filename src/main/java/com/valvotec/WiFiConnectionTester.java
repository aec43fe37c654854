/*
 * A background thread that checks whether uploading works by fetching the data server page. When
 * the logger reports WiFi in use and that fetch fails, it turns WiFi off. When WiFi is not in use,
 * it turns WiFi on, waits 20 seconds and starts another tester thread to check again. test()
 * limits new runs to one per three hours through the static mLastTest, but the follow-up started
 * from run does not go through that limit.
 */
package com.valvotec;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.chilkatsoft.CkHttp;

public class WiFiConnectionTester extends Thread
{
    private static final String     TAG                         = "WiFiConnectionTester";
    private static final String     HTTP_DATA_SERVER_URL
                                                = "http://data-server.example";
    /**
     * 3 × 60 × 60 × 1000 = 10,800,000 ms, i.e. three hours between tests started through test().
     */
    private static final int        INT_MinInterval             =
                                                 3 * 60 * 60 * 1000;
    /**
     * Starting at 0 makes the first test() call run, since the current time far exceeds the
     * interval.
     */
    static long                     mLastTest   = 0;

    public static void test()
    {
        long now = System.currentTimeMillis();
        if (now - mLastTest >= INT_MinInterval)
        {
            // The timestamp is set before the thread starts, so calls during or soon after a run
            // are throttled.
            mLastTest = now;
            WiFiConnectionTester tester = new WiFiConnectionTester();
            tester.start();
        }
    }

    @Override
    public void run()
    {
        EksoLogger logger = EksoLogger.getInstance();
        EksoLogger.NetworkType network_type = logger.getNetwork();
        // The probe is made before the branch, so it runs even when WiFi is not in use and its
        // result is then unused.
        boolean trouble = connectionExistsButTransferFails();
        boolean using_wifi =
                                    network_type == EksoLogger.NetworkType.Both ||
                                    network_type == EksoLogger.NetworkType.WiFi;

        if (using_wifi)
        {
            if (trouble)
            {
                // Shut off wireless; a later test turns it back on.
                WifiManager wifiManager =
                        (WifiManager) logger.getSystemService(Context.WIFI_SERVICE);
                wifiManager.setWifiEnabled(false);
            }
        }
        else
        {
            // Turning WiFi on and starting a fresh tester directly lets the next run see the new
            // network type: if WiFi is then in use it is checked, otherwise this cycle repeats.
            WifiManager wifiManager =
                        (WifiManager) logger.getSystemService(Context.WIFI_SERVICE);
            wifiManager.setWifiEnabled(true);
            try
            {
                sleep(20000L);
                // start a next test.
                WiFiConnectionTester tester = new WiFiConnectionTester();
                tester.start();
            }
            catch (InterruptedException e)
            {
                // If the wait is interrupted, no retest is started, so WiFi is switched back off.
                wifiManager.setWifiEnabled(false);
            }
        }
    }

    /**
     * Returns false when the logger says the network is not fit for upload. Otherwise it returns
     * true unless the fetched page is non-empty and contains "Data Views"; for example, an empty
     * reply, a page without that text, or a thrown exception all give true.
     */
    public boolean connectionExistsButTransferFails()
    {
        boolean ret = false;
        EksoLogger logger = EksoLogger.getInstance();
        if (logger.isNetworkOkForUpload())
        {
            /*
             *   try to fetch a page from the server.
             */
            ret = true;
            CkHttp http = MacDetails.createHttp();
            http.put_ConnectTimeout(20);

            try
            {
                String response = http.quickGetStr(HTTP_DATA_SERVER_URL);
                if (response == null || response.length() == 0)
                    ret = true;
                else
                    ret = false;
                if (!ret)
                {
                    // The "Data Views" text marks the expected page, so any other non-empty reply
                    // counts as a failed transfer.
                    boolean good_connection = response.contains("Data Views");
                    if (good_connection)
                        ret = false;
                    else
                        ret = true;
                }
            }
            catch (Exception e)
            {
                // ret is already true here, so an exception during the fetch reports trouble.
                Log.e(TAG, e.toString());
            }
        }
        return ret;
    }
}
