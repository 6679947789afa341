/*
 * Tests setting a playlist track as the device's ringtone, notification or alarm sound from a
 * row's context menu. A ContentProvider registered under the MediaStore authority takes the system
 * media store's place and keeps inserted rows. A local receiver collects the SetRingtoneService
 * broadcasts, so each test can check the copied file, its row, the default-sound setting and the
 * outcome broadcast. The tests cover the write-settings and storage permission flows with their
 * confirm dialogs, the screen's own refusals shown as toasts, and copying from an asset, a local
 * file and an HTTP server.
 */
package com.dranelix.LaguGigiMp3Offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * KIND_COLUMNS, TYPES and DIRS are parallel by kind k: 0 ringtone, 1 notification, 2 alarm;
     * the context-menu group for kind k is k + 1.
     */
    private static final String[] KIND_COLUMNS = {
            MediaStore.Audio.AudioColumns.IS_RINGTONE,
            MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
            MediaStore.Audio.AudioColumns.IS_ALARM};
    private static final int[] TYPES = {
            RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    private static final String[] DIRS = {
            Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private MediaStoreStandIn media;
    private AppHost host;

    /** The system's media store: keeps rows, knows them as audio. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Inserted rows in order, each holding its assigned _id; tests read the last one as the
         * newest.
         */
        final List<ContentValues> rows = new ArrayList<>();
        /**
         * Last id handed out; it is pre-incremented, so the first row gets 1.
         */
        private long nextId;

        @Override public boolean onCreate() {
            return true;
        }

        @Override public String getType(Uri uri) {
            return "audio/mpeg";
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            // Writes the id into the caller's values and keeps that same object, then returns the
            // given URI with the id appended.
            values.put("_id", ++nextId);
            rows.add(values);
            return ContentUris.withAppendedId(uri, nextId);
        }

        @Override public int delete(Uri uri, String where, String[] args) {
            int before = rows.size();
            // Matches on the file path only: the first selection argument is compared with each
            // row's DATA, the where text is ignored, and the count of removed rows is returned.
            rows.removeIf(row -> args[0].equals(row.getAsString(MediaStore.MediaColumns.DATA)));
            return before - rows.size();
        }

        /**
         * Queries find nothing and updates change nothing.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        host = new AppHost();
        // Created under MediaStore.AUTHORITY so the app's resolver calls for media URIs reach this
        // provider.
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        media = Robolectric.buildContentProvider(MediaStoreStandIn.class).create(info).get();
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        // Listed because an IntentFilter rejects any intent category it does not name.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        // Defaults are storage permission granted and storage mounted; tests that check refusals
        // change these first.
        shadowOf(app).grantPermissions(STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** A row's context menu entry of this group (1 ringtone, 2 notification, 3 alarm), or null. */
    private static MenuItem entry(Audio619321 activity, int row, int group) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Laid out so the rows exist as children; with no scrolling, getChildAt(row) then matches
        // the adapter position.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 1920);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Builds the row's context menu as a long press would, then returns the first item in the
        // group.
        recycler.getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Checks the message of the confirm dialog now showing and presses one of its buttons. */
    private static void confirm(String message, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        // Runs what the button posted on the main looper before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user's switch on the system's "modify system settings" screen. */
    private void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED stands for the switch turned off.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Checks the first track is the default of kind k: copied file, MediaStore row, setting. */
    private void assertSet(int k) throws IOException {
        // The newest row is the one the last set made.
        ContentValues row = media.rows.get(media.rows.size() - 1);
        File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Environment.getExternalStoragePublicDirectory(DIRS[k]), file.getParentFile());
        // Compares the length with the bundled asset of the same name in playlist_0 to show the
        // whole file was copied.
        try (AssetFileDescriptor asset = app.getAssets().openFd("Audio619321/playlist_0/" + file.getName())) {
            assertEquals(asset.getLength(), file.length());
        }
        assertTrue(row.getAsBoolean(KIND_COLUMNS[k]));
        // The system default for the kind must be the row's content URI in the external audio
        // collection.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                row.getAsLong("_id")), RingtoneManager.getActualDefaultRingtoneUri(app, TYPES[k]));
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, broadcasts.get(broadcasts.size() - 1));
    }

    @Test
    public void eachChoiceMakesTheTrackThatKindsDefault() throws IOException {
        Audio619321 activity = host.launch().get();
        for (int k = 0; k < 3; k++) {
            // Group k + 1 sets kind k for row 0, and each pass checks that kind.
            activity.onContextItemSelected(entry(activity, 0, k + 1));
            host.settle();
            assertSet(k);
        }
        // Setting it again replaces its MediaStore row instead of adding a second one.
        activity.onContextItemSelected(entry(activity, 0, 3));
        host.settle();
        assertSet(2);
        // Four sets made four inserts; a count of 3 means the second alarm set's delete by path
        // removed the first alarm row.
        assertEquals(3, media.rows.size());
    }

    @Test
    public void writeSettingsAskedFirstOkOpensItsScreenCancelDropsTheRequest() throws IOException {
        allowWriteSettings(false);
        Audio619321 activity = host.launch().get();
        activity.onContextItemSelected(entry(activity, 0, 2));
        // With the write-settings switch off, choosing notification shows this request first; OK
        // opens the system screen for a result with request code 50.
        confirm(activity.getString(R.string.write_settings_permission_request), AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, started.intent.getAction());
        assertEquals(50, started.requestCode);
        // With the switch now on, coming back with result code 0 still completes the notification
        // set.
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(started.intent, 0, null);
        host.settle();
        assertSet(1);

        allowWriteSettings(false);
        activity.onContextItemSelected(entry(activity, 0, 3));
        // Cancel drops the pending alarm set: even with the switch on and a result for request 50
        // arriving, no alarm default is written.
        confirm(activity.getString(R.string.write_settings_permission_request), AlertDialog.BUTTON_NEGATIVE);
        allowWriteSettings(true);
        activity.onActivityResult(50, 0, null);
        host.settle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void storagePermissionRequestedWithRationaleGrantSetsDenialDoesNot() throws IOException {
        // Storage permission denied with a rationale due: the confirm dialog comes first, and OK
        // requests the permission with code 3, the alarm group.
        shadowOf(app).denyPermissions(STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        Audio619321 activity = host.launch().get();
        activity.onContextItemSelected(entry(activity, 0, 3));
        confirm(activity.getString(R.string.file_save_permission_request), AlertDialog.BUTTON_POSITIVE);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(STORAGE);
        // The permission result is delivered by hand after granting, as the system would.
        activity.onRequestPermissionsResult(3, new String[] {STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertSet(2);

        shadowOf(app).denyPermissions(STORAGE);
        // Without a rationale the permission is requested at once, here with code 2 for the
        // notification group, and a denial leaves no notification default.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        activity.onContextItemSelected(entry(activity, 0, 2));
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(2, new String[] {STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        host.settle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void screenChecksRefuseWithToasts() {
        // Row 0 is a live stream and row 1 an asset.
        host.writeSavedPlaylist(new AudioItem("http://127.0.0.1/live", "Live", null, AudioItem.Source.LIVE),
                new AudioItem("track_01.mp3", "One", null, AudioItem.Source.ASSET));
        // Unmounted storage refuses the alarm for the asset row with a toast naming the sound
        // kind.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Audio619321 activity = host.launch().get();
        activity.onContextItemSelected(entry(activity, 1, 3));
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With storage back, the live stream is refused, here for notification.
        activity.onContextItemSelected(entry(activity, 0, 2));
        assertEquals(activity.getString(R.string.unable_to_set_live_stream,
                activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());

        // A device with no phone gets no ringtone entry in a newly built menu.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(entry(activity, 1, 1));
        // A menu built while the device still had telephony.
        RoboMenuItem ringtone = new RoboMenuItem(1);
        ringtone.setGroupId(1);
        activity.onContextItemSelected(ringtone);
        // Such an outdated choice is still refused with a toast.
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi),
                ShadowToast.getTextOfLatestToast());
        host.settle();
        // No broadcast of either kind arrived for any of these refusals.
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void fileTrackIsCopiedFromItsPathOneThatCannotBeEndsInError() throws IOException {
        // Three known bytes in private storage; row 0 names a path beside it that does not exist.
        File own = new File(app.getFilesDir(), "own.mp3");
        Files.write(own.toPath(), new byte[] {1, 2, 3});
        host.writeSavedPlaylist(new AudioItem(own.getPath() + ".gone", "Gone", null, AudioItem.Source.FILE),
                new AudioItem(own.getPath(), "Own", null, AudioItem.Source.FILE));
        Audio619321 activity = host.launch().get();
        // The missing file produces only an error broadcast and no MediaStore row.
        activity.onContextItemSelected(entry(activity, 0, 2));
        host.settle();
        assertEquals(Arrays.asList(SetRingtoneService.BROADCAST_ERROR), broadcasts);
        assertTrue(media.rows.isEmpty());
        // The real file is copied byte for byte into the alarms folder under its own name, and the
        // second broadcast reports success.
        activity.onContextItemSelected(entry(activity, 1, 3));
        host.settle();
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(
                new File(Environment.getExternalStoragePublicDirectory(DIRS[2]), "own.mp3").toPath()));
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, broadcasts.get(1));
    }

    @Test
    public void remoteTrackIsCopiedFromItsServer() throws IOException {
        byte[] served = {4, 5, 6, 7};
        // Port 0 lets the system pick a free port, which is read back for the track URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers with the four bytes as audio/mpeg and a matching Content-Length.
        server.createContext("/remote.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, served.length);
            exchange.getResponseBody().write(served);
            exchange.close();
        });
        server.start();
        try {
            host.writeSavedPlaylist(new AudioItem("http://127.0.0.1:" + server.getAddress().getPort()
                    + "/remote.mp3", "Remote", null, AudioItem.Source.REMOTE));
            Audio619321 activity = host.launch().get();
            activity.onContextItemSelected(entry(activity, 0, 3));
            host.settle();
        }
        finally {
            // Stopped in finally so a failing launch cannot leave the server running; the checks
            // after it only read what was already copied.
            server.stop(0);
        }
        ContentValues row = media.rows.get(0);
        File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        // The copy lands in the alarms folder, named after the URL's last path segment.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(DIRS[2]), "remote.mp3"), file);
        assertArrayEquals(served, Files.readAllBytes(file.toPath()));
        assertTrue(row.getAsBoolean(KIND_COLUMNS[2]));
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                row.getAsLong("_id")), RingtoneManager.getActualDefaultRingtoneUri(app, TYPES[2]));
        // Exactly one broadcast arrived, the success one.
        assertEquals(Arrays.asList(SetRingtoneService.BROADCAST_RINGTONE_SET), broadcasts);
    }
}
