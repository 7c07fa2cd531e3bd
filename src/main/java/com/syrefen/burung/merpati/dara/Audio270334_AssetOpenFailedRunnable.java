package com.syrefen.burung.merpati.dara;

final class Audio270334_AssetOpenFailedRunnable implements Runnable {
	final Audio270334 this$0;
	final AudioItem val$a;

	Audio270334_AssetOpenFailedRunnable(Audio270334 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$a = item;
	}

	@Override
	public final void run() {
		// Fallback with no metadata: sets the same fields as the metadata callback, all blank
		// except title and description.
		this.this$0.removeDialog(3);
		this.this$0.stopRefreshAnimation();
		// Here the list is set up before the views are refreshed.
		this.this$0.setupList();
		this.this$0.trackInfoTitle = this.val$a.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$a.description;
		this.this$0.setupList();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
