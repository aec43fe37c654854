/*
 * onReceive runs EksoLogger.runTimerHandler for each alarm broadcast, so startAlarm must have run
 * before any timer work arrives this way. The static flag, guarded by startAlarm's class lock, is
 * the only state shared between calls.
 */
package com.valvotec;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

/**
 * Woken every 5 minutes by an alarm to run EksoLogger's timer handler, also while the phone
 * sleeps. startAlarm also registers EksoPowerManager's receiver, once per process.
 */
public class MyBroadcastreceiver extends BroadcastReceiver
{
	private static final long ALARM_INTERVAL_MSECS = 5 * 60 * 1000L;

	/**
	 * Read and written only inside the synchronized startAlarm, so two concurrent calls cannot
	 * register the power receiver twice.
	 */
	private static boolean mPowerReceiverRegistered = false;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		EksoLogger.runTimerHandler();
	}

	public static synchronized void startAlarm(Context context)
	{
		// The application context ties both registrations to the process rather than to the
		// calling activity.
		Context app = context.getApplicationContext();

		if (!mPowerReceiverRegistered)
		{
			IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			filter.addAction(Intent.ACTION_BATTERY_LOW);
			filter.addAction(Intent.ACTION_BATTERY_OKAY);
			filter.addAction(Intent.ACTION_POWER_CONNECTED);
			filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
			filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			filter.addAction(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED);
			app.registerReceiver(EksoPowerManager.getBroadcastReceiver(), filter);
			mPowerReceiverRegistered = true;
		}

		// Each call builds a matching PendingIntent (same receiver, request code 0), so
		// AlarmManager replaces the earlier repeating alarm instead of adding a second one.
		PendingIntent pending = PendingIntent.getBroadcast(app, 0, new Intent(app, MyBroadcastreceiver.class), 0);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The first broadcast comes one interval after the call, not at once;
		// ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the device.
		alarms.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + ALARM_INTERVAL_MSECS,
				ALARM_INTERVAL_MSECS, pending);
	}
}
