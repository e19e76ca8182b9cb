package com.mivorio.dev325277.app455805;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Main controller for the audio cache. Also manages downloads into the cache.
 */
public class AudioCacheService extends Service implements CacheController {
    /**
     * Identifier of the audio cache that needs to be saved or loaded.
     */
    String currentFile = "";

    private NotificationManager notificationManager;
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private String loadingFilename;
    private String savingFilename;
    private long lastUpdateTime;
    private long lastSavedTime;
    private long saveStartTime;
    private String queuedFilename = "";

    /**
     * Map of audio cache identifiers to audio cache maps (the map of items in the cache).
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Listener that gets called when a file is deleted as part of a map being freed.
     */
    private AudioCacheMap.FileDeleteListener fileDeleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean result) {
            // A failed delete of a freed map's file is reported as an error that names the path.
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Set of URLs that are being downloaded
     */
    private Set<String> pendingDownloads;

    /**
     * Map of the items in the currently loaded cache
     */
    AudioCacheMap cacheMap = new AudioCacheMap(fileDeleteListener);

    /**
     * Listener that is notified of status changes to the current-file cache
     */
    private ItemStatusListener statusObserver;

    /**
     * Listener that broadcasts status changes to the current-file cache
     */
    private ItemStatusListener cacheStatusListener = new ItemStatusListener() {
        @Override
        public void onStatusChanged(String file, CacheItem.CacheItemStatus status) {
            // Any item status change marks the cache as changed for saveIfChanged.
            lastUpdateTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev325277.app455805.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev325277.app455805.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev325277.app455805.extra.FILE", file);
            // The broadcast is sent before the optional observer is called.
            broadcastManager.sendBroadcast(intent);

            if (statusObserver != null) {
                statusObserver.onStatusChanged(file, status);
            }
        }
    };

    android.support.v4.content.LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    public AudioCacheService() {
    }

    /**
     * Save the current audio cache to storage, if there are any changes since the last time that save was done.
     */
    private void saveIfChanged() {
        // Nothing is written when no status change has happened since the last confirmed save.
        if (hasUnsavedChanges()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Saves a flag noting that the given audio cache file was not found.
     *
     * @param context  Context for the function (application context should be fine)
     * @param filename Name of the file to save a not-found flag for
     */
    private static void markNotFound(Context context, String filename) {
        // An empty or null name writes nothing. The flag is stored as "notfound_" plus the name in
        // private preferences named "AudioCacheService".
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts the AudioCacheSaver service if it is not already running to write the cache to storage.
     *
     * @param filename Identifier of the file to write to
     * @param map      Map to write to the file
     */
    private void startSaver(String filename, AudioCacheMap map) {
        // A second save of the file already being saved is skipped. An empty name or a null map
        // starts nothing.
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered in the static registry before the saver starts, so the saver
            // can find it by name through getCache.
            registerCache(filename, map);
            intent.putExtra("com.mivorio.dev325277.app455805.extra.FILENAME", filename);
            // savingFilename is cleared only by a saver result broadcast for this same name, or
            // when the service is created or destroyed.
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Return an audio cache using the given filename/identifier, or null if
     * does not exist
     *
     * @param filename File name for saving and loading, also used for looking up entries
     * @return AudioCacheMap corresponding to the given filename, or null if not found
     */
    public static AudioCacheMap getCache(String filename) {
        // An empty or null name, or a registry that does not exist yet, returns null rather than
        // throwing.
        if (filename != null && filename.length() > 0 && caches != null) {
            return caches.get(filename);
        }

        return null;
    }

    /**
     * Used to determine if this cache has changed since anything was saved.
     *
     * @return True if list items were updated, e.g. when item status changed
     */
    private boolean hasUnsavedChanges() {
        // Both values are wall-clock milliseconds. lastUpdateTime is set on every status change
        // and finished load. lastSavedTime is set only when SAVED arrives for the file being
        // saved, to the time that save started.
        return (lastUpdateTime > lastSavedTime);
    }

    /**
     * Get a notification builder for creating notifications. The builder will
     * be reused if one already exists.
     *
     * @return Notification builder
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // A single builder is kept, so the foreground and progress notifications share one channel
        // ID and one set of settings.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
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
     * Adds a url to the list of items that are pending download.
     *
     * @param url Url to add to the list of items that are pending download
     */
    private void addPendingDownload(String url) {
        // The set is created lazily. Handlers reset it to null when it empties.
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    /**
     * Add the given cache under the specified name, and replace any existing
     * cache with the same name.
     *
     * @param filename File name for saving and loading, also used for looking up entries
     * @param cache    AudioCacheMap to register under the given name, replacing any existing cache
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        // An empty or null name is ignored. A null cache removes the entry for that name.
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                // The registry is static and concurrent, so it is shared with the saver, loader
                // and updater services in the same process.
                caches = new ConcurrentHashMap<>();
            }

            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Sends a broadcast indicating that a download, delete, load, or save error occurred, but without
     * any details about the cause of the error.
     */
    final void broadcastEmptyError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev325277.app455805.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev325277.app455805.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Initiates a save to storage, using the provided filename as an identifier. Will not run if a save
     * operation for the provided filename is already running.
     *
     * @param filename Identifier for the saved file
     */
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Sets the download progress of a cache item
     */
    public final void setItemProgress(String fromUrl, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUrl, progress);
        }
    }

    /**
     * Sets the overall status of an cache item
     */
    public final void setItemStatus(String fromUrl, CacheItem.CacheItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUrl, status);
        }
    }

    /**
     * Sends a broadcast message indicating that a download from the given uri to the given file has completed.
     *
     * @param fromUri Uri the item was downloaded from
     * @param toFile  File path the item was downloaded to
     */
    final void broadcastDownloaded(String fromUri, String toFile) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev325277.app455805.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev325277.app455805.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev325277.app455805.extra.TO_PATH", toFile);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Change the current cache identifier and load the cache under that if different.
     *
     * @param identifier       File name for saving and loading, also used for looking up entries
     * @param reuseCurrentMap  True if the current map instance can be reused (to preserve current
     *                         cache status and progress information)
     */
    final void setCurrentCache(String identifier, boolean reuseCurrentMap) {
        boolean loadCache = false;

        // The static registry is checked first, so a map that is already registered, loaded or
        // merged is reused instead of being read from storage again.
        AudioCacheMap newCache = getCache(identifier);

        if (newCache == null) {
            cacheMap = new AudioCacheMap(fileDeleteListener);
            cacheMap.statusListener = cacheStatusListener;
            // The empty map is registered before the load starts, so the loader and saver find
            // this instance under the identifier.
            registerCache(identifier, cacheMap);

            // The new map gets filled by loading the cache below
            loadCache = true;
        } else {
            // A registered map may have been created elsewhere, so this service's listeners are
            // attached to it again.
            newCache.fileDeleteListener = fileDeleteListener;
            newCache.statusListener = cacheStatusListener;

            // If reuseCurrentMap, then we want to merge progress/status info
            // from the current version of the map if it still exists.
            if (reuseCurrentMap && cacheMap != null && newCache != cacheMap) {
                newCache.mergeFrom(cacheMap);
            }

            cacheMap = newCache;
        }

        // currentFile is set before loadCache, because the LOADED handler applies a load only when
        // its name equals currentFile.
        currentFile = identifier;

        if (loadCache) {
            loadCache(identifier);
        }
    }

    /**
     * Downloads an item, placing it in the cache. Starts a download for the item, replacing any
     * existing file if <code>overwrite</code> is true.
     *
     * @param fromUri       Uri of the item to download
     * @param overwrite     True if an existing cache item should be replaced
     * @param autoPlay      True if the downloaded item should be played automatically when the download is complete
     * @param autoPlayIntent Optional pending intent to send when the item is autoplay is requested
     * @return True if a download was started or is ready in the cache
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // A URL already in pendingDownloads returns here before the counter and the foreground
        // notification are touched, so repeated requests for one URL count once.
        if (isPendingDownload(fromUri)) {
            return true;
        }

        Notification notification = getNotificationBuilder().setContentText("").build();

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            boolean startDownload = false;

            // With overwrite false, a cached entry is reused only when its file still exists on
            // disk. A cached entry whose file is gone falls through and is downloaded again.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String oldPath = cacheMap.getPath(fromUri);
                // We already have it cached, no need to download again
                if (new File(oldPath).exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev325277.app455805.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev325277.app455805.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev325277.app455805.extra.TO_PATH", oldPath);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }

            if (StorageUtils.isAvailable()) {
                startDownload = true;
            }

            if (startDownload) {
                // Only a download that starts is counted. The DOWNLOADED, CANCELLED and ERROR
                // handlers decrement the count and leave the foreground state once it reaches zero.
                ++activeDownloads;
                startForeground(R.id.audio_download_notification, notification);
                // The status is QUEUED until the downloader reports DOWNLOADING. The directory is
                // created first so the new target path can be written to.
                cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);
                (new File(cacheMap.getDirectory())).mkdirs();
                // Each download gets a path from newTargetPath and stores it in the map before the
                // downloader starts. The TO_PATH extra is then read back from the map.
                String path = cacheMap.newTargetPath(fromUri);
                cacheMap.setPath(fromUri, path);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.mivorio.dev325277.app455805.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.mivorio.dev325277.app455805.extra.TO_PATH", cacheMap.getPath(fromUri));
                downloadIntent.putExtra("com.mivorio.dev325277.app455805.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.mivorio.dev325277.app455805.extra.AUTOPLAY", autoPlay);
                // The cache identifier travels with the download. The receiver uses it to tell
                // downloads for the current cache from downloads for another cache.
                downloadIntent.putExtra("com.mivorio.dev325277.app455805.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.mivorio.dev325277.app455805.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    downloadIntent.putExtra("com.mivorio.dev325277.app455805.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                // The downloader is always told not to overwrite, whatever the caller passed.
                // Replacement happens by writing to the newly chosen target path instead.
                downloadIntent.putExtra("com.mivorio.dev325277.app455805.extra.OVERWRITE", false);
                // List of invalid MIME types, if it returns one of these, it is an error.
                ArrayList<String> invalidMimes = new ArrayList<>();
                // A text/html response is treated as an error. The downloader is given this list
                // of MIME types to reject.
                invalidMimes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.mivorio.dev325277.app455805.extra.UNACCEPTABLE_MIME_TYPES", invalidMimes);
                startService(downloadIntent);

                // The URL is marked pending only after the service has started, and only on the
                // path that returns true.
                addPendingDownload(fromUri);
                return true;
            }
        }

        return false;
    }

    /**
     * Initiates loading of data from storage, using the provided filename as an identifier. It will
     * not load if this data is already being loaded.
     *
     * @param filename Identifier for the saved file
     */
    final void loadCache(String filename) {
        // A load of the file already being loaded is not started twice. An empty or null name is
        // ignored.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev325277.app455805.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            // Starting a load for the queued name clears the queue entry, so it is not loaded a
            // second time after a save ends.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Sends a broadcast indicating that the given file URI has been removed from the cache, and
     * the file also has been removed from storage (assuming it was not already deleted)
     *
     * @param fromUri Uri of the item that got removed (key into the audio cache map)
     * @param toFile  Path of the file that the URI maps to that was just removed
     */
    final void broadcastDeleted(String fromUri, String toFile) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev325277.app455805.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev325277.app455805.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev325277.app455805.extra.TO_PATH", toFile);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Marks whether the item with the specified URL is kept in storage
     *
     * @param fromUrl URL of the item
     * @param keep    True if the item is kept
     */
    public final void setItemKept(String fromUrl, boolean keep) {
        if (cacheMap != null) {
            cacheMap.setKept(fromUrl, keep);
        }
    }

    /**
     * Sends a broadcast that includes an error message along with the name of the file
     * associated with the item that the error is about.
     *
     * @param fileOperatedOn Item that the operation was performed on
     * @param message        Error message to send from the broadcast interface on service error
     */
    final void broadcastErrorFor(String fileOperatedOn, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev325277.app455805.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev325277.app455805.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev325277.app455805.extra.FILE", fileOperatedOn);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Check if a download for the given item is pending.
     *
     * @param url Url to check
     * @return True if a download for this item is pending, false otherwise
     */
    final boolean isPendingDownload(String url) {
        return (pendingDownloads != null && url != null && pendingDownloads.contains(url));
    }

    /**
     * Downloads an item without overwriting and without autoplay.
     *
     * @param url Url of the item to download
     * @return True if a download was started or is ready in the cache
     */
    public final boolean downloadItem(String url) {
        return startDownload(url, false, false, null);
    }

    /**
     * Deletes an item from the cache and also removes its file. Has no effect if the item is not currently in the cache.
     *
     * @param url Url to delete from the cache
     * @return True if delete occurred or is pending, false otherwise
     */
    public final boolean deleteItem(final String url) {
        // Returns false when storage is unavailable or the URL is not cached. An empty path
        // returns true without changing anything.
        if (cacheMap != null && url != null && url.length() > 0 && StorageUtils.isAvailable() && cacheMap.isCached(url)) {
            final String path = cacheMap.getPath(url);
            if (path != null && path.length() > 0) {
                // We have it cached, so manually delete the file
                if (new File(path).exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                // After a successful delete, the entry stays in the map but is no
                                // longer kept, and its status is READY.
                                cacheMap.setKept(url, false);
                                cacheMap.setStatus(url, CacheItem.CacheItemStatus.READY);
                                broadcastDeleted(url, path);
                            } else {
                                broadcastErrorFor(url, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                    return true;
                } else {
                    // File doesn't exist (this is not an error in our case, since the
                    // state that this generates is what we want)
                    cacheMap.setKept(url, false);
                    cacheMap.setStatus(url, CacheItem.CacheItemStatus.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Gets the information record for the specified item
     *
     * @param url Url of the specified item
     * @return CacheItem for the item referenced by the specified url
     */
    public final CacheItem getItem(String url) {
        if (cacheMap != null) {
            return cacheMap.getItem(url);
        }
        return CacheItem.empty();
    }

    /**
     * Tells if the specified item is in the cache
     *
     * @param url Uri of the item to find
     * @return True if the item is in the cache, false otherwise
     */
    public final boolean hasItem(String url) {
        if (cacheMap != null) {
            return cacheMap.hasItem(url);
        }

        return false;
    }

    /**
     * Tells if the specified item is cached (does not count errors)
     *
     * @param url Uri of the item to query
     * @return True if the item is cached, false if not in the cache or an error has occurred
     */
    public final boolean isItemCached(String url) {
        if (cacheMap != null) {
            return cacheMap.isCached(url);
        }

        return false;
    }

    /**
     * Returns the path to the item cached under the specified url, if any
     *
     * @param url Url to retrieve path information for
     * @return The path associated with the specified URL, if any (empty otherwise)
     */
    public final String getItemPath(String url) {
        if (cacheMap != null) {
            return cacheMap.getPath(url);
        }

        return "";
    }

    /**
     * Broadcast a message indicating that the given cache has been loaded.
     *
     * @param filename Identifier of the file that was loaded
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev325277.app455805.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev325277.app455805.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast a message indicating that a save or load operation has been cancelled.
     *
     * @param filename Identifier of the file that was cancelled for save or load
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev325277.app455805.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev325277.app455805.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Required override for binding service
     *
     * @param intent Intent used to bind the service
     * @return Binder giving access to this service
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Sets up the notification channel, the cache map and the broadcast receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast manager is obtained first, because all receivers below register with it.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26 (Android O). The channel ID must match the
        // one passed to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create a low-importance channel that never shows the badge, lights or vibration
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The map may already be set by the field initializer, or may be the shared EMPTY
        // instance, which is replaced by a fresh map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(fileDeleteListener);
        }
        cacheMap.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev325277.app455805.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev325277.app455805.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev325277.app455805.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev325277.app455805.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev325277.app455805.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev325277.app455805.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev325277.app455805.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev325277.app455805.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // The save and load guards are reset when their receivers are registered, so no
                // name carries over from an earlier instance.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev325277.app455805.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev325277.app455805.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev325277.app455805.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev325277.app455805.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev325277.app455805.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev325277.app455805.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev325277.app455805.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Unregisters the receivers, saves pending changes and releases the cache map.
     */
    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no broadcast reaches this service while it is being
        // torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Unsaved changes are saved while cacheMap is still set, because startSaver passes that
        // map to the saver.
        saveIfChanged();

        if (cacheMap != null) {
            // The listeners are detached because the map can stay in the static registry after
            // this service is gone.
            cacheMap.statusListener = null;
            cacheMap.fileDeleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles start, save, load, download and delete requests to the service.
     *
     * @param intent  Intent passed to the service
     * @param flags   Additional data about this start request
     * @param startId Unique integer representing this specific request to start
     * @return START_NOT_STICKY, so the service is not restarted automatically
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // START only starts the service and does nothing else.
        if (action.equals("com.mivorio.dev325277.app455805.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev325277.app455805.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev325277.app455805.extra.FILENAME");
            // When no name is given, the current cache file is used. If there is none, startSaver
            // and loadCache ignore the empty name.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }

            boolean saveOnlyIfChanged = intent.getBooleanExtra("com.mivorio.dev325277.app455805.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED, the cache is saved even if nothing changed.
            if (!saveOnlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.mivorio.dev325277.app455805.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev325277.app455805.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }

            loadCache(filename);
        } else if (action.equals("com.mivorio.dev325277.app455805.AudioCache.action.SET_ITEM")) {
            // No handling for this action.
        } else if (action.equals("com.mivorio.dev325277.app455805.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.mivorio.dev325277.app455805.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev325277.app455805.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev325277.app455805.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev325277.app455805.extra.AUTOPLAY_INTENT");
            startDownload(uri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.mivorio.dev325277.app455805.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.mivorio.dev325277.app455805.extra.FROM_URI");
            deleteItem(uri);
        }

        // The service is not restarted by the system after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Required override to handle unbinding of service.
     *
     * @param intent Intent that was used when binding the service
     * @return True so that onRebind is called when a client binds again
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true means onRebind is called on the next bind.
        return true;
    }

    /**
     * Listener for receiving downloading, downloaded, progress, cancelled and error messages from FileDownloader service
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isCurrentFile = false;
            String identifier = intent.getStringExtra("com.mivorio.dev325277.app455805.extra.AUDIO_CACHE_FILENAME");
            if (identifier != null) {
                isCurrentFile = identifier.equals(currentFile);
            }

            if ("com.mivorio.dev325277.app455805.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev325277.app455805.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A broadcast is ignored only when it belongs to another cache file and this
                    // map does not hold the URL. If the current map holds it, it is still updated.
                    if (!isCurrentFile && !cacheMap.hasItem(fromUri)) {
                        // The download belongs to a cache other than the currently loaded one.
                    } else {
                        String path = intent.getStringExtra("com.mivorio.dev325277.app455805.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
                        // The URL is added to the pending set here too. A download started
                        // elsewhere and reported as DOWNLOADING is then counted when it completes.
                        addPendingDownload(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.mivorio.dev325277.app455805.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.mivorio.dev325277.app455805.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.mivorio.dev325277.app455805.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.mivorio.dev325277.app455805.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev325277.app455805.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (!isCurrentFile && !cacheMap.hasItem(fromUri)) {
                        // The download belongs to a cache other than the currently loaded one.
                    } else {
                        // Download has completed for this file
                        String path = intent.getStringExtra("com.mivorio.dev325277.app455805.extra.TO_PATH");
                        cacheMap.setKept(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev325277.app455805.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev325277.app455805.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // A download is counted against activeDownloads when it belongs to the
                        // current cache or was requested while this service was running. This
                        // keeps the counter from being decremented for foreign downloads.
                        boolean countDownload = isCurrentFile;
                        if (!countDownload && isPendingDownload(fromUri)) {
                            countDownload = true;
                        }

                        // The URL is removed from the pending set whether or not it is counted. An
                        // empty set is reset to null, and isPendingDownload treats null as empty.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, path);

                        // Once the last counted download finishes, the changed statuses are saved
                        // and the foreground notification is removed. The counter is clamped at
                        // zero so extra completions cannot push it negative.
                        if (countDownload) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads made for another cache file are recorded in that file by the updater service
                    if (!isCurrentFile) {
                        String path = intent.getStringExtra("com.mivorio.dev325277.app455805.extra.TO_PATH");
                        if (identifier != null && !identifier.isEmpty() && fromUri != null && !fromUri.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("com.mivorio.dev325277.app455805.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All the downloader extras are copied, including AUTOPLAY and
                                // AUTOPLAY_INTENT, so the updater's SAVED broadcast can trigger
                                // autoplay later.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            // The identifier, key and path are set after the copy, so they
                            // override any same-named extras from the downloader.
                            updaterIntent.putExtra("com.mivorio.dev325277.app455805.extra.AUDIO_CACHE_FILENAME", identifier);
                            updaterIntent.putExtra("com.mivorio.dev325277.app455805.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.mivorio.dev325277.app455805.extra.PATH", path);

                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev325277.app455805.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev325277.app455805.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (!isCurrentFile && !cacheMap.hasItem(fromUri)) {
                        // The download belongs to a cache other than the currently loaded one.
                    } else {
                        // Missing byte counts default to zero, which gives an empty progress bar.
                        // Both values are cast to int for the notification, so sizes above
                        // Integer.MAX_VALUE do not fit.
                        long currentBytes = intent.getLongExtra("com.mivorio.dev325277.app455805.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev325277.app455805.extra.TOTAL_BYTES", 0);
                        String filename = intent.getStringExtra("com.mivorio.dev325277.app455805.extra.TO_PATH");
                        if (filename == null) {
                            filename = "";
                        } else {
                            // Only the file name is shown. For example, "/data/cache/track.mp3"
                            // becomes "track.mp3". A backslash is searched only when there is no
                            // forward slash, and a path with neither is shown whole.
                            int slash = filename.lastIndexOf('/');
                            if (slash < 0) {
                                slash = filename.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                filename = filename.substring(slash + 1);
                            }
                        }
                        // The shared builder is reused, so setOnlyAlertOnce keeps progress updates
                        // from alerting again.
                        Notification notification = getNotificationBuilder().setContentText(filename).setProgress((int) totalBytes, (int) currentBytes, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev325277.app455805.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev325277.app455805.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (!isCurrentFile && !cacheMap.hasItem(fromUri)) {
                        // The download belongs to a cache other than the currently loaded one.
                    } else {
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);

                        // This uses the same counting rule as DOWNLOADED. The pending set is
                        // cleared only when the download is counted.
                        boolean countDownload = isCurrentFile;
                        if (!countDownload && isPendingDownload(fromUri)) {
                            countDownload = true;
                        }

                        if (countDownload) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev325277.app455805.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev325277.app455805.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (!isCurrentFile && !cacheMap.hasItem(fromUri)) {
                        // The download belongs to a cache other than the currently loaded one.
                    } else {
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);

                        // The downloader's error text is forwarded in the ERROR_MESSAGE extra.
                        // When the text is empty, the generic empty-error broadcast is sent instead.
                        String errorReason = intent.getStringExtra("com.mivorio.dev325277.app455805.extra.ERROR_MESSAGE");
                        if (errorReason != null && errorReason.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev325277.app455805.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev325277.app455805.extra.ERROR_MESSAGE", errorReason);
                            errorIntent.putExtra("com.mivorio.dev325277.app455805.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastEmptyError();
                        }

                        boolean countDownload = isCurrentFile;
                        if (!countDownload && isPendingDownload(fromUri)) {
                            countDownload = true;
                        }

                        if (countDownload) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            --activeDownloads;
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
     * Listener for receiving cancelled, error, and saved messages from AudioCacheSaver service
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev325277.app455805.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev325277.app455805.extra.FILENAME");
                // Results are handled only for the file currently being saved. Broadcasts for
                // other or earlier saves are ignored, so they cannot clear savingFilename or the
                // queued load.
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSavedTime takes the time this save started, so a status change made
                    // while the saver ran still counts as unsaved.
                    lastSavedTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev325277.app455805.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev325277.app455805.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    // savingFilename is cleared before any queued load starts, so the same file
                    // can be saved again. This is repeated for SAVED, CANCELLED and ERROR.
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.mivorio.dev325277.app455805.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev325277.app455805.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.mivorio.dev325277.app455805.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev325277.app455805.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastEmptyError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Listener for receiving cancelled, error, loaded, and file-not-found messages
     * from AudioCacheLoader service
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev325277.app455805.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev325277.app455805.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // With MERGE_AND_DELETE the loaded cache is merged with the current one
                    // and its file is deleted; otherwise it becomes the current cache.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev325277.app455805.extra.MERGE_AND_DELETE", false);
                    boolean loadFinished = false;

                    // In merge-and-delete mode, the loaded cache takes over the current map's
                    // entries. It is then registered under currentFile, its own file is deleted,
                    // it is flagged not-found, and its own name is dropped from the registry.
                    if (mergeAndDelete) {
                        // A file with the same name as the current one is never merged into
                        // itself.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap cache = getCache(filename);
                            if (cache != null) {
                                cache.fileDeleteListener = fileDeleteListener;
                                cache.statusListener = cacheStatusListener;

                                // mergeFrom copies the current map's state into the loaded
                                // map. The loaded map then replaces cacheMap and gets this
                                // service's listeners.
                                if (cache != cacheMap && cacheMap != null) {
                                    cache.mergeFrom(cacheMap);
                                }
                                cacheMap = cache;
                                registerCache(currentFile, cacheMap);

                                File destFile = getFileStreamPath(filename);
                                String destPath = destFile.getAbsolutePath();
                                if (destFile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // Do nothing
                                        }
                                    });
                                    task.execute(destPath);
                                }

                                // The not-found flag is set on a merged file so its deleted
                                // storage is recorded in SharedPreferences.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && caches != null) {
                                    caches.remove(filename);
                                }

                                loadFinished = true;
                            }
                        }
                    } else if (filename.equals(currentFile)) {
                        // Passing true keeps the in-memory status and progress of the existing map
                        // by merging them into the loaded one.
                        setCurrentCache(filename, true);

                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }

                        loadFinished = true;
                    }

                    if (loadFinished) {
                        // A finished load counts as a change, so the next saveIfChanged writes the
                        // loaded state back.
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // A merge is not the tracked load, so loadingFilename is left alone and
                        // the current load stays guarded against duplicates.
                        if (!mergeAndDelete) {
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev325277.app455805.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev325277.app455805.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev325277.app455805.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev325277.app455805.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev325277.app455805.extra.MERGE_AND_DELETE", false);

                // A missing merge source only records the not-found flag and broadcasts no error.
                // A missing tracked load reports an error and clears the guard.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastEmptyError();
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev325277.app455805.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev325277.app455805.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev325277.app455805.extra.MERGE_AND_DELETE", false);
                // Errors while loading a merge source are not reported.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastEmptyError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Listener for receiving saved, cancelled and error messages from AudioCacheUpdater service
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev325277.app455805.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev325277.app455805.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev325277.app455805.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev325277.app455805.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev325277.app455805.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The pending intent can no longer be sent
                            }
                        }
                    }

                    // The counter is decremented only for keys still pending. Other keys only get
                    // the DOWNLOADED broadcast, so a download already counted by
                    // FileDownloaderReceiver is not counted twice.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev325277.app455805.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev325277.app455805.extra.KEY");

                // CANCELLED and ERROR from the updater affect only keys still pending here.
                // Otherwise they are ignored.
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev325277.app455805.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev325277.app455805.extra.KEY");

                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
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
