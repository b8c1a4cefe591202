package com.mc.Gury.MC.LDaVinte.wiliansandro;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the file at the path given to execute() in the background, then tells the callback on
 * the main thread whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleteTask(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        callback.onResult(success);
    }
}
