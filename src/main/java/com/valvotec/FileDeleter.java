/*
 * Deletes stored log data on its own thread. For each session returned by fetchAllSessions with
 * UploadPriority.SKIP, it deletes the session's data files and then the session record, and
 * afterwards it removes every .log and .hdr file that FileUtils lists. Progress goes to the
 * handler passed in: arg1 is -1 with arg2 as the session count at the start, arg1 is the 1-based
 * session number after each session, and arg1 is -1 with arg2 as 0 when finished.
 */
package com.valvotec;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

class FileDeleter extends Thread {
	Handler mHandler;
	
    FileDeleter( Handler  h) {
         mHandler = h;
      }
    public void run() {
        // first by session

    	LogDbAdapter adapter = LogDbAdapter.getInstance();
    	
   		Hashtable<String,Long> sessions = adapter.fetchAllSessions(LogDbAdapter.UploadPriority.SKIP);
   		int count = sessions.size();
   		
   		int curr = 1;
   		
       	Message msg = mHandler.obtainMessage();
       	msg.arg1 = -1;
       	msg.arg2 = count;
		mHandler.sendMessage(msg);		

		Enumeration<String> keys = sessions.keys();

    	while ( keys.hasMoreElements() )
    	{
    		String sess_start = keys.nextElement();
    		Long session_id = sessions.get(sess_start);
   			Hashtable<String,String> files = adapter.getAllLogFilesForSession(session_id);
   			
   			Enumeration<String> f_keys = files.keys();
   			
   			while(f_keys.hasMoreElements())
   			{
   				String file_name = f_keys.nextElement();
   				String session_start = files.get(file_name);
   				
   				// Only the files are removed here; their database rows go with deleteSession
   				// below.
   				File fl = FileUtils.getDataFile(file_name,session_start);
   				// this won't delete the DB records - we get rid of them altogether by deleting the session
   				fl.delete();
   			}
   			
   			// get rid of the session
   			adapter.deleteSession(session_id, true);
			// With 3 sessions, the handler sees -1/3, then 1, 2 and 3, then -1/0.
			setProgress(curr++);
		}
       	
       	// now delete by extension any needed garbage
		File[] files = FileUtils.getFiles(".log");
		if ( files != null)
		{
			for (File fl : files )
				fl.delete();
		}
		files = FileUtils.getFiles(".hdr");
		if ( files != null)
		{
			for (File fl : files )
				fl.delete();
		}
		
    	msg = mHandler.obtainMessage();
    	msg.arg1 = -1;
    	msg.arg2 = 0;
		mHandler.sendMessage(msg);
		
    }
    
	void setProgress(int progress)
	{
       	Message msg = mHandler.obtainMessage();
       	msg.arg1 = progress; // update progress bar
		mHandler.sendMessage(msg);		
	}
}
