/*
 * Tests Playlist navigation, shuffling and asset-folder handling under Robolectric. Each test
 * builds fresh playlists through Playlist.PlaylistExpander, either from the app's bundled resource
 * arrays or from literal arrays. Because the lists are fresh, repeat and shuffle settings changed
 * in one test never reach another.
 */
package id.pritafen.lagudayakoffline;

import static org.junit.Assert.*;

import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * MANUAL stands for a user skip and DONE for a track that played to its end. next() treats the
     * two differently once repeat modes apply.
     */
    static final Playlist.AdvanceReason MANUAL = Playlist.AdvanceReason.MANUAL, DONE = Playlist.AdvanceReason.TRACK_COMPLETED;

    /**
     * Builds the three-track bundled list from four parallel resource arrays. The name is set on
     * the expander before fromResources reads them.
     */
    Playlist bundled() {
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        e.name = "Audio440422/playlist_1";
        return e.fromResources(RuntimeEnvironment.getApplication(), R.array.Audio440422_track_files, R.array.Audio440422_track_titles,
                R.array.Audio440422_track_descriptions, R.array.Audio440422_track_types).build();
    }

    @Test public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = bundled();
        assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio440422_track_types, R.array.Audio440422_track_files));
        // A fresh list has no current track, so the first next() lands on index 0.
        assertEquals(-1, p.getCurrentIndex());
        assertEquals("tone_low.wav", p.next(MANUAL).uri);
        assertEquals("tone_high.wav", p.previous().uri); // wraps before the first
        // Repeat is OFF and previous() has left index 2 current. A completed track there yields
        // null and leaves the index unchanged.
        assertNull(p.next(DONE)); // OFF: the list ends after the last track
        assertEquals(2, p.getCurrentIndex());
        assertEquals(0, p.indexOf(p.next(MANUAL))); // MANUAL always moves on
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // The current index is 0 after the manual move. ONE_TRACK makes a completed track return
        // that same item again.
        assertSame(p.getItem(0), p.next(DONE));
        p.setCurrentIndex(2);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps a completed last track, index 2, back to index 0.
        assertSame(p.getItem(0), p.next(DONE));
    }

    @Test public void shuffledListPlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist p = bundled(), other = bundled();
        // Two lists built from the same resources agree on all three comparisons until one of them
        // is shuffled.
        assertTrue(p.hasSameOrder(other) && p.isSameAs(other) && p.isEqualTo(other));
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(1);
        // The shuffle runs with index 1 current. The three following next() calls then visit every
        // track once and finish on 1, so previous() returns the second track visited.
        p.shuffle();
        assertFalse(p.hasSameOrder(other));
        List<Integer> seq = new ArrayList<>();
        for (int i = 0; i < 3; i++) seq.add(p.indexOf(p.next(MANUAL)));
        assertEquals(3, new HashSet<>(seq).size());
        assertEquals(1, (int) seq.get(2)); // round the shuffled order back to the current track
        assertEquals(seq.get(1), (Integer) p.indexOf(p.previous()));
    }

    @Test public void assetTracksShareTheDeepestCommonFolder() {
        // The asset paths share the deepest folder "music", which is stripped from their uris. The
        // url track keeps its full uri as its key and is the only cacheable one.
        Playlist p = new Playlist.PlaylistExpander("id", "n").setTracks(new String[] {"music/a/x.mp3", "music/b.mp3", "http://h/c.mp3"},
                null, null, new String[] {"asset", "asset", "url"}).build();
        assertEquals("music", p.folder);
        assertEquals("a/x.mp3", p.getItem(0).uri);
        assertEquals("http://h/c.mp3", p.getItemKey(2));
        assertTrue(p.getItem(2).isCacheable() && !p.getItem(0).isCacheable());
    }
}
