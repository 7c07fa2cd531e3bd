/*
 * Turns a metadata fetch result for one AudioItem into the Audio270334 track-info dialog. It
 * closes dialog 3 and drops infoTask and pendingInfoItem, then takes title and description from
 * the item and artist, album and year from the metadata, blanking them when it is null. Finally it
 * sets up the list and opens dialog 2.
 */
package com.syrefen.burung.merpati.dara;

final class Audio270334_TrackInfoCallback implements MetadataCallback {
	final Audio270334 activity;
	final AudioItem item;

	Audio270334_TrackInfoCallback(Audio270334 audio, AudioItem item) {
		this.activity = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		// Dialog 3 is closed before dialog 2 is shown.
		this.activity.removeDialog(3);
		this.activity.infoTask = null;
		this.activity.pendingInfoItem = null;
		this.activity.stopRefreshAnimation();
		this.activity.trackInfoTitle = this.item.title;
		if (trackMetadata != null) {
			this.activity.trackInfoArtist = trackMetadata.artist;
			this.activity.trackInfoAlbum = trackMetadata.album;
			this.activity.trackInfoYear = trackMetadata.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}

		// The shoutcast field is always cleared.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.setupList();
		this.activity.showingTrackInfo = true;
		this.activity.setupList();
		this.activity.showDialog(2);
	}
}
