/*
 * Runs downloads of remote audio into an in-memory map keyed by source URI, and keeps that map in
 * step with files loaded and saved by helper services. enqueueDownload counts the download, moves
 * the service to the foreground and starts a FileDownloader that is stamped with the current map's
 * filename. FileDownloaderReceiver turns the downloader's broadcasts into item states and into
 * this service's own local broadcasts. When the count of running downloads falls to zero,
 * decrementActive saves the map if it changed and leaves the foreground. The loader, saver and
 * updater receivers match their results against loadingFilename, savingFilename and the pending
 * URI set. The static cacheMap registry lets those helpers reach a map by its filename.
 */
package com.dranelix.LaguGigiMp3Offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Android service that can be both started and bound. Its callers use the public item methods on
 * the current map, and it implements AudioCacheListener.
 */
public class AudioCacheService extends Service implements AudioCacheListener
{
    /**
     * Handles results from AudioCacheLoader. A result counts only if its filename matches
     * currentFilename or loadingFilename, or if it was a background (MERGE_AND_DELETE) load, so
     * results for loads this service no longer follows are dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String act = intent.getAction();

            //----------------------------------------------------------------------------------
            if ("com.dranelix.LaguGigiMp3Offline.AudioCacheLoader.broadcast.LOADED".equals(act))
            {
                boolean backgroundLoad = false;

                String extra = intent.getStringExtra(EXTRA_FILENAME);
                if ((extra != null) && (extra.length() > 0))
                {
                    // In a background load, the map loaded for another file is folded into the
                    // current map and that file is then removed. If mergeAndDelete refuses, for
                    // example because the name is the current file or no map is registered for it,
                    // nothing at all is broadcast.
                    backgroundLoad = intent.getBooleanExtra("com.dranelix.LaguGigiMp3Offline.extra.MERGE_AND_DELETE", false);
                    if (backgroundLoad)
                    {
                        if (mergeAndDelete(extra))
                        {
                            // Moving lastChangeTime past lastSaveTime marks the merged map as
                            // dirty, so the next saveCurrent writes it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(extra);
                            return;
                        }
                    }
                    else if (extra.equals(currentFilename))
                    {
                        // The loaded map is registered under this name, so switchCache finds it.
                        // If it is a different object from currentCache, mergeFrom is called on it
                        // with the previous map, and it then becomes currentCache.
                        switchCache(extra, true);

                        if (extra.equals(queuedFilename))
                            queuedFilename = "";

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(extra);

                        // Clearing the name lets a later startLoader for the same file run,
                        // because startLoader refuses a name equal to loadingFilename.
                        loadingFilename = "";

                        return;
                    }
                    else if (extra.equals(loadingFilename))
                    {
                        // A load of another file leaves its map registered for a later switchCache.
                        broadcastLoaded(extra);
                        loadingFilename = "";

                        return;
                    }
                }
            }

            //----------------------------------------------------------------------------------
            else if ("com.dranelix.LaguGigiMp3Offline.AudioCacheLoader.broadcast.CANCELLED".equals(act))
            {
                String extra = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load this service started is reported as cancelled. A cancel for any
                // other name is ignored.
                if ((extra != null) && (extra.equals(loadingFilename)))
                {
                    broadcastCancelled(extra);
                    loadingFilename = "";
                }
            }

            //----------------------------------------------------------------------------------
            else if ("com.dranelix.LaguGigiMp3Offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(act))
            {
                String extra = intent.getStringExtra(EXTRA_FILENAME);

                // A missing file in a background load is only recorded in preferences, where
                // isNotFound can read it later; no broadcast is sent. markNotFound itself skips a
                // null or empty name.
                boolean backgroundLoad = intent.getBooleanExtra("com.dranelix.LaguGigiMp3Offline.extra.MERGE_AND_DELETE", false);
                if (backgroundLoad)
                {
                    markNotFound(AudioCacheService.this, extra);
                    return;
                }
                // A missing file in a foreground load is reported through the generic error
                // broadcast, with an empty EXTRA_FILE.
                if ((extra != null) && (extra.equals(loadingFilename)))
                {
                    broadcastError();
                    loadingFilename = "";

                    return;
                }
            }

            //----------------------------------------------------------------------------------
            else if ("com.dranelix.LaguGigiMp3Offline.AudioCacheLoader.broadcast.ERROR".equals(act))
            {
                String extra = intent.getStringExtra(EXTRA_FILENAME);

                boolean backgroundLoad = intent.getBooleanExtra("com.dranelix.LaguGigiMp3Offline.extra.MERGE_AND_DELETE", false);
                // Errors from background loads are not reported. Only the foreground load being
                // tracked produces an error broadcast and clears loadingFilename.
                if (!backgroundLoad)
                {
                    if ((extra != null) && (extra.equals(loadingFilename)))
                    {
                        broadcastError();
                        loadingFilename = "";

                        return;
                    }
                }
            }

        }
    }

    /**
     * Handles results from AudioCacheUpdater, which startUpdater launches to record a finished
     * download in a map that is not current. The KEY extra holds the source URI that startUpdater
     * put there.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String act = intent.getAction();

            //----------------------------------------------------------------------------------
            if ("com.dranelix.LaguGigiMp3Offline.AudioCacheUpdater.broadcast.SAVED".equals(act))
            {
                String extra = intent.getStringExtra("com.dranelix.LaguGigiMp3Offline.extra.KEY");
                if ((extra != null) && (extra.length() > 0))
                {
                    String path = intent.getStringExtra("com.dranelix.LaguGigiMp3Offline.extra.PATH");

                    // The autoplay intent copied from the downloader's extras is fired before the
                    // bookkeeping. If its sender has cancelled it, the failure is swallowed.
                    boolean autoplay = intent.getBooleanExtra("com.dranelix.LaguGigiMp3Offline.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        PendingIntent playIntent = intent.getParcelableExtra("com.dranelix.LaguGigiMp3Offline.extra.AUTOPLAY_INTENT");
                        if (playIntent != null)
                        {
                            try
                            {
                                playIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                                // Pending intent is no longer valid
                            }
                        }
                    }

                    // A download stamped for another map whose URI is not in the current map stays
                    // in pendingSet until this point. Removing it here releases its count once. A
                    // URI that is no longer pending only gets the downloaded broadcast.
                    if (isQueued(extra))
                    {
                        removePending(extra);
                        broadcastDownloaded(extra, path);

                        decrementActive();
                    }
                    else
                        broadcastDownloaded(extra, path);
                }
            }

            //----------------------------------------------------------------------------------
            else if ("com.dranelix.LaguGigiMp3Offline.AudioCacheUpdater.broadcast.CANCELLED".equals(act))
            {
                String extra = intent.getStringExtra("com.dranelix.LaguGigiMp3Offline.extra.KEY");
                if ((extra != null) && (extra.length() > 0))
                {
                    // A cancelled update releases the download's count only if the URI is still
                    // pending, so a URI is never released twice.
                    if (isQueued(extra))
                    {
                        removePending(extra);
                        decrementActive();
                    }
                }
            }

            //----------------------------------------------------------------------------------
            else if ("com.dranelix.LaguGigiMp3Offline.AudioCacheUpdater.broadcast.ERROR".equals(act))
            {
                String extra = intent.getStringExtra("com.dranelix.LaguGigiMp3Offline.extra.KEY");
                if ((extra != null) && (extra.length() > 0))
                {
                    // Failed updates are handled the same way as cancelled ones: the count is
                    // released only for a URI still pending.
                    if (isQueued(extra))
                    {
                        removePending(extra);
                        decrementActive();
                    }
                }
            }
        }
    }

    /**
     * Follows each FileDownloader broadcast. It updates the current map, pendingSet and
     * activeDownloads, and re-broadcasts progress under this service's own actions.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String act = intent.getAction();

            String cacheFilename = intent.getStringExtra("com.dranelix.LaguGigiMp3Offline.extra.AUDIO_CACHE_FILENAME");
            // Downloads are stamped with the cache filename current when they were queued. After a
            // switchCache, a completion for another file updates the current map only if that map
            // happens to hold the same URI.
            boolean isCurrentFile = ((cacheFilename != null) && cacheFilename.equals(currentFilename));

            //----------------------------------------------------------------------------------
            if ("com.dranelix.LaguGigiMp3Offline.FileDownloader.broadcast.DOWNLOADING".equals(act))
            {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromURI != null) && (fromURI.length() > 0))
                {
                    // The download is tracked either because it was queued for the current map or
                    // because the current map also holds its URI.
                    if (isCurrentFile || currentCache.hasItem(fromURI))
                    {
                        String dest = intent.getStringExtra(EXTRA_TO_PATH);

                        currentCache.updateState(fromURI, CacheItem.Status.DOWNLOADING);

                        // DOWNLOADING may repeat the addPending that enqueueDownload already did.
                        // This is harmless because pendingSet is a set.
                        addPending(fromURI);

                        broadcastDownloading(fromURI, dest);
                    }
                }
            }

            //----------------------------------------------------------------------------------
            else if ("com.dranelix.LaguGigiMp3Offline.FileDownloader.broadcast.DOWNLOADED".equals(act))
            {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromURI != null) && (fromURI.length() > 0))
                {
                    if (isCurrentFile || currentCache.hasItem(fromURI))
                    {
                        String dest = intent.getStringExtra(EXTRA_TO_PATH);

                        // A finished entry is pinned before it becomes DOWNLOADED. deleteItem
                        // unpins it again when its file is removed.
                        currentCache.setItemPinned(fromURI, true);
                        currentCache.updateState(fromURI, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.dranelix.LaguGigiMp3Offline.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            PendingIntent playIntent = intent.getParcelableExtra("com.dranelix.LaguGigiMp3Offline.extra.AUTOPLAY_INTENT");
                            if (playIntent != null)
                            {
                                try
                                {
                                    playIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                    // Pending intent is no longer valid
                                }
                            }
                        }

                        // This is taken before removePending, because after that call isQueued
                        // would always return false for this URI.
                        boolean wasActive = (isCurrentFile || isQueued(fromURI));

                        removePending(fromURI);
                        broadcastDownloaded(fromURI, dest);

                        // Only a download that was counted gets released. For example, a
                        // completion for another map whose URI is not pending leaves
                        // activeDownloads unchanged.
                        if (wasActive)
                            decrementActive();
                    }

                    // A download stamped with another filename is also written into that file's
                    // map through AudioCacheUpdater. startUpdater returns at once when the stamp
                    // is null or empty.
                    if (!isCurrentFile)
                    {
                        String dest = intent.getStringExtra(EXTRA_TO_PATH);
                        startUpdater(cacheFilename, fromURI, dest, intent);
                    }
                }
            }

            //----------------------------------------------------------------------------------
            else if ("com.dranelix.LaguGigiMp3Offline.FileDownloader.broadcast.PROGRESS".equals(act))
            {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromURI != null) && (fromURI.length() > 0))
                {
                    if (isCurrentFile || currentCache.hasItem(fromURI))
                    {
                        // Missing extras default to 0, which gives an empty bar. For example,
                        // 2,500,000 of 5,000,000 bytes shows a half-filled bar, because
                        // setProgress takes the maximum first and the current value second.
                        long bytesCompleted = intent.getLongExtra("com.dranelix.LaguGigiMp3Offline.extra.PROGRESS_BYTES", 0);
                        long bytesTotal = intent.getLongExtra("com.dranelix.LaguGigiMp3Offline.extra.TOTAL_BYTES", 0);
                        String dest = intent.getStringExtra(EXTRA_TO_PATH);

                        // The notification text shows only the last path segment of the
                        // destination, such as song.mp3 for /x/y/song.mp3.
                        final String displayName = (dest != null) ? fileNameOf(dest) : "";

                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int)bytesTotal, (int)bytesCompleted, false)
                                .build();

                        // This uses the same id that showNotification passed to startForeground,
                        // so the foreground notification is updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            //----------------------------------------------------------------------------------
            else if ("com.dranelix.LaguGigiMp3Offline.FileDownloader.broadcast.CANCELLED".equals(act))
            {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromURI != null) && (fromURI.length() > 0))
                {
                    if (isCurrentFile || currentCache.hasItem(fromURI))
                    {
                        // The CANCELLED state is set only on an entry the current map holds.
                        // Releasing the count does not depend on this.
                        currentCache.updateState(fromURI, CacheItem.Status.CANCELLED);
                    }

                    // A download of a file switched away from still holds a count to release.
                    if (isCurrentFile || isQueued(fromURI))
                    {
                        removePending(fromURI);
                        decrementActive();
                    }
                }
            }

            //----------------------------------------------------------------------------------
            else if ("com.dranelix.LaguGigiMp3Offline.FileDownloader.broadcast.ERROR".equals(act))
            {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromURI != null) && (fromURI.length() > 0))
                {
                    if (isCurrentFile || currentCache.hasItem(fromURI))
                    {
                        // When the downloader sends a non-empty message, it is passed on with the
                        // URI as EXTRA_FILE. Otherwise the generic error with an empty file is
                        // sent.
                        currentCache.updateState(fromURI, CacheItem.Status.ERROR);

                        String extra = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if ((extra != null) && (extra.length() > 0))
                        {
                            broadcastErrorMessage(fromURI, extra);
                        }
                        else
                            broadcastError();
                    }

                    // The count is released for a download of the current file even if its URI has
                    // already left pendingSet, because isCurrentFile alone qualifies it.
                    if (isCurrentFile || isQueued(fromURI))
                    {
                        removePending(fromURI);
                        decrementActive();
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheSaver for the save that is running now. All three outcomes
     * clear savingFilename and start any queued load, but only SAVED moves lastSaveTime forward. A
     * cancelled or failed save therefore leaves the map dirty.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String act = intent.getAction();

            //----------------------------------------------------------------------------------
            if ("com.dranelix.LaguGigiMp3Offline.AudioCacheSaver.broadcast.SAVED".equals(act))
            {
                String extra = intent.getStringExtra(EXTRA_FILENAME);
                if ((extra != null) && (extra.equals(savingFilename)))
                {
                    // Changes made while the saver ran are after savingTime, so they stay dirty.
                    lastSaveTime = savingTime;

                    broadcastSaved(extra);

                    // Clearing the name lets startSaver accept this file again, because it refuses
                    // a save of the name that is already saving.
                    savingFilename = "";

                    // When a filename is waiting in queuedFilename, its load begins once the save
                    // ends, whatever the outcome of the save.
                    if ((queuedFilename != null) && (queuedFilename.length() > 0))
                    {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            //----------------------------------------------------------------------------------
            else if ("com.dranelix.LaguGigiMp3Offline.AudioCacheSaver.broadcast.CANCELLED".equals(act))
            {
                String extra = intent.getStringExtra(EXTRA_FILENAME);
                if ((extra != null) && (extra.equals(savingFilename)))
                {
                    broadcastCancelled(extra);

                    savingFilename = "";

                    if ((queuedFilename != null) && (queuedFilename.length() > 0))
                    {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            //----------------------------------------------------------------------------------
            else if ("com.dranelix.LaguGigiMp3Offline.AudioCacheSaver.broadcast.ERROR".equals(act))
            {
                String extra = intent.getStringExtra(EXTRA_FILENAME);
                if ((extra != null) && (extra.equals(savingFilename)))
                {
                    broadcastError();

                    savingFilename = "";

                    if ((queuedFilename != null) && (queuedFilename.length() > 0))
                    {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    //---------------------------------------------------------------------------------------------

    /** When there are no more ongoing download operations, the service is demoted, and the
     *  downloads cache is flushed to a file */
    private int activeDownloads;

    /**
     * Built once and reused. Content text and progress set by one caller stay on the builder until
     * the next caller changes them; enqueueDownload resets only the text.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Every AudioCacheMap created here gets CACHE_SIZE (1024) as its first constructor argument.
     */
    static int getCacheSize()
    {
        return AudioCacheService.CACHE_SIZE;
    }

    /**
     * Each call counts one more running download and shows the shared notification id in the
     * foreground. A second call replaces the notification rather than adding another.
     */
    private void showNotification(Notification notification)
    {
        // This runs only for a download that enqueueDownload actually starts, so each count is
        // matched by the decrementActive of that download's end.
        ++activeDownloads;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Returns without doing anything unless the filename, key and path are all non-empty. All
     * extras of the downloader broadcast are copied, so AUTOPLAY and AUTOPLAY_INTENT carry over to
     * the updater. The filename, key and path are then written over the copied values.
     */
    private void startUpdater(String cacheFilename, String key, String path, Intent intent)
    {
        if ((cacheFilename == null) || cacheFilename.isEmpty() || (key == null) || key.isEmpty() ||
            path == null || path.isEmpty())
        {
            return;
        }
        Intent updaterIntent = new Intent("com.dranelix.LaguGigiMp3Offline.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);
        if (intent != null)
            updaterIntent.putExtras(intent.getExtras());

        updaterIntent.putExtra("com.dranelix.LaguGigiMp3Offline.extra.AUDIO_CACHE_FILENAME", cacheFilename);
        updaterIntent.putExtra("com.dranelix.LaguGigiMp3Offline.extra.KEY", key);
        updaterIntent.putExtra("com.dranelix.LaguGigiMp3Offline.extra.PATH", path);

        // On API 26 and later, ContextCompat uses startForegroundService; on older versions it
        // uses plain startService.
        ContextCompat.startForegroundService(this, updaterIntent);
    }


    //---------------------------------------------------------------------------------------------

    public static final String PREFS_NAME = "AudioCacheService";
    /**
     * Static registry of maps by filename, shared by every instance of this service and reached
     * through getCache and registerCache. It is created on the first registration.
     * ConcurrentHashMap does not accept null keys or values, and registerCache never passes them.
     */
    private static Map<String,AudioCacheMap> cacheMap;

    /**
     * Empty until switchCache runs. enqueueDownload stamps this value on each download, and the
     * receivers compare it with that stamp.
     */
    String currentFilename = "";

    /** Manages current download queue serialization to file */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /** Tracks active file downloads */
    private FileDownloaderReceiver downloaderReceiver;

    /** Used to reduce number of file writes to storage */
    private long lastChangeTime;
    /**
     * Set to savingTime only when the saver confirms SAVED.
     */
    private long lastSaveTime;
    /**
     * Moment the current save started. Changes after it stay newer than lastSaveTime, so they are
     * saved again later.
     */
    private long savingTime;

    /**
     * URIs of downloads that are counted and not yet finished. Set to null once empty, so every
     * reader checks for null first.
     */
    private Set<String> pendingSet;

    /**
     * When not null, itemListener forwards every status change to it as well.
     */
    private AudioCacheListener.CacheStatusListener listener;

    /**
     * Local broadcasts stay inside this app's process. All results of this service go out this
     * way.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    /* Some background services are queued until an operation has completed */
    private String queuedFilename = "";

    /* Filenames of the background save and load currently running */
    private String savingFilename;
    private String loadingFilename;

    /**
     * An empty name is ignored, and a null map removes that name's entry. The parameter has the
     * same name as the static field, so the field is reached through the class name.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap)
    {
        if ((filename == null) || (filename.length() <= 0))
            return;

        if (AudioCacheService.cacheMap == null)
            AudioCacheService.cacheMap = new ConcurrentHashMap<>();

        if (AudioCacheService.cacheMap != null)
        {
            if (cacheMap == null)
                AudioCacheService.cacheMap.remove(filename);
            else
                AudioCacheService.cacheMap.put(filename, cacheMap);
        }
    }

    /**
     * Reads the flag that markNotFound stores under "notfound_" plus the filename. The name must
     * not be null. An empty name returns false without reading preferences.
     */
    static boolean isNotFound(Context context, String filename)
    {
        boolean notFound = false;

        if (filename.length() > 0)
        {
            SharedPreferences prefs =
                    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null)
            {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * Nothing happens for an empty name, a null map, or a save of this file that is already
     * running. The map is registered under the name before the saver starts, because the saver
     * intent carries only that name.
     */
    private void startSaver(String filename, AudioCacheMap cache)
    {
        if ((filename == null) || (filename.length() <= 0))
            return;

        if ((cache == null) || (filename.equals(savingFilename)))
            return;

        Intent intent = new Intent(this, AudioCacheSaver.class);

        registerCache(filename, cache);

        intent.putExtra(EXTRA_FILENAME, filename);

        savingFilename = filename;
        // Stamped before the saver starts, so any change made while it runs is later than
        // savingTime and stays dirty.
        savingTime = System.currentTimeMillis();

        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Returns null for an empty name, for a name never registered, and before the registry exists.
     */
    public static AudioCacheMap getCache(String filename)
    {
        AudioCacheMap cache = null;
        if ((filename != null) && (filename.length() > 0))
        {
            if (cacheMap != null)
                cache = cacheMap.get(filename);
        }
        return cache;
    }

    /**
     * apply writes the preference without blocking the caller.
     */
    private static void markNotFound(Context context, String filename)
    {
        if ((filename != null) && (filename.length() > 0))
        {
            SharedPreferences prefs =
                    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null)
                {
                    e.putBoolean("notfound_" + filename, true);
                    e.apply();
                }
            }
        }
    }

    /**
     * Returns false and changes nothing for an empty name, the current filename, or a name with no
     * registered map. Otherwise the loaded map becomes current. For example, with current "a" and
     * loaded "b", map B gets mergeFrom(A), takes the listeners and is registered as "a". The file
     * "b" is deleted, flagged as not found, and dropped from the registry.
     */
    private boolean mergeAndDelete(String filename)
    {
        if ((filename == null) || (filename.length() <= 0))
            return false;

        if (filename.equals(currentFilename))
            return false;

        AudioCacheMap cache = getCache(filename);
        if (cache == null)
            return false;

        if (cache != null)
        {
            cache.fileDeleteListener = mapListener;
            cache.statusListener = itemListener;

            if ((cache != currentCache) && (currentCache != null))
                cache.mergeFrom(currentCache);

            currentCache = cache;

            // The current filename now points at the merged map, so later getCache calls for it
            // return that object.
            registerCache(currentFilename, currentCache);
        }

        // getFileStreamPath resolves the name inside the app's private files directory.
        File file = getFileStreamPath(filename);

        final String path = file.getAbsolutePath();
        if (file.exists())
        {
            (new FileDeleter(new FileDeleter.DeleteResultListener()
            {
                @Override
                public void onResult(boolean result)
                {
                    // The result of deleting the merged file is ignored
                }
            })).execute(path);
        }

        // The flag makes isNotFound true for a file whose contents now live in the current map.
        markNotFound(this, filename);

        if ((filename != null) && (filename.length() > 0) && (cacheMap != null))
        {
            cacheMap.remove(filename);
        }
        return true;
    }

    /**
     * Saves only when changes are newer than the last confirmed save. startSaver also skips a save
     * that is already running for this file.
     */
    private void saveCurrent()
    {
        if (isDirty())
        {
            System.currentTimeMillis();
            startSaver(currentFilename, currentCache);
        }
    }

    /**
     * Unlike saveCurrent, this does not check for changes; the ONLY_IF_CHANGED extra in
     * onStartCommand applies that check. The argument is a cache filename, and an empty one does
     * nothing.
     */
    final void save(String path)
    {
        startSaver(path, currentCache);
    }

    /**
     * Tells listeners that the requested URI already has a file on disk, and gives its path.
     */
    private void broadcastAlreadyInCache(String fromURI, String dest)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromURI);
        intent.putExtra(EXTRA_TO_PATH, dest);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a file is removed, either by deleteItem or by the map through mapListener.
     */
    final void broadcastDeleted(String fromURI, String dest)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromURI);
        intent.putExtra(EXTRA_TO_PATH, dest);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromURI, String dest)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromURI);
        intent.putExtra(EXTRA_TO_PATH, dest);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromURI, String dest)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromURI);
        intent.putExtra(EXTRA_TO_PATH, dest);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error with an empty EXTRA_FILE, used where no file or URI applies.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String file)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, file);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same action as broadcastError but adds a message. The callers here put a URI in
     * EXTRA_FILE.
     */
    final void broadcastErrorMessage(String file, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, file);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: a change at 1000 after a save started at 900 is dirty. Once a save started at 1200
     * is confirmed, lastSaveTime becomes 1200 and the map is no longer dirty.
     */
    private boolean isDirty()
    {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * With no registered map, a new empty map with this service's listeners is registered and its
     * loader started. The merge flag is ignored on that path, so earlier entries are not carried
     * over. currentFilename changes only after the loader has been started.
     */
    final void switchCache(String filename, boolean merge)
    {
        // Use the registered cache for this file, or create one and load it
        AudioCacheMap cache = getCache(filename);

        if (cache == null)
        {
            currentCache = new AudioCacheMap(AudioCacheService.getCacheSize(), mapListener);
            currentCache.statusListener = itemListener;
            registerCache(filename, currentCache);

            startLoader(filename);
        }
        else
        {
            cache.fileDeleteListener = mapListener;
            cache.statusListener = itemListener;

            // Merging only with a different object avoids merging a map into itself when the file
            // is already current.
            if (merge && (currentCache != null) && (cache != currentCache))
                cache.mergeFrom(currentCache);

            currentCache = cache;
        }
        currentFilename = filename;
    }

    /**
     * Declared above currentCache because field initializers run in textual order, so this
     * listener is already set when currentCache's initializer reads it. A failed deletion becomes
     * an error message that names the path.
     */
    private AudioCacheMap.FileDeleteListener mapListener = new AudioCacheMap.FileDeleteListener()
    {
        @Override
        public void onFileDeleted(String fromURI, String path, boolean result)
        {
            if (result)
                broadcastDeleted(fromURI, path);
            else
                broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, path));
        }
    };

    /** Main download queue */
    AudioCacheMap currentCache = new AudioCacheMap(AudioCacheService.getCacheSize(), mapListener);

    /**
     * Installed as statusListener on each current map. Every status change marks the map dirty, is
     * sent out as STATUS_CHANGE with the enum name, and is passed to listener.
     */
    private AudioCacheListener.CacheStatusListener itemListener
            = new AudioCacheListener.CacheStatusListener()
    {
        @Override
        public void onStatusChanged(String item, CacheItem.Status status)
        {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, item);

            broadcastManager.sendBroadcast(intent);

            if (AudioCacheService.this.listener != null)
                AudioCacheService.this.listener.onStatusChanged(item, status);
        }
    };

    /**
     * Examples: "/a/b/song.mp3" gives "song.mp3", and "C:\\x\\y.mp3" gives "y.mp3". A backslash is
     * looked for only when there is no slash. A path with neither separator is returned unchanged.
     */
    private static String fileNameOf(String path)
    {
        if (path == null)
            return "";

        int separatorIx = path.lastIndexOf('/');
        if (separatorIx < 0)
            separatorIx = path.lastIndexOf('\\');

        if (separatorIx < 0)
             return path;

        return path.substring(separatorIx + 1);
    }

    /**
     * Uses CHANNEL_ID, whose channel onCreate creates on API 26 and later. The notification is
     * ongoing and alerts only once, so progress updates do not sound again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Removing an absent URI does nothing. The set is dropped when it empties, so isQueued sees
     * null instead of an empty set.
     */
    private void removePending(String fromURI)
    {
        if (pendingSet == null)
            return;

        pendingSet.remove(fromURI);
        if (pendingSet.isEmpty())
            pendingSet = null;
    }

    private void addPending(String fromURI)
    {
        if (pendingSet == null)
            pendingSet = new ArraySet<>();

        pendingSet.add(fromURI);
    }

    /**
     * Clamps at zero so surplus releases do not go negative. Example: two downloads make the count
     * 2; one DOWNLOADED brings it to 1 and the service stays in the foreground; an ERROR then
     * brings it to 0, saves if dirty and removes the notification.
     */
    private void decrementActive()
    {
        --activeDownloads;
        if (activeDownloads <= 0)
        {
            activeDownloads = 0;
            saveCurrent();

            stopForeground(true);
        }
    }

    //---------------------------------------------------------------------------------------------

    public boolean enqueueDownload(String fromURI, boolean overwrite, boolean autoplay,
                                   PendingIntent autoplayIntent)
    {
        // A URI that is already pending is reported as queued and is not downloaded again.
        if (isQueued(fromURI))
             return true;

        if ((currentCache != null) && (fromURI != null) && (fromURI.length() > 0))
        {
            // Without overwrite, a cached entry whose file still exists is only set to READY and
            // announced. A cached entry whose file has gone is downloaded again.
            if (!overwrite && currentCache.isCached(fromURI))
            {
                String existingPath = currentCache.getFilePath(fromURI);
                File existingMedia = new File(existingPath);
                if (existingMedia.exists())
                {
                    currentCache.updateState(fromURI, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromURI, existingPath);
                    return true;
                }
            }
            // Offline, or with an empty URI or no map, nothing is queued and false is returned.
            if (ConnectivityChecker.isConnected())
            {
                // The count goes up and the foreground is entered before the downloader starts, so
                // every counted download reaches a receiver branch that releases it.
                showNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());

                currentCache.updateState(fromURI, CacheItem.Status.QUEUED);

                (new File(currentCache.getDirectory())).mkdirs();
                // The destination path is stored in the map, then read back through getFilePath
                // for the intent, so the downloader writes where the map will look.
                String path = currentCache.createFilePath(fromURI);

                currentCache.setPath(fromURI, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromURI);
                intent.putExtra(EXTRA_TO_PATH, currentCache.getFilePath(fromURI));
                intent.putExtra("com.dranelix.LaguGigiMp3Offline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.dranelix.LaguGigiMp3Offline.extra.AUTOPLAY", autoplay);
                // This stamp lets FileDownloaderReceiver tell, after a switchCache, which map a
                // download belongs to.
                intent.putExtra("com.dranelix.LaguGigiMp3Offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.dranelix.LaguGigiMp3Offline.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null)
                     intent.putExtra("com.dranelix.LaguGigiMp3Offline.extra.AUTOPLAY_INTENT", autoplayIntent);

                intent.putExtra("com.dranelix.LaguGigiMp3Offline.extra.OVERWRITE", overwrite);

                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.dranelix.LaguGigiMp3Offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                // A plain startService, unlike the saver and updater, which are started as
                // foreground services.
                startService(intent);

                // Added after the downloader starts. The first DOWNLOADING broadcast adds it again
                // without effect.
                addPending(fromURI);

                return true;
            }
        }
        return false;
    }

    /** Queues given item for download into the cache */
    public boolean downloadItem(String fromURI)
    {
        // Same as enqueueDownload with no overwrite, no autoplay and no autoplay intent.
        return enqueueDownload(fromURI, false, false, null);
    }

    /** Deletes an item from the download cache */
    public boolean deleteItem(final String fromURI)
    {
        // Returns false for an empty URI. Returns true for any cached URI, even when its path is
        // empty and nothing is deleted.
        if ((currentCache != null) && (fromURI != null) && (fromURI.length() > 0))
        {
            if (currentCache.isCached(fromURI))
            {
                // Only an entry with a non-empty path has any file work. A path whose file is
                // already missing gets its entry reset at once, without a DELETED broadcast.
                final String path = currentCache.getFilePath(fromURI);
                if ((path != null) && (path.length() > 0))
                {
                    File file = new File(path);
                    if (file.exists())
                    {
                        (new FileDeleter(new FileDeleter.DeleteResultListener()
                        {
                            @Override
                            public void onResult(boolean result)
                            {
                                if (result)
                                {
                                    currentCache.setItemPinned(fromURI, false);
                                    currentCache.updateState(fromURI, CacheItem.Status.READY);

                                    broadcastDeleted(fromURI, path);
                                }
                                else
                                {
                                    broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file,
                                            path));
                                }
                            }
                        })).execute(path);
                    }
                    else
                    {
                        currentCache.setItemPinned(fromURI, false);
                        currentCache.updateState(fromURI, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Like the delegates below, this does nothing once onDestroy has set currentCache to null.
     */
    public void setItemPinned(String fromURI, boolean pinned)
    {
        if ((currentCache != null))
            currentCache.setItemPinned(fromURI, pinned);
    }

    public void updateState(String fromURI, CacheItem.Status state)
    {
        if (currentCache != null)
            currentCache.updateState(fromURI, state);
    }

    public void updateProgress(String fromURI, int progress)
    {
        if ((currentCache != null))
            currentCache.updateProgress(fromURI, progress);
    }

    public void updateItem(String fromURI, int progress, CacheItem.Status state)
    {
        if ((currentCache != null))
            currentCache.updateItem(fromURI, progress, state);
    }

    /**
     * Empty string when there is no current map.
     */
    public String getCachePath()
    {
        String path = "";
        if (currentCache != null)
            path = currentCache.getDirectory();

        return path;
    }

    public boolean hasItem(String fromURI)
    {
        if ((currentCache != null))
            return currentCache.hasItem(fromURI);
        else
            return false;
    }

    public boolean isAvailable(String item)
    {
        if ((currentCache != null))
            return currentCache.isCached(item);
        else
            return false;
    }

    public String getItemPath(String byURI)
    {
        if (currentCache != null)
        {
            String path = currentCache.getFilePath(byURI);
            return path;
        }
        return "";
    }

    public String getItemFileName(String byURI)
    {
        if (currentCache != null)
        {
            String fileName = currentCache.getFileName(byURI);
            return fileName;
        }
        return "";
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no current map.
     */
    public CacheItem getItem(String byURI)
    {
        if (currentCache != null)
            return currentCache.getCacheItem(byURI);
        else
            return CacheItem.empty();
    }

    /**
     * True only for a URI counted by enqueueDownload or DOWNLOADING and not yet released.
     */
    boolean isQueued(String fromURI)
    {
        return (((pendingSet != null) && (fromURI != null) && pendingSet.contains(fromURI)));
    }

    /** Loads background cache data for given path. */
    final void startLoader(String filename)
    {
        // An empty name, or a load of this file that is already running, is refused. The loader
        // receiver clears loadingFilename when that load ends. A running save is not checked here.
        if ((filename == null) || (filename.length() <= 0))
            return;

        if ((filename.equals(loadingFilename)))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);

        intent.putExtra(EXTRA_FILENAME, filename);

        loadingFilename = filename;

        startService(intent);

        // A load started directly consumes a matching queued name, so the saver receiver does not
        // start it a second time.
        if (filename.equals(queuedFilename))
            queuedFilename = "";
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public IBinder onBind(Intent i)
    {
        // Each bind gets a new ServiceBinder around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent i)
    {
        // Returning true makes the system call onRebind for later binds.
        return true;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The connectivity checks and the downloads folder need the app's context, also when the
        // service is started by an intent alone.
        ConnectivityChecker.setContext(this);
        AudioCacheMap.setContext(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. On older versions the builder's channel id
        // is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), importance);
            // The download notification is hidden on the lock screen, shows no badge, and neither
            // lights nor vibrates.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer normally provides a map already; this replaces a null or EMPTY one
        // with a real one.
        if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY))
        {
            currentCache = new AudioCacheMap(AudioCacheService.getCacheSize(), mapListener);
        }
        currentCache.statusListener = itemListener;
        // Each receiver is registered once, with the same category the helpers' broadcasts use.
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dranelix.LaguGigiMp3Offline.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.dranelix.LaguGigiMp3Offline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dranelix.LaguGigiMp3Offline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dranelix.LaguGigiMp3Offline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dranelix.LaguGigiMp3Offline.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver,
                        filter);
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dranelix.LaguGigiMp3Offline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dranelix.LaguGigiMp3Offline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dranelix.LaguGigiMp3Offline.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save or load running, so the first startSaver or startLoader is
                // not refused.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dranelix.LaguGigiMp3Offline.AudioCacheLoader.broadcast.LOADED");

            filter.addAction("com.dranelix.LaguGigiMp3Offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dranelix.LaguGigiMp3Offline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dranelix.LaguGigiMp3Offline.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dranelix.LaguGigiMp3Offline.AudioCacheUpdater.broadcast.SAVED");

            filter.addAction("com.dranelix.LaguGigiMp3Offline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dranelix.LaguGigiMp3Offline.AudioCacheUpdater.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are removed first so that helper results arriving late do not reach a
        // destroyed service. The final save's SAVED result is therefore not observed here.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFilename = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFilename = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrent();

        // Maps can outlive this service in the static registry, so their listeners are detached to
        // stop callbacks into it.
        if (currentCache != null)
        {
            currentCache.statusListener = null;
            currentCache.fileDeleteListener = null;
        }

        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id)
    {
        // Expects an intent with an action. Every path returns START_NOT_STICKY, so the system
        // does not restart the service with a null intent after killing it.
        String act = intent.getAction();

        //----------------------------------------------------------------------------------
        if (act.equals(ACTION_START))
        {
            // Only starts the service
        }

        //----------------------------------------------------------------------------------
        else if (act.equals(ACTION_SAVE_CACHE))
        {
            // With no filename given, the current one is used. If both are empty, startSaver does
            // nothing.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null) || (filename.length() == 0))
            {
                if ((currentFilename != null) && (currentFilename.length() > 0))
                    filename = currentFilename;
            }

            // With ONLY_IF_CHANGED, the save is skipped when nothing changed since the last
            // confirmed save.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || isDirty())
                save(filename);

            return START_NOT_STICKY;
        }

        //----------------------------------------------------------------------------------
        else if (act.equals(ACTION_LOAD_CACHE))
        {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null) || (filename.length() == 0))
            {
                if ((currentFilename != null) && (currentFilename.length() > 0))
                    filename = currentFilename;
            }
            // This starts a load without switching maps. The LOADED result updates the current map
            // only if this name equals currentFilename; otherwise it is just broadcast.
            startLoader(filename);
            return START_NOT_STICKY;
        }

        //----------------------------------------------------------------------------------
        else if (act.equals(ACTION_SET_ITEM))
        {
            // Not handled
        }

        //----------------------------------------------------------------------------------
        else if (act.equals(ACTION_DOWNLOAD))
        {
            String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra("com.dranelix.LaguGigiMp3Offline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dranelix.LaguGigiMp3Offline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dranelix.LaguGigiMp3Offline.extra.AUTOPLAY_INTENT");

            // The boolean result is dropped. Callers learn the outcome only through the
            // broadcasts.
            enqueueDownload(fromURI, overwrite, autoplay, autoplayIntent);

            return START_NOT_STICKY;
        }

        //----------------------------------------------------------------------------------
        else if (act.equals(ACTION_DELETE))
        {
            // The FROM_URI extra holds a source URI, and deleteItem uses it as one.
            String filename = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(filename);

            return START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    //---------------------------------------------------------------------------------------------

    public static final String CHANNEL_ID = "audio_cache";

    /**
     * Actions that onStartCommand handles. START and SET_ITEM start the service without doing
     * anything else.
     */
    public static final String ACTION_START = "com.dranelix.LaguGigiMp3Offline.AudioCache.action.START";
    public static final String ACTION_LOAD_CACHE = "com.dranelix.LaguGigiMp3Offline.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.dranelix.LaguGigiMp3Offline.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_SET_ITEM = "com.dranelix.LaguGigiMp3Offline.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.dranelix.LaguGigiMp3Offline.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.dranelix.LaguGigiMp3Offline.AudioCache.action.DELETE";

    /**
     * Actions of the local broadcasts this service sends to its listeners.
     */
    public static final String BROADCAST_DOWNLOADING = "com.dranelix.LaguGigiMp3Offline.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.dranelix.LaguGigiMp3Offline.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_STATUS_CHANGE = "com.dranelix.LaguGigiMp3Offline.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_LOADED = "com.dranelix.LaguGigiMp3Offline.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.dranelix.LaguGigiMp3Offline.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DELETED = "com.dranelix.LaguGigiMp3Offline.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_SAVED = "com.dranelix.LaguGigiMp3Offline.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.dranelix.LaguGigiMp3Offline.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.dranelix.LaguGigiMp3Offline.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Extra keys shared by this service's intents, its broadcasts and the helper services.
     */
    public static final String EXTRA_FILENAME = "com.dranelix.LaguGigiMp3Offline.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.dranelix.LaguGigiMp3Offline.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_FROM_URI = "com.dranelix.LaguGigiMp3Offline.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.dranelix.LaguGigiMp3Offline.extra.TO_PATH";
    public static final String EXTRA_STATUS = "com.dranelix.LaguGigiMp3Offline.extra.STATUS";
    public static final String EXTRA_FILE = "com.dranelix.LaguGigiMp3Offline.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = "com.dranelix.LaguGigiMp3Offline.extra.ERROR_MESSAGE";

    //----------------------------------------------------------------------------------------------

    public static final int CACHE_SIZE = 1024;
}
