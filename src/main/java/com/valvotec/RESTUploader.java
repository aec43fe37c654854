/*
 * Uploads queued log files to an HTTP server from a single background thread that holds a partial
 * wake lock while it runs. StartIt starts the thread only when no uploader is running and no
 * post-stop dead time is pending, and it blocks until the new thread signals on mLocker2. run
 * loops over doWork, which takes the next database row, signs the file bytes with an HMAC, posts
 * them through ckUpload with a query built by buildQuery, then deletes or marks the row. The loop
 * ends after 30 minutes of wake-lock hold, when the network is unusable, or when doWork returns
 * false; the finally block releases the lock and clears mRunning under mLocker1.
 */
package com.valvotec;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Base64;
import android.util.Log;

import com.chilkatsoft.CkByteData;
import com.chilkatsoft.CkCrypt2;
import com.chilkatsoft.CkHttp;
import com.chilkatsoft.CkHttpResponse;
import com.chilkatsoft.CkString;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class RESTUploader extends Thread
{
	private static final String TAG = "RESTUploader";
	private static final boolean D = true;
	
	/**
	 * Base wait in seconds: 10 s on high battery with network, and 15 s (10*3/2) in the no-network
	 * waits.
	 */
	private static final int WAIT_SECONDS = 10;
	
	/**
	 * Partial wake lock acquired at the start of run and released in its finally block, so the CPU
	 * stays awake for the whole upload session.
	 */
	private PowerManager.WakeLock mWakeLock;	
	
	private LogDbAdapter 		mDbAdapter = null;
	/**
	 * Guards the check-and-start in StartIt and the clearing of mRunning in run, so a start cannot
	 * interleave with a stop.
	 */
	private static final Object mLocker1 = new Object();
	/**
	 * Set true by the upload thread before it signals StartIt, and set false in run's finally
	 * block.
	 */
	private static Boolean 		mRunning = false;
	/**
	 * Running byte count, read and changed only through the synchronized static methods below,
	 * which lock on the class.
	 */
	private static long 		mTotalBytesUploaded = 0; 
	/**
	 * Set by StartIt before the thread starts, because run needs it to reach the PowerManager
	 * service.
	 */
	private static Context 		mContext = null;
	private CkCrypt2			mCrypt = null; 
	/**
	 * Wall-clock time in ms before which StartIt refuses to start; -1 means no dead time, and it
	 * is set only when a thread stops after its maximum hold time.
	 */
	private static long			EarliestStartTimeMsecs = -1;
	
	private CustomLogger		mLogger = CustomLogger.getLogger( getLogFileName() );

	/**
	 * Static, so the limit of 10 detailed failure logs applies across all uploader threads; the
	 * post-decrement keeps it counting below zero once exhausted.
	 */
	private static int 			LengthyLogEventsRemaining = 10;
	/**
	 * Charset passed to URLEncoder for every query value.
	 */
	private static final String charsetName = "utf-8";
	
	/**
	 * 30*60000 = 1,800,000 ms, so one thread holds the wake lock for at most about 30 minutes.
	 */
	private static final int MAX_WAKELOCK_HOLD_MSECS = 30*60000;
	/**
	 * Dead time of 120,000 ms (2 minutes) after a thread stops for exceeding its hold time.
	 */
	private static final int MIN_TIME_TO_RELEASE_WAKELOCK_MSECS = 120000;
	
	/**
	 * Long.MAX_VALUE until run records the real start, so threadNeedsToClose yields false before
	 * that.
	 */
	private long				mThreadStartTime = Long.MAX_VALUE;
	
	/**
	 * Counts consecutive StartIt calls skipped because the database was not dirty.
	 */
	private static long 		SkippedBecauseDBEmpty = 0;
	//-------------------------------------------------------------------------
	public static void StartIt( Context contxt  ) 
	{
		// An unlocked fast check; the real decision is repeated under mLocker1 below.
		if( !isRunning() )
		{
            // The increment runs only when the database is clean, so calls 1 to 9 are skipped and
            // the tenth consecutive clean call starts the uploader anyway.
            if( !LogDbAdapter.isDirty() 
        		&& ++SkippedBecauseDBEmpty < 10)
        	{
                CustomLogger.getLogger( getLogFileName() ).appendLine( "Skipped start: DB empty." , true );
        	}
            else
            {
            	// Reset on every start attempt, whether the database was dirty or ten clean calls
            	// had passed.
            	SkippedBecauseDBEmpty = 0;
            	
            	// make sure we do not enter it again before it is started.
    	    	synchronized ( mLocker1 ) 
    	    	{
    	    		// Rechecked under the lock: a second caller blocked here sees true, because
    	    		// the new thread sets mRunning before it notifies.
    	    		if( !mRunning )  
    	    		{
    	    			// respect the dead time set after the last wakelock release
    	    			Date now = new Date();    	    			
    	    			// Example: a thread stopped at time T sets the limit to T+120000, so any
    	    			// start before then is refused and logged.
    	    			if( now.getTime() < EarliestStartTimeMsecs )
    	    			{
    	    				Log.d( TAG, "Not starting uploader because of dead time." );
                			CustomLogger logr = CustomLogger.getLogger( getLogFileName() );
                			logr.appendTimeStamp();
                			logr.appendLine( "Not starting uploader because of dead time." );
    	    			}
    	    			else
    	    			{
    		    			// Written before start, so the new thread reads the caller's context.
    		    			mContext = contxt;

    		    			RESTUploader ul = new RESTUploader();            			

    		    			try
    		    			{
    		    				// wait for upload thread to run
    		    				synchronized ( mLocker2 )          			
    		    				{
    		    					if( DebugTools.Debug( D ) )
    		    			        	Log.d( TAG, "Starting uploader" );
    		    					// start is called while mLocker2 is held, so the thread cannot
    		    					// enter its notify block until wait below releases the
    		    					// monitor; the notify cannot be missed.
    		    					ul.start();
    		    					mLocker2.wait();
    		    				}
    		    			}
    		    			catch( Exception ex )
    		    			{
    		    				// A failed start or interrupted wait is only logged, and StartIt
    		    				// still returns normally.
    		    				Log.e( TAG, ex.toString() );
    		    			}
    		    			
    		    			if( DebugTools.Debug( D ) )
    			        		Log.d( TAG, "Uploader started" );
    	    			}
    	    		}
    	    	} 
            }
		}
	}
	//-------------------------------------------------------------------------
	public static boolean isRunning()
	{
		// Read without a lock; callers that need a firm answer go through mLocker1, as StartIt
		// does.
		return mRunning;
	}
	//-------------------------------------------------------------------------
	private static final Object mLocker2 = new Object();
	@Override
    @SuppressLint("Wakelock")
	public void run()
    {
		// Set before the notify, so StartIt, which still holds mLocker1, returns only after the
		// running flag is visible.
		mRunning = true;

		// mContext must have been set by StartIt; run is meant to be entered only through StartIt.
		PowerManager pm = (PowerManager) mContext.getSystemService( Context.POWER_SERVICE ); 
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RESTUploader wakelook");
        mWakeLock.acquire();
        // Starts the 30-minute hold limit checked by threadNeedsToClose.
        mThreadStartTime = new Date().getTime();
        
    	try
		{    		  
    		// notify caller we are running
    		synchronized ( mLocker2 )          			
			{
    			// Releases StartIt from its wait; it cannot get here before StartIt waits, since
    			// StartIt holds mLocker2 until then.
    			mLocker2.notify();
			}
    		
    		if( DebugTools.Debug( D ) )
	        	Log.d( TAG, "Uploader running" );
			mLogger.appendLine( "Uploader running" , true);

			final int SLEEP_MSECS = 5; // pause between upload cycles
    		        
	        // The HMAC object is created once per thread and reused for every file in uploadFile.
	        if ( mCrypt == null )
            	mCrypt = MacDetails.createHmacCrypt();
	        
	        mDbAdapter = LogDbAdapter.getInstance();
	        
 	        Log.w( TAG, "Running1" );
	        
			// The outer loop runs again only when the inner loop threw; a normal break from the
			// inner loop clears it.
			boolean loop = true;
            while( loop )
            {
            	try
            	{
            		// Each pass uploads at most one row; it ends on the hold limit, a false doWork
            		// result, or a network, logger or shutdown condition.
            		while( true )
            		{
		            	if( threadNeedsToClose() )
		            	{
						 	if( DebugTools.Debug( D ) )
								Log.d( TAG, "Stop Uploader to release wakelock" );
		        			mLogger.appendLine( "Stop Uploader to release wakelock" );
		    				// Sets the dead time so StartIt waits at least 2 minutes before
		    				// another thread takes a new wake lock.
		    				EarliestStartTimeMsecs = new Date().getTime() + MIN_TIME_TO_RELEASE_WAKELOCK_MSECS;
				    		break;
		            	}
		            	
		            	// A null logger, an unusable network or a phone shutdown all end the loop
		            	// below.
		            	EksoLogger logger = EksoLogger.getInstance();
		            	
		            	// check the network state and the shutdown flag
		            	if( logger != null
		            		&& logger.isNetworkOkForUpload()
		            		&& !EksoLogger.PhoneShutDownInitiated )
		            	{
			     	        // true means keep going after a 5 ms pause; false ends the session.
			     	        if( doWork() )
			     	        {
			     	        	Thread.sleep( SLEEP_MSECS );
			     	        	continue;
			     	        }
			     	        break;
		            	}
		            	
		            	// Only the no-network case is logged; a null logger or a shutdown ends the
		            	// loop silently.
		            	if( logger != null && !logger.isNetworkOkForUpload() )
			     	        mLogger.appendLine( "No network: quit" , true );
		     	        break;
            		}
            		loop = false;
            	}
            	catch( Exception ex )
            	{
        			// Logged, and the inner loop is entered again, so one failing row does not end
        			// the session.
        			String str = ex.getMessage();
        			if( str == null )
        				str = ex.toString();
        			
        			mLogger.appendLine( str, true );
        			Log.e( TAG, str );
            	}
            }
		}
		catch( Exception ex )
		{
			// Reached only for failures outside the retry loop, such as the crypt or database
			// setup.
			String str = ex.getMessage();
			if( str == null )
				str = ex.toString();
			
			mLogger.appendLine( str, true );
			Log.e( TAG, str );
			Log.e( TAG, "strange" );
		}
		finally
		{
			// Runs on every exit path, so the wake lock is never left held after the thread ends.
			mWakeLock.release();
	        mWakeLock = null;

	    	// Cleared under mLocker1 so a concurrent StartIt either sees the thread running or
	    	// starts a fresh one after this point.
	    	synchronized ( mLocker1 ) 
	    	{
	    		mRunning = false;
				if( DebugTools.Debug( D ) )
		        	Log.d( TAG, "Uploader stopped" );
				mLogger.appendLine( "Stop thread" , true);
				mLogger.close();
	    	}
		}
    }

    //----------------------------------------------------------------------------------------------
	public boolean threadNeedsToClose()
	{
		Date now = new Date();
		// Example: started at 0, at 1,800,001 ms the difference exceeds 1,800,000 and the result
		// is true.
		return now.getTime() - mThreadStartTime > MAX_WAKELOCK_HOLD_MSECS;
	}
	//----------------------------------------------------------------------------------------------
	private Boolean doWork() 
			throws InterruptedException
	{
		// Result tells run whether to continue: true keeps looping, false stops the thread.
		Boolean ret = true;
	    File fl = null;
	    long log_id = -1;
		mLogger.appendLine( "doWork: start" , true);
		// Fetches one pending row; null means nothing is queued.
		Bundle bndl_row = mDbAdapter.fetchNextNewLog( LogDbAdapter.UploadPriority.TENTATIVE );
		if( bndl_row != null &&
		    // don't upload if preference says not to
			!UserPreferences.getBool( R.string.pref_disable_upload ) )
	    {
	    	log_id = bndl_row.getLong( "_id" );
	    	try
			{
	    		String fileName = bndl_row.getString( "filename" );
	    		String sessStart = bndl_row.getString( "session_start" );
	    		// fl stays null if an exception occurs while looking up the file.
	    		fl = FileUtils.getDataFile( fileName, sessStart );
				// A missing file's record is dropped, and nothing is sent, when external storage is
				// present; with no storage the record is kept.
				if( fl == null || !fl.exists() )
		    	{
			    	Log.e( TAG, "File " + fileName + " does not exist" ); 

					// the record has no file; drop it while the external storage is available
					File ext_dir = FileUtils.getExternalStorageDir();
					
					if( ext_dir != null && ext_dir.exists() )
					{
			    		// Dropping the row and returning true lets the loop move straight to the
			    		// next row.
			    		mDbAdapter.deleteLog( log_id );
			    		return ret;
					}
				}
			}
        	catch( Exception ex )
    		{
        		Log.e( TAG, ex.toString() );
    		}
	    	
	    	// time stamp at which upload was initiated
	    	Calendar calTriedUpload = Calendar.getInstance();
	    	
	    	// With no external storage the missing file is still passed on; uploadFile then fails
	    	// and the row is marked failed.
	    	if( uploadFile( fl, bndl_row ) )
			{
	    		Calendar calUploadComplete = Calendar.getInstance();
	    		long ms = calUploadComplete.getTimeInMillis() - calTriedUpload.getTimeInMillis();
	    		
	    		// The length is read before the delete below, since a deleted file would report 0
	    		// bytes.
	    		incrementTotalBytesUploaded( fl.length() );
	    		
				if( DebugTools.Debug( D ) )
		    		Log.d( TAG, "Uploaded " + fl.length() + " bytes in " + ms + " ms" );
		        
				// File and row are both removed only after a confirmed upload.
				fl.delete();
				
				mDbAdapter.deleteLog( log_id );
				
		        // file_type "1" and "3" are the eof and header types, as buildQuery maps them.
		        if( UserPreferences.getBool( R.string.pref_upload_headers_only ) )
		        {
		        	// after upload of an eof or header file, the remaining
		        	// data uploads are cancelled
		        	String file_type = bndl_row.getString( "file_type" );
		        	
		        	if( file_type.equals( "1" ) 
		        			|| file_type.equals( "3" ) )
	        		{
		        		mDbAdapter.cancelDataUploads( true );
	        		}
		        }
			}
			else
			{
				// The row stays in the database, marked failed.
				mDbAdapter.markLogAsFailed( log_id );
				
				if( DebugTools.Debug( D ) )
	        		Log.d( TAG, "Uploaded failed" );
				mLogger.appendLine( "Upload failed" , true);
				
				// a failing upload may be a Wi-Fi that carries nothing
				WiFiConnectionTester.test();
				
				// Its result decides whether the thread keeps trying after a failure.
				ret = waitDependingOnPowerAndNetworkState();
			}
	    }
	    else
	    {
	    	// With no row or with uploads disabled, the thread stops only when power is off and
	    	// was not lost recently.
	    	if( !EksoPowerManager.isPowerOn()
	    		&& !EksoPowerManager.lostPowerRecently() )
	    	{
				if( bndl_row == null )
					mLogger.appendLine( "No data" , true);
				
		    	// The thread ends here; StartIt must be called again to resume.
		    	ret = false;
	    	}
	    	else
	    	{
	    		// no data to upload yet (or uploads disabled), but still wait 10 seconds:
	    		// the file may still be open for writing and must be closed
	    		// before it can be uploaded
	    		Thread.sleep( 10000 );
	    		// After the 10 s sleep the loop fetches again.
	    		ret = true;
	    	}
	    }
	    
		mLogger.appendLine( "doWork: done" , true);
		mLogger.flush();
		return ret;
	}
	//----------------------------------------------------------------------------------------------
	Boolean waitDependingOnPowerAndNetworkState()
		throws InterruptedException
	{
		mLogger.appendLine( "waitDependingOnPowerAndNetworkState" , true);
		mLogger.flush();
		// Stays true if an exception is thrown, so the uploader keeps looping.
		Boolean ret = true;
		try
		{
			EksoPowerManager.PowerState powerState = EksoPowerManager.getPowerState();
					
			// With network, the wait shortens as power improves: Powered 3 s, HighBattery 10 s,
			// any other state stops.
			if( EksoLogger.getInstance().isNetworkOkForUpload() )
			{
				mLogger.appendLine( "Network OK" , true);
				
    			switch( powerState )
    			{
    			case Powered:
	    			mLogger.appendLine( "wait powered: 3s"  , false);	    	
	    			Thread.sleep( 3000 );
    				break;
    				
    			case HighBattery:
	    			mLogger.appendLine( "wait high batt: " + WAIT_SECONDS + "s"  , false);
	    			mLogger.flush();
	    			Thread.sleep( WAIT_SECONDS * 1000 ); 
	    			break;
				// Every power state other than Powered and HighBattery lands here.
				default: // on Low Battery
					mLogger.appendLine( "Low battery" , false);
					mLogger.flush();
					ret = false;
	    			break;
    			}
			}
			else
			{
				mLogger.appendLine( "No network: " + powerState.toString() , true);

				// Without network, Powered waits 15 s; HighBattery waits 15 s only if power was
				// lost recently, otherwise it stops.
				switch( powerState )
    			{
    			case Powered:
	    			mLogger.appendLine( "wait NN high batt: " + WAIT_SECONDS*3/2 + "s"  , false);
	    			mLogger.flush();
	    			Thread.sleep( WAIT_SECONDS*3/2 * 1000 );
					break;
					
    			case HighBattery:
    				if( EksoPowerManager.lostPowerRecently() )
    				{
    	    			mLogger.appendLine( "wait NN lostPowerRecently: " + WAIT_SECONDS*3/2 + "s"  , false);	    			
    	    			Thread.sleep( WAIT_SECONDS*3/2 * 1000 );
    				}
    				else
    				{
    					mLogger.appendLine( "No network" , false);
    					ret = false;
    				}
        			mLogger.flush();
    				break;
    				
				default: //  on Low Battery
					mLogger.appendLine( "No network - Low battery" , false);
					ret = false;
	    			break;
    			}				
			}
		}
		catch( Exception ex )
		{
			// Only logged; ret keeps its current value.
			mLogger.appendLine( ex.toString() , true);
		}
		finally
		{
			mLogger.flush();
		}
		
		return ret;
	}

	//----------------------------------------------------------------------------------------------
	private boolean uploadFile( File fl
							  , Bundle bndl_row ) 
	{
	    boolean ret = false;
	    
	    try
	    {
	        // The whole file is loaded into memory for both the HMAC and the post.
	        CkByteData bd = new CkByteData();
	        bd.loadFile( fl.getPath() );

	        // The size is narrowed to int; it is used only for the empty check and logging.
	        int len = (int)bd.getSize();
	    	 
		    String file_number = bndl_row.getString( "file_no" );
			if( DebugTools.Debug( D ) )
				Log.d( TAG, "File length is " + len); 
		    
			// an empty first file counts as uploaded
		    if( len == 0 )
		    {
		    	try
		    	{
		    		// An empty file with file number 0 returns true without a request, so doWork
		    		// deletes it as uploaded; other empty files are still posted.
		    		if( Integer.parseInt( file_number ) == 0 )
		    			return true;
		    	}
		    	catch( Exception ex )
		    	{
		    		Log.e( TAG, ex.toString() );
		    	}
		    }

			CkByteData baChMac = new CkByteData();
			// The HMAC covers the exact bytes that ckUpload posts.
			mCrypt.HmacBytes( bd, baChMac );

			byte[] ba = baChMac.toByteArray();
			
			// NO_WRAP keeps the Base64 text on one line so it fits in a single query value.
			String mac = Base64.encodeToString( ba, Base64.NO_WRAP );
			
			mLogger.appendLine( "Start file upload: " + fl.getName() , true);
	        
			// Exceptions from ckUpload, such as an invalid file type, are caught below and yield
			// false.
			ret = ckUpload( bndl_row, bd, mac );
			
			if( ret )
			{
				mLogger.appendTimeStamp();
				mLogger.appendLine( "Uploaded chunk " + file_number 
											+ ", " + fl.length() + " bytes"  );
				mLogger.flush();
			}
	    }
	    catch( Exception ex )
	    {
	    	Log.e( TAG, ex.toString() );
        	mLogger.appendTimeStamp();
    		mLogger.appendLine( "uploadFile:" + ex.toString() );
	    }
	    
        return ret;
	}
//----------------------------------------------------------------------------------------------

	public static boolean performUpload( HttpPost httppost )
	{
		// Returns true only for HTTP status 200; all exceptions are caught and yield false.
		boolean ret = false;

		// Use http params to control timeouts
		HttpParams httpParameters = new BasicHttpParams();

		// 3000 ms limit for opening the connection.
		int timeoutMs = 3000;
		// Set the time out for conecting to the server
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutMs);

		// 10000 ms limit for waiting on data from the socket.
		timeoutMs = 10000;
		// Set the time out for waiting for data
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutMs);

		HttpClient httpclient = new DefaultHttpClient(httpParameters);

		HttpResponse response;

		try
		{
			if( DebugTools.Verbose( D ) )
			{
				Log.v( TAG, "Start file upload" );
				Log.v( TAG, httppost.getURI().toString() );
			}

			// Uses a new client for each call, shut down in the finally block.
			response = httpclient.execute( httppost );

			// examine server response
			StatusLine status = response.getStatusLine();

			if( status.getStatusCode() == 200 )
			{
				if( DebugTools.Debug( D ) )
					Log.v( TAG, "File uploaded" );
				
				ret = true;
			}
			else	
			{
	    		CustomLogger logr = CustomLogger.getLogger( getLogFileName() );
	    		logr.appendTimeStamp();
	    		logr.appendLine( "Upload err: " + status.getReasonPhrase() );
				
				// The response body of a non-200 reply is saved to err.html; an IOException from
				// this is handled by the IOException catch below.
				logResponseToFile( response );
				
				if( DebugTools.Verbose( D ) )
					Log.v( TAG, "File upload failed" );

				ret = false;
			}
		} 
		catch (ParseException e) 
		{
			e.printStackTrace();
		}
		catch (ClientProtocolException e) 
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
        	CustomLogger logr = CustomLogger.getLogger( getLogFileName() );
    		logr.appendTimeStamp();
    		logr.appendLine( "performUpload IO expct:" + e.toString() );
		}
		catch( Exception ex )
		{
			Log.e( TAG, ex.toString() );
        	CustomLogger logr = CustomLogger.getLogger( getLogFileName() );
    		logr.appendTimeStamp();
    		logr.appendLine( "performUpload ex:" + ex.toString() );
		}
		finally
		{
			// Releases this call's connections on both success and failure.
			httpclient.getConnectionManager().shutdown();
		}
		
		return ret;
	}
	//-------------------------------------------------------------------------
	private static String getLogFileName()
	{
		return "RESTUploader.txt";
	}
	//----------------------------------------------------------------------------------------------
	private static StringBuilder buildQuery( Bundle bndl_row
										   , String mac) 
										   		throws Exception
	{
		final String type_hdr = "hdr"; 
		final String type_eof = "eof"; 
		final String type_chunk = "chunk"; 
		// Each addQueryParameter call prepends '&', and the first one is turned into '?' below.
		StringBuilder query = new StringBuilder();

		String ft, fnumStr;

		String file_type = bndl_row.getString( "file_type" );
	    // Allowed file types: "0" chunk, "1" eof, "3" hdr; anything else throws and the upload
	    // fails.
	    if( file_type.equals( "0" ) )
	    {
	    	ft = type_chunk;
	    }
	    else
	    {
    		if( file_type.equals( "1" ) )
    		{
    			ft = type_eof;
    		}
    		else if( file_type.equals( "3" ) )
		    {
    			// Writes into the caller's bundle, so the file_no read below is "0000" for header
    			// rows.
    			bndl_row.putString( "file_no", "0000" );
		    	ft = type_hdr;
		    }
    		else
    		{
    			throw new Exception( "Invalid file type: " + file_type );
    		}
	    }
	    
	    addQueryParameter( query, "sess_datetime_start_file", bndl_row.getString( "start" ) );
	    addQueryParameter( query, "sess_datetime_start", bndl_row.getString( "session_start" ) );
	    addQueryParameter( query, "sess_datetime_end", bndl_row.getString( "end" ) );
	    addQueryParameter( query, "phone_id", PhoneIdUtilities.getBtMacId() );
	    
	    // a header file must be sent with file number '0000'
	    fnumStr = bndl_row.getString( "file_no" );
	    // For non-header types the unexpected number is only logged and still sent.
	    if( fnumStr.equals( "9999" ) )
	    {
	    	CustomLogger logr = CustomLogger.getLogger( getLogFileName() );
	    
	    	if( ft.equals( type_hdr ) )
	    	{
	    		logr.appendLine( "Unexpected file number for header file. Changed it to '0000'." );
	    		fnumStr = "0000";
	    	}
	    	else
	    		logr.appendLine( "Unexpected file number for non-header file of type " + ft );
	    }
	    
		addQueryParameter( query, "sess_file_num", fnumStr );
		addQueryParameter( query, "MAC", mac );
		addQueryParameter( query, "request_type", ft );
		
		addQueryParameter( query, "phone_axlogger_version", PhoneIdUtilities.getVersion() );
		addQueryParameter( query, "phone_num", PhoneIdUtilities.getPhoneNumber() );
	    
		// Example: "&a=1&b=2" becomes "?a=1&b=2"; at least one parameter must have been appended
		// first.
		query.setCharAt( 0, '?' );
		
		if( DebugTools.Verbose( D ) )
			Log.v( TAG, query.toString() );
		
		return query;
	}
	//----------------------------------------------------------------------------------------------
	public static void addQueryParameter( StringBuilder query
										, String paramName
										, String paramVal )
	{
		// Always a leading '&', including for the first parameter, which buildQuery relies on.
		query.append( "&" );
		
		query.append( paramName );
		query.append( "=" );
		try 
		{
			// If encoding fails, the name and '=' stay in the query with an empty value.
			query.append( URLEncoder.encode( paramVal,  charsetName ) );
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
	}
	//-------------------------------------------------------------------------
	private static String logResponseToFile(HttpResponse response)
			throws IOException, FileNotFoundException
	{
		HttpEntity entity = response.getEntity();
		// Reads the body once; the entity content stream is used up by this call.
		InputStream content = entity.getContent();
		String str = inputStreamToString( content ).toString();
		
		// err.html is overwritten with the latest response only
		File fl_log = FileUtils.getExternalStoragePrivateFile( "err.html" );
		if( fl_log != null )
		{
			// Opened without append, so each failure replaces the previous response.
			FileOutputStream fos =  new FileOutputStream( fl_log );
			try
			{
				fos.write( str.getBytes() );
				fos.flush();
			}
			finally
			{
				fos.close();
			}
		}
		// The text is returned even when no file could be written.
		return str;
	}
	//-------------------------------------------------------------------------
	private static StringBuilder inputStreamToString( InputStream is ) 
	{
	    StringBuilder total = new StringBuilder();
	    BufferedReader rd = new BufferedReader( new InputStreamReader( is ), 8192 );
	    String line;
	    
	    try 
	    {
	        // readLine drops the line endings, so the stored text has its lines joined together.
	        while((line = rd.readLine()) != null) 
	        { 
	            total.append(line); 

	            // stop reading oversized responses
	            final long NORMAL_RESP_SIZE = 1500 * 1024;
	            // 1500*1024 = 1,536,000 chars; the check runs after each append, so the text can
	            // exceed it by one line.
	            if( total.length() > NORMAL_RESP_SIZE )
	                break;
	        }
	    } catch (IOException e) 
	    {
	        e.printStackTrace();
	    }
	    return total;
	}
	//----------------------------------------------------------------------------------------------
	public static synchronized Long getTotalBytesUploaded()
	{
		return mTotalBytesUploaded;
	}
	//----------------------------------------------------------------------------------------------
	public static synchronized void clearTotalBytesUploaded()
	{
		mTotalBytesUploaded = 0;
	}	
	//----------------------------------------------------------------------------------------------
	private static synchronized void incrementTotalBytesUploaded( long increment )
	{
		// Called from doWork with the file length after each confirmed upload.
		mTotalBytesUploaded += increment;
	}
	//----------------------------------------------------------------------------------------------	
	private static final String HTTP_UPLOAD_URL = "https://uploads.example/upload";

	//----------------------------------------------------------------------------------------------	
	private boolean ckUpload( Bundle 	bndl_row
							, CkByteData byteData
							, String macStr )
			throws Exception
	{
		boolean res = false;
		
		// buildQuery may throw for an invalid file type; the caller turns that into a failed
		// upload.
		String query = buildQuery( bndl_row, macStr ).toString();

	    CkHttp httpObj = MacDetails.createHttp();

	    // Runs the post on the library's background thread, which the loop below waits for.
	    httpObj.put_UseBgThread( true );
	    String url = HTTP_UPLOAD_URL + query;

	    CustomLogger logr = CustomLogger.getLogger( getLogFileName() );
	    
	    logr.appendLine( query );

	    try
	    {
		    // the post runs in a background thread
		    httpObj.postBinary( url
		    				  , byteData
		    				  , "application/octet-stream"
		    				  , false
		    				  , false );

		    // wait for the background task to finish
		    while( httpObj.get_BgTaskRunning() )
		    {
		        // Polls every 300 ms until the background post finishes, blocking this thread
		        // meanwhile.
		        final int WAIT_MSECS = 300;
				httpObj.SleepMs( WAIT_MSECS );
		    }

	    	logr.appendLine( "Upload task completed", true );
		    
	    	// The task flag only means the transfer finished; the reply text decides success.
	    	if( httpObj.get_BgTaskSuccess() )
		    {
	    		// success only means the transfer completed; the server's
	    		// reply text tells whether the upload was accepted
	    		String resTo = httpObj.bgResultString();
	    		
	    		if( resTo != null )
	    		{
	    			// Matched on lowercased text, so any letter case counts.
	    			if( resTo.toLowerCase( Locale.US ).contains( "duplicate session file" ) )
	    			{
	    				// treat a duplicate as uploaded
	    				logr.appendLine( "Problem: " + resTo );
	    				// A duplicate is counted as uploaded, so doWork deletes the file and row
	    				// instead of retrying.
	    				res = true;
	                }
	                else if( resTo.toLowerCase( Locale.US ).contains( "upload stored" ) )
	                {
	                    res = true;
	    			}
	    		}
	    		
		    	if( res )
		    	{
		    		logr.appendLine( "Background task completed successfully.", false );
		    	}
		    	else
		    	{
			    	logr.appendLine( "Transfer failed" );

			    	// limit the number of lengthy log entries
			    	if( LengthyLogEventsRemaining-- > 0 )
			    	{
				    	// Logged only while LengthyLogEventsRemaining was above zero, so at most
				    	// the first 10 failures across threads.
				    	logr.appendLine( "Server response string: " + resTo );
			    		logr.appendLine( "Chilkat err: " + httpObj.bgLastErrorText() );
			    	}
		    	}
		    }
	    }
	    catch( Exception ex )
	    {
	    	String msg = ex.getMessage();
	    	logr.appendTimeStamp();
	    	if( msg != null )
	    		logr.appendLine( "ckUpload ex: " + msg );
	    	else
	    		logr.appendLine( "ckUpload ex: " + ex.toString() );

	    	// Logs the status line when a response object exists, otherwise the background error
	    	// text.
	    	CkHttpResponse respObj = httpObj.BgResponseObject();
	    	if( respObj != null )
	    	{
	    		String txt = respObj.statusLine();
	    		logr.appendLine( "resp: " + txt );
	    	}
	    	else
	    	{
	    		CkString errStr = new CkString();
	    		httpObj.get_BgLastErrorText( errStr );
	    		logr.appendLine( errStr.toString() );
	    	}
	    }

	    logr.flush();
	    return res;
	}
}
