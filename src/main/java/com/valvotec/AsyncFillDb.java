/*
 * Fills storage with a requested number of megabytes by feeding fixed-size buffers to FileDumper
 * instances on a background thread. A horizontal progress dialog, shown as soon as the task is
 * constructed, tracks the megabytes written. The loop replaces the dumper after each batch of
 * roughly 30 MB, pausing between batches, and the finally block stops whichever dumper is current.
 * Cancelling the dialog sets a volatile flag that the loop checks on every iteration.
 * onPostExecute closes the progress dialog and shows "Done" for the result "Executed", or the
 * result text otherwise.
 */
package com.valvotec;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

class AsyncFillDb extends AsyncTask<String, Integer, String> {
    EksoLogger context;
    private ProgressDialog progressDialog;
    int _fullSizeMB = 500;
    /**
     * 131073 bytes, one more than 128 KiB.
     */
    int buf_size = 128*1024+1;


    volatile boolean _isCanceled;

    public AsyncFillDb(EksoLogger c, double fullSizeMB) {
        context = c;
        // The cast truncates, so 12.9 becomes 12; the dialog also uses this value as its maximum,
        // so progress is counted in whole megabytes.
        _fullSizeMB = (int)fullSizeMB;

        progressDialog= new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage("Addding " + _fullSizeMB + "MB to DB ...");
        progressDialog.setMax(_fullSizeMB);
        progressDialog.setProgress(0);
        progressDialog.setCancelable(true );
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                _isCanceled = true;
            }
        });
        progressDialog.show();
    }

    @Override
    protected String doInBackground(String... params) {
        // Integer division drops the remainder: 500 MB is 524288000 bytes, which gives 3999
        // buffers of 131073 bytes.
        long iterations = _fullSizeMB*1024L*1024L/buf_size;

        FileDumper  dumper = FileDumper.CreateAndStart(context);
        int accumulated_size = 0;

        try {
            final int threshold_size = 30*1024*1024; // we want to switch dumper every threshold_size
            // With 131073-byte buffers this comes to 239 iterations per dumper.
            int iters_per_session = Math.max(threshold_size/buf_size,1);
            byte[] buffer = new byte[buf_size];
            for (long i=1; i<=iterations; i++){
                // The array that Add returns is reused on the next pass; a null return means a
                // fresh array is allocated.
                buffer = dumper.Add(buffer, buf_size, true);
                if ( buffer == null)
                    buffer = new byte[buf_size];
                
                accumulated_size += buf_size;
                // Progress is published every 50 buffers; at i=50 that is 6553650 bytes, shown as
                // 6 MB.
                if ( i%50==0)
                    publishProgress((accumulated_size/(1024*1024)));
                if ( _isCanceled) {
                    // Cancelling reports "Executed", so the user sees "Done"; the finally block
                    // still stops the dumper.
                    return "Executed";
                }

                if ( i%iters_per_session==0) {
                    // No new dumper is started after the final iteration, because finally stops
                    // the current one.
                    if (i!=iterations ) {
                        dumper.StopIt();
                        Thread.sleep(500);
                        dumper = FileDumper.CreateAndStart(context);
                    }
                }
            }
        } catch (InterruptedException e) {
            Log.e("LongOperation", "Interrupted", e);
            return "Interrupted";
        } catch (Exception e) {
            Log.e("LongOperation", "Exception", e);
            return "Interrupted";
        }
        finally {
            dumper.StopIt();
        }
        return "Executed";
    }

    @Override
    protected void onPostExecute(String result) {
        progressDialog.cancel();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Executed".equals(result) ? "Done" : result).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        progressDialog.setProgress(values[0]);
    }
}
