package com.dranelix.LaguGigiMp3Offline;

import android.app.IntentService;
import android.content.Intent;

// PLACEHOLDER: written by its issue.
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {}
}
