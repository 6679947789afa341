package com.dranelix.LaguGigiMp3Offline;

import android.app.IntentService;
import android.content.Intent;

// PLACEHOLDER: written by its issue.
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {}
}
