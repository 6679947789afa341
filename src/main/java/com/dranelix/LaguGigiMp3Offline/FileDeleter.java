/*
 * Each path is checked on its own and the results are combined with AND, so one failure makes the
 * whole result false while the other paths are still tried; the listener may be null.
 */
package com.dranelix.LaguGigiMp3Offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports, on the main thread, whether all were deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onResult(boolean result);
    }

    private final DeleteResultListener listener;

    public FileDeleter(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            File file = new File(path);
            // A path with no file counts as deleted, and &= evaluates its right side every time,
            // so each remaining path is still tried after a failure.
            result &= !file.exists() || file.delete();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (listener != null) {
            listener.onResult(result);
        }
    }
}
