package com.dranelix.LaguGigiMp3Offline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Handles SET_DOWNLOADED, its only action: records a finished download in a cache file other than
 * the cache service's current one (KEY is downloaded at PATH in AUDIO_CACHE_FILENAME), then broadcasts SAVED,
 * CANCELLED (the downloaded file is gone) or ERROR, with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.dranelix.LaguGigiMp3Offline.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.showForeground(this, R.id.audio_cache_updater_notification);
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result;
        if (!new File(path).exists()) {
            result = "CANCELLED";
        }
        else {
            // A map registered under the name is that file's latest content; otherwise the file is
            // read, or started afresh when it does not exist yet.
            File file = getFileStreamPath(filename);
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            try {
                if (cache == null) {
                    cache = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                    if (file.exists()) {
                        cache.readFrom(file);
                    }
                }
                cache.setPath(key, path);
                cache.setItemPinned(key, true);
                cache.updateState(key, CacheItem.Status.DOWNLOADED);
                cache.writeTo(file);
                result = "SAVED";
            }
            catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.dranelix.LaguGigiMp3Offline.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "KEY", key);
        broadcast.putExtra(EXTRA + "PATH", path);
        broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
