/*
 * Runs a background writer thread that drains byte buffers queued by producers into a chain of log
 * files of about three million bytes each. Each opened file is registered with LogDbAdapter as a
 * tentative log under one session, and on close it is either activated or deleted when empty.
 * Producers call Add, which enqueues an ItemInfo and may hand back an already written item for
 * reuse. StopIt enqueues a length -1 marker that ends the loop in doWork. In header-only mode,
 * written bytes are also scanned for a run of at least forty 0x96 bytes, then data, then at least
 * forty 0xA5 bytes, and the data is kept as a separate header file. Oldest sessions are removed at
 * start and shutdown while space or file slots run low, and static counters track bytes written
 * and throughput.
 */
package com.valvotec;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

public class FileDumper extends Thread {
	private static final String TAG = "FileDumper";
	private static final boolean D = true;
	/**
	 * Pending items for the writer thread: Add puts them here and doWork takes them. The capacity
	 * of 5000 bounds how far producers can run ahead.
	 */
	private LinkedBlockingQueue<ItemInfo> mBuffers = new LinkedBlockingQueue<ItemInfo>(QUEUE_LENGTH);
	/**
	 * Items the writer has finished with, handed back to producers by Add so their byte arrays can
	 * be refilled.
	 */
	private LinkedBlockingQueue<ItemInfo> mRecycledBuffers = new LinkedBlockingQueue<ItemInfo>(QUEUE_LENGTH);
	/**
	 * Bytes in the current file. Starting at Integer.MAX_VALUE makes the first pass of doWork open
	 * a file, and passing MAX_FILE_SIZE rolls over to a new one.
	 */
	private int mTotalBytes = Integer.MAX_VALUE;
	private FileOutputStream mFileDump = null;
	private static final int MAX_FILE_SIZE = 3000000; // bytes
	/**
	 * Advanced on each non-final close and written as a four-digit file number, so the eighth file
	 * gets "0007".
	 */
	private int mCurrentFileNo = 0;
	private static final int QUEUE_LENGTH = 5000;
	private static final int MinFreeSpace = 1000;// MegaBytes
	private DecimalFormat mFileNumberFormatter = new DecimalFormat("0000");
	/**
	 * Database id of the open file's tentative log, which closeStream activates.
	 */
	private long mCurrentLogId = -1;
	private String mFileName;
	private CustomLogger mLogger = CustomLogger.getLogger("FileDumper.txt");
	private static long mTotalBytesInFiles = 0;
	private static RunningAverage mRunningAvg = new RunningAverage(100);
	/**
	 * True while bytes after an intro run are being collected into mHeaderBuffer. The two counters
	 * below track consecutive marker bytes and carry across calls, so a run split between two
	 * buffers is still found.
	 */
	boolean mProcessHeader;
	private static final byte HEADER_START = (byte)0x96;
	private static final byte HEADER_END = (byte)0xA5;
	private static final int WRAPPER_MIN_LENGTH = 40;
	private static final int MAX_HEADER_LENGTH = 5000000;
	private static final String LOG_FILE_EXTENSION = ".slog";
	private static final String HDR_FILE_EXTENSION = ".shdr";
	int mCountIntroBytes = 0;
	int mCountTrailerBytes = 0;
	HeaderBuf mHeaderBuffer = null;
	/**
	 * Database id and file of the last saved header. They stay -1 and null until a header is
	 * saved, and each newer header replaces both.
	 */
	private long mTentativeHdrID = -1;
	private File mTentativeHeaderFile = null;
	
	/**
	 * Growable byte store built from 16 KB chunks, so a header of several megabytes never needs
	 * one large array or a copy when it grows.
	 */
	class HeaderBuf{
		byte[] _curr_buf;
		List<byte[]> _buffers = new ArrayList<byte[]>();
		/**
		 * Starting past buf_length makes the first write allocate the first chunk.
		 */
		int _curr_buf_idx = Integer.MAX_VALUE;
		int buf_length = 16 * 1024;
		
		public void write(byte b){
			if(_curr_buf_idx >= buf_length){
				_curr_buf = new byte[buf_length];
				_buffers.add(_curr_buf);
				_curr_buf_idx = 0;
			}
			_curr_buf[_curr_buf_idx++] = b;
		}
		public int size(){
			// Full chunks before the current one plus the bytes used in it. For example, 20000
			// bytes fill one chunk and reach index 3616 in a second, giving 16384 + 3616.
			return ((_buffers.size() - 1) * buf_length) + _curr_buf_idx;
		}
		/**
		 * Writes the first size() minus bytesToSkipAtEnd bytes, chunk by chunk. For 20000 bytes
		 * with 40 skipped, 16384 come from the first chunk and 3576 from the second.
		 */
		public void writeTo(OutputStream out, int bytesToSkipAtEnd) throws IOException{
			int total = size() - bytesToSkipAtEnd;
			for(byte[] buf : _buffers){
				if(total <= 0)
					break;
				int count = Math.min(buf_length, total);
				try {
					out.write(buf, 0, count);
					total -= count;
				} catch (IOException e) {
					e.printStackTrace();
					throw e;
				}
			}
		}
	};//classHeaderBuf
	
	
	private long mSessionId = -1;

	private String mSessionStartTime;

	private String mFileStartTime;

	private boolean mIsHeaderOnly = false;
	
	/**
	 * Pairs a byte array with its count of valid bytes; a negative length is the stop marker from
	 * StopIt.
	 */
	public class ItemInfo {
		public final byte[] mBuffer;
		public int mLength;
		public ItemInfo(byte[] buffer, int length)
		{
			mBuffer = buffer;
			mLength = length;
		}
	}
	
	public ItemInfo CreateInfo(byte[] buffer, int length)
	{
		return new ItemInfo(buffer, length);
	}
	
	/**
	 * Field initializers, including mDbAdapter declared further down, run before this body, so the
	 * adapter is ready here. After activating leftover tentative sessions, it creates the session
	 * that this dumper's log and header files are attached to.
	 */
	private FileDumper(Context context)
	{
		mDbAdapter.activateTentativeSessions();
		mSessionStartTime = getDateString();
		mIsHeaderOnly = UserPreferences.getBool(R.string.pref_upload_headers_only);
		mSessionId  = mDbAdapter.createSession(mSessionStartTime, LogDbAdapter.UploadPriority.TENTATIVE, mIsHeaderOnly);
	}
	
	
	/**
	 * Polls every 20 ms until no other dumper is running, or until the wait is interrupted.
	 */
	public static FileDumper CreateAndStart(Context context)
	{
		while(IsRunning()){
			try {
				sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
		FileDumper dumper = new FileDumper(context);
		// set before the thread runs, so that a next call waits for this dumper
		_isRunning = true;
		dumper.start();
		return dumper;
	}
	
	public byte[] Add(byte[] buffer, int length)
	{
		return Add(buffer, length, false);
	}
	
	public byte[] Add(byte[] buffer, int length, boolean waitIfTooManyBuffers)
	{
		ItemInfo info = Add(new ItemInfo(buffer, length), waitIfTooManyBuffers);
		return info != null ? info.mBuffer : null;
	}

	/**
	 * Enqueues the item, then throttles the caller. With waitIfTooManyBuffers it sleeps in 5 ms
	 * steps until no more than three items are pending; otherwise it sleeps in 15 ms steps until
	 * at least one slot is free. Returns a recycled item to refill, or null when none is available
	 * or a wait was interrupted.
	 */
	public ItemInfo Add(ItemInfo item, boolean waitIfTooManyBuffers) {
		ItemInfo retBuf = null;
		// LinkedBlockingQueue.add throws IllegalStateException instead of blocking when all 5000
		// slots are taken.
		mBuffers.add(item);
		int remainingCapacity = mBuffers.remainingCapacity();
		int used_buffers = QUEUE_LENGTH - remainingCapacity;
		if(waitIfTooManyBuffers){
			while(used_buffers > 3){
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					return retBuf;
				}// end try
				remainingCapacity = mBuffers.remainingCapacity();
				used_buffers = QUEUE_LENGTH - remainingCapacity;
			}
		}else{
			while (remainingCapacity < 1){
				try {
					Thread.sleep(15);
				} catch (InterruptedException e) {
					return retBuf;
				}// end try
				remainingCapacity = mBuffers.remainingCapacity();
			}
		}
		// Every 300th call logs the backlog when more than 25 items are pending.
		if(++log_counter == 300){
			log_counter = 0;
			if(DebugTools.Warn(D)){
				if(used_buffers > (QUEUE_LENGTH / 200)){
					Log.v(TAG, "Used buffers: " + used_buffers);
				}
			}// end if
		}
		retBuf = null;
		// With 25 = QUEUE_LENGTH / 200 and 50 = QUEUE_LENGTH / 100, a pool of 30 recycled items
		// gives one back and discards one more. A pool of 60 gives one back and discards two.
		int recycled_count = mRecycledBuffers.size();
        if(recycled_count > 0){
	        try {
				retBuf = mRecycledBuffers.take();
				// Drop extra recycled buffers when too many have piled up
				if(recycled_count > (QUEUE_LENGTH / 200)){
					mRecycledBuffers.take();
					if(recycled_count > (QUEUE_LENGTH / 100)){
						mRecycledBuffers.take();
					}
				}// end if
	        } catch (InterruptedException e) {
	        }// end try
		}// end if
        return retBuf;
	}
	int log_counter = 0;
	
	/**
	 * doWork stops at this marker only after writing everything queued before it.
	 */
	public void StopIt()
	{
		mLogger.appendLine("StopIt", true);
		mBuffers.add(new ItemInfo(null, -1));
	}
	
	private LogDbAdapter mDbAdapter = LogDbAdapter.getInstance();
	/**
	 * Clears _isRunning in finally even when doWork throws, which lets a waiting CreateAndStart
	 * proceed.
	 */
	public void run()
	{
		possiblyActivateOrphanedLog();
		setPriority(Thread.MAX_PRIORITY - 3);
		_isRunning = true;
		try{
			doWork();
		}catch(Exception e){
			mLogger.appendLine(e.toString(), true);
		} finally {
			_isRunning = false;
		}
	}

	/**
	 * Each pass first ensures an open file and then blocks for the next item. A write failure
	 * closes the current file, so the next pass opens another.
	 */
	private void doWork() {
        mLogger.appendLine("run", true);
		removeOldestSessionIfLowOnSpace(false);
        for(;;)
		{
			if((mFileDump == null) || (mTotalBytes > MAX_FILE_SIZE))
			{
				openNewFile();
			}
			
			ItemInfo item = null;
			
			try {
				item = mBuffers.take();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			// A null item comes only from an interrupted take; it and the stop marker both end the
			// loop.
			if((item == null) || (item.mLength < 0))
				break;
			
			if (mFileDump != null)
			{
				try {
					// The first non-empty item in a fresh file records the start time that
					// closeStream checks.
					if((mTotalBytes == 0) && (item.mLength > 0)){//New file
						mFileStartTime = getDateString();
					}//end if -- New file
					
					mFileDump.write(item.mBuffer, 0, item.mLength);
					incrementTotalBytesInFiles(item.mLength);
					processHeader(item.mBuffer, item.mLength);
					// Only items written without error are offered back to producers for reuse.
					mRecycledBuffers.add(item);
				} catch (IOException e) {
					mLogger.appendLine(e.toString(), true);
					closeStream(false);
				}
			}// end if
			
			mTotalBytes += item.mLength;

		}//end for -- Regular loop
		
		// The final close marks the last file with "1". Any header still being collected is then
		// saved under the end-of-session rule, and a saved header is activated with "3".
		closeStream(true);
		if(mHeaderBuffer != null)
			saveTentativeHeader(false, true);

		boolean has_header = mTentativeHdrID >= 0;
		if(has_header)
			mDbAdapter.activateTentativeLog(mTentativeHdrID, getDateString(), "3");
		
		mDbAdapter.activateTentativeSessions();
		// Shutdown uses the larger cleanup limits and also prunes empty session folders.
		removeOldestSessionIfLowOnSpace(true);
		if(DebugTools.Info(D)){
			Log.i(TAG, "FileDumper closed");
		}
		mLogger.appendLine("FileDumper closed", true);
	}//doWork
	private static Boolean _isRunning = false;
	public static Boolean IsRunning(){
		return _isRunning;
	}
	/**
	 * Does nothing unless header-only mode is on. Outside a header it counts consecutive 0x96
	 * bytes, and the first other byte after at least forty of them starts a new HeaderBuf; a
	 * shorter run is forgotten. Inside a header, forty consecutive 0xA5 bytes complete it and
	 * trigger a save.
	 */
	private void processHeader(byte[] buffer, int length) {
		if(!mIsHeaderOnly || (length == 0))// length==0 will probablt never happen but code is safer.
			return;
		for(byte b : buffer){
			if(mProcessHeader){
				// Written before the check, so the buffer holds every trailer byte that
				// saveTentativeHeader leaves out.
				mHeaderBuffer.write(b);
				if(b == HEADER_END){
					if(++mCountTrailerBytes >= WRAPPER_MIN_LENGTH){
						saveTentativeHeader(false, false);
					}// end if
				}else{
					mCountTrailerBytes = 0;
				}
			}else{
				if(b == HEADER_START){
					++mCountIntroBytes;
				}else{
					if(mCountIntroBytes >= WRAPPER_MIN_LENGTH){
						if(DebugTools.Verbose(D)){
							Log.v(TAG, "Start processing headers");
						}// end if
						mProcessHeader = true;
						mCountTrailerBytes = 0;
						mCountIntroBytes = 0;
						mHeaderBuffer = new HeaderBuf();
						mHeaderBuffer.write(b);
						if(DebugTools.Verbose(D)){
							Log.v(TAG, "Start processing headers allocated");
						}// end if
					}else{
						mCountIntroBytes = 0;
					}// end if
				}// end if
			}// end if
			// Stops after length bytes because the array may be longer than its valid data. The
			// length 0 guard above keeps this countdown from passing zero.
			if(--length == 0)
				break;
		}//end for -- Each header byte
		// A header that grows past 5,000,000 bytes without a trailer is handed over as too large,
		// which also ends collecting.
		if(mHeaderBuffer != null && mHeaderBuffer.size() > MAX_HEADER_LENGTH){
			saveTentativeHeader(true, false);
		}// end if
	}// end processHeader

	public static void possiblyActivateOrphanedLog() {
		if(!_isRunning)
			LogDbAdapter.getInstance().possiblyActivateOrphanedLog();
	}
	/**
	 * Writes the collected header, minus its trailer bytes, to a new randomly named .shdr file. It
	 * then deletes the previous header's database entry and file and registers the new one, so
	 * only the latest is kept. The finally block clears all header state on every path, including
	 * the early returns, so scanning restarts at the next intro run.
	 */
	private void saveTentativeHeader(boolean headerIsTooLarge, boolean sessionHasEnded) {
		try{
			if(mHeaderBuffer == null)
				return;

			// A header that is too large never replaces one that was already saved
			if(headerIsTooLarge && mTentativeHdrID >= 0){
				return;
			}// end if
			
			FileOutputStream out = null;
			try {
				// Example: 1040 collected bytes ending in 40 trailer bytes give a 1000-byte
				// header, which passes the size checks below.
				int header_length = mHeaderBuffer.size() - mCountTrailerBytes;
				if(header_length < 100)
					return;
				
				// At session end no trailer is needed, but at least 900 bytes are. Otherwise a
				// complete trailer is needed unless the header is being cut as too large.
				if(sessionHasEnded){
					if(header_length < 900)
						return;// Too small to be a complete header when the session ends, discard it.
				}else{
					if((mCountTrailerBytes < WRAPPER_MIN_LENGTH) && !headerIsTooLarge){
						// The header is not complete, discard it.
						return;
					}// end if
				}// end if
				if(DebugTools.Verbose(D)){
					Log.v(TAG, "Save tentative header start: " + mHeaderBuffer.size() + " bytes");
				}// end if
				UUID guid = UUID.randomUUID();
				String hdr_file_name = guid.toString() + HDR_FILE_EXTENSION;
				File fl = FileUtils.getDataFile(hdr_file_name, mSessionStartTime);
				if(fl != null){
					out = new FileOutputStream(fl);
					mHeaderBuffer.writeTo(out, mCountTrailerBytes);// Skip the trailer bytes
					out.flush();
					out.close();
				}// end if
					
				// The earlier header is removed only after the new file has been written.
				if(mTentativeHdrID >= 0){
					mDbAdapter.deleteLog(mTentativeHdrID);
					mTentativeHdrID = -1;
				}
				if(mTentativeHeaderFile != null){
					mTentativeHeaderFile.delete();
					mTentativeHeaderFile = null;
				}
				mTentativeHdrID = mDbAdapter.createTentativeLog(hdr_file_name, getDateString(), mSessionId, "9999");
				mTentativeHeaderFile = fl;
				if(DebugTools.Verbose(D)){
					Log.v(TAG, "Save tentative header done");
				}// end if
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (IOException e) {
				if(out != null){
					try {
						out.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}// end if
				e.printStackTrace();
			}// end try
		}finally{
			mHeaderBuffer = null;
			mProcessHeader = false;
			mCountTrailerBytes = 0;
			mCountIntroBytes = 0;
		}// end try
	}// end method
	/**
	 * Closes the current file, then creates a randomly named .slog file in this session's folder
	 * and its tentative database entry, numbered by mCurrentFileNo. On failure mFileDump stays
	 * null and doWork retries on its next pass; mTotalBytes is reset either way.
	 */
	private void openNewFile()
	{
		closeStream(false);
		if(DebugTools.Verbose(D)){
			Log.v(TAG, "openNewFile");
		}
		
		try {
			UUID guid = UUID.randomUUID();
			mFileName = guid.toString() + LOG_FILE_EXTENSION;
	        File fl = FileUtils.getDataFile(mFileName, mSessionStartTime);
			mFileDump = new FileOutputStream(fl);
			mCurrentLogId = mDbAdapter.createTentativeLog(mFileName, getDateString(), mSessionId, mFileNumberFormatter.format(mCurrentFileNo));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			mFileDump = null;
		}
		mTotalBytes = 0;
	}
	
	final static SimpleDateFormat mDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
	public static String getDateString()
	{
        Date date = new Date();
        String txt = mDF.format(date);
        // Insert a colon into the time zone offset (+hhmm -> +hh:mm)
        String start = txt.substring(0, txt.length() - 2);
        String end = txt.substring(txt.length() - 2);
		return start + ":" + end;
	}
	
	/**
	 * A non-empty file with a recorded start time is activated, marked "1" at the final close and
	 * "0" on rollover. At the final close after at least one rollover, the file is activated even
	 * when empty; otherwise it is deleted. Only rollovers advance the file number.
	 */
	private void closeStream(boolean isEof) {
		if(mFileDump != null)
		{
			if(DebugTools.Verbose(D)){
				Log.v(TAG, "closeStream");
			}
			try {
				mFileDump.flush();
				mFileDump.close();
				mFileDump = null;
				File fl = FileUtils.getDataFile(mFileName, mSessionStartTime);
				if (fl != null && fl.exists()){
					String file_start_time = mFileStartTime;
					boolean add_to_db = (fl.length() > 0) && (file_start_time != null);
					if(!add_to_db && isEof && mCurrentFileNo > 0){
						add_to_db = true;
						if(file_start_time == null)
							file_start_time = getDateString();// Somewhere we're missing a date, but we might as well enter something so that we don't lose the data.
					}// end if
					if(add_to_db)
						mDbAdapter.activateTentativeLog(mCurrentLogId, getDateString(), isEof ? "1":"0");
					else{
						fl.delete();
					}// end if
				}// end if
				mDbAdapter.removeTentativeLogs(false);
				mTotalBytes = 0;
				if(!isEof)
					++mCurrentFileNo;
			} catch (IOException e1) {
				mFileDump = null;
				mTotalBytes = 0;
				e1.printStackTrace();
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void removeOldestSessionIfLowOnSpace(boolean doExtraStuff) {
		int max_sessions_to_remove = 5;
		int max_files_to_remove = max_sessions_to_remove * 50;
		int minFreeUnits = MinFreeSpace;
		int min_available_file_slots = 5;
		if(doExtraStuff){
			minFreeUnits += 300;
			max_sessions_to_remove *= 2;
			max_files_to_remove *= 2;
			min_available_file_slots += 2;
		}
		boolean file_limit_exceeded;
		long availableSpace = FileUtils.getAvailableSpaceInMegaBytes();
		
        //The number of files is important because if we are going to ask the SD card to create a new file (below) and the
        //number of files is at max, we will get an exception.
		file_limit_exceeded = !FileUtils.canWeAddNFilesToFolder(FileUtils.getExternalStorageDir(), min_available_file_slots);
		if(file_limit_exceeded)
			Log.i(TAG, "removeOldestSession: file_limit_exceeded");
        
        // Because the pre-decrement runs first, a budget of 5 allows four passes and 10 allows
        // nine, further capped at 250 or 500 removed files. While the file limit is exceeded, the
        // loop continues past these counts.
        while((--max_sessions_to_remove > 0 && max_files_to_remove > 0) || file_limit_exceeded){
        	if(availableSpace < minFreeUnits || file_limit_exceeded)
        	{
        		if(DebugTools.Info(D)){
        			Log.i(TAG, "removeOldestSession " + availableSpace + "MB free");
        		}
    			// The table maps each removed file name to its session start time, which locates
    			// the file's folder.
    			Hashtable<String, String> files = mDbAdapter.removeOldestSession();
    			
    			Enumeration<String> f_keys = files.keys();
    			while(f_keys.hasMoreElements()){
    				String file_name = f_keys.nextElement();
    				String session_start = files.get(file_name);
    				File fl = FileUtils.getDataFile(file_name, session_start);
    				fl.delete();
    			}// end while
    			int file_count = files.size();
    			max_files_to_remove -= file_count;
	            availableSpace = FileUtils.getAvailableSpaceInMegaBytes();
		        // Once nothing is left to remove, the file limit no longer keeps the loop going.
		        if(file_limit_exceeded)
					file_limit_exceeded = (file_count > 0) && !FileUtils.canWeAddNFilesToFolder(FileUtils.getExternalStorageDir(), min_available_file_slots);
	            if(DebugTools.Info(D)){
	            	Log.i(TAG, "Removed " + file_count + " old files");
	            }
        	}
        }//end while
        if(doExtraStuff){
	        File sessions_dir = FileUtils.getExternalStorageSubDir("/Sessions");
	        FileUtils.deleteEmptySubDirs(sessions_dir);
        }// end if
	}

	public synchronized static Long getTotalBytesInFiles()
	{
		return mTotalBytesInFiles;
	}
	public synchronized static long getAvgThroughput()
	{
		return (long) (1000.0 * mRunningAvg.getAverage());
	}
	/**
	 * Adds to the byte total and records the new total against the current time in the 100-sample
	 * running average read by getAvgThroughput. The class-level lock keeps total and average
	 * consistent between the writer and other callers.
	 */
	private synchronized static long incrementTotalBytesInFiles(long bytes) {
		long ret = (mTotalBytesInFiles += bytes);
		long now = Calendar.getInstance().getTimeInMillis();
		mRunningAvg.Add(now, mTotalBytesInFiles);
		return ret;
	}
	/**
	 * Resets both the byte total and the running average.
	 */
	public synchronized static void ClearStats() {
		mTotalBytesInFiles = 0;
		mRunningAvg.Clear();
	}	
}
