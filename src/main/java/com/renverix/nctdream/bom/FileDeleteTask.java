/*
 * Deletes every given path on AsyncTask's background thread, then hands one combined result to the
 * callback on the main thread.
 */
package com.renverix.nctdream.bom;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files in the background and reports the result on the main thread. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // With &=, every path is still tried after a failure, and any false from delete, such
            // as for a missing file, makes the result false; zero paths give true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onComplete(success);
        }
    }
}
