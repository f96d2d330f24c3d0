/*
 * Runs File.delete for each given path on AsyncTask's background thread and hands the combined
 * outcome to the listener on the main thread.
 */
package com.sydetia.DJsodasweet;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports on the main thread whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onResult(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(final DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        boolean success = true;
        for (String path : paths) {
            // One delete that returns false, such as for a path that no longer exists, makes the
            // whole result false; an empty path list gives true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        listener.onResult(success);
    }
}
