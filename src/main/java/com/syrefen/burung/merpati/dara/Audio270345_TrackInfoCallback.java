/*
 * Applies the metadata answer for one AudioItem to the Audio270345 activity. It drops dialog 3,
 * clears trackInfoTask and pendingTrackInfoItem, stops the refresh animation and fills the
 * track-info fields. It then rebuilds the track list, expands the playlist and shows dialog 2.
 */
package com.syrefen.burung.merpati.dara;

final class Audio270345_TrackInfoCallback implements MetadataCallback {

	final Audio270345 activity;
    final AudioItem item;

    Audio270345_TrackInfoCallback(Audio270345 audio270345, AudioItem audioitem) {
        activity = audio270345;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
        activity.stopRefreshAnimation();
        activity.trackInfoTitle = item.title;
        // Null metadata is not treated as an error: artist, album and year become empty strings,
        // so the same display appears with only the title and description.
        if (metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // All trackInfo fields are set before setupTrackList and showDialog(2) run, so both see this
        // track's values.
        activity.setupTrackList();
        activity.showingTrackInfo = true;
        activity.expandPlaylist();
        activity.showDialog(2);
    }
}
