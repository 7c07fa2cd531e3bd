package com.syrefen.burung.merpati.dara;

final class Audio270334_TrackInfoCallback implements MetadataCallback {
	final Audio270334 this$0;
	final AudioItem val$a;

	Audio270334_TrackInfoCallback(Audio270334 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$a = item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		// Dialog 3 is closed before dialog 2 is shown.
		this.this$0.removeDialog(3);
		this.this$0.infoTask = null;
		this.this$0.pendingInfoItem = null;
		this.this$0.stopRefreshAnimation();
		this.this$0.trackInfoTitle = this.val$a.title;
		if (trackMetadata != null) {
			this.this$0.trackInfoArtist = trackMetadata.artist;
			this.this$0.trackInfoAlbum = trackMetadata.album;
			this.this$0.trackInfoYear = trackMetadata.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}

		// The shoutcast field is always cleared.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$a.description;
		this.this$0.setupList();
		this.this$0.showingTrackInfo = true;
		this.this$0.setupList();
		this.this$0.showDialog(2);
	}
}
