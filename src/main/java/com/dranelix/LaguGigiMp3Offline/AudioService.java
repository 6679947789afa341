package com.dranelix.LaguGigiMp3Offline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The screen binds it and drives it with
 * PLAY, PAUSE, STOP, PREV and NEXT intents; it reports back through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {

    public enum PlayState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.dranelix.LaguGigiMp3Offline.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    /** The download cache shared by the screens; a REMOTE track found there plays from its file. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /** The running service, for the playlist manager's static hand-overs. */
    private static volatile WeakReference<AudioService> running = new WeakReference<>(null);

    /** Where the next PLAY starts its track, in milliseconds; used once. */
    int startPosition;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;
    private Playlist playlist;
    private MediaPlayer player;
    private boolean prepared;
    /** Where the track being prepared starts once it is ready. */
    private int preparedPosition;
    private PlayState state = PlayState.Stopped;
    private AudioItem currentItem;
    private boolean streaming;
    /** Whether playback paused by a passing loss of audio focus resumes when focus comes back. */
    private boolean autoResume;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private int playerType;
    /** A PLAY for a list the service does not hold, kept until the playlist manager loads it. */
    private Intent pendingPlay;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        running = new WeakReference<>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        if (running.get() == this) {
            running = new WeakReference<>(null);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                requestPlaylist(intent);
            }
            else {
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
            }
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stopPlayback(null);
        }
        else if (ACTION_PREV.equals(action) || ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                AudioItem item = ACTION_PREV.equals(action)
                        ? playlist.previous()
                        : playlist.advance(Playlist.AdvanceReason.MANUAL);
                if (item != null) {
                    prepare(playlist.getCurrentIndex(), 0);
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Called by the playlist manager on its worker thread after it loaded a playlist.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Called by the playlist manager on its worker thread with a freshly expanded playlist.
     */
    static void processPlaylistData(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist loaded) {
        final AudioService service = running.get();
        if (service != null && loaded != null) {
            service.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(loaded);
                }
            });
        }
    }

    /**
     * A list that a waiting PLAY asked for is played; a new version of the list the service
     * holds replaces it, staying on the track being played.
     */
    private void takePlaylist(Playlist loaded) {
        if (pendingPlay != null && loaded.id != null
                && loaded.id.equals(pendingPlay.getStringExtra(EXTRA_PLAYLIST_ID))) {
            int index = pendingPlay.getIntExtra(EXTRA_TRACK_INDEX, -1);
            pendingPlay = null;
            setPlaylist(loaded);
            play(index);
        }
        else if (playlist != null && playlist != loaded && playlist.matches(loaded)) {
            int index = currentItem != null ? loaded.items.indexOf(currentItem) : -1;
            if (index != -1) {
                loaded.setCurrentIndex(index);
            }
            setPlaylist(loaded);
        }
    }

    /** Keeps a PLAY for a list the service does not hold, and asks the manager to load it. */
    private void requestPlaylist(Intent playIntent) {
        pendingPlay = playIntent;
        PendingIntent loadIntent = playIntent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent != null) {
            try {
                loadIntent.send();
            }
            catch (PendingIntent.CanceledException e) {
                pendingPlay = null;
            }
        }
    }

    /**
     * Plays a track of the playlist. A PLAY for the track already loaded resumes it; an invalid
     * index starts at the first track in play order.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(-1);
            if (playlist.advance(Playlist.AdvanceReason.MANUAL) == null) {
                return;
            }
            index = playlist.getCurrentIndex();
        }
        if (player != null && AudioItem.isSameItem(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            resume();
            return;
        }
        int position = startPosition;
        startPosition = 0;
        prepare(index, position);
    }

    /** Loads a track into a new player, which starts it once prepared. */
    private void prepare(int index, int position) {
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getTitle()));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setDataSource(player, currentItem);
            preparedPosition = position;
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            stopPlayback(getString(R.string.error_cannot_play_track, getTitle()));
            return;
        }
        setState(PlayState.Preparing);
    }

    /** The downloaded file of a remote track when the shared download cache has it, or null. */
    static File getCachedFile(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        String cachedPath = item.source == AudioItem.Source.REMOTE && cache != null
                && cache.isCached(item.url) ? cache.getFilePath(item.url) : null;
        return cachedPath != null && new File(cachedPath).isFile() ? new File(cachedPath) : null;
    }

    private void setDataSource(MediaPlayer mediaPlayer, AudioItem item) throws IOException {
        streaming = false;
        if (item.source == AudioItem.Source.ASSET) {
            try (AssetFileDescriptor descriptor = getAssets().openFd(item.getAssetPath(playlist.folder))) {
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(),
                        descriptor.getStartOffset(), descriptor.getLength());
            }
        }
        else if (item.source == AudioItem.Source.FILE) {
            mediaPlayer.setDataSource(item.url);
        }
        else {
            File cachedFile = getCachedFile(item);
            if (cachedFile != null) {
                mediaPlayer.setDataSource(cachedFile.getPath());
            }
            else {
                streaming = true;
                mediaPlayer.setDataSource(item.url);
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        prepared = true;
        if (preparedPosition > 0) {
            mediaPlayer.seekTo(preparedPosition);
        }
        // A PAUSE that came while preparing leaves the track ready but paused.
        if (state == PlayState.Preparing) {
            start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        AudioItem next = playlist != null
                ? playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED)
                : null;
        if (next != null) {
            prepare(playlist.getCurrentIndex(), 0);
        }
        else {
            stopPlayback(null);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (mediaPlayer == player) {
            stopPlayback(getString(R.string.error_cannot_play_track, getTitle()));
        }
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (autoResume && state == PlayState.Paused) {
                resume();
            }
            autoResume = false;
        }
        else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            autoResume = false;
            pause();
        }
        else if (state == PlayState.Playing) {
            // A passing loss, such as a call: play on once it is over.
            pause();
            autoResume = true;
        }
    }

    private void start() {
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(PlayState.Playing);
    }

    private void resume() {
        if (state != PlayState.Paused) {
            return;
        }
        if (prepared) {
            start();
        }
        else {
            setState(PlayState.Preparing);
        }
    }

    private void pause() {
        if (state == PlayState.Playing) {
            player.pause();
            setState(PlayState.Paused);
        }
        else if (state == PlayState.Preparing) {
            setState(PlayState.Paused);
        }
    }

    /**
     * Ends playback. With an error message the screen is told what went wrong; the empty
     * now-playing text then says no track plays, without hiding that message.
     */
    private void stopPlayback(String errorMessage) {
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        autoResume = false;
        setState(PlayState.Stopped);
        if (errorMessage != null) {
            broadcast(new Intent(BROADCAST_ERROR).putExtra(PREFIX + "extra.ERROR_MESSAGE", errorMessage));
        }
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", ""));
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        streaming = false;
    }

    private void setState(PlayState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    PlayState getPlaybackState() {
        return state;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Makes this the list the service plays; the track already loaded plays on, and the next
     * move goes through the new list.
     */
    void setPlaylist(Playlist newPlaylist) {
        if (playlist != null && playlist != newPlaylist) {
            playlist.playbackState = PlayState.Stopped;
        }
        playlist = newPlaylist;
        if (playlist != null) {
            playlist.playbackState = state;
        }
    }

    void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    String playAction() {
        return ACTION_PLAY;
    }

    String pauseAction() {
        return ACTION_PAUSE;
    }

    String stopAction() {
        return ACTION_STOP;
    }

    String prevAction() {
        return ACTION_PREV;
    }

    String nextAction() {
        return ACTION_NEXT;
    }

    /** Moves playback to a position in milliseconds; before the track is ready, it starts there. */
    void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED)
                    .putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
        else if (player != null) {
            preparedPosition = position;
        }
    }

    /** Whether a track is loaded: preparing, playing or paused. */
    boolean hasTrack() {
        return player != null;
    }

    /** The current track's title, its url without one, or no_track without a track. */
    String getTitle() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return currentItem.title != null && currentItem.title.length() > 0
                ? currentItem.title
                : currentItem.url;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    boolean isPlaying() {
        return state == PlayState.Playing;
    }

    boolean isStopped() {
        return state == PlayState.Stopped;
    }

    boolean isPaused() {
        return state == PlayState.Paused;
    }

    /** Whether the track plays from a server rather than from a file or the download cache. */
    boolean isStreaming() {
        return player != null && streaming;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
