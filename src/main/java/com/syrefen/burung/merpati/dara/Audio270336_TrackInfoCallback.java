package com.syrefen.burung.merpati.dara;

/**
 * Closes dialog 3, fills the track info fields, then shows dialog 2.
 */
final class Audio270336_TrackInfoCallback implements MetadataCallback {
    final Audio270336 this$0;
    final AudioItem val$a;

    Audio270336_TrackInfoCallback(Audio270336 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$a = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMeta) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingTrackInfoItem = null;
        this.this$0.hideRefreshItem();
        this.this$0.trackInfoTitle = this.val$a.title;
        // With no metadata, the fields are cleared so values from an earlier track are not shown.
        if (trackMeta != null) {
            this.this$0.trackInfoArtist = trackMeta.artist;
            this.this$0.trackInfoAlbum = trackMeta.album;
            this.this$0.trackInfoYear = trackMeta.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always cleared, since this path never has a value for it.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.refreshList();
        this.this$0.showingTrackInfo = true;
        this.this$0.expandPlaylist();
        this.this$0.showDialog(2);
    }
}
