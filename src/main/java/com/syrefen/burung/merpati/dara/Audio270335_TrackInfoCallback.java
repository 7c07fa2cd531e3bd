package com.syrefen.burung.merpati.dara;

final class Audio270335_TrackInfoCallback
        implements MetadataCallback {
    final Audio270335 this$0;
    final AudioItem val$item;

    Audio270335_TrackInfoCallback(Audio270335 this$0, AudioItem paramAudioItem) {
        this.this$0 = this$0;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata paramTrackMetadata) {
        // Dialog 3 is closed before dialog 2 opens.
        this.this$0.removeDialog(3);
        this.this$0.getTrackInfoTask = null;
        this.this$0.gettingTrackInfoItem = null;
        this.this$0.stopRefreshAnimation();
        this.this$0.trackInfoTitle = this.val$item.title;
        // When the metadata is null, artist, album and year become empty strings rather than null.
        if (paramTrackMetadata != null) {
            this.this$0.trackInfoArtist = paramTrackMetadata.artist;
            this.this$0.trackInfoAlbum = paramTrackMetadata.album;
            this.this$0.trackInfoYear = paramTrackMetadata.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshPlaylistView();
        // The flag is set before showDialog(2) is called.
        this.this$0.showingTrackInfo = true;
        this.this$0.expandPlaylist();
        this.this$0.showDialog(2);
    }
}
