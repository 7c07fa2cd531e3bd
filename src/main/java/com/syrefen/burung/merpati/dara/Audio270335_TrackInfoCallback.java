/*
 * Applies a metadata result for one AudioItem to Audio270335: clears getTrackInfoTask and
 * gettingTrackInfoItem, stops the refresh animation, fills the trackInfo fields, refreshes the
 * playlist view and opens dialog 2.
 */
package com.syrefen.burung.merpati.dara;

final class Audio270335_TrackInfoCallback
        implements MetadataCallback {
    final Audio270335 activity;
    final AudioItem item;

    Audio270335_TrackInfoCallback(Audio270335 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is removed before any field changes.
        this.activity.removeDialog(3);
        this.activity.getTrackInfoTask = null;
        this.activity.gettingTrackInfoItem = null;
        this.activity.stopRefreshAnimation();
        this.activity.trackInfoTitle = this.item.title;
        // Null metadata empties artist, album and year, replacing an earlier track's values; title
        // and description come from the item either way.
        if (metadata != null) {
            this.activity.trackInfoArtist = metadata.artist;
            this.activity.trackInfoAlbum = metadata.album;
            this.activity.trackInfoYear = metadata.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshPlaylistView();
        this.activity.showingTrackInfo = true;
        this.activity.expandPlaylist();
        this.activity.showDialog(2);
    }
}
