/*
 * Gathers device identifiers (phone type, app version name, line-one number and Bluetooth address)
 * and caches them in static fields. initialize fills the type, Bluetooth address and version,
 * using the application context when passed null. The getters call it lazily and return an empty
 * string instead of null. The Bluetooth address is normalized, saved to private internal storage,
 * and read back from there when the adapter yields none.
 */
package com.valvotec;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Locale;

public class PhoneIdUtilities {

	final private static String TAG = "PhoneIdUtilities";

	private static final String BTMAC_FILENAME = "BTMAC";

	static String mPhoneType;
	static String mPhoneNumber;
	static String mVersion;
	static String mBTMac;

	static boolean mInitialized = false;

	/**
	 * mInitialized becomes true only after the package lookup succeeds, so a failed lookup leaves
	 * version "??" and reruns the whole sequence on the next call.
	 */
	public synchronized static void initialize(Context context) {
		if (!mInitialized) {
			if (context == null)
				context = AxLoggerApplication.getAppContext();
			mPhoneType = getPhoneType(context);
			getBTMac();
			try {
				PackageInfo packageInfo = context.getPackageManager()
						.getPackageInfo(context.getPackageName(), 0);
				mVersion = packageInfo.versionName;
				mInitialized = true;
			} catch (PackageManager.NameNotFoundException e) {
				mVersion = "??";
			}
		}
	}

	public static String getBtMacId() {
		initialize(null);
		return mBTMac != null ? mBTMac : "";
	}

	public static String getVersion() {
		initialize(null);
		return mVersion != null ? mVersion : "";
	}

	/**
	 * Skips initialize; a null number from the telephony service is not cached, so each later call
	 * queries again.
	 */
	public static String getPhoneNumber() {
		if (mPhoneNumber == null) {
			Context context = AxLoggerApplication.getAppContext();
			TelephonyManager tManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			mPhoneNumber = tManager.getLine1Number();
		}
		return mPhoneNumber != null ? mPhoneNumber : "";
	}

	public static String getBTMac() {

		if (mBTMac == null) {
			try {
				BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
				if (bta != null) {
					mBTMac = bta.getAddress();
					if (mBTMac != null) {
						// For example "AA:BB:CC:DD:EE:FF" becomes "aabbccddeeff", which is also
						// the form written to the file.
						mBTMac = mBTMac.replaceAll(":", "");
						mBTMac = mBTMac.toLowerCase(Locale.US);
						FileUtils.writeInternalStoragePrivate(BTMAC_FILENAME,
								mBTMac.getBytes());
					}
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
			// fall back to the address saved by an earlier run
			if (mBTMac == null) {
				byte[] tmp = FileUtils
						.readInternalStoragePrivate(BTMAC_FILENAME);
				if (tmp != null)
					mBTMac = new String(tmp);
			}
		}

		return mBTMac != null ? mBTMac : "";
	}

	static String getPhoneType(Context context) {
		String type = "";

		TelephonyManager tManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		switch (tManager.getPhoneType()) {
		case TelephonyManager.PHONE_TYPE_CDMA:
			type = "CDMA: MEID/ESN";
			break;
		case TelephonyManager.PHONE_TYPE_GSM:
			type = "GSM: IMEI";
			break;
		case TelephonyManager.PHONE_TYPE_NONE:
			type = "NONE";
			break;
		// Any unlisted type constant, such as SIP, lands here.
		default:
			type = "UNKNOWN: ";
		}
		return type;
	}

}
