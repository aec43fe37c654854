package com.valvotec;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import java.io.File;
import java.util.Hashtable;

/**
 * The sessions and their log files, with what is still to be uploaded. One instance per process,
 * on the application context.
 */
public class LogDbAdapter extends SQLiteOpenHelper
{
	/**
	 * Stored by ordinal: only sessions above TENTATIVE (so NORMAL) upload.
	 */
	public enum UploadPriority
	{
		/**
		 * Rows store the ordinal and queries compare it, so reordering or inserting values changes
		 * what stored rows mean.
		 */
		SKIP, TENTATIVE, NORMAL
	}

	private static final String DATABASE_NAME = "logs.db";
	private static final int DATABASE_VERSION = 1;
	/**
	 * The file_type that fetchNextNewLog sends first and that keeps a session from
	 * cancelDataUploads.
	 */
	private static final String FILE_TYPE_HEADER = "3";

	private static LogDbAdapter mInstance = null;

	/**
	 * True at process start and after a log is activated; false once a fetch finds nothing.
	 */
	private static boolean mDirty = true;

	private final SQLiteDatabase mDb;

	private LogDbAdapter(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mDb = getWritableDatabase();
	}

	/**
	 * Synchronized so two threads cannot open two helpers on the same database.
	 */
	public static synchronized LogDbAdapter getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new LogDbAdapter(AxLoggerApplication.getAppContext());
		}
		return mInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE sessions (_id INTEGER PRIMARY KEY AUTOINCREMENT, start TEXT NOT NULL, "
				+ "priority INTEGER NOT NULL, header_only INTEGER NOT NULL)");
		// tentative is 1 until activateTentativeLog sets end and file_type. Until then
		// fetchNextNewLog ignores the row.
		db.execSQL("CREATE TABLE logs (_id INTEGER PRIMARY KEY AUTOINCREMENT, session INTEGER NOT NULL, "
				+ "filename TEXT NOT NULL, start TEXT, end TEXT, file_no TEXT, file_type TEXT, "
				+ "tentative INTEGER NOT NULL, failures INTEGER NOT NULL)");
	}

	/**
	 * Only version 1 exists. Raising DATABASE_VERSION with this empty leaves the old tables
	 * unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	public static boolean isDirty()
	{
		return mDirty;
	}

	/**
	 * Turns values into selection arguments. Example: args(2, 7L) gives {"2", "7"}.
	 */
	private static String[] args(Object... values)
	{
		String[] ret = new String[values.length];
		for (int i = 0; i < values.length; i++)
		{
			ret[i] = String.valueOf(values[i]);
		}
		return ret;
	}

	public synchronized long createSession(String start, UploadPriority priority, boolean headerOnly)
	{
		ContentValues values = new ContentValues();
		values.put("start", start);
		values.put("priority", priority.ordinal());
		values.put("header_only", headerOnly ? 1 : 0);
		// insert returns -1 when the row cannot be added.
		return mDb.insert("sessions", null, values);
	}

	public synchronized void activateTentativeSessions()
	{
		ContentValues values = new ContentValues();
		values.put("priority", UploadPriority.NORMAL.ordinal());
		// Every TENTATIVE session becomes NORMAL at once, which makes its finished logs eligible
		// for upload.
		mDb.update("sessions", values, "priority = ?", args(UploadPriority.TENTATIVE.ordinal()));
	}

	public synchronized long createTentativeLog(String filename, String start, long sessionId, String fileNo)
	{
		ContentValues values = new ContentValues();
		values.put("session", sessionId);
		values.put("filename", filename);
		values.put("start", start);
		values.put("file_no", fileNo);
		values.put("tentative", 1);
		values.put("failures", 0);
		return mDb.insert("logs", null, values);
	}

	public synchronized void activateTentativeLog(long id, String end, String fileType)
	{
		ContentValues values = new ContentValues();
		values.put("end", end);
		values.put("file_type", fileType);
		values.put("tentative", 0);
		mDb.update("logs", values, "_id = ?", args(id));
		// A later fetch may find work again.
		mDirty = true;
	}

	/**
	 * Removes the rows of tentative logs whose file is gone, or with all every tentative row.
	 */
	public synchronized void removeTentativeLogs(boolean all)
	{
		Cursor c = mDb.rawQuery("SELECT l._id, l.filename, s.start FROM logs l JOIN sessions s ON l.session = s._id "
				+ "WHERE l.tentative = 1", null);
		while (c.moveToNext())
		{
			// getDataFile also creates the session folder as a side effect.
			File fl = FileUtils.getDataFile(c.getString(1), c.getString(2));
			// With all false, a row is kept while the card is unmounted, because fl is then null.
			if (all || (fl != null && !fl.exists()))
			{
				deleteLog(c.getLong(0));
			}
		}
		c.close();
	}

	/**
	 * Tentative logs left by a dumper that died: a non-empty file is activated as the session's
	 * last file ("1"), the other rows are removed.
	 */
	public synchronized void possiblyActivateOrphanedLog()
	{
		Cursor c = mDb.rawQuery("SELECT l._id, l.filename, s.start FROM logs l JOIN sessions s ON l.session = s._id "
				+ "WHERE l.tentative = 1", null);
		while (c.moveToNext())
		{
			File fl = FileUtils.getDataFile(c.getString(1), c.getString(2));
			// A null file (card unmounted) or an empty file removes the row.
			if (fl != null && fl.length() > 0)
			{
				// activateTentativeLog takes the same lock, which Java lets this thread enter
				// again.
				activateTentativeLog(c.getLong(0), FileDumper.getDateString(), "1");
			}
			else
			{
				deleteLog(c.getLong(0));
			}
		}
		c.close();
	}

	public synchronized void deleteLog(long id)
	{
		mDb.delete("logs", "_id = ?", args(id));
	}

	public synchronized void markLogAsFailed(long id)
	{
		// failures only grows. Since fetching orders by it first, a failing log falls behind all
		// the others.
		mDb.execSQL("UPDATE logs SET failures = failures + 1 WHERE _id = ?", new Object[] { id });
	}

	/**
	 * The next finished log of a session whose priority is above p: fewest failures first, then
	 * header files, then the oldest session, then the file number. Null when there is none.
	 */
	public synchronized Bundle fetchNextNewLog(UploadPriority p)
	{
		// With TENTATIVE only NORMAL sessions qualify. With SKIP, both TENTATIVE and NORMAL do.
		Cursor c = mDb.rawQuery("SELECT l._id, l.filename, s.start, l.start, l.end, l.file_no, l.file_type "
				+ "FROM logs l JOIN sessions s ON l.session = s._id WHERE l.tentative = 0 AND s.priority > ? "
				+ "ORDER BY l.failures, l.file_type = ? DESC, s._id, l.file_no LIMIT 1",
				args(p.ordinal(), FILE_TYPE_HEADER));
		Bundle ret = null;
		if (c.moveToFirst())
		{
			ret = new Bundle();
			ret.putLong("_id", c.getLong(0));
			ret.putString("filename", c.getString(1));
			ret.putString("session_start", c.getString(2));
			ret.putString("start", c.getString(3));
			ret.putString("end", c.getString(4));
			ret.putString("file_no", c.getString(5));
			ret.putString("file_type", c.getString(6));
		}
		else
		{
			// Only an empty result clears mDirty; finding a log leaves it unchanged.
			mDirty = false;
		}
		c.close();
		return ret;
	}

	/**
	 * Finished sessions (only header-only ones when headerOnlySessions) with no header left to
	 * upload are skipped.
	 */
	public synchronized void cancelDataUploads(boolean headerOnlySessions)
	{
		ContentValues values = new ContentValues();
		values.put("priority", UploadPriority.SKIP.ordinal());
		// header_only >= 1 matches only header-only sessions, while >= 0 matches all of them. Any
		// header log row keeps its session's priority.
		mDb.update("sessions", values, "priority = ? AND header_only >= ? AND _id NOT IN "
				+ "(SELECT session FROM logs WHERE file_type = ?)",
				args(UploadPriority.NORMAL.ordinal(), headerOnlySessions ? 1 : 0, FILE_TYPE_HEADER));
	}

	public synchronized Hashtable<String, Long> fetchAllSessions(UploadPriority p)
	{
		Hashtable<String, Long> ret = new Hashtable<String, Long>();
		Cursor c = mDb.rawQuery("SELECT start, _id FROM sessions WHERE priority = ?", args(p.ordinal()));
		while (c.moveToNext())
		{
			// Keyed by start text, so two sessions with the same start keep only one id.
			ret.put(c.getString(0), c.getLong(1));
		}
		c.close();
		return ret;
	}

	public synchronized Hashtable<String, String> getAllLogFilesForSession(long id)
	{
		Hashtable<String, String> ret = new Hashtable<String, String>();
		Cursor c = mDb.rawQuery("SELECT l.filename, s.start FROM logs l JOIN sessions s ON l.session = s._id "
				+ "WHERE s._id = ?", args(id));
		while (c.moveToNext())
		{
			// Keyed by file name, so duplicate names in a session collapse into one entry.
			ret.put(c.getString(0), c.getString(1));
		}
		c.close();
		return ret;
	}

	public synchronized void deleteSession(long id, boolean withLogs)
	{
		if (withLogs)
		{
			// When withLogs is false, the session's log rows remain.
			mDb.delete("logs", "session = ?", args(id));
		}
		mDb.delete("sessions", "_id = ?", args(id));
	}

	/**
	 * Deletes the rows of the oldest finished session and returns its files (empty when none).
	 */
	public synchronized Hashtable<String, String> removeOldestSession()
	{
		Hashtable<String, String> ret = new Hashtable<String, String>();
		// Oldest means lowest _id. TENTATIVE sessions are never chosen.
		Cursor c = mDb.rawQuery("SELECT _id FROM sessions WHERE priority <> ? ORDER BY _id LIMIT 1",
				args(UploadPriority.TENTATIVE.ordinal()));
		if (c.moveToFirst())
		{
			long id = c.getLong(0);
			ret = getAllLogFilesForSession(id);
			deleteSession(id, true);
		}
		c.close();
		return ret;
	}

	/**
	 * Removes the log rows whose file is gone, then the finished sessions left with no logs.
	 */
	public synchronized void removeOrphanedEntries()
	{
		Cursor c = mDb.rawQuery("SELECT l._id, l.filename, s.start FROM logs l JOIN sessions s ON l.session = s._id", null);
		while (c.moveToNext())
		{
			File fl = FileUtils.getDataFile(c.getString(1), c.getString(2));
			// Rows survive while the card is unmounted, because fl is then null.
			if (fl != null && !fl.exists())
			{
				deleteLog(c.getLong(0));
			}
		}
		c.close();
		// Runs after the log cleanup so it also catches sessions that cleanup emptied. TENTATIVE
		// sessions stay even with no logs.
		mDb.delete("sessions", "priority <> ? AND _id NOT IN (SELECT session FROM logs)",
				args(UploadPriority.TENTATIVE.ordinal()));
	}
}
