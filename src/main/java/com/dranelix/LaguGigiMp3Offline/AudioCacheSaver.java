package com.dranelix.LaguGigiMp3Offline;

import android.app.IntentService;
import android.content.Intent;

// PLACEHOLDER: written by its issue.
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {}
}
