package com.dranelix.LaguGigiMp3Offline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it to the shared
 * folder of that kind, adds it to the MediaStore as that kind and points the system setting at it.
 * The screen has already checked storage, permissions, telephony and that the track isn't live.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "com.dranelix.LaguGigiMp3Offline.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        String result = BROADCAST_ERROR;
        try {
            File file = copyTrack(item, folder, type);
            Uri uri = addToMediaStore(file, item.title, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = BROADCAST_RINGTONE_SET;
        }
        // A refused MediaStore or setting (SecurityException) or a bad type ends like a failed
        // copy: in the ERROR broadcast, with nothing set.
        catch (IOException | RuntimeException e) {
            Log.w(TAG, "Could not set the sound", e);
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Copies an asset (under the playlist folder), a local file or a remote track into the kind's
     * shared folder.
     */
    private File copyTrack(AudioItem item, String folder, int type) throws IOException {
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(item.getAssetPath(folder));
        }
        else if (item.source == AudioItem.Source.FILE) {
            in = new FileInputStream(item.url);
        }
        else if (item.source == AudioItem.Source.REMOTE) {
            // As for playback: the downloaded file when the cache has one, else the track's url.
            File cachedFile = AudioService.getCachedFile(item);
            in = cachedFile != null ? new FileInputStream(cachedFile) : new URL(item.url).openStream();
        }
        else {
            // A live stream has no end to copy.
            throw new FileNotFoundException("Not a stored track: " + item.url);
        }
        try {
            File dir = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
            // When the folder can't be made, opening the copy below fails.
            dir.mkdirs();
            File file = new File(dir, AudioItem.getFileName(item.url));
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            finally {
                out.close();
            }
            return file;
        }
        finally {
            in.close();
        }
    }

    private Uri addToMediaStore(File file, String title, int type) throws IOException {
        String path = file.getAbsolutePath();
        // The file is on shared storage, so its row belongs to the external volume.
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // A row left by an earlier copy to the same path would show the sound twice in the
        // pickers.
        getContentResolver().delete(
                contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title != null ? title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName())));
        values.put(getKindColumn(type), true);
        Uri uri = getContentResolver().insert(contentUri, values);
        if (uri == null) {
            throw new IOException("MediaStore refused " + path);
        }
        return uri;
    }

    private static String getDirectoryName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return Environment.DIRECTORY_RINGTONES;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return Environment.DIRECTORY_NOTIFICATIONS;
            }
            case RingtoneManager.TYPE_ALARM: {
                return Environment.DIRECTORY_ALARMS;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    private static String getKindColumn(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return MediaStore.Audio.AudioColumns.IS_RINGTONE;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
            }
            default: {
                return MediaStore.Audio.AudioColumns.IS_ALARM;
            }
        }
    }
}
