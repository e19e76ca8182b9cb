/*
 * Runs playlist work on an IntentService worker thread: loading a saved playlist file, expanding
 * the current playlist from string-array resources, and saving it. Each step records a status
 * string in shared preferences, so the static checks such as isLoadingOrExpanding can read
 * progress from any context. Results go out as local broadcasts. A load goes through loadPlaylist,
 * which reads a PlaylistFile and applies an age test. broadcastPlaylistLoaded then stores the
 * result as the static currentPlaylist, which EXPAND and SAVE read, so a load or
 * setCurrentPlaylist must come first. A cancel request is handled in onStartCommand on the main
 * thread: it sets flags and aborts pendingFile and expander, and onHandleIntent checks these after
 * the work returns.
 */
package com.mivorio.dev325277.app455805;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev325277.app455805.Playlist.PlaylistExpander;
import com.mivorio.dev325277.app455805.Playlist.PlaylistFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio90854_PlaylistManager extends IntentService {
    /**
     * Mirrors the last value given to setStatus and is read by broadcastError; it is volatile
     * because onStartCommand and onDestroy read it on the main thread while onHandleIntent writes
     * it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Created for each EXPAND request and kept in a field, so that a cancel or onDestroy can abort
     * an expansion that is running.
     */
    private volatile PlaylistExpander expander;
    /**
     * The file object of the load or save in progress, replaced at the start of each one so that
     * cancel and onDestroy act on the current file.
     */
    private volatile PlaylistFile pendingFile;
    /**
     * Static, so it outlives each service instance; the loaded and expanded broadcasts and
     * setCurrentPlaylist write it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Set only by a cancel request; onHandleIntent checks it after a load returns and before an
     * expansion starts.
     */
    private volatile boolean cancelled;
    /**
     * Builds a LOAD request whose max age is 0, which turns off the staleness test in
     * loadPlaylist, so a file of any age loads.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(context, Radio90854_PlaylistManager.class);
        intent.setAction(Radio90854_PlaylistManager.getActionPrefix() + ACTION_LOAD);
        intent.putExtra(getExtraPrefix() + EXTRA_FILENAME, filename);
        intent.putExtra(getExtraPrefix() + EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * The status comes from shared preferences rather than the status field, so it reflects the
     * last state written by any instance of the service, even one that has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus st = readStatus(context);
        return (st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING);
    }
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus st = readStatus(context);
        return (st == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus st = readStatus(context);
        return (st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING);
    }
    /**
     * Returns UNKNOWN when the preferences hold no STATUS key; otherwise it maps the stored name
     * back with valueOf.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }
    /**
     * Action names are appended to getActionPrefix, so LOAD arrives as SHARED_PREFS_NAME +
     * ".action.LOAD"; extra keys are appended to getExtraPrefix in the same way.
     */
    private static final String ACTION_LOAD = "action.LOAD";
    private static final String ACTION_EXPAND = "action.EXPAND";
    private static final String ACTION_SAVE = "action.SAVE";
    private static final String ACTION_CANCEL = "action.CANCEL";
    private static final String EXTRA_FILENAME = "FILENAME";
    private static final String EXTRA_FILES_RES_ID = "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "PLAYLIST_ID";
    private static final String EXTRA_STATUS = "STATUS";
    /**
     * Used both as the preferences file name and as the root of the action and broadcast prefixes.
     */
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev325277.app455805.Radio90854.PlaylistManager";
    /**
     * Broadcast names are appended to getBroadcastPrefix, so receivers must register for the full
     * prefixed string.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "ERROR";
    /**
     * Returns the common prefix used for all PlaylistManager actions.
     * @return the common prefix used for all PlaylistManager actions.
     */
    public static String getActionPrefix() {
        return SHARED_PREFS_NAME + ".";
    }
    private static String getBroadcastPrefix() {
        return SHARED_PREFS_NAME + ".broadcast.";
    }
    /**
     * This prefix is a separate fixed string, not derived from SHARED_PREFS_NAME, so senders and
     * receivers must build extra keys through this method.
     */
    private static String getExtraPrefix() {
        return "com.mivorio.dev325277.app455805.PlaylistManager.extra.";
    }

    public Radio90854_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio90854_PlaylistManager");
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // PlaylistManager can receive a 'CANCEL" request while it is executing another operation.
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread as each request arrives, before queued
            // intents are handled, so a cancel can reach an operation already running. The cancel
            // intent is still passed to super below, which queues it for the empty CANCEL branch.
            if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
                this.cancelled = true;
                if (pendingFile != null) {
                    this.pendingFile.status = PlaylistFile.FileStatus.ABORTING;
                }
                if (expander != null) {
                    this.expander.abort();
                }
                // Ends the service, which leads to onDestroy, where any loading or expanding still
                // in progress is aborted again.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled; every result broadcast goes through it and stays
        // within the app process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // If an operation is in progress...
        if (status != PlaylistStatus.SAVING && pendingFile != null
                && (pendingFile.status == PlaylistFile.FileStatus.LOADING
                    || pendingFile.status == PlaylistFile.FileStatus.SAVING)) {
            this.pendingFile.status = PlaylistFile.FileStatus.ABORTING;
        }
        // The expander is aborted only in the two states where it is still working.
        if (expander != null && (expander.status == PlaylistExpander.ExpanderStatus.EXPANDING
                || expander.status == PlaylistExpander.ExpanderStatus.CHECKING_PERMISSIONS)) {
            expander.abort();
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService handles one queued intent at a time on its worker thread, so the branches
        // below never overlap.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if ((getActionPrefix() + ACTION_LOAD).equals(action)) {
            // We are loading a playlist.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(getExtraPrefix() + EXTRA_FILENAME);
            // Without the extra, files older than one day (86,400,000 ms) count as stale.
            final long maxLoadAgeMillisecs = intent.getLongExtra(getExtraPrefix() + EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            // A null or empty filename skips the load and reports ERROR_LOADING.
            if (filename != null && !"".equals(filename)) {
                Playlist newPlaylist = loadPlaylist(filename, maxLoadAgeMillisecs);
                // Any of the three abort signals wins over the result: even a playlist that loaded
                // is then not broadcast, and the error carries CANCELLED_LOADING.
                if (cancelled || (pendingFile != null && pendingFile.isAborting()) || (expander != null && expander.isAborted())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // No 'CANCEL' request received.
                    if (newPlaylist != null) {
                        // Also makes the new playlist the static currentPlaylist.
                        broadcastPlaylistLoaded(filename, newPlaylist);
                    } else {
                        Intent bi = new Intent();
                        bi.setAction(getBroadcastPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
                        bi.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why nothing loaded.
                        bi.putExtra(getExtraPrefix() + EXTRA_STATUS, status.name());
                        bi.putExtra(getExtraPrefix() + EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(bi);
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if ((getActionPrefix() + ACTION_EXPAND).equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist processedPlaylist = null;
            // Expansion works on a snapshot of the static playlist; without a prior load or
            // setCurrentPlaylist it fails with ERROR_EXPANDING.
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Kept before expansion so that error broadcasts can name the playlist.
            final String playlistId = playlist.id;
            // Each resource id defaults to 0 when its extra is absent.
            final int filesResId = intent.getIntExtra(getExtraPrefix() + EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(getExtraPrefix() + EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(getExtraPrefix() + EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(getExtraPrefix() + EXTRA_TRACK_TYPES_RES_ID, 0);

            final String filename = intent.getStringExtra(getExtraPrefix() + EXTRA_FILENAME);
            // True only when the flag extra is true and the filename is not empty. A null filename
            // with the flag set still passes, and savePlaylist then reports ERROR_SAVING after the
            // expansion has been broadcast.
            final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(getExtraPrefix() + EXTRA_SAVE_AFTER_EXPANDING, false));
            // A cancel that arrived before this request was handled skips expansion entirely.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
            } else {
                final Resources res = getResources();
                if (res != null) {
                    expander = new PlaylistExpander(playlist.id, playlist.title);
                    if (expander != null) {
                        final String[] filesArray = res.getStringArray(filesResId);
                        final String[] titlesArray = res.getStringArray(titlesResId);
                        final String[] descriptionsArray = res.getStringArray(descriptionsResId);
                        final String[] trackTypesArray = res.getStringArray(trackTypesResId);
                        // Playlist metadata is copied to the expander so that it can carry it into
                        // the expanded playlist.
                        expander.artist = playlist.artist;
                        expander.imageUrl = playlist.imageUrl;
                        expander.album = playlist.album;
                        expander.genre = playlist.genre;
                        processedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).getPlaylist();
                    }
                }
            }
            // An abort takes priority over any result the expander returned.
            if (expander != null && expander.isAborted()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else {
                if (processedPlaylist != null) {
                    // The order is: record EXPANDED, notify AudioService, broadcast (which also
                    // replaces currentPlaylist), then optionally save the expanded playlist.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(processedPlaylist);
                    broadcastPlaylistExpanded(processedPlaylist);
                    if (saveAfterExpanding) {
                        savePlaylist(processedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        } else if ((getActionPrefix() + ACTION_SAVE).equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(getExtraPrefix() + EXTRA_FILENAME);
            // Saves whatever the static currentPlaylist holds at this moment; savePlaylist reports
            // the error when it is null.
            savePlaylist(currentPlaylist, filename);
        } else if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
            // Nothing to do. onStartCommand handles cancel requests.
        }
    }
    /**
     * Returns null when the file is missing, unreadable, stale or aborted, leaving the reason in
     * status.
     */
    private Playlist loadPlaylist(String filename, final long maxLoadAgeMillisecs) {
        Playlist newPlaylist = null;
        this.pendingFile = new PlaylistFile();
        if (this.pendingFile != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward its age.
                final long nowDate = System.currentTimeMillis();
                this.pendingFile.load(this, filename);
                // An aborting or aborted load yields null and leaves the status as LOADING.
                if (!this.pendingFile.isAborting() && this.pendingFile.status != PlaylistFile.FileStatus.ABORTED) {
                    final long fileAge = nowDate - pendingFile.timestamp;
                    // Example: with a max age of 86,400,000 ms and a file timestamp 90,000,000 ms
                    // old, fileAge exceeds the limit and the status becomes STALE. A timestamp in
                    // the future gives a negative age and is also stale. A max age of 0 accepts
                    // any age.
                    if (maxLoadAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxLoadAgeMillisecs)) {
                        // If the age-based test is enabled (maxLoadAgeMillisecs > 0) and the test fails.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Test succeeded
                        newPlaylist = new Playlist(pendingFile, this, (byte) 0);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the load before onHandleIntent sends the
                        // broadcast.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }
    /**
     * Writes the playlist through PlaylistFile.write into an app-private file opened with
     * openFileOutput. A successful write ends with a SAVED broadcast; a bad argument or a failed
     * write ends with ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            // Error condition.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Create a PlaylistFile object that we can persist.
            pendingFile = new PlaylistFile(playlist);
            if (pendingFile != null) {
                boolean saved = false;
                try {
                    pendingFile.status = PlaylistFile.FileStatus.SAVING;
                    DataOutputStream dos = null;
                    try {
                        dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                        pendingFile.write(dos);
                        pendingFile.status = PlaylistFile.FileStatus.SAVED;
                    } catch (IOException e) {
                        // The file is marked ABORTED and the exception is rethrown, so saved stays
                        // false.
                        pendingFile.status = PlaylistFile.FileStatus.ABORTED;
                        throw e;
                    } finally {
                        // Runs on success and on failure; close is reached even if flush throws.
                        // An exception from either also reaches the outer catch and leaves saved
                        // false.
                        if (dos != null) {
                            try {
                                dos.flush();
                            } finally {
                                dos.close();
                            }
                        }
                    }
                    // Reached only when write, flush and close all succeed.
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (saved) {
                    setStatus(PlaylistStatus.SAVED);
                    Intent bi = new Intent();
                    bi.setAction(getBroadcastPrefix() + BROADCAST_PLAYLIST_SAVED);
                    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    bi.putExtra(getExtraPrefix() + EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(bi);
                } else {
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    // Persists the status in shared preferences so that it can be read through readStatus.
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", value.name());
                // commit writes synchronously, so readStatus elsewhere sees the new value as soon
                // as this returns.
                prefsEditor.commit();
            }
        }
    }
    private void broadcastPlaylistLoaded(String filename, Playlist newPlaylist) {
        Intent bi = new Intent();
        bi.setAction(getBroadcastPrefix() + BROADCAST_PLAYLIST_LOADED);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is set before sending, so receivers that call getCurrentPlaylist get the
        // new playlist.
        currentPlaylist = newPlaylist;
        bi.putExtra(getExtraPrefix() + EXTRA_FILENAME, filename);
        bi.putExtra(getExtraPrefix() + EXTRA_PLAYLIST_ID, newPlaylist.id);
        broadcaster.sendBroadcast(bi);
    }
    private void broadcastPlaylistExpanded(Playlist newPlaylist) {
        Intent bi = new Intent();
        bi.setAction(getBroadcastPrefix() + BROADCAST_PLAYLIST_EXPANDED);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        // The expanded playlist replaces the loaded one as the current playlist before receivers
        // are told.
        currentPlaylist = newPlaylist;
        bi.putExtra(getExtraPrefix() + EXTRA_PLAYLIST_ID, newPlaylist.id);
        broadcaster.sendBroadcast(bi);
    }
    private void broadcastError(String filename, String playlistId) {
        Intent bi = new Intent();
        bi.setAction(getBroadcastPrefix() + BROADCAST_ERROR);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        // Always carries the status set just before, which tells receivers which operation failed
        // and how; filename and playlist id are added only when non-null.
        bi.putExtra(getExtraPrefix() + EXTRA_STATUS, this.status.name());
        if (filename != null) {
            bi.putExtra(getExtraPrefix() + EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bi.putExtra(getExtraPrefix() + EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(bi);
    }
    /**
     * Static accessors let other components read or replace the playlist that EXPAND and SAVE act
     * on.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
}
