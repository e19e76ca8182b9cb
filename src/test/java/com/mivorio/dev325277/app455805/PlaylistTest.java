/*
 * Tests Playlist by itself: matching by id, the current index, next and previous under each
 * shuffle and repeat mode, the saved file format, and expanding .pls and .m3u links. playlist()
 * builds three items whose file, title and description are "a", "b" and "c", so no link is
 * fetched. The expansion test starts a RadioServer on the test port to answer the links, and
 * tearDown stops it after every test.
 */
package com.mivorio.dev325277.app455805;

import android.content.Context;
import android.content.res.Resources;

import com.mivorio.dev325277.app455805.Playlist.PlaylistExpander;
import com.mivorio.dev325277.app455805.Playlist.PlaylistFile;
import com.mivorio.dev325277.app455805.Playlist.RepeatMode;
import com.mivorio.dev325277.app455805.Playlist.ShuffleMode;
import com.mivorio.dev325277.app455805.Playlist.Trigger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final RadioServer server = new RadioServer(8765);

    @After
    public void tearDown() {
        server.stop();
    }

    // Three plain items a, b, c (no links, so nothing is fetched).
    private static Playlist playlist(String id, ShuffleMode shuffle, RepeatMode repeat) {
        PlaylistExpander e = new PlaylistExpander(id, "List");
        e.shuffleMode = shuffle;
        e.repeatMode = repeat;
        String[] s = {"a", "b", "c"};
        // Each item gets a different type from the type array.
        return e.expand(s, s, s, new String[] {"ASSET", "URL", "LIVE_STREAM"}).getPlaylist();
    }

    @Test
    public void matchesByIdAndKeepsCurrentIndex() {
        Playlist p = playlist("list", ShuffleMode.SEQUENTIAL, RepeatMode.OFF);
        // Matching compares ids only: different shuffle and repeat modes still match, while
        // another id or null does not.
        assertTrue(p.matches(playlist("list", ShuffleMode.SHUFFLE, RepeatMode.ALL_TRACKS)));
        assertFalse(p.matches(playlist("other", ShuffleMode.SEQUENTIAL, RepeatMode.OFF)));
        assertFalse(p.matches(null));
        // A new playlist has no current item until an index is set, and out-of-range indexes give
        // null.
        assertNull(p.getCurrentItem());
        p.setCurrentIndex(1);
        assertTrue(p.isCurrent(1));
        assertEquals("b", p.getCurrentItem().uri);
        assertNull(p.getItem(3));
        assertNull(p.getItemUri(-1));
    }

    @Test
    public void sequentialNextAndPreviousFollowRepeatMode() {
        Playlist p = playlist("list", ShuffleMode.SEQUENTIAL, RepeatMode.OFF);
        // From no current item the first automatic next is index 0.
        assertEquals(0, p.next(Trigger.AUTOMATIC));
        assertEquals(1, p.next(Trigger.AUTOMATIC));
        assertEquals(2, p.next(Trigger.AUTOMATIC));
        assertEquals(-1, p.next(Trigger.AUTOMATIC)); // repeat off: play ends after the last item
        // A -1 result leaves the current index on the last item.
        assertEquals(2, p.getCurrentIndex());
        assertEquals(0, p.next(Trigger.MANUAL)); // the user's next wraps
        p.repeatMode = RepeatMode.ONE_TRACK;
        // Under ONE_TRACK an automatic next replays index 0, while a manual next still moves on to
        // 1.
        assertEquals(0, p.next(Trigger.AUTOMATIC));
        assertEquals(1, p.next(Trigger.MANUAL));
        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        // Under ALL_TRACKS an automatic next wraps from 2 to 0, and previous from 0 wraps back to
        // 2.
        assertEquals(0, p.next(Trigger.AUTOMATIC));
        assertEquals(2, p.previous());
        assertEquals(1, p.previous());
    }

    @Test
    public void shufflePlaysEachItemOncePerRound() {
        Playlist p = playlist("list", ShuffleMode.SHUFFLE, RepeatMode.OFF);
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            // Three automatic nexts make one round that plays every index exactly once.
            seen.add(p.next(Trigger.AUTOMATIC));
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), seen);
        // Under OFF the round ends with -1.
        assertEquals(-1, p.next(Trigger.AUTOMATIC));
        p.repeatMode = RepeatMode.ALL_TRACKS; // new rounds, never the same item twice in a row
        int last = p.getCurrentIndex();
        for (int i = 0; i < 9; i++) {
            int index = p.next(Trigger.AUTOMATIC);
            // Across round boundaries, the first item of a new round differs from the last item of
            // the old one.
            assertTrue(index != -1 && index != last);
            last = index;
        }
    }

    @Test
    public void savedFileReadsBackEqual() throws Exception {
        Playlist p = playlist("list", ShuffleMode.SHUFFLE, RepeatMode.ALL_TRACKS);
        // Sets every field the file carries, including genre, owner and an item's artist, to check
        // that each one survives.
        p.setCurrentIndex(2);
        p.genre = "Jazz";
        p.ownerClass = Radio90854.class.getName();
        p.items.get(0).artist = "Someone";
        PlaylistFile out = new PlaylistFile(p);
        try (DataOutputStream dos = new DataOutputStream(context.openFileOutput("t.json", 0))) {
            out.write(dos);
        }
        PlaylistFile in = new PlaylistFile();
        in.load(context, "t.json");
        // The timestamp is taken at save time and read back unchanged.
        assertEquals(out.timestamp, in.timestamp);
        assertTrue(System.currentTimeMillis() - in.timestamp < 60000);
        Playlist q = new Playlist(in, context, (byte) 0);
        // Fields, items and current index are compared in one list, so a mismatch shows all of
        // them.
        assertEquals(Arrays.asList(p.id, p.title, p.genre, p.ownerClass, p.shuffleMode, p.repeatMode, p.items, 2),
                Arrays.asList(q.id, q.title, q.genre, q.ownerClass, q.shuffleMode, q.repeatMode, q.items, q.getCurrentIndex()));

        try {
            // A missing file fails with FileNotFoundException, while content that does not parse
            // fails with another IOException.
            new PlaylistFile().load(context, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try (OutputStream os = context.openFileOutput("bad.json", 0)) {
            os.write("not a playlist".getBytes());
        }
        try {
            new PlaylistFile().load(context, "bad.json");
            fail();
        } catch (IOException e) {
            assertFalse(e instanceof FileNotFoundException);
        }
    }

    @Test
    public void expandsPlsAndM3uLinksLikeTheAssetPlaylist() throws Exception {
        server.start();
        Resources r = context.getResources();
        // Built from the resource arrays, whose links the server answers; rows 1 and 2 resolve to
        // stream links.
        Playlist p = new PlaylistExpander("radio", "Radio").expand(r.getStringArray(R.array.Radio90854_track_files),
                r.getStringArray(R.array.Radio90854_track_titles), r.getStringArray(R.array.Radio90854_track_descriptions),
                r.getStringArray(R.array.Radio90854_track_types)).getPlaylist();
        assertEquals("http://localhost:8765/beta/", p.getItemUri(1));
        assertEquals("http://localhost:8765/gamma/", p.getItemUri(2));
        PlaylistExpander asset = new PlaylistExpander(context);
        asset.assetPath = "Radio90854/radio_playlist_455805_325277_90854";
        // Expanding the asset playlist must give the same items as the resource arrays.
        assertEquals(p.items, asset.expand(context).build().items);

        // A link that cannot be read fails the expansion; an aborted one reads nothing.
        String[] one = {"http://localhost:8765/missing.m3u"};
        // Nothing answers for missing.m3u, so the expander ends with status ERROR and no playlist.
        PlaylistExpander failed = new PlaylistExpander("x", "x").expand(one, one, one, new String[] {"LIVE_STREAM"});
        assertNull(failed.getPlaylist());
        assertEquals(PlaylistExpander.ExpanderStatus.ERROR, failed.status);
        PlaylistExpander aborted = new PlaylistExpander("x", "x");
        // abort() before expand() makes the expansion read nothing and end with ABORTED.
        aborted.abort();
        aborted.expand(one, one, one, new String[] {"LIVE_STREAM"});
        assertNull(aborted.getPlaylist());
        assertEquals(PlaylistExpander.ExpanderStatus.ABORTED, aborted.status);
    }
}
