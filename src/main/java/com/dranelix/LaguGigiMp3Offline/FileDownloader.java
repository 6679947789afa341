/*
 * onStartCommand runs on the main thread and records a cancel time per url, while onHandleIntent
 * runs on the worker thread and compares that time with each request's TIMESTAMP, so the two
 * threads share cancelTimes. Bytes stream into toPath plus ".part", which is renamed to toPath
 * only after a full, uncancelled read. Results go out through LocalBroadcastManager, with the
 * action BROADCAST plus the result name.
 */
package com.dranelix.LaguGigiMp3Offline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one download at a time, broadcasting DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR; each echoes FROM_URI and AUDIO_CACHE_FILENAME.
 * The CANCEL action stops the download of its url that was queued before it.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.dranelix.LaguGigiMp3Offline.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.dranelix.LaguGigiMp3Offline.FileDownloader.broadcast.";
    private static final String EXTRA = "com.dranelix.LaguGigiMp3Offline.extra.";
    /** How many bytes are read between two PROGRESS broadcasts. */
    private static final long PROGRESS_STEP = 64 * 1024;
    private static final int TIMEOUT_MS = 30000;

    /** When each url was last cancelled; a download queued at or before that time stops. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        // IntentService uses this name for its worker thread.
        super("FileDownloader");
    }

    /**
     * A cancel takes effect here at once, since the worker is busy with the download it stops.
     * It is queued as well, so the service still stops itself once the worker is idle.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromURI = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (fromURI != null) {
                // A cancel without TIMESTAMP uses its arrival time, so it stops every request for
                // that url queued up to now.
                cancelTimes.put(fromURI, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The cancel was already recorded in onStartCommand; its queued copy has nothing left to
        // do.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromURI = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // A request without TIMESTAMP gets 0, so any recorded cancel of its url stops it. Example:
        // a cancel at 1000 stops a request queued at 900, but not one queued at 1100.
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        File target = new File(toPath);
        // Writing to .part keeps a cut-off download from sitting at toPath, where a later request
        // would keep it as finished.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            // A request cancelled while it waited in the queue ends here, before any connection is
            // made.
            if (isCancelled(fromURI, timestamp)) {
                send(intent, "CANCELLED");
                return;
            }
            send(intent, "DOWNLOADING");
            // Without OVERWRITE a file already at the path is kept as the download.
            if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
                sendDownloaded(intent);
                return;
            }
            connection = (HttpURLConnection) new URL(fromURI).openConnection();
            // A stalled server must not hold up the downloads queued behind this one for good.
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Only 200 is accepted; any other code is reported with its code and message.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(intent, getString(R.string.error_download_http, code, connection.getResponseMessage()));
                return;
            }
            String type = connection.getContentType();
            // For example, "audio/mpeg; charset=x" becomes "audio/mpeg"; a missing type becomes
            // "".
            String mimeType = type != null ? type.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                sendError(intent, getString(R.string.error_download_type, mimeType));
                return;
            }
            // This is -1 when the server sends no length, so PROGRESS then carries -1 as the
            // total.
            long total = connection.getContentLength();
            long done = 0;
            long reported = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int count;
                // The read happens first and the cancel check second, so the chunk read just
                // before a cancel is found is dropped. The cancel is polled once per chunk of up
                // to 8192 bytes.
                while ((count = in.read(buffer)) > 0 && !(cancelled = isCancelled(fromURI, timestamp))) {
                    out.write(buffer, 0, count);
                    done += count;
                    // With full 8192-byte reads, the first PROGRESS goes out after 8 reads, at
                    // 65536 bytes.
                    if (done - reported >= PROGRESS_STEP) {
                        reported = done;
                        sendProgress(intent, done, total);
                    }
                }
            }
            // The streams are closed by now, so the partial file can be removed.
            if (cancelled) {
                part.delete();
                send(intent, "CANCELLED");
            }
            else if (part.renameTo(target)) {
                // When the length was unknown, done is used as the total, so receivers see the
                // download as complete.
                sendProgress(intent, done, total > 0 ? total : done);
                sendDownloaded(intent);
            }
            else {
                part.delete();
                sendError(intent, getString(R.string.error_download_failed, toPath));
            }
        }
        catch (IOException e) {
            // This catches failures to connect, time-outs, read errors and a malformed url;
            // whatever was written so far is removed.
            part.delete();
            sendError(intent, getString(R.string.error_download_failed, e.getMessage()));
        }
        finally {
            // Disconnect runs on every path, including the early returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(String fromURI, long timestamp) {
        Long cancelTime = cancelTimes.get(fromURI);
        // The comparison uses >=, so a cancel stamped in the same millisecond as the request still
        // stops it. Entries stay in the map, so a newer request for the same url runs.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private Intent broadcast(Intent request, String result) {
        // For example, the action for a finished download is BROADCAST + "DOWNLOADED".
        Intent intent = new Intent(BROADCAST + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void send(Intent request, String result) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast(request, result));
    }

    private void sendProgress(Intent request, long done, long total) {
        Intent intent = broadcast(request, "PROGRESS");
        intent.putExtra(EXTRA + "PROGRESS_BYTES", done);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendDownloaded(Intent request) {
        // The autoplay flag and PendingIntent are passed on only here, also when an existing file
        // was kept.
        Intent intent = broadcast(request, "DOWNLOADED");
        intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendError(Intent request, String message) {
        Intent intent = broadcast(request, "ERROR");
        // Receivers read the message under AudioCacheService.EXTRA_ERROR_MESSAGE.
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
