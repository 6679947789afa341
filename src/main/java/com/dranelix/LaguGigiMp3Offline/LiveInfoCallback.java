package com.dranelix.LaguGigiMp3Offline;

// PLACEHOLDER: written by issue 6.
class LiveInfoCallback {
    LiveInfoCallback(Audio619321 activity, AudioItem item) {}
}
