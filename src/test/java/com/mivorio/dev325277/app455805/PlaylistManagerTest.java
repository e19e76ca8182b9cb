/*
 * Runs the playlist manager's load, expand, save and cancel jobs through the Radio90854 screen and
 * checks the rows it shows and the manager's local broadcasts. A RadioServer on the test port
 * answers the station links when a test starts it; tests that leave it stopped, or put a blocking
 * socket in its place, see expansion fail or wait. setUp records each broadcast in seen, and tests
 * wait with ServiceHost.runUntil, for up to 10000 ms, on a condition over seen and the row count
 * because the jobs finish after launch returns. saveFile writes a saved playlist with a back-dated
 * timestamp, which decides whether the manager loads it or expands again.
 */
package com.mivorio.dev325277.app455805;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivorio.dev325277.app455805.Playlist.PlaylistExpander;
import com.mivorio.dev325277.app455805.Playlist.PlaylistFile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The playlist manager's jobs as the radio screen runs them, seen in the rows on screen and the manager's broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the manager's names; "broadcast." or "action." followed by a name comes after it.
     */
    private static final String PREFIX = "com.mivorio.dev325277.app455805.Radio90854.PlaylistManager.";
    /**
     * Prefix of the STATUS extra key that some broadcasts carry.
     */
    private static final String EXTRA = "com.mivorio.dev325277.app455805.PlaylistManager.extra.";
    /**
     * File the screen's playlist is saved to and loaded from.
     */
    private static final String FILE = "Radio90854_playlist.json";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Serves the station links on the port the playlist's links use; only tests that need it start
     * it, and tearDown stops it.
     */
    private final RadioServer server = new RadioServer(8765);
    // The manager's broadcasts, as "ACTION" or "ACTION:STATUS".
    private final List<String> seen = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        ServiceHost.install();
        ServiceHost.mediaForAll(600000);
        // One receiver covers all five broadcasts; the default category lets broadcasts that carry
        // it match.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Strips the prefix, so PLAYLIST_NOT_LOADED with status NOT_FOUND is stored as
                // "PLAYLIST_NOT_LOADED:NOT_FOUND".
                seen.add(intent.getAction().substring((PREFIX + "broadcast.").length()) + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        ServiceHost.reset();
        server.stop();
    }

    /**
     * Starts the screen with no extras and runs the main looper's tasks that are already due.
     */
    private Radio90854 launch() {
        Radio90854 activity = Robolectric.buildActivity(Radio90854.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static int count(Radio90854 a) {
        RecyclerView.Adapter adapter = ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter();
        // 0 when the screen has not set an adapter yet.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    // The text of every row on screen.
    private static String rows(Radio90854 a) {
        // Joins the text of every TextView in the rows currently laid out, each followed by '|',
        // so "Saved Station|" matches a whole title.
        StringBuilder text = new StringBuilder();
        ViewGroup recycler = a.findViewById(R.id.recycler);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            collect(recycler.getChildAt(i), text);
        }
        return text.toString();
    }

    /**
     * Walks the tree depth first, so texts appear in view order.
     */
    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('|');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    // Saves a one-station playlist as the screen's file, dated ageMs ago.
    private void saveFile(String title, long ageMs) throws Exception {
        // The same array serves as file and description of the one station.
        String[] s = {"http://localhost:8765/files/tune.mp3"};
        Playlist p = new PlaylistExpander(Radio90854.class.getName(), "Radio").expand(s, new String[] {title}, s, new String[] {"URL"}).getPlaylist();
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(FILE, 0))) {
            new PlaylistFile(p).write(out);
        }
        File file = app.getFileStreamPath(FILE);
        JSONObject o = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Moves the timestamp back by ageMs; in these tests one hour counts as fresh and 25 hours
        // as stale.
        Files.write(file.toPath(), o.put("timestamp", o.getLong("timestamp") - ageMs).toString().getBytes("UTF-8"));
    }

    @Test
    public void freshSavedFileIsLoadedAndShown() throws Exception {
        server.start();
        // Saved an hour ago, the file is used as it is, with no expansion.
        saveFile("Saved Station", 3600000L);
        final Radio90854 a = launch();
        // One row means the saved one-station playlist rather than the five-station expansion.
        assertTrue(ServiceHost.runUntil(() -> seen.contains("PLAYLIST_LOADED") && count(a) == 1, 10000));
        assertTrue(rows(a).contains("Saved Station|"));
        assertFalse(seen.contains("PLAYLIST_EXPANDED"));
    }

    @Test
    public void missingFileIsExpandedShownAndSaved() throws Exception {
        server.start();
        final Radio90854 a = launch();
        // With no file the manager reports NOT_LOADED:NOT_FOUND, expands the five stations, shows
        // them and saves them.
        assertTrue(ServiceHost.runUntil(() -> seen.contains("PLAYLIST_SAVED") && count(a) == 5, 10000));
        assertTrue(seen.contains("PLAYLIST_NOT_LOADED:NOT_FOUND"));
        assertTrue(rows(a).contains("Alpha Radio|"));
        PlaylistFile file = new PlaylistFile();
        file.load(app, FILE);
        // Reading the saved file back shows that the row 1 link was resolved to the station's
        // stream.
        assertEquals("http://localhost:8765/beta/", new Playlist(file, app, (byte) 0).getItemUri(1));
    }

    @Test
    public void aPlayWaitingForThePlaylistPlaysTheExpandedOne() throws Exception {
        server.start();
        final AudioService service = ServiceHost.get(AudioService.class);
        // A PLAY of station 1 of the screen's playlist, before the service has that playlist
        app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra("com.mivorio.dev325277.app455805.extra.PLAYLIST_ID", Radio90854.class.getName())
                .putExtra("com.mivorio.dev325277.app455805.extra.TRACK_INDEX", 1));
        // fromNotification keeps the screen from starting playback itself, so any track must come
        // from the waiting PLAY.
        Robolectric.buildActivity(Radio90854.class, new Intent(app, Radio90854.class).putExtra("fromNotification", true)).setup();
        assertTrue(ServiceHost.runUntil(() -> seen.contains("PLAYLIST_EXPANDED") && service.hasTrack(), 10000));
        assertEquals("http://localhost:8765/beta/", service.getCurrentItem().uri);
    }

    @Test
    public void staleFileIsExpandedAgain() throws Exception {
        server.start();
        // At 25 hours old the file is reported STALE and replaced by a fresh expansion.
        saveFile("Old Station", 25 * 3600000L);
        final Radio90854 a = launch();
        assertTrue(ServiceHost.runUntil(() -> seen.contains("PLAYLIST_EXPANDED") && count(a) == 5, 10000));
        assertTrue(seen.contains("PLAYLIST_NOT_LOADED:STALE"));
        assertFalse(rows(a).contains("Old Station"));
    }

    @Test
    public void refreshItemExpandsAgainWithItsSpinner() throws Exception {
        server.start();
        saveFile("Saved Station", 0);
        final Radio90854 a = launch();
        assertTrue(ServiceHost.runUntil(() -> count(a) == 1, 10000));
        // The refresh item is read from the screen's private field; its expanded action view is
        // the spinner shown while expanding.
        final MenuItem refresh = ReflectionHelpers.getField(a, "refreshMenuItem");
        a.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        // The spinner collapses once the new five-station playlist arrives.
        assertTrue(ServiceHost.runUntil(() -> count(a) == 5 && !refresh.isActionViewExpanded(), 10000));
        assertTrue(rows(a).contains("Gamma Jazz|"));
    }

    @Test
    public void offlineBuildsFromTheAssetAtOnce() {
        // Offline, the screen builds the playlist from the asset during launch, so the rows are
        // there without waiting, no refresh item is made and the manager sends no broadcast.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Radio90854 a = launch();
        assertEquals(5, count(a));
        assertTrue(rows(a).contains("Beta FM|"));
        assertNull(ReflectionHelpers.getField(a, "refreshMenuItem"));
        ServiceHost.pump();
        assertTrue(seen.isEmpty());
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        // Stands in for the radio server: accepts the first link request and answers only when released.
        final ServerSocket socket = new ServerSocket(8765, 5, InetAddress.getLoopbackAddress());
        final CountDownLatch release = new CountDownLatch(1);
        // The accepted connection is held until release, so the expansion is still waiting when
        // CANCEL is sent.
        new Thread(() -> {
            try (Socket s = socket.accept()) {
                release.await();
                s.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\nFile1=http://localhost:8765/beta/\r\n".getBytes());
            } catch (Exception ignored) {
            }
        }).start();
        try {
            final Radio90854 a = launch();
            // Waiting until the expansion is running ensures CANCEL reaches a job in progress.
            assertTrue(ServiceHost.runUntil(() -> Radio90854_PlaylistManager.isExpanding(a), 10000));
            app.startService(new Intent(PREFIX + "action.CANCEL", null, app, Radio90854_PlaylistManager.class));
            ServiceHost.pump();
            // Releasing after the cancel lets the blocked read finish; the manager must still
            // report CANCELLED_EXPANDING and show no rows.
            release.countDown();
            assertTrue(ServiceHost.runUntil(() -> seen.contains("ERROR:CANCELLED_EXPANDING"), 10000));
            assertFalse(seen.contains("PLAYLIST_EXPANDED"));
            assertEquals(0, count(a));
        } finally {
            // Closing the socket frees the port for later tests even when an assertion fails.
            socket.close();
        }
    }

    @Test
    public void failedExpansionStopsTheSpinnerAndLoadErrorsAreBroadcast() throws Exception {
        // No radio server: the .pls link cannot be read.
        final Radio90854 a = launch();
        assertTrue(ServiceHost.runUntil(() -> seen.contains("ERROR:ERROR_EXPANDING"), 10000));
        // After a failed expansion the spinner is collapsed and no rows are shown.
        assertFalse(((MenuItem) ReflectionHelpers.getField(a, "refreshMenuItem")).isActionViewExpanded());
        assertEquals(0, count(a));
        // No file was saved, so a direct LOAD is reported as ERROR:ERROR_LOADING.
        app.startService(new Intent(PREFIX + "action.LOAD", null, app, Radio90854_PlaylistManager.class));
        assertTrue(ServiceHost.runUntil(() -> seen.contains("ERROR:ERROR_LOADING"), 10000));
    }

    @Test
    public void saveErrorIsBroadcast() throws Exception {
        server.start();
        assertTrue(app.getFileStreamPath(FILE).mkdirs()); // a directory where the file goes
        final Radio90854 a = launch();
        // Saving into a directory fails, yet the expanded playlist is still broadcast and shown.
        assertTrue(ServiceHost.runUntil(() -> seen.contains("ERROR:ERROR_SAVING") && count(a) == 5, 10000));
        assertTrue(seen.contains("PLAYLIST_EXPANDED"));
    }
}
