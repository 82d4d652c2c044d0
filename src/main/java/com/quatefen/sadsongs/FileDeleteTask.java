/*
 * An AsyncTask: deletion runs on a background thread, and the listener is called on the UI thread
 * with the combined result.
 */
package com.quatefen.sadsongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background and tells whether all of them were deleted.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteResultListener {
        void onDeleteResult(boolean success);
    }

    private final DeleteResultListener listener;

    FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // &= still runs every delete, so one failure does not stop the rest; with no paths the
            // result stays true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onDeleteResult(success);
    }
}
