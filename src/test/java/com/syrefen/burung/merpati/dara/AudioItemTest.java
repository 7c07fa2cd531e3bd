/*
 * Robolectric unit tests of AudioItem and its TrackType. They cover a parcel round trip, the four
 * text codes of fromCode, the asset, remote, downloadable and live rules for each type, and the
 * identity rules of matches and areSame.
 */
package com.syrefen.burung.merpati.dara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import com.syrefen.burung.merpati.dara.AudioItem.TrackType;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioItemTest {
    @Test
    public void survivesAParcel() {
        AudioItem item = new AudioItem("http://example.test/a.mp3", "A", "About A", TrackType.FILE);
        item.artist = "Artist";
        item.album = "Album";
        item.year = "1999";
        // Writes and reads through a real Parcel; setDataPosition(0) rewinds it so the read starts
        // at the written item.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();

        assertEquals("http://example.test/a.mp3", copy.url);
        assertEquals("A", copy.title);
        assertEquals("About A", copy.description);
        assertEquals("Artist", copy.artist);
        assertEquals("Album", copy.album);
        assertEquals("1999", copy.year);
        assertEquals(TrackType.FILE, copy.type);
        // The copy counts as the same item as the original.
        assertTrue(copy.matches(item));
    }

    @Test
    public void typeCodesAndTypeRules() {
        assertEquals(TrackType.ASSET, TrackType.fromCode("asset"));
        assertEquals(TrackType.FILE, TrackType.fromCode("file"));
        assertEquals(TrackType.STREAM, TrackType.fromCode("stream"));
        assertEquals(TrackType.PLAYLIST, TrackType.fromCode("playlist"));

        AudioItem asset = new AudioItem("a.mp3", "", "", TrackType.ASSET);
        AudioItem file = new AudioItem("http://h/f.mp3", "", "", TrackType.FILE);
        AudioItem stream = new AudioItem("http://h:8000/", "", "", TrackType.STREAM);
        // Of the three types, only FILE is downloadable. ASSET is neither remote nor live, and
        // STREAM is both remote and live.
        assertTrue(asset.isAsset() && !asset.isRemote() && !asset.isDownloadable() && !asset.type.isLive());
        assertTrue(!file.isAsset() && file.isRemote() && file.isDownloadable() && !file.type.isLive());
        assertTrue(!stream.isAsset() && stream.isRemote() && !stream.isDownloadable() && stream.type.isLive());
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownTypeCodeIsRefused() {
        TrackType.fromCode("video");
    }

    @Test
    public void matchesByUrlAndTypeAndEmptyOnlyItself() {
        AudioItem a = new AudioItem("x.mp3", "One", "", TrackType.ASSET);
        // Matching compares url and type only: a different title still matches, while a different
        // type or url does not, and null never does.
        assertTrue(a.matches(new AudioItem("x.mp3", "Other title", "", TrackType.ASSET)));
        assertFalse(a.matches(new AudioItem("x.mp3", "One", "", TrackType.FILE)));
        assertFalse(a.matches(new AudioItem("y.mp3", "One", "", TrackType.ASSET)));
        assertFalse(a.matches(null));

        // A blank FILE item is not the empty item in either direction; empty() matches only
        // itself.
        AudioItem blank = new AudioItem("", "", "", TrackType.FILE);
        assertFalse(blank.matches(AudioItem.empty()));
        assertFalse(AudioItem.empty().matches(blank));
        assertTrue(AudioItem.empty().matches(AudioItem.empty()));

        // areSame treats two nulls as the same and a single null as different. Otherwise items
        // with equal url and type are the same, whatever their titles.
        assertTrue(AudioItem.areSame(null, null));
        assertFalse(AudioItem.areSame(null, a));
        assertFalse(AudioItem.areSame(a, null));
        assertTrue(AudioItem.areSame(a, new AudioItem("x.mp3", "", "", TrackType.ASSET)));
    }
}
