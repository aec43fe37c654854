/*
 * Shows a popup of upkeep actions anchored to the activity's whole window and sends the chosen
 * item's id to run, which returns true for the ids it handles and false for any other.
 */
package com.valvotec;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.PopupMenu;

import java.io.File;

/**
 * The "More" menu: upkeep of the data files and the database, fake data and the statistics.
 */
public class MoreMenuItems
{
	public static boolean show(final Activity activity)
	{
		PopupMenu popup = new PopupMenu(activity, activity.getWindow().getDecorView());
		popup.inflate(R.menu.more_menu);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
			public boolean onMenuItemClick(MenuItem item)
			{
				return run(activity, item.getItemId());
			}
		});
		popup.show();
		return true;
	}

	private static boolean run(Activity activity, int id)
	{
		switch (id)
		{
		// Only zero-length data files are deleted; files holding any bytes stay.
		case R.id.delete_empty_log_files:
			for (File fl : FileManager.getDataFiles())
			{
				if (fl.length() == 0)
					fl.delete();
			}
			return true;

		case R.id.clear_orphaned_db_entries:
			LogDbAdapter.getInstance().removeOrphanedEntries();
			return true;

		// Asks for a size in MB, starting at 10; the activity gets the entered value back under
		// the request code REQUEST_GET_ASYNC_DB_FILL_SIZE.
		case R.id.test2:
			Intent intent = new Intent(activity, UtilGetNumericValueActivity.class);
			intent.putExtra(UtilGetNumericValueActivity.STR_MESSAGE, "Size of fake data in MB");
			intent.putExtra(UtilGetNumericValueActivity.STR_INITIAL_VALUE, 10.0D);
			activity.startActivityForResult(intent, EksoLogger.REQUEST_GET_ASYNC_DB_FILL_SIZE);
			return true;

		// The cast holds only when the menu was shown from an EksoLogger.
		case R.id.clear_stats:
			((EksoLogger) activity).clearStats();
			return true;
		}
		// Unknown ids report not handled back to the popup listener.
		return false;
	}
}
