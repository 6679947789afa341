package com.dranelix.LaguGigiMp3Offline;

import android.widget.Toast;

/**
 * Posted when a bundled track cannot be opened for its track info: closes the progress dialog
 * and says which track failed.
 */
class TrackInfoErrorRunnable implements Runnable {
    private final Audio619321 activity;
    private final AudioItem item;

    TrackInfoErrorRunnable(Audio619321 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        // A track without a title is named by its file.
        String name = item.title != null && item.title.length() > 0
                ? item.title
                : AudioItem.getFileName(item.url);
        Toast.makeText(activity, activity.getString(R.string.error_track_info, name),
                Toast.LENGTH_LONG).show();
    }
}
