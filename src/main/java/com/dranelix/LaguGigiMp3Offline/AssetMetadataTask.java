package com.dranelix.LaguGigiMp3Offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of a bundled track, given its opened asset, and hands them to the callback.
 * The asset is closed here.
 */
class AssetMetadataTask extends AsyncTask<AssetFileDescriptor, Void, AudioItem> implements MetadataTask {
    private final TrackInfoCallback callback;

    AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor asset = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The asset is a slice of the app's package file, so the offset and length matter.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return FileMetadataTask.readTags(retriever);
        }
        catch (RuntimeException e) {
            return null;
        }
        finally {
            FileMetadataTask.release(retriever);
            try {
                asset.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(AudioItem tags) {
        callback.onTrackInfo(tags);
    }
}
