package com.dranelix.LaguGigiMp3Offline;

import android.os.AsyncTask;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Asks a live stream's server for its SHOUTcast status page, "/7.html", whose body is
 * "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song
 * title", and hands the parsed StreamInfo to the callback: null when the server answers with
 * anything else (another page, an error status), StreamInfo.unknown() when it could not be
 * reached or read.
 */
class LiveMetadataTask extends AsyncTask<String, Void, StreamInfo> implements MetadataTask {
    // The page is one short line; anything longer is not a status page.
    private static final int MAX_PAGE_CHARS = 8192;
    private static final int TIMEOUT_MILLIS = 15000;

    private final LiveInfoCallback callback;

    LiveMetadataTask(LiveInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(params[0]), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // The server sends the audio stream, not the page, to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return parse(readPage(connection.getInputStream()));
        }
        catch (IOException | RuntimeException e) {
            return StreamInfo.unknown();
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        callback.onStreamInfo(info);
    }

    private static String readPage(InputStream in) throws IOException {
        StringBuilder page = new StringBuilder();
        try (Reader reader = new InputStreamReader(in, "UTF-8")) {
            char[] buffer = new char[1024];
            int count;
            while (page.length() <= MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1) {
                page.append(buffer, 0, count);
            }
        }
        return page.toString();
    }

    /** The status page's fields, or null when the page is not of that form. */
    static StreamInfo parse(String page) {
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start < 0 || end < start) {
            return null;
        }
        // The song title may hold commas itself, so it takes the rest of the line.
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        StreamInfo info = new StreamInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        }
        catch (NumberFormatException e) {
            return null;
        }
        // The title is HTML text, with entities such as &amp;.
        info.description = Html.fromHtml(fields[6]).toString().trim();
        return info;
    }
}
