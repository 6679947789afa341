package com.dranelix.LaguGigiMp3Offline;

// PLACEHOLDER: written by issue 6.
class StreamInfo {
    private static final StreamInfo UNKNOWN = new StreamInfo();
    int online, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    static StreamInfo unknown() { return UNKNOWN; }
    String getDescription() { return ""; }
}
