package com.dranelix.LaguGigiMp3Offline;

import android.widget.Toast;

/**
 * Posted when the progress dialog is prepared with no track to fetch: closes it and tells the
 * user the track could not be got.
 */
class NoItemRunnable implements Runnable {
    private final Audio619321 activity;

    NoItemRunnable(Audio619321 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    }
}
