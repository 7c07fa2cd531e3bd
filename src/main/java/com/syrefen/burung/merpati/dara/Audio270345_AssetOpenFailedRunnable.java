package com.syrefen.burung.merpati.dara;

final class Audio270345_AssetOpenFailedRunnable implements Runnable {

	final Audio270345 activity;
    final AudioItem item;

	Audio270345_AssetOpenFailedRunnable(Audio270345 audio270345, AudioItem audioitem) {
		activity = audio270345;
		item = audioitem;
	}

	@Override
	public final void run() {
		// This is the same display as with metadata, but artist, album and year are blank. Here
		// expandPlaylist runs before the fields are set.
		activity.removeDialog(3);
		activity.stopRefreshAnimation();
		activity.expandPlaylist();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.setupTrackList();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
