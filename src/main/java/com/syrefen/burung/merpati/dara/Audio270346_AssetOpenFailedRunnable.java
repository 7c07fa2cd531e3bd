/*
 * Shows the track-info dialog for one AudioItem without any metadata. Dialog 3 is removed and the
 * refresh item hidden, then dialog 2 is shown with only the title and description filled and the
 * other fields emptied.
 */
package com.syrefen.burung.merpati.dara;

final class Audio270346_AssetOpenFailedRunnable implements Runnable {
	final Audio270346 audio;

	final AudioItem item;

	Audio270346_AssetOpenFailedRunnable(final Audio270346 packet, final AudioItem audioItem) {
		this.audio = packet;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.hideRefreshItem();
		this.audio.expandPlaylist();
		// The fields are set after expandPlaylist here, unlike the metadata callback, which sets them
		// before it.
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.refreshPlaylistView();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}

}
