/*
 * Exercises the audio cache service end to end under Robolectric: downloading from a RadioServer
 * on local port 8765, deleting, cancelling, saving and loading cache files, merging an old file,
 * and the cache map's status and path rules. Tests drive the services by startService or by
 * calling them directly, then wait up to five seconds in ServiceHost.runUntil for an outcome. One
 * receiver registered in setUp turns every local broadcast into entries of the shared lists
 * received, statuses and notifiedProgress, which the tests match as exact strings. tearDown stops
 * the server so the next test can bind the same port again.
 */
package com.mivorio.dev325277.app455805;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cache service with its real downloader, saver, loader and updater, downloading from
 * the stand-in radio server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Actions are built from it as PREFIX + class name + ".action." or ".broadcast." + name, e.g.
     * PREFIX + "AudioCache.broadcast.SAVED".
     */
    private static final String PREFIX = "com.mivorio.dev325277.app455805.";
    /**
     * Extra keys are EXTRA + name, so "FROM_URI" becomes PREFIX + "extra.FROM_URI".
     */
    private static final String EXTRA = PREFIX + "extra.";
    /**
     * Must use the same port as the RadioServer made in setUp.
     */
    private static final String TUNE = "http://localhost:8765/files/tune.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each broadcast other than PROGRESS and STATUS_CHANGE as "NAME FILE", plus " MESSAGE" when an
     * error message is sent; a broadcast without a FILE extra gives e.g. "DOWNLOADED null".
     */
    private final List<String> received = new ArrayList<>();
    /**
     * STATUS extras of STATUS_CHANGE broadcasts, in arrival order, e.g. QUEUED then DOWNLOADING.
     */
    private final List<String> statuses = new ArrayList<>();
    /**
     * Progress shown in the download notification each time a PROGRESS broadcast arrives.
     */
    private final List<Integer> notifiedProgress = new ArrayList<>();
    private RadioServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Robolectric must report mounted storage, the state StorageUtils.isAvailable checks, or
        // nothing can be written there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Started before the service is fetched so that downloads find it listening.
        server = new RadioServer(8765);
        server.start();
        service = ServiceHost.get(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + name);
        }
        // Progress comes from FileDownloader under its own prefix, not AudioCache's.
        filter.addAction(PREFIX + "FileDownloader.broadcast.PROGRESS");
        // A filter matches only intents whose categories it lists all of, so broadcasts carrying
        // the default category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after the service's receivers, so it sees the notification the service just posted
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Last segment of the action, e.g. PREFIX + "AudioCache.broadcast.DOWNLOADED"
                // gives "DOWNLOADED".
                String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                if (name.equals("PROGRESS")) {
                    Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(R.id.audio_download_notification);
                    // None for a download of another cache
                    if (n != null) {
                        notifiedProgress.add(n.extras.getInt(Notification.EXTRA_PROGRESS));
                    }
                } else if (name.equals("STATUS_CHANGE")) {
                    statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
                } else {
                    String message = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                    received.add(name + " " + intent.getStringExtra(EXTRA + "FILE") + (message != null ? " " + message : ""));
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        ServiceHost.reset();
        server.stop();
    }

    @Test
    public void downloadsIntoTheCacheThenFindsItThereAndDeletesIt() throws Exception {
        // Its broadcast shows up as the first one sent through the app, which proves autoplay
        // fired.
        PendingIntent autoPlay = PendingIntent.getBroadcast(app, 1, new Intent("test.AUTOPLAY"), 0);
        app.startService(command("DOWNLOAD", TUNE).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoPlay));
        awaitReceived("DOWNLOADED null");

        // Only the download's own steps are reported, each once.
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses.toString());
        assertTrue(received.contains("DOWNLOADING null"));
        // The notification already showed some progress when the first PROGRESS arrived.
        assertTrue(notifiedProgress.get(0) > 0);
        CacheItem item = service.getItem(TUNE);
        assertTrue(item.downloaded);
        File file = new File(service.getItemPath(TUNE));
        // The file is named after the last path segment of the URL, inside the cache directory.
        assertEquals(new File(service.cacheMap.getDirectory(), "tune.mp3"), file);
        assertTrue(file.length() > 0);
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // Foreground ends once the download is over.
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second request finds the file
        app.startService(command("DOWNLOAD", TUNE));
        awaitReceived("ALREADY_IN_CACHE null");
        assertEquals(CacheItem.CacheItemStatus.READY, item.status);
        assertTrue(shadowOf(service).isForegroundStopped());

        app.startService(command("DELETE", TUNE));
        awaitReceived("DELETED null");
        assertFalse(file.exists());
        // Deleting removes the file only; the item stays in the map, no longer downloaded and back
        // to READY.
        assertTrue(service.hasItem(TUNE));
        assertFalse(item.downloaded);
        assertEquals(CacheItem.CacheItemStatus.READY, item.status);
    }

    @Test
    public void aPageInsteadOfAudioIsAnErrorAndLeavesNoFile() throws Exception {
        String page = "http://localhost:8765/files/page.html";
        // Called directly rather than through an intent, yet still reports by broadcast.
        service.downloadItem(page);
        // The server answers this URL with text/html, which the downloader refuses with this exact
        // message.
        awaitReceived("ERROR " + page + " Unacceptable content type: text/html");

        assertEquals(CacheItem.CacheItemStatus.ERROR, service.getItem(page).status);
        assertFalse(service.isItemCached(page));
        assertFalse(new File(service.getItemPath(page)).exists());
    }

    @Test
    public void aCancelledDownloadStopsAndLeavesNoFile() throws Exception {
        // A live station never ends, so only the cancel ends the download
        final String live = "http://localhost:8765/alpha/";
        service.downloadItem(live);
        awaitReceived("DOWNLOADING null");
        // Cancels are addressed to FileDownloader and matched by the FROM_URI of the running
        // download.
        Intent cancel = new Intent(PREFIX + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        app.startService(cancel.putExtra(EXTRA + "FROM_URI", live));
        assertTrue(ServiceHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return service.getItem(live).status == CacheItem.CacheItemStatus.CANCELLED;
            }
        }, 5000));

        // A cancelled download must leave no partial file and no pending entry.
        assertFalse(new File(service.getItemPath(live)).exists());
        assertFalse(service.getItem(live).downloaded);
        assertFalse(service.isPendingDownload(live));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void savesTheCacheAndReadsItBack() throws Exception {
        // No file yet: the load reports an error
        service.setCurrentCache("t.dat", false);
        // The error arrives with an empty FILE extra and no message, giving exactly "ERROR ".
        awaitReceived("ERROR ");
        service.setItemStatus(TUNE, CacheItem.CacheItemStatus.DOWNLOADED);
        service.setItemKept(TUNE, true);
        // The path is set on the map itself because the service offers no setter for it here.
        service.cacheMap.setPath(TUNE, "/sdcard/tune.mp3");
        service.setItemProgress(TUNE, 42);
        app.startService(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        awaitReceived("SAVED null");

        AudioCacheMap saved = service.cacheMap;
        // With t.dat registered to null, the switch below yields a map read from the file, which
        // the next assertion tells apart from saved by reference.
        AudioCacheService.registerCache("t.dat", null);
        service.setCurrentCache("t.dat", false);
        awaitReceived("LOADED null");

        assertTrue(saved != service.cacheMap);
        assertSame(service.cacheMap, AudioCacheService.getCache("t.dat"));
        CacheItem item = service.getItem(TUNE);
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, item.status);
        assertTrue(item.downloaded);
        assertEquals("/sdcard/tune.mp3", item.path);
        // Status, kept flag, path and progress all survive a save and load.
        assertEquals(42, item.progress);
    }

    @Test
    public void aChangeMadeWhileTheSaverRunsIsSavedNextTime() throws Exception {
        service.setCurrentCache("t.dat", false);
        awaitReceived("ERROR ");
        service.setItemStatus(TUNE, CacheItem.CacheItemStatus.DOWNLOADED);
        service.saveCache("t.dat");
        // The saver writes the file, then the status changes before its SAVED arrives
        ServiceHost.get(AudioCacheSaver.class).onHandleIntent(shadowOf(app).getNextStartedService());
        // Two milliseconds make the change later than the save time, so it counts as newer.
        Thread.sleep(2);
        service.setItemStatus(TUNE, CacheItem.CacheItemStatus.READY);
        awaitReceived("SAVED null");

        // ONLY_IF_CHANGED saves only when something changed since the last save, which the READY
        // status did.
        app.startService(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertTrue(ServiceHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Collections.frequency(received, "SAVED null") == 2;
            }
        }, 5000));
        // Read straight from the file to see what the second save wrote.
        assertEquals(CacheItem.CacheItemStatus.READY, AudioCacheMap.load(app, "t.dat").getItem(TUNE).status);
    }

    @Test
    public void mergesAnOldCacheFileIntoTheCurrentOneAndDeletesIt() throws Exception {
        service.setCurrentCache("cur.dat", false);
        service.setItemStatus(TUNE, CacheItem.CacheItemStatus.PLAYING);
        AudioCacheMap old = new AudioCacheMap(null);
        old.setKept(TUNE, true);
        old.setStatus(TUNE, CacheItem.CacheItemStatus.DOWNLOADED);
        old.setKept("http://b/", true);
        old.save(app, "old.dat");

        // MERGE_AND_DELETE folds old.dat into the current cache and then removes the file.
        app.startService(merge("old.dat"));
        awaitReceived("LOADED null");

        // The current cache stays under its own name and the merged name is left unregistered.
        assertSame(service.cacheMap, AudioCacheService.getCache("cur.dat"));
        assertNull(AudioCacheService.getCache("old.dat"));
        // The current status stays, the old file's record and items come along
        assertEquals(CacheItem.CacheItemStatus.PLAYING, service.getItem(TUNE).status);
        assertTrue(service.getItem(TUNE).downloaded);
        assertTrue(service.getItem("http://b/").downloaded);
        assertTrue(ServiceHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !app.getFileStreamPath("old.dat").exists();
            }
        }, 5000));
        // Once merged and deleted, the old name is also flagged as not found.
        assertTrue(notFound("old.dat"));

        // A missing merge source is only flagged
        app.startService(merge("none.dat"));
        assertTrue(ServiceHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return notFound("none.dat");
            }
        }, 5000));
    }

    @Test
    public void aDownloadForAnotherCacheIsRecordedThereByTheUpdater() throws Exception {
        String path = new File(app.getFilesDir(), "other.mp3").getPath();
        PendingIntent autoPlay = PendingIntent.getBroadcast(app, 2, new Intent("test.AUTOPLAY"), 0);
        // Sent to FileDownloader with another cache's file name, so the result is recorded in
        // other.dat, not in the service's current map.
        Intent download = new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", TUNE)
                .putExtra(EXTRA + "TO_PATH", path).putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other.dat")
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoPlay);
        app.startService(download);
        awaitReceived("DOWNLOADED null");

        // The current cache never hears of this download.
        assertFalse(service.hasItem(TUNE));
        CacheItem item = AudioCacheMap.load(app, "other.dat").getItem(TUNE);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, item.status);
        assertEquals(path, item.path);
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void statusChangesAreReportedOnceAndTargetPathsAreUnique() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        final List<String> changes = new ArrayList<>();
        map.statusListener = new ItemStatusListener() {
            @Override
            public void onStatusChanged(String file, CacheItem.CacheItemStatus status) {
                changes.add(status.name());
            }
        };
        map.setStatus("u", CacheItem.CacheItemStatus.QUEUED);
        // Setting the same status again reports nothing, so QUEUED appears once.
        map.setStatus("u", CacheItem.CacheItemStatus.QUEUED);
        map.setStatus("u", CacheItem.CacheItemStatus.DOWNLOADING);
        assertEquals("[QUEUED, DOWNLOADING]", changes.toString());

        // Taken by a file on storage, then by another item's path
        File first = new File(map.newTargetPath("http://h/a/song.mp3"));
        first.getParentFile().mkdirs();
        assertTrue(first.createNewFile());
        String second = map.newTargetPath("http://h/b/song.mp3");
        // Same file name from another URL gets the first free suffix.
        assertEquals("song-1.mp3", new File(second).getName());
        // Once an item claims song-1.mp3 the next request skips it and gets song-2.mp3.
        map.setPath("http://h/b/song.mp3", second);
        assertEquals("song-2.mp3", new File(map.newTargetPath("http://h/c/song.mp3")).getName());
    }

    private Intent command(String action, String uri) {
        // Builds an AudioCacheService command such as DOWNLOAD or DELETE for one URI.
        return new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri);
    }

    private Intent merge(String filename) {
        return new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "MERGE_AND_DELETE", true);
    }

    private boolean notFound(String filename) {
        // The services keep a notfound_ flag per file name in the AudioCacheService preferences.
        return app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_" + filename, false);
    }

    private void awaitReceived(final String broadcast) throws Exception {
        // On timeout the failure message lists everything received, to show what arrived instead.
        assertTrue(broadcast + " in " + received, ServiceHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return received.contains(broadcast);
            }
        }, 5000));
    }
}
