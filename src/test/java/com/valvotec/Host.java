package com.valvotec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's part in a run under Robolectric: a mounted card with free space, a battery, and the
 * app started through its manifest's launcher activity.
 */
public class Host
{
	static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	/** A mounted card with about 4 GB free. */
	static void card()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		int blocks = 1024 * 1024;
		ShadowStatFs.registerStats(app().getExternalFilesDir(null), blocks, blocks, blocks);
	}

	/** A sticky battery broadcast: level in percent, plugged 0 (battery), AC or USB. */
	static Intent battery(int level, int plugged)
	{
		Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
		intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
		intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
		intent.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
		app().sendStickyBroadcast(intent);
		return intent;
	}

	/** The connected networks: Wi-Fi, mobile (roaming or not), or none. */
	static void network(boolean wifi, boolean mobile, boolean roaming)
	{
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		ShadowConnectivityManager shadow = shadowOf(cm);
		setNetwork(shadow, ConnectivityManager.TYPE_WIFI, "WIFI", wifi, false);
		setNetwork(shadow, ConnectivityManager.TYPE_MOBILE, "MOBILE", mobile, roaming);
	}

	private static void setNetwork(ShadowConnectivityManager shadow, int type, String name, boolean connected,
			boolean roaming)
	{
		NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		ReflectionHelpers.setField(ni, "mTypeName", name);
		ni.setRoaming(roaming);
		shadow.setNetworkInfo(type, ni);
	}

	/** Card, battery on AC, Wi-Fi and Bluetooth on, then EksoLogger built and resumed as the launcher starts it. */
	static EksoLogger start()
	{
		card();
		battery(80, BatteryManager.BATTERY_PLUGGED_AC);
		network(true, false, false);
		BluetoothAdapter.getDefaultAdapter().enable();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("00:11:22:AA:BB:CC");
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+15550100");
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		ActivityController<EksoLogger> controller = Robolectric.buildActivity(EksoLogger.class, launch).setup();
		idle();
		return controller.get();
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The title bar and the info rows as the screen shows them. */
	@SuppressWarnings("unchecked")
	static String screen(EksoLogger logger)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(((TextView) logger.findViewById(R.id.title_left_text)).getText()).append(" | ");
		sb.append(((TextView) logger.findViewById(R.id.title_right_text)).getText()).append('\n');
		ListView info = (ListView) logger.findViewById(R.id.list_main_info);
		for (int i = 0; (info.getAdapter() != null) && (i < info.getAdapter().getCount()); i++)
		{
			HashMap<String, String> row = (HashMap<String, String>) info.getAdapter().getItem(i);
			sb.append("  ").append(row.get("key")).append(": ").append(row.get("value")).append('\n');
		}
		return sb.toString();
	}
}
