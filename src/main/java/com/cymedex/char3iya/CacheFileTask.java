package com.cymedex.char3iya;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background and hands the result to the callback on
 * the main thread.
 */
public class CacheFileTask extends AsyncTask<String, Void, Boolean> {
    final PlayFileCallback callback;

    public CacheFileTask(PlayFileCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onFileDeleted(deleted);
    }
}
