/*
 * Drives AudioService through the Radio90854 screen under Robolectric and checks both the
 * service's state and the views it updates. setUp sets no active network, installs ServiceHost,
 * gives every media source a 600000 ms length and records each STATE_CHANGED broadcast's STATE
 * extra in states, so tests can assert the order of states. Each helper performs one action
 * (launch, click, tap a row, pick a menu item, or advance the main looper) and then pumps
 * ServiceHost before the test asserts. tearDown resets ServiceHost after every test.
 */
package com.mivorio.dev325277.app455805;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback through the screen with the real AudioService (offline, so the playlist comes from the
 * asset at once). Sources prepare in 10 ms and last 10 minutes unless a test says otherwise.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PlaybackTest {
    /**
     * Prefix of the service's extra keys; the tests append STATE, TRACK_INDEX, PLAYLIST_ID and
     * PLAYLIST_LOAD_INTENT to it.
     */
    private static final String EXTRA = "com.mivorio.dev325277.app455805.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * STATE extras of the state broadcasts in arrival order, filled by the receiver registered in
     * setUp; a test clears it when it wants to count only later states.
     */
    private final List<String> states = new ArrayList<String>();
    private AudioService service;

    @Before
    public void setUp() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ServiceHost.install();
        // Tests that need tracks to finish call this again with a shorter length before launching,
        // as the repeat-mode test does with 1000.
        ServiceHost.mediaForAll(600000);
        service = ServiceHost.get(AudioService.class);
        IntentFilter filter = new IntentFilter("com.mivorio.dev325277.app455805.broadcast.STATE_CHANGED");
        // Every category an intent carries must be in the filter, so adding the default category
        // lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the STATE extra is kept; a broadcast without it adds null.
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        ServiceHost.reset();
    }

    /**
     * Starts the screen with at most one extra: an Integer or Boolean value goes under the given
     * key, and a null value adds none, so launch(null, null) is a plain start; any other type
     * fails the Boolean cast.
     */
    private Radio90854 launch(String extra, Object value) {
        Intent intent = new Intent(app, Radio90854.class);
        if (value instanceof Integer) {
            intent.putExtra(extra, (Integer) value);
        } else if (value != null) {
            intent.putExtra(extra, (Boolean) value);
        }
        // setup() takes the activity through create, start and resume before ServiceHost is
        // pumped.
        Radio90854 activity = Robolectric.buildActivity(Radio90854.class, intent).setup().get();
        ServiceHost.pump();
        return activity;
    }

    /**
     * Moves the main looper's clock forward by ms so delayed work such as preparation, the time
     * display and the pause blink runs, then pumps ServiceHost.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        ServiceHost.pump();
    }

    private static String text(Radio90854 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(Radio90854 activity, int id) {
        activity.findViewById(id).performClick();
        ServiceHost.pump();
    }

    /**
     * Clicks the item view of the row at that adapter position; the row must be laid out, or
     * findViewHolderForAdapterPosition returns null and the click throws.
     */
    private static void tapRow(Radio90854 activity, int row) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.findViewHolderForAdapterPosition(row).itemView.performClick();
        ServiceHost.pump();
    }

    /**
     * Selects the options item with the given id through the activity shadow, as a tap on the menu
     * would.
     */
    private static void menu(Radio90854 activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        ServiceHost.pump();
    }

    private void assertPlaying(int index, String title) {
        assertTrue(service.isPlaying());
        assertEquals(index, service.getPlaylist().getCurrentIndex());
        assertEquals(title, service.getNowPlayingText());
    }

    @Test
    public void launchAutoplaysStationZeroOrTheAutoPlayTrack() {
        Radio90854 activity = launch(null, null);
        // Sources prepare in 10 ms, so idle(10) is the shortest wait after which the service
        // reports playing.
        idle(10);
        assertPlaying(0, "Alpha Radio");
        assertEquals("Alpha Radio", text(activity, R.id.track_title));

        // The asset station plays from the app's assets
        ActivityController<Radio90854> controller = Robolectric.buildActivity(Radio90854.class,
                new Intent(app, Radio90854.class).putExtra("AutoPlayTrack", 3)).setup();
        ServiceHost.pump();
        idle(10);
        assertPlaying(3, "Station Jingle");
        // The asset track reports isStreaming false, while the URL station tapped in the next test
        // reports true.
        assertFalse(service.isStreaming());

        // Recreating the screen does not play the launch track again
        tapRow(controller.get(), 1);
        idle(10);
        // recreate() rebuilds the activity from the same intent, which still asks for track 3; the
        // service must stay on the tapped row 1.
        controller.recreate();
        ServiceHost.pump();
        idle(10);
        assertPlaying(1, "Beta FM");
    }

    @Test
    public void tapPlaysWithTitleAndTimeAndPauseBlinksUntilPlayResumes() {
        // fromNotification true launches without autoplay, so the service is stopped and states is
        // still empty before the tap.
        Radio90854 activity = launch("fromNotification", true);
        assertTrue(service.isStopped());

        tapRow(activity, 1);
        idle(10);
        // Exactly two broadcasts: one when preparation starts and one when the source is ready 10
        // ms later.
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertPlaying(1, "Beta FM");
        assertTrue(service.isStreaming());
        assertEquals("Beta FM", text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // The time display shows whole seconds, so 1000 ms of play reads 0:01 and 2000 ms reads
        // 0:02.
        idle(1000);
        assertEquals("0:01", text(activity, R.id.time_current));
        idle(1000);
        assertEquals("0:02", text(activity, R.id.time_current));

        click(activity, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        // While paused the time view toggles every 500 ms: invisible at 500, visible at 1000,
        // invisible again at 1500.
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());

        // Play resumes the paused track where it was
        click(activity, R.id.play);
        assertPlaying(1, "Beta FM");
        // Play ran for 10 + 1000 + 1000 = 2010 ms before the pause, so a position of at least 2000
        // shows the track was not restarted from zero.
        assertTrue(service.getPosition() >= 2000);
        // Resuming shows the time view again even though the blink last hid it.
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void stopFromTheBarAndTheMenuResetsTimeAndTitle() {
        Radio90854 activity = launch(null, null);
        // After 1500 ms the time reads 0:01, so the reset to 0:00 below is a real change.
        idle(1500);
        click(activity, R.id.stop);
        assertTrue(service.isStopped());
        // -1 is the position of a service with no track, the same value a fresh service reports.
        assertEquals(-1, service.getPosition());
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals("", text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        click(activity, R.id.play);
        idle(1500);
        assertPlaying(0, "Alpha Radio");
        assertEquals("0:01", text(activity, R.id.time_current));
        // After the menu's stop the service also holds no track at all.
        menu(activity, R.id.stop);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals("", text(activity, R.id.track_title));
    }

    @Test
    public void menuModesAreStoredAndCompletionFollowsTheRepeatMode() {
        // Set before launch so every source lasts 1000 ms and completions happen within the test.
        ServiceHost.mediaForAll(1000);
        Radio90854 activity = launch("AutoPlayTrack", 3);
        idle(10);
        assertPlaying(3, "Station Jingle");
        // Each track lasts 1000 ms and the next one prepares in 10 ms
        idle(1010);
        // 1010 ms is 1000 for track 3 to end plus 10 for track 4 to prepare.
        assertPlaying(4, "Evening Show");

        // The choice is stored in the screen's preferences under REPEAT_MODE as the enum name and
        // also set on the service's playlist.
        menu(activity, R.id.repeat_mode_single);
        SharedPreferences prefs = app.getSharedPreferences("com.mivorio.dev325277.app455805.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
        // Under ONE_TRACK the finished track 4 starts again.
        idle(1010);
        assertPlaying(4, "Evening Show");

        menu(activity, R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        // Under ALL_TRACKS the end of the last station, index 4, wraps to index 0.
        idle(1010);
        assertPlaying(0, "Alpha Radio");

        // Repeat off: play ends after the last station
        menu(activity, R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);
        // Row 4 is the last station, so under OFF nothing follows its completion.
        tapRow(activity, 4);
        idle(1010);
        assertTrue(service.isStopped());
        assertEquals("0:00", text(activity, R.id.time_current));

        // Shuffle is stored under its own key, PLAYLIST_MODE, apart from the repeat mode.
        menu(activity, R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        // Playback is stopped, so there is no current track to go to and a toast says so.
        menu(activity, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationOpensTheOwnerScreenWhichDoesNotAutoplay() {
        launch(null, null);
        idle(10);
        // The foreground notification's content intent must open Radio90854 as an activity and
        // mark it fromNotification so the screen does not autoplay.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent content = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        assertEquals(Radio90854.class.getName(), content.getComponent().getClassName());
        assertTrue(content.getBooleanExtra("fromNotification", false));

        // The stop action takes the service out of the foreground; states is cleared after the
        // idle so only broadcasts caused by opening the screen are counted.
        service.onStartCommand(new Intent(service.getStopAction()), 0, 1);
        assertTrue(shadowOf(service).isForegroundStopped());
        idle(10);
        states.clear();
        // Opening the screen with the notification's own intent must neither play nor broadcast
        // any state.
        Robolectric.buildActivity(Radio90854.class, content).setup();
        ServiceHost.pump();
        idle(10);
        assertTrue(service.isStopped());
        assertEquals(0, states.size());

        // A playlist without an owner screen leads to the app's launch screen
        service.getPlaylist().ownerClass = null;
        // A PLAY of track 2 posts a new foreground notification, whose content intent is checked
        // for the ownerless case.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 2), 0, 2);
        idle(10);
        content = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Radio90854.class.getName(), content.getComponent().getClassName());
        assertTrue(content.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void playForAnotherPlaylistLoadsItAndPlaysOnceHandedOver() throws Exception {
        // Before any playlist is loaded the service reports position -1, no track and empty
        // now-playing text.
        assertEquals(-1, service.getPosition());
        assertFalse(service.hasTrack());
        assertEquals("", service.getNowPlayingText());

        Intent load = Radio90854_PlaylistManager.createLoadIntent(app, "Radio90854_playlist.json");
        // The PLAY names a playlist id the service does not have and carries a PendingIntent for
        // the playlist manager's load; the service starts that load instead of playing.
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra(EXTRA + "TRACK_INDEX", 2)
                .putExtra(EXTRA + "PLAYLIST_ID", "other")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)), 0, 1);
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        // Only the awaited playlist is taken, on the main thread
        handOver(playlist("unrelated"));
        // A playlist with a different id is ignored, so the service still has none.
        assertNull(service.getPlaylist());
        Playlist other = playlist("other");
        // The awaited id is adopted as the very same instance and the pending track index 2
        // starts.
        handOver(other);
        assertSame(other, service.getPlaylist());
        assertPlaying(2, "Gamma Jazz");

        // The user's next and previous wrap around the ends of the list
        service.onStartCommand(new Intent(service.getNextAction()), 0, 2);
        service.onStartCommand(new Intent(service.getNextAction()), 0, 3);
        service.onStartCommand(new Intent(service.getNextAction()), 0, 4);
        idle(10);
        assertPlaying(0, "Alpha Radio");
        // Previous from index 0 wraps to the last index, 4.
        service.onStartCommand(new Intent(service.getPreviousAction()), 0, 5);
        idle(10);
        assertPlaying(4, "Evening Show");
    }

    /**
     * Builds the asset playlist with the given string as both id and title; the id is what the
     * service matches against the awaited PLAYLIST_ID.
     */
    private Playlist playlist(String id) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, id);
        expander.assetPath = "Radio90854/radio_playlist_455805_325277_90854";
        return expander.expand(app).build();
    }

    // Hands the playlist over from a worker thread, as the playlist manager does
    private static void handOver(final Playlist playlist) throws InterruptedException {
        // join() waits until onPlaylistLoaded has returned on the worker thread; the idle that
        // follows runs what it left for the main looper and lets the source prepare.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                AudioService.onPlaylistLoaded(playlist);
            }
        });
        worker.start();
        worker.join();
        idle(10);
    }

    @Test
    public void failingSourcesShowTheirErrorAsTitle() {
        // Opening the source of row 1 throws an IOException, so that tap fails before any
        // preparation.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/beta/"), new IOException("unreachable"));
        // Every other source lasts 600000 ms, prepares in 10 ms and reports an error 100 ms into
        // playback.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(600000, 10);
                info.scheduleErrorAtOffset(100, 1, 0);
                return info;
            }
        });
        Radio90854 activity = launch("fromNotification", true);

        // The source cannot be opened
        tapRow(activity, 1);
        // A source that cannot be opened leaves the service stopped, and the title shows the
        // failure.
        assertTrue(service.isStopped());
        assertEquals("Unable to play Beta FM", text(activity, R.id.track_title));

        // The player reports an error while playing
        tapRow(activity, 2);
        idle(10);
        assertPlaying(2, "Gamma Jazz");
        // The error at 100 ms stops playback, the title names the failing station and the bar
        // shows play again.
        idle(100);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Gamma Jazz", text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }
}
