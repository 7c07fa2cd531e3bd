/*
 * Applies a metadata result for one AudioItem to Audio270306: clears trackInfoTask and
 * pendingTrackInfoItem, stops the refresh animation, fills the trackInfo fields, refreshes the
 * playlist view and opens dialog 2.
 */
package com.syrefen.burung.merpati.dara;

final class Audio270306_TrackInfoCallback implements MetadataCallback {
    final AudioItem item;
    final Audio270306 owner;

    Audio270306_TrackInfoCallback(Audio270306 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.stopRefreshAnimation();
        owner.trackInfoTitle = this.item.title;
        // Null metadata empties artist, album and year, replacing an earlier track's values; the
        // title and description still come from the item.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.refreshPlaylistView();
        owner.showingTrackInfo = true;
        owner.expandPlaylist();
        owner.showDialog(2);
    }
}
