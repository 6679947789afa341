package com.dranelix.LaguGigiMp3Offline;

import android.app.IntentService;
import android.content.Intent;

// PLACEHOLDER: written by its issue.
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {}
}
