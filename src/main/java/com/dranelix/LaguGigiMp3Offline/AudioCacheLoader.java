package com.dranelix.LaguGigiMp3Offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file of the app into the map registered under its name, registering a new map
 * when there is none, then broadcasts LOADED, FILE_NOT_FOUND or ERROR, each with the file's name
 * and the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_PREFIX = "com.dranelix.LaguGigiMp3Offline.AudioCacheLoader.broadcast.";
    private static final String EXTRA_MERGE_AND_DELETE = "com.dranelix.LaguGigiMp3Offline.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        }
        else {
            // Entries already in a registered map are newer than the file, so readFrom keeps them.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
            }
            try {
                cache.readFrom(file);
                AudioCacheService.registerCache(filename, cache);
                result = "LOADED";
            }
            catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
