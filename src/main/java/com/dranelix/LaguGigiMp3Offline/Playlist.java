package com.dranelix.LaguGigiMp3Offline;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * A list of tracks with its current track, its play order and its modes. Playlists are built from
 * the app's track arrays by an Expander, and saved to and loaded from a JSON file by a Loader.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the playlist moves on: the user asked, or the current track came to its end. */
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    public enum ExpansionMode { AUTOMATIC }

    /** Every playlist made in this process, for validate(). */
    private static final List<WeakReference<Playlist>> instances = new ArrayList<>();

    String id;
    /** How the list was expanded: path, expansionMode, initialShuffle, initialRepeat, ownerClass. */
    JSONObject expansionSettings;
    String localFilesPrefix;
    String remoteFilesPlaylistDir;
    String targetPlaylistLanguage;
    boolean useExpansionFromSavedPlaylist;
    /** The asset folder of the tracks. */
    String folder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /** The play order while shuffling: a permutation of the item indexes. */
    List<Integer> shuffledOrder = new ArrayList<>();
    List<AudioItem> items = new ArrayList<>();
    AudioService.PlayState playbackState = AudioService.PlayState.Stopped;
    private int currentIndex = -1;

    Playlist() {
        synchronized (instances) {
            instances.add(new WeakReference<>(this));
        }
    }

    /**
     * Makes the playlist that the loader read from its file.
     */
    public Playlist(Loader loader, Context context) throws IOException {
        this();
        JSONObject json = loader.json;
        try {
            id = optString(json, "id");
            folder = optString(json, "folder");
            shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            localFilesPrefix = optString(json, "localFilesPrefix");
            remoteFilesPlaylistDir = optString(json, "remoteFilesPlaylistDir");
            targetPlaylistLanguage = optString(json, "targetPlaylistLanguage");
            useExpansionFromSavedPlaylist = json.optBoolean("useExpansionFromSavedPlaylist", false);
            expansionSettings = json.optJSONObject("expansionSettings");
            JSONArray itemArray = json.optJSONArray("items");
            for (int i = 0; itemArray != null && i < itemArray.length(); i++) {
                JSONObject itemJson = itemArray.getJSONObject(i);
                AudioItem item = new AudioItem(
                        optString(itemJson, "url"),
                        optString(itemJson, "title"),
                        optString(itemJson, "description"),
                        AudioItem.Source.valueOf(itemJson.optString("source", AudioItem.Source.ASSET.name())));
                item.album = optString(itemJson, "album");
                item.artist = optString(itemJson, "artist");
                item.year = optString(itemJson, "year");
                items.add(item);
            }
            JSONArray orderArray = json.optJSONArray("shuffledOrder");
            for (int i = 0; orderArray != null && i < orderArray.length(); i++) {
                shuffledOrder.add(orderArray.getInt(i));
            }
            int index = json.optInt("currentIndex", -1);
            currentIndex = isValidIndex(index) ? index : -1;
        }
        catch (JSONException | IllegalArgumentException e) {
            loader.state = Loader.LoaderState.ERROR;
            throw new IOException("Bad playlist data", e);
        }
    }

    private static String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("folder", folder);
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("currentIndex", currentIndex);
        json.put("localFilesPrefix", localFilesPrefix);
        json.put("remoteFilesPlaylistDir", remoteFilesPlaylistDir);
        json.put("targetPlaylistLanguage", targetPlaylistLanguage);
        json.put("useExpansionFromSavedPlaylist", useExpansionFromSavedPlaylist);
        json.put("expansionSettings", expansionSettings);
        json.put("shuffledOrder", new JSONArray(shuffledOrder));
        JSONArray itemArray = new JSONArray();
        for (AudioItem item : items) {
            JSONObject itemJson = new JSONObject();
            itemJson.put("title", item.title);
            itemJson.put("album", item.album);
            itemJson.put("artist", item.artist);
            itemJson.put("year", item.year);
            itemJson.put("url", item.url);
            itemJson.put("description", item.description);
            itemJson.put("source", item.source.name());
            itemArray.put(itemJson);
        }
        json.put("items", itemArray);
        return json;
    }

    /**
     * Whether the screen's saved playlist file, "<screen class>_playlist.json", is in the app's
     * files folder.
     */
    public static boolean hasSavedPlaylist(Context context) {
        return context.getFileStreamPath(context.getClass().getSimpleName() + "_playlist.json").exists();
    }

    /**
     * Brings every playlist of the process back in line with its items: a current index past the
     * end is cleared, and a shuffled order that no longer fits the items is made anew.
     */
    public static void validate() {
        synchronized (instances) {
            Iterator<WeakReference<Playlist>> iterator = instances.iterator();
            while (iterator.hasNext()) {
                Playlist playlist = iterator.next().get();
                if (playlist == null) {
                    iterator.remove();
                    continue;
                }
                if (!playlist.isValidIndex(playlist.currentIndex)) {
                    playlist.currentIndex = -1;
                }
                if (!playlist.isOrderValid()) {
                    playlist.shuffle();
                }
            }
        }
    }

    private boolean isOrderValid() {
        int size = size();
        if (shuffledOrder == null || shuffledOrder.size() != size) {
            return false;
        }
        boolean[] seen = new boolean[size];
        for (Integer index : shuffledOrder) {
            if (index == null || !isValidIndex(index) || seen[index]) {
                return false;
            }
            seen[index] = true;
        }
        return true;
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    /** Whether other is the same list, by its id. */
    public boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isPlayable(int index) {
        AudioItem item = getItem(index);
        return item != null && item.hasUrl();
    }

    /** The track's url, which is also its key in the download cache. */
    public String getTrackPath(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /** Makes a new random play order. */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffledOrder = order;
    }

    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        if (!isOrderValid()) {
            shuffle();
        }
        return true;
    }

    /** The place of an item index in the play order, or -1. */
    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        return isShuffled() ? shuffledOrder.indexOf(index) : index;
    }

    private int indexAt(int position) {
        return isShuffled() ? shuffledOrder.get(position) : position;
    }

    /**
     * Moves to the next track in play order and returns it. At the end of a track, ONE_TRACK
     * stays on it and OFF stops after the last track (null, the index unchanged); otherwise the
     * list wraps around.
     */
    public AudioItem advance(AdvanceReason reason) {
        int size = size();
        if (size == 0) {
            return null;
        }
        boolean completed = reason == AdvanceReason.TRACK_COMPLETED;
        if (completed && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return getCurrentItem();
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= size) {
            if (completed && repeatMode == RepeatMode.OFF) {
                return null;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return getCurrentItem();
    }

    /** Moves to the track before the current one in play order, wrapping around, and returns it. */
    public AudioItem previous() {
        int size = size();
        if (size == 0) {
            return null;
        }
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            position = size - 1;
        }
        currentIndex = indexAt(position);
        return getCurrentItem();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        return TextUtils.equals(id, playlist.id)
                && TextUtils.equals(folder, playlist.folder)
                && (items == null ? playlist.items == null : items.equals(playlist.items));
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    /**
     * Builds playlists from the app's four parallel track arrays (files, titles, descriptions,
     * types). The screen builds its bundled list with setTracks() and build(); the playlist
     * manager expands a list with expand() and assembleTrackLists(), on its worker thread.
     */
    public static class Expander {

        public enum ExpanderState { READY, BUNDLED, EXPANDING, EXPANDED }

        volatile ExpanderState state = ExpanderState.READY;
        private volatile boolean cancelled;

        String id;
        /** The asset folder of the tracks. */
        String path;
        ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
        ShuffleMode initialShuffle = ShuffleMode.SEQUENTIAL;
        RepeatMode initialRepeat = RepeatMode.OFF;
        /** The class of the screen that owns the list; with path it names the list. */
        String ownerClass;
        /** The folder of "file" tracks, when their names are relative. */
        String localFilesPrefix;
        /** The url that "remote" tracks with relative names are under. */
        String remoteFilesPlaylistDir;
        String targetPlaylistLanguage;
        boolean useExpansionFromSavedPlaylist;

        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        private final List<AudioItem> expandedItems = new ArrayList<>();

        public Expander(Context context) {
            ownerClass = context.getClass().getName();
        }

        public Expander(String id, JSONObject expansionSettings) {
            this.id = id;
            if (expansionSettings != null) {
                path = optString(expansionSettings, "path");
                ownerClass = optString(expansionSettings, "ownerClass");
                expansionMode = ExpansionMode.valueOf(
                        expansionSettings.optString("expansionMode", ExpansionMode.AUTOMATIC.name()));
                initialShuffle = ShuffleMode.valueOf(
                        expansionSettings.optString("initialShuffle", ShuffleMode.SEQUENTIAL.name()));
                initialRepeat = RepeatMode.valueOf(
                        expansionSettings.optString("initialRepeat", RepeatMode.OFF.name()));
            }
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        /** Makes the playlist of the tracks given to setTracks(), or an empty one without them. */
        public Playlist build() {
            expandTracks();
            return assemble();
        }

        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            setTracks(files, titles, descriptions, types);
            state = ExpanderState.EXPANDING;
            expandTracks();
            return this;
        }

        /** The expanded playlist, or null when the expansion was cancelled. */
        public Playlist assembleTrackLists() {
            if (cancelled) {
                return null;
            }
            Playlist playlist = assemble();
            state = ExpanderState.EXPANDED;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        private void expandTracks() {
            expandedItems.clear();
            int count = files != null ? files.length : 0;
            for (int i = 0; i < count && !cancelled; i++) {
                String type = entry(types, i);
                AudioItem.Source source = type != null
                        ? AudioItem.Source.valueOf(type.trim().toUpperCase(Locale.US))
                        : AudioItem.Source.ASSET;
                String url = files[i];
                if (source == AudioItem.Source.FILE && localFilesPrefix != null) {
                    url = new File(localFilesPrefix, url).getPath();
                }
                else if (source == AudioItem.Source.REMOTE && remoteFilesPlaylistDir != null
                        && !url.contains("://")) {
                    url = remoteFilesPlaylistDir + url;
                }
                expandedItems.add(new AudioItem(url, entry(titles, i), entry(descriptions, i), source));
            }
        }

        private static String entry(String[] values, int index) {
            return values != null && index < values.length ? values[index] : null;
        }

        private Playlist assemble() {
            Playlist playlist = new Playlist();
            playlist.id = id != null ? id : ownerClass + ":" + path;
            playlist.folder = path;
            playlist.localFilesPrefix = localFilesPrefix;
            playlist.remoteFilesPlaylistDir = remoteFilesPlaylistDir;
            playlist.targetPlaylistLanguage = targetPlaylistLanguage;
            playlist.useExpansionFromSavedPlaylist = useExpansionFromSavedPlaylist;
            try {
                playlist.expansionSettings = new JSONObject()
                        .put("path", path)
                        .put("expansionMode", expansionMode.name())
                        .put("initialShuffle", initialShuffle.name())
                        .put("initialRepeat", initialRepeat.name())
                        .put("ownerClass", ownerClass);
            }
            catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            playlist.items = new ArrayList<>(expandedItems);
            playlist.shuffleMode = initialShuffle;
            playlist.repeatMode = initialRepeat;
            playlist.shuffle();
            return playlist;
        }
    }

    /**
     * Saves a playlist to, and reads one from, a JSON file in the app's files folder. The file
     * holds the playlist and the time it was saved.
     */
    public static class Loader {

        public enum LoaderState { NULL, LOADING, LOADED, SAVED, CANCEL, ERROR }

        volatile LoaderState state = LoaderState.NULL;
        /** When the file was saved, in epoch milliseconds. */
        long timestamp;
        private final Playlist playlist;
        private JSONObject json;

        public Loader() {
            this(null);
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCEL;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException, an unreadable one an
         * IOException; both leave the state ERROR.
         */
        public void loadFromFile(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoaderState.LOADING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                timestamp = json.getLong("timestamp");
                state = LoaderState.LOADED;
            }
            catch (JSONException e) {
                state = LoaderState.ERROR;
                throw new IOException("Unreadable playlist file " + filename, e);
            }
            catch (IOException e) {
                state = LoaderState.ERROR;
                throw e;
            }
        }

        public void saveToFile(Context context, String filename) throws IOException {
            try {
                JSONObject data = playlist.toJson();
                timestamp = System.currentTimeMillis();
                data.put("timestamp", timestamp);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(data.toString(2).getBytes(StandardCharsets.UTF_8));
                }
                state = LoaderState.SAVED;
            }
            catch (JSONException e) {
                state = LoaderState.ERROR;
                throw new IOException("Unable to write playlist file " + filename, e);
            }
        }
    }
}
