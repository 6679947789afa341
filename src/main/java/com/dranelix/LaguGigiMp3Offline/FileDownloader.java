package com.dranelix.LaguGigiMp3Offline;

import android.app.IntentService;
import android.content.Intent;

// PLACEHOLDER: written by its issue.
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {}
}
