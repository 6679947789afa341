package com.dranelix.LaguGigiMp3Offline;

// PLACEHOLDER: declares the members the cache service and the screen use; issue 5 writes it.
public class AudioCacheMap {

    public interface FileDeleteListener {
        void onFileDeleted(String fromURI, String path, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile FileDeleteListener fileDeleteListener;
    volatile AudioCacheListener.CacheStatusListener statusListener;

    public AudioCacheMap(int capacity, FileDeleteListener fileDeleteListener) {
        this.fileDeleteListener = fileDeleteListener;
    }

    public boolean hasItem(String key) { return false; }
    public void updateState(String key, CacheItem.Status status) {}
    public void setItemPinned(String key, boolean pinned) {}
    public void mergeFrom(AudioCacheMap other) {}
    public boolean isCached(String key) { return false; }
    public String getFilePath(String key) { return null; }
    public String getDirectory() { return null; }
    public String createFilePath(String key) { return null; }
    public void setPath(String key, String path) {}
    public void updateProgress(String key, int progress) {}
    public void updateItem(String key, int progress, CacheItem.Status status) {}
    public String getFileName(String key) { return null; }
    public CacheItem getCacheItem(String key) { return CacheItem.empty(); }
    public CacheItem.Status getState(String key) { return CacheItem.Status.NONE; }
}
