package com.mirono.newalbum;

import android.os.AsyncTask;

// SKELETON: to be filled in
class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    interface Listener {
        void onComplete(boolean success);
    }

    DeleteFileTask(Listener listener) {}

    @Override
    protected Boolean doInBackground(String... paths) { return false; }
}
