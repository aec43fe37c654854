package com.valvotec;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Keeps the application context and package name in statics for classes without their own context,
 * and installs a process-wide crash handler.
 */
public class AxLoggerApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        package_name = getPackageName();
        
        Log.v("MyApplication", "onCreate triggered");
           
        // Logs the throwable and starts EksoLogger again, built from its current instance, then
        // hands the throwable on to the default handler, which ends the process.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
               
                Log.v("MyApplication", "onUncaughtException triggered. Error:");
                ex.printStackTrace();
              
                // restart the main activity after the crash
                final Intent  i = new Intent(EksoLogger.getInstance(), EksoLogger.class); 
                // started from the application context, so it needs a task of its own
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AxLoggerApplication.getAppContext().startActivity(i);
                if (defaultHandler != null)
                    defaultHandler.uncaughtException(thread, ex);
            }
        });
    }
    
    
    private static Context context = null;
    private static String  package_name;
    /* returns the application's context to be used in non activity classes */
    public static Context getAppContext()
    {
    	// Null until onCreate has run. Callers then get null plus a warning.
    	if ( context == null)
    		Log.w("MyApplication", "getAppContext when null");
    	return context;
    }
    public static String getName()
    {
        return package_name;
    }
}
