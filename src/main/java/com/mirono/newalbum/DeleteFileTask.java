package com.mirono.newalbum;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the paths passed to execute off the main thread, then tells the listener whether every
 * one went.
 */
class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    interface Listener {
        void onComplete(boolean success);
    }

    private final Listener listener;

    DeleteFileTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        // &= does not stop at a failed delete, so every path is still tried. The result is true
        // only if all went, and true when no paths are given.
        for (String path : paths)
            success &= new File(path).delete();
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // AsyncTask calls this on the main thread, after doInBackground returns.
        listener.onComplete(success);
    }
}
