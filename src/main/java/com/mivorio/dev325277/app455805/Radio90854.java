/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * play, pause and stop buttons, a per-item context menu and a track information dialog. onCreate
 * either asks the playlist manager service to load or expand the playlist or builds it from assets
 * directly. Loaded results come back as local broadcasts to PlaylistManagerReceiver, which
 * replaces the playlist field, reconciles it with the service and redraws the list. onStart binds
 * the service and registers the receivers and onStop undoes both, so live UI updates only arrive
 * between those calls. Most handlers share the playlist and audioService fields and check both for
 * null.
 */
package com.mivorio.dev325277.app455805;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the item-click and item-menu listener for the PlaylistAdapter it creates in
 * refreshPlaylistView, and as the click listener for the control bar buttons wired up in onCreate.
 * onClick tells the buttons apart by view id, and context menu choices arrive in
 * onContextItemSelected with the group id naming the action and the item id holding the playlist
 * position.
 */
public class Radio90854 extends MivorioActivity implements PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemMenuListener, View.OnClickListener {
    private static boolean initialLoad = true;
    /**
     * Static, so the up-navigation answer computed by isUpNavigationEnabled is worked out by the
     * first instance and reused by every later instance of this activity for the life of the
     * process.
     */
    private static MivorioActivity.CachedFlag sharedState = new MivorioActivity.CachedFlag();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Position of this class's name in the activity_000_classes array, found by the loop in
     * onCreate; stays -1 when no entry matches, and is passed to ActivityTitles.get when building
     * fallback share text.
     */
    int activityIndex = -1;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private Playlist playlist;
    /**
     * Together with pendingPermissionItem, carries a ringtone request across the confirmation
     * dialog, the system permission prompt and the write-settings screen. The value is a request
     * code (1 ringtone, 2 notification sound, 3 alarm sound) and the item is a playlist index.
     * Both are -1 when nothing is pending, and every outcome path sets them back to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private StreamType streamType = StreamType.STREAM;
    /**
     * Created once by showToast and reused, so a new message replaces the text of the toast
     * already on screen instead of queuing another one behind it.
     */
    private Toast toast = null;
    private int accentColor;
    /**
     * Starting value only; applyThemeColor, called from onCreate and applyColors, overwrites both
     * iconColor and tintColor.
     */
    private int iconColor = -536870913;
    private int tintColor = -536870913;
    /**
     * Switches for the track context menu. onCreateItemMenu adds an option only when its flag is
     * set, and onContextItemSelected checks the same flag again, so a false flag keeps the action
     * out of both. showShareMenu controls the toolbar share item separately.
     */
    private boolean showRingtoneOption = false;
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;
    private boolean cacheBound;
    /**
     * Blink phase for the elapsed-time view: the progressHider task shows the view when this is
     * true and hides it when false, then flips it.
     */
    private boolean progressVisible = false;
    /**
     * Created when the activity is constructed, so posted runnables run on that thread; used to
     * move dialog changes made from task listeners onto it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Receives the AudioService binding started in onStart or playTrack. On connect it publishes
     * the service in audioService, brings the playback controls up to date, reconciles the local
     * and service playlists, and then runs any autoplay request left by onCreate exactly once.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder; its serviceRef may yield null, which is why
            // every later use tests audioService for null rather than trusting serviceBound.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            // A paused service playing this playlist starts the elapsed time blinking straight
            // away, matching what AudioServiceReceiver does on a later Paused broadcast.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                startProgressBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist is adopted only if it matches ours, so both sides
                // then share one object and its current index; a non-matching one is left alone
                // and the service keeps playing it. An empty or missing service playlist is
                // instead replaced with ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setUseCache(isAudioCacheEnabled());

                        PlaylistAdapter pAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (pAdapter != null) {
                            pAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setUseCache(isAudioCacheEnabled());
                }

                // A specific track from the AutoPlayTrack launch extra takes priority over the
                // generic pending flag, which starts track 0. Both are cleared afterwards so a
                // later reconnection cannot start playback a second time. Unlike
                // refreshPlaylistView, this path does not look at whether the service is already
                // playing.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };
    /**
     * serviceBound is true between onServiceConnected and the unbind in onStop; serviceBinding
     * marks a bindService call in flight so onStart does not bind twice. onStop clears both only
     * when serviceBound was true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Switch the service to this activity's cache file, saving the previous one first
            boolean notFound = false;
            if (audioCacheService.cacheMap != null) {
                if (!"audio_cache.dat".equals(audioCacheService.currentFile)) {
                    if (audioCacheService.currentFile == null || audioCacheService.currentFile.length() <= 0) {
                        audioCacheService.setCurrentCache("audio_cache.dat", true);
                    } else {
                        audioCacheService.saveCache(audioCacheService.currentFile);
                        AudioCacheService.registerCache(audioCacheService.currentFile, null);
                        audioCacheService.setCurrentCache("audio_cache.dat", false);
                    }
                }
            } else {
                audioCacheService.setCurrentCache("audio_cache.dat", false);
            }

            // Merge the activity's own cache file unless it is known to be missing
            SharedPreferences prefs = audioCacheService.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + "Radio90854_cache.dat", false);
            }
            if (!notFound && !"Radio90854_cache.dat".equals(audioCacheService.currentFile)) {
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev325277.app455805.extra.FILENAME", "Radio90854_cache.dat");
                intent.putExtra("com.mivorio.dev325277.app455805.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistManager = null;
        }
    };
    private Radio90854_PlaylistManager playlistManager;
    private boolean retainingInstance;
    /**
     * True when the playlist can be expanded; onCreateOptionsMenu keeps the refresh item only
     * while this is set. Saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification. Consumed,
     * together with autoPlayTrack, by whichever of onServiceConnected or refreshPlaylistView first
     * has both a playlist and a service.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the AutoPlayTrack launch extra, -1 when absent or when the screen is
     * recreated; takes precedence over autoPlayPending.
     */
    private int autoPlayTrack = -1;
    private boolean playlistExpandable;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Saved in the
     * instance state and compared against the no_track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;
    /**
     * The toolbar refresh item; null until onCreateOptionsMenu finds it, and null again whenever
     * needRefreshAction is false.
     */
    private MenuItem refreshMenuItem;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private View trackInfoView;
    /**
     * Each run flips the elapsed-time view: with progressVisible starting false, the first run
     * hides the view and sets the flag to true, the next shows it and sets it back to false.
     * startProgressBlink schedules it and stopProgressBlink cancels it.
     */
    private Blinker progressHider = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
                progressVisible = !progressVisible;
            }
        }
    });
    /**
     * Polls the bound service for the position, writes it to the seek bar if there is one and to
     * the time text, and reschedules itself 1000 ms later only while the service reports playing,
     * so the loop ends by itself on pause or stop. A position of -1 shows as 0:00.
     * refreshPlaybackUi starts the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Track information dialog state. These fields are filled by setTrackInfo or the TrackInfoTask
     * listener, read by onPrepareDialog, and saved in onSaveInstanceState so the dialog comes back
     * with the same text and scroll offset after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched; non-null while progress dialog 3 is meant to be up,
     * and saved as GettingTrackInfo so a recreated activity starts the fetch again.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, kept so that cancelling dialog 3 or destroying the activity can cancel
     * it.
     */
    TrackInfoTask infoTask;
    /**
     * A stream URI that is not queried again: isNewHtml rejects it and onPrepareDialog then shows
     * the dialog without fetching. Volatile so a value written on another thread is visible on the
     * UI thread; persisted as LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Set when the refresh animation is requested before the refresh menu item exists;
     * onCreateOptionsMenu starts the animation once the item is found. Also saved in the instance
     * state.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Cancelled and cleared in onStop.
     */
    private Radio90854.SyncCacheTask cacheSyncTask;

    /**
     * Fixed feature switch for this screen: no audio cache.
     */
    private static boolean isAudioCacheEnabled() {
        return false;
    }

    /**
     * Applied to every playlist delivered by PlaylistManagerReceiver, so a freshly loaded or
     * expanded playlist always starts with repeat off, whatever mode was stored with it.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Builds the share text for one item as the listening_to string around the title, optional
     * details in parentheses, and the URI when hasPublicUri allows it. With title "Song", artist
     * "Band", no album and year "1999" the inner text is "Song (Band, 1999)". A null item, or one
     * with neither title nor URI, formats listening_to with an empty string.
     */
    private String buildNowPlayingText(AudioItem info) {
        String text = "";
        if (info == null) {
            return getString(R.string.listening_to, text);
        }

        String title = info.title;
        // With no title the URI stands in for it and the method returns at once, so details and
        // the public URI are not added in this case.
        if (!(title != null && title.length() > 0)) {
            title = info.uri;
            if (!(title != null && title.length() > 0)) {
                return getString(R.string.listening_to, text);
            }
            text = info.uri;
            return getString(R.string.listening_to, text);
        }

        String artist = info.artist;
        boolean hasArtist = artist != null && artist.length() > 0;
        String album = info.album;
        boolean hasAlbum = album != null && album.length() > 0;
        String year = info.year;
        boolean hasYear = year != null && year.length() > 0;

        // Separators appear only between parts that exist: artist and album give "Song (Band,
        // Album)", album alone gives "Song (Album)", year alone gives "Song (1999)".
        if (hasArtist || hasAlbum || hasYear) {
            text = info.title;
            text = text + " (";
            if (hasArtist) {
                text = text + artist;
                if (hasAlbum) {
                    text = text + ", " + album;
                }
                if (hasYear) {
                    text = text + ", " + year;
                }
            } else if (hasAlbum) {
                text = text + album;
                if (hasYear) {
                    text = text + ", " + year;
                }
            } else if (hasYear) {
                text = text + year;
            }
            text = text + ")";
        } else {
            text = info.title;
        }

        // A space is inserted only when some text came before, so the URI never starts with a
        // stray space.
        if (info.hasPublicUri()) {
            if (text.length() > 0) {
                text = text + " ";
            }
            text = text + info.uri;
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Replaces progress dialog 3 with information dialog 2 for a stream. The task fields are
     * cleared at once, while the dialog work is posted to handler so it runs on the handler's
     * thread whichever thread the listener calls from.
     */
    private void showTrackInfo(final AudioItem track, final StreamMetadata trackInfo) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(track, trackInfo);
                    // Streams open at the top of the dialog; only a recreated activity restores a
                    // saved scroll offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // A stream whose status could not be read is not asked again.
                    if (trackInfo == StreamMetadata.empty() && isNewHtml(track.uri)) {
                        lastBadHtml = track.uri;
                    }
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a live stream. Without usable metadata (null, or the object
     * returned by StreamMetadata.empty(), compared by reference) only the item title and
     * description are shown. With metadata the stream's own title follows after two line
     * separators, and the stream text lists status, current and unique listeners, peak, maximum
     * and bitrate on separate lines. Artist, album and year are blanked so onPrepareDialog hides
     * those sections.
     */
    private void setTrackInfo(AudioItem track, StreamMetadata trackInfo) {
        String newTitle;
        String newDescription = "";

        if (trackInfo == null || trackInfo == StreamMetadata.empty()) {
            newTitle = track.title;
        } else {
            String newline = System.getProperty("line.separator");
            if (trackInfo.getTitle().length() > 0) {
                newTitle = track.title + newline + newline + trackInfo.getTitle();
            } else {
                newTitle = track.title;
            }

            newDescription = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
            newDescription += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline;
            newDescription += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline;
            newDescription += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline;
            newDescription += getString(R.string.metadata_bitrate, trackInfo.bitrate);
        }

        trackInfoTitle = newTitle;
        trackInfoShoutcast = newDescription;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * Writes the shuffle mode into the local playlist and into the service's playlist (which may
     * be the same object), stores its enum name under PLAYLIST_MODE, and shows the message when
     * one is given. commit writes synchronously, so the value is stored before the method returns.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        Playlist p;
        if (audioService != null) {
            p = audioService.getPlaylist();
        } else {
            p = null;
        }
        if (p != null) {
            p.shuffleMode = newMode;
        }

        // Save the new mode for the activity
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev325277.app455805" + ".AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", newMode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Routes the change through audioService.setRepeatMode instead of writing the service's
     * playlist directly, then updates the local playlist and stores the enum name under
     * REPEAT_MODE in the same preferences file as the shuffle mode. Menu callers pass null so no
     * toast appears.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        // Save the new mode for the activity
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev325277.app455805" + ".AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", newMode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Builds a one-shot confirmation dialog. The cancel button is given the same listener as the
     * confirm action, so that listener must tell the buttons apart by its which argument, as both
     * callers' listeners do; a back-press cancel goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener ok, DialogInterface.OnCancelListener cancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, ok);
        builder.setNegativeButton(android.R.string.cancel, ok);
        builder.setOnCancelListener(cancel);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * True for any non-null URI different from lastBadHtml; when lastBadHtml is null every
     * non-null URI counts as new, and a null URI never does.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Keeps exactly one of the play and pause buttons visible: pause shows only when the caller
     * says the service is playing and the service holds this playlist. Buttons are looked up
     * lazily and skipped if the layout has no such view.
     */
    private void updatePlayPauseButtons(boolean show) {
        final boolean playing = show && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Storage permission step for setting a ringtone, notification or alarm sound. The request
     * code and item are stored first because the dialog listener and onRequestPermissionsResult
     * read them later. With the permission already granted the action runs at once and the pending
     * fields are cleared; otherwise a rationale dialog or the system prompt comes first and the
     * action runs from onRequestPermissionsResult.
     */
    private void requestAudioPermission(final int requestCode, final int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = itemIndex;

        boolean granted = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

        if (!granted) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Display a confirmation dialog before requesting the permission
                DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int button) {
                        switch (button) {
                            // Declining, or any button other than confirm, clears the pending
                            // request without asking for the permission.
                            case Dialog.BUTTON_NEGATIVE: {
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                            }

                            // The system prompt reuses the stored code, so its result reaches
                            // onRequestPermissionsResult under the same 1, 2 or 3.
                            case Dialog.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio90854.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            }

                            default: {
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), ok, cancel);
            } else {
                // Simply request permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes other than 1, 2 and 3 do nothing here but still clear the pending fields
            // below.
            switch (requestCode) {
                case 1: {
                    setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * First step when the app may not change system settings: a confirmation dialog whose confirm
     * button opens the system write-settings screen for this package with request code 50.
     * onActivityResult picks up that code and, if the right was granted, continues with
     * requestAudioPermission using the stored request and item.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = itemIndex;

        DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int button) {
                switch (button) {
                    case Dialog.BUTTON_NEGATIVE: {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                        break;
                    }

                    case Dialog.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev325277.app455805"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    default: {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), ok, cancel);
    }

    /**
     * True whenever a bound service holds a playlist that matches ours, whatever the playback
     * state; callers combine it with isPlaying or the service state when they need more.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * False without a cache service or with a null or empty name; otherwise checks on storage the
     * path the cache service gives for the name.
     */
    private boolean cachedFileExists(String filename) {
        if (audioCacheService != null && filename != null && filename.length() > 0) {
            String path = audioCacheService.getItemPath(filename);
            File f = new File(path);
            return f.exists();
        } else {
            return false;
        }
    }

    // Keeps the audio service's playlist and its current track in step with a newly loaded playlist
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Needs both a service and a playlist, otherwise nothing happens. When the service has no
        // playlist the new one is installed directly without any index matching.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkInitialized();
                Playlist current = playlist;
                // The field-by-field comparison tells whether the local playlist differs from the
                // service's; if it is the same object or all ten fields are equal, the
                // current-index search is skipped and only the player state is copied.
                boolean unchanged = true;
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!ObjectUtils.equal(servicePlaylist.name, current.name)
                                || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.assetPath, current.assetPath)
                                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.loadMode, current.loadMode)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.sortOrder, current.sortOrder)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.ownerClass, current.ownerClass)) {
                            unchanged = false;
                        }
                    } else {
                        unchanged = false;
                    }
                }
                if (!unchanged) {
                    // A service playlist that does not match the new one belongs to other content,
                    // so the method returns without replacing it and without copying state.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current index is reused only when it points at the item the
                    // service is actually on. Otherwise the new playlist is searched first by item
                    // equality and then by case-insensitive URI; a current item with URI
                    // "Track.MP3" is still found at index 2 if item 2's URI is "track.mp3". An
                    // index left at -1 is not applied.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied even when the playlists were found equal, so the
                // new object carries the service's current state.
                newPlaylist.playerState = audioService.getState();
            }
            // Apart from the early return above, the playlist is always installed in the service
            // and tagged with player type 3, including when the service had no playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * A themeColor of -1 means derive the icon color from the toolbar theme, as the foreground
     * color that goes with that theme's background; if the theme attribute does not resolve, the
     * current iconColor is kept. The tint is then computed against the same background, and the
     * icon color is applied to the play, pause and stop icons and to the title and time texts.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int theme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
            if (theme != 0) {
                themeColor = ThemeUtils.getForegroundColor(ThemeUtils.getBackgroundColor(this, theme));
                iconColor = themeColor;
            }
        } else {
            iconColor = themeColor;
        }

        tintColor = iconColor;
        int theme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
        if (theme != 0) {
            int baseColor = ThemeUtils.getBackgroundColor(this, theme);
            tintColor = ThemeUtils.getTintColor(baseColor, iconColor);
        }

        ImageView view = findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        view = findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for the ringtone type only, that the device is a phone; each
     * failure shows its own toast. On success SetRingtoneService is started with the item, the
     * playlist folder and the ringtone type, and reports back through SetRingtoneReceiver
     * broadcasts.
     */
    private void setAsRingtoneOrSound(final int itemIndex, final int ringtoneType) {
        final String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }

                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (isPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev325277.app455805.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev325277.app455805.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev325277.app455805.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is recorded even when there is no title view, so it is still saved with the
     * instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Makes the chosen index current on the local playlist, then takes the item from the adapter's
     * playlist; with no item or no service nothing is started. recyclerView must already be set,
     * which onCreate does.
     */
    private void playTrack(int selectedIndex) {
        AudioItem selectedItem = null;

        if (playlist != null) {
            playlist.setCurrentIndex(selectedIndex);
        }

        PlaylistAdapter pAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (pAdapter != null && pAdapter.playlist != null) {
            selectedItem = pAdapter.playlist.getItem(selectedIndex);
        }

        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setUseCache(false);
            // The track index travels in the TRACK_INDEX extra of a service command built from the
            // service's own play action and class.
            Intent spIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            spIntent.putExtra("com.mivorio.dev325277.app455805.extra.TRACK_INDEX", selectedIndex);
            startService(spIntent);

            // Dropping the cached title view makes refreshPlaybackUi look it up again and reload
            // the now-playing text, since it only sets the title while this field is null.
            trackTitleView = null;

            // Without a binding the same intent is used to bind, and onServiceConnected refreshes
            // the UI later; with one, the UI is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(spIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException, so callers must only pass the three types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int strId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                strId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                strId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                strId = R.string.alarm_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(strId);
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the asset folder and the
     * track resource arrays, saving the result to Radio90854_playlist.json. The built playlist is
     * handed to the manager as its current playlist before the request starts. The result arrives
     * as a PLAYLIST_EXPANDED or ERROR broadcast, which stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent;
        Playlist newPlaylist;
        Playlist.PlaylistExpander expander;

        intent = new Intent("com.mivorio.dev325277.app455805.Radio90854.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio90854_PlaylistManager.class);
        expander = new Playlist.PlaylistExpander(this);
        expander.assetPath = "Radio90854" + "/radio_playlist_455805_325277_90854";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        newPlaylist = expander.build();
        Radio90854_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.mivorio.dev325277.app455805.PlaylistManager.extra.FILES_RES_ID", R.array.Radio90854_track_files);
        intent.putExtra("com.mivorio.dev325277.app455805.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio90854_track_titles);
        intent.putExtra("com.mivorio.dev325277.app455805.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio90854_track_descriptions);
        intent.putExtra("com.mivorio.dev325277.app455805.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio90854_track_types);

        String filename = "Radio90854_playlist.json";
        intent.putExtra("com.mivorio.dev325277.app455805.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev325277.app455805.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise repoints it, then scrolls to the position
     * savePlaylistState stored under listIndex (0 when none). Pending autoplay runs only when the
     * service is stopped, or paused on a different playlist, so returning to a screen whose
     * playlist is already playing or paused does not restart it; the pending request is cleared
     * either way.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // Set up the adapter
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            // Update the data in the adapter
            PlaylistAdapter pAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (pAdapter != null) {
                pAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs;
        int pos;

        prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode;

        if (playlist != null) {
            mode = playlist.shuffleMode;
        } else if (audioService != null) {
            mode = audioService.getShuffleMode();
        } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) in this activity's own
     * preferences, plus the playlist's player state name and current index; refreshPlaylistView
     * reads listIndex back. Does nothing before layoutManager exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", pos);
                    if (playlist != null) {
                        String state = playlist.playerState.name();
                        edit.putString("playerState", state);
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * Null and empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so true is returned there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A device counts as a phone unless the telephony service reports PHONE_TYPE_NONE (no radio); a
     * missing TelephonyManager also counts as a phone. Used to refuse ringtone setting on devices
     * without telephony.
     */
    private boolean isPhone() {
        TelephonyManager telManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        return (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * If the refresh item exists the animation starts on it now; otherwise
     * startProgressWhenActionReady is set so onCreateOptionsMenu starts it once the item is
     * created.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Also clears the queued request, so a menu created later does not start an animation that is
     * no longer wanted.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Does nothing unless the service holds this playlist. With a track it writes the title (only
     * while the title view is not cached), the elapsed time, and while playing starts
     * progressUpdater a second later; without a track the time reads 0:00. Button visibility
     * follows isPlaying last.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the current playlist to the manager and asks it to write Radio90854_playlist.json; the
     * outcome comes back as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev325277.app455805.Radio90854.PlaylistManager.action.SAVE", null, this, Radio90854_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev325277.app455805.PlaylistManager.extra.FILENAME", "Radio90854" + "_playlist.json");

        Radio90854_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Stops blinking the elapsed time and leaves it visible
    private void stopProgressBlink() {
        // Removing the queued task and clearing running must go together; otherwise
        // startProgressBlink would see the blink as still scheduled and never restart it.
        if (progressHider != null && timeCurrentView != null) {
            progressHider.handler.removeCallbacks(progressHider.task);
            progressHider.running = false;
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    // Starts blinking the elapsed time while paused
    private void startProgressBlink() {
        if (progressHider != null) {
            // Checking running first keeps repeated Paused broadcasts from queuing a second copy
            // of the task.
            if (!progressHider.running) {
                progressHider.handler.postDelayed(progressHider.task, progressHider.interval);
                progressHider.running = true;
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative positions, such as an adapter's NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);
    }

    @Override
    protected final void applyColors(int primaryColor, int themeColor) {
        // A primaryColor of -1 leaves the control bar background unchanged; the theme color always
        // goes through applyThemeColor, where -1 means derive from the toolbar theme.
        if (primaryColor != -1) {
            accentColor = primaryColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(accentColor);
            }
        }

        applyThemeColor(themeColor);
    }

    @Override
    public final void onCreateItemMenu(ContextMenu menu, int position) {
        // Group ids carry the action and item ids carry the row position; onContextItemSelected
        // decodes both. Group 6 opens track information. Invalid positions produce an empty menu,
        // and the ringtone entry also requires a phone.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneOption && isPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Radio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Radio90854_activity_title);
    }

    /**
     * True when NavUtils finds a parent intent. It is worked out on the first call and cached in
     * the static sharedState for all later instances.
     */
    @Override
    protected final boolean isUpNavigationEnabled() {
        MivorioActivity.CachedFlag state = sharedState;

        if (!state.computed) {
            state.value = NavUtils.getParentActivityIntent(this) != null;
            state.computed = true;
        }

        return state.value;
    }

    @Override
    protected final void inflateContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void setupAds() {
        super.setupAds();

        AdManager.setup();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used when opening the write-settings screen. If the right was granted and
        // a request is pending, the flow continues with the storage permission step; otherwise the
        // pending request is dropped.
        if (requestCode == 50) {
            // Returned from the system screen for the WRITE_SETTINGS permission
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
                    requestAudioPermission(pendingPermissionRequest, pendingPermissionItem);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play installs the local playlist in the service and sends its current index (0 without a
     * playlist). Previous and next go to the service only while it holds this playlist; otherwise
     * they just move the local current index and redraw the list. Shuffle toggles between
     * sequential and shuffle with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent spIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    spIntent.putExtra("com.mivorio.dev325277.app455805.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    spIntent.putExtra("com.mivorio.dev325277.app455805.extra.PLAYER_TYPE", 3);
                    startService(spIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.Trigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the playlist position set in onCreateItemMenu, and -1 goes straight to the
     * superclass. Groups 1 to 3 set sounds, 4 shares, 6 shows track info, 11 to 13 download,
     * download-then-play and cancel, 14 to 18 control playback and progress, and 19 deletes the
     * download. Unknown groups go to the superclass; known ones always return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        if (itemId != -1) {
            final int playlistIndex = itemId;
            final int groupId = item.getGroupId();

            Intent intent = null;
            switch (groupId) {
                // Set as ringtone
                case 1:
                    // Without the write-settings right the dialog flow runs first and the storage
                    // step follows from onActivityResult; with it the storage step starts now.
                    if (showRingtoneOption) {
                        // Determine whether we have permission to set settings on the device
                        if (canWriteSettings()) {
                            requestAudioPermission(1, playlistIndex);
                        } else {
                            requestWriteSettingsPermission(1, playlistIndex);
                        }
                    }
                    break;

                // Set as notification sound
                case 2:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            requestAudioPermission(2, playlistIndex);
                        } else {
                            requestWriteSettingsPermission(2, playlistIndex);
                        }
                    }
                    break;

                // Set as alarm sound
                case 3:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            requestAudioPermission(3, playlistIndex);
                        } else {
                            requestWriteSettingsPermission(3, playlistIndex);
                        }
                    }
                    break;

                // Share track
                case 4:
                    if (showShareOption) {
                        AudioItem selectedItem = null;
                        String message = "";

                        // The share intent is started only when an item was found; a missing
                        // playlist or item ends with a toast instead.
                        if (playlist != null) {
                            selectedItem = playlist.getItem(playlistIndex);
                            if (selectedItem != null) {
                                message = buildNowPlayingText(selectedItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Track info
                case 6:
                    // The item is stored in pendingItem and dialog 3 shown; onPrepareDialog for
                    // dialog 3 then starts the matching fetch task.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(playlistIndex);
                        if (selectedItem != null) {
                            pendingItem = selectedItem;
                            this.showDialog(3);
                        }
                    }
                    break;

                // Download and play when finished
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(playlistIndex);
                        // Only downloadable, non-live items qualify. Two pending intents are made,
                        // one that reloads the playlist file and one that plays this track index
                        // and carries the first. Each gets its own code from RequestCodes.next,
                        // since equal intents with the same request code would refer to one
                        // pending intent. The play intent goes to the cache service for after the
                        // download, through the bound service or a DOWNLOAD command.
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist current = playlist;
                            String title = selectedItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev325277.app455805.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev325277.app455805.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev325277.app455805.extra.PLAYER_TYPE", 3);
                            if (current != null) {
                                playIntent.putExtra("com.mivorio.dev325277.app455805.extra.PLAYLIST_ID", current.id);
                            }
                            playIntent.putExtra("com.mivorio.dev325277.app455805.extra.PLAYLIST_MANAGER_PREFIX", Radio90854_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev325277.app455805.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio90854_PlaylistManager.createLoadIntent(this, "Radio90854_playlist.json");
                            playIntent.putExtra("com.mivorio.dev325277.app455805.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(selectedItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent iDownload = new Intent("com.mivorio.dev325277.app455805.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    iDownload.putExtra("com.mivorio.dev325277.app455805.extra.FROM_URI", selectedItem.uri);
                                    iDownload.putExtra("com.mivorio.dev325277.app455805.extra.AUTOPLAY", true);
                                    iDownload.putExtra("com.mivorio.dev325277.app455805.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(iDownload);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Download
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(playlistIndex);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(selectedItem.uri);
                            } else {
                                // We will have to start the service and pass the audio file in the Intent
                                Intent iDownload = new Intent("com.mivorio.dev325277.app455805.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                iDownload.putExtra("com.mivorio.dev325277.app455805.extra.FROM_URI", selectedItem.uri);
                                iDownload.putExtra("com.mivorio.dev325277.app455805.extra.AUTOPLAY", false);
                                startService(iDownload);
                            }
                        }
                    }
                    break;

                // Cancel download
                case 13:
                    // Needs the bound cache service to read the item's status; only an item that
                    // is QUEUED or DOWNLOADING gets a CANCEL command, stamped with the current
                    // time and the cache file name.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(playlistIndex);
                        if (selectedItem != null) {
                            AudioCacheService service = audioCacheService;
                            String uri = selectedItem.uri;
                            if (service.cacheMap != null && uri != null && uri.length() > 0) {
                                CacheItem.CacheItemStatus status = service.cacheMap.getItemStatus(uri);
                                if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING) {
                                    Intent iCancel = new Intent("com.mivorio.dev325277.app455805.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                                    iCancel.putExtra("com.mivorio.dev325277.app455805.extra.FROM_URI", uri);
                                    iCancel.putExtra("com.mivorio.dev325277.app455805.extra.TIMESTAMP", System.currentTimeMillis());
                                    iCancel.putExtra("com.mivorio.dev325277.app455805.extra.AUDIO_CACHE_FILENAME", service.currentFile);
                                    service.startService(iCancel);
                                }
                            }
                        }
                    }
                    break;

                // Play
                case 14:
                // 14 and 15 both start playback of the selected row.
                case 15:
                    playTrack(itemId);
                    break;

                // Pause
                case 16:
                    // Pause and stop act only when the service holds this playlist and the
                    // selected row is its current track; otherwise the choice is ignored.
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(playlistIndex);
                        if (isPlayingThisTrack) {
                            audioService.playerType = 3;
                            audioService.setUseCache(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Stop
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(playlistIndex);
                        if (isPlayingThisTrack) {
                            audioService.playerType = 3;
                            audioService.setUseCache(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Reset progress
                case 18:
                    // When the row is the current track the service position is reset as well; the
                    // stored progress is zeroed whenever the cache service is bound. The list is
                    // redrawn only if something changed.
                    if (audioService != null && playlist != null) {
                        boolean refreshRequired = false;
                        boolean isPlayingThisTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(playlistIndex);
                        if (isPlayingThisTrack) {
                            audioService.playerType = 3;
                            audioService.setUseCache(false);
                            audioService.resetPosition();

                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(playlistIndex), 0);
                            }

                            refreshRequired = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(playlistIndex), 0);
                            refreshRequired = true;
                        }

                        if (refreshRequired) {
                            // Refresh the list
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Delete downloaded file
                case 19:
                    // With the bound cache service the deletion is direct; otherwise a DELETE
                    // command starts the service with the URI.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(playlistIndex);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(selectedItem.uri);
                            } else {
                                // We will have to start the service and pass the audio file in the Intent
                                Intent iDelete = new Intent("com.mivorio.dev325277.app455805.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                iDelete.putExtra("com.mivorio.dev325277.app455805.extra.FROM_URI", selectedItem.uri);
                                startService(iDelete);
                            }
                        }
                    }
                    break;

                default:
                    // Other groups are handled by superclasses
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Order: action bar title, control bar inflation and button listeners, list setup,
     * activityIndex lookup, restoring saved state, reading launch extras, then obtaining the
     * playlist. Theme colors are applied last because the control views must exist by then.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        boolean fromNotification;
        boolean restoringTrackInfo;
        final ActionBar bar;

        super.onCreate(savedInstanceState);

        // Receivers are registered with the local broadcast manager to get the services' status messages
        broadcastManager = LocalBroadcastManager.getInstance(this);

        bar = getSupportActionBar();
        if (bar != null) {
            bar.show();

            bar.setTitle(R.string.Radio90854_activity_title);
        }

        // The controls stub is replaced by the radio_controls layout; setInflatedId(NO_ID) leaves
        // the inflated root with the id it has in that layout.
        ViewStub stubView = findViewById(R.id.music_controls);
        if (stubView != null) {
            stubView.setLayoutResource(R.layout.radio_controls);
            stubView.setInflatedId(View.NO_ID);
            View inflatedView = stubView.inflate();
            if (inflatedView == null) {
                stubView.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // recyclerView is required from here on: playTrack and the click handlers read its adapter
        // without a null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Entries are class names relative to the package, so an entry "Radio90854" matches when
        // the class name equals the package name plus ".Radio90854".
        if (activityIndex == -1) {
            String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String classPrefix = getPackageName() + ".";
            activityIndex = -1;
            for (int i = 0, size = activityClasses.length; i < size; ++i) {
                if (className.equals(classPrefix + activityClasses[i])) {
                    this.activityIndex = i;
                    break;
                }
            }
        }

        // Restores the dialog and status fields saved in onSaveInstanceState; a saved pendingItem
        // counts as restoring the dialog, which later makes the playlist load request use a
        // maximum age of 0.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        intent = getIntent();
        if (intent != null) {
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // Autoplay is wanted only on a fresh launch that did not come from a notification, so
        // recreation or returning from the playback notification never starts a track by itself.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // With the manager idle, an expandable playlist is requested from the saved file through a
        // LOAD command, with a maximum age of 86,400,000 ms (24 hours) unless the info dialog is
        // up or being restored, when 0 is sent. A non-expandable playlist is built from assets
        // here and shown at once. PLAYLIST_NOT_LOADED from the manager later triggers
        // expandPlaylist.
        if (!Radio90854_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;

                Intent loadIntent = new Intent("com.mivorio.dev325277.app455805.Radio90854.PlaylistManager.action.LOAD", null, this, Radio90854_PlaylistManager.class);
                String filename = "Radio90854" + "_playlist.json";
                loadIntent.putExtra("com.mivorio.dev325277.app455805.PlaylistManager.extra.FILENAME", filename);
                loadIntent.putExtra("com.mivorio.dev325277.app455805.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                Playlist.PlaylistExpander expander;

                expander = new Playlist.PlaylistExpander(this);
                expander.assetPath = "Radio90854" + "/radio_playlist_455805_325277_90854";
                expander = expander.expand(this);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already loading or expanding and its broadcast will deliver the
            // playlist, so only the refresh flags are set on a fresh start and the animation
            // resumes while an expansion runs.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            if (Radio90854_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setup();

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyThemeColor(-1);
    }

    /**
     * Dialog 2 shows track information, and dismissing or cancelling it clears showingTrackInfo so
     * a recreation does not reopen it. Dialog 3 is the indeterminate progress shown while the
     * information is fetched; cancelling it cancels the task and removes the dialog so it is
     * rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();
            }

            case 3: {
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only while a task is running; a cancel after the task has finished
                        // leaves the state untouched.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dlg;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    // Create the Activity-specific menu options and add it to the Toolbar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is forced into the toolbar with its own icon when showShareMenu is set.
        // The refresh item is kept only when needRefreshAction is true, and a queued animation
        // request is honoured as soon as the item exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createCommonOptionsMenu(inflater, menu);
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled and both fetch fields cleared before the service reference
        // is dropped.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Share text prefers the service's now-playing text, unless it is empty or the no_track
     * string, plus the public URI of the current item; without a track it falls back to the
     * playlist's current item, and finally to listening_to with the activity title. Shuffle
     * choices leave handled false, so the superclass also sees them and its result decides the
     * return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }

            case R.id.refresh: {
                // Save state
                savePlaylistState();
                expandPlaylist();

                handled = true;
                break;
            }

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share: {
                String message = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.hasPublicUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }

                        message += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem selectedItem = playlist.getCurrentItem();
                    message = buildNowPlayingText(selectedItem);
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;
            }

            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Stores the list position and playlist state every time the activity leaves the foreground,
     * so refreshPlaylistView can scroll back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * For dialog 2, each of artist, album, year, stream details and description shows its heading,
     * separator and text only when the value is non-empty, and hides all three otherwise. For
     * dialog 3, it starts the fetch matching the pending item. Both run on every showDialog call,
     * not only on the first creation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        View textHeading;
        View lineSeparator;
        switch (id) {
            case 2:
                // Skipped when the dialog is not meant to be showing or its view was never
                // inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                textHeading = trackInfoView.findViewById(R.id.artist_heading);
                lineSeparator = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.VISIBLE);
                    }
                    if (lineSeparator != null) {
                        lineSeparator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.GONE);
                    }
                    if (lineSeparator != null) {
                        lineSeparator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textHeading = trackInfoView.findViewById(R.id.album_heading);
                lineSeparator = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.VISIBLE);
                    }
                    if (lineSeparator != null) {
                        lineSeparator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.GONE);
                    }
                    if (lineSeparator != null) {
                        lineSeparator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textHeading = trackInfoView.findViewById(R.id.year_heading);
                lineSeparator = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.VISIBLE);
                    }
                    if (lineSeparator != null) {
                        lineSeparator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.GONE);
                    }
                    if (lineSeparator != null) {
                        lineSeparator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.VISIBLE);
                    }
                    if (lineSeparator != null) {
                        lineSeparator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.GONE);
                    }
                    if (lineSeparator != null) {
                        lineSeparator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textHeading = trackInfoView.findViewById(R.id.description_heading);
                lineSeparator = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.VISIBLE);
                    }
                    if (lineSeparator != null) {
                        lineSeparator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog has laid out its text;
                        // scrolling earlier would have no content height to move through.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.GONE);
                    }
                    if (lineSeparator != null) {
                        lineSeparator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                break;

            case 3:
                // Without a pending item there is nothing to fetch, so the dialog is removed on a
                // later turn of the handler's queue rather than inside this callback.
                if (pendingItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    break;
                }

                final AudioItem track = pendingItem;

                // Live streams are queried for stream metadata with StreamInfoTask unless the URI
                // matches lastBadHtml, in which case the dialog opens straight away with empty
                // metadata.
                if (track.type.isLiveStream()) {
                    // Live stream - read the stream's metadata unless this URL already failed
                    if (isNewHtml(track.uri)) {
                        pendingItem = track;
                        StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.Listener() {
                            @Override
                            public void onStreamInfo(StreamMetadata metadata) {
                                showTrackInfo(track, metadata);
                            }
                        });
                        infoTask = streamTask;
                        streamTask.execute(new String[]{track.uri});
                        break;
                    }
                    showTrackInfo(track, StreamMetadata.empty());
                    break;
                }

                // The file-tag listener clears the fetch state, falls back to the item title when
                // the tag title is empty, blanks the stream section, and swaps dialog 3 for dialog
                // 2.
                pendingItem = track;
                TrackInfoTask.Listener trackListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(String title, String album, String artist, String year) {
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(3);

                        trackInfoTitle = title != null && title.length() > 0 ? title : track.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = track.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };

                // Assets are opened from the playlist folder: folder "music" with URI "one.mp3"
                // opens "music/one.mp3", and a null or empty folder uses the URI alone. If the
                // asset cannot be opened the dialog still appears, posted to the handler, with
                // only the item title and description.
                if (track.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackListener);
                    infoTask = assetTask;
                    try {
                        String uri = track.uri;
                        String folder = playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException exception) {
                        exception.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    setTrackInfo(track, StreamMetadata.empty());
                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                    break;
                }

                // Any other item is read from its URI by UrlTrackInfoTask.
                UrlTrackInfoTask urlTask = new UrlTrackInfoTask(trackListener);
                infoTask = urlTask;
                urlTask.execute(new String[]{track.uri});
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 run the matching action on the stored item when the first result is a grant; an
     * empty result array means the request was interrupted and nothing happens. The pending fields
     * are cleared for every code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    // invoked when the activity may be temporarily destroyed, save the instance state here
    @Override
    public void onSaveInstanceState(Bundle outState) {
        View scrollView;

        // call superclass to save any view hierarchy
        super.onSaveInstanceState(outState);

        // pendingItem is written only while a fetch is pending, so its absence on restore means
        // there is no fetch to start again.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // value is saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the stream type preference, binds the service with a START command for player type 3
     * unless bound or binding, and registers each receiver once, since onStop nulls the fields.
     * refreshPlaybackUi at the end picks up state changes that happened while the activity was
     * stopped.
     */
    @Override
    protected void onStart() {
        IntentFilter filter;
        Intent spIntent;

        super.onStart();

        streamType = PodcastPreferences.getStreamType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            spIntent = new Intent("com.mivorio.dev325277.app455805.audio.action.START", null, this, AudioService.class);
            spIntent.putExtra("com.mivorio.dev325277.app455805.extra.PLAYER_TYPE", 3);
            bindService(spIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive the audio service's status messages
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev325277.app455805.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev325277.app455805.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev325277.app455805.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev325277.app455805.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev325277.app455805.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev325277.app455805.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev325277.app455805.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev325277.app455805.Radio90854.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev325277.app455805.Radio90854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev325277.app455805.Radio90854.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev325277.app455805.Radio90854.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev325277.app455805.Radio90854.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update the audio UI in this activity to reflect the current audio state
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on every stop when it is expandable, unless the manager is already
        // saving or expanding; expandPlaylist asks the manager to save after expanding anyway.
        if (playlistExpandable && !Radio90854_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds only when bound; a binding still in flight is left alone and serviceBinding
        // stays true.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister the receivers so that notifications stop
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so later lookups go through findViewById again, and the
        // refresh animation stops along with any queued start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev325277.app455805.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev325277.app455805.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED both take the manager's current playlist,
     * reset repeat to the default and shuffle to getPlaylistMode, sync it with the service and
     * redraw the list. NOT_LOADED falls back to expandPlaylist, and an expanding error stops the
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            Playlist newPlaylist;
            boolean samePlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            String status;

            action = intent.getAction();

            if ("com.mivorio.dev325277.app455805.Radio90854.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist must be computed before playlist is replaced: it tells whether the
                // service was on the old local playlist, or had none, and only then is the new
                // playlist pushed to the service.
                samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                repeatMode = getDefaultRepeatMode();
                shuffleMode = getPlaylistMode();
                newPlaylist = Radio90854_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();

                    // A loaded playlist is written back straight away, so the file reflects the
                    // repeat and shuffle modes just applied.
                    savePlaylistToFile();
                    if (samePlaylist) {
                        // Hand the reloaded playlist to the audio service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // Start blinking the elapsed time if the audio player is paused
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        startProgressBlink();
                    }
                }
            } else if ("com.mivorio.dev325277.app455805.Radio90854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev325277.app455805.Radio90854.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                repeatMode = getDefaultRepeatMode();
                shuffleMode = getPlaylistMode();
                newPlaylist = Radio90854_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();

                    // The refresh animation stops after an expansion whether or not a playlist
                    // came back.
                    if (samePlaylist) {
                        // Hand the expanded playlist to the audio service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev325277.app455805.Radio90854.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev325277.app455805.Radio90854.PlaylistManager.broadcast.ERROR".equals(action)) {
                status = intent.getStringExtra("com.mivorio.dev325277.app455805.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must be a PlaylistStatus constant name; valueOf
                    // throws otherwise.
                    PlaylistStatus loadStatus = PlaylistStatus.valueOf(status);
                    switch (loadStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }

                        case ERROR_LOADING: {
                            break;
                        }

                        case ERROR_SAVING: {
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcasts while the service holds another playlist are dropped first, so other playback
     * never touches these controls. Preparing shows the new title and resets the time; Stopped
     * resets time and buttons and blanks a real title; Playing refreshes everything; Paused starts
     * the blink. The list is redrawn after every state change so rows can show it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String trackStatus;
            String status;
            String nowPlayingText;
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev325277.app455805.broadcast.STATE_CHANGED".equals(action)) {
                status = intent.getStringExtra("com.mivorio.dev325277.app455805.extra.STATE");

                // The STATE extra must name an AudioService.State constant; valueOf throws on a
                // missing or unknown value.
                AudioService.State state = AudioService.State.valueOf(status);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            trackStatus = audioService.getNowPlayingText();
                            setTrackTitle(trackStatus);
                        }

                        updatePlayPauseButtons(true);
                        stopProgressBlink();

                        // Reset the seek bar ticker
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        // Reset the seek bar ticker
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        stopProgressBlink();

                        // Only a real title is blanked; the no_track text is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        // Blink the elapsed time while paused
                        startProgressBlink();
                        break;

                    default:
                        // No change to UI
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev325277.app455805.broadcast.POSITION_CHANGED".equals(action)) {
                int pos;

                // POSITION_CHANGED carries the position in SEEK_POSITION, read as 0 when missing.
                if (seekBar != null) {
                    pos = intent.getIntExtra("com.mivorio.dev325277.app455805.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    pos = intent.getIntExtra("com.mivorio.dev325277.app455805.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev325277.app455805.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                nowPlayingText = intent.getStringExtra("com.mivorio.dev325277.app455805.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; non-empty text that arrives while the
                // service is stopped and a real title is showing is turned into an empty title
                // instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Don't overwrite the stream status with stale metadata
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev325277.app455805.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev325277.app455805.broadcast.ERROR".equals(action)) {
                // Report error
                trackStatus = intent.getStringExtra("com.mivorio.dev325277.app455805.extra.ERROR_MESSAGE");
                // An ERROR broadcast without a message leaves the title unchanged.
                if (trackStatus != null) {
                    setTrackTitle(trackStatus);
                }
            }
        }
    }

    /**
     * Background pass over the playlist that reconciles the cache service's per-item records with
     * storage and with what the audio service is doing. The result is a Boolean telling whether
     * anything changed, and onPostExecute redraws the list only then. activity must be set before
     * execute, since doInBackground reads it without a check.
     */
    final class SyncCacheTask extends AsyncTask {
        Radio90854 activity;

        // Brings the cache entries of the playlist's items in line with the files on storage and the player state
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean updated = false;

            // Nothing is done without both a playlist and a cache service, and the result is then
            // false.
            if (list != null && activity.audioCacheService != null) {
                String storageState = Environment.getExternalStorageState();
                // Storage counts as available when mounted read-write or read-only, since existing
                // files can be checked either way; starting downloads additionally needs writable
                // storage.
                boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean canDownload = StorageUtils.isExternalStorageWritable();

                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem playlistItem;
                    // When the service plays another playlist an empty item stands in, so no row
                    // matches as playing.
                    if (isSamePlaylist) {
                        playlistItem = activity.audioService.getCurrentItem();
                    } else {
                        playlistItem = AudioItem.empty();
                    }

                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemFilename = item.uri;
                            boolean isPlayingFile;
                            if (playlistItem != null && item.uri != null && playlistItem.uri != null) {
                                // Rows match the playing item by normalised URI, ignoring case.
                                isPlayingFile = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(playlistItem.uri));
                            } else {
                                isPlayingFile = false;
                            }

                            if (activity.audioCacheService.isItemCached(itemFilename)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemFilename);
                                // A record flagged downloaded whose file is gone, or whose storage
                                // is unavailable, loses the flag. A record with DOWNLOADED status
                                // but no flag gains it when the file exists, or is reset to NONE
                                // otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(externalStorageAvailable && activity.cachedFileExists(cacheItem.filename))) {
                                        activity.audioCacheService.setItemKept(itemFilename, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if (externalStorageAvailable && activity.cachedFileExists(cacheItem.filename)) {
                                        activity.audioCacheService.setItemKept(itemFilename, true);
                                    } else {
                                        // File doesn't exist - move cache state to 'NONE'
                                        activity.audioCacheService.setItemStatus(itemFilename, CacheItem.CacheItemStatus.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheItemStatus status = cacheItem.status;
                                // Queued items start downloading while storage is writable, and
                                // records left PLAYING or STREAMING for an item the service is no
                                // longer on move to STOPPED.
                                if (canDownload && status == CacheItem.CacheItemStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING)
                                        && (!isSamePlaylist || !isPlayingFile)) {
                                    activity.audioCacheService.setItemStatus(itemFilename, CacheItem.CacheItemStatus.STOPPED);
                                    updated = true;
                                }
                            }

                            // The playing item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it as
                            // it is.
                            if (isSamePlaylist && isPlayingFile) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(itemFilename, CacheItem.CacheItemStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemFilename, CacheItem.CacheItemStatus.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(itemFilename, CacheItem.CacheItemStatus.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the downloaded flag and DOWNLOADED status are
                    // reconciled with storage; playback statuses are left alone.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemFilename = item.uri;
                            if (activity.audioCacheService.isItemCached(itemFilename)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemFilename);
                                if (cacheItem.downloaded) {
                                    if (externalStorageAvailable && activity.cachedFileExists(cacheItem.filename)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemKept(itemFilename, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (externalStorageAvailable && activity.cachedFileExists(cacheItem.filename)) {
                                        activity.audioCacheService.setItemKept(itemFilename, true);
                                    } else {
                                        // File doesn't exist - move cache state to 'NONE'
                                        activity.audioCacheService.setItemStatus(itemFilename, CacheItem.CacheItemStatus.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            RecyclerView.Adapter adapter;
            Boolean success = (Boolean) result;

            // The list is redrawn only when the task was not cancelled, reported a change, and the
            // list still exists.
            if (!isCancelled() && success && activity.recyclerView != null) {
                adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
