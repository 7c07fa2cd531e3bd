package com.syrefen.burung.merpati.dara;

final class Audio270345_TrackInfoCallback implements MetadataCallback {

	final Audio270345 this$0;
    final AudioItem val$item;

    Audio270345_TrackInfoCallback(Audio270345 audio270345, AudioItem audioitem) {
        this$0 = audio270345;
        val$item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackInfoItem = null;
        this$0.stopRefreshAnimation();
        this$0.trackInfoTitle = val$item.title;
        // With null metadata, artist, album and year become "" rather than null. The dialog still
        // shows, with the title and description only.
        if (metadata != null) {
            this$0.trackInfoArtist = metadata.artist;
            this$0.trackInfoAlbum = metadata.album;
            this$0.trackInfoYear = metadata.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // All trackInfo fields are set before setupTrackList and showDialog(2) run, so both see this
        // track's values.
        this$0.setupTrackList();
        this$0.showingTrackInfo = true;
        this$0.expandPlaylist();
        this$0.showDialog(2);
    }
}
