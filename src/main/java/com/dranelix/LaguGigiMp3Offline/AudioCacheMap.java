package com.dranelix.LaguGigiMp3Offline;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The download cache's entries, keyed by the track's url. The services read and write a map from
 * their own threads, so every access holds the map's lock; listeners are called outside it.
 * Past its capacity the map drops its least recently used unpinned entry, and that entry's file.
 */
public class AudioCacheMap {

    public interface FileDeleteListener {
        void onFileDeleted(String fromURI, String path, boolean result);
    }

    /** Stands for "no cache yet"; the cache service replaces it with a map of its own. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Where downloads go; handed over where the app starts (the cache service's onCreate). */
    private static volatile Context appContext;

    volatile FileDeleteListener fileDeleteListener;
    volatile AudioCacheListener.CacheStatusListener statusListener;

    private final int capacity;
    /** In access order, so the eldest entry is the least recently used. */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, FileDeleteListener fileDeleteListener) {
        this.capacity = capacity;
        this.fileDeleteListener = fileDeleteListener;
    }

    static void setContext(Context context) {
        appContext = context.getApplicationContext();
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /** Sets the entry's state, adding the entry if needed; the status listener is told of a change. */
    public void updateState(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.state != status;
            item.state = status;
        }
        if (changed) {
            notifyStatus(key, status);
        }
    }

    /** A pinned entry's file is kept; a change of pin is told as a change of the entry's state. */
    public void setItemPinned(String key, boolean pinned) {
        CacheItem.Status status;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item.pinned == pinned) {
                return;
            }
            item.pinned = pinned;
            status = item.state;
        }
        notifyStatus(key, status);
    }

    public synchronized void updateProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public void updateItem(String key, int progress, CacheItem.Status status) {
        updateProgress(key, progress);
        updateState(key, status);
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).filePath = path;
    }

    /**
     * Takes the other map's entries. Where both hold a url the other's entry wins, unless only
     * ours holds a downloaded file: that file is not given up for an entry without one.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<String> changedKeys = new ArrayList<>();
        List<CacheItem.Status> changedStates = new ArrayList<>();
        for (Map.Entry<String, CacheItem> entry : other.snapshot().entrySet()) {
            CacheItem theirs = entry.getValue();
            synchronized (this) {
                CacheItem ours = items.get(entry.getKey());
                if (ours != null && isCached(ours) && !isCached(theirs)) {
                    continue;
                }
                if (ours == null || ours.state != theirs.state || ours.pinned != theirs.pinned) {
                    changedKeys.add(entry.getKey());
                    changedStates.add(theirs.state);
                }
                put(entry.getKey(), theirs);
            }
        }
        for (int i = 0; i < changedKeys.size(); i++) {
            notifyStatus(changedKeys.get(i), changedStates.get(i));
        }
    }

    /** Whether the url's file was downloaded and is kept: downloaded or pinned, with a path. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && isCached(item);
    }

    private static boolean isCached(CacheItem item) {
        return (item.state == CacheItem.Status.DOWNLOADED || item.pinned)
                && item.filePath != null && item.filePath.length() > 0;
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.filePath : null;
    }

    public synchronized String getFileName(String key) {
        String path = getFilePath(key);
        return path != null ? new File(path).getName() : null;
    }

    /** A copy of the url's entry, or an empty one. */
    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? copy(item) : CacheItem.empty();
    }

    public synchronized CacheItem.Status getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.Status.NONE;
    }

    /** The downloads folder: the app's music folder on external storage, else in its own files. */
    public String getDirectory() {
        File dir = appContext.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (dir == null) {
            dir = new File(appContext.getFilesDir(), Environment.DIRECTORY_MUSIC);
        }
        return dir.getAbsolutePath();
    }

    /** The url's file in the downloads folder; the url's hash keeps same-named tracks apart. */
    public String createFilePath(String key) {
        String name = String.format(Locale.ROOT, "%08x_%s", key.hashCode(), AudioItem.getFileName(key));
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * Reads a cache file written by writeTo. Entries the map already holds are newer than the
     * file and are kept.
     */
    public void readFrom(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
            JSONArray array = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8))
                    .getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.state = CacheItem.Status.valueOf(json.getString("state"));
                item.filePath = json.isNull("path") ? null : json.getString("path");
                item.pinned = json.optBoolean("pinned");
                item.progress = json.optInt("progress");
                String url = json.getString("url");
                synchronized (this) {
                    if (!items.containsKey(url)) {
                        put(url, item);
                    }
                }
            }
        }
        catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + file, e);
        }
    }

    /** Writes the entries, eldest first, through a temporary file so a failed write loses nothing. */
    public void writeTo(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : snapshot().entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("url", entry.getKey())
                        .put("state", item.state.name())
                        .put("path", item.filePath != null ? item.filePath : JSONObject.NULL)
                        .put("pinned", item.pinned)
                        .put("progress", item.progress));
            }
            File temp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
            try (OutputStream out = new FileOutputStream(temp)) {
                out.write(new JSONObject().put("items", array).toString().getBytes(StandardCharsets.UTF_8));
            }
            if (!temp.renameTo(file)) {
                temp.delete();
                throw new IOException("Cannot write " + file);
            }
        }
        catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), copy(entry.getValue()));
        }
        return copy;
    }

    /** Called with the lock held. */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = put(key, new CacheItem());
        }
        return item;
    }

    /** Called with the lock held: stores a copy and makes room past the capacity. */
    private CacheItem put(String key, CacheItem item) {
        CacheItem stored = copy(item);
        items.put(key, stored);
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        while (items.size() > capacity && eldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = eldest.next();
            if (!entry.getValue().pinned && entry.getValue() != stored) {
                eldest.remove();
                deleteFile(entry.getKey(), entry.getValue().filePath);
            }
        }
        return stored;
    }

    private void deleteFile(final String key, final String path) {
        if (path == null || !new File(path).exists()) {
            return;
        }
        new FileDeleter(new FileDeleter.DeleteResultListener() {
            @Override
            public void onResult(boolean result) {
                FileDeleteListener listener = fileDeleteListener;
                if (listener != null) {
                    listener.onFileDeleted(key, path, result);
                }
            }
        }).execute(path);
    }

    private void notifyStatus(String key, CacheItem.Status status) {
        AudioCacheListener.CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.state = item.state;
        copy.filePath = item.filePath;
        copy.pinned = item.pinned;
        copy.progress = item.progress;
        return copy;
    }
}
