/*
 * Deletes one file on an AsyncTask background thread and reports the result to its listener from
 * onPostExecute on the main thread.
 */
package com.belbevex.nellakharismaalbum;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and tells its listener on the main
 * thread whether that worked.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCompletionListener {
        void onDeleteCompleted(boolean success);
    }

    private final DeleteCompletionListener listener;

    public FileDeleteTask(DeleteCompletionListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; any further ones are ignored.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onDeleteCompleted(success);
    }
}
