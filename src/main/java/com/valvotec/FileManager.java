/*
 * On creation it lists every file from getDataFiles as "session/name  size bytes". Its single menu
 * item opens a yes/no dialog. Yes cancels pending data uploads, shows a horizontal progress dialog
 * and starts a FileDeleter thread. That thread reports through mDeleterHandler, which sets the
 * maximum, advances the progress and, at the end, dismisses the dialog and rebuilds the list.
 */
package com.valvotec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the session data files with their sizes, and deletes them all on request.
 */
public class FileManager extends Activity
{
	private ArrayAdapter<String> mFiles;
	private ProgressDialog mProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_manager);
		mFiles = new ArrayAdapter<String>(this, R.layout.message);
		((ListView) findViewById(R.id.file_list)).setAdapter(mFiles);
		listFiles();
	}

	/**
	 * Every file in the Sessions/<session> folders.
	 */
	static ArrayList<File> getDataFiles()
	{
		ArrayList<File> ret = new ArrayList<File>();
		File sessions = FileUtils.getExternalStorageSubDir("/Sessions");
		// Null when storage is unmounted; listFiles on a plain file also gives null, so files
		// lying directly in Sessions are skipped.
		File[] dirs = (sessions != null) ? sessions.listFiles() : null;
		if (dirs != null)
		{
			for (File dir : dirs)
			{
				File[] files = dir.listFiles();
				if (files != null)
				{
					for (File fl : files)
						ret.add(fl);
				}
			}
		}
		return ret;
	}

	private void listFiles()
	{
		mFiles.clear();
		for (File fl : getDataFiles())
		{
			mFiles.add(fl.getParentFile().getName() + "/" + fl.getName() + "  " + fl.length() + " bytes");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The only menu item, which is why onOptionsItemSelected does not check which item was
		// chosen.
		menu.add(R.string.delete_all);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		new AlertDialog.Builder(this).setMessage(R.string.delete_all)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						deleteAll();
					}
				}).setNegativeButton(R.string.no, null).show();
		return true;
	}

	private void deleteAll()
	{
		// With false, header_only >= 0 matches every NORMAL session without a header log, so all
		// of these are set to SKIP before their files go.
		LogDbAdapter.getInstance().cancelDataUploads(false);
		mProgress = new ProgressDialog(this);
		mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgress.setMessage(getString(R.string.delete_all));
		mProgress.show();
		new FileDeleter(mDeleterHandler).start();
	}

	/**
	 * FileDeleter's protocol: arg1 -1 with arg2 the session count at start and 0 when done,
	 * otherwise arg1 the sessions done so far.
	 */
	private final Handler mDeleterHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Trace: arg1 -1, arg2 5 sets the maximum to 5; arg1 3 shows 3 of 5; arg1 -1, arg2 0
			// dismisses the dialog and relists the files.
			if (msg.arg1 >= 0)
			{
				mProgress.setProgress(msg.arg1);
			}
			else if (msg.arg2 > 0)
			{
				mProgress.setMax(msg.arg2);
			}
			else
			{
				mProgress.dismiss();
				listFiles();
			}
		}
	};
}
