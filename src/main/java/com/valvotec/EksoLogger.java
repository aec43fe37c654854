/*
 * Runs an Android activity that logs data from a Bluetooth device and stays the single live
 * instance through the static mInstance. Background work uses three single-thread executors. A
 * connection timer reconnects Bluetooth, starts uploads, checks the battery and flushes logs. A
 * screen timer refreshes a key/value list every 2 seconds while the screen is on. A one-shot
 * shutdown timer stages phone shutdown in survival power state. Other threads and classes talk to
 * the activity by posting messages to mHandler, which updates the title, shows toasts, fills the
 * list and reacts to power state changes. The Bluetooth service, adapter and the connection and
 * screen timers are static, so a new activity object takes them over in its constructor and
 * onCreate.
 */
package com.valvotec;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.valvotec.Shutdown.Shutdown;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class EksoLogger extends Activity
{
	private static final boolean D = true;

	/**
	 * Result of getNetwork: Both wins over the roaming flag, and Roaming is reported only when the
	 * connected mobile network is the sole connection and is roaming.
	 */
	public enum NetworkType
	{
		None, WiFi, Mobile, Roaming, Both
	}

	// Message types sent from the BluetoothChatService Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	/**
	 * Posted by screenUpdateHandler on each screen-timer tick so that fillInfos runs inside
	 * handleMessage.
	 */
	public static final int MESSAGE_UPDATE_INFO = 6;
	/**
	 * The message bundle may carry POWER_MAJOR_CHANGE; without it only the timer interval is
	 * re-evaluated.
	 */
	public static final int MESSAGE_POWER_STATE_CHANGED = 7;

	/**
	 * Only a true value triggers the power reactions in handlePowerStateChange; a missing key
	 * reads as false.
	 */
	public static final String POWER_MAJOR_CHANGE = "power_major_change";

	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
	private static final int REQUEST_ENABLE_BT = 3;
	private static final int REQUEST_PREFERENCES = 4;
	/**
	 * Public so other screens can start the numeric-value activity with it; the result is handled
	 * in onActivityResult.
	 */
	public static final int REQUEST_GET_ASYNC_DB_FILL_SIZE = 5;

	// Key names received from the BluetoothChatService Handler
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";
	public static final String LONG_TOAST = "long_toast";
	/**
	 * Toast flags are tested by key presence only, so their stored values do not matter.
	 */
	public static final String NO_TOAST = "no_toast";

	/**
	 * The connected address is saved under this key and under the preference key that onCreate
	 * reads back.
	 */
	private static final String DEVICE_ADDRESS = "DeviceAddress";

	// Name of the connected device
	private String mConnectedDeviceName = null;
	/**
	 * An empty string means no device is known, and manageChatService then skips auto-connect.
	 */
	private String mDeviceAddress = "";

	// Local Bluetooth adapter
	private static BluetoothAdapter mBluetoothAdapter = null;

	// Member object for the chat services
	private static BluetoothChatService mChatService = null;

	private BroadcastReceiver mBroadcastReceiver = null;
	/**
	 * Static so a replacing activity object can find and stop timers started by the previous one.
	 */
	private static ScheduledThreadPoolExecutor mConnectionTimer;
	private static ScheduledThreadPoolExecutor mScreenTimer;

	/**
	 * Groups digits by three with no fraction, e.g. 1234567 is shown as "1,234,567".
	 */
	private DecimalFormat mDecimalFormatter = new DecimalFormat("#,###,###,###");

	private static EksoLogger mInstance = null;

	private TextView mTitle;
	private ListView mInfo;

	private static final String TAG = "EksoLogger";

	/**
	 * Set in onDestroy and cleared in onCreate; the constructor reads it to avoid finishing an
	 * already destroyed instance.
	 */
	private boolean mActivityIsDetroyed = false;

	/**
	 * The constructor does not set mInstance; onCreate does that. Here an older instance loses its
	 * receiver and is finished unless it was already destroyed.
	 */
	public EksoLogger()
	{
		super();
		if (mInstance != null)
		{
			// Another instance already exists, shut it down.
			mInstance.shutdownBroadcastReceiver();
			if (!mInstance.mActivityIsDetroyed)
			{
				mInstance.finish();
			}
		}
	}

	public static EksoLogger getInstance()
	{
		return mInstance;
	}

	/**
	 * Runs one timer pass synchronously on the caller's thread; does nothing before an instance
	 * exists.
	 */
	public static void runTimerHandler()
	{
		EksoLogger instance = EksoLogger.getInstance();
		if ((instance != null) && (instance.timerHandler != null))
		{
			instance.timerHandler.run();
		}
	}

	/**
	 * Synchronized on the activity. It creates the service only while power is on and airplane
	 * mode is off. It reconnects silently when the service is idle or listening (state 0 or 1), a
	 * device address is known, no shutdown is staged and the auto-connect preference is set.
	 */
	private synchronized void manageChatService()
	{
		if ((mChatService == null) && EksoPowerManager.isPowerOn() && !isAirplaneModeOn())
		{
			setupChat();
		}

		if (mChatService != null)
		{
			int state = mChatService.getState();
			// 1 = listening, 0 = idle
			if ((state <= 1) && EksoPowerManager.isPowerOn() && !"".equals(mDeviceAddress)
					&& !PhoneShutDownInitiated && UserPreferences.getBool(R.string.pref_bluetooth_host_auto_connect))
			{
				connectDevice(mDeviceAddress, true, true);
			}
		}
	}

	/**
	 * Catching every exception matters because scheduleWithFixedDelay cancels all later runs once
	 * a task throws. run is synchronized on this Runnable, so a pass from runTimerHandler and a
	 * timer pass never overlap.
	 */
	private Runnable timerHandler = new Runnable()
	{
		public synchronized void run()
		{
			try
			{
				manageChatService();

				ConfigurationUpdater.startCheckForUpdates(1.0D);

				if (isNetworkOkForUpload())
				{
					RESTUploader.StartIt(mInstance);
				}
				else
				{
					// a Wi-Fi the tester switched off is switched on again by a later test
					WiFiConnectionTester.test();
				}

				EksoPowerManager.checkBattery(false);

				CustomLogger.flushAllLogs();

			}
			catch (Exception ex)
			{
				Log.e(TAG, ex.toString());
			}

		}
	};

	/**
	 * Runs on the screen timer thread and only posts a message, so the views are touched only from
	 * mHandler's thread.
	 */
	private Runnable screenUpdateHandler = new Runnable()
	{
		public void run()
		{
			Message msg = mHandler.obtainMessage(EksoLogger.MESSAGE_UPDATE_INFO);
			mHandler.sendMessage(msg);
		}
	};

	/**
	 * Built on first use in fillInfos; the adapter is bound to this same list, which is cleared
	 * and refilled on each refresh.
	 */
	private ArrayList<HashMap<String, String>> mScreenData = null;
	private SimpleAdapter mInfoAdapter = null;

	// The Handler that gets information back from the BluetoothChatService
	private final Handler mHandler = new Handler()
	{
		// For a major change outside Survival, it clears the shutdown flag, cancels any pending
		// shutdown stage, restarts screen updates and turns airplane mode off. In any state other
		// than Powered, it schedules a Bluetooth close after 3 seconds. In Survival it schedules
		// the first shutdown stage in 60 seconds. Example: a change to HighBattery runs the first
		// two branches, and possiblyUpdateTimerSettings then moves the timer to 120 seconds.
		private void handlePowerStateChange(Bundle bundle)
		{
			boolean major_change = bundle.getBoolean(EksoLogger.POWER_MAJOR_CHANGE);
			if (major_change)
			{
				EksoPowerManager.PowerState powerState = EksoPowerManager.getPowerState();

				boolean isInSurvivalMode = (powerState == EksoPowerManager.PowerState.Survival);

				if (!isInSurvivalMode)
				{
					PhoneShutDownInitiated = false;
					if (mShutDownTimer != null)
					{
						// shutdownNow drops the pending stage. Clearing the field lets
						// startShutdownTimer create a new one later.
						mShutDownTimer.shutdownNow();
						mShutDownTimer = null;
					}
					// the shutdown sequence, aborted or run to its end, may have stopped the screen updates
					setupScreenTimer();
					SetAirplaneMode(false);
				}

				if (powerState != EksoPowerManager.PowerState.Powered)
				{
					(new CloseBtConnectionThread()).start();
				}

				if (isInSurvivalMode)
				{
					PhoneShutDownInitiated = true;
					// startShutdownTimer ignores this call while a stage is already pending, so
					// repeated Survival messages do not stack stages.
					startShutdownTimer(60);
				}
			}

			// Runs for every power message, major or not, so the connection timer follows the
			// current power state.
			EksoLogger.this.possiblyUpdateTimerSettings();
		}

		@Override
		public void handleMessage(Message msg)
		{
			Bundle bundle = null;

			int toast_length;

			switch (msg.what)
			{
			// arg1 carries the service state: 0 idle, 1 listening, 2 connecting, 3 connected.
			case MESSAGE_STATE_CHANGE:
				switch (msg.arg1)
				{
				case 3: // connected
					if (DebugTools.Info(D))
						Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
					// setText and then append build "connected to" plus the device name in the
					// right-hand title view.
					mTitle.setText(R.string.title_connected_to);
					mTitle.append(mConnectedDeviceName);
					break;

				case 2: // connecting
					mTitle.setText(R.string.title_connecting);
					break;

				case 1: // listening
				case 0: // idle
					mTitle.setText(R.string.title_not_connected);
					break;

				default:
					break;
				}
				break;
			// The name comes from the bundle, but the address saved is mDeviceAddress, the one
			// last chosen or loaded at startup; commit writes synchronously.
			case MESSAGE_DEVICE_NAME:
				bundle = msg.getData();

				mConnectedDeviceName = bundle.getString(DEVICE_NAME);

				// Don't display the toast if we just reconnected a
				// pre-existing connection.
				if (!bundle.containsKey(NO_TOAST))
				{
					Toast.makeText(getApplicationContext(), "Connected to " + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
				}

				// We are connected to a remote device, store that it in our
				// settings.
				SharedPreferences prefs = UserPreferences.getPrefs();
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(DEVICE_ADDRESS, mDeviceAddress);

				editor.putString(getString(R.string.pref_bluetooth_host_device_address), mDeviceAddress);

				editor.commit();

				break;

			case EksoLogger.MESSAGE_TOAST:
				bundle = msg.getData();

				// The +1 is because the LENGTH_SHORT = 0, and LENGTH_LONG = 1. :-)
				toast_length = 0;

				if (bundle.containsKey(LONG_TOAST))
				{
					toast_length++;
				}

				Toast.makeText(getApplicationContext(), bundle.getString(TOAST), toast_length).show();

				break;

			case EksoLogger.MESSAGE_UPDATE_INFO:
				fillInfos();
				break;

			case EksoLogger.MESSAGE_POWER_STATE_CHANGED:
				handlePowerStateChange(msg.getData());
				break;
			}
		}
	};

	/**
	 * Non-null only while a shutdown stage is pending; the stage clears it itself, and
	 * handlePowerStateChange clears it on abort.
	 */
	ScheduledThreadPoolExecutor mShutDownTimer = null;
	/**
	 * Cached airplane state; connectDevice refuses to connect while it is true.
	 */
	static boolean mAirplaneEnabled = false;
	/**
	 * While true, manageChatService does not auto-reconnect.
	 */
	public static boolean PhoneShutDownInitiated = false;

	/**
	 * Static but relies on mInstance for the content resolver, so it needs a created activity. It
	 * re-reads the real airplane state first and acts only when that differs from the request.
	 * When enabling, it stops the Bluetooth service before writing the setting and broadcasting
	 * ACTION_AIRPLANE_MODE_CHANGED with the new state.
	 */
	private static void SetAirplaneMode(boolean enable_airplane)
	{
		String radios = android.provider.Settings.System.getString(mInstance.getContentResolver(), Settings.System.AIRPLANE_MODE_RADIOS);

		if (DebugTools.Info(D))
			Log.i(TAG, "Radios: " + radios);

		mAirplaneEnabled = EksoPowerManager.isAirplaneModeOn(getInstance());

		if (DebugTools.Info(D))
			Log.i(TAG, "Set flight " + mAirplaneEnabled + " to " + enable_airplane);

		if (enable_airplane != mAirplaneEnabled)
		{
			mAirplaneEnabled = enable_airplane;

			if (enable_airplane && (mChatService != null))
			{
				mChatService.stop();
			}

			android.provider.Settings.System.putInt(mInstance.getContentResolver(), android.provider.Settings.System.AIRPLANE_MODE_ON,
					enable_airplane ? 1 : 0);

			EksoPowerManager.isAirplaneModeOn(getInstance());
			final Intent i = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
			i.putExtra("state", enable_airplane);
			mInstance.sendBroadcast(i);

			boolean test = EksoPowerManager.isAirplaneModeOn(getInstance());

			Log.e(TAG, "Set flight final " + test);

		}

	}

	/**
	 * The first call binds a SimpleAdapter that maps the row keys "key" and "value" to tvKey and
	 * tvValue. Every call clears the list, adds eleven rows and notifies the adapter. Any
	 * exception is logged, and the next screen tick rebuilds the list.
	 */
	private void fillInfos()
	{
		try
		{

			if (mScreenData == null)
			{
				mScreenData = new ArrayList<HashMap<String, String>>();
				final String[] column_names = { "key", "value" };

				mInfoAdapter = new SimpleAdapter(this, mScreenData, R.layout.key_value_item, column_names, new int[] { R.id.tvKey,
						R.id.tvValue });

				mInfo.setAdapter(mInfoAdapter);
			}

			mScreenData.clear();

			addInfoItem("Network", getNetwork().toString());

			addInfoItem("BT received", mDecimalFormatter.format(BluetoothChatService.getTotalReceived()));
			addInfoItem("In files", mDecimalFormatter.format(FileDumper.getTotalBytesInFiles()));
			addInfoItem("Uploaded", mDecimalFormatter.format(RESTUploader.getTotalBytesUploaded()));
			addInfoItem("Throughput", mDecimalFormatter.format(FileDumper.getAvgThroughput()));
			addInfoItem("Battery", EksoPowerManager.mBatteryLevel.toString());
			addInfoItem("Power", EksoPowerManager.mPowerStatus);
			addInfoItem("Airplane", EksoPowerManager.isAirplaneModeOn(this) ? "Yes" : "No");
			// Shows -1 while the connection timer is disabled in Survival or before it was first
			// set.
			addInfoItem("Timer interval", mTimerInterval.toString());
			addInfoItem("Phone number", PhoneIdUtilities.mPhoneNumber);
			addInfoItem("BT MAC", PhoneIdUtilities.mBTMac);

			mInfoAdapter.notifyDataSetChanged();

		}
		catch (Exception ex)
		{
			Log.e(TAG, ex.toString());
		}

	}

	/**
	 * The map keys must match column_names in fillInfos, or the row's text views stay empty.
	 */
	private void addInfoItem(String key, String value)
	{
		HashMap<String, String> row = new HashMap<String, String>();
		row.put("key", key);
		row.put("value", value);

		mScreenData.add(row);
	}

	/**
	 * Missing settings default to 0, which reads as airplane mode off.
	 */
	private boolean isAirplaneModeOn()
	{
		return Settings.System.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;

	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The version is read before super.onCreate; "none" is kept when the package lookup fails
		// and is then compared by possiblyPerformVersionUpgradeTasks.
		String versionName = "none";

		String appName = getResources().getString(R.string.app_name);

		try
		{
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.e(TAG, e.getMessage());
		}

		super.onCreate(savedInstanceState);

		if (DebugTools.Info(D))
		{
			Log.i(TAG, "+++ ON CREATE +++");
		}

		UserPreferences.PossiblyInitializeFromResource();

		// When an older instance is registered, its static timers are stopped and its onDestroy is
		// run directly, which marks it destroyed before this object takes its place.
		if (mInstance != this)
		{
			if (mConnectionTimer != null)
			{
				shutdownConnectionTimer();
			}

			if (mScreenTimer != null)
			{
				shutdownScreenTimer();
			}

			if (mBroadcastReceiver != null)
			{
				mInstance.unregisterReceiver(mBroadcastReceiver);
				mBroadcastReceiver = null;
			}

			if (mInstance != null)
			{
				Log.i(TAG, "ON CREATE - destroyed : " + mInstance.mActivityIsDetroyed);
				mInstance.onDestroy();
				mInstance = null;
			}
		}

		mActivityIsDetroyed = false;

		// Must be set before the timers start, because timer tasks, shutdown stages and static
		// helpers reach the activity through mInstance.
		mInstance = this;

		// Set up the window layout
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		// requestWindowFeature must come before setContentView; setFeatureInt after it installs
		// the custom title layout.
		setContentView(R.layout.main);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

		mTitle = (TextView) findViewById(R.id.title_left_text);
		mTitle.setText(appName + " " + versionName);
		// After the left title shows name and version, mTitle is repointed to the right-hand view,
		// which the handler rewrites with the connection state.
		mTitle = (TextView) findViewById(R.id.title_right_text);

		mInfo = (ListView) findViewById(R.id.list_main_info);

		// Get local Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// Mark any orphaned log as ready to be uploaded.
		FileDumper.possiblyActivateOrphanedLog();

		// Run one-time tasks if the app version changed.
		possiblyPerformVersionUpgradeTasks(versionName);

		String s = getString(R.string.pref_bluetooth_host_device_address);

		// Lets get our default bluetooth device if one is provided.
		mDeviceAddress = UserPreferences.getString(s);

		// Drops any surviving timer so that possiblyUpdateTimerSettings schedules a fresh one
		// bound to this instance's timerHandler, instead of returning early on an equal interval.
		if (mConnectionTimer != null)
		{
			shutdownConnectionTimer();
		}

		possiblyUpdateTimerSettings();

		setupScreenTimer();

		startBroadcastReceiver();

		MutePhone();

		// Caches airplane state before any connect attempt reads mAirplaneEnabled.
		mAirplaneEnabled = isAirplaneModeOn();

		startBroadcastReceiver();

		EksoPowerManager.testPowerStatus(null);
		EksoPowerManager.notifyLogger(true);

		PhoneIdUtilities.initialize(this);

		MyBroadcastreceiver.startAlarm(this);

	}

	/**
	 * Compares the stored "PreviousVersion" bytes with the current version name's bytes in the
	 * default charset. When the file is missing, as on first install, or the bytes differ, it runs
	 * FileDumper for about 1 second, stops it and polls every 50 ms until it is no longer running.
	 * Errors in that step are ignored, and the new version is written either way. This blocks the
	 * calling thread for at least a second.
	 */
	private void possiblyPerformVersionUpgradeTasks(String versionName)
	{
		final String version_filename = "PreviousVersion";
		byte[] current_version_bytes = versionName.getBytes();

		byte[] file_bytes = FileUtils.readInternalStoragePrivate(version_filename);

		if ((file_bytes == null) || !Arrays.equals(file_bytes, current_version_bytes))
		{
			// Lets run the file dumper to make sure we are clean.
			try
			{
				FileDumper dumper = FileDumper.CreateAndStart(this);
				Thread.sleep(1000);
				dumper.StopIt();

				while (FileDumper.IsRunning())
				{
					Thread.sleep(50);
				}
			}
			catch (Exception ex)
			{
			}

			// Update the version file for next time.
			FileUtils.writeInternalStoragePrivate(version_filename, current_version_bytes);
		}

	}

	/**
	 * The service is static, so a new activity reattaches its own context and handler to a service
	 * created by an earlier instance rather than making a second one.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		if (DebugTools.Info(D))
		{
			Log.i(TAG, "++ ON START ++");
		}

		// If Bluetooth is on, set up the chat service or reattach to it.
		if (mBluetoothAdapter != null)
		{
			if (mBluetoothAdapter.isEnabled())
			{
				if (mChatService == null)
				{
					setupChat();
				}
				else
				{
					mChatService.AttachContext(this, mHandler);
					mChatService.possiblyNotifyThatWeAreConnected(false);
				}

			}
		}

		possiblyUpdateTimerSettings();

		// onStop stops the screen timer, so it is recreated here if the screen is on.
		if (mScreenTimer == null)
		{
			setupScreenTimer();
		}
	}

	/**
	 * Starting only from state 0 avoids restarting a service that is already listening or
	 * connected.
	 */
	@Override
	public synchronized void onResume()
	{
		super.onResume();

		if (DebugTools.Info(D))
		{
			Log.i(TAG, "+ ON RESUME +");
		}

		// Performing this check in onResume() covers the case in which BT was
		// not enabled during onStart(), so we were paused to enable it...
		// onResume() will be called when ACTION_REQUEST_ENABLE activity
		// returns.
		if (mChatService != null)
		{
			// Only if the state is idle (0), do we know that we haven't
			// started already
			if (mChatService.getState() == 0)
			{
				// Start the Bluetooth chat services
				mChatService.start();
			}
		}

		possiblyUpdateTimerSettings();

		if (mScreenTimer == null)
		{
			setupScreenTimer();
		}

	}

	/**
	 * Replaces the static service; callers check for null first, except after Bluetooth has just
	 * been enabled.
	 */
	private void setupChat()
	{
		Log.i(TAG, "setupChat()");

		// Initialize the BluetoothChatService to perform bluetooth connections
		mChatService = new BluetoothChatService(this, mHandler);
	}

	@Override
	public synchronized void onPause()
	{
		super.onPause();
		if (DebugTools.Info(D))
		{
			Log.i(TAG, "- ON PAUSE -");
		}
	}

	/**
	 * Stopping screen updates here means no list refreshes run while the activity is hidden; the
	 * connection timer keeps running.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		shutdownScreenTimer();

		if (DebugTools.Info(D))
		{
			Log.i(TAG, "-- ON STOP --");
		}
	}

	/**
	 * Only the registered instance releases the screen timer and receiver; the connection timer
	 * and the Bluetooth service are static and stay up.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if (DebugTools.Info(D))
		{
			Log.i(TAG, "--- ON DESTROY ---");
		}

		if (mInstance == this)
		{
			Log.i(TAG, "ON DESTROY shutting down stuff");
			shutdownScreenTimer();
			shutdownBroadcastReceiver();
		}

		mActivityIsDetroyed = true;
	}

	public Handler getHandler()
	{
		return mHandler;
	}

	/**
	 * Each call runs on the shutdown timer thread and re-tests power. In Survival it stops both
	 * timers, then it either stops Bluetooth and retries in 20 seconds, or waits 30 seconds more
	 * while an upload runs, or sleeps 5 seconds and shuts down if still in Survival. Example: with
	 * Bluetooth connected and no upload running, Bluetooth stops at 60 seconds, a recheck comes at
	 * 80 and shutdown at about 85. Leaving Survival at any stage aborts.
	 */
	private void possiblyShutDownPhone()
	{
		EksoPowerManager.testPowerStatus(null);

		if (EksoPowerManager.getPowerState() == EksoPowerManager.PowerState.Survival)
		{
			// Well, this is it, we are definitely shutting down,
			// unless the ipc gets plugged back in.
			shutdownScreenTimer();
			shutdownConnectionTimer();

			if (mChatService != null)
			{
				mChatService.stop();
				mChatService = null;
				startShutdownTimer(20);
			}
			else
			{
				if (RESTUploader.isRunning())
				{
					startShutdownTimer(30);
				}
				else
				{

					try
					{
						// Give 5 more seconds
						Thread.sleep(5000);

						// for race condition, check again...
						EksoPowerManager.testPowerStatus(null);

						if (EksoPowerManager.getPowerState() == EksoPowerManager.PowerState.Survival)
						{
							String reason = "Triggered, battery at " + EksoPowerManager.mBatteryStatus;

							Shutdown.logShutdownEvent(reason);

							Shutdown shutdown = new Shutdown();

							CustomLogger.flushAllLogs();

							shutdown.shutdown(mInstance);
						}
						else
						{
							abortShutdown();
						}

					}
					catch (InterruptedException e)
					{
					}

				}
			}

		}
		else
		{
			abortShutdown();
		}
	}

	/**
	 * Restores the shutdown flag, the timer for the current power state and the screen updates
	 * that the stages stopped.
	 */
	private void abortShutdown()
	{
		PhoneShutDownInitiated = false;

		possiblyUpdateTimerSettings();

		setupScreenTimer();

	}

	/**
	 * Keeps at most one pending stage; the task clears the field before calling
	 * possiblyShutDownPhone so that the stage can schedule the next one.
	 */
	private void startShutdownTimer(int delay)
	{
		if (mShutDownTimer == null)
		{
			mShutDownTimer = new ScheduledThreadPoolExecutor(1);

			mShutDownTimer.schedule(new Runnable()
			{
				public void run()
				{
					mShutDownTimer = null;
					mInstance.possiblyShutDownPhone();
				}
			}, delay, TimeUnit.SECONDS);
			// the stage still runs; its thread ends after it
			mShutDownTimer.shutdown();
		}
	}

	/**
	 * Bluetooth enable, device choice, preferences and the numeric fill size all return here,
	 * keyed by the request codes above.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (DebugTools.Info(D))
		{
			Log.i(TAG, "onActivityResult " + resultCode);
		}

		switch (requestCode)
		{
		case REQUEST_CONNECT_DEVICE_SECURE:
			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK)
			{
				connectDevice(data, true);
			}
			break;
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK)
			{
				// Bluetooth is now enabled, so set up a chat session
				setupChat();
			}
			else
			{
				Log.i(TAG, "BT not enabled");
				// User did not enable Bluetooth or an error occurred
				Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_LONG).show();
			}
			break;
		case REQUEST_PREFERENCES:
			// Runs whatever the result code is, so the threshold, battery check and orphaned-log
			// state follow any change made on the preferences screen.
			EksoPowerManager.setSurvivalBatteryLevel(UserPreferences.getString(R.string.pref_shutdown_threshold));
			EksoPowerManager.checkBattery(true);
			FileDumper.possiblyActivateOrphanedLog();
			break;
		// The size comes from extra STR_RES_VALUE, which defaults to 0 when absent. Only values in
		// (0, 20000] megabytes start a fill.
		case REQUEST_GET_ASYNC_DB_FILL_SIZE:
			if ((resultCode == Activity.RESULT_OK) && (data != null))
			{
				try
				{
					double size_in_megs = data.getDoubleExtra(UtilGetNumericValueActivity.STR_RES_VALUE, 0.0D);

					if ((size_in_megs > 0.0D) && (size_in_megs <= 20000.0D))
					{
						new AsyncFillDb(this, size_in_megs).execute("");
					}
				}
				catch (Exception ex)
				{
					Log.e(TAG, ex.toString());
				}
			}
			break;
		}
	}

	/**
	 * Remembering the chosen address lets later timer passes auto-reconnect and lets the
	 * device-name message save it to preferences.
	 */
	private void connectDevice(Intent data, boolean secure)
	{
		String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);

		mDeviceAddress = address;

		connectDevice(address, secure, false);
	}

	/**
	 * Refuses while the cached airplane flag is set and does nothing without an adapter or
	 * service. getRemoteDevice throws IllegalArgumentException for a malformed address.
	 */
	private void connectDevice(String address, boolean secure, boolean silent)
	{
		if (mAirplaneEnabled)
		{
			simpleToast("We are in airplane mode", false);
		}
		else if ((mBluetoothAdapter != null) && (mChatService != null))
		{
			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
			// Attempt to connect to the device
			mChatService.connect(device, secure, silent);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.option_menu, menu);
		return true;
	}

	/**
	 * Returns whether the item was handled; the shutdown item leaves handled false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent serverIntent = null;

		boolean handled = false;

		switch (item.getItemId())
		{
		case R.id.secure_connect_scan:
			// With Bluetooth off, the enable request is shown first and its result comes back as
			// REQUEST_ENABLE_BT; a null adapter goes straight to the device list.
			if ((mBluetoothAdapter != null) && !mBluetoothAdapter.isEnabled())
			{
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			}
			else
			{
				// Launch the DeviceListActivity to see devices and do scan
				serverIntent = new Intent(this, DeviceListActivity.class);
				startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
			}
			handled = true;
			break;

		case R.id.shutdown_phone:
			Shutdown.logShutdownEvent("Manual");
			Shutdown shutdown = new Shutdown();
			shutdown.possiblyShutdownPhone(this);
			break;

		case R.id.preferences:
			Intent settingsActivity = new Intent(getBaseContext(), EksoPreferences.class);
			startActivityForResult(settingsActivity, REQUEST_PREFERENCES);
			handled = true;
			break;

		case R.id.file_mgr:
			Intent files_intent = new Intent(this, FileManager.class);
			startActivity(files_intent);
			handled = true;
			break;

		case R.id.more:
			handled = MoreMenuItems.show(this);
			break;
		}

		return handled;
	}

	/**
	 * Resets the three counters that the info list shows as BT received, In files and Uploaded.
	 */
	public void clearStats()
	{
		BluetoothChatService.clearTotalReceived();
		FileDumper.ClearStats();
		RESTUploader.clearTotalBytesUploaded();
	}

	/**
	 * Scans every network entry by type name. The roaming flag comes from a connected mobile entry
	 * and is ignored when Wi-Fi is also up. Example: Wi-Fi and mobile both connected gives Both,
	 * while only a roaming mobile connection gives Roaming.
	 */
	public NetworkType getNetwork()
	{
		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;
		boolean isRoaming = false;
		ConnectivityManager mgr = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo[] netInfo = mgr.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo)
		{
			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
				if (ni.isConnected())
					haveConnectedWifi = true;
			if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
				if (ni.isConnected())
				{
					haveConnectedMobile = true;
					isRoaming = ni.isRoaming();
				}

		}

		return (haveConnectedWifi && haveConnectedMobile) ? NetworkType.Both : haveConnectedWifi ? NetworkType.WiFi : haveConnectedMobile ? (isRoaming ? NetworkType.Roaming : NetworkType.Mobile) : NetworkType.None;
	}

	/**
	 * Switches the ringer to silent through AudioManager.
	 */
	void MutePhone()
	{
		AudioManager am = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
		am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
	}

	/**
	 * Boxed Integer; -1 means no timer has been set or the timer is disabled.
	 */
	private Integer mTimerInterval = -1;

	/**
	 * Intervals are 10 seconds when Powered, 120 in HighBattery and disabled (-1) in Survival,
	 * with 10 for any other state; the first pass runs 2 seconds after scheduling. Example: going
	 * from Powered to HighBattery compares 10 with 120, stops the old timer and schedules passes
	 * at 2 seconds and then every 120.
	 */
	void possiblyUpdateTimerSettings()
	{
		int start_delay = 2;
		int interval = 10;

		EksoPowerManager.PowerState powerState = EksoPowerManager.getPowerState();

		if (DebugTools.Verbose(D))
		{
			Log.v(TAG, "possiblyUpdateTimerSettings: " + powerState.toString());
		}

		switch (powerState)
		{
		case Powered:
			interval = 10;
			break;
		case HighBattery:
			interval = 120;
			break;
		case Survival:
			interval = -1;
			break;
		default:
			break;
		}

		if (mConnectionTimer != null)
		{
			// The Integer is unboxed here, so the values are compared rather than the objects.
			if (mTimerInterval == interval)
			{
				return;
			}

			shutdownConnectionTimer();
		}

		mTimerInterval = interval;

		if (mTimerInterval > 0)
		{
			mConnectionTimer = new ScheduledThreadPoolExecutor(1);

			mConnectionTimer.scheduleWithFixedDelay(timerHandler, start_delay, mTimerInterval.intValue(), TimeUnit.SECONDS);

			if (DebugTools.Debug(D))
				Log.d(TAG, "Set timer interval to: " + mTimerInterval.toString());
		}
		else
		{
			if (DebugTools.Debug(D))
				Log.d(TAG, "disable timer");
		}

	}

	/**
	 * shutdownNow also interrupts a pass that is running.
	 */
	private void shutdownConnectionTimer()
	{
		if (mConnectionTimer != null)
		{
			mConnectionTimer.shutdownNow();
			mConnectionTimer = null;
		}
	}

	/**
	 * Any connection counts except Roaming alone, which also needs the upload-while-roaming
	 * preference; Both passes even when the mobile side roams.
	 */
	public Boolean isNetworkOkForUpload()
	{
		NetworkType network = getNetwork();

		Boolean ok = network != NetworkType.None;
		if (ok && (network == NetworkType.Roaming))
		{
			ok &= UserPreferences.getBool(R.string.pref_upload_while_roaming);
		}

		return ok;
	}

	/**
	 * Ignores the roaming preference, unlike isNetworkOkForUpload.
	 */
	public Boolean isNetworkAvailable()
	{
		NetworkType network = getNetwork();

		return network != NetworkType.None;
	}

	/**
	 * shutdown lets a tick in progress finish and post its message; no new ticks start.
	 */
	private void shutdownScreenTimer()
	{
		if (mScreenTimer != null)
		{
			mScreenTimer.shutdown();
			mScreenTimer = null;
		}
	}

	/**
	 * Unregisters through this activity, the context that registered it.
	 */
	private void shutdownBroadcastReceiver()
	{

		if (mBroadcastReceiver != null)
		{
			Log.i(TAG, "shutdownBroadcastReceiver");
			unregisterReceiver(mBroadcastReceiver);
			mBroadcastReceiver = null;
		}
	}

	/**
	 * Starts only when no timer exists and the screen is on, first after 1 second and then every
	 * 2; the screen-on broadcast calls this again later.
	 */
	private void setupScreenTimer()
	{
		if (mScreenTimer == null)
		{
			PowerManager mgr = (PowerManager) this.getSystemService(Context.POWER_SERVICE);

			if (mgr.isScreenOn())
			{

				mScreenTimer = new ScheduledThreadPoolExecutor(1);

				mScreenTimer.scheduleWithFixedDelay(screenUpdateHandler, 1, 2, TimeUnit.SECONDS);

			}
		}

	}

	/**
	 * Screen on and off broadcasts are delivered only to receivers registered at runtime, which is
	 * why this is registered in code and stopped in onDestroy.
	 */
	private void startBroadcastReceiver()
	{

		if (mBroadcastReceiver == null)
		{
			mBroadcastReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					if (DebugTools.Verbose(D))
					{
						Log.v(TAG, "Rcvd : " + intent.getAction());
					}

					if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
					{
						shutdownScreenTimer();
					}
					else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
					{
						setupScreenTimer();
					}
				}
			};

			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_SCREEN_ON);
			registerReceiver(mBroadcastReceiver, filter);
		}

	}

	/**
	 * Callable from any thread, since it only posts to the handler; the toast is dropped silently
	 * when no instance exists.
	 */
	public static void simpleToast(String toast, boolean longToast)
	{
		EksoLogger instance = EksoLogger.getInstance();

		if (instance == null)
		{
			return;
		}

		Handler h = instance.getHandler();

		if (h == null)
		{
			return;
		}

		Message msg = h.obtainMessage(EksoLogger.MESSAGE_TOAST);

		Bundle msg_bundle = new Bundle();

		msg_bundle.putString(EksoLogger.TOAST, toast);

		if (longToast)
		{
			msg_bundle.putBoolean(EksoLogger.LONG_TOAST, true);
		}

		msg.setData(msg_bundle);

		h.sendMessage(msg);

	}

	/**
	 * The 3-second wait and recheck keep the Bluetooth link when power returns to Powered within
	 * that time.
	 */
	static class CloseBtConnectionThread extends Thread
	{

		public void run()
		{
			try
			{
				sleep(3000);
			}
			catch (InterruptedException e)
			{
				// Don't care.
			}

			if ((EksoPowerManager.getPowerState() != EksoPowerManager.PowerState.Powered) && (mChatService != null))
			{
				mChatService.stop();
			}

		}

	}

}
