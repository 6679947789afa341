package com.dranelix.LaguGigiMp3Offline;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under a file's name to that file of the app, then broadcasts SAVED,
 * CANCELLED (no map is registered under the name any more) or ERROR, each with the name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        showForeground(this, R.id.audio_cache_saver_notification);
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result;
        if (cache == null) {
            result = "CANCELLED";
        }
        else {
            try {
                cache.writeTo(getFileStreamPath(filename));
                result = "SAVED";
            }
            catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.dranelix.LaguGigiMp3Offline.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }

    /**
     * A service started with startForegroundService must go to the foreground soon; its
     * notification is removed again when its work is done.
     */
    static void showForeground(Service service, int notificationId) {
        service.startForeground(notificationId,
                new NotificationCompat.Builder(service, AudioCacheService.CHANNEL_ID)
                        .setContentTitle(service.getString(R.string.status_saving_cache))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setOngoing(true)
                        .build());
    }
}
