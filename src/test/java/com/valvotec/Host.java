package com.valvotec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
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

import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import uploadserver.UploadServer;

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
		// Total, free and available are all 1,048,576 blocks; at 4,096 bytes a block that is 4 GB.
		int blocks = 1024 * 1024;
		ShadowStatFs.registerStats(app().getExternalFilesDir(null), blocks, blocks, blocks);
	}

	/** A sticky battery broadcast: level in percent, plugged 0 (battery), AC or USB. */
	static Intent battery(int level, int plugged)
	{
		Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
		intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
		// Scale 100, so level reads directly as a percentage.
		intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
		intent.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
		// Sticky, so a receiver registered later still gets the latest battery state.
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
		// Only the State argument follows connected; the detailed state is CONNECTED either way.
		NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		// Set by reflection, as NetworkInfo has no public setter for the type name.
		ReflectionHelpers.setField(ni, "mTypeName", name);
		ni.setRoaming(roaming);
		shadow.setNetworkInfo(type, ni);
	}

	/**
	 * Card, battery on AC, Wi-Fi and Bluetooth on, then EksoLogger built and resumed as the launcher
	 * starts it.
	 */
	static EksoLogger start()
	{
		return start(80, BatteryManager.BATTERY_PLUGGED_AC);
	}

	static EksoLogger start(int batteryLevel, int plugged)
	{
		card();
		battery(batteryLevel, plugged);
		network(true, false, false);
		// Bluetooth, the local address and the phone number are set before the activity is built,
		// so its start sees them.
		BluetoothAdapter.getDefaultAdapter().enable();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("00:11:22:AA:BB:CC");
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+15550100");
		// The manifest's launch intent, so the activity starts as the launcher would start it.
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return Robolectric.buildActivity(EksoLogger.class, launch).setup().get();
	}

	/** The phone plugged in (AC) or unplugged, with the battery at level. */
	static void power(int level, boolean plugged)
	{
		battery(level, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0);
		// Sent after the sticky update, so a receiver of it reads the new level and plug state.
		app().sendBroadcast(new Intent(plugged ? Intent.ACTION_POWER_CONNECTED : Intent.ACTION_POWER_DISCONNECTED));
		idle();
	}

	static void idle()
	{
		// Runs every message now queued on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper's messages one by one until the title changes. */
	static void runUntilTitleChanges(EksoLogger logger)
	{
		String before = title(logger);
		// Never returns if the title does not change.
		while (title(logger).equals(before))
			shadowOf(Looper.getMainLooper()).runOneTask();
	}

	/** Idles the main looper until the app's threads make it true, for at most 20 s, then runs what they posted. */
	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
	{
		// The app's threads run in real time, so this is a wall-clock limit, polled every 20 ms.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
			idle();
		}
		// A last idle delivers what the threads posted as the condition became true.
		idle();
	}

	static final String DEVICE_ADDRESS = "00:11:22:33:44:55";

	/** The paired device the tests play, named "Exo". */
	static BluetoothDevice device()
	{
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(DEVICE_ADDRESS);
		shadowOf(device).setName("Exo");
		return device;
	}

	/** The device's address stored as EksoLogger stores it, with auto-connect on or off. */
	static void storeAddress(boolean autoConnect)
	{
		// commit stores the values before returning, so the next step reads them.
		UserPreferences.getPrefs().edit().putString("pref_bluetooth_host_device_address", DEVICE_ADDRESS)
				.putBoolean("pref_bluetooth_host_auto_connect", autoConnect).commit();
	}

	static BluetoothChatService service()
	{
		// Read from EksoLogger's static field on each call, so a replaced service shows.
		return ReflectionHelpers.getStaticField(EksoLogger.class, "mChatService");
	}

	/** The right title: the connection state. */
	static String title(EksoLogger logger)
	{
		return ((TextView) logger.findViewById(R.id.title_right_text)).getText().toString();
	}

	static String toast()
	{
		return ShadowToast.getTextOfLatestToast();
	}

	/** The listening socket that took the last incoming connection. */
	static BluetoothServerSocket listening;

	/** Connects the device to the listening service and returns the socket the device holds. */
	static BluetoothSocket incoming(EksoLogger logger) throws Exception
	{
		// Waits for the server socket to be set, since it appears only once the accept thread has
		// opened it.
		waitFor("listening", () -> ReflectionHelpers.getField(
				ReflectionHelpers.getField(service(), "mAcceptThread"), "mServerSocket") != null);
		listening = ReflectionHelpers.getField(
				ReflectionHelpers.getField(service(), "mAcceptThread"), "mServerSocket");
		BluetoothSocket socket = shadowOf(listening).deviceConnected(device());
		waitFor("connected", () -> title(logger).equals("connected to Exo"));
		return socket;
	}

	/**
	 * Connects the device through EksoLogger's timer (auto-connect), then turns auto-connect off so
	 * that the app's own timer does not reconnect while the test plays the device. Returns the
	 * input of the connection, which the test feeds as the device.
	 */
	static OutputStream connectByTimer(EksoLogger logger) throws Exception
	{
		ShadowBluetoothDevice.reset(); // a new socket for this connection
		storeAddress(true);
		EksoLogger.runTimerHandler();
		waitFor("connected", () -> title(logger).equals("connected to Exo"));
		storeAddress(false);
		// The connected thread's socket is the phone's end, whose input the device feeds.
		Object thread = ReflectionHelpers.getField(service(), "mConnectedThread");
		BluetoothSocket socket = ReflectionHelpers.getField(thread, "mSocket");
		return shadowOf(socket).getInputStreamFeeder();
	}

	/** The stand-in upload server on ports 80 and 443 (uploads.example in stubs/hosts), storing in a new folder. */
	static UploadServer server() throws Exception
	{
		// A new temporary folder, so each server starts empty.
		return new UploadServer(Files.createTempDirectory("uploads").toFile(), 80, 443);
	}

	/** A finished log of the session: its file of the given bytes and its activated row. */
	static long finishedLog(long session, String sessionStart, String name, String fileNo, String type, byte[] bytes)
			throws Exception
	{
		// The file is written first, into its session folder; the row is then created tentative
		// and activated with its type.
		Files.write(FileUtils.getDataFile(name, sessionStart).toPath(), bytes);
		LogDbAdapter db = LogDbAdapter.getInstance();
		long id = db.createTentativeLog(name, "start", session, fileNo);
		db.activateTentativeLog(id, "end", type);
		return id;
	}

	/** The text the app logged in its external folder's file name. */
	static String log(String name)
	{
		// Flushes first, so buffered lines are in the file.
		CustomLogger.flushAllLogs();
		try
		{
			return new String(Files.readAllBytes(FileUtils.getExternalStoragePrivateFile(name).toPath()));
		}
		catch (java.io.IOException e)
		{
			// A missing file reads as empty text, so contains() checks fail instead of throwing.
			return "";
		}
	}

	/** The title bar and the info rows as the screen shows them. */
	@SuppressWarnings("unchecked")
	static String screen(EksoLogger logger)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(((TextView) logger.findViewById(R.id.title_left_text)).getText()).append(" | ");
		sb.append(((TextView) logger.findViewById(R.id.title_right_text)).getText()).append('\n');
		ListView info = (ListView) logger.findViewById(R.id.list_main_info);
		// With no adapter yet, only the title line is returned.
		for (int i = 0; (info.getAdapter() != null) && (i < info.getAdapter().getCount()); i++)
		{
			// Each info row is a map with "key" and "value" entries.
			HashMap<String, String> row = (HashMap<String, String>) info.getAdapter().getItem(i);
			sb.append("  ").append(row.get("key")).append(": ").append(row.get("value")).append('\n');
		}
		return sb.toString();
	}
}
