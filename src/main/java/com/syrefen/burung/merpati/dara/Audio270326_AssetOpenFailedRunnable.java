/*
 * Fallback that stops the refresh spinner and replaces dialog 3 with dialog 2. Title and
 * description come from the track, and artist, album, year and shoutcast are blank, as after a
 * null result in Audio270326_TrackInfoCallback.
 */
package com.syrefen.burung.merpati.dara;

final class Audio270326_AssetOpenFailedRunnable implements Runnable {
	final AudioItem track;
	final Audio270326 audio;

	Audio270326_AssetOpenFailedRunnable(Audio270326 audio, AudioItem track) {
		this.audio = audio;
		this.track = track;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.stopRefreshSpinner();
		this.audio.expandPlaylist();
		this.audio.trackInfoTitle = this.track.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.track.description;
		this.audio.refreshList();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
