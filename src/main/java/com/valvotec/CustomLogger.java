/*
 * Buffers text lines per file name and appends them to a file through FileUtils, keeping one
 * cached instance per name. On the first request for a name, getLogger moves an existing file
 * larger than 250000 bytes to "<name>.old", then writes a timestamped start line and a phone
 * identity line. Every append goes to an in-memory StringBuilder, which is written out once it
 * passes 150 characters or when flush, close or flushAllLogs is called. Static methods lock on the
 * class and instance methods lock on the instance.
 */
package com.valvotec;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CustomLogger {

    /**
     * Keyed by file name; getLogger and flushAllLogs read it under the class lock.
     */
    public static Map<String,CustomLogger> mLoggers = new HashMap<String,CustomLogger>();
    private StringBuilder  mSb = new StringBuilder();
    private final String mFileName;

    static final String lineSeparator = System.getProperty("line.separator");
    private CustomLogger(String fileName)
    {
        mFileName = fileName;
    }

    /**
     * SimpleDateFormat is not thread-safe; here it is used only inside appendTimeStamp(boolean),
     * which holds the instance lock.
     */
    private final SimpleDateFormat mDF = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

    public synchronized static CustomLogger getLogger(String fileName)
    {
        CustomLogger ret = null;
        if ( mLoggers == null)
            return null;
        if ( mLoggers.containsKey(fileName))
        {
            ret = mLoggers.get(fileName);
        }
        else
        {
            // check for old and archive if needed!
            File fl = FileUtils.getExternalStoragePrivateFile(fileName);
            if ( fl!=null && fl.exists() )
            {
                long fileSize = fl.length();

                // Only files over 250000 bytes are rotated, and any previous .old copy is deleted
                // first so that renameTo has a free target.
                if ( fileSize > 250000)
                {
                    String old_name = fileName + ".old";
                    File fl_old = FileUtils.getExternalStoragePrivateFile(old_name);
                    if ( fl_old != null )
                    {
                        if ( fl_old.exists() )
                            fl_old.delete();
                        fl.renameTo(fl_old);
                    }
                }
            }
            ret = new CustomLogger(fileName);
            ret.appendLine(" #### Started ####", true);
            ret.appendLine( PhoneIdUtilities.getVersion() + " " + PhoneIdUtilities.getBTMac() + " " + PhoneIdUtilities.getPhoneNumber());
            mLoggers.put(fileName,ret);
        }
        return ret;
    }

    public  synchronized static void flushAllLogs()
    {
        for ( CustomLogger logger : mLoggers.values() )
        {
            logger.flush();
        }
    }

    public synchronized void appendLine()
    {
        appendLine(null,false);
    }

    public synchronized void appendLine(String text)
    {
        appendLine(text,false);
    }

    public synchronized void appendLine(String text, boolean includeTimeStamp)
    {
        if ( includeTimeStamp )
            appendTimeStamp();

        if ( text != null )
            mSb.append(text);

        mSb.append(lineSeparator);

        possiblyFlush();
    }

    public synchronized void append(String text)
    {
        mSb.append(text);
        possiblyFlush();
    }

    public synchronized void appendTimeStamp()
    {
        appendTimeStamp(false);
    }

    public synchronized void appendTimeStamp(boolean newLine)
    {
        Date date = new Date();
        String txt = mDF.format(date);
        mSb.append(txt);
        // With newLine set, the stamp ends the line through appendLine(null); otherwise a tab
        // separates it from the text that follows.
        if ( newLine )
            appendLine(null);
        else
            mSb.append('\t');

        possiblyFlush();
    }

    synchronized void possiblyFlush()
    {
        // The threshold is in characters, so a short line stays buffered until later appends push
        // the total past 150 or a flush is called.
        if ( mSb.length() > 150 )
        {
            flush();
        }
    }
    StringBuilder getStringBuilder()
    {
        // Returns the live buffer rather than a copy, so appends made through it skip the flush
        // check.
        return mSb;
    }

    public synchronized void flush()
    {
        if ( mSb.length() > 0 )
        {
            FileUtils.writeStringToFile(mSb.toString(), mFileName,true);
            // Clearing the buffer after the write keeps each chunk from being appended twice.
            mSb.setLength(0);
        }
    }
    public synchronized void close()
    {
        if ( mSb.length() > 0 )
        {
            FileUtils.writeStringToFile(mSb.toString(), mFileName,true);
            mSb.setLength(0);
        }
    }
    public synchronized void deleteUnderlyingFile()
    {
        File fl = FileUtils.getExternalStoragePrivateFile(mFileName);
        if ( fl != null )
        {
            fl.delete();
        }
    }
}
