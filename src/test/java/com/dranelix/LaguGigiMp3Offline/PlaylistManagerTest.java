/*
 * Exercises the playlist manager service through its intents and local broadcasts. run() starts
 * one action with a file name and the resource ids of the bundled track arrays, settles, and
 * reduces the first broadcast to "<broadcast>/<status>". Load, expand, save and cancel are checked
 * against a saved file that is fresh, missing, stale or broken, and against a current playlist
 * that is present or absent. Other tests drive Audio619321 through its lifecycle to see the screen
 * save on stop, reload on restart, refresh on demand, rebuild the list when the file is gone, and
 * restore a saved list with its shuffle, repeat and position.
 */
package com.dranelix.LaguGigiMp3Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions and broadcasts are this prefix plus "action." or "broadcast." and a name, for
     * example PREFIX + "broadcast.ERROR"; extras use the separate EXTRA prefix.
     */
    private static final String PREFIX = "com.dranelix.LaguGigiMp3Offline.Audio619321.PlaylistManager.";
    private static final String EXTRA = "com.dranelix.LaguGigiMp3Offline.PlaylistManager.extra.";
    /**
     * The saved playlist file in app-private storage, which host.writeSavedPlaylist writes and
     * LOAD reads.
     */
    private static final String FILE = "Audio619321_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    /**
     * Every broadcast received since run() last cleared it, in arrival order.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // An IntentFilter rejects any intent category it does not list, so the default category is
        // added to let broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Runs one manager action; returns "<broadcast>/<status>" of its first broadcast. */
    private String run(String action, String filename) {
        Intent intent = new Intent(PREFIX + "action." + action, null, app, Audio619321_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", filename);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio619321_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio619321_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio619321_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio619321_track_types);
        // Cleared before starting, so index 0 below is this run's first broadcast; if none
        // arrived, get(0) throws and the test fails.
        broadcasts.clear();
        app.startService(intent);
        host.settle();
        Intent last = broadcasts.get(0);
        // Strips the prefix from the action; a missing STATUS extra prints as null, so a success
        // reads PLAYLIST_LOADED/null and a stale file reads PLAYLIST_NOT_LOADED/STALE.
        return last.getAction().substring((PREFIX + "broadcast.").length()) + "/"
                + last.getStringExtra(EXTRA + "STATUS");
    }

    private void writeFile(String text) throws Exception {
        // MODE_PRIVATE replaces the file's whole content, so the text written here is all the
        // manager will read.
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void loadTellsFreshMissingStaleAndBrokenFilesApart() throws Exception {
        host.writeSavedPlaylist(new AudioItem("a.mp3", "A", "first", AudioItem.Source.ASSET));
        // A freshly written file loads, becomes the current playlist and leaves status FRESH.
        assertEquals("PLAYLIST_LOADED/null", run("LOAD", FILE));
        assertEquals("A", Audio619321_PlaylistManager.getCurrentPlaylist().getItem(0).title);
        assertEquals(PlaylistStatus.FRESH, Audio619321_PlaylistManager.readStatus(app));

        // A name with no file behind it is not loaded, with status NOT_FOUND.
        assertEquals("PLAYLIST_NOT_LOADED/NOT_FOUND", run("LOAD", "other.json"));

        JSONObject json = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(FILE).toPath()),
                StandardCharsets.UTF_8));
        // Rewrites the same JSON with a timestamp two days old, 2 × 86,400,000 ms, which the
        // manager refuses as STALE.
        writeFile(json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L).toString());
        assertEquals("PLAYLIST_NOT_LOADED/STALE", run("LOAD", FILE));

        // Truncated JSON gives ERROR_LOADING on the NOT_LOADED broadcast, while an empty file name
        // gives the ERROR broadcast instead.
        writeFile("{\"items\": [");
        assertEquals("PLAYLIST_NOT_LOADED/ERROR_LOADING", run("LOAD", FILE));
        assertEquals("ERROR/ERROR_LOADING", run("LOAD", ""));
    }

    @Test
    public void screenExpandsTheBundledListWhenTheSavedOneIsGone() {
        host.writeSavedPlaylist(new AudioItem("a.mp3", "A", null, AudioItem.Source.ASSET));
        // The file is deleted after setup() but before settling, so the pending work finds no
        // saved file; the screen then shows three tracks, the refresh item is not expanded, and
        // the file is written again with status SAVED.
        ActivityController<Audio619321> controller = Robolectric.buildActivity(Audio619321.class).setup();
        assertTrue(app.getFileStreamPath(FILE).delete());
        host.settle();
        RecyclerView recycler = controller.get().findViewById(R.id.recycler);
        assertEquals(3, recycler.getAdapter().getItemCount());
        assertFalse(ScreenTest.menu(controller.get()).findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio619321_PlaylistManager.readStatus(app));
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void expandAndSaveReportTheirErrors() {
        // With no current playlist, expand and save each fail with their own status.
        assertEquals("ERROR/ERROR_EXPANDING", run("EXPAND", FILE));
        assertEquals("ERROR/ERROR_SAVING", run("SAVE", FILE));

        // A template built from the bundled folder path expands with no file name, fills in titles
        // such as Tone for item 2, keeps the path as folder and writes no file.
        Playlist.Expander template = new Playlist.Expander(app);
        template.path = "Audio619321/playlist_0";
        Audio619321_PlaylistManager.setCurrentPlaylist(template.build());
        assertEquals("PLAYLIST_EXPANDED/null", run("EXPAND", ""));
        Playlist expanded = Audio619321_PlaylistManager.getCurrentPlaylist();
        assertEquals("Tone", expanded.getItem(2).title);
        assertEquals("Audio619321/playlist_0", expanded.folder);
        assertFalse(app.getFileStreamPath(FILE).exists());

        // Saving does need a name: an empty one fails, while FILE succeeds and leaves a saved
        // playlist that a new screen can see.
        assertEquals("ERROR/ERROR_SAVING", run("SAVE", ""));
        assertEquals("PLAYLIST_SAVED/null", run("SAVE", FILE));
        assertTrue(Playlist.hasSavedPlaylist(Robolectric.buildActivity(Audio619321.class).get()));
    }

    @Test
    public void cancelEndsLoadingAndExpanding() {
        host.writeSavedPlaylist(new AudioItem("a.mp3", "A", null, AudioItem.Source.ASSET));
        // One CANCEL before any work makes both the following load and the following expand end as
        // cancelled.
        app.startService(new Intent(PREFIX + "action.CANCEL", null, app, Audio619321_PlaylistManager.class));
        host.settle();
        assertEquals("ERROR/CANCELLED_LOADING", run("LOAD", FILE));
        Audio619321_PlaylistManager.setCurrentPlaylist(new Playlist.Expander(app).build());
        assertEquals("ERROR/CANCELLED_EXPANDING", run("EXPAND", FILE));
    }

    @Test
    public void screenSavesOnStopReloadsOnRestartAndRefreshes() {
        host.writeSavedPlaylist(new AudioItem("a.mp3", "A", null, AudioItem.Source.ASSET));
        // Dates the file at 0 so a save on stop shows up as a later modification time.
        app.getFileStreamPath(FILE).setLastModified(0);
        ActivityController<Audio619321> controller = host.launch();
        Audio619321 activity = controller.get();
        assertTrue(ScreenTest.menu(activity).findItem(R.id.refresh).isVisible());

        controller.pause().stop();
        host.settle();
        assertTrue(app.getFileStreamPath(FILE).lastModified() > 0);
        assertEquals(PlaylistStatus.SAVED, Audio619321_PlaylistManager.readStatus(app));

        // Coming back starts a LOAD of the manager; this is checked before settling, while the
        // intent is still queued.
        controller.restart().start().resume();
        Intent reload = shadowOf(app).peekNextStartedService();
        assertEquals(PREFIX + "action.LOAD", reload.getAction());
        host.settle();
        assertEquals(PlaylistStatus.SAVED, Audio619321_PlaylistManager.readStatus(app));

        // Refresh expands the menu item's action view while it works and collapses it once
        // settled, leaving three tracks.
        ScreenTest.select(activity, R.id.refresh);
        assertTrue(ScreenTest.menu(activity).findItem(R.id.refresh).isActionViewExpanded());
        host.settle();
        assertFalse(ScreenTest.menu(activity).findItem(R.id.refresh).isActionViewExpanded());
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        assertEquals(3, recycler.getAdapter().getItemCount());
    }

    @Test
    public void savedListSurvivesTheApp() {
        host.writeSavedPlaylist(new AudioItem("a.mp3", "A", null, AudioItem.Source.ASSET),
                new AudioItem("/sdcard/b.mp3", "B", null, AudioItem.Source.FILE),
                new AudioItem("http://localhost/c", "C", null, AudioItem.Source.LIVE));
        ActivityController<Audio619321> controller = host.launch();
        Audio619321 activity = controller.get();
        // Shuffle on, repeat clicked once (ONE_TRACK, as asserted below) and row 2 tapped, so each
        // restored field has a value to compare.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        activity.findViewById(R.id.indicator_repeat).performClick();
        ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(2)
                .itemView.performClick();
        // Destroying the screen leaves its state as the manager's current playlist, kept as saved.
        controller.pause().stop().destroy();
        host.settle();
        Playlist saved = Audio619321_PlaylistManager.getCurrentPlaylist();

        // Clearing the current playlist makes the next launch read it back from the file rather
        // than reuse the object.
        Audio619321_PlaylistManager.setCurrentPlaylist(null);
        host.launch();
        Playlist loaded = Audio619321_PlaylistManager.getCurrentPlaylist();
        assertEquals(saved.items, loaded.items);
        assertEquals(saved.shuffledOrder, loaded.shuffledOrder);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(AudioItem.Source.LIVE, loaded.getItem(2).source);
    }
}
