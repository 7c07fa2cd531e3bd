/*
 * Handles a metadata result for one track. It closes dialog 3, clears the pending task and item,
 * fills the track info fields and opens dialog 2.
 */
package com.syrefen.burung.merpati.dara;

final class Audio270326_TrackInfoCallback implements MetadataCallback {
	final AudioItem track;
	final Audio270326 audio;

	Audio270326_TrackInfoCallback(Audio270326 audio, AudioItem track) {
		this.audio = audio;
		this.track = track;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		this.audio.removeDialog(3);
		this.audio.trackInfoTask = null;
		this.audio.pendingTrackInfoItem = null;
		this.audio.stopRefreshSpinner();
		this.audio.trackInfoTitle = this.track.title;
		if (metadata != null) {
			this.audio.trackInfoArtist = metadata.artist;
			this.audio.trackInfoAlbum = metadata.album;
			this.audio.trackInfoYear = metadata.year;
		} else {
			// A null result blanks these so values from an earlier track do not show in dialog 2.
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}

		// This is blank whether or not metadata arrived.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.track.description;
		this.audio.refreshList();
		this.audio.showingTrackInfo = true;
		this.audio.expandPlaylist();
		this.audio.showDialog(2);
	}
}
