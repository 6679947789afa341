package com.dranelix.LaguGigiMp3Offline;

/**
 * The download cache, as its users see it.
 */
public interface AudioCacheListener {

    /** Told of every change of a cache entry's state. */
    interface CacheStatusListener {
        void onStatusChanged(String item, CacheItem.Status status);
    }
}
