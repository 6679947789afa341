package com.dranelix.LaguGigiMp3Offline;

/**
 * Shows a live stream's status in the track-info dialog. Runs on the main thread.
 */
class LiveInfoCallback {
    private final Audio619321 activity;
    private final AudioItem item;

    LiveInfoCallback(Audio619321 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * A null info means the server answered with something other than a status page. Its url is
     * remembered in lastBadHtml, so the screen does not ask it again, and the dialog opens with
     * unknown stream info as it does for a page that could not be read.
     */
    void onStreamInfo(StreamInfo info) {
        if (info == null) {
            activity.lastBadHtml = item.url;
            info = StreamInfo.unknown();
        }
        activity.showTrackInfo(item, info);
    }
}
