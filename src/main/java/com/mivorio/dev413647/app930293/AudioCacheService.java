/*
 * Runs a background service that keeps an in-memory table of cached audio items for the cache file
 * in use. It queues downloads to FileDownloader, and hands saving and loading of cache files to
 * AudioCacheSaver and AudioCacheLoader; AudioCacheUpdater records downloads that were requested
 * for another cache file. Requests arrive as start-command actions or through the CacheSession
 * methods, and results come back as local broadcasts to four inner receivers, which update
 * cacheMap, the pending URI set and the active-download counter before sending the service's own
 * broadcasts. While counted downloads run, the service stays in the foreground with a progress
 * notification, and when the counter reaches zero it saves changed data and leaves the foreground.
 * A static name-keyed table shares maps across cache files, and saverFilename and loaderFilename
 * hold the save and load in flight so that duplicate requests and stale results are dropped.
 */
package com.mivorio.dev413647.app930293;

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
 * Main audio cache service. Runs in foreground while downloads are active.
 *
 * It keeps the cache table in memory, and handles file download, save, load, etc.
 */
public class AudioCacheService extends Service implements CacheSession {

    /**
     * Set in onCreate; every broadcast this service sends or receives, including receiver
     * registration, goes through this in-process manager, so none of these events leave the app.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Name of the cache file whose table is cacheMap; it stays empty until setCurrent names one.
     * SAVE_CACHE and LOAD_CACHE fall back to it only when it is non-empty, and it is attached to
     * each download so that results can be matched back to this file.
     */
    private String currentFilename = "";

    /**
     * Incremented each time download() hands a URI to FileDownloader. Decremented when a tracked
     * download finishes, is cancelled or fails. It is clamped at 0, and reaching 0 saves pending
     * changes and leaves the foreground.
     */
    private int activeDownloads;

    /**
     * Time of the last change seen through statusListener or a finished load or merge; a save is
     * needed only while this is later than lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Taken from saveStartTime when the saver reports SAVED, not from the time that result
     * arrives.
     */
    private long lastSaveTime;
    /** When the running save started; its SAVED result makes it lastSaveTime. */
    private long saveStartTime;

    /**
     * A cache file whose load waits for the saver; any SAVED, CANCELLED or ERROR result from the
     * saver starts that load and clears this, and startLoader clears it when it starts the same
     * name itself.
     */
    private String pendingFilename = "";

    /**
     * URIs whose download result is still awaited. The set is created lazily and set back to null
     * when it empties, so null and empty both mean nothing is pending; download() checks it first
     * to drop duplicate requests.
     */
    private Set<String> pendingFiles;

    /**
     * Built once by getNotificationBuilder and reused for the starting notification and every
     * progress update.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Looked up in onCreate on every API level; only the channel setup is limited to Android O and
     * later.
     */
    private NotificationManager notificationManager;

    public AudioCacheService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this instance, which gives bound
        // clients the CacheSession methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Initialised here because download() and deleteCached() consult
        // NetworkState.isConnected().
        NetworkState.init(this);
        // Sets the static directory shared by all AudioCacheMap instances to an audio_cache folder
        // inside app-private storage; download() creates the folder on demand with mkdirs.
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getAbsolutePath();

        // Notification channels exist from Android O on. The channel is registered under
        // notificationChannelId, the id getNotificationBuilder also uses, with low importance,
        // hidden on the lock screen, and with no badge, lights or vibration, so the download
        // notification stays quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel audioManagerChannel = new NotificationChannel(notificationChannelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            audioManagerChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioManagerChannel.setShowBadge(false);
            audioManagerChannel.enableLights(false);
            audioManagerChannel.enableVibration(false);

            notificationManager.createNotificationChannel(audioManagerChannel);
        } else {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // A fresh table replaces a missing one or the shared EMPTY instance, so onCreate does not
        // attach its listener to EMPTY. The status listener is set in both cases, so each state
        // change updates lastChangeTime and is rebroadcast.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(mapDeleteListener);
        cacheMap.statusListener = statusListener;

        // Each receiver is registered only when it is not already present, and onDestroy nulls it
        // after unregistering, so a recreated service registers it again. This filter lists every
        // FileDownloader result that the receiver handles.
        if (downloaderReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app930293.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev413647.app930293.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev413647.app930293.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev413647.app930293.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev413647.app930293.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);


            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }

        }

        if (saverReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app930293.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev413647.app930293.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev413647.app930293.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);


            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // An empty name means no save is in flight and gives startSaver a non-null value
                // to compare against.
                saverFilename = "";
            }

        }

        if (loaderReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app930293.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev413647.app930293.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev413647.app930293.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev413647.app930293.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);


            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // The same applies to loads: startLoader compares against this name, and an empty
                // name means no load is in flight.
                loaderFilename = "";
            }

        }

        if (updaterReceiver == null) {

            // Updater results arrive for downloads that FileDownloaderReceiver forwarded because
            // another cache file requested them.
            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app930293.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev413647.app930293.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev413647.app930293.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);


            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }

        }

    }


    @Override
    public void onDestroy() {

        // Unregister all receivers
        if (downloaderReceiver != null) {
            // Receivers are unregistered first, so no downloader, saver, loader or updater result
            // reaches this instance after this point; the filename markers are reset as in
            // onCreate.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saverFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save the cache if there are pending changes, don't wait for SAVE_CACHE action to be sent
        saveIfChanged();

        // The save is requested before the table is dropped, because startSaver needs the map. The
        // listeners are then detached, so the map, which may still be held in the static cacheMaps
        // table, no longer calls back into this service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * If the cache map has pending changes, save them
     */
    private void saveIfChanged() {
        // Saves under currentFilename; when that name is empty, startSaver does nothing, so
        // changes made before any file was set stay only in memory.
        if (hasUnsavedChanges()) {

            startSaver(currentFilename, cacheMap);

        }
    }

    private boolean hasUnsavedChanges() {
        // Example: a change at 1500 after a save that started at 1000 gives true; once a save
        // started at 2000 reports SAVED, lastSaveTime is 2000 and the result is false until the
        // next change.
        return (lastChangeTime > lastSaveTime);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Commands are dispatched by action; any action not matched below is ignored, and the
        // service still returns START_NOT_STICKY.
        final String action = intent.getAction();

        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {

            // A missing or empty EXTRA_FILENAME falls back to the current file; if that is empty
            // too, saveCache receives an empty name and startSaver ignores it.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) &&
                    (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }

            // When EXTRA_ONLY_IF_CHANGED is false the save always runs; when it is true, the save
            // runs only if hasUnsavedChanges() holds.
            final boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);

            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }


        } else if (action.equals(ACTION_LOAD_CACHE)) {

            // Same fallback as for saving; startLoader then ignores an empty name and any name
            // that is already loading.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) &&
                    (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }

            startLoader(filename);

        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {

            // The boolean from download() is dropped on this path; callers learn the outcome only
            // through broadcasts and the optional pending intent.
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            download(uri, overwrite, autoplay, pendingIntent);

        } else if (action.equals(ACTION_DELETE)) {

            // deleteCached's boolean is dropped here as well; only its broadcasts report the
            // result.
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCached(uri);
        }


        // With START_NOT_STICKY, the system does not recreate the service after its process is
        // killed unless new start commands are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);


    }


    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind instead of onBind when clients bind again
        // after all of them have unbound.
        return true;
    }


    /*
        CacheSession interface
     */


    // Get CacheItem for given uri, or empty default data
    public final CacheItem getCacheItem(String uri) {
        // Each read falls back to a default (an empty item, false, or an empty path) when cacheMap
        // is null, which is the case after onDestroy.
        if (cacheMap != null)
            return cacheMap.getItem(uri);
        return CacheItem.empty();
    }


    /*
        Properties
     */


    public final boolean isDownloaded(String key) {
        if (cacheMap != null)
            return cacheMap.isDownloaded(key);
        return false;
    }

    public final boolean isInCache(String key) {
        if (cacheMap != null)
            return cacheMap.isInCache(key);
        return false;
    }

    public final String getCachedPath(String key) {
        if (cacheMap != null)
            return cacheMap.getCachedPath(key);
        return "";
    }


    /**
     * Enqueue download of file. Equivalent to download() with default params
     *
     * @param uri The URI to download
     * @return true if the download was queued or the file is already cached or pending
     */
    public final boolean enqueueDownload(String uri) {
        // Uses no overwrite, no autoplay and no pending intent; the return rules are those of
        // download().
        return download(uri, false, false, null);
    }

    /**
     * Cancel the download of the given URI
     *
     * @param uri The URI already queued for download
     */
    public final void cancelDownload(String uri) {
        // Only items in the QUEUED or DOWNLOADING state trigger a cancel. The state is not changed
        // here: the CANCELLED broadcast from FileDownloader sets it and releases the
        // active-download count.
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.State state = cacheMap.getState(uri);
            if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {

                // Explicit intent to FileDownloader with its CANCEL action; it carries the same
                // URI, timestamp and cache-file extras that download() sends.
                Intent i = new Intent("com.mivorio.dev413647.app930293.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                i.putExtra(EXTRA_FROM_URI, uri);
                i.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                // Tell the downloader which cache file requested the cancel
                i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                // Start the downloader, sending the cancel message
                startService(i);
            }
        }
    }

    /**
     * Set whether uri should be kept in cache or not
     *
     * @param uri  The URI to set
     * @param keep True to add to cache, false to remove from cache
     */
    public final void setKeep(String uri, boolean keep) {
        if (cacheMap != null)
            cacheMap.setKeep(uri, keep);
    }

    /**
     * Delete cached file with given uri
     */
    public final boolean deleteCached(final String filename) {
        // Returns false without doing anything when there is no table, the name is empty, the
        // device is offline or the key is not cached. Otherwise it returns true at once, before
        // any background deletion has finished.
        if (cacheMap != null && filename != null && filename.length() > 0 && NetworkState.isConnected()) {
            if (cacheMap.isInCache(filename)) {

                // An empty cached path still returns true but leaves the item unchanged.
                final String path = cacheMap.getCachedPath(filename);
                if (path != null && path.length() > 0) {

                    File f = new File(path);
                    if (f.exists()) {

                        // The file still exists, delete it in the background
                        FileCheckTask.FileCheckCallback callback = new FileCheckTask.FileCheckCallback() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {

                                    // The file was deleted, update the cache item
                                    cacheMap.setKeep(filename, false);
                                    cacheMap.setState(filename, CacheItem.State.READY);

                                    broadcastDeleted(filename, path);

                                } else {

                                    broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));

                                }
                            }
                        };

                        FileCheckTask task = new FileCheckTask(callback);
                        task.execute(path);

                    } else {

                        // File is not present anymore, just update the cache item
                        cacheMap.setKeep(filename, false);
                        // A file that is already gone is treated as deleted, but no DELETED
                        // broadcast is sent in this branch.
                        cacheMap.setState(filename, CacheItem.State.READY);

                    }
                }

                return true;
            }

        }

        return false;
    }


    /**
     * Queue a URI to download in background
     *
     * @param uri           The URI to download
     * @param overwrite     True to overwrite file in cache, False to use the file in cache if we have one
     * @param autoplay      Passed on to the downloader with the pending intent; a cached file sends it at once
     * @param pendingIntent An optional intent that will be sent when the download is finished
     * @return true if the download was queued or the file is already cached or pending
     */
    public final boolean download(String uri, final boolean overwrite, final boolean autoplay, final PendingIntent pendingIntent) {

        // A URI that is still awaiting a result returns true without a second request, so
        // activeDownloads and the foreground state count it only once.
        if (isPending(uri)) {
            return true;
        }

        if (cacheMap != null) {
            if (uri != null && uri.length() > 0) {

                // Without overwrite, a cached entry is reused only if its file still exists on
                // disk; a missing file falls through to a fresh download.
                if (!overwrite && cacheMap.isInCache(uri)) {

                    String cachedPath = cacheMap.getCachedPath(uri);

                    File f = new File(cachedPath);
                    if (f.exists()) {

                        // READY marks the item as usable, and callers learn its path from the
                        // ALREADY_IN_CACHE broadcast. With autoplay, the pending intent is sent
                        // now because no download will follow; a cancelled pending intent is
                        // ignored.
                        cacheMap.setState(uri, CacheItem.State.READY);

                        // File in cache, and we don't need to overwrite it
                        // Broadcast the fact that it's already in cache
                        Intent i = new Intent();
                        i.setAction(BROADCAST_AUDIO_CACHE_ALREADY_IN_CACHE);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_FROM_URI, uri);
                        i.putExtra(EXTRA_TO_PATH, cachedPath);

                        localBroadcastManager.sendBroadcast(i);

                        // The cached file plays at once, as a finished download would play it
                        if (autoplay && pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                        return true;
                    }

                }

                // When offline, the request returns false and leaves the item's state untouched.
                if (NetworkState.isConnected()) {

                    cacheMap.setState(uri, CacheItem.State.QUEUED);

                    // mkdirs creates the cache folder on first use; its result is not checked.
                    File resolvedDirectory = new File(cacheMap.getDirectory());
                    resolvedDirectory.mkdirs();

                    // The item's path is first set to a temporary path, and the destination sent
                    // to the downloader is then read back with getCachedPath, so the downloader
                    // writes wherever the map now reports for this URI.
                    String path = cacheMap.getTempPath(uri);
                    cacheMap.setPath(uri, path);

                    Intent i = new Intent(this, FileDownloader.class);
                    i.putExtra(EXTRA_FROM_URI, uri);
                    i.putExtra(EXTRA_TO_PATH, cacheMap.getCachedPath(uri));
                    // Asks for audio content; text/html responses are listed below as
                    // unacceptable.
                    i.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                    i.putExtra(EXTRA_AUTOPLAY, autoplay);

                    // Tell the downloader which cache file requested the download
                    i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                    i.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                    if (pendingIntent != null)
                        i.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);

                    // The downloader always receives overwrite as false; the caller's overwrite
                    // flag only decides, above, whether an existing cached file is reused.
                    i.putExtra(EXTRA_OVERWRITE, false);

                    // Reject HTML responses
                    ArrayList<String> list = new ArrayList<String>();
                    list.add("text/html");


                    i.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, list);

                    // The content text is reset to empty because the builder is shared and may
                    // still hold the file name from the last progress update.
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();

                    // Start the foreground service
                    activeDownloads++;
                    // The counter rises before the notification is shown. Each finished, cancelled
                    // or failed result for a pending URI brings it back down, and at zero the
                    // receiver saves and calls stopForeground. Progress updates reuse this
                    // notification id, so they replace this notification.
                    startForeground(R.id.audio_download_notification,
                            notification);
                    startService(i);


                    // Remember that we are waiting for a result for this uri
                    addPendingFile(uri);

                    // true means a request was sent; the outcome arrives later through
                    // FileDownloaderReceiver.
                    return true;
                }
            }
        }

        return false;
    }


    final void broadcastError() {
        // Sends the generic error with an empty EXTRA_FILE, so listeners cannot tie it to a
        // particular item.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_AUDIO_CACHE_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_AUDIO_CACHE_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, file);
        localBroadcastManager.sendBroadcast(intent);
    }

    private static final String BROADCAST_AUDIO_CACHE_DELETED = "com.mivorio.dev413647.app930293.AudioCache.broadcast.DELETED";
    final void broadcastDeleted(String uri, String path) {
        Intent i = new Intent();
        i.setAction(BROADCAST_AUDIO_CACHE_DELETED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, uri);
        i.putExtra(EXTRA_TO_PATH, path);

        localBroadcastManager.sendBroadcast(i);
    }

    private static final String BROADCAST_AUDIO_CACHE_DOWNLOADED = "com.mivorio.dev413647.app930293.AudioCache.broadcast.DOWNLOADED";
    final void broadcastDownloaded(String from, String to) {
        Intent i = new Intent();
        i.setAction(BROADCAST_AUDIO_CACHE_DOWNLOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, from);
        i.putExtra(EXTRA_TO_PATH, to);

        localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastDownloading(String from, String to) {
        Intent i = new Intent();
        i.setAction(BROADCAST_AUDIO_CACHE_DOWNLOADING);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, from);
        i.putExtra(EXTRA_TO_PATH, to);

        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Broadcast sent when a cache file was loaded
     */
    protected static final String BROADCAST_AUDIO_CACHE_LOADED = "com.mivorio.dev413647.app930293.AudioCache.broadcast.LOADED";
    /**
     * Tells listeners, through EXTRA_FILENAME, which cache file finished loading or merging.
     */
    final void broadcastLoaded(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_AUDIO_CACHE_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(i);
    }


    /**
     * Broadcast sent when loading or saving a cache file was cancelled
     */
    protected static final String BROADCAST_AUDIO_CACHE_CANCELLED = "com.mivorio.dev413647.app930293.AudioCache.broadcast.CANCELLED";
    final void broadcastCancelled(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_AUDIO_CACHE_CANCELLED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(i);
    }



    /**
     * Only one load per name runs at a time: a request for the name already in loaderFilename is
     * dropped until a loader result clears it. A load for a different name replaces
     * loaderFilename, so CANCELLED, FILE_NOT_FOUND and ERROR results of the earlier load no longer
     * match and are ignored. A null or empty name does nothing.
     */
    final void startLoader(String filenameToLoad) {
        if (filenameToLoad != null && filenameToLoad.length() > 0)
            if (!filenameToLoad.equals(loaderFilename)) {
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra(EXTRA_FILENAME, filenameToLoad);
                loaderFilename = filenameToLoad;
                startService(i);

                // If this file was pending, it is loading now
                if (filenameToLoad.equals(pendingFilename)) {
                    pendingFilename = "";
                }

            } else {
                // Don't load, we're already loading this file
            }
    }

    /**
     * Static name-to-map table shared by all instances. A null or empty name is ignored, and a
     * null map removes the entry; the table is a ConcurrentHashMap, which rejects null keys and
     * values.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {

        if (filename != null && filename.length() > 0) {

            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {

                if (map != null) {

                    // Put new item in map or update existing
                    cacheMaps.put(filename, map);

                } else {
                    // Remove the entry
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any map has been stored, or when no map is stored
     * under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    ///////////////// EVENT Listeners

    private StatusListener listener;

    ///////////////// END EVENT Listeners


    private static final String EXTRA_FROM_URI = "com.mivorio.dev413647.app930293.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev413647.app930293.extra.TO_PATH";

    private static final String EXTRA_OVERWRITE = "com.mivorio.dev413647.app930293.extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev413647.app930293.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev413647.app930293.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev413647.app930293.extra.ACCEPT_HEADER";
    /**
     * Marks downloads and cancels with the cache file that requested them, so that results can be
     * told apart by file.
     */
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev413647.app930293.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev413647.app930293.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev413647.app930293.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev413647.app930293.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev413647.app930293.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev413647.app930293.extra.ERROR_MESSAGE";
    private static final String EXTRA_KEY = "com.mivorio.dev413647.app930293.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev413647.app930293.extra.PATH";
    /**
     * Flags a loader request from mergeCache; the loader receiver checks the same key on results
     * to merge instead of switching files, and to drop errors for such loads.
     */
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev413647.app930293.extra.MERGE_AND_DELETE";
    /**
     * For AudioCacheLoader
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev413647.app930293.extra.FILENAME";

    protected static final String ACTION_START = "com.mivorio.dev413647.app930293.AudioCache.action.START";

    protected static final String ACTION_SAVE_CACHE = "com.mivorio.dev413647.app930293.AudioCache.action.SAVE_CACHE";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev413647.app930293.extra.ONLY_IF_CHANGED";

    protected static final String ACTION_LOAD_CACHE = "com.mivorio.dev413647.app930293.AudioCache.action.LOAD_CACHE";

    protected static final String ACTION_SET_ITEM = "com.mivorio.dev413647.app930293.AudioCache.action.SET_ITEM";

    protected static final String ACTION_DOWNLOAD = "com.mivorio.dev413647.app930293.AudioCache.action.DOWNLOAD";

    protected static final String ACTION_DELETE = "com.mivorio.dev413647.app930293.AudioCache.action.DELETE";

    private static final String BROADCAST_AUDIO_CACHE_ERROR = "com.mivorio.dev413647.app930293.AudioCache.broadcast.ERROR";
    private static final String BROADCAST_AUDIO_CACHE_ALREADY_IN_CACHE = "com.mivorio.dev413647.app930293.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_AUDIO_CACHE_SAVED = "com.mivorio.dev413647.app930293.AudioCache.broadcast.SAVED";
    private static final String BROADCAST_AUDIO_CACHE_DOWNLOADING = "com.mivorio.dev413647.app930293.AudioCache.broadcast.DOWNLOADING";


    /**
     * Save the cache map to the given file
     */
    private void saveCache(String filename) {

        startSaver(filename, cacheMap);

    }


    /**
     * Only one save per name runs at a time: while saverFilename equals the name, further requests
     * are dropped and saveStartTime keeps the start time of the running save. Otherwise the map is
     * stored in the static table under the name, and the saver is started through ContextCompat,
     * which uses startForegroundService on Android O and later. An empty name or a null map does
     * nothing.
     */
    private void startSaver(String filename, AudioCacheMap map) {

        if (filename != null && filename.length() > 0) {

            if (map != null) {

                if (!filename.equals(saverFilename)) {
                    Intent i = new Intent(this, AudioCacheSaver.class);
                    putCacheMap(filename, map);
                    i.putExtra(EXTRA_FILENAME, filename);
                    saverFilename = filename;
                    // Taken before the saver starts, so any change after this moment is later than
                    // the resulting lastSaveTime and keeps hasUnsavedChanges true.
                    saveStartTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(this, i);

                } else {
                    // Already saving this file
                }

            }
        }
    }

    /**
     * Merge the given cache file into the current one, unless it was marked as not found
     */
    public final void mergeCache(String filename) {
        // Skips files previously marked as not found in the AudioCacheService preferences, and
        // skips the current file. The loader is started directly rather than through startLoader,
        // so loaderFilename is untouched, and results come back flagged with
        // EXTRA_MERGE_AND_DELETE.
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    // The key is notfound_ followed by the file name, the same key that
                    // markNotFound writes.
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFilename)) {
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra(EXTRA_FILENAME, filename);
                i.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(i);
            }
        }
    }


    /////////////////////////////////////////////////////////////////////////////

    private String loaderFilename;
    /**
     * Static, so stored maps outlive a single service instance; keys are cache file names.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the save in flight, or empty; results for any other name are ignored.
     */
    private String saverFilename;

    /**
     * Turns delete results reported by a map into DELETED or error broadcasts; it is attached to
     * each map that this service creates or takes into use.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String uri, String to, boolean success) {

            if (success) {
                broadcastDeleted(uri, to);
            } else {

                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, to));

            }
        }
    };

    /**
     * Cache table currently in use
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);

    /**
     * Attached to each map taken into use, so every state change it reports marks the data as
     * changed, is rebroadcast as STATUS_CHANGE with the state name and item, and is passed to
     * listener when one is set.
     */
    private StatusListener statusListener = new StatusListener() {

        @Override
        public void onStatusChanged(String filename, CacheItem.State status) {

            // The status already changed, set last change time
            lastChangeTime = System.currentTimeMillis();

            Intent intentStatusChanged = new Intent();
            intentStatusChanged.setAction(BROADCAST_AUDIO_STATUS_CHANGE);
            intentStatusChanged.addCategory(Intent.CATEGORY_DEFAULT);
            intentStatusChanged.putExtra(EXTRA_STATUS, status.name());
            intentStatusChanged.putExtra(EXTRA_FILE, filename);

            localBroadcastManager.sendBroadcast(intentStatusChanged);

            if (listener != null) {
                listener.onStatusChanged(filename, status);
            }
        }
    };


    /**
     * Add a file to the list of pending files that are being waited by FileDownloader
     * for a result, whether positive or negative
     * @param fromUri The original uri of the file waited. This is not a filename with path
     */
    private void addPendingFile(String fromUri) {

        // ArraySet keeps one entry per URI, so a DOWNLOADING broadcast that adds the same URI
        // again changes nothing.
        if (pendingFiles == null)
            pendingFiles = new ArraySet<>();

        pendingFiles.add(fromUri);
    }


    /**
     * Return whether the given file was added to pending and is waiting for a result
     * @param fromUri The original uri of the file waited. This is not a filename with path
     */
    final boolean isPending(String fromUri) {
        // A null URI or a null set returns false.
        return (pendingFiles != null && fromUri != null && pendingFiles.contains(fromUri));
    }

    /**
     * Broadcast sent when changing item status
     */
    public static final String BROADCAST_AUDIO_STATUS_CHANGE =
            "com.mivorio.dev413647.app930293.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Extra passed with BROADCAST_AUDIO_STATUS_CHANGE to
     * tell new media status
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev413647.app930293.extra.STATUS";
    /**
     * Extra passed with various broadcasts to tell which media item is involved
     */
    private static final String EXTRA_FILE = "com.mivorio.dev413647.app930293.extra.FILE";


    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Built lazily with the channel id used in onCreate; setOnlyAlertOnce keeps repeated progress
     * updates silent, and setOngoing stops the user from dismissing the notification.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), notificationChannelId)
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
     * Channel id shared by the channel created in onCreate and by the notification builder.
     */
    private static final String notificationChannelId = "audio_cache";

    ///////////////// Individual phase receivers

    /**
     * Receives state changes and progress from FileDownloader
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Handles all five downloader actions in one pass; each block acts only when the item
            // belongs to the current cache file or is already marked downloaded in cacheMap.
            final String action = intent.getAction();

            boolean usedByCurrentFile = false;
            // The requesting cache file comes from the extra that download() or cancelDownload()
            // set; a missing extra never matches.
            String audioCacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            if (audioCacheFilename != null && audioCacheFilename.equals(currentFilename)) {
                // The download was requested for the current cache file
                usedByCurrentFile = true;
            }

            if ("com.mivorio.dev413647.app930293.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {

                    // Moves the item to DOWNLOADING and marks it pending again, so its later
                    // result is treated as an active download.
                    if (usedByCurrentFile || cacheMap.isDownloaded(from)) {
                        String to = intent.getStringExtra(EXTRA_TO_PATH);

                        cacheMap.setState(from, CacheItem.State.DOWNLOADING);

                        addPendingFile(from);
                        broadcastDownloading(from, to);

                    }

                }


            }


            if ("com.mivorio.dev413647.app930293.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {


                    if (usedByCurrentFile || cacheMap.isDownloaded(from)) {
                        String to = intent.getStringExtra(EXTRA_TO_PATH);

                        // setKeep(true) followed by DOWNLOADED records the finished file in this
                        // map.
                        cacheMap.setKeep(from, true);
                        cacheMap.setState(from, CacheItem.State.DOWNLOADED);

                        // The pending intent is sent only when the downloader echoes autoplay as
                        // true; a cancelled intent is ignored.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // wasActive is read before removePending, which would make isPending false
                        // and skip the counter decrement. Example: with two active downloads,
                        // finishing one pending URI leaves one, so the service stays in the
                        // foreground.
                        boolean wasActive = usedByCurrentFile || isPending(from);
                        removePending(from);
                        broadcastDownloaded(from, to);
                        if (wasActive) {
                            finishActiveDownload();
                        }

                    }

                    // The download belongs to another cache file, let the updater record it there
                    if (!usedByCurrentFile) {
                        // Both blocks can run for one result: an item already downloaded in this
                        // map but requested by another cache file is updated above and still
                        // forwarded to the updater for that other file.
                        String to = intent.getStringExtra(EXTRA_TO_PATH);

                        // Forwarding needs both the other file's name and a destination path; if
                        // either is missing, nothing is recorded for that file.
                        if (audioCacheFilename != null && audioCacheFilename.length() > 0 && to != null && to.length() > 0) {

                            Intent i = new Intent("com.mivorio.dev413647.app930293.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Pass on the extras of the downloader broadcast
                            if (intent != null)
                                i.putExtras(intent.getExtras());
                            // putExtras copied every downloader extra, autoplay ones included. The
                            // updater's own keys are added on top.
                            // An item that this map keeps too has played above already.
                            if (cacheMap.isDownloaded(from))
                                i.putExtra(EXTRA_AUTOPLAY, false);
                            // The updater gets the key and path under its own extra names on top
                            // of the copied extras, and is started as a foreground service on
                            // Android O and later.
                            i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFilename);
                            i.putExtra(EXTRA_KEY, from);
                            i.putExtra(EXTRA_PATH, to);
                            // Start service, it will do the job and finish broadcasting
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }

                    }
                }

            }

            if ("com.mivorio.dev413647.app930293.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    // Only items of the current file, or items already downloaded here, update the
                    // notification.
                    if (usedByCurrentFile || cacheMap.isDownloaded(from)) {
                        long downloaded = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0L);
                        long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0L);
                        String downloadedPath = "";
                        String to = intent.getStringExtra(EXTRA_TO_PATH);
                        if (to != null && to.length() > 0) {

                            downloadedPath = to;

                            // Only the last path segment is shown, so /x/audio_cache/a.mp3 becomes
                            // a.mp3. A backslash is tried when there is no slash, and a name with
                            // neither is shown whole.
                            int lastSeparator = downloadedPath.lastIndexOf('/');
                            if (lastSeparator < 0)
                                lastSeparator = downloadedPath.lastIndexOf('\\');
                            if (lastSeparator >= 0) {
                                // show only the file name in progress
                                downloadedPath = downloadedPath.substring(lastSeparator + 1);
                            }
                        }

                        // Progress uses the total bytes as the maximum and the downloaded bytes as
                        // the current value, and is posted under the startForeground id, so it
                        // replaces the foreground notification.
                        Notification notification = getNotificationBuilder()
                                .setContentText(downloadedPath)
                                            .setProgress((int)total, (int)downloaded, false)
                                            .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);

                    }
                }

            }

            if ("com.mivorio.dev413647.app930293.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {

                    if (usedByCurrentFile || cacheMap.isDownloaded(from)) {

                        // The state becomes CANCELLED for any matching item, but the counter drops
                        // only for the current file's downloads or for pending URIs.
                        cacheMap.setState(from, CacheItem.State.CANCELLED);

                        if (usedByCurrentFile || isPending(from)) {

                            removePending(from);
                            finishActiveDownload();

                        }
                    }

                }


            }

            if ("com.mivorio.dev413647.app930293.FileDownloader.broadcast.ERROR".equals(action)) {

                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {

                    if (usedByCurrentFile || cacheMap.isDownloaded(from)) {

                        cacheMap.setState(from, CacheItem.State.ERROR);

                        // When the downloader supplies a message, it is passed on together with
                        // the item key; otherwise the generic error with no item is sent.
                        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (message != null && message.length() > 0) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_AUDIO_CACHE_ERROR);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_ERROR_MESSAGE, message);
                            i.putExtra(EXTRA_FILE, from);
                            localBroadcastManager.sendBroadcast(i);
                        } else {
                            broadcastError();
                        }

                        if (usedByCurrentFile || isPending(from)) {

                            removePending(from);
                            finishActiveDownload();

                        }
                    }

                }

            }
        }

        private void removePending(String uri) {

            // Dropping the set when it empties mirrors addPendingFile, which recreates the set on
            // demand.
            if (pendingFiles != null) {
                pendingFiles.remove(uri);
                if (pendingFiles.isEmpty())
                    pendingFiles = null;
            }
        }

        private void finishActiveDownload() {

            // We are not an active download anymore
            activeDownloads--;

            if (activeDownloads <= 0) {
                activeDownloads = 0;

                // No active downloads left: save pending changes and leave foreground
                saveIfChanged();

                stopForeground(true);
            }
        }

    }

    /**
     * Receives results from AudioCacheSaver
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each result is accepted only when its file name equals saverFilename, and results of
            // any other save are ignored. An accepted result clears saverFilename, so the same
            // name can be saved again, and starts any load waiting in pendingFilename.
            final String action = intent.getAction();

            if ("com.mivorio.dev413647.app930293.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String file = intent.getStringExtra(EXTRA_FILENAME);

                // Only accept the result of the last requested save
                if (file != null && file.equals(saverFilename)) {

                    // A change made while the saver wrote stays unsaved.
                    lastSaveTime = saveStartTime;

                    // Rebroadcast as the service's own SAVED event, carrying the file name.
                    Intent i = new Intent();
                    i.setAction(BROADCAST_AUDIO_CACHE_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, file);
                    localBroadcastManager.sendBroadcast(i);

                    saverFilename = "";

                    // If a load is pending, start it now
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        // Cleared after startLoader, which already clears it when the names match;
                        // this second clear also covers a load that was skipped because that name
                        // was already loading.
                        pendingFilename = "";
                    }
                }

                return;
            }

            // A cancelled save leaves lastSaveTime unchanged, so the changes stay unsaved and the
            // next saveIfChanged tries again.
            if ("com.mivorio.dev413647.app930293.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.equals(saverFilename)) {

                    broadcastCancelled(file);

                    saverFilename = "";

                    // If a load is pending, start it now
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }

                return;
            }

            // An error likewise leaves the data marked unsaved; listeners get the generic error
            // with no file.
            if ("com.mivorio.dev413647.app930293.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.equals(saverFilename)) {

                    broadcastError();

                    saverFilename = "";

                    // If a load is pending, start it now
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }

            }
        }

    }

    /**
     * Receives results from AudioCacheLoader
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // LOADED has two paths: a merge result folds the loaded map into the one in use, and a
            // normal result is accepted only when it matches the current file name, not
            // loaderFilename.
            if ("com.mivorio.dev413647.app930293.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);

                if (file != null && file.length() > 0) {

                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {

                        // A merge of the current file itself is skipped and reports nothing.
                        boolean loaded = false;

                        // Merge the loaded file into the current cache, then delete it
                        if (!file.equals(currentFilename)) {

                            // The loaded map is looked up in the static table by name; if none is
                            // stored there, the merge does nothing and no LOADED broadcast is
                            // sent.
                            AudioCacheMap nextMap = getCacheMap(file);
                            if (nextMap != null) {

                                // The listeners are moved onto the loaded map before it becomes
                                // cacheMap, so its state changes mark the data changed and are
                                // rebroadcast.
                                nextMap.deleteListener = mapDeleteListener;
                                nextMap.statusListener = statusListener;

                                // mergeFrom is called on the loaded map with the previous table;
                                // the combined map then replaces cacheMap and is stored under the
                                // current file name.
                                if (nextMap != cacheMap && cacheMap != null) {
                                    nextMap.mergeFrom(cacheMap);
                                }
                                cacheMap = nextMap;

                                putCacheMap(currentFilename, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; if the file exists, its path goes to
                                // FileCheckTask, whose result is not used.
                                File f = getFileStreamPath(file);
                                String path = f.getAbsolutePath();
                                if (f.exists()) {

                                    // Delete the merged file in the background
                                    FileCheckTask.FileCheckCallback callback = new FileCheckTask.FileCheckCallback() {
                                        @Override
                                        public void onResult(boolean success) {

                                        }
                                    };

                                    FileCheckTask task = new FileCheckTask(callback);
                                    task.execute(path);

                                }

                                // The name is marked not found, so mergeCache skips it from now
                                // on, and it is removed from the static table because its data now
                                // lives under the current file.
                                AudioCacheService.markNotFound(AudioCacheService.this, file);

                                if (cacheMaps != null) {
                                    cacheMaps.remove(file);
                                }

                                loaded = true;
                            }

                        }

                        // Bumping lastChangeTime makes hasUnsavedChanges true, so the merged data
                        // is written at the next save.
                        if (loaded) {
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(file);
                        }

                    } else if (file.equals(currentFilename)) {

                        // setCurrentFile looks up the map stored under this name and, if one is
                        // there, calls mergeFrom on it with the table in use before taking it
                        // over; the pending marker for this name is then cleared.
                        setCurrentFile(file, true);

                        if (file.equals(pendingFilename)) {
                            pendingFilename = "";
                        }

                        // Marks the loaded data as changed, so a later save writes it.
                        lastChangeTime = System.currentTimeMillis();

                        // Broadcast data loaded
                        broadcastLoaded(file);

                        // loaderFilename is cleared last, so the same file can be loaded again.
                        loaderFilename = "";
                    }
                }

                return;
            }

            if ("com.mivorio.dev413647.app930293.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load in flight is reported; the results of an earlier load that
                // startLoader replaced are ignored.
                if (file != null && file.equals(loaderFilename)) {

                    broadcastCancelled(file);

                    loaderFilename = "";

                }

                return;
            }

            if ("com.mivorio.dev413647.app930293.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);

                // A missing file in a merge is recorded so that mergeCache will not try it again;
                // for a normal load, the generic error is sent only if it is the load in flight.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {

                    AudioCacheService.markNotFound(AudioCacheService.this, file);

                } else if (file != null && file.equals(loaderFilename)) {
                    broadcastError();

                    loaderFilename = "";

                }

                return;
            }

            if ("com.mivorio.dev413647.app930293.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                // Errors for merge loads are dropped without a broadcast; a normal load's error is
                // reported only if it is the load in flight.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
                    if (file != null && file.equals(loaderFilename)) {

                        broadcastError();

                        loaderFilename = "";

                    }
            }

        }

    }

    private static final void markNotFound(Context context, String file) {
        // Writes notfound_ plus the name as true in the AudioCacheService preferences; apply()
        // updates memory at once and writes to disk in the background. A null or empty name writes
        // nothing.
        if (file != null && file.length() > 0) {

            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }

            }
        }
    }


    /**
     * When no map is stored under the name, a new empty one takes over with the status listener,
     * is stored under the name, and a load from disk is requested. Otherwise the stored map gets
     * both listeners and, when mergeWithPrevious is set and it differs from the current table,
     * mergeFrom is called on it with that table before it replaces cacheMap. currentFilename is
     * set last on either path.
     */
    private void setCurrentFile(String filenameToSet, boolean mergeWithPrevious) {

        // Lookup table for the item with this filename
        AudioCacheMap existingMap = getCacheMap(filenameToSet);
        // If we don't have the item in the table
        if (existingMap == null) {
            // Then create an empty one
            cacheMap = new AudioCacheMap(mapDeleteListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(filenameToSet, cacheMap);

            // And load it from disk
            startLoader(filenameToSet);

        } else {

            existingMap.deleteListener = mapDeleteListener;
            existingMap.statusListener = statusListener;

            if (mergeWithPrevious && cacheMap != null && existingMap != cacheMap)
                existingMap.mergeFrom(cacheMap);
            cacheMap = existingMap;

        }

        currentFilename = filenameToSet;
    }

    public final void setCurrent(String filenameToSet) {

        // Cases: the same name with a table present returns at once. A new name while a file was
        // set stores the old table under the old name, requests its save and switches without
        // merging. A new name when no file was set yet switches with merging, so items gathered
        // before any file was chosen carry into the named file's table. With no table at all, it
        // switches without merging. An empty name does nothing.
        if (filenameToSet.length() > 0) {

            // If filename changed, then save cache of the previous one
            final boolean filenameChanged = !filenameToSet.equals(currentFilename);
            if (cacheMap != null && !filenameChanged) {

                return;

            } else if (cacheMap != null && filenameChanged) {

                if (currentFilename != null && currentFilename.length() > 0) {
                    putCacheMap(currentFilename, cacheMap);
                    saveCache(currentFilename);
                    setCurrentFile(filenameToSet, false);
                } else {
                    setCurrentFile(filenameToSet, true);
                }

            } else {

                setCurrentFile(filenameToSet, false);
            }
        }
    }

    public final void setProgress(String key, int progress) {
        // Ignored when no table is in use, as after onDestroy.
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, CacheItem.State status) {
        if (cacheMap != null) {
            cacheMap.setState(key, status);
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Receives results from AudioCacheUpdater for downloads that FileDownloaderReceiver
            // forwarded because another cache file requested them.
            final String action = intent.getAction();

            if ("com.mivorio.dev413647.app930293.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {

                    String path = intent.getStringExtra(EXTRA_PATH);

                    // Autoplay comes from the copied downloader extras; it was set to false when
                    // this service's map already played the item, so the item is not played again
                    // here.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The pending intent is no longer valid
                            }
                        }
                    }

                    // For a pending key, the steps of finishActiveDownload are repeated inline:
                    // unmark the key, broadcast DOWNLOADED, lower the counter and, at zero, save
                    // and leave the foreground. A key that is not pending only gets the broadcast.
                    if (isPending(key)) {

                        // Remove us from pending
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);
                            if (pendingFiles.isEmpty())
                                pendingFiles = null;
                        }

                        broadcastDownloaded(key, path);


                        // We are not an active download anymore
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // No active downloads left: save pending changes and leave foreground
                            saveIfChanged();

                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);

                    }

                }

                return;
            }

            if ("com.mivorio.dev413647.app930293.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {

                    // Cancelled and failed updates send no broadcast; they only release a pending
                    // key and its active-download count.
                    if (isPending(key)) {

                        // Remove us from pending
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);
                            if (pendingFiles.isEmpty())
                                pendingFiles = null;
                        }

                        // We are not an active download anymore
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // No active downloads left: save pending changes and leave foreground
                            saveIfChanged();

                            stopForeground(true);
                        }

                    }
                }

                return;
            }


            if ("com.mivorio.dev413647.app930293.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {

                    if (isPending(key)) {

                        // Remove us from pending
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);
                            if (pendingFiles.isEmpty())
                                pendingFiles = null;
                        }

                        // We are not an active download anymore
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // No active downloads left: save pending changes and leave foreground
                            saveIfChanged();

                            stopForeground(true);
                        }

                    }
                }

            }
        } // receive
    } // receiver


}
