package com.dranelix.LaguGigiMp3Offline;

/**
 * Shows the tags an asset or file task read in the track-info dialog. Runs on the main thread.
 */
class TrackInfoCallback {
    private final Audio619321 activity;
    private final AudioItem item;

    TrackInfoCallback(Audio619321 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Fills the dialog's fields itself rather than through showTrackInfo(), which blanks the
     * artist, album and year. The title tag wins over the playlist's title; the description is
     * the playlist's. Null tags (unreadable track) show the item alone.
     */
    void onTrackInfo(AudioItem tags) {
        activity.metadataTask = null;
        activity.pendingTrackInfoItem = null;
        boolean hasTitle = tags != null && tags.title != null && tags.title.length() > 0;
        activity.trackInfoTitle = hasTitle ? tags.title : item.title;
        activity.trackInfoArtist = tags != null ? tags.artist : null;
        activity.trackInfoAlbum = tags != null ? tags.album : null;
        activity.trackInfoYear = tags != null ? tags.year : null;
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.removeDialog(3);
        activity.showDialog(2);
    }
}
