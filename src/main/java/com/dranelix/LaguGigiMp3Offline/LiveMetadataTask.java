package com.dranelix.LaguGigiMp3Offline;

import android.os.AsyncTask;

// PLACEHOLDER: written by issue 6.
class LiveMetadataTask extends AsyncTask<String, Void, Void> implements MetadataTask {
    LiveMetadataTask(LiveInfoCallback callback) {}

    @Override
    protected Void doInBackground(String... params) { return null; }
}
