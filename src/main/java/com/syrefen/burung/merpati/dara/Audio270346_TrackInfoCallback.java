/*
 * Writes one AudioItem's title and description, plus the metadata's artist, album and year, into
 * the Audio270346 track-info fields. It then refreshes and expands the playlist and shows dialog 2
 * after removing dialog 3.
 */
package com.syrefen.burung.merpati.dara;

final class Audio270346_TrackInfoCallback implements MetadataCallback {
	final Audio270346 audio;

	final AudioItem item;

	Audio270346_TrackInfoCallback(final Audio270346 packet, final AudioItem audioItem) {
		this.audio = packet;
		this.item = audioItem;
	}

	@Override
	public final void onMetadata(final TrackMetadata trackMetadata) {
		this.audio.removeDialog(3);
		// Both request references are nulled and the refresh item is hidden before any field is
		// written.
		this.audio.trackInfoTask = null;
		this.audio.pendingTrackInfoItem = null;
		this.audio.hideRefreshItem();
		this.audio.trackInfoTitle = this.item.title;
		if (trackMetadata != null) {
			this.audio.trackInfoArtist = trackMetadata.artist;
			this.audio.trackInfoAlbum = trackMetadata.album;
			this.audio.trackInfoYear = trackMetadata.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.refreshPlaylistView();
		this.audio.showingTrackInfo = true;
		this.audio.expandPlaylist();
		this.audio.showDialog(2);
	}

}
