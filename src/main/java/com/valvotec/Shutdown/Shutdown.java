/*
 * shutdown finds the first existing su in SU_PATHS and runs reboot -p through it, then waits for
 * its exit code. A missing su goes to onNotRoot, and a non-zero code or an exception goes to
 * onError; both write a line to Shutdown.txt and show a toast. shutdown stores the context that
 * onNotRoot later reads, so onNotRoot needs shutdown to have run first.
 */
package com.valvotec.Shutdown;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.valvotec.CustomLogger;
import com.valvotec.EksoLogger;
import com.valvotec.R;

import java.io.File;

/**
 * Powers the phone off through a rooted phone's su binary. Without root, or on failure, it tells
 * its OnErrorListener side.
 */
public class Shutdown implements OnErrorListener
{
	private static final String TAG = "Shutdown";
	private static final String LOGFILE_NAME = "Shutdown.txt";

	/**
	 * Only these binaries count as root; a bare "su" from the PATH never does.
	 */
	private static final String[] SU_PATHS = { "/system/xbin/su", "/system/bin/su" };

	private Context mContext;

	public static void logShutdownEvent(String reason)
	{
		// Each event is flushed at once rather than left buffered.
		CustomLogger logger = CustomLogger.getLogger(LOGFILE_NAME);
		logger.appendLine("Shutdown: " + reason, true);
		logger.flush();
	}

	/**
	 * Asks first; only "yes" shuts down.
	 */
	public void possiblyShutdownPhone(final Activity activity)
	{
		new AlertDialog.Builder(activity).setMessage(R.string.really_shutdown)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						shutdown(activity);
					}
				}).setNegativeButton(R.string.no, null).show();
	}

	public void shutdown(Context context)
	{
		mContext = context;
		String su = null;
		// Paths are tried in array order and the first one that exists wins.
		for (String path : SU_PATHS)
		{
			if (new File(path).exists())
			{
				su = path;
				break;
			}
		}
		if (su == null)
		{
			onNotRoot();
			return;
		}
		try
		{
			// The command goes as an argument array, so "reboot -p" reaches su as the single -c
			// argument without shell splitting.
			Process process = Runtime.getRuntime().exec(new String[] { su, "-c", "reboot -p" });
			// Blocks until su exits; exit code 0 needs no further action.
			int rc = process.waitFor();
			if (rc != 0)
			{
				onError(su + " -c \"reboot -p\" exited with " + rc);
			}
		}
		catch (Exception e)
		{
			onError(e);
		}
	}

	public void onError(String message)
	{
		Log.e(TAG, message);
		logShutdownEvent("Failed: " + message);
		EksoLogger.simpleToast(message, true);
	}

	/**
	 * Passes the exception's toString on, so both error kinds are logged and toasted the same way.
	 */
	public void onError(Exception e)
	{
		onError(e.toString());
	}

	public void onNotRoot()
	{
		logShutdownEvent("Not rooted");
		EksoLogger.simpleToast(mContext.getString(R.string.not_rooted), true);
	}
}
