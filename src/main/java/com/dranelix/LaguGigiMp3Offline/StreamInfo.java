package com.dranelix.LaguGigiMp3Offline;

/**
 * What a live stream's server reports on its status page. unknown() stands for no report and is
 * compared by identity.
 */
class StreamInfo {
    private static final StreamInfo UNKNOWN = new StreamInfo();

    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    /** The song playing now. */
    String description = "";

    static StreamInfo unknown() {
        return UNKNOWN;
    }

    String getDescription() {
        return description != null ? description : "";
    }
}
