package com.dranelix.LaguGigiMp3Offline;

import android.os.AsyncTask;

// PLACEHOLDER: written by issue 6.
class AssetMetadataTask extends AsyncTask<android.content.res.AssetFileDescriptor, Void, Void> implements MetadataTask {
    AssetMetadataTask(TrackInfoCallback callback) {}

    @Override
    protected Void doInBackground(android.content.res.AssetFileDescriptor... params) { return null; }
}
