package com.mivorio.dev459376.app683979;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells a callback whether it went.
 */
final class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    interface Callback {
        void onResult(boolean result);
    }

    private final Callback callback;

    DeleteFileTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onResult(result);
    }
}
