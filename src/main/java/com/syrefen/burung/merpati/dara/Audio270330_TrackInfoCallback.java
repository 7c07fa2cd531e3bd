/*
 * Turns a metadata fetch result for one AudioItem into the track-info dialog on Audio270330. It
 * closes dialog 3 and drops the pending task state, takes title and description from the item and
 * artist, album and year from the metadata, rebuilds the track list and opens dialog 2.
 */
package com.syrefen.burung.merpati.dara;

/**
 * Fills the track-info fields from the metadata, then replaces dialog 3 with dialog 2.
 */
final class Audio270330_TrackInfoCallback implements MetadataCallback {
    final Audio270330 activity;
    final AudioItem item;

    Audio270330_TrackInfoCallback(Audio270330 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.activity.removeDialog(3);
        // The task and the pending item are both cleared first, so after this call the activity no
        // longer refers to this request or its item.
        this.activity.trackInfoTask = null;
        this.activity.pendingTrackInfoItem = null;
        this.activity.stopRefreshAnimation();
        this.activity.trackInfoTitle = this.item.title;
        if (metadata != null) {
            this.activity.trackInfoArtist
                    = metadata.artist;
            this.activity.trackInfoAlbum
                    = metadata.album;
            this.activity.trackInfoYear
                    = metadata.year;
        } else {
            this.activity.trackInfoArtist
                    = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription
                = this.item.description;
        this.activity.setupTrackList();
        this.activity.showingTrackInfo = true;
        this.activity.expandPlaylist();
        this.activity.showDialog(2);
    }
}
