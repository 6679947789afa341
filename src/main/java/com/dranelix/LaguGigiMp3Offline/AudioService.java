package com.dranelix.LaguGigiMp3Offline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// PLACEHOLDER: declares the members the screen and the playlist manager use; issue 3 writes it.
public class AudioService extends Service {

    public enum PlayState { Preparing, Playing, Paused, Stopped }

    int startPosition;
    private Playlist playlist;

    static void processPlaylistData(Playlist playlist) {}
    static void onPlaylistLoaded(Playlist playlist) {}

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    PlayState getPlaybackState() { return PlayState.Stopped; }
    Playlist getPlaylist() { return playlist; }
    void setPlaylist(Playlist playlist) { this.playlist = playlist; }
    void setAutoResume(boolean autoResume) {}
    String playAction() { return "com.dranelix.LaguGigiMp3Offline.audio.action.PLAY"; }
    String pauseAction() { return "com.dranelix.LaguGigiMp3Offline.audio.action.PAUSE"; }
    String stopAction() { return "com.dranelix.LaguGigiMp3Offline.audio.action.STOP"; }
    String prevAction() { return "com.dranelix.LaguGigiMp3Offline.audio.action.PREV"; }
    String nextAction() { return "com.dranelix.LaguGigiMp3Offline.audio.action.NEXT"; }
    void seekTo(int position) {}
    boolean hasTrack() { return false; }
    String getTitle() { return null; }
    AudioItem getCurrentItem() { return null; }
    int getDuration() { return -1; }
    int getPosition() { return -1; }
    boolean isPlaying() { return false; }
    boolean isStopped() { return true; }
    boolean isPaused() { return false; }
    boolean isStreaming() { return false; }
    void setRepeatMode(Playlist.RepeatMode mode) {}
    Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
    Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
}
