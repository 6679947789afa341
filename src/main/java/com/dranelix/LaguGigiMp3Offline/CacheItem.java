package com.dranelix.LaguGigiMp3Offline;

/**
 * One entry of the download cache: the state of a track's download or playback, its file, and
 * whether the file is kept.
 */
public class CacheItem {

    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public Status state = Status.NONE;
    /** The downloaded file, or null. */
    public String filePath;
    public boolean pinned;
    /** The playback position kept for the track, in milliseconds. */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
