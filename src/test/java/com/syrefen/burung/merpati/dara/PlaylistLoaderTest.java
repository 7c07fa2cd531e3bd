/*
 * Tests Playlist.PlaylistLoader saving a playlist to an app-private file and loading it back. save
 * writes the playlist. load reads a named file, records the save time in timestamp and sets the
 * failed flag on unparseable content. read then returns the Playlist, or null after a failure. The
 * round-trip test sets every field it later checks, so a field lost on the way out or back in
 * fails an assertion.
 */
package com.syrefen.burung.merpati.dara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.syrefen.burung.merpati.dara.AudioItem.TrackType;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistLoaderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void saveThenLoadGivesTheSamePlaylistAndItsSaveTime() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio270302/list", "List");
        expander.description = "desc";
        expander.author = "me";
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The three types asset, file and stream give one track of each kind, and each must come
        // back with its type.
        Playlist saved = expander.expand(new String[] {"a.mp3", "http://h/b.mp3", "http://h:8000/"},
                new String[] {"A", "B", "C"}, new String[] {"da", "db", "dc"},
                new String[] {"asset", "file", "stream"}).build();
        // The artist, current index and player state are set after build, so they are saved only
        // if the loader writes the live playlist fields.
        saved.getItem(1).artist = "Artist";
        saved.setCurrentIndex(2);
        saved.playerState = AudioService.PlayerState.Paused;

        // before and after bracket the save, so a timestamp between them must be the save time,
        // not the load time.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(saved).save(context, "list.json");
        long after = System.currentTimeMillis();

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "list.json");
        assertFalse(loader.isFailed() || loader.isCancelled() || loader.isReading());
        assertTrue(loader.timestamp >= before && loader.timestamp <= after);
        Playlist p = loader.read(context);
        assertEquals("Audio270302/list", p.id);
        assertEquals("List", p.name);
        assertEquals("desc", p.description);
        assertEquals("me", p.author);
        // No version was set, so null must come back as null.
        assertNull(p.version);
        // The folder is the part of the id before the slash: "Audio270302/list" gives
        // "Audio270302".
        assertEquals("Audio270302", p.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, p.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, p.shuffleMode);
        assertEquals(AudioService.PlayerState.Paused, p.playerState);
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.hasSameOrder(saved));
        assertEquals("Artist", p.getItem(1).artist);
        assertEquals("db", p.getItem(1).description);
        assertEquals(TrackType.STREAM, p.getItem(2).type);
    }

    @Test(expected = FileNotFoundException.class)
    public void aMissingFileThrowsFileNotFound() throws Exception {
        // A missing file surfaces as FileNotFoundException from load, not as the failed flag.
        new Playlist.PlaylistLoader().load(context, "missing.json");
    }

    @Test
    public void unreadableContentFailsWithoutException() throws Exception {
        // Writes text that is not JSON into the app's files, so load can open the file but cannot
        // parse it.
        FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE);
        out.write("not json".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "bad.json");
        // Unlike a missing file, bad content sets isFailed without throwing, and read then returns
        // null.
        assertTrue(loader.isFailed());
        assertNull(loader.read(context));
    }
}
