package com.mivorio.dev325277.app455805;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Through the screen, with the stand-in radio server on 8765: track information
 * from a row's context menu, sharing, recreation; then the status page and share text rules.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final RadioServer server = new RadioServer(8765);
    private ActivityController<Radio90854> controller;

    @Before
    public void setUp() {
        server.start();
        ServiceHost.install();
        ServiceHost.mediaForAll(600000);
    }

    @After
    public void tearDown() {
        ServiceHost.reset();
        server.stop();
    }

    // Offline the playlist is built from the asset at once; the fetches still reach the server
    private Radio90854 launch(boolean online) throws Exception {
        if (!online) {
            ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setActiveNetworkInfo(null);
        }
        controller = Robolectric.buildActivity(Radio90854.class).setup();
        Radio90854 activity = controller.get();
        assertTrue(ServiceHost.runUntil(() -> ReflectionHelpers.getField(activity, "playlist") != null, 10000));
        return activity;
    }

    // A row's context menu entry: group 4 shares, 6 shows track information
    private static void select(Radio90854 activity, int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    // Waits for the fetch to end and returns the information dialog it opened
    private static Dialog awaitInfo(Radio90854 activity) throws Exception {
        assertTrue(ServiceHost.runUntil(() -> activity.showingTrackInfo, 10000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    // A shown text of the dialog, null when hidden
    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    // Android prepares a dialog on every show, Robolectric only when it creates it: so the test
    // drops the dialog once closed, for the next show to prepare it again
    private static void ok(Radio90854 activity, Dialog dialog) {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ServiceHost.pump();
        activity.removeDialog(2);
    }

    private static String shared(Radio90854 activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void liveStreamShowsServerStatusAfterProgress() throws Exception {
        // Two listeners tune in to alpha and one leaves: 1 now, peak 2, 1 unique address
        InputStream stays = new URL("http://localhost:8765/alpha/").openStream();
        InputStream leaves = new URL("http://localhost:8765/alpha/").openStream();
        stays.read();
        leaves.read();
        leaves.close();
        server.setSong("alpha", "Rain, Wind, Sun");
        Radio90854 activity = launch(false);
        assertTrue(ServiceHost.runUntil(() -> server.listeners("alpha") == 1, 3000));

        select(activity, 6, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Dialog dialog = awaitInfo(activity);
        assertEquals("Alpha Radio\n\nRain, Wind, Sun", text(dialog, R.id.title_text));
        assertEquals("Status: on air\nListeners: 1 (1 unique)\nPeak listeners: 2\nMaximum listeners: 32\nBitrate: 128 kbit/s",
                text(dialog, R.id.shoutcast_text));
        assertEquals("News and talk around the clock", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.artist_text));
        stays.close();
    }

    @Test
    public void fileItemsShowTheirTags() throws Exception {
        // Assets are read through a file descriptor: one key stands for any of them
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource(new FileDescriptor(), 0, 0);
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_TITLE, "Jingle One");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ALBUM, "Idents");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "2020");
        // The URL item has no title tag: the item's title stands in
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8765/files/tune.mp3", METADATA_KEY_ALBUM, "Evenings");
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8765/files/tune.mp3", METADATA_KEY_YEAR, "2024");
        Radio90854 activity = launch(false);

        select(activity, 6, 3);
        Dialog dialog = awaitInfo(activity);
        assertEquals("Jingle One", text(dialog, R.id.title_text));
        assertEquals("The Band", text(dialog, R.id.artist_text));
        assertEquals("Idents", text(dialog, R.id.album_text));
        assertEquals("2020", text(dialog, R.id.year_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        ok(activity, dialog);

        select(activity, 6, 4);
        dialog = awaitInfo(activity);
        assertEquals("Evening Show", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.artist_text));
        assertEquals("Evenings", text(dialog, R.id.album_text));
        assertEquals("2024", text(dialog, R.id.year_text));
        assertEquals("Last night's show, to download", text(dialog, R.id.description_text));
    }

    @Test
    public void serverDownGivesTitleAndDescriptionOnly() throws Exception {
        Radio90854 activity = launch(false);
        server.stop();
        select(activity, 6, 1);
        Dialog dialog = awaitInfo(activity);
        assertEquals("Beta FM", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals("Pop hits, live", text(dialog, R.id.description_text));
        ok(activity, dialog);

        // The failed stream is not asked again: with the server back the dialog opens without status
        assertEquals("http://localhost:8765/beta/", activity.lastBadHtml);
        server.start();
        select(activity, 6, 1);
        dialog = awaitInfo(activity);
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void cancellingProgressCancelsFetch() throws Exception {
        Radio90854 activity = launch(false);
        // A server that takes the request and never answers keeps the fetch running
        server.stop();
        Dialog progress;
        TrackInfoTask task;
        try (ServerSocket silent = new ServerSocket(8765, 5, InetAddress.getLoopbackAddress())) {
            select(activity, 6, 0);
            task = activity.infoTask;
            progress = ShadowDialog.getLatestDialog();
            progress.cancel();
            ServiceHost.pump();
            assertTrue(task.isCancelled());
            assertNull(activity.infoTask);
            assertNull(activity.pendingItem);
            assertFalse(progress.isShowing());
        }
        // The fetch fails once the socket closes, and the cancelled task reports nothing
        assertTrue(ServiceHost.runUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED, 5000));
        assertFalse(activity.showingTrackInfo);
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void recreationKeepsInfoDialogStatusAndRefresh() throws Exception {
        // A song long enough for the dialog to scroll
        server.setSong("alpha", new String(new char[60]).replace("\0", "A long song title "));
        Radio90854 activity = launch(true);
        assertTrue(ServiceHost.runUntil(() -> !Radio90854_PlaylistManager.isSavingOrExpanding(controller.get()), 5000));
        select(activity, 6, 0);
        Dialog dialog = awaitInfo(activity);
        String title = text(dialog, R.id.title_text);
        dialog.findViewById(R.id.scrollview).scrollTo(0, 50);
        String status = ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
        MenuItem refresh = ReflectionHelpers.getField(activity, "refreshMenuItem");
        assertFalse(refresh.isActionViewExpanded());
        // The manager is expanding while the screen turns
        activity.getSharedPreferences("com.mivorio.dev325277.app455805.Radio90854.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();

        controller.recreate();
        activity = controller.get();
        // Android reopens a managed dialog when it restores the activity; Robolectric keeps its
        // own dialog table, which that doesn't see, so the test reopens it
        activity.showDialog(2);
        ServiceHost.pump();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(title, text(dialog, R.id.title_text));
        assertEquals(50, dialog.findViewById(R.id.scrollview).getScrollY());
        assertEquals(status, ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        refresh = ReflectionHelpers.getField(activity, "refreshMenuItem");
        assertTrue(refresh.isActionViewExpanded());
    }

    @Test
    public void shareFromRowAndMenu() throws Exception {
        Radio90854 activity = launch(false);
        select(activity, 4, 2);
        assertEquals("Listening to Gamma Jazz http://localhost:8765/gamma/", shared(activity));

        // The menu shares what the service plays (station 0 autoplays)
        assertTrue(ServiceHost.runUntil(() -> ServiceHost.get(AudioService.class).hasTrack(), 5000));
        MenuItem share = new RoboMenuItem(R.id.share);
        assertTrue(activity.onOptionsItemSelected(share));
        assertEquals("Listening to Alpha Radio http://localhost:8765/alpha/", shared(activity));
    }

    @Test
    public void shareTextSeparators() throws Exception {
        Radio90854 activity = launch(false);
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        // The asset has no public URI, so nothing follows the details
        AudioItem jingle = playlist.getItem(3);
        jingle.artist = "Band";
        jingle.album = "Album";
        jingle.year = "1999";
        select(activity, 4, 3);
        assertEquals("Listening to Station Jingle (Band, Album, 1999)", shared(activity));
        jingle.artist = "";
        select(activity, 4, 3);
        assertEquals("Listening to Station Jingle (Album, 1999)", shared(activity));
        jingle.album = "";
        select(activity, 4, 3);
        assertEquals("Listening to Station Jingle (1999)", shared(activity));
        // Without a title the URI alone stands in, with no details
        jingle.title = "";
        select(activity, 4, 3);
        assertEquals("Listening to radio_clip.wav", shared(activity));
    }

    @Test
    public void statusPageRules() {
        StreamMetadata metadata = StreamMetadata.parse("<html><body>3,0,7,50,4,64,A, B, C</body></html>");
        assertEquals("A, B, C", metadata.getTitle());
        assertEquals(0, metadata.online);
        assertEquals(4, metadata.uniqueListeners);
        assertSame(StreamMetadata.empty(), StreamMetadata.parse("<html><body>3,1,7</body></html>"));
        assertSame(StreamMetadata.empty(), StreamMetadata.parse("<html><body>x,1,7,50,4,64,Song</body></html>"));
        assertSame(StreamMetadata.empty(), StreamMetadata.parse("ICY 200 OK"));
    }
}
