package com.dranelix.LaguGigiMp3Offline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track on the device (a path) or on a server (a url) and hands them to
 * the callback.
 */
class FileMetadataTask extends AsyncTask<String, Void, AudioItem> implements MetadataTask {
    private final TrackInfoCallback callback;

    FileMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected AudioItem doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String url = params[0];
            // The plain path form only opens local files; a url needs the form with headers.
            if (url.contains("://")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            }
            else {
                retriever.setDataSource(url);
            }
            return readTags(retriever);
        }
        catch (RuntimeException e) {
            // An unreadable or missing file has no tags; the dialog still shows the item.
            return null;
        }
        finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(AudioItem tags) {
        callback.onTrackInfo(tags);
    }

    /** The title, album, artist and year tags of the retriever's source, each null when absent. */
    static AudioItem readTags(MediaMetadataRetriever retriever) {
        AudioItem tags = new AudioItem();
        tags.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return tags;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        }
        catch (IOException e) {
            // Nothing is left to free when release itself fails.
        }
    }
}
