package com.syrefen.burung.merpati.dara;

/**
 * Fills the track-info fields from the metadata, then replaces dialog 3 with dialog 2.
 */
final class Audio270330_TrackInfoCallback implements MetadataCallback {
    final Audio270330 this$0;
    final AudioItem val$item;

    Audio270330_TrackInfoCallback(Audio270330 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingTrackInfoItem = null;
        this.this$0.stopRefreshAnimation();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (metadata != null) {
            this.this$0.trackInfoArtist
                    = metadata.artist;
            this.this$0.trackInfoAlbum
                    = metadata.album;
            this.this$0.trackInfoYear
                    = metadata.year;
        } else {
            this.this$0.trackInfoArtist
                    = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription
                = this.val$item.description;
        this.this$0.setupTrackList();
        this.this$0.showingTrackInfo = true;
        this.this$0.expandPlaylist();
        this.this$0.showDialog(2);
    }
}
