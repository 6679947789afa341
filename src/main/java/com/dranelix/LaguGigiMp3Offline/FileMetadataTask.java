package com.dranelix.LaguGigiMp3Offline;

import android.os.AsyncTask;

// PLACEHOLDER: written by issue 6.
class FileMetadataTask extends AsyncTask<String, Void, Void> implements MetadataTask {
    FileMetadataTask(TrackInfoCallback callback) {}

    @Override
    protected Void doInBackground(String... params) { return null; }
}
