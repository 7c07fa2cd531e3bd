package com.syrefen.burung.merpati.dara;

final class Audio270345_AssetOpenFailedRunnable implements Runnable {

	final Audio270345 this$0;
    final AudioItem val$item;

	Audio270345_AssetOpenFailedRunnable(Audio270345 audio270345, AudioItem audioitem) {
		this$0 = audio270345;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		// This is the same display as with metadata, but artist, album and year are blank. Here
		// expandPlaylist runs before the fields are set.
		this$0.removeDialog(3);
		this$0.stopRefreshAnimation();
		this$0.expandPlaylist();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.setupTrackList();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
