package com.dranelix.LaguGigiMp3Offline;

// PLACEHOLDER: written by issue 6.
class TrackInfoCallback {
    TrackInfoCallback(Audio619321 activity, AudioItem item) {}
}
