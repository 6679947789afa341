/*
 * Drives the player screen and its AudioService together under Robolectric. Each test launches
 * Audio619321 through AppHost and acts on it with row taps, button clicks, context commands,
 * seek-bar changes, intents or audio-focus changes. It then lets the host settle and checks the
 * service's play state and playlist index alongside the screen's title, times and buttons.
 * ShadowMediaPlayer replaces the device's media framework: the provider installed before each test
 * reports every source as LENGTH long and records it, and some tests install their own provider or
 * a cache instead. Time moves only when a test idles the main looper, so track ends, error offsets
 * and blinking happen at exact millisecond points.
 */
package com.dranelix.LaguGigiMp3Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dranelix.LaguGigiMp3Offline.AudioService.PlayState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Track length in milliseconds reported for every playable source; 5000 ms shows as the total
     * 0:05, and elapsing LENGTH runs a playing track to its end.
     */
    private static final int LENGTH = 5000;
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    /** The data sources the players were given, as the device's media framework sees them. */
    private final List<DataSource> sources = new ArrayList<>();
    /**
     * The screen under test; each test assigns it from its launch before calling any helper that
     * reads views.
     */
    private Audio619321 screen;

    @Before
    public void giveMediaInfo() {
        // Any data source handed to a player is appended here in order and reported as playable
        // and LENGTH long; a test that installs its own provider stops this recording.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new MediaInfo(LENGTH, 0);
        });
    }

    /**
     * Asks the host for the service on every call instead of keeping a reference, so each
     * assertion reads whichever instance the host holds at that moment.
     */
    private AudioService service() {
        return host.service(AudioService.class);
    }

    /**
     * Settles after the click so the service and screen have handled it before the caller asserts.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private RecyclerView.ViewHolder row(int index) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // Lays the list out at 1080 by 1920 first; a RecyclerView that has never been laid out has
        // no view holders, and the lookup below would return null.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 1920);
        return recycler.findViewHolderForAdapterPosition(index);
    }

    private void tapRow(int index) {
        row(index).itemView.performClick();
        host.settle();
    }

    /**
     * Feeds a context-menu choice whose item id is the row index and whose group picks the
     * command; in these tests groups 15 and 14 lead to Playing, 16 to Paused, 17 to Stopped and 18
     * to position 0.
     */
    private void command(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.settle();
    }

    private void elapse(long millis) {
        // Advances the main looper's clock by millis and runs every task due in that span;
        // playback progress, track ends and blinking all happen only through this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Checks state and current index together, since the right state on the wrong track would pass
     * a state check alone.
     */
    private void assertPlaying(PlayState state, int index) {
        assertEquals(state, service().getPlaybackState());
        assertEquals(index, service().getPlaylist().getCurrentIndex());
    }

    /**
     * Exactly one of play and pause is VISIBLE while the other is GONE.
     */
    private void assertPauseShown(boolean shown) {
        assertEquals(shown ? View.VISIBLE : View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(shown ? View.GONE : View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void tappedRowPlaysAndTheControlsFollowIt() {
        screen = host.launch().get();
        tapRow(1);
        assertPlaying(PlayState.Playing, 1);
        assertEquals("Two", text(R.id.track_title));
        // The 5000 ms LENGTH is shown as minutes and seconds, 0:05.
        assertEquals("0:05", text(R.id.time_total));
        assertPauseShown(true);
        // After 2000 ms the time reads 0:02 and the bar, which counts milliseconds, sits near
        // 2000, so dividing by 1000 gives 2.
        elapse(2000);
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() / 1000);
        // Only the playing row gets the row_current background, so row 0 must show a different
        // colour.
        int marked = ContextCompat.getColor(screen, R.color.row_current);
        assertEquals(marked, ((ColorDrawable) row(1).itemView.getBackground()).getColor());
        assertFalse(marked == ((ColorDrawable) row(0).itemView.getBackground()).getColor());
    }

    @Test
    public void buttonsAndMenuPlayPauseResumeAndStop() {
        screen = host.launch().get();
        click(R.id.play);
        assertPlaying(PlayState.Playing, 0);
        elapse(1000);
        click(R.id.pause);
        assertPlaying(PlayState.Paused, 0);
        assertPauseShown(false);
        click(R.id.play);
        assertPlaying(PlayState.Playing, 0);
        assertEquals(1, service().getPosition() / 1000); // on from where it paused
        Toolbar toolbar = screen.findViewById(R.id.action_bar);
        // Stop is in the toolbar menu and is reached by its item id; stopping drops the track,
        // resets time and title and brings play back.
        toolbar.getMenu().performIdentifierAction(R.id.stop, 0);
        host.settle();
        assertPlaying(PlayState.Stopped, 0);
        assertFalse(service().hasTrack());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("No track", text(R.id.track_title));
        assertPauseShown(false);
    }

    @Test
    public void contextCommandsPlayPauseResetAndStop() {
        screen = host.launch().get();
        // Group 15 starts row 2; three seconds later group 16 pauses it, and group 18 brings the
        // position back to 0 while it stays paused.
        command(15, 2);
        assertPlaying(PlayState.Playing, 2);
        elapse(3000);
        command(16, 2);
        assertPlaying(PlayState.Paused, 2);
        command(18, 2);
        assertEquals(0, service().getPosition());
        assertEquals("0:00", text(R.id.time_current));
        // Group 14 plays again from there, and group 17 then stops while the index stays 2.
        command(14, 2);
        assertPlaying(PlayState.Playing, 2);
        command(17, 2);
        assertPlaying(PlayState.Stopped, 2);
    }

    @Test
    public void prevAndNextFollowPlayOrderAndOnlyMoveAnotherList() {
        screen = host.launch().get();
        tapRow(0);
        click(R.id.next);
        assertPlaying(PlayState.Playing, 1);
        assertEquals("Two", text(R.id.track_title));
        click(R.id.prev);
        assertPlaying(PlayState.Playing, 0);
        // With shuffle on, next and prev walk shuffledOrder, read after the click; the expected
        // track follows track 0 in that order and wraps over three tracks: with order [1, 2, 0],
        // indexOf(0) is 2 and (2 + 1) % 3 is 0, so next plays track 1.
        click(R.id.indicator_shuffle);
        List<Integer> order = service().getPlaylist().shuffledOrder;
        click(R.id.next);
        assertPlaying(PlayState.Playing, order.get((order.indexOf(0) + 1) % 3));
        click(R.id.prev);
        assertPlaying(PlayState.Playing, 0);

        // Another screen's list takes the service over: this screen's buttons move its own list.
        Playlist mine = service().getPlaylist();
        // A second list with its own id, handed to the service, represents another screen taking
        // the service over.
        Playlist other = new Playlist();
        other.id = "other";
        service().setPlaylist(other);
        // Next still advances this screen's list, but the service keeps the other list, its
        // current item remains item 0 of the old list, and the old list is marked Stopped.
        click(R.id.next);
        assertEquals(order.get((order.indexOf(0) + 1) % 3).intValue(), mine.getCurrentIndex());
        assertSame(other, service().getPlaylist());
        assertSame(mine.getItem(0), service().getCurrentItem());
        assertEquals(PlayState.Stopped, mine.playbackState);
    }

    @Test
    public void draggingTheBarSeeks() {
        screen = host.launch().get();
        tapRow(0);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // Calls the bar's listener directly with fromUser true, as a drag would; the service seeks
        // to 3000 ms, the time reads 0:03 and the bar keeps 3000.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        host.settle();
        assertEquals(3000, service().getPosition());
        assertEquals("0:03", text(R.id.time_current));
        assertEquals(3000, bar.getProgress());
    }

    @Test
    public void trackEndFollowsRepeatAndShuffle() {
        screen = host.launch().get();
        // With the default modes the last row, 2, stops at its end and stays on index 2.
        tapRow(2);
        elapse(LENGTH);
        assertPlaying(PlayState.Stopped, 2);
        // One repeat click repeats a single track: row 1 restarts at position 0 instead of moving
        // on.
        click(R.id.indicator_repeat);
        tapRow(1);
        elapse(LENGTH);
        assertPlaying(PlayState.Playing, 1);
        assertEquals(0, service().getPosition() / 1000); // again from its start
        // A second click changes the mode again, so the end of row 2 now wraps round to row 0.
        click(R.id.indicator_repeat);
        tapRow(2);
        elapse(LENGTH);
        assertPlaying(PlayState.Playing, 0);
        // With shuffle on as well, the track after track 0 in shuffledOrder follows when track 0
        // ends.
        click(R.id.indicator_shuffle);
        List<Integer> order = service().getPlaylist().shuffledOrder;
        elapse(LENGTH);
        assertPlaying(PlayState.Playing, order.get((order.indexOf(0) + 1) % 3));
    }

    @Test
    public void unplayableTracksEndInAnErrorShownInTheTitle() {
        String url = "http://127.0.0.1/broken.mp3";
        MediaInfo broken = new MediaInfo(LENGTH, 0);
        // This source plays normally until 1000 ms in, then reports MEDIA_ERROR_UNKNOWN with extra
        // MEDIA_ERROR_IO.
        broken.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        // Replaces the recording provider from giveMediaInfo; every other source still gets a
        // normal LENGTH-long info.
        ShadowMediaPlayer.setMediaInfoProvider(
                source -> source.equals(DataSource.toDataSource(url)) ? broken : new MediaInfo(LENGTH, 0));
        host.writeSavedPlaylist(new AudioItem("missing.mp3", "Missing", null, AudioItem.Source.ASSET),
                new AudioItem(url, "Broken", null, AudioItem.Source.REMOTE));
        screen = host.launch().get();
        // The asset track fails at once: Stopped on index 0, the failure shown in the title and
        // play shown.
        tapRow(0);
        assertPlaying(PlayState.Stopped, 0);
        assertEquals("Unable to play Missing", text(R.id.track_title));
        assertPauseShown(false);

        // The remote track starts and streams; only the error scheduled 1000 ms in stops it.
        tapRow(1);
        assertPlaying(PlayState.Playing, 1);
        assertTrue(service().isStreaming());
        elapse(1000);
        assertPlaying(PlayState.Stopped, 1);
        assertEquals("Unable to play Broken", text(R.id.track_title));
    }

    @Test
    public void autoPlayTrackBlinkWhilePausedAndAdoptionByANewScreen() {
        // The AutoPlayTrack extra starts track 2 as the screen opens, with no tap.
        ActivityController<Audio619321> first =
                host.launch(new Intent(app, Audio619321.class).putExtra("AutoPlayTrack", 2));
        screen = first.get();
        assertPlaying(PlayState.Playing, 2);
        assertEquals("Tone", text(R.id.track_title));
        click(R.id.pause);
        // While paused, the current time blinks: hidden after 500 ms and shown again after another
        // 500.
        View time = screen.findViewById(R.id.time_current);
        elapse(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        elapse(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        // After the first screen is fully destroyed, a new launch must use the service's list as
        // its adapter data, with the same item objects, and show the paused track with the time
        // still blinking.
        first.pause().stop().destroy();
        screen = host.launch().get();
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        assertSame(service().getPlaylist().getItem(2), ((PlaylistAdapter) recycler.getAdapter()).getItem(2));
        assertEquals("Tone", text(R.id.track_title));
        assertPauseShown(false);
        elapse(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    }

    /** The download-and-play intent names a list the service lacks: it loads it, then plays. */
    @Test
    public void playForAListNotHeldLoadsItFirst() throws Exception {
        // A saved list of two whose id goes into the play intent while the service does not hold
        // it.
        Playlist saved = host.writeSavedPlaylist(
                new AudioItem("track_03.mp3", "Tone", null, AudioItem.Source.ASSET),
                new AudioItem("track_01.mp3", "One", null, AudioItem.Source.ASSET));
        Intent load = Audio619321_PlaylistManager.createLoadIntent(app, "Audio619321_playlist.json");
        // Asks for index 1 of the named list and carries a PendingIntent the service can fire to
        // load that list.
        Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, saved.id)
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1, load, 0));
        // Sent the way the system delivers a PendingIntent; after settling, the service holds the
        // saved list's id and plays its item 1, One.
        PendingIntent.getService(app, 2, play, 0).send();
        host.settle();
        assertEquals(saved.id, service().getPlaylist().id);
        assertPlaying(PlayState.Playing, 1);
        assertEquals("One", service().getTitle());
    }

    /** A new version of the playing list, handed over from the manager's worker, keeps its track. */
    @Test
    public void expandedListReplacesTheHeldOneOnItsTrack() throws Exception {
        screen = host.launch().get();
        tapRow(2);
        // Same id as the playing list, but the current item now sits at index 1, behind a new
        // first item.
        Playlist expanded = new Playlist();
        expanded.id = service().getPlaylist().id;
        expanded.items.add(new AudioItem("track_01.mp3", "New", null, AudioItem.Source.ASSET));
        expanded.items.add(service().getCurrentItem());
        // Hands the list over from a thread other than main; join waits for the call, then idling
        // the main looper runs any work it posted there.
        Thread worker = new Thread(() -> AudioService.processPlaylistData(expanded));
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        // The service takes the new object, follows its track to index 1 and keeps playing, and
        // the new list records Playing.
        assertSame(expanded, service().getPlaylist());
        assertPlaying(PlayState.Playing, 1);
        assertEquals(PlayState.Playing, expanded.playbackState);
    }

    /** A passing loss of audio focus pauses and resumes; a pause by the user stays. */
    @Test
    public void focusLossPausesAndOnlyAnUnattendedPauseResumes() {
        screen = host.launch().get();
        tapRow(0);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Takes the listener from the last focus request the service made.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertPlaying(PlayState.Paused, 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertPlaying(PlayState.Playing, 0);
        // A pause by group 16 during the transient loss is not undone when focus comes back.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        command(16, 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertPlaying(PlayState.Paused, 0);
    }

    /** A downloaded remote track plays from its cached file; one not in the cache streams. */
    @Test
    public void remoteTrackPlaysFromTheDownloadCache() throws Exception {
        String cachedUrl = "http://127.0.0.1/cached.mp3";
        // An empty file in private storage; createNewFile returns false if it already exists,
        // which the assert catches.
        File file = new File(app.getFilesDir(), "cached.mp3");
        assertTrue(file.createNewFile());
        // Registers a cache map under this file name in which only cachedUrl counts as cached,
        // mapped to the file above.
        AudioCacheService.registerCache("audio_cache.dat", new AudioCacheMap(4, null) {
            @Override
            public boolean isCached(String key) {
                return cachedUrl.equals(key);
            }

            @Override
            public String getFilePath(String key) {
                return isCached(key) ? file.getPath() : null;
            }
        });
        host.writeSavedPlaylist(new AudioItem(cachedUrl, "Cached", null, AudioItem.Source.REMOTE),
                new AudioItem("http://127.0.0.1/other.mp3", "Other", null, AudioItem.Source.REMOTE));
        try {
            screen = host.launch().get();
            tapRow(0);
            assertFalse(service().isStreaming());
            // The last recorded source shows what the player opened: the local file for the cached
            // track and the URL itself for the other.
            assertEquals(DataSource.toDataSource(file.getPath()), sources.get(sources.size() - 1));
            tapRow(1);
            assertTrue(service().isStreaming());
            assertEquals(DataSource.toDataSource("http://127.0.0.1/other.mp3"), sources.get(sources.size() - 1));
        }
        finally {
            // Clears the registration even when an assert fails, so later tests start without this
            // cache.
            AudioCacheService.registerCache("audio_cache.dat", null);
        }
    }
}
