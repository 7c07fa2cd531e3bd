/*
 * Tests how Playlist is built from bundled resources, how it moves between tracks under each
 * repeat and shuffle mode, and how it compares with other playlists and finds items. The playlist
 * helper builds a list whose urls also serve as titles and descriptions, with every type set to
 * asset, so two lists differ only in id and url order. Navigation goes through setCurrentIndex,
 * advance and previous, with repeatMode and shuffleMode changed between calls to show how each
 * setting affects the next step.
 */
package com.syrefen.burung.merpati.dara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.syrefen.burung.merpati.dara.AudioItem.TrackType;
import com.syrefen.burung.merpati.dara.Playlist.PlaylistAdvanceReason;
import com.syrefen.burung.merpati.dara.Playlist.RepeatMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The same urls array is passed as urls, titles and descriptions, and every type is "asset".
     */
    static Playlist playlist(String id, String... urls) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "name");
        String[] types = new String[urls.length];
        java.util.Arrays.fill(types, "asset");
        return expander.expand(urls, urls, urls, types).build();
    }

    @Test
    public void fromResourcesBuildsTheBundledList() {
        // The id is set before fromResources, and the four resource arrays are read as parallel
        // lists, one entry per track.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.playlistId = "Audio270302/playlist_753552_672437_270302";
        Playlist p = expander.fromResources(context, R.array.Audio270302_track_files, R.array.Audio270302_track_titles,
                R.array.Audio270302_track_descriptions, R.array.Audio270302_track_types).build();

        assertEquals(5, p.size());
        // The folder comes from the id's part before the slash, and a fresh list starts at index 0
        // in the Stopped state.
        assertEquals("Audio270302", p.folder);
        assertEquals(0, p.getCurrentIndex());
        assertEquals("evening.wav", p.getUri(1));
        assertEquals("Evening Coo", p.getItem(1).title);
        assertEquals("Another bundled track", p.getItem(1).description);
        assertTrue(p.getItem(1).isAsset());
        assertEquals(AudioService.PlayerState.Stopped, p.playerState);
        assertTrue(Playlist.isExpandable(context, R.array.Audio270302_track_types, R.array.Audio270302_track_files));
    }

    @Test
    public void advanceAndPreviousStopAtTheEndsUnlessRepeatingAll() {
        // Runs the same steps under every RepeatMode; only ALL_TRACKS is expected to wrap around.
        for (RepeatMode mode : RepeatMode.values()) {
            Playlist p = playlist("id", "a", "b", "c");
            p.repeatMode = mode;
            boolean wraps = mode == RepeatMode.ALL_TRACKS;

            // previous from index 0 wraps to the last index, 2, only with ALL_TRACKS; otherwise it
            // stays at 0.
            p.previous();
            assertEquals(mode.name(), wraps ? 2 : 0, p.getCurrentIndex());
            p.setCurrentIndex(1);
            p.previous();
            assertEquals(mode.name(), 0, p.getCurrentIndex());

            p.advance(PlaylistAdvanceReason.MANUAL);
            assertEquals(mode.name(), 1, p.getCurrentIndex());
            p.setCurrentIndex(2);
            // advance from the last index, 2, wraps to 0 only with ALL_TRACKS; otherwise it stays
            // at 2.
            p.advance(PlaylistAdvanceReason.MANUAL);
            assertEquals(mode.name(), wraps ? 0 : 2, p.getCurrentIndex());
        }
    }

    @Test
    public void shuffleKeepsTheItemsInPlaceAndMovesThroughThemInARandomOrder() {
        Playlist p = playlist("id", "a", "b", "c", "d", "e", "f", "g", "h");
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(5);
        // shuffle leaves the stored item order and the current index unchanged; only the playback
        // order changes.
        p.shuffle();
        assertTrue(p.hasSameOrder(playlist("id", "a", "b", "c", "d", "e", "f", "g", "h")));
        assertEquals(5, p.getCurrentIndex());

        List<Integer> order = new ArrayList<Integer>();
        // Seven advances from index 5 must visit the seven other indexes once each, so the
        // shuffled order starts at 5 and covers all eight.
        for (int i = 0; i < 7; i++) {
            p.advance(PlaylistAdvanceReason.MANUAL);
            order.add(p.getCurrentIndex());
        }
        assertEquals(7, new HashSet<Integer>(order).size());
        assertFalse(order.contains(5));
        p.advance(PlaylistAdvanceReason.MANUAL);
        assertEquals("repeat off stays on the last", (int) order.get(6), p.getCurrentIndex());
        // previous steps back in the shuffled order, to order.get(5), not to the neighbouring
        // index.
        p.previous();
        assertEquals((int) order.get(5), p.getCurrentIndex());
        p.repeatMode = RepeatMode.ALL_TRACKS;
        // From order.get(5), one advance reaches order.get(6), the last, and the next wraps under
        // ALL_TRACKS to the start of the order, index 5.
        p.advance(PlaylistAdvanceReason.MANUAL);
        p.advance(PlaylistAdvanceReason.MANUAL);
        assertEquals("wraps to the first of the order", 5, p.getCurrentIndex());

        // A track chosen by index starts a new order; shuffle off goes back to list order
        p.setCurrentIndex(2);
        p.advance(PlaylistAdvanceReason.MANUAL);
        assertNotEquals(2, p.getCurrentIndex());
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        p.setCurrentIndex(2);
        p.advance(PlaylistAdvanceReason.MANUAL);
        // In SEQUENTIAL mode the step after 2 is simply 3.
        assertEquals(3, p.getCurrentIndex());
    }

    @Test
    public void comparisonsAndLookups() {
        // Same id with the urls reversed.
        Playlist p = playlist("Audio270302/x", "a", "b");
        Playlist same = playlist("Audio270302/x", "b", "a");
        // isSamePlaylist needs the same id and the same items in any order. A different id, a
        // different item count or null gives false.
        assertTrue(p.isSamePlaylist(same));
        assertFalse(p.isSamePlaylist(playlist("Audio270302/y", "a", "b")));
        assertFalse(p.isSamePlaylist(playlist("Audio270302/x", "a")));
        assertFalse(p.isSamePlaylist(null));

        assertTrue(p.isEqualTo(p));
        // A separately built list with the same id and urls is not isEqualTo, so it is stricter
        // than isSamePlaylist.
        assertFalse(p.isEqualTo(playlist("Audio270302/x", "a", "b")));

        // hasSameOrder ignores the id but needs the same items in the same order and the same
        // count.
        assertTrue(p.hasSameOrder(playlist("Audio270302/other", "a", "b")));
        assertFalse(p.hasSameOrder(same));
        assertFalse(p.hasSameOrder(playlist("Audio270302/x", "a", "b", "c")));

        // indexOf also compares the track type: url "b" with type FILE is not found.
        assertEquals(1, p.indexOf(new AudioItem("b", "", "", TrackType.ASSET)));
        assertEquals(-1, p.indexOf(new AudioItem("b", "", "", TrackType.FILE)));
        assertEquals(1, p.indexOfUrl("b"));
        assertEquals(-1, p.indexOfUrl("z"));
        // Indexes out of range give null instead of throwing.
        assertNull(p.getItem(2));
        assertNull(p.getUri(-1));
    }
}
