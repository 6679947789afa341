/*
 * Runs one audio screen: a playlist shown in a RecyclerView above a control bar, with playback
 * done by a bound AudioService and downloads and per-track state kept by a bound
 * AudioCacheService. The playlist is either built from four bundled resource arrays through
 * Playlist.Expander, or loaded from a saved JSON file by Audio619321_PlaylistManager. In the
 * second case the result comes back as a local broadcast to PlaylistManagerReceiver, which adopts
 * the list and hands it to the service through mergeServicePlaylist. Button clicks and
 * context-menu commands become intents to the services, and service state returns through
 * AudioServiceReceiver and a one-second seek bar poller. Ringtone commands park their request in
 * pendingRequestCode and pendingTrackId while the write-settings and storage permission steps run.
 * The services are bound and the receivers registered in onStart and released in onStop, so every
 * service field is only usable between those two calls.
 */
package com.dranelix.LaguGigiMp3Offline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Playlist screen activity; the PlaylistAdapter calls back into it through onCreateItemContextMenu
 * for long presses and onPlaylistItemClick for taps, and the control bar buttons route to onClick.
 */
public class Audio619321 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {

    // The path that will be used to obtain the tracks from the assets folder.
    private final static String playlistPath =
            "Audio619321/playlist_0";

    private static boolean firstRun = true;
    /**
     * Shared by all instances of this activity; isParentReachable asks it whether the "material"
     * theme is active.
     */
    private static AndromoActivity.ThemeResolver themeResolver = new AndromoActivity.ThemeResolver();

    // Index of the list of activities in activity_000_classes.xml for this activity,
    // or -1 if the index can't be determined.
    int activityIndex = -1;
    /**
     * Last text given to setTrackTitle, which may be a track title, the no_track text or an error
     * message; it is saved in the instance state and checked so that a shown error is not
     * overwritten by an empty now-playing update.
     */
    private String statusText;
    // The request code and track of a pending ringtone request, or -1.
    private int pendingRequestCode = -1;
    /**
     * Both pending fields are always set together and cleared together to -1; onActivityResult
     * resumes a ringtone request only when both hold a value, and codes 1, 2 and 3 stand for
     * ringtone, notification sound and alarm sound.
     */
    private int pendingTrackId = -1;
    // Toast used for showing messages to the user.
    private Toast toast = null;
    // Color used for primary icons, including the play/pause buttons and state indicators.
    private int primaryIconColor = -536870913;
    // Color used for primary icons for which we want to minimize attention,
    // including shuffle and repeat indicators.
    private int secondaryIconColor = -536870913;
    /**
     * Content view of the track information dialog (id 2); it is inflated in onCreateDialog,
     * filled in onPrepareDialog, and read in onSaveInstanceState to capture the scroll offset.
     */
    private View trackInfoView;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or the unbind in
     * onStop.
     */
    private boolean serviceBound = false;
    /**
     * Stops onStart from issuing a second bind while one is still waiting for its connection; it
     * is cleared in onStop only when the service was bound.
     */
    private boolean bindingInProgress = false;
    // The bound audio service.
    private AudioService audioService;
    /**
     * Set from the cache binder on connection; each cache command below falls back to starting
     * AudioCacheService with an intent when this is still null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Holds the return value of bindService, so it is true from the bind request onward, even
     * before the connection callback arrives.
     */
    private boolean cacheBound;
    /**
     * Shared by saveListPosition and restoreListPosition to read and restore the first visible
     * row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * These flags gate both the context menu entries and the commands they trigger; a command only
     * runs when its flag is true at selection time.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility the blinker gives the current-time view on its next tick; the blinker runnable
     * flips it each time it runs.
     */
    private boolean repeatBlinkVisible = false;
    /**
     * Each receiver field is non-null exactly while the receiver is registered with
     * broadcastManager: onStart registers and stores it, onStop unregisters and clears it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    // The handler used to post track info dialog updates.
    private final Handler handler = new Handler();
    // The display rotation when the activity was created.
    private int lastRotation = -1;
    /**
     * Started anew each time the cache service connects; onStop cancels the task held here.
     */
    private CacheSyncTask cacheSyncTask;

    // The view that will contain the recycler.
    protected RecyclerView recyclerView;
    // The current playlist.
    private Playlist playlist;
    // Indicates whether playlist refresh has been enabled.
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once both the service and the playlist are available; each
     * attempt clears it so it fires at most once.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Connection to the audio service. On connect it reconciles the activity's playlist with the
     * service's, starts any pending automatic playback and refreshes the seek bar and mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The service instance comes from the binder's serviceRef; the null checks that follow
            // cover the case where it yields no service.
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation so the control bar reflects the service's
            // state as soon as it is known.
            updateSeekBar();
            // set up blinker if we're paused
            if (audioService != null
                    && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlayState.Paused) {
                startProgressBlink();
            }
            // use the current playlist, update the UI
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without a playlist, or with an empty one, simply takes the activity's
                // list, starting from position 0 with auto-resume off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else {
                    // If the service already holds a list matching this one, the activity adopts
                    // the service's instance so both share one object (current index, shuffle
                    // order, state), and the adapter is pointed at it too; a non-matching service
                    // list is left untouched.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // we might want to start playing the current or specified track
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons are refreshed here because getShuffleMode and getRepeatMode can fall back
            // to the service's modes once it is bound.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    // Track that should be automatically played if manual playback wasn't started
    private int autoPlayTrack = -1;
    private AudioCacheListener pendingCache;
    /**
     * Connection to the cache service. On connect it selects the shared cache file, schedules a
     * merge of this activity's own cache file and starts a CacheSyncTask to reconcile entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The cache service is read from the binder's serviceRef in the same way as the audio
            // service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
            cacheBound = true;
            // Switch the service to the shared cache file.
            // The service is switched to the shared "audio_cache.dat". A cache already open under
            // another name is saved and closed first, so its entries are written before the file
            // changes.
            if ("audio_cache.dat".length() > 0) {
                if (audioCacheService.currentCache != null) {
                    if (!"audio_cache.dat".equals(audioCacheService.currentFilename)) {
                        if (audioCacheService.currentFilename == null || audioCacheService.currentFilename.length() <= 0) {
                            audioCacheService.switchCache("audio_cache.dat", true);
                        }
                        else {
                            // The map stays registered under its name, where the saver finds it.
                            audioCacheService.save(audioCacheService.currentFilename);
                            audioCacheService.switchCache("audio_cache.dat", false);
                        }
                    }
                }
                else {
                    // No cache is open yet, so the service is switched straight to the shared
                    // file.
                    audioCacheService.switchCache("audio_cache.dat", false);
                }
            }
            // Merge this activity's own cache file into the shared one.
            // The per-activity file is merged into the shared one at most once. It is skipped when
            // a merge is already scheduled, or when it is itself the open cache file.
            if ("Audio619321_cache.dat".length() > 0
                    && !AudioCacheService.isNotFound(audioCacheService, "Audio619321_cache.dat")
                    && !"Audio619321_cache.dat".equals(audioCacheService.currentFilename)) {
                // The merge runs in AudioCacheLoader, started from the cache service's context,
                // with the file name and the merge-and-delete flag as extras.
                Intent loaderIntent = new Intent(audioCacheService, AudioCacheLoader.class);
                loaderIntent.putExtra("com.dranelix.LaguGigiMp3Offline.extra.FILENAME", "Audio619321_cache.dat");
                loaderIntent.putExtra("com.dranelix.LaguGigiMp3Offline.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(loaderIntent);
            }
            // Reconcile this list's cache entries with their files and the player.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio619321.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clearing these lets the next onStart bind again; pendingCache is dropped with the
            // connection.
            cacheBound = false;
            pendingCache = null;
        }
    };
    // The MenuItem for "refresh".
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps its refresh item; it is true when a saved playlist exists and
     * is kept across recreation in the instance state.
     */
    private boolean needRefreshAction;
    // The blinker that flashes the current time while playback is paused.
    private ProgressBlinker progressBlinker = new ProgressBlinker(
            new Runnable() {
                @Override
                public final void run() {
                    // Without a looked-up time view there is nothing to blink, and the visibility
                    // flag is left as it was.
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(
                                repeatBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                        repeatBlinkVisible = !repeatBlinkVisible;
                    }
                }
            }
    );

    /**
     * Looked up again on each updateSeekBar call and cleared in onStop, so a stale view from a
     * previous start is not used.
     */
    private SeekBar seekBar;
    // The TextView that shows the current playback time in MM:SS format.
    private TextView currentTimeView;
    // The TextView that shows the track title of the currently playing song.
    private TextView trackTitleView;
    // The background color of the toolbar.
    private int toolbarColor;
    // The TextView that shows the duration of the current track in MM:SS format.
    private TextView totalTimeView;
    // The icon that's shown when the player isn't playing.
    private ImageButton playButton;
    // The icon that's shown when the player is playing.
    private ImageButton pauseButton;

    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Builds the share text for an item. With a title, metadata is added in parentheses as album,
     * artist, year in that order, skipping empty parts; for example title "Song" with only artist
     * "Band" gives "Song (Band)", and with url "u" and hasUrl() true it becomes "Song (Band) u".
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String titlePrefix = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                // display available metadata
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Parentheses are added only when at least one metadata field is present, and
                // commas only separate fields that are present.
                if (hasAlbum || hasArtist || hasYear) {
                    String text = title + " (";
                    if (hasAlbum) {
                        text = text + album;
                        if (hasArtist) {
                            text = text + ", " + artist;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        text = text + artist;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text = text + year;
                    }
                    title = text + ")";
                }
                titlePrefix = title;
                if (audioItem.hasUrl()) {
                    if (titlePrefix.length() > 0) {
                        titlePrefix = titlePrefix + " ";
                    }
                    titlePrefix = titlePrefix + audioItem.url;
                }
            }
            else if (audioItem.url != null && audioItem.url.length() > 0) {
                // live stream
                titlePrefix = audioItem.url;
            }
        }
        // The prefix goes through the listening_to format string, so a null item still yields that
        // string with an empty prefix.
        return getString(R.string.listening_to, titlePrefix);
    }

    @Override protected boolean getHandleCustomWindowColor() { return false; }
    @Override protected String getActivityTypeForAnalytics() { return "Audio"; }
    /**
     * Analytics uses the localized activity title from resources.
     */
    @Override protected String getActivityTitleForAnalytics() { return getString(R.string.Audio619321_activity_title); }

    @Override
    public String[] getParentClassNamesArray() {
        return
                getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    /**
     * Up navigation to the parent is offered only under the "material" theme.
     */
    @Override protected boolean isParentReachable() {
        return themeResolver.isThemeActive(this, "material");
    }

    /**
     * Request code 50 is the one requestSettingsPermission uses to open the system write-settings
     * screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Was this a return from the activity to set the write settings permission?
        if (requestCode == 50) {
            // The result code is not consulted; canWriteSettings re-reads the actual permission
            // state after the user returns.
            if (canWriteSettings()) {
                // Has a pending set been saved?
                if (pendingRequestCode != -1 && pendingTrackId != -1) {
                    // Attempt to set the ringtone.
                    // (Don't clear pending settings -- this method will take care of it!)
                    handlePermissionAndSet(pendingRequestCode, pendingTrackId);
                }
            }
            else {
                // There's no need to go any further; we couldn't get the permission
                pendingRequestCode = -1;
                pendingTrackId = -1;
            }
        }
        // Runs for every request code so other results still reach the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles clicks on the audio controls.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The activity's playlist is handed to the service first so the play intent's
                    // track index refers to this list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent =
                            new Intent(audioService.playAction(), null,
                                    this, audioService.getClass());
                    // Plays the playlist's current index, or track 0 without a playlist; player
                    // type 0 is sent with it.
                    int playTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.dranelix.LaguGigiMp3Offline.extra.TRACK_INDEX", playTrackIndex);
                    playIntent.putExtra("com.dranelix.LaguGigiMp3Offline.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                // The action strings come from the service itself, so the intent targets the bound
                // service's own class.
                if (audioService != null) {
                    Intent pauseIntent =
                            new Intent(audioService.pauseAction(), null,
                                    this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop){
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.stopAction(), null,
                                    this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // if we're playing the current playlist, send the previous-track command
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent =
                            new Intent(audioService.prevAction(), null,
                                    this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                // if we're playing the current playlist, send the next-track command
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent =
                            new Intent(audioService.nextAction(), null,
                                    this, audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a click always switches between
                // the two modes.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on)
                    );
                }
                else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off)
                    );
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each click cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off)
                        );
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs)
                        );
                        break;
                    }
                    case OFF: {
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song)
                        );
                        break;
                    }
                }
            }
        }
    }

    /**
     * Context menu items carry the command in their group id and the track index in their item id,
     * as added by onCreateItemContextMenu; that method adds groups 1, 2, 3, 4 and 6, and the other
     * commands are handled here when an item carries them.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        final int COMMAND_RINGTONE = 1;
        final int COMMAND_NOTIFICATION_SOUND = 2;
        final int COMMAND_ALARM_SOUND = 3;
        final int COMMAND_SHARE = 4;
        // Show the AudioItem metadata
        final int COMMAND_TRACK_INFO =  6;
        // Download the selected track and play it once it's available.
        final int COMMAND_DOWNLOAD_AND_PLAY = 11;
        // Download the selected track to local storage.
        final int COMMAND_DOWNLOAD_TRACK = 12;
        // Cancel download of the selected track.
        final int COMMAND_CANCEL_DOWNLOAD = 13;
        final int COMMAND_PLAY_BEST_AVAILABLE = 14;
        // Play the clicked item.
        final int COMMAND_PLAY_ITEM = 15;
        // Pause the currently playing track.
        final int COMMAND_PAUSE = 16;
        // Stop the currently playing track.
        final int COMMAND_STOP = 17;
        // Force the selected item to play from the beginning on next playback.
        final int COMMAND_RESET_POSITION = 18;
        // Delete the local version of the selected track.
        final int COMMAND_DELETE_TRACK = 19;
        int index = item.getItemId();
        // An item id of -1 carries no track index, so the base class handles it.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Show track information
            case COMMAND_TRACK_INFO: {
                // The item is stored before showDialog(3) because onPrepareDialog for the progress
                // dialog reads pendingTrackInfoItem to choose and start the metadata task.
                if (playlist != null) {
                    AudioItem info = playlist.getItem(index);
                    if (info != null) {
                        pendingTrackInfoItem = info;
                        showDialog(3);
                    }
                }
                break;
            }
            case COMMAND_RINGTONE: {
                // Write-settings permission is checked first; only with it does the flow go on to
                // the storage permission step in handlePermissionAndSet. Code 1 becomes
                // TYPE_RINGTONE there.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        handlePermissionAndSet(1, index);
                    }
                    else {
                        // Set up the pending info before making the request,
                        // so that everything will be set up properly
                        // when we return to onActivityResult().
                        requestSettingsPermission(1, index);
                    }
                }
                break;
            }
            // Same two-step permission flow as the ringtone, with code 2 for the notification
            // sound.
            case COMMAND_NOTIFICATION_SOUND: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        handlePermissionAndSet(2, index);
                    }
                    else {
                        requestSettingsPermission(2, index);
                    }
                }
                break;
            }
            // Same flow with code 3 for the alarm sound.
            case COMMAND_ALARM_SOUND: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        handlePermissionAndSet(3, index);
                    }
                    else {
                        requestSettingsPermission(3, index);
                    }
                }
                break;
            }
            case COMMAND_SHARE: {
                // Shares the selected item's text as plain text; if that text is empty the
                // activity name is shared instead, and an error toast is shown when no item or
                // playlist is available.
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(index);
                        if (shareItem != null) {
                            // Send a message containing the title and metadata.
                            String shareText =
                                    getNowPlayingText(shareItem);
                            if (shareText.length() == 0) {
                                shareText =
                                        getString(
                                                R.string.listening_to,
                                                ActivityNames.getActivityName(this, activityIndex)
                                        );
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                    else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            // Download-and-play applies only to remote, non-live items: a play intent for this
            // track is wrapped in a PendingIntent and given to the cache, so playback starts once
            // the download completes.
            case COMMAND_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
                        // Two distinct request codes from RequestCodes.next() keep this
                        // PendingIntent and the playlist-load one apart; with flags 0 an equal
                        // intent under the same request code would reuse an existing PendingIntent
                        // without replacing its extras.
                        int requestCode = RequestCodes.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent(
                                "com.dranelix.LaguGigiMp3Offline.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class
                        );
                        playIntent.putExtra(
                                "com.dranelix.LaguGigiMp3Offline.extra.TRACK_INDEX",
                                index
                        );
                        playIntent.putExtra("com.dranelix.LaguGigiMp3Offline.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra(
                                    "com.dranelix.LaguGigiMp3Offline.extra.PLAYLIST_ID",
                                    playlist.id
                            );
                        }
                        // The manager prefix and the load PendingIntent let whoever fires the play
                        // intent reload this activity's saved playlist file first.
                        playIntent.putExtra(
                                "com.dranelix.LaguGigiMp3Offline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio619321_PlaylistManager.getActionPrefix()
                        );
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dranelix.LaguGigiMp3Offline.extra.TITLE", title);
                        }
                        Intent loadIntent =
                                Audio619321_PlaylistManager.createLoadIntent(
                                        this,
                                        "Audio619321_playlist.json"
                                );
                        playIntent.putExtra(
                                "com.dranelix.LaguGigiMp3Offline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        RequestCodes.next(),
                                        loadIntent,
                                        0
                                )
                        );
                        PendingIntent autoPlayIntent = PendingIntent.getService(
                                this,
                                requestCode,
                                playIntent,
                                0
                        );
                        if (autoPlayIntent != null) {
                            // A bound cache service queues the download directly; otherwise a
                            // DOWNLOAD intent to AudioCacheService carries the same url and
                            // autoplay intent.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(
                                        audioItem.url,
                                        false,
                                        true,
                                        autoPlayIntent
                                );
                            }
                            else {
                                Intent cacheIntent =
                                        new Intent(
                                                "com.dranelix.LaguGigiMp3Offline.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class
                                        );
                                cacheIntent.putExtra("com.dranelix.LaguGigiMp3Offline.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.dranelix.LaguGigiMp3Offline.extra.AUTOPLAY", true);
                                cacheIntent.putExtra(
                                        "com.dranelix.LaguGigiMp3Offline.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent
                                );
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                }
                break;
            }
            case COMMAND_DOWNLOAD_TRACK: {
                // Plain download of a remote, non-live track with autoplay off, through the bound
                // service or a DOWNLOAD intent when not bound.
                if (playlist != null) {
                    AudioItem audioItem =
                            playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
                        if (audioCacheService == null) {
                            Intent cacheIntent =
                                    new Intent(
                                            "com.dranelix.LaguGigiMp3Offline.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                            cacheIntent.putExtra(
                                    "com.dranelix.LaguGigiMp3Offline.extra.FROM_URI",
                                    audioItem.url
                            );
                            cacheIntent.putExtra(
                                    "com.dranelix.LaguGigiMp3Offline.extra.AUTOPLAY",
                                    false
                            );
                            startService(cacheIntent);
                        }
                        else {
                            audioCacheService.downloadItem(audioItem.url);
                        }
                    }
                }
                break;
            }
            case COMMAND_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound cache service because it reads the current cache
                // state and file name.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem =
                            playlist.getItem(index);
                    if (audioItem != null) {
                        String url = audioItem.url;
                        if (audioCacheService.currentCache != null && url != null && url.length() > 0) {
                            CacheItem.Status state = audioCacheService.currentCache.getState(url);
                            // Only queued or running downloads can be cancelled.
                            if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING) {
                                // The cancel goes to FileDownloader with the url, the current time
                                // and the cache file name so the downloader can tell which entry
                                // and cache it belongs to.
                                Intent cancelIntent = new Intent(
                                        "com.dranelix.LaguGigiMp3Offline.FileDownloader.action.CANCEL",
                                        null,
                                        audioCacheService.getApplicationContext(),
                                        FileDownloader.class
                                );
                                cancelIntent.putExtra("com.dranelix.LaguGigiMp3Offline.extra.FROM_URI", url);
                                cancelIntent.putExtra(
                                        "com.dranelix.LaguGigiMp3Offline.extra.TIMESTAMP",
                                        System.currentTimeMillis()
                                );
                                cancelIntent.putExtra(
                                        "com.dranelix.LaguGigiMp3Offline.extra.AUDIO_CACHE_FILENAME",
                                        audioCacheService.currentFilename
                                );
                                audioCacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            }
            // Both commands play the selected index; the best-available variant falls through to
            // the plain play case.
            case COMMAND_PLAY_BEST_AVAILABLE:
            case COMMAND_PLAY_ITEM: {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case COMMAND_PAUSE: {
                // Pauses only when the service's playlist matches this one and the index is
                // playable; start position and auto-resume are reset before the pause is sent.
                if (audioService != null && playlist != null) {
                    boolean isClickedItemPlaying =
                            playlist.matches(audioService.getPlaylist())
                                    && playlist.isPlayable(index);
                    if (isClickedItemPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent =
                                new Intent(audioService.pauseAction(), null,
                                        this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }
            case COMMAND_STOP: {
                // Same conditions as pause, then a stop intent to the service.
                if (audioService != null && playlist != null) {
                    boolean isClickedItemPlaying =
                            playlist.matches(audioService.getPlaylist())
                                    && playlist.isPlayable(index);
                    if (isClickedItemPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent =
                                new Intent(audioService.stopAction(), null,
                                        this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }
            case COMMAND_RESET_POSITION: {
                // When the service plays this list, playback seeks to 0 and the stored progress
                // for the track's path is zeroed; otherwise only the stored progress is zeroed,
                // and only when the cache service is bound.
                if (audioService != null && playlist != null) {
                    boolean isResetItemPlaying =
                            playlist.matches(audioService.getPlaylist())
                            && playlist.isPlayable(index);
                    boolean shouldUpdateAdapter = false;
                    if (isResetItemPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(
                                    playlist.getTrackPath(index),
                                    0
                            );
                        }
                        shouldUpdateAdapter = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.updateProgress(
                                playlist.getTrackPath(index),
                                0
                        );
                        shouldUpdateAdapter = true;
                    }
                    // The rows are redrawn only if some progress was actually reset.
                    if (shouldUpdateAdapter) {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case COMMAND_DELETE_TRACK: {
                // Deletes the local copy through the bound service, or with a DELETE intent to
                // AudioCacheService when not bound.
                if (playlist != null) {
                    AudioItem audioItem =
                            playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent cacheIntent =
                                    new Intent(
                                            "com.dranelix.LaguGigiMp3Offline.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                            cacheIntent.putExtra(
                                    "com.dranelix.LaguGigiMp3Offline.extra.FROM_URI",
                                    audioItem.url
                            );
                            startService(cacheIntent);
                        }
                        else {
                            audioCacheService.deleteItem(audioItem.url);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Reached only by the handled groups; true marks the selection as consumed.
        return true;
    }

    /**
     * Initialize the activity.
     *
     * @param savedInstanceState if the activity is being re-initialized after
     * previously being shut down then this Bundle contains the data it most
     * recently supplied in onSaveInstanceState(Bundle). Note: Otherwise it is null.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        // Views are looked up right after super.onCreate, so the layout from the setContentView()
        // override must already be in place by then.
        super.onCreate(savedInstanceState);
        // Kept for onStart and onStop, which register and unregister the three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio619321_activity_title);
        // set up the audio controls
        ViewStub controlsStub =
                findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // With NO_ID as the inflated id, the inflated control bar keeps the id from its own
            // layout; if inflation yields no view the stub is hidden.
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // get references to the play and pause buttons
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton =
                findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton =
                findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton =
                findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton =
                findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // Set the view that will contain the recycler we want to create.
        recyclerView =
                findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Entries in activity_000_classes are relative to the package. For package
        // "com.dranelix.LaguGigiMp3Offline", the entry "Audio619321" matches this class; with no
        // match the index stays -1.
        if (activityIndex == -1) {
            // Find this activity among the listed activity classes.
            String[] classNames =
                    getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            int foundIndex = -1;
            // Linear scan; the first entry whose package-qualified name equals this class name
            // wins.
            for (int i = 0; i < classNames.length; i++) {
                if (className.equals(packagePrefix + classNames[i])) {
                    foundIndex = i;
                    break;
                }
            }
            activityIndex = foundIndex;
        }
        // True when the track info dialog was open or a metadata fetch was pending before
        // recreation; it selects the shorter max age for the saved playlist.
        boolean alreadyShowing = false;
        if (savedInstanceState != null) {
            // Restores the state written by onSaveInstanceState under the same keys; missing keys
            // give false, null or 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            alreadyShowing = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                alreadyShowing = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Shows the restored title text at once rather than waiting for a broadcast.
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // play selected track on service start
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // The launch intent may name a track to play once the service is connected; -1 means
            // none.
            autoPlayTrack =
                    launchIntent.getIntExtra(
                            "AutoPlayTrack",
                            -1
                    );
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the playlist manager is neither loading nor expanding, a playlist source is chosen
        // now; otherwise its result arrives later through PlaylistManagerReceiver and nothing new
        // is started.
        if (!Audio619321_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasSavedPlaylist(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The saved list is loaded with a max age of 86400000 ms (24 hours), or 0 when the
                // track info dialog was open or pending before recreation.
                loadPlaylist(
                        !showingTrackInfo && !alreadyShowing
                                ? 86400000L
                                : 0L
                );
            }
            else {
                // No saved list: the playlist is built from the four parallel bundled arrays
                // (files, titles, descriptions, types) with state BUNDLED, automatic expansion and
                // the current shuffle and repeat modes.
                Playlist.Expander expander =
                        new Playlist.Expander(this);
                expander.path = playlistPath;
                expander.state = Playlist.Expander.ExpanderState.BUNDLED;
                Resources resources = getResources();
                expander.setTracks(
                        resources.getStringArray(R.array.Audio619321_track_files),
                        resources.getStringArray(R.array.Audio619321_track_titles),
                        resources.getStringArray(R.array.Audio619321_track_descriptions),
                        resources.getStringArray(R.array.Audio619321_track_types)
                );
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.initialShuffle = getShuffleMode();
                expander.initialRepeat = getRepeatMode();
                expander.ownerClass = getClass().getName();
                playlist = expander.build();
                // The bundled list needs no broadcast, so the view is filled right away, which
                // also handles any pending autoplay.
                refreshPlaylistView();
            }
        }
        else {
            // Only on a fresh start are the flags derived from disk; a recreated activity keeps
            // the values restored above.
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.hasSavedPlaylist(this);
                playlistExpandable = needRefreshAction;
            }
            // An expansion already running shows the refresh spinner, or queues it until the menu
            // exists.
            if (Audio619321_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Apply the theme colors to the controls.
        applyToolbarColor(-1);
    }

    /**
     * A background of -1 means no swatch color, so the control bar keeps its background; the text
     * color is passed on, where -1 again selects the theme colors.
     */
    @Override protected void onToolbarSwatchReady(int background, int primaryText) {
        // set up the player color
        if (background != -1) {
            toolbarColor = background;
            LinearLayout controlsLayout =
                    findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(primaryText);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null
                );
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // Both the OK button and cancel clear the flag so the dialog is
                                // not reopened after recreation.
                                showingTrackInfo = false;
                            }
                        }
                ).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                ).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override public final void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog stops the running metadata task,
                                // forgets the pending item and drops the managed dialog; with no
                                // task running nothing is done.
                                if (metadataTask != null) {
                                    metadataTask.cancel(true);
                                    metadataTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                break;
            }
            default: {
                dialog =
                        super.onCreateDialog(dialogId);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(
                R.menu.audio_list_options_menu, menu
        );
        if (shareActionEnabled) {
            MenuItem shareItem =
                    menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem =
                    menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is shown now that the refresh item can
            // be found.
            if (progressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        // Invalid indexes or a missing playlist produce an empty menu.
        if (playlist == null || !playlist.isValidIndex(itemIndex)) {
            // No context menu can be created for invalid items.
            return;
        }
        AudioItem item = playlist.getItem(itemIndex);
        // The track info entry appears only when the item exists; otherwise a generic header is
        // used.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(
                    6,
                    itemIndex,
                    0,
                    R.string.audio_context_menu_track_info
            );
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires telephony, matching the check in setRingtone.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(
                    1,
                    itemIndex,
                    0,
                    R.string.audio_context_menu_ringtone
            );
        }
        if (notificationMenuEnabled) {
            menu.add(
                    2,
                    itemIndex,
                    0,
                    R.string.audio_context_menu_notification_sound
            );
        }
        if (alarmMenuEnabled) {
            menu.add(
                    3,
                    itemIndex,
                    0,
                    R.string.audio_context_menu_alarm_sound
            );
        }
        if (shareMenuEnabled) {
            menu.add(
                    4,
                    itemIndex,
                    0,
                    R.string.audio_context_menu_share
            );
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner in contentAdLayout is reloaded after the base class handles the delayed load.
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // This item always answers with the no_current_track toast.
                result = true;
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG
                ).show();
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat items only apply when a playlist exists; without one they fall through to
                // the base class.
                if (playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }
            case R.id.refresh: {
                result = true;
                // The scroll position is saved before the expansion replaces the list, so
                // refreshPlaylistView can restore it afterwards.
                saveListPosition();
                loadExpandedPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop: {
                result = true;
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.stopAction(), null,
                                    this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case R.id.share: {
                result = true;
                // Retrieve metadata if a track is playing.
                // Otherwise, retrieve text about the current playlist item.
                String shareText = "";
                // A track in the service supplies the text: its title unless it equals the
                // no_track text, followed by its url when it has one.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareText =
                                getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getNowPlayingText(playlist.getCurrentItem());
                }
                // Empty text falls back to the activity's name from ActivityNames.
                if (shareText.length() == 0) {
                    shareText =
                            getString(
                                    R.string.listening_to,
                                    ActivityNames.getActivityName(this, activityIndex)
                            );
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            }
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause so refreshPlaylistView can scroll back to it.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Runs on each showDialog: for dialog 2 it fills the views from the trackInfo fields, and for
     * dialog 3 it starts the metadata fetch for pendingTrackInfoItem.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView =
                        trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    titleView.setText(
                            trackInfoTitle == null
                                    || trackInfoTitle.length() <= 0 ?
                                    getString(R.string.track_has_no_title) :
                                    trackInfoTitle
                    );
                }
                View artistHeading =
                        trackInfoView.findViewById(R.id.artist_heading);
                View artistLine =
                        trackInfoView.findViewById(R.id.artist_line);
                TextView artistText =
                        trackInfoView.findViewById(R.id.artist_text);
                // Each optional field shows its heading, divider and text only when non-empty, and
                // hides all three otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading =
                        trackInfoView.findViewById(R.id.album_heading);
                View albumLine =
                        trackInfoView.findViewById(R.id.album_line);
                TextView albumText =
                        trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading =
                        trackInfoView.findViewById(R.id.year_heading);
                View yearLine =
                        trackInfoView.findViewById(R.id.year_line);
                TextView yearText =
                        trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText =
                        trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine =
                        trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText =
                        trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text is laid out;
                            // scrolling before layout would be cut short by the old content
                            // height.
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            AudioItem trackItem = pendingTrackInfoItem;
            if (trackItem != null) {
                // Handle live streaming if this represents a stream
                if (trackItem.source.isLive()) {
                    if (isNewHtml(trackItem.url)) {
                        pendingTrackInfoItem = trackItem;
                        LiveInfoCallback callback =
                                new LiveInfoCallback(this, trackItem);
                        LiveMetadataTask liveTask = new LiveMetadataTask(callback);
                        metadataTask = liveTask;
                        liveTask.execute(trackItem.url);
                    }
                    else {
                        showTrackInfo(trackItem, StreamInfo.unknown());
                    }
                }
                else {
                    // Non-live items use TrackInfoCallback; assets are read through a file
                    // descriptor and other items by url.
                    pendingTrackInfoItem = trackItem;
                    TrackInfoCallback callback =
                            new TrackInfoCallback(this, trackItem);
                    // Asset tracks are opened under the playlist folder. For example, folder
                    // "music" and url "a.mp3" give "music/a.mp3", and an empty folder gives
                    // "a.mp3". While the list is still loading after a recreation, the folder
                    // is the bundled list's.
                    if (trackItem.isAsset()) {
                        AssetMetadataTask assetTask =
                                new AssetMetadataTask(callback);
                        metadataTask = assetTask;
                        try {
                            String url = trackItem.url;
                            String folder = playlist != null ? playlist.folder : playlistPath;
                            String filePath =
                                    folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(getAssets().openFd(filePath));
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the task and pending item are cleared
                            // and an error runnable is posted instead of a dialog.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable(this, trackItem));
                            }
                        }
                    }
                    else {
                        FileMetadataTask fileTask = new FileMetadataTask(callback);
                        metadataTask = fileTask;
                        fileTask.execute(trackItem.url);
                    }
                }
            }
            else {
                // No pending item, for example after a cancel, posts the no-item runnable.
                if (handler != null) {
                    handler.post(
                            new NoItemRunnable(this)
                    );
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem =
                menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int subMenuItemID;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    subMenuItemID = R.id.shuffle_mode_off;
                }
                else {
                    subMenuItemID = R.id.shuffle_mode_on;
                }
                MenuItem subMenuItem = shuffleSubMenu.findItem(subMenuItemID);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem =
                menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int subMenuItemID = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: {
                        subMenuItemID = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        subMenuItemID = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        subMenuItemID = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem subMenuItem = repeatSubMenu.findItem(subMenuItemID);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after every result, including codes passed to the base
        // class.
        pendingRequestCode = -1;
        pendingTrackId = -1;
    }

    @Override protected void onRestart() {
        // Only expandable lists react: an EXPANDED status loads the expansion again, and a SAVED
        // one reloads the file with a 24-hour max age.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status =
                    Audio619321_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadExpandedPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with retained state; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        // Keys mirror the reads in onCreate; the scroll offset is read from the live view only
        // while the dialog is shown, and is otherwise left out so onCreate defaults it to 0.
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override public void onStart() {
        // Binds to the player and cache services, registers the three local receivers and
        // refreshes the seek bar; onStop undoes each step.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bind to audio service
        if (!serviceBound && ! bindingInProgress) {
            // The flag is set before bindService so a second onStart cannot issue another bind
            // while this one is pending.
            bindingInProgress = true;
            Intent startIntent = new Intent(
                    "com.dranelix.LaguGigiMp3Offline.audio.action.START", null, this, AudioService.class
            );
            startIntent.putExtra("com.dranelix.LaguGigiMp3Offline.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // bind to the cache service; cacheBound holds from the bind request until onStop()
        if (!cacheBound) {
            cacheBound = bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
                    cacheConnection, BIND_AUTO_CREATE);
        }
        // prepare the receiver for state changes
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.dranelix.LaguGigiMp3Offline.broadcast.STATE_CHANGED");
            filter.addAction("com.dranelix.LaguGigiMp3Offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dranelix.LaguGigiMp3Offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.dranelix.LaguGigiMp3Offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.dranelix.LaguGigiMp3Offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Each receiver listens only for its own actions on the local broadcast manager, so
            // only broadcasts sent inside this app reach it.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.dranelix.LaguGigiMp3Offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dranelix.LaguGigiMp3Offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.dranelix.LaguGigiMp3Offline.Audio619321.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dranelix.LaguGigiMp3Offline.Audio619321.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dranelix.LaguGigiMp3Offline.Audio619321.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dranelix.LaguGigiMp3Offline.Audio619321.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dranelix.LaguGigiMp3Offline.Audio619321.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // set UI element values
        updateSeekBar();
    }

    @Override public void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding, cancels
        // the sync task, unbinds both services and unregisters every receiver.
        super.onStop();
        if (playlistExpandable
                && ! Audio619321_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next onStart and updateSeekBar look them up again and
        // always set the title.
        trackTitleView = null;
        seekBar = null;
        // The spinner is collapsed and the queued request is cleared.
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Layout used by the base class for this activity.
        setContentView(R.layout.audio_main);
    }

    /**
     * Initiate playback of the clicked track.
     */
    @Override
    public final void onPlaylistItemClick(int position) {
        // Negative positions come from rows without a track and are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Show the track information dialog.
     *
     * @param itemFromTask The audio item.
     * @param streamInfo The stream info read from the broadcast, if any.
     */
    void showTrackInfo(AudioItem itemFromTask, StreamInfo streamInfo) {
        // The task and pending item are cleared at once so a new request can start even before the
        // posted update runs.
        metadataTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            final AudioItem item = itemFromTask;
            final StreamInfo info = streamInfo;
            handler.post(
                    new Runnable() {
                        @Override public final void run() {
                            // The progress dialog is removed before the info dialog is shown.
                            removeDialog(3);
                            // Unknown stream information shows only the title and no stream block.
                            if (info == null || info == StreamInfo.unknown()) {
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                            }
                            else {
                                // Known stream information appends the description to the title
                                // after a blank line, and builds the stream block as one line each
                                // for status, listeners, peak, maximum and bitrate.
                                String separator =
                                        System.getProperty("line.separator");
                                String title = item.title;
                                String description = info.getDescription();
                                if (description.length() > 0) {
                                    title += separator + separator + description;
                                }
                                trackInfoTitle = title;
                                trackInfoShoutcast =
                                        getString(
                                                info.online != 0
                                                        ? R.string.metadata_status_online
                                                        : R.string.metadata_status_offline
                                        ) + separator +
                                                getString(
                                                        R.string.metadata_current_listeners,
                                                        info.currentListeners,
                                                        info.uniqueListeners
                                                ) + separator +
                                                getString(
                                                        R.string.metadata_peak_listeners,
                                                        info.peakListeners
                                                ) + separator +
                                                getString(
                                                        R.string.metadata_max_listeners,
                                                        info.maxListeners
                                                ) + separator +
                                                getString(
                                                        R.string.metadata_bitrate,
                                                        info.bitrate
                                                );
                            }
                            // Artist, album and year are cleared on every show, and the scroll
                            // starts at the top.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                            isNewHtml(item.url);
                        }
                    }
            );
        }
    }

    /**
     * Sets the mode on both the activity's list and the service's list, persists it and shows the
     * toast when one is given; menu selections pass null and show no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // Reuse the shuffled order of this playlist if it fits the service playlist.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isOrderSet = false;
                if (playlist != null) {
                    if (playlist != null
                            && playlist.shuffledOrder != null
                            && (servicePlaylist.items == null
                                || servicePlaylist.items.size() == 0
                                || playlist.shuffledOrder.size() == servicePlaylist.items.size())) {
                        servicePlaylist.shuffledOrder = new ArrayList<>(playlist.shuffledOrder);
                        isOrderSet = true;
                    }
                }
                if (! isOrderSet) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit() writes synchronously, so getSavedShuffleMode reads the new value
                // immediately.
                editor.commit();
            }
        }
        // show toast
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shuffle on keeps the current drawable and tints it with the primary color; any other mode
     * resets the drawable and uses the dimmer secondary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode state) {
        ImageButton indicatorView =
                findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            switch (state) {
                case SHUFFLE: {
                    indicatorView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    indicatorView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    indicatorView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicatorView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    indicatorView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The mode goes to the service and the playlist, then the icon and the saved REPEAT_MODE
     * preference are updated.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // show toast
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Update the repeat icon.
     *
     * @param mode The repeat mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and ONE_TRACK are tinted with the
        // primary color, OFF with the secondary one.
        ImageView indicatorView =
                findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            switch (mode) {
                case OFF: {
                    indicatorView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    indicatorView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    indicatorView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    indicatorView.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary)
                    );
                    indicatorView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    indicatorView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
                    );
                    indicatorView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicatorView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    indicatorView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Update the seek bar to reflect the current playback position.
     */
    private void updateSeekBar() {
        // update the seekBar and currentTimeView
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When the service is not playing this list, everything resets to zero, the title
            // shows no_track, blinking stops and the rows are redrawn.
            if (audioService == null || ! isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopProgressBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // set the variable length
                    seekBar.setMax(audioService.getDuration());
                    // Set the title, but only if there's no error message.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    // set the appropriate state on the progress bar and position
                    int seekPosition = audioService.getPosition();
                    String positionText = "0:00";
                    // A position of -1 means it is unknown, and the bar and time show zero.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        positionText = TimeFormatter.format(seekPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(
                            duration != -1 ?
                                    TimeFormatter.format(duration) :
                                    "0:00"
                    );
                    // update the progress bar after one second
                    if (audioService.isPlaying()) {
                        // While playing, progressUpdater polls the position again one second
                        // later.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // set the seek bar touch listener
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public final void onProgressChanged(
                                    SeekBar seekBar, int progress, boolean fromUser
                            ) {
                                // Only user drags act: the service seeks only when it plays this
                                // list, but the time text always follows the thumb.
                                if (fromUser && audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {}

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {}
                        }
                );
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Determine whether the audio service is playing this activity's playlist.
     *
     * @return whether the service's playlist matches the current playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        // True only with a bound service, a playlist and a service playlist that matches it.
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Show the play or the pause button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing this list, and exactly one of the two buttons
        // is visible.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Ask the user to allow this app to modify system settings.
     */
    private void requestSettingsPermission(final int requestCode, final int trackId) {
        // The request is stored before the dialog opens so onActivityResult can resume it after
        // the settings screen.
        pendingRequestCode = requestCode;
        pendingTrackId = trackId;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        // OK opens the system write-settings screen for this package with request
                        // code 50; the other button and back clear the pending request.
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent launchIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                launchIntent.setData(Uri.parse("package:com.dranelix.LaguGigiMp3Offline"));
                                startActivityForResult(launchIntent, 50);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackId = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackId = -1;
                    }
            }
        );
    }

    /**
     * The same click listener serves both buttons and tells them apart by BUTTON_POSITIVE.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener
    ) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * One Toast is reused so a new message replaces the text of the current one instead of queuing
     * behind it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 takes the primary color from the toolbar theme when one is set, and leaves the current
     * color otherwise; the secondary color starts as the primary and is then derived from the
     * theme.
     */
    private void applyToolbarColor(int primaryText) {
        // Use the theme colors if none has been specified yet.
        if (primaryText == -1) {
            int toolbarThemeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                primaryText = ThemeUtils.getPrimaryIconColor(
                        ThemeUtils.getThemeFromRes(this, toolbarThemeRes));
                primaryIconColor = primaryText;
            }
        }
        else {
            primaryIconColor = primaryText;
        }
        secondaryIconColor = primaryIconColor;
        int toolbarThemeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            secondaryIconColor =
                    ThemeUtils.getSecondaryIconColor(
                            ThemeUtils.getThemeFromRes(this, toolbarThemeRes), primaryIconColor);
        }
        // Apply the colors
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }
    }

    private void setCurrentTimeText(String timeText) {
        // The view is looked up once and cached.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony for the ringtone type; then SetRingtoneService receives the item, the playlist
     * folder and the type.
     */
    private void setRingtone(int trackId, int ringtoneType) {
        // ensure that the external storage is mounted
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem trackItem =
                        playlist.isValidIndex(trackId)
                                ? playlist.getItem(trackId)
                                : null;
                if (trackItem != null) {
                    // A live stream can't be used as a ringtone.
                    if (trackItem.source.isLive()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)
                                ),
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }
                    // Devices without telephony can't have a ringtone set.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }
                    Intent serviceIntent =
                            new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra(
                            "com.dranelix.LaguGigiMp3Offline.SetRingtoneService.AUDIO_ITEM",
                            trackItem
                    );
                    serviceIntent.putExtra(
                            "com.dranelix.LaguGigiMp3Offline.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder
                    );
                    serviceIntent.putExtra(
                            "com.dranelix.LaguGigiMp3Offline.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType
                    );
                    startService(serviceIntent);
                }
                else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)
                    ),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resourceId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resourceId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resourceId = R.string.alarm_sound;
                break;
            }
            default: {
                throw
                        new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(resourceId);
    }

    private void setTotalTimeText(String timeText) {
        // The view is looked up once and cached.
        if (totalTimeView == null) {
            totalTimeView =
                    findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Set the current playlist index and start playback of that track.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem =
                adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent playIntent =
                    new Intent(audioService.playAction(), null,
                            this, audioService.getClass());
            playIntent.putExtra("com.dranelix.LaguGigiMp3Offline.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the cached title view makes the next updateSeekBar replace any shown error
            // with the new title.
            trackTitleView = null;
            // If the service is not bound, binding with the play intent lets onServiceConnected
            // refresh the bar once connected.
            if (! serviceBound) {
                bindingInProgress = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView =
                    findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Track info dialog state, saved and restored through the instance state so the dialog
     * survives recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched; it is set before dialog 3 is shown and cleared when
     * the fetch ends or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    // The task that gets the track's metadata for the track information dialog.
    MetadataTask metadataTask;
    /**
     * volatile so a value written on another thread is seen here; isNewHtml compares urls against
     * it.
     */
    volatile String lastBadHtml;

    /**
     * Start the process of expanding the file list.
     */
    private void loadExpandedPlaylist() {
        // Asks the manager to expand the bundled list: it receives an empty expander playlist with
        // path, modes and owner, the four resource array ids, the file name and
        // save-after-expanding, and answers with PLAYLIST_EXPANDED.
        Intent intent =
                new Intent(
                        "com.dranelix.LaguGigiMp3Offline.Audio619321.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio619321_PlaylistManager.class
                );
        Playlist.Expander expander =
                new Playlist.Expander(this);
        expander.path = playlistPath;
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.initialShuffle = getShuffleMode();
        expander.initialRepeat = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio619321_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(
                "com.dranelix.LaguGigiMp3Offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio619321_track_files
        );
        intent.putExtra(
                "com.dranelix.LaguGigiMp3Offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio619321_track_titles
        );
        intent.putExtra(
                "com.dranelix.LaguGigiMp3Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio619321_track_descriptions
        );
        intent.putExtra(
                "com.dranelix.LaguGigiMp3Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio619321_track_types
        );
        intent.putExtra(
                "com.dranelix.LaguGigiMp3Offline.PlaylistManager.extra.FILENAME",
                "Audio619321_playlist.json"
        );
        intent.putExtra("com.dranelix.LaguGigiMp3Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner shows until hideRefreshAction runs on the expanded or error broadcast.
        showRefreshAction();
    }

    /**
     * Initialize or reset the adapter for the recycler view.
     */
    private void refreshPlaylistView() {
        // The adapter is created once; later calls only swap its playlist.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist)
            );
        }
        else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore the playlist position.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // Automatic playback runs only if the service is stopped, or paused on another list,
            // so a paused track from this list is not restarted.
            if (autoPlayTrack >= 0) {
                boolean matches =
                        playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && ! matches)) {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is cleared after one attempt, whether or not it played; with
                // neither request pending the method returns early.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean matches =
                        playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && ! matches)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Load the saved playlist.
     *
     * @param maxAge maximum age of the saved playlist, in milliseconds.
     */
    private void loadPlaylist(long maxAge) {
        // The manager loads the file and answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent =
                new Intent(
                        "com.dranelix.LaguGigiMp3Offline.Audio619321.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio619321_PlaylistManager.class
                );
        intent.putExtra(
                "com.dranelix.LaguGigiMp3Offline.PlaylistManager.extra.FILENAME",
                "Audio619321_playlist.json"
        );
        intent.putExtra(
                "com.dranelix.LaguGigiMp3Offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge
        );
        startService(intent);
    }

    private boolean isNewHtml(String htmlSource) {
        // Null is never new; other urls are new unless equal to lastBadHtml, so url "u" with
        // lastBadHtml "u" gives false.
        if (htmlSource != null) {
            return ! htmlSource.equals(lastBadHtml);
        }
        return false;
    }

    private SharedPreferences getPrefs() {
        // Preferences file shared with anything opened under the same name in private mode; it
        // holds the shuffle and repeat modes.
        return getSharedPreferences("com.dranelix.LaguGigiMp3Offline.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The saved value wins; getSavedRepeatMode yields OFF when nothing is stored, so the
        // playlist and service are consulted only when it returns null.
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as repeat mode: saved preference, then the playlist, then the service, then
        // SEQUENTIAL.
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
        return prefs != null
                ? Playlist.RepeatMode.valueOf(
                prefs.getString(
                        "REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name()
                )
        )
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode name.
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(
                prefs.getString(
                        "PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name()
                )
        )
                : null;
    }

    private void saveListPosition() {
        // Save the list position.
        if (layoutManager != null) {
            // -1 means no row is fully visible, so 0 is saved instead; the playback state and
            // current track are saved along with it.
            int index =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString(
                                "playerState",
                                playlist.playbackState.name()
                        );
                        editor.putInt(
                                "currentTrack",
                                playlist.getCurrentIndex()
                        );
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        // get the list view and restore the position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Without a saved value the list scrolls to the first row.
            int index =
                    prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; otherwise any phone type except
        // NONE does.
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings;
        // Before Android M, WRITE_SETTINGS is granted at install, so it is treated as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * Obtain the storage permission if needed and set the track as a ringtone or similar sound.
     *
     * @param requestCode 1 for a ringtone, 2 for a notification sound or 3 for an alarm sound.
     * @param index The index of a track.
     */
    private void handlePermissionAndSet(final int requestCode, final int index) {
        // The pending request is stored first because the permission callbacks read it back.
        pendingRequestCode = requestCode;
        pendingTrackId = index;
        // If there's no permission, we need to obtain it.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, a dialog explains and requests the permission only
            // after the user confirms; declining clears the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            )) {
                // Show a dialog to explain why we need the storage permission.
                // The permission is requested when the user confirms.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(
                                                Audio619321.this,
                                                new
                                                        String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode
                                        );
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackId = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackId = -1;
                            }
                        }
                );
                return;
            }
            // The result of the request arrives in onRequestPermissionsResult().
            ActivityCompat.requestPermissions(
                    this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode
            );
            return;
        }
        // With storage permission the type is set right away and the request cleared; an unknown
        // code sets nothing.
        switch (requestCode) {
            case 1: {
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackId = -1;
    }

    private void savePlaylist() {
        Intent intent =
                new Intent(
                        "com.dranelix.LaguGigiMp3Offline.Audio619321.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio619321_PlaylistManager.class
                );
        intent.putExtra(
                "com.dranelix.LaguGigiMp3Offline.PlaylistManager.extra.FILENAME",
                "Audio619321_playlist.json"
        );
        // The manager reads the playlist from its static holder, so it is stored before the SAVE
        // intent is sent.
        Audio619321_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hand a newly loaded playlist to the audio service, keeping the service's current track.
     */
    private void mergeServicePlaylist(Playlist loadedPlaylist) {
        // Hands a newly loaded list to the service, carrying over the current track and playback
        // state when the service's list matches it.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // If the service already holds the activity's own list, no index search is done.
                boolean isSame = playlist == servicePlaylist || servicePlaylist.equals(playlist);
                if (!isSame) {
                    // A service list that does not match the loaded one is left in place, and the
                    // service is not changed.
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if it still points at the playing item;
                    // otherwise the playing item is searched in the loaded list by equality, then
                    // by url ignoring case, so "A.MP3" matches "a.mp3".
                    if (index == -1
                            || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        index = -1;
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Look for the playing item in the loaded playlist, first by item, then by url.
                            if (loadedPlaylist.items != null) {
                                int size = loadedPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(loadedPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String url = currentItem.url;
                                if (loadedPlaylist.items != null && url != null) {
                                    int size = loadedPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (url.equalsIgnoreCase(loadedPlaylist.items.get(i).url)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Invalid indexes, including -1 when nothing was found, leave the loaded
                    // list's current index as it was.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded list takes over the service's play state.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    private boolean isCachedFilePresent(String path) {
        // Checks for the entry's file at its path. It is false without a bound cache service or
        // without a path.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(path).exists();
    }

    private void showRefreshAction() {
        // Without the menu item the request is remembered, and onCreateOptionsMenu shows the
        // spinner once the item exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        // The flag is cleared even without a menu item, so a queued request is dropped.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void startProgressBlink() {
        if (progressBlinker != null) {
            // The running flag keeps a second call from posting the blink runnable twice.
            if (!progressBlinker.running) {
                progressBlinker.handler.postDelayed(progressBlinker.blinkRunnable, progressBlinker.interval);
                progressBlinker.running = true;
            }
        }
    }

    private void stopProgressBlink() {
        // Stopping needs the time view, which is made visible so a blink cannot leave it hidden.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Whether a refresh spinner request is waiting for the menu; it is kept across recreation.
     */
    private boolean progressWhenReady;

    /**
     * Reflects player broadcasts in the control bar; every broadcast is ignored unless the service
     * is playing this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Adjust the controls when the service state changes.
         *
         * @param context The Context in which the receiver is running.
         * @param intent The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! isPlayingCurrentPlaylist()) {
                return;
            }
            // If the playback state changes, adjust the buttons.
            if ("com.dranelix.LaguGigiMp3Offline.broadcast.STATE_CHANGED".equals(action)) {
                String playStateValue =
                        intent.getStringExtra("com.dranelix.LaguGigiMp3Offline.extra.STATE");
                intent.getIntExtra("com.dranelix.LaguGigiMp3Offline.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlayState name; valueOf throws if it is missing or
                // unknown.
                AudioService.PlayState playbackState = AudioService.PlayState.valueOf(playStateValue);
                RecyclerView.Adapter adapter;
                switch (playbackState) {
                    // Playing does a full seek bar refresh, which also restarts position polling.
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startProgressBlink();
                        break;
                    }
                    case Stopped: {
                        // Stopped resets the position and clears any title other than the no_track
                        // text.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopProgressBlink();
                        if (statusText != null
                                && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Preparing: {
                        // Preparing shows the upcoming title and the pause button before playback
                        // starts.
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                }
                // Rows are redrawn after every state change so each row's indicator follows the
                // service.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dranelix.LaguGigiMp3Offline.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are shown only while the seek bar reference is held.
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("com.dranelix.LaguGigiMp3Offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.dranelix.LaguGigiMp3Offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // If the player is stopped and we have an error message,
                // don't overwrite that with an empty string here.
                String titleText =
                        intent.getStringExtra("com.dranelix.LaguGigiMp3Offline.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track, except that a stopped player keeps an error
                // already shown in statusText.
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlayState.Stopped
                            && statusText != null && statusText.length() > 0
                            && ! statusText.equals(getString(R.string.no_track))) {
                        titleText = statusText;
                    }
                }
                setTrackTitle(titleText);
            }
            else if (!"com.dranelix.LaguGigiMp3Offline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dranelix.LaguGigiMp3Offline.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.dranelix.LaguGigiMp3Offline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Receive notifications from the SetRingtoneService.
         *
         * @param context The context in which the receiver is running.
         * @param intent The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dranelix.LaguGigiMp3Offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dranelix.LaguGigiMp3Offline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist manager results: loaded and expanded lists are adopted and passed to the
     * service, a missing saved list starts an expansion, and expansion errors hide the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.dranelix.LaguGigiMp3Offline.Audio619321.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced, since it compares the service's list with
                // the old one; a service without a list counts as current.
                boolean isCurrentPlaylist
                        = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().matches(playlist));
                // Modes are read before the swap and applied to the new list, so a reload keeps
                // the user's choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio619321_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service list is reconciled before the view refresh so the view and any
                    // autoplay see the merged state.
                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved again with the modes applied.
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null
                            && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlayState.Paused) {
                        startProgressBlink();
                    }
                }
            }
            else if ("com.dranelix.LaguGigiMp3Offline.Audio619321.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There's no saved playlist to use, so expand the bundled one.
                loadExpandedPlaylist();
            }
            else if ("com.dranelix.LaguGigiMp3Offline.Audio619321.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist
                        = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().matches(playlist));
                // Update the view.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio619321_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Same adoption as a loaded list, but without saving here, since the expand
                    // request already asks the manager to save.
                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            }
            else if (!"com.dranelix.LaguGigiMp3Offline.Audio619321.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dranelix.LaguGigiMp3Offline.Audio619321.PlaylistManager.broadcast.ERROR".equals(action)) {
                String extraValue =
                        intent.getStringExtra("com.dranelix.LaguGigiMp3Offline.PlaylistManager.extra.STATUS");
                if (extraValue != null) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(extraValue);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Polls the service once a second and reposts itself only while playing, so the loop ends on
     * pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override public final void run() {
            if (audioService != null && seekBar != null) {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(
                            TimeFormatter.format(seekPosition)
                    );
                }
                else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Audio619321.this.progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Reconciles the cache entries for this playlist with the files on storage and the player's
     * state in the background, and returns whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        Audio619321 activity;

        @Override protected final Object doInBackground(Object... params) {
            boolean didUpdate = false;
            // Without a playlist or a bound cache there is nothing to compare, and false is
            // returned.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return didUpdate;
            }
            String mediaState = Environment.getExternalStorageState();
            // Read-only storage still counts, since files only need to be found.
            boolean isReadable = Environment.MEDIA_MOUNTED.equals(mediaState)
                            || Environment.MEDIA_MOUNTED_READ_ONLY.equals(mediaState);
            boolean hasWifi = ConnectivityChecker.isWifiConnected();
            if (activity.audioService != null) {
                boolean isCurrentPlaylist =
                        activity.playlist.matches(activity.audioService.getPlaylist());
                // When the service is not playing this list, an empty item stands in so no row
                // counts as the current track.
                AudioItem currentItem = isCurrentPlaylist
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.createEmpty();
                int sourceCount = activity.playlist.size();
                for (int sourceIndex = 0; sourceIndex < sourceCount; sourceIndex++) {
                    // Checked for every item so that onStop's cancel(true) ends the loop early.
                    if (this.isCancelled()) {
                        break;
                    }
                    AudioItem sourceItem = activity.playlist.getItem(sourceIndex);
                    if (sourceItem != null) {
                        String url = sourceItem.url;
                        boolean isPlayingCurrentTrack = false;
                        if (currentItem != null
                                && sourceItem.url != null
                                && currentItem.url != null) {
                            // The current track is found by comparing file names ignoring case, so
                            // a remote url and a local path to the same file can match.
                            String sourceName =
                                    AudioItem.getFileName(sourceItem.url);
                            String currentName =
                                    AudioItem.getFileName(currentItem.url);
                            isPlayingCurrentTrack =
                                    sourceName.equalsIgnoreCase(currentName);
                        }
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem =
                                    activity.audioCacheService.getItem(url);
                            // A pinned entry whose file is missing, or whose storage is
                            // unreadable, is unpinned.
                            if (cacheItem.pinned) {
                                boolean isPinned =
                                        isReadable
                                                && activity.isCachedFilePresent(cacheItem.filePath);
                                if (! isPinned) {
                                    activity.audioCacheService.setItemPinned(url, false);
                                    didUpdate = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                // Pin the item if its file exists; otherwise reset its state.
                                boolean isPinned =
                                        isReadable
                                                && activity.isCachedFilePresent(cacheItem.filePath);
                                if (isPinned) {
                                    activity.audioCacheService.setItemPinned(url, true);
                                }
                                else {
                                    activity.audioCacheService.updateState(url, CacheItem.Status.NONE);
                                }
                                didUpdate = true;
                            }
                            // Download the item if there's WiFi and the item is enqueued.
                            CacheItem.Status itemState = cacheItem.state;
                            // On WiFi a queued remote, non-live entry is sent to download again.
                            if (hasWifi && itemState == CacheItem.Status.QUEUED) {
                                if (sourceItem.isRemote()
                                        && ! sourceItem.source.isLive()) {
                                    activity.audioCacheService.downloadItem(sourceItem.url);
                                }
                            }
                            else if (itemState == CacheItem.Status.PLAYING
                                    || itemState == CacheItem.Status.STREAMING) {
                                // An entry still marked PLAYING or STREAMING that is not the
                                // service's current track is marked STOPPED.
                                if (! isCurrentPlaylist || ! isPlayingCurrentTrack) {
                                    activity.audioCacheService.updateState(url, CacheItem.Status.STOPPED);
                                    didUpdate = true;
                                }
                            }
                        }
                        // The current track's entry follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if (isCurrentPlaylist && isPlayingCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                activity.audioCacheService.updateState(
                                        url,
                                        activity.audioService.isStreaming()
                                                ? CacheItem.Status.STREAMING
                                                : CacheItem.Status.PLAYING
                                );
                                didUpdate = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.updateState(url, CacheItem.Status.PAUSED);
                                didUpdate = true;
                            }
                        }
                    }
                }
            }
            else {
                // Without the audio service only the pin reconciliation runs, and continue skips
                // entries that need no change.
                int sourceCount = activity.playlist.size();
                for (int sourceIndex = 0; sourceIndex < sourceCount; sourceIndex++) {
                    if (this.isCancelled()) {
                        break;
                    }
                    AudioItem sourceItem = activity.playlist.getItem(sourceIndex);
                    if (sourceItem != null) {
                        String url = sourceItem.url;
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem =
                                    activity.audioCacheService.getItem(url);
                            if (cacheItem.pinned) {
                                boolean isPinned =
                                        isReadable
                                                && activity.isCachedFilePresent(cacheItem.filePath);

                                if (! isPinned) {
                                    activity.audioCacheService.setItemPinned(url, false);
                                }
                                else {
                                    continue;
                                }
                            }
                            else if (cacheItem.state != CacheItem.Status.DOWNLOADED) {
                                continue;
                            }
                            else {
                                // Pin the item if its file exists; otherwise reset its state.
                                boolean isPinned =
                                        isReadable
                                                && activity.isCachedFilePresent(cacheItem.filePath);
                                if (isPinned) {
                                    activity.audioCacheService.setItemPinned(url, true);
                                }
                                else {
                                    activity.audioCacheService.updateState(url, CacheItem.Status.NONE);
                                }
                            }
                            didUpdate = true;
                        }
                    }
                }
            }
            return didUpdate;
        }

        @Override protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; rows are redrawn only if an entry changed and the task was not
         * cancelled.
         */
        @Override protected final void onPostExecute(Object updateFlag) {
            if (! isCancelled()) {
                boolean doUpdate = (Boolean) updateFlag;
                if (doUpdate && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
