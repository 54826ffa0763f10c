package com.cynelia.yasinwaqiahmulkrahmankahfi;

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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * The intent action to start the service.
     */
    public static final String ACTION_START = "com.cynelia.yasinwaqiahmulkrahmankahfi.AudioCache.action.START";

    /**
     * The intent action to load the audio cache file.
     */
    public static final String ACTION_LOAD_CACHE = "com.cynelia.yasinwaqiahmulkrahmankahfi.AudioCache.action.LOAD_CACHE";

    /**
     * The intent action to set an item in the audio cache. It is currently ignored.
     */
    public static final String ACTION_SET_ITEM = "com.cynelia.yasinwaqiahmulkrahmankahfi.AudioCache.action.SET_ITEM";

    /**
     * The intent action to cause the audio cache file to be saved.
     */
    public static final String ACTION_SAVE_CACHE = "com.cynelia.yasinwaqiahmulkrahmankahfi.AudioCache.action.SAVE_CACHE";

    /**
     * The intent action to cause a file to be downloaded to the audio cache.
     */
    public static final String ACTION_DOWNLOAD = "com.cynelia.yasinwaqiahmulkrahmankahfi.AudioCache.action.DOWNLOAD";

    /**
     * The intent action to cause a cached file to be deleted.
     */
    public static final String ACTION_DELETE = "com.cynelia.yasinwaqiahmulkrahmankahfi.AudioCache.action.DELETE";

    /**
     * Broadcast: the status of an item in the audio cache has changed. This broadcast carries
     * the same key and status as {@link AudioCacheController.StatusListener#setStatus}.
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.cynelia.yasinwaqiahmulkrahmankahfi.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Broadcast: audio cache has been saved.
     */
    public static final String BROADCAST_SAVED = "com.cynelia.yasinwaqiahmulkrahmankahfi.AudioCache.broadcast.SAVED";

    /**
     * Broadcast: saving or loading of the audio cache has been cancelled.
     */
    public static final String BROADCAST_CANCELLED = "com.cynelia.yasinwaqiahmulkrahmankahfi.AudioCache.broadcast.CANCELLED";

    /**
     * Broadcast: an error occurred with the audio cache.
     */
    public static final String BROADCAST_ERROR = "com.cynelia.yasinwaqiahmulkrahmankahfi.AudioCache.broadcast.ERROR";

    /**
     * Broadcast: audio cache has been loaded.
     */
    public static final String BROADCAST_LOADED = "com.cynelia.yasinwaqiahmulkrahmankahfi.AudioCache.broadcast.LOADED";

    /**
     * Broadcast: a file has been downloaded into the audio cache.
     */
    public static final String BROADCAST_DOWNLOADED = "com.cynelia.yasinwaqiahmulkrahmankahfi.AudioCache.broadcast.DOWNLOADED";

    /**
     * Broadcast: an already-cached file was requested.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.cynelia.yasinwaqiahmulkrahmankahfi.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Broadcast: a file download has started.
     */
    public static final String BROADCAST_DOWNLOADING = "com.cynelia.yasinwaqiahmulkrahmankahfi.AudioCache.broadcast.DOWNLOADING";

    /**
     * Broadcast: a cached file was deleted.
     */
    public static final String BROADCAST_DELETED = "com.cynelia.yasinwaqiahmulkrahmankahfi.AudioCache.broadcast.DELETED";

    /**
     * The extra corresponding to stored download URI.
     */
    public static final String EXTRA_DOWNLOAD_FROM_URI = "com.cynelia.yasinwaqiahmulkrahmankahfi.extra.FROM_URI";

    /**
     * The extra corresponding to saved file path.
     */
    public static final String EXTRA_SAVE_TO_PATH = "com.cynelia.yasinwaqiahmulkrahmankahfi.extra.TO_PATH";

    /**
     * The extra noting if the cache is only saved when it has changed.
     */
    public static final String EXTRA_ONLY_IF_CHANGED = "com.cynelia.yasinwaqiahmulkrahmankahfi.extra.ONLY_IF_CHANGED";

    /**
     * The extra corresponding to the file name of the saved audio cache data.
     */
    public static final String EXTRA_FILENAME = "com.cynelia.yasinwaqiahmulkrahmankahfi.extra.FILENAME";

    /**
     * See {@link AudioCacheService.AudioCacheLoaderReceiver}
     */
    public static final String EXTRA_MERGE_AND_DELETE = "com.cynelia.yasinwaqiahmulkrahmankahfi.extra.MERGE_AND_DELETE";

    /**
     * The extra noting if audio playback should start automatically after the download
     * completes successfully.
     */
    public static final String EXTRA_AUTOPLAY = "com.cynelia.yasinwaqiahmulkrahmankahfi.extra.AUTOPLAY";

    /**
     * The extra corresponding to the {@link PendingIntent} fired if
     * {@link AudioCacheService#EXTRA_AUTOPLAY} is true after the download completes successfully.
     */
    public static final String EXTRA_AUTOPLAY_INTENT = "com.cynelia.yasinwaqiahmulkrahmankahfi.extra.AUTOPLAY_INTENT";

    /**
     * The extra noting if an already cached file is downloaded again.
     */
    public static final String EXTRA_OVERWRITE = "com.cynelia.yasinwaqiahmulkrahmankahfi.extra.OVERWRITE";

    /**
     * The extra corresponding to the time the download was requested.
     */
    public static final String EXTRA_TIMESTAMP = "com.cynelia.yasinwaqiahmulkrahmankahfi.extra.TIMESTAMP";

    /**
     * The extra corresponding to the audio cache file, in case it is different than the
     * current listing cache.
     */
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.cynelia.yasinwaqiahmulkrahmankahfi.extra.AUDIO_CACHE_FILENAME";

    /**
     * The extra corresponding to a {@link CacheItem.Status}. This is used in broadcasts.
     */
    public static final String EXTRA_STATUS = "com.cynelia.yasinwaqiahmulkrahmankahfi.extra.STATUS";

    /**
     * The extra corresponding to the file or key a broadcast refers to.
     */
    public static final String EXTRA_FILE = "com.cynelia.yasinwaqiahmulkrahmankahfi.extra.FILE";

    /**
     * The extra corresponding to an error message.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.cynelia.yasinwaqiahmulkrahmankahfi.extra.ERROR_MESSAGE";

    /**
     * A global nonpersistent map that stores audio cache maps by file name for faster access.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * The audio cache map file that is currently being used.
     */
    String currentFileName = "";

    /**
     * The map file that's pending to be loaded. If this value is not an empty
     * string, when a save operation finishes, this value is loaded.
     */
    private String pendingFileName = "";

    /**
     * URIs whose downloads were started here or reported as downloading and have not
     * finished yet.
     */
    private Set<String> pendingDownloads;

    /**
     * The broadcast manager instance that is used to send receive broadcast Intents.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * An optional listener that is notified whenever the status of a cache item changes.
     */
    private AudioCacheController.StatusListener statusListener;

    /**
     * Broadcast receiver used for getting updates from the file downloader. One of
     * these is set when the service is created.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Broadcast receiver used for getting saved broadcast events.
     */
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * The actual file name that's being saved.
     */
    private String savingFileName;

    /**
     * Broadcast receiver used for loading the cache asynchronously.
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * The actual file name that's being loaded.
     */
    private String loadingFileName;

    /**
     * Broadcast receiver used to notify this service about the download status of
     * downloading files.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * A threshold timestamp that is updated whenever a change in the audio cache map occurs.
     */
    private long lastChangedTime;

    /**
     * A threshold timestamp of the last file save. This is compared to {@link #lastChangedTime}
     * to determine if the audio cache needs to be saved on the next cache-save operation.
     */
    private long lastSavedTime;

    /**
     * The builder that's used to display the service's notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * The notification manager instance used to update the notification displayed
     * when downloading.
     */
    private NotificationManager notificationManager;

    /**
     * The number of active downloads processing.
     */
    private int activeDownloads;

    /**
     * A callback interface used from the {@link AudioCacheMap} to perform actions in the
     * service when a file has been deleted.
     */
    private AudioCacheMap.DeleteCallback mapCallback = new AudioCacheMap.DeleteCallback() {

        /**
         * Notify the argument item that a deletion has been attempted. If {@code success}
         * is {@code true}, the deletion was successful, other the deletion failed.
         */
        @Override
        public final void onDeleteResult(final String fromUri, final String toPath, final boolean success) {
            // This reports deletions made through the map. Deletions made by deleteCachedFile
            // report through their own listener.
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastFileError(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * The audio cache map currently used by this service.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapCallback);

    /**
     * A status change listener that is used to update the broadcasts whenever the
     * file status changes.
     */
    private AudioCacheController.StatusListener statusCallback = new AudioCacheController.StatusListener() {

        /**
         * The status has changed for an item identified by {@code key}.
         */
        @Override
        public final void setStatus(final String key, final CacheItem.Status status) {
            // Every status change moves this time forward, which is what makes hasChanges true and
            // lets saveIfChanged write the cache.
            lastChangedTime = System.currentTimeMillis();

            broadcastStatusChange(key, status);

            if (statusListener != null) {
                statusListener.setStatus(key, status);
            }
        }
    };

    /**
     * Service binder for manual control of the cache files.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        /**
         * Create the notification channel, if needed
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id "audio_cache" must match the one used in getNotificationBuilder, or
            // the notification is not shown on API 26 and later.
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        /**
         * Store the map and set its callback
         */
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(mapCallback);
        }
        // The listener is attached here because the field initializer runs before statusCallback
        // is assigned, so the map could not receive it earlier.
        cacheMap.statusListener = statusCallback;

        /**
         * Initialize the receiver for the file downloader broadcasts
         */
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.cynelia.yasinwaqiahmulkrahmankahfi.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.cynelia.yasinwaqiahmulkrahmankahfi.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.cynelia.yasinwaqiahmulkrahmankahfi.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.cynelia.yasinwaqiahmulkrahmankahfi.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.cynelia.yasinwaqiahmulkrahmankahfi.FileDownloader.broadcast.ERROR");
            // Every broadcast this service sends adds CATEGORY_DEFAULT, and the filters here
            // expect the same category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        /**
         * Initialize the receiver for when the audio cache is saved
         */
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cynelia.yasinwaqiahmulkrahmankahfi.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.cynelia.yasinwaqiahmulkrahmankahfi.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.cynelia.yasinwaqiahmulkrahmankahfi.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }

        /**
         * Initialize the receiver for when the audio cache is loaded
         */
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cynelia.yasinwaqiahmulkrahmankahfi.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.cynelia.yasinwaqiahmulkrahmankahfi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.cynelia.yasinwaqiahmulkrahmankahfi.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.cynelia.yasinwaqiahmulkrahmankahfi.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        /**
         * Initialize the receiver for updating save/download status
         */
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cynelia.yasinwaqiahmulkrahmankahfi.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.cynelia.yasinwaqiahmulkrahmankahfi.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.cynelia.yasinwaqiahmulkrahmankahfi.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Broadcast receiver for {@link AudioCacheUpdater} broadcasts.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * When another cache was updated with a downloaded file, fire the autoplay intent if
         * requested, re-broadcast the download and finish the pending download. On cancel or
         * error, only the pending download is finished.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.cynelia.yasinwaqiahmulkrahmankahfi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.cynelia.yasinwaqiahmulkrahmankahfi.extra.KEY");

                if (key != null && key.length() > 0) {
                    final String toPath = intent.getStringExtra(
                            "com.cynelia.yasinwaqiahmulkrahmankahfi.extra.PATH");
                    // The autoplay intent is fired before the DOWNLOADED re-broadcast. A cancelled
                    // PendingIntent is ignored so that the bookkeeping below still runs.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra(
                                EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }

                    // The updater's SAVED result finishes a pending download counted here.
                    // Otherwise it is only re-broadcast, so listeners still learn about downloads
                    // made into another cache.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, toPath);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, toPath);
                    }
                }
            } else if ("com.cynelia.yasinwaqiahmulkrahmankahfi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.cynelia.yasinwaqiahmulkrahmankahfi.extra.KEY");
                // Cancel and error results only matter for downloads this service counted. No
                // status broadcast is sent for them here.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.cynelia.yasinwaqiahmulkrahmankahfi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.cynelia.yasinwaqiahmulkrahmankahfi.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Returns a flag indicating if the cache file was not found.
     */
    static boolean isNotFound(final Context context, final String filename) {
        // The preference key is the file name with the "notfound_" prefix, written by
        // markNotFound. An empty name always returns false. A null name throws.
        if (filename.length() > 0) {
            final SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                return preferences.getBoolean("notfound_" + filename, false);
            }
        }

        return false;
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before the final save. The SAVED result of that save
        // therefore never reaches this instance, and lastSavedTime is not updated.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {
            // The callbacks are detached because the map may stay reachable through the global map
            // after this service is gone.
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds instead of onBind.
        return true;
    }

    /**
     * Saves the audio cache file if the cache items changed after the last save.
     */
    private void saveIfChanged() {
        // Saving happens only when a status change came after the last completed save.
        if (hasChanges()) {
            saveCache(currentFileName, cacheMap);
        }
    }

    /**
     * Launches the service to save the audio cache file.
     */
    private void saveCache(final String cacheFileName, final AudioCacheMap map) {
        if (cacheFileName != null && cacheFileName.length() > 0 && map != null) {
            // A second request for the file currently being saved is dropped until the saver
            // reports back and savingFileName is cleared. Saving a different file replaces the
            // tracked name.
            if (!cacheFileName.equals(savingFileName)) {
                final Intent intent = new Intent(this, AudioCacheSaver.class);

                // The map is registered globally before the saver starts, so the saver can find it
                // by file name.
                AudioCacheService.registerMap(cacheFileName, map);

                intent.putExtra(EXTRA_FILENAME, cacheFileName);
                // The start time comes back with SAVED and becomes lastSavedTime.
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                savingFileName = cacheFileName;

                // On API 26 and later the saver is started as a foreground service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                } else {

                    startService(intent);
                }
            }
        }
    }

    /**
     * Saves the current cache map under the given file name.
     */
    final void saveFile(final String filename) {
        saveCache(filename, cacheMap);
    }

    /**
     * Selects a cache by name. If this file is not found in the global map, a new map is
     * created for it and its file is loaded. Otherwise, if {@code merge} is set, the current
     * map is merged into the found one.
     */
    final void selectCache(final String filename, final boolean merge) {
        AudioCacheMap map = getMap(filename);

        // An unknown name gets a fresh, empty map that is registered at once. Its contents arrive
        // later through AudioCacheLoaderReceiver, which merges any items added in the meantime.
        if (map == null) {
            cacheMap = new AudioCacheMap(mapCallback);
            cacheMap.statusListener = statusCallback;
            AudioCacheService.registerMap(filename, cacheMap);

            loadFile(filename);
        } else {
            // The callbacks are set on the found map because it may have been registered by
            // another path without them.
            map.deleteCallback = mapCallback;
            map.statusListener = statusCallback;

            // Merging a map into itself is skipped.
            if (merge && (cacheMap != null) && (map != cacheMap)) {
                map.merge(cacheMap);
            }

            cacheMap = map;
        }

        currentFileName = filename;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        // The action is read without a null check, so every start intent must carry one of the
        // actions above.
        if (action.equals(ACTION_START)) {
            // Starting the service is all this action does.
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty or missing file name falls back to the current cache file. If both are
            // empty, saveCache ignores the request.
            if ((filename == null || filename.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }

            final boolean onlyWhenChanged = intent.
                    getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // Without the only-if-changed flag, the cache is saved even when nothing changed since
            // the last save.
            if ((!onlyWhenChanged) || hasChanges()) {
                saveFile(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }

            // A load asked for while a save is under way waits in pendingFileName until the
            // save ends, so that the file is not read while it is being written.
            if (savingFileName != null && savingFileName.length() > 0) {
                pendingFileName = filename;
            } else {
                loadFile(filename);
            }

        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {
            download(
                    intent.getStringExtra(EXTRA_DOWNLOAD_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(
                            EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(
                            EXTRA_AUTOPLAY_INTENT));
        } else if (action.equals(ACTION_DELETE)) {
            deleteCachedFile(intent.getStringExtra(AudioCacheService.EXTRA_DOWNLOAD_FROM_URI));
        }

        // The service is not recreated automatically after it has been killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Broadcast receiver for {@link AudioCacheLoader} broadcasts.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * When the cache file is loaded:
         *
         * <ul>
         *     <li>With merge-and-delete, merge the loaded map with the current one, delete the
         *     saved file and mark it as not found.</li>
         *     <li>Otherwise, select the loaded cache if it is the current file.</li>
         *     <li>Update the change time and send the LOADED broadcast.</li>
         * </ul>
         *
         * When the file was not found, mark it as not found for merge-and-delete, otherwise
         * broadcast an error. Other errors are broadcast unless doing a merge-and-delete.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.cynelia.yasinwaqiahmulkrahmankahfi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fromFile = intent.getStringExtra(EXTRA_FILENAME);
                if (fromFile != null && fromFile.length() > 0) {
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        boolean merged = false;

                        // Merge-and-delete only applies to a file other than the current one. The
                        // loaded map is expected to be registered already under fromFile. If it is
                        // not, nothing is merged and no LOADED broadcast is sent.
                        if (fromFile != null && fromFile.length() > 0 && !fromFile.equals(currentFileName)) {
                            final AudioCacheMap fromMap = getMap(fromFile);
                            if (fromMap != null) {
                                if (fromMap != null) {
                                    fromMap.deleteCallback = mapCallback;
                                    fromMap.statusListener = statusCallback;
                                    if (fromMap != cacheMap && cacheMap != null) {
                                        // The current map's items are merged into the loaded one,
                                        // and the loaded map then becomes the current map.
                                        fromMap.merge(cacheMap);
                                    }
                                    cacheMap = fromMap;
                                    // The merged map is registered under the current file name,
                                    // not the loaded one. The current cache name therefore keeps
                                    // pointing at the map that now holds both sets of items.
                                    AudioCacheService.registerMap(currentFileName, cacheMap);
                                }

                                // Delete the file and update the reported map
                                final File file = getFileStreamPath(fromFile);
                                final String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {

                                        // The result of the deletion is ignored.
                                        @Override
                                        public final void onResult(final boolean success) {
                                        }
                                    });

                                    deleteTask.execute(filePath);
                                }

                                // Marking the source as not found lets isNotFound report it as
                                // merged away, so callers can avoid loading it again.
                                AudioCacheService.markNotFound(AudioCacheService.this, fromFile);

                                // Drop the loaded map from the global map
                                if (fromFile != null && fromFile.length() > 0) {
                                    if (cacheMaps != null) {
                                        // The map stays reachable only under currentFileName after
                                        // this, so getMap(fromFile) returns null from now on.
                                        cacheMaps.remove(fromFile);
                                    }
                                }
                                merged = true;
                            }
                        }

                        if (merged) {
                            lastChangedTime = System.currentTimeMillis();
                            broadcastLoaded(fromFile);
                        }

                    } else {
                        // A LOADED result for a file that is no longer current is ignored. The map
                        // it loaded stays in the global map under its own name.
                        if (fromFile.equals(currentFileName)) {
                            // The merge flag folds any items added to the current map during the
                            // load into the loaded map.
                            selectCache(fromFile, true);
                            if (fromFile.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            lastChangedTime = System.currentTimeMillis();
                            broadcastLoaded(fromFile);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.cynelia.yasinwaqiahmulkrahmankahfi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fromFile = intent.getStringExtra(EXTRA_FILENAME);
                // Cancel and error results count only for the file this service is waiting on.
                // This also ignores results for loads started elsewhere.
                if (fromFile != null && fromFile.equals(loadingFileName)) {
                    broadcastCancelled(fromFile);
                    loadingFileName = "";
                }
            } else if ("com.cynelia.yasinwaqiahmulkrahmankahfi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fromFile = intent.getStringExtra(EXTRA_FILENAME);
                // A missing source in merge-and-delete mode is recorded silently, since there is
                // nothing to merge and no error to report.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fromFile);
                } else {
                    if (fromFile != null && fromFile.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }

                }
            } else if ("com.cynelia.yasinwaqiahmulkrahmankahfi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fromFile = intent.getStringExtra(EXTRA_FILENAME);
                // Errors during merge-and-delete are dropped, and loadingFileName is not cleared
                // for them.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (fromFile != null && fromFile.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Returns true {@link #lastChangedTime} is greater than {@link #lastSavedTime}.
     */
    private boolean hasChanges() {
        // Both times come from System.currentTimeMillis. Before any change or save both are 0, so
        // nothing is saved.
        return lastChangedTime > lastSavedTime;
    }

    /**
     * Broadcast receiver used when the download state changes.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * When the file downloader receiver receives a broadcast, execute one of these actions:
         *
         * <ul>
         * <li>Mark a file as downloading and re-broadcast it.</li>
         * <li>Mark a file as downloaded, fire the autoplay intent if requested and re-broadcast
         * it. Downloads for another cache file are passed on to {@link AudioCacheUpdater}.</li>
         * <li>Update the progress notifications.</li>
         * <li>Mark any cancelled download.</li>
         * <li>Mark any download with an error.</li>
         * </ul>
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra(
                    EXTRA_AUDIO_CACHE_FILENAME);
            // The current-file test uses the cache name carried by the broadcast. A missing name
            // counts as another cache.
            final boolean currentFile = ((filename != null) && filename.equals(currentFileName));

            if ("com.cynelia.yasinwaqiahmulkrahmankahfi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.cynelia.yasinwaqiahmulkrahmankahfi.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    /**
                     * When the download is not for the current file, check the current audio cache only.
                     */
                    if (currentFile || cacheMap.isCached(fromUri)) {
                        final String toPath = intent.getStringExtra("com.cynelia.yasinwaqiahmulkrahmankahfi.extra.TO_PATH");

                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(fromUri);

                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            if ("com.cynelia.yasinwaqiahmulkrahmankahfi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.cynelia.yasinwaqiahmulkrahmankahfi.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    /**
                     * When the download is not for the current file, check the current audio cache only.
                     */
                    if (currentFile || cacheMap.isCached(fromUri)) {
                        final String toPath = intent.getStringExtra("com.cynelia.yasinwaqiahmulkrahmankahfi.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }

                        // This is read before the URI is removed from the pending set below.
                        // Reading it afterwards would always find the URI gone and never lower the
                        // counter.
                        final boolean wasInBatch = currentFile || isPending(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        if (wasInBatch) {
                            activeDownloads--;
                            // The counter is clamped at zero so that results for downloads not
                            // counted by this service instance cannot drive it negative.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    /**
                     * A download for another audio cache file is passed on to the updater
                     * service, which updates that cache.
                     */
                    if (!currentFile) {
                        final String toPath = intent.getStringExtra(
                                "com.cynelia.yasinwaqiahmulkrahmankahfi.extra.TO_PATH");
                        // All three values are needed by the updater. If any is missing or empty,
                        // the download is not recorded in the other cache.
                        if ((filename != null) && (!filename.isEmpty()) &&
                                (fromUri != null) && (!fromUri.isEmpty()) &&
                                (toPath != null) && (!toPath.isEmpty())) {

                            final Intent updaterIntent = new Intent(
                                    "com.cynelia.yasinwaqiahmulkrahmankahfi.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The original extras are copied first so that the autoplay flag
                                // and intent reach the updater. The explicit key, path and file
                                // name put afterwards override any extras with the same names.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                            updaterIntent.putExtra("com.cynelia.yasinwaqiahmulkrahmankahfi.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.cynelia.yasinwaqiahmulkrahmankahfi.extra.PATH", toPath);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                startForegroundService(updaterIntent);
                            } else {
                                startService(updaterIntent);
                            }
                        }
                    }
                }
            }

            if ("com.cynelia.yasinwaqiahmulkrahmankahfi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.cynelia.yasinwaqiahmulkrahmankahfi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    /**
                     * When the download is not for the current file, check the current audio cache only.
                     */
                    if (currentFile || cacheMap.isCached(fromUri)) {
                        final long progressBytes = intent.getLongExtra(
                                "com.cynelia.yasinwaqiahmulkrahmankahfi.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra(
                                "com.cynelia.yasinwaqiahmulkrahmankahfi.extra.TOTAL_BYTES", 0);

                        final String toPath = intent.getStringExtra("com.cynelia.yasinwaqiahmulkrahmankahfi.extra.TO_PATH");

                        // Show only the file name part of the path
                        String fileName = "";
                        if (toPath != null) {
                            fileName = toPath;
                            int index = fileName.lastIndexOf('/');
                            if (index < 0) {
                                // Paths with either separator are reduced to their last segment.
                                index = fileName.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                fileName = fileName.substring(index + 1);
                            }
                        }

                        final Notification notification = getNotificationBuilder().
                                setContentText(fileName).
                                setProgress((int) totalBytes, (int) progressBytes, false).
                                build();
                        // This uses the same notification id as startForeground in download, so
                        // progress updates replace the foreground notification instead of adding a
                        // second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.cynelia.yasinwaqiahmulkrahmankahfi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.cynelia.yasinwaqiahmulkrahmankahfi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    /**
                     * When the download is not for the current file, check the current audio cache only.
                     */
                    if (currentFile || cacheMap.isCached(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        // Only downloads counted by this service lower the counter. A cancel for
                        // another cache whose URI merely exists in the current map changes the
                        // status only.
                        if (currentFile || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.cynelia.yasinwaqiahmulkrahmankahfi.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.cynelia.yasinwaqiahmulkrahmankahfi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    /**
                     * When the download is not for the current file, check the current audio cache only.
                     */
                    if (currentFile || cacheMap.isCached(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                        final String errorMessage = intent.getStringExtra("com.cynelia.yasinwaqiahmulkrahmankahfi.extra.ERROR_MESSAGE");
                        // A downloader message is forwarded by broadcastFileError, with the URI
                        // in EXTRA_FILE and the message in EXTRA_ERROR_MESSAGE.
                        // Without a message, the generic error with an empty EXTRA_FILE is sent.
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            broadcastFileError(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }


                        if (currentFile || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Initiates a file download, or reports the file as already cached if it exists on disk
     * and {@code overwrite} is not set.
     */
    public final boolean download(final String fromUri, boolean overwrite, boolean autoplay,
                            final PendingIntent autoplayIntent) {
        // A URI that is already in flight is reported as accepted without touching the counter or
        // the notification, so a repeated request does not start a second download.
        if (isPending(fromUri)) {
            return true;
        }

        // A missing map or an empty URI returns false.
        if (cacheMap == null ||
                fromUri == null || fromUri.length() == 0) {
            return false;
        }
        /*
         * Without overwrite, a file that is already on disk is reported as cached.
         */
        if (!overwrite && cacheMap.isAvailable(fromUri)) {
            final String filePath = cacheMap.getFilePath(fromUri);
            if (new File(filePath).exists()) {
                // The status change also goes through statusCallback, which updates
                // lastChangedTime. So even an already-cached hit can make the next saveIfChanged
                // write the file.
                cacheMap.setStatus(fromUri, CacheItem.Status.READY);

                final Intent broadcast = new Intent();
                broadcast.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(AudioCacheService.EXTRA_DOWNLOAD_FROM_URI, fromUri);
                broadcast.putExtra(AudioCacheService.EXTRA_SAVE_TO_PATH, filePath);

                broadcastManager.sendBroadcast(broadcast);

                return true;
            }
        }
        // With no network, the request fails before any status is set, so the item keeps whatever
        // status it had.
        if (NetworkUtils.isAvailable() == false) {
            return false;
        }

        cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

        File dir = new File(cacheMap.getDirectory());
        dir.mkdirs();

        // The file name is created and stored in the map before the downloader starts, so that
        // getFilePath returns the destination path passed as TO_PATH just below.
        String filename = cacheMap.createFileName(fromUri);
        cacheMap.setFileName(fromUri, filename);

        final Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.cynelia.yasinwaqiahmulkrahmankahfi.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("com.cynelia.yasinwaqiahmulkrahmankahfi.extra.TO_PATH", cacheMap.getFilePath(fromUri));
        downloadIntent.putExtra("com.cynelia.yasinwaqiahmulkrahmankahfi.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // The cache file name in use at request time travels with the download.
        // FileDownloaderReceiver compares it with currentFileName when the result comes back,
        // which tells apart downloads for this cache from downloads for a cache selected since.
        downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
        downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        if (autoplayIntent != null) {
            downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        // The downloader always receives false here; the overwrite choice was already made above.
        downloadIntent.putExtra(EXTRA_OVERWRITE, false);

        ArrayList<String> unacceptable = new ArrayList<String>();
        unacceptable.add("text/html");
        downloadIntent.putStringArrayListExtra("com.cynelia.yasinwaqiahmulkrahmankahfi.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptable);

        final Notification notification = getNotificationBuilder().
                setContentText(EMPTY_STRING).
                build();
        // The counter is raised and the service is put in the foreground only when the downloader
        // is started. Every DOWNLOADED, CANCELLED or ERROR broadcast that counts toward this batch
        // lowers it again. When it reaches zero, the cache is saved if it changed and the
        // foreground notification is removed.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        startService(downloadIntent);

        // The URI is marked pending only after the downloader was started, which is what the
        // isPending check at the top of this method relies on.
        addPendingDownload(fromUri);
        return true;
    }

    /**
     * Marks a URI as being pending/downloading status.
     */
    private void addPendingDownload(final String uri) {
        // The set is created lazily and set back to null when it empties, so isPending must also
        // handle a null set.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Returns a flag indicating if the specified URI is pending while it's being downloaded.
     */
    final boolean isPending(final String uri) {
        // A null URI is never pending.
        return (pendingDownloads != null && uri != null &&
                pendingDownloads.contains(uri));
    }

    /**
     * Downloads a track from the argument URI.
     */
    @Override
    public final boolean downloadFile(final String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Deletes the downloaded file of a cached track.
     */
    @Override
    public final boolean deleteCachedFile(final String fromUri) {
        // Deleting requires an available cache item. If the file is already gone, the call still
        // returns true after resetting the item.
        if (cacheMap != null && fromUri != null &&
                fromUri.length() > 0 &&
                cacheMap.isAvailable(fromUri)) {
            final String filePath = cacheMap.getFilePath(fromUri);
            if (filePath != null && filePath.length() > 0) {
                final File file = new File(filePath);
                if (file.exists()) {
                    final FileDeleteTask deleteTask = new FileDeleteTask(
                            new FileDeleteTask.DeleteResultListener() {
                                @Override
                                public final void onResult(final boolean success) {
                                    // This runs when the delete task reports back, so the item is
                                    // reset only after the file is actually removed.
                                    if (success) {
                                        // The item stays in the map with status READY, so it can
                                        // be downloaded again.
                                        cacheMap.setDownloaded(fromUri, false);
                                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);

                                        broadcastDeleted(fromUri, filePath);

                                    } else {
                                        broadcastFileError(fromUri,
                                                getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            });

                    deleteTask.execute(filePath);
                    return true;
                } else {
                    // The file is already gone, so only the cache item is reset
                    cacheMap.setDownloaded(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Broadcast: an error occurred with the audio cache.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The generic error sends an empty EXTRA_FILE, so receivers can tell it apart from file
        // errors.
        intent.putExtra(EXTRA_FILE, "");

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast an error message.
     */
    final void broadcastFileError(final String filename, final String error) {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, error);
        intent.putExtra(AudioCacheService.EXTRA_FILE, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast: a file was downloaded into the cache.
     */
    final void broadcastDownloaded(final String fromUri, final String toPath) {

        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_DOWNLOAD_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_SAVE_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast: a file download has started.
     */
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_DOWNLOAD_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_SAVE_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast: cached file has been deleted.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_DOWNLOAD_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_SAVE_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast: the status of an item in the audio cache has changed. This broadcast carries
     * the same key and status as {@link AudioCacheController.StatusListener#setStatus}.
     */
    final void broadcastStatusChange(final String key, final CacheItem.Status status) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent by enum name, so receivers must convert it back with valueOf.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, key);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast: the audio cache has been loaded.
     */
    final void broadcastLoaded(final String fromFile) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fromFile);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast: loading or saving of the audio cache file has been cancelled.
     */
    final void broadcastCancelled(final String fromFile) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fromFile);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns a map from the global cache or {@code null} if it doesn't exist;
     */
    public static AudioCacheMap getMap(final String filename) {
        // Null or empty names and a map not created yet all return null, not an exception.
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Stores a map in the global cache under the given file name, or removes the entry if
     * the map is {@code null}. The global cache is created on first use.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            // The global map is a ConcurrentHashMap, so receivers and other services can read and
            // write it without extra locking.
            if (AudioCacheService.cacheMaps == null) {
                AudioCacheService.cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (AudioCacheService.cacheMaps != null) {
                // Passing null removes the entry. Empty or null names are ignored.
                if (map != null) {
                    AudioCacheService.cacheMaps.put(filename, map);
                } else {
                    AudioCacheService.cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Marks the cache file as not found in the preferences.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    // apply writes in the background, so an immediate isNotFound call in this
                    // process still sees the value through the same preferences instance.
                    editor.putBoolean(
                            "notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts the loader service for the given cache file, unless that file is already
     * being loaded.
     */
    final void loadFile(final String filename) {
        // A file that is already being loaded is not requested again. An empty or null name is
        // ignored.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFileName = filename;
            startService(intent);
            // A direct load also satisfies a queued request for the same file, so it is not loaded
            // a second time after a save.
            if (filename.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Update the progress of a track.
     */
    public final void setProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    /**
     * Update the status of a track.
     */
    public final void setStatus(String fromUri, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    /**
     * Forwards the flag of a track to the current cache map.
     */
    public final void setOverwrite(String fromUri, boolean mode) {
        // The mode is stored as the item's downloaded flag.
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromUri, mode);
        }
    }

    /**
     * Returns the cache item of a track.
     */
    @Override
    public final CacheItem getItem(final String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        // Without a map, a shared empty item is returned instead of null.
        return CacheItem.empty();
    }

    /**
     * Returns {@code true} if a track is in cache.
     */
    @Override
    public final boolean isCached(final String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    /**
     * Returns {@code true} if a track is available in the cache.
     */
    @Override
    public final boolean isAvailable(final String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isAvailable(fromUri);
        }
        return false;
    }

    /**
     * Returns a {@link String} that corresponds to the given download URI.
     */
    @Override
    public final String getFilePath(final String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(fromUri);
        }
        // Without a map, the path is an empty string, never null.
        return "";
    }

    /**
     * Always return the same notification builder instance; this doesn't necessarily
     * mean the same notification is displayed; the latest {@link Notification} instance
     * that is built is what is shown to the user.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is created once and reused. Each call to build takes the latest text and
        // progress set on it.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache").
                    setContentTitle(getString(R.string.status_downloading)).
                    setCategory(Notification.CATEGORY_SERVICE).
                    setSmallIcon(android.R.drawable.stat_sys_download).
                    setTicker("").
                    setOnlyAlertOnce(true).
                    setOngoing(true).
                    setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * An empty {@link String} instance, used as the initial notification text.
     */
    private static final String EMPTY_STRING = "";

    /**
     * Broadcast receiver for {@link AudioCacheSaver} broadcasts.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * When the cache file is saved:
         *
         * <ul>
         *     <li>Compare the two file names to see if we were expecting this to happen.</li>
         *     <li>Re-broadcast a SAVED intent for anybody who might need to know this happened</li>
         *     <li>Set the {@link #lastSavedTime} so we don't repetitively save the cache file</li>
         *     <li>Load any pending files that were scheduled while we were busy saving</li>
         * </ul>
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.cynelia.yasinwaqiahmulkrahmankahfi.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Results for a file other than the one being saved are ignored, so a stale or
                // foreign SAVED cannot move lastSavedTime.
                if (fileName != null && fileName.equals(savingFileName)) {
                    // The time the save started, so changes made while saving are saved next time.
                    lastSavedTime = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                    broadcastSaved(fileName);

                    savingFileName = "";

                    // A load requested while saving is started only once the save has ended,
                    // whether it succeeded, was cancelled or failed.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.cynelia.yasinwaqiahmulkrahmankahfi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.cynelia.yasinwaqiahmulkrahmankahfi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Broadcast: audio cache has been saved.
     */
    final void broadcastSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }
}
