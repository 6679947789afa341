package com.dranelix.LaguGigiMp3Offline;

// PLACEHOLDER: written by issue 6.
class TrackInfoErrorRunnable implements Runnable {
    TrackInfoErrorRunnable(Audio619321 activity, AudioItem item) {}
    @Override public void run() {}
}
