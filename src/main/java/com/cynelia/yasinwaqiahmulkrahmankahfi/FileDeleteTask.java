/*
 * Deletes the given paths on a background thread and hands one combined result to the listener on
 * the main thread.
 */
package com.cynelia.yasinwaqiahmulkrahmankahfi;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports the result on the main thread.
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
            // Every path is tried, even after a failure. The result is true only if each delete
            // succeeded, and it is also true when no paths are given.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        listener.onResult(success);
    }
}
