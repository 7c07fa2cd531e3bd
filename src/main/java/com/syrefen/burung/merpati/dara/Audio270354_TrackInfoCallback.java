/*
 * Applies the metadata answer for one AudioItem to the Audio270354 owner. It removes dialog 3,
 * clears trackInfoTask and gettingTrackItem, hides the refresh action and fills the track-info
 * fields. It then refreshes the playlist view and shows dialog 2.
 */
package com.syrefen.burung.merpati.dara;

final class Audio270354_TrackInfoCallback implements MetadataCallback {
    final Audio270354 owner;
    final AudioItem track;

    Audio270354_TrackInfoCallback(final Audio270354 owner, final AudioItem track) {
        super();
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        {
            owner.removeDialog(3);
            owner.trackInfoTask = null;
            owner.gettingTrackItem = null;
            owner.hideRefreshAction();
            final AudioItem info = track;
            owner.trackInfoTitle = info.title;
            // When metadata is null, artist, album and year are emptied instead, so dialog 2 still
            // shows the item's title and description.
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
            owner.trackInfoDescription = info.description;
            owner.refreshPlaylistView();
            owner.showingTrackInfo = true;
            owner.refreshPlaylistView();
            owner.showDialog(2);
        }
    }
}
