package com.dranelix.LaguGigiMp3Offline;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: its metadata, its url and where that url points.
 */
public class AudioItem implements Parcelable {

    /** Where a track's url points. */
    public enum Source {
        /** A file in the app's assets, under the playlist's folder. */
        ASSET,
        /** A file on the device. */
        FILE,
        /** A file on a server, which can be downloaded to the cache. */
        REMOTE,
        /** A live stream. */
        LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    public String title;
    public String album;
    public String artist;
    public String year;
    public String url;
    public String description;
    public Source source = Source.ASSET;

    public AudioItem() {}

    public AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem createEmpty() {
        return new AudioItem();
    }

    public boolean hasUrl() {
        return url != null && url.length() > 0;
    }

    /** Remote files and live streams are played from a server. */
    public boolean isRemote() {
        return source == Source.REMOTE || source == Source.LIVE;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** Where an asset track is in the app's assets: its url under the playlist's folder, if any. */
    public String getAssetPath(String folder) {
        return folder != null && folder.length() > 0 ? folder + "/" + url : url;
    }

    public static boolean isSameItem(AudioItem first, AudioItem second) {
        return first == second || (first != null && first.equals(second));
    }

    /**
     * The last part of a url's path, without its query: "http://host/a/b.mp3?x=1" gives "b.mp3".
     * Never null.
     */
    public static String getFileName(String url) {
        if (url == null) {
            return "";
        }
        String path = url;
        int queryIx = path.indexOf('?');
        if (queryIx >= 0) {
            path = path.substring(0, queryIx);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return source == item.source
                && TextUtils.equals(url, item.url)
                && TextUtils.equals(title, item.title)
                && TextUtils.equals(album, item.album)
                && TextUtils.equals(artist, item.artist)
                && TextUtils.equals(year, item.year)
                && TextUtils.equals(description, item.description);
    }

    @Override
    public int hashCode() {
        return url != null ? url.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(url);
        out.writeString(description);
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.url = in.readString();
            item.description = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
