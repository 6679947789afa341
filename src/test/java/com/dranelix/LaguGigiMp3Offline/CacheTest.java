/*
 * Robolectric tests of the download cache, driven through the screen's context-menu commands,
 * through intents started to the cache service, and through AudioCacheMap directly. Each test runs
 * against a local HttpServer on a free port, a MediaPlayer shadow that records what it is asked to
 * play, and an AppHost that binds services and drains started intents. A local receiver collects
 * the cache and downloader broadcasts. After each command the test must call settle() before
 * asserting, because service intents, worker threads and AsyncTask results are only delivered
 * then.
 */
package com.dranelix.LaguGigiMp3Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * Prefix of the intent extras named here by their last word, as EXTRA + "OVERWRITE".
     */
    private static final String EXTRA = "com.dranelix.LaguGigiMp3Offline.extra.";
    /**
     * Menu group ids that command() sets to choose what onContextItemSelected does.
     */
    private static final int DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, CANCEL = 13, PLAY = 15, PAUSE = 16;
    private static final int RESET = 18, DELETE = 19;
    /**
     * 100 KiB of zero bytes: the body of every served track, so a downloaded file must be exactly
     * this long.
     */
    private static final byte[] BODY = new byte[100 * 1024];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Track names in the order the server got them; synchronized because the server adds on its
     * own thread while the test reads on its own.
     */
    private final List<String> requests = new ArrayList<>();
    /** What the players were given to play. */
    private final List<DataSource> sources = new ArrayList<>();
    /**
     * Released after slow.mp3 sends its first chunk, so the cancel test knows the download is
     * under way.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private HttpServer server;
    private AppHost host;
    private AudioCacheService cacheService;

    /** Serves a.mp3, b.mp3, ... as audio; missing.mp3 answers 404, page.mp3 is html, slow.mp3 trickles. */
    private void serve(HttpExchange exchange) throws IOException {
        // "/a.mp3" becomes "a.mp3".
        String name = exchange.getRequestURI().getPath().substring(1);
        synchronized (requests) {
            requests.add(name);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            // Only page.mp3 is labelled html, which the downloader must reject as not audio.
            exchange.getResponseHeaders().set("Content-Type", name.equals("page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            if (name.equals("missing.mp3")) {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            else if (name.equals("slow.mp3")) {
                // A length of 0 means chunked transfer; 3000 one-KiB chunks with 20 ms pauses take
                // about a minute, long enough to be cancelled midway.
                exchange.sendResponseHeaders(200, 0);
                for (int i = 0; i < 3000; i++) {
                    out.write(BODY, 0, 1024);
                    out.flush();
                    slowStarted.countDown();
                    Thread.sleep(20);
                }
            }
            else {
                exchange.sendResponseHeaders(200, BODY.length);
                out.write(BODY);
            }
        }
        catch (IOException | InterruptedException e) {
            // the client went away: a cancelled download
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        // Every source handed to a MediaPlayer is recorded and reported as 5000 ms long with no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new MediaInfo(5000, 0);
        });
        // The host comes first: it clears earlier tests' static state and owns the service
        // instances fetched from it.
        host = new AppHost();
        cacheService = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADED);
        filter.addAction(AudioCacheService.BROADCAST_DELETED);
        filter.addAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        filter.addAction("com.dranelix.LaguGigiMp3Offline.FileDownloader.broadcast.ERROR");
        // A filter must hold every category an intent carries, so the default category is listed
        // for intents that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * Each name becomes a remote item whose URL and title are built from that name; the items are
     * saved as the playlist the screen loads at launch.
     */
    private ActivityController<Audio619321> launch(String... names) {
        AudioItem[] items = new AudioItem[names.length];
        for (int i = 0; i < names.length; i++) {
            items[i] = new AudioItem(url(names[i]), names[i], null, AudioItem.Source.REMOTE);
        }
        host.writeSavedPlaylist(items);
        return host.launch();
    }

    /**
     * The item id is the playlist index and the group id the command, as a real context-menu
     * choice would carry.
     */
    private static void command(ActivityController<Audio619321> screen, int command, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(command);
        screen.get().onContextItemSelected(item);
    }

    /** Settles the host, waits for AsyncTasks begun meanwhile, and delivers what they posted. */
    private void settle() throws Exception {
        // Started intents are delivered first, because they may begin AsyncTasks.
        host.settle();
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        // The serial executor runs tasks one at a time in order, so the marker completes only
        // after every task queued before it; the wait is capped at ten seconds.
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        marker.get(10, TimeUnit.SECONDS);
        // A second pass delivers what the finished tasks posted to the main thread.
        host.settle();
    }

    /**
     * For each broadcast of the action, in order received, its error message if it has one, else
     * its source URI.
     */
    private List<String> received(String action) {
        List<String> uris = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) {
                uris.add(intent.hasExtra(AudioCacheService.EXTRA_ERROR_MESSAGE)
                        ? intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE)
                        : intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
            }
        }
        return uris;
    }

    private void goOffline() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network reads as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    private int notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    private static AudioCacheMap readCacheFile(File file) throws IOException {
        // Sized like the service's cache and with no listener, so reading a saved file has no side
        // effects.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.CACHE_SIZE, null);
        map.readFrom(file);
        return map;
    }

    /**
     * A download counts only if its entry is downloaded, pinned and cached, and its file is in the
     * cache directory at full length.
     */
    private static void assertDownloaded(AudioCacheMap cache, String url) {
        CacheItem item = cache.getCacheItem(url);
        assertEquals(CacheItem.Status.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        assertTrue(cache.isCached(url));
        assertEquals(cache.getDirectory(), new File(item.filePath).getParent());
        assertEquals(BODY.length, new File(item.filePath).length());
    }

    @Test
    public void downloadKeepsTheTrackAndSavesTheCacheWhenTheLastDownloadEnds() throws Exception {
        ActivityController<Audio619321> screen = launch("a.mp3");
        command(screen, DOWNLOAD, 0);
        settle();
        assertDownloaded(cacheService.currentCache, url("a.mp3"));
        // The service's current cache must be the very map registered under the shared file name.
        assertEquals(cacheService.currentCache, AudioCacheService.getCache("audio_cache.dat"));
        assertEquals(List.of(url("a.mp3")), received(AudioCacheService.BROADCAST_DOWNLOADED));
        assertEquals(0, notifications());
        // Reading the file back proves the cache was also written to disk.
        assertDownloaded(readCacheFile(app.getFileStreamPath("audio_cache.dat")), url("a.mp3"));
    }

    @Test
    public void downloadGoesByIntentWhenTheCacheServiceIsNotBound() throws Exception {
        // With binding refused, the screen has to reach the cache service by starting it with
        // intents.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        ActivityController<Audio619321> screen = launch("a.mp3");
        command(screen, DOWNLOAD, 0);
        settle();
        assertDownloaded(cacheService.currentCache, url("a.mp3"));
        assertEquals(0, notifications());
        // Asked again, the kept file is reported and nothing is fetched; the "Downloading"
        // notification does not stay behind. OVERWRITE fetches the track again.
        Intent again = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url("a.mp3"));
        app.startService(again);
        settle();
        assertEquals(List.of(url("a.mp3")), received(AudioCacheService.BROADCAST_ALREADY_IN_CACHE));
        assertEquals(0, notifications());
        app.startService(again.putExtra(EXTRA + "OVERWRITE", true));
        settle();
        // Two fetches in all: the first download and the overwrite; the repeat without OVERWRITE
        // fetched nothing.
        assertEquals(List.of("a.mp3", "a.mp3"), requests);
        assertDownloaded(cacheService.currentCache, url("a.mp3"));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() throws Exception {
        ActivityController<Audio619321> screen = launch("a.mp3", "b.mp3");
        command(screen, DOWNLOAD_AND_PLAY, 1);
        settle();
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        assertDownloaded(cache, url("b.mp3"));
        AudioService player = host.service(AudioService.class);
        assertEquals(url("b.mp3"), player.getCurrentItem().url);
        assertEquals(AudioService.PlayState.Playing, player.getPlaybackState());
        // The player got only the cached file's path, never the URL, so nothing was streamed.
        assertEquals(List.of(DataSource.toDataSource(cache.getFilePath(url("b.mp3")))), sources);
    }

    @Test
    public void cancelStopsARunningDownloadAndKeepsNoFile() throws Exception {
        ActivityController<Audio619321> screen = launch("slow.mp3");
        command(screen, DOWNLOAD, 0);
        // Hands the intent to the downloader without settle(), which would wait for the whole slow
        // transfer before the cancel could be sent.
        host.service(FileDownloader.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        command(screen, CANCEL, 0);
        settle();
        String url = url("slow.mp3");
        assertEquals(CacheItem.Status.CANCELLED, cacheService.currentCache.getState(url));
        assertFalse(cacheService.currentCache.isCached(url));
        // The partial file of the cancelled download is gone from the cache directory.
        assertEquals(0, new File(cacheService.currentCache.getDirectory()).list().length);
        assertEquals(0, notifications());
    }

    @Test
    public void deleteRemovesTheFileWhetherBoundOrNot() throws Exception {
        ActivityController<Audio619321> bound = launch("a.mp3", "b.mp3");
        command(bound, DOWNLOAD, 0);
        command(bound, DOWNLOAD, 1);
        settle();
        AudioCacheMap cache = cacheService.currentCache;
        File fileA = new File(cache.getFilePath(url("a.mp3")));
        File fileB = new File(cache.getFilePath(url("b.mp3")));
        command(bound, DELETE, 0);
        settle();
        // The second delete goes by intent from a newly launched screen, with no network, unlike
        // the first one, which went through the bound service.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        // A kept file is deleted offline too.
        goOffline();
        command(host.launch(), DELETE, 1);
        settle();
        for (String name : new String[] {"a.mp3", "b.mp3"}) {
            CacheItem item = cache.getCacheItem(url(name));
            // A deleted entry stays in the map, reset to READY and unpinned.
            assertEquals(CacheItem.Status.READY, item.state);
            assertFalse(item.pinned);
            assertFalse(cache.isCached(url(name)));
        }
        assertFalse(fileA.exists());
        assertFalse(fileB.exists());
        assertEquals(List.of(url("a.mp3"), url("b.mp3")), received(AudioCacheService.BROADCAST_DELETED));
    }

    @Test
    public void resetPositionSetsTheEntrysProgressToZero() throws Exception {
        ActivityController<Audio619321> screen = launch("a.mp3");
        // Read back with no settle(), so the reset must take effect at once through the bound
        // service.
        cacheService.updateProgress(url("a.mp3"), 42000);
        command(screen, RESET, 0);
        assertEquals(0, cacheService.getItem(url("a.mp3")).progress);
    }

    @Test
    public void screenCacheFileIsMergedOnceThenTheCacheIsSavedAndLoadedByANewService() throws Exception {
        // An old per-screen cache file holding one pinned, downloaded entry that points at a real
        // file outside the cache directory.
        File kept = new File(app.getFilesDir(), "old.mp3");
        try (OutputStream out = new FileOutputStream(kept)) {
            out.write(BODY);
        }
        AudioCacheMap screenCache = new AudioCacheMap(4, null);
        screenCache.setPath(url("old.mp3"), kept.getPath());
        screenCache.setItemPinned(url("old.mp3"), true);
        screenCache.updateState(url("old.mp3"), CacheItem.Status.DOWNLOADED);
        screenCache.writeTo(app.getFileStreamPath("Audio619321_cache.dat"));
        launch("a.mp3");
        settle();
        assertTrue(cacheService.currentCache.isCached(url("old.mp3")));
        assertEquals(cacheService.currentCache, AudioCacheService.getCache("audio_cache.dat"));
        // After the merge the per-screen file is deleted and marked not found, so a later launch
        // does not merge it again.
        assertFalse(app.getFileStreamPath("Audio619321_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(app, "Audio619321_cache.dat"));

        app.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class));
        settle();
        // Registers null under the shared file name, so the new service has no map for it in
        // memory.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService newService = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent load = new Intent(AudioCacheService.ACTION_LOAD_CACHE)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "audio_cache.dat");
        newService.onStartCommand(load, 0, 1);
        settle();
        // The load has ended, so the file can be loaded again.
        newService.onStartCommand(load, 0, 2);
        assertEquals(AudioCacheLoader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        settle();
        newService.switchCache("audio_cache.dat", false);
        assertTrue(newService.currentCache.isCached(url("old.mp3")));
        // The merged entry survived the save and reload and still points at the old file.
        assertEquals(kept.getPath(), newService.currentCache.getFilePath(url("old.mp3")));
    }

    @Test
    public void aChangeWhileTheCacheIsSavedIsSavedNextTime() throws Exception {
        cacheService.switchCache("audio_cache.dat", false);
        settle();
        cacheService.updateState(url("a.mp3"), CacheItem.Status.QUEUED);
        cacheService.save("audio_cache.dat");
        Robolectric.buildService(AudioCacheSaver.class).create().get()
                .onHandleIntent(shadowOf(app).getNextStartedService());
        // The pause puts the change after the save in time.
        Thread.sleep(5);
        cacheService.updateState(url("a.mp3"), CacheItem.Status.ERROR);
        settle();
        // This save runs only if something changed, and the ERROR state set after the first save
        // must count as a change.
        app.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
        settle();
        assertEquals(CacheItem.Status.ERROR, readCacheFile(app.getFileStreamPath("audio_cache.dat")).getState(url("a.mp3")));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedByTheUpdater() throws Exception {
        cacheService.switchCache("audio_cache.dat", false);
        settle();
        // Both downloads are queued for audio_cache.dat, but the cache is switched before settle()
        // lets them run.
        cacheService.downloadItem(url("a.mp3"));
        cacheService.downloadItem(url("missing.mp3"));
        cacheService.switchCache("other.dat", false);
        settle();
        // The finished download is recorded in the map and file it was queued for, not in the
        // cache now in use; missing.mp3 fails, so only a.mp3 reports a download.
        assertFalse(cacheService.currentCache.hasItem(url("a.mp3")));
        assertDownloaded(AudioCacheService.getCache("audio_cache.dat"), url("a.mp3"));
        assertDownloaded(readCacheFile(app.getFileStreamPath("audio_cache.dat")), url("a.mp3"));
        assertEquals(List.of(url("a.mp3")), received(AudioCacheService.BROADCAST_DOWNLOADED));
        assertEquals(0, notifications());
    }

    @Test
    public void syncOnBindingPinsPresentFilesResetsMissingOnesAndFollowsThePlayer() throws Exception {
        // External storage is reported mounted for the cache files this test makes.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<Audio619321> screen = launch("a.mp3", "b.mp3", "c.mp3");
        AudioCacheMap cache = cacheService.currentCache;
        // a.mp3 gets a real empty file, b.mp3 a path with no file behind it, and c.mp3 a PLAYING
        // state though nothing plays.
        File fileA = new File(cache.createFilePath(url("a.mp3")));
        fileA.getParentFile().mkdirs();
        assertTrue(fileA.createNewFile());
        cache.setPath(url("a.mp3"), fileA.getPath());
        cache.updateState(url("a.mp3"), CacheItem.Status.DOWNLOADED);
        cache.setPath(url("b.mp3"), cache.createFilePath(url("b.mp3")));
        cache.updateState(url("b.mp3"), CacheItem.Status.DOWNLOADED);
        cache.updateState(url("c.mp3"), CacheItem.Status.PLAYING);
        rebind(screen);
        assertTrue(cache.getCacheItem(url("a.mp3")).pinned);
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getState(url("a.mp3")));
        // On binding, the entry whose file is missing is reset to NONE, and the stale PLAYING
        // entry becomes STOPPED.
        assertEquals(CacheItem.Status.NONE, cache.getState(url("b.mp3")));
        assertEquals(CacheItem.Status.STOPPED, cache.getState(url("c.mp3")));
        // The playing track's entry follows the player: its cached file, a stream, then paused.
        command(screen, PLAY, 0);
        rebind(screen);
        // The player was given a.mp3's cached file.
        assertEquals(DataSource.toDataSource(fileA.getPath()), sources.get(sources.size() - 1));
        assertEquals(CacheItem.Status.PLAYING, cache.getState(url("a.mp3")));
        command(screen, PLAY, 2);
        rebind(screen);
        // c.mp3 has no file, so the player streams its URL and the entry reads STREAMING.
        assertEquals(DataSource.toDataSource(url("c.mp3")), sources.get(sources.size() - 1));
        assertEquals(CacheItem.Status.STREAMING, cache.getState(url("c.mp3")));
        command(screen, PAUSE, 2);
        rebind(screen);
        assertEquals(CacheItem.Status.PAUSED, cache.getState(url("c.mp3")));
    }

    /**
     * Lets the player carry out what the screen asked first, then stops and starts the screen,
     * which binds the cache service again and syncs the cache.
     */
    private void rebind(ActivityController<Audio619321> screen) throws Exception {
        // The first settle() lets the player carry out the command; the second delivers the work
        // of the new binding.
        settle();
        screen.pause().stop().restart().resume();
        settle();
    }

    @Test
    public void failedDownloadsEndInErrorWithoutAFileAndNothingIsQueuedOffline() throws Exception {
        ActivityController<Audio619321> screen = launch("missing.mp3", "page.mp3");
        command(screen, DOWNLOAD, 0);
        command(screen, DOWNLOAD, 1);
        settle();
        AudioCacheMap cache = cacheService.currentCache;
        for (String name : new String[] {"missing.mp3", "page.mp3"}) {
            assertEquals(CacheItem.Status.ERROR, cache.getState(url(name)));
            assertFalse(cache.isCached(url(name)));
        }
        // Neither failed download leaves a file behind.
        assertEquals(0, new File(cache.getDirectory()).list().length);
        assertEquals(List.of("The server answered 404 Not Found", "The server sent text/html, not audio"),
                received("com.dranelix.LaguGigiMp3Offline.FileDownloader.broadcast.ERROR"));

        goOffline();
        // Offline, the download command starts no service and leaves the entry's ERROR state as it
        // was.
        command(screen, DOWNLOAD, 0);
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(CacheItem.Status.ERROR, cache.getState(url("missing.mp3")));
        assertEquals(0, notifications());
    }

    @Test
    public void fullMapDropsItsLeastRecentlyUsedUnpinnedEntryAndMergingKeepsDownloads() throws Exception {
        List<String> deleted = new ArrayList<>();
        // A map that holds two entries; the listener records each removed URI with its result.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, result) -> deleted.add(uri + " " + result));
        File leftover = new File(app.getFilesDir(), "u1.mp3");
        assertTrue(leftover.createNewFile());
        map.setPath("u1", leftover.getPath());
        map.setItemPinned("u2", true);
        map.updateState("u3", CacheItem.Status.QUEUED);
        // Adding u3 to a full map evicts u1, the least recently used unpinned entry, since u2 is
        // pinned; settle() lets the removal run.
        settle();
        assertFalse(map.hasItem("u1"));
        assertTrue(map.hasItem("u2") && map.hasItem("u3"));
        assertFalse(leftover.exists());
        assertEquals(List.of("u1 true"), deleted);

        map.setPath("u2", leftover.getPath());
        map.updateState("u2", CacheItem.Status.DOWNLOADED);
        AudioCacheMap other = new AudioCacheMap(4, null);
        other.updateState("u2", CacheItem.Status.READY);
        other.updateState("u3", CacheItem.Status.DOWNLOADING);
        // Merging keeps u2 as DOWNLOADED over the other map's READY, while u3's QUEUED is replaced
        // by DOWNLOADING.
        map.mergeFrom(other);
        assertEquals(CacheItem.Status.DOWNLOADED, map.getState("u2"));
        assertEquals(CacheItem.Status.DOWNLOADING, map.getState("u3"));
    }
}
