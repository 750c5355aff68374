package com.mivorio.dev413647.app930293;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background, then tells the callback on the main
 * thread whether it was deleted.
 */
public class FileCheckTask extends AsyncTask<String, Void, Boolean> {

    public interface FileCheckCallback {
        void onResult(boolean success);
    }

    private final FileCheckCallback callback;

    public FileCheckTask(FileCheckCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
