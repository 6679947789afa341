/*
 * Tests the track info feature reached from a row's context menu, for asset, file and live stream
 * items. Background AsyncTask work is held in a list instead of running right away. This lets each
 * test check the progress dialog (id 3), then run the work and inspect the info dialog (id 2). A
 * local HTTP server answers each request with the current page text and records the paths it was
 * asked for. This lets the tests check how a live stream's status page is parsed and when it is
 * fetched again. Rotation tests re-show the managed dialogs by hand, then check the restored
 * title, description and scroll position.
 */
package com.dranelix.LaguGigiMp3Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The expected dialog text joins its lines with the platform line separator.
     */
    private static final String NL = System.getProperty("line.separator");

    // The tasks' background work, held until the test runs it.
    private final List<Runnable> background = new ArrayList<>();
    /**
     * The server's handler threads add to this list while the test thread reads it, which is why a
     * copy-on-write list is used.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private AppHost host;
    private HttpServer server;
    /**
     * The test thread writes this field and the server thread reads it, so volatile makes the new
     * value visible to the handler.
     */
    private volatile String page;

    @Before
    public void setUp() throws Exception {
        // Every AsyncTask submitted from here on is only queued, and nothing runs until
        // runBackground() drains the list.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        host = new AppHost();
        // Port 0 lets the system pick a free port, and url() reads it back. A backlog of 0 uses
        // the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            // Each request gets a 200 response whose body is the current page text encoded as
            // UTF-8.
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void assetTrackShowsItsTitleDescriptionAndTags() throws Exception {
        // The default list's first row is a bundled asset track whose title is One.
        Audio619321 activity = host.launch().get();
        // Asset sources are keyed by their offset, as the asset's descriptor differs per opening.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = activity.getAssets().openFd("Audio619321/playlist_0/track_01.mp3");
        // The metadata is keyed by the same offset-based data source that the app's retriever will
        // open, so the retriever reports the artist Voice.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(),
                asset.getStartOffset(), asset.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Voice");
        asset.close();

        trackInfo(activity, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Before the background work runs, only the progress dialog is showing.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        runBackground();

        // Robolectric's removeDialog() forgets the dialog without dismissing it.
        assertNull(shadowOf(activity).getDialogById(3));
        Dialog info = shadowOf(activity).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("One", text(info, R.id.title_text));
        assertEquals("Voice", text(info, R.id.artist_text));
        assertEquals("A voice says one.", text(info, R.id.description_text));
        // Only fields that have a value are shown. Album, year and stream status are missing here,
        // so their views are gone.
        assertEquals(View.VISIBLE, info.findViewById(R.id.artist_heading).getVisibility());
        for (int id : new int[] {R.id.album_heading, R.id.year_line, R.id.shoutcast_text}) {
            assertEquals(View.GONE, info.findViewById(id).getVisibility());
        }
    }

    @Test
    public void liveStreamShowsSongAndStreamBlock() {
        // The comma-separated fields come back as 12 listeners, an online stream, a peak of 40, a
        // maximum of 100, 9 unique listeners and a bitrate of 128. Everything after the sixth
        // comma is the song title, with its own comma kept and the HTML entity decoded.
        page = "<html><body>12,1,40,100,9,128,Song, with comma &amp; more</body></html>";
        Audio619321 activity = launchWithLive("Radio");

        trackInfo(activity, 0);
        runBackground();

        Dialog info = shadowOf(activity).getDialogById(2);
        // The item title comes first, then a blank line, then the song title from the status page.
        assertEquals("Radio" + NL + NL + "Song, with comma & more", text(info, R.id.title_text));
        assertEquals("Stream is online" + NL + "Listeners: 12 (9 unique)" + NL + "Peak listeners: 40" + NL
                + "Maximum listeners: 100" + NL + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        // Exactly one request was made, and it went to /7.html on the stream's server rather than
        // to the stream path.
        assertEquals("[/7.html]", requests.toString());
    }

    @Test
    public void plainHtmlGivesUnknownInfoAndIsNotAskedAgain() {
        page = "<html><body><h1>Welcome</h1></body></html>";
        Audio619321 activity = launchWithLive(null);

        trackInfo(activity, 0);
        runBackground();
        Dialog info = shadowOf(activity).getDialogById(2);
        // The page has no status fields and the item has no title, so a fallback title is shown
        // and the stream block stays hidden.
        assertEquals("This track has no title", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(url(), activity.lastBadHtml);

        info.dismiss();
        // Because the url was recorded as bad, the second request queues no task, shows the info
        // dialog again and sends no new request.
        trackInfo(activity, 0);
        assertTrue(background.isEmpty());
        assertTrue(info.isShowing());
        assertEquals(1, requests.size());
    }

    @Test
    public void cancellingProgressCancelsTheTask() {
        Audio619321 activity = host.launch().get();
        trackInfo(activity, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Cancelling the progress dialog should cancel the queued task. Running it afterwards must
        // leave no dialog showing and clear the showingTrackInfo flag.
        progress.cancel();
        host.settle();
        runBackground();

        assertFalse(progress.isShowing());
        assertFalse(activity.showingTrackInfo);
    }

    /** A server that cannot be reached may be back later, so its url is not marked bad. */
    @Test
    public void unreachableServerGivesUnknownInfoButIsAskedAgain() {
        Audio619321 activity = launchWithLive("Radio");
        // With the server stopped, the connection fails and the dialog falls back to the item's
        // own title.
        server.stop(0);

        trackInfo(activity, 0);
        runBackground();
        assertEquals("Radio", text(shadowOf(activity).getDialogById(2), R.id.title_text));
        assertNull(activity.lastBadHtml);
        trackInfo(activity, 0);
        // A new task was queued for the second request, so the url will be fetched again.
        assertEquals(1, background.size());
    }

    @Test
    public void missingAssetOrItemClosesProgressAndTellsUser() {
        host.writeSavedPlaylist(new AudioItem("missing.mp3", "Missing", null, AudioItem.Source.ASSET));
        Audio619321 activity = host.launch().get();
        trackInfo(activity, 0);
        // The asset cannot be opened, so no progress dialog stays up and a toast names the track.
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals("Unable to read the track info of Missing.", ShadowToast.getTextOfLatestToast());

        // As when Android restores the progress dialog after its fetch was dropped.
        activity.showDialog(3);
        host.settle();
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals("Could not get the selected track.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationRestoresTheInfoDialogAndItsScroll() {
        StringBuilder description = new StringBuilder("Long");
        // Two hundred extra lines make the description taller than the dialog, so it can scroll to
        // 300.
        for (int i = 0; i < 200; i++) {
            description.append(NL).append("line ").append(i);
        }
        host.writeSavedPlaylist(new AudioItem("/sdcard/long.mp3", "File", description.toString(),
                AudioItem.Source.FILE));
        ActivityController<Audio619321> controller = host.launch();
        trackInfo(controller.get(), 0);
        runBackground();
        ScrollView scroll = (ScrollView) ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        scroll.scrollTo(0, 300);
        assertEquals(300, scroll.getScrollY());

        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // A configuration change destroys the activity and builds a new one. The test then checks
        // that the dialog's content and scroll position carry over.
        controller.configurationChange(landscape);
        // Robolectric keeps no managed dialogs across recreation; Android shows dialog 2 again.
        controller.get().showDialog(2);
        host.settle();

        Dialog info = shadowOf(controller.get()).getDialogById(2);
        assertEquals("File", text(info, R.id.title_text));
        assertEquals(description.toString(), text(info, R.id.description_text));
        assertEquals(300, info.findViewById(R.id.scrollview).getScrollY());
    }

    @Test
    public void rotationDuringAnAssetFetchFetchesAgainWhileTheListLoads() {
        // A single asset item is saved, so the fetch has to wait for the saved list to load on the
        // new activity.
        host.writeSavedPlaylist(new AudioItem("track_01.mp3", "One", null, AudioItem.Source.ASSET));
        ActivityController<Audio619321> controller = host.launch();
        trackInfo(controller.get(), 0);
        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        // Android shows the progress dialog again before the saved list has loaded.
        controller.get().showDialog(3);
        // Whatever tasks are queued by now run, and the rebuilt activity's info dialog must still
        // show the asset's title.
        runBackground();

        assertEquals("One", text(shadowOf(controller.get()).getDialogById(2), R.id.title_text));
    }

    private Audio619321 launchWithLive(String title) {
        // The item points at this test's server, so its status page comes from the page field.
        host.writeSavedPlaylist(new AudioItem(url(), title, null, AudioItem.Source.LIVE));
        return host.launch().get();
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** The context menu's "Track info" on the item at this index. */
    private void trackInfo(Audio619321 activity, int index) {
        // The menu item's id is the row index, and group 6 is the Track info entry of the context
        // menu.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        host.settle();
    }

    private void runBackground() {
        // Tasks run in the order they were queued. Any task queued while draining also runs before
        // the loop ends.
        while (!background.isEmpty()) {
            background.remove(0).run();
        }
        host.settle();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
