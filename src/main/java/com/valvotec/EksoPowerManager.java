/*
 * Tracks the battery level, the charging source and a derived power state in static fields, which
 * the synchronized methods share under the class lock. Values arrive in two ways: from system
 * broadcasts, through the receiver built by getBroadcastReceiver and handed to handleBroadcast, or
 * by polling in checkBattery, which reads the sticky ACTION_BATTERY_CHANGED intent.
 * updatePowerState turns these values into Powered, HighBattery or Survival, and starts a
 * power-loss clock when the device is unplugged. Changes are written to EksoPowerManager.txt
 * through CustomLogger, and notifyLogger posts them to the EksoLogger handler.
 */
package com.valvotec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import java.util.Calendar;

public class EksoPowerManager {
	/**
	 * The state stays Unknown until updatePowerState first runs with an EksoLogger instance
	 * present; Survival covers both a low battery and being unplugged for too long.
	 */
	public enum PowerState
	{
		Unknown,
		Powered,
		HighBattery,
		Survival
	}

    private final static String LOGFILE_NAME = "EksoPowerManager.txt";
    private final static String TAG = "EksoPowerManager";
    private final static boolean D = true;
	private final static String POWER_USB = "USB power";
	private final static String POWER_WALL = "Wall";
    private final static String POWER_DISCONNECTED = "POWER DISCONNECTED";

    private static final long RECENT_POWER_LOSS_TIMEOUT_MSEC = (15*60*1000L); // 15 minutes

    /**
     * Unplugged time after which the state becomes Survival even with charge left: 8 hours is
     * 28800000 ms.
     */
    private static double HoursToTransmitWithoutPower = 8;

    /**
     * Wall-clock time in ms when power was found lost; -1 means no loss is being timed, and
     * updatePowerState resets it to -1 when it sees power.
     */
    static long mPowerLostMsecs = -1;

   	static synchronized void powerLost()
   	{
   		mPowerLostMsecs = Calendar.getInstance().getTimeInMillis();
   	}

	static Integer  mBatteryLevel = -1;
    static String   mBatteryStatus = "";
    static String   mPowerStatus = "";
	static boolean  mScreenOn = false;
	static PowerState mPowerState = PowerState.Unknown;

    /**
     * A value below zero means the threshold has not yet been read from preferences.
     */
    static int mSurvivalBatteryLevel = -1;

    public static synchronized PowerState getPowerState()
    {
    	// The first query computes the state; later queries return the cached value until
    	// updatePowerState runs again.
    	if ( mPowerState == PowerState.Unknown)
    		updatePowerState();

    	return mPowerState;
    }

    public static synchronized boolean isPowerOn()
    {
    	if ( mPowerStatus == "")
    		testPowerStatus(null);

    	return ( mPowerStatus == POWER_USB || mPowerStatus == POWER_WALL);
    }

    public static synchronized boolean testPowerStatus(Intent intent)
    {
    	boolean changed = false;
        if ( intent == null)
        {
            EksoLogger instance = EksoLogger.getInstance();
            if (instance == null)
            {
                Log.w(TAG, "testPowerStatus: no instance : " + mPowerStatus + "  " + mBatteryLevel.toString());
                return false;
            }
            // Passing a null receiver returns the sticky ACTION_BATTERY_CHANGED intent without
            // registering anything, so this is a one-off read of the current battery state.
            intent = instance.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }

        if ( intent != null)
        {
            // The level is read from the same intent, so one call refreshes both the level and the
            // source; changed is true if either one moved.
            changed |= readBatteryStatus(intent);

            Integer plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
           	// Plug values other than AC, USB and 0 leave mPowerStatus as it was.
           	switch ( plugged )
           	{
           		case BatteryManager.BATTERY_PLUGGED_AC:
           			changed |= (mPowerStatus!=POWER_WALL);
           			mPowerStatus = POWER_WALL;
           			break;
           		case BatteryManager.BATTERY_PLUGGED_USB:
           			changed |= (mPowerStatus!=POWER_USB);
           			mPowerStatus = POWER_USB;
           			break;
           		case 0:
           			changed |= (mPowerStatus!=POWER_DISCONNECTED);
           			mPowerStatus = POWER_DISCONNECTED;
           			break;
           		default:
           			break;
           	}
        }

    	if ( DebugTools.Verbose(D) )
    		Log.v(TAG, "testPowerStatus" + mBatteryLevel.toString());

		return changed;
    }

    private static Integer getSurvivalBatteryLevel()
    {
        // Loaded on first use; a missing or unparsable preference falls back to 30 percent in
        // setSurvivalBatteryLevel.
        if ( mSurvivalBatteryLevel < 0)
            setSurvivalBatteryLevel(UserPreferences.getString(R.string.pref_shutdown_threshold));

        return mSurvivalBatteryLevel;    }

    public static void  setSurvivalBatteryLevel(String level)
    {
        try
        {
            mSurvivalBatteryLevel = Integer.parseInt(level);
        }
        catch(Exception e)
        {
            // just ignore, so we will take some default
            mSurvivalBatteryLevel = 30;
        }
    }

	public static boolean isAirplaneModeOn(Context context) {
	    // Reads the system airplane-mode setting and treats a missing value as off.
	    return Settings.System.getInt(context.getContentResolver(), 
	            Settings.System.AIRPLANE_MODE_ON, 0) != 0;

	}
	
	private static synchronized boolean updatePowerState()
	{
        boolean changed = false;
        EksoLogger instance = EksoLogger.getInstance();
        if ( instance == null)
        {
            Log.w(TAG, "updatePowerState: no instance : " + mPowerStatus + "  " + mBatteryLevel.toString());
            return false;
        }

		PowerState prev = mPowerState;

		// Are we low on battery
		boolean low_battery = false;

		// Have we been without power too long?
		boolean too_long_on_battery = false;

        long msecsElapsedSincePowerLoss = 0;

		// isPowerOn may itself read the sticky battery intent when no source has been recorded
		// yet.
		if ( isPowerOn())
		{
			mPowerState = PowerState.Powered;
			mPowerLostMsecs = -1;
		}
		else
		{
			// The clock starts at the first check that finds no power, unless a disconnect
			// broadcast has already set it.
			if ( mPowerLostMsecs < 0 )
				powerLost();

			msecsElapsedSincePowerLoss = getMsecsElapsedSincePowerLoss();

			// Example: unplugged at 25 percent with a threshold of 30 gives Survival; at 80
			// percent after 9 hours, 32400000 ms exceeds 28800000 ms, which also gives Survival.
			low_battery = (mBatteryLevel< getSurvivalBatteryLevel() );
			too_long_on_battery = (msecsElapsedSincePowerLoss > HoursToTransmitWithoutPower*3600D*1000D) ;
			if (low_battery || too_long_on_battery )
				mPowerState = PowerState.Survival;
			else
				mPowerState = PowerState.HighBattery;
		}
		
		// Only a transition is logged and reported, and the log message names the condition that
		// caused Survival.
		changed = (mPowerState!=prev);
		if ( changed)
		{
            CustomLogger logger = CustomLogger.getLogger(LOGFILE_NAME);
			String log_msg = "Switched power state to " + mPowerState.toString();
			if ( low_battery )
				log_msg += "- low battery: " + mBatteryLevel;
			if ( too_long_on_battery )
				log_msg += "- too long on battery: " + msecsElapsedSincePowerLoss;
            logger.appendLine(log_msg, true);
			Log.v(TAG, log_msg);
		}
		
		return changed;
	}
	/**
     * Read the battery level and log it if it changed
     * @param intent Notice: may be null!
     */
    private static synchronized boolean readBatteryStatus(Intent intent)
    {
        boolean changed = false;
        if ( intent == null)
        {
            intent = EksoLogger.getInstance().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }

        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Scales the level to a percentage; for example, level 45 of scale 50 gives 90.
        Integer new_level = level*100 / scale;

        // Logs only when the percentage moves, so repeated battery broadcasts at the same level
        // produce no log line.
        changed = (new_level != mBatteryLevel);
        if ( changed)
        {
            mBatteryLevel = new_level;
            mBatteryStatus = mBatteryLevel.toString();
            
            CustomLogger logger = CustomLogger.getLogger(LOGFILE_NAME);
            logger.appendLine("Battery changed to " + mBatteryStatus, true);
        }

        return changed;
    }

    public static void handleBroadcast(Context context, Intent intent)
    {
        if ( DebugTools.Info(D) )
        {
            Log.i(TAG, "onReceive intent " + intent.toString());
        }

        boolean airplane_mode_changed = false;
        final String action = intent.getAction();

        if ( action != null )
        {
            if ( DebugTools.Debug(D) )
                Log.w(TAG, "onReceive intent " + action);

            // Every broadcast that carries an action is stamped into the log file before it is
            // handled.
            CustomLogger logger = CustomLogger.getLogger(LOGFILE_NAME);
            logger.appendTimeStamp();
            logger.append(": Broadcast : ");
            logger.appendLine(action);
            logger.flush();

            if (action.equals(Intent.ACTION_BATTERY_CHANGED))
            {
                readBatteryStatus(intent);
            }
            else if (action.equals(Intent.ACTION_BATTERY_LOW))
            {
                testPowerStatus(null);
            }
            else if (action.equals(Intent.ACTION_BATTERY_OKAY))
            {
                testPowerStatus(null);
            }
            else if (action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED))
            {
                airplane_mode_changed = true;
                EksoLogger.simpleToast("Airplane: " + isAirplaneModeOn(context),false);
                testPowerStatus(null);
            }
            else if ( action.equals(Intent.ACTION_POWER_CONNECTED) )
            {
                testPowerStatus(null);
            }
            else if ( action.equals(Intent.ACTION_POWER_DISCONNECTED) )
            {
                    // When no EksoLogger instance is running, the disconnect is ignored; otherwise
                    // the source is refreshed and the loss clock restarts at this moment,
                    // overwriting any earlier time.
                    if ( EksoLogger.getInstance() != null)
                    {
                        testPowerStatus(null);
                        powerLost();
                    }
                    else
                       Log.w(TAG, "Ignore disconnected because we are not really running") ;
            }
            else if ( action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                    || action.equals(ConnectivityManager.CONNECTIVITY_ACTION) )
            {
                // Connectivity broadcasts only add details to the log; the power state is
                // recomputed below, as for any other action.
                NetworkInfo ni = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (ni.isConnected())
                {
                    logger.appendLine("Connected : " + ni.getTypeName());
                    logger.appendLine("Subtype : " + ni.getSubtypeName());
                    logger.appendLine("Extra : " + ni.getExtraInfo());
                }
                else
                {
                    logger.appendLine("Disconnected : " + ni.getTypeName());
                    logger.appendLine("Available : " + ni.isAvailable());
                }
            }
            else if  (action.equals(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED) )
            {
                try
                {
                    // If reading the setting fails, the exception's message is written to the log
                    // instead of being thrown.
                    ConnectivityManager cm = (ConnectivityManager) EksoLogger.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (cm != null)
                    {
                        boolean backgroundData = cm.getBackgroundDataSetting();
                        logger.appendLine("BackgroundDataSettings : " + backgroundData);
                        logger.flush();
                    }
                }
                catch(Exception e)
                {
                    logger.appendLine(e.getMessage());
                }
            }
            logger.flush();

            boolean changed = true;
            if ( changed )
            {
                // Every action reaches notifyLogger; for airplane-mode changes the power state is
                // not recomputed and the notification goes out as a minor change.
                boolean major_change = false;
                if ( !airplane_mode_changed )
                    major_change = updatePowerState();

                notifyLogger(major_change);
            }
        }
    }

    /**
     * A change happened (or we were forced to check)
     * @param detailed - whether we force notifying logger
     */
    public static void checkBattery(boolean detailed)
    {
        // The first check, made while the state is still Unknown, always counts as a major change.
        boolean major_change = (mPowerState==PowerState.Unknown);

        boolean changed = readBatteryStatus(null);
        major_change |= updatePowerState();

        // Notifies when the battery percentage moved, the power state changed, or the caller asked
        // for a report.
        if ( changed || major_change || detailed )
        {
            notifyLogger(major_change);
        }
    }

    public static void notifyLogger(boolean majorChange) {
		EksoLogger instance = EksoLogger.getInstance();
		if ( instance != null)
		{
			Handler handler = instance.getHandler();
			if ( handler != null)
			{
	            // The activity handler receives MESSAGE_POWER_STATE_CHANGED with POWER_MAJOR_CHANGE in
	            // the bundle. Nothing is sent when there is no instance or handler.
	            Message msg = handler.obtainMessage(EksoLogger.MESSAGE_POWER_STATE_CHANGED);
	            Bundle bundle = new Bundle();
	            bundle.putBoolean(EksoLogger.POWER_MAJOR_CHANGE, majorChange);
	            msg.setData(bundle);
	            handler.sendMessage(msg);
			}
		}
	}

	public static BroadcastReceiver getBroadcastReceiver()
	{
		// Each call builds a new receiver that forwards to handleBroadcast; this method does not
		// register it.
		return new BroadcastReceiver(){
		
			@Override
		    public void onReceive(Context context, Intent intent) {
										
				handleBroadcast( context ,intent);
			} 
		};		
		
	}

    public static boolean lostPowerRecently()
    {
        boolean res = false;
        // True only in HighBattery and within 15 minutes of the recorded loss; getPowerState may
        // compute the state first.
        if ( getPowerState() == PowerState.HighBattery)
        {
            res = (getMsecsElapsedSincePowerLoss() < RECENT_POWER_LOSS_TIMEOUT_MSEC);
        }
        return res;
    }

	private static long getMsecsElapsedSincePowerLoss()
	{
		// Meaningful only while mPowerLostMsecs is set; both callers here reach it only after
		// updatePowerState has started the clock.
		return Calendar.getInstance().getTimeInMillis() -mPowerLostMsecs;
	}
}
