/*
 * Shows Audio270334 track info for one AudioItem without fetched metadata: title and description
 * come from the item, every other field is empty, then dialog 2 opens.
 */
package com.syrefen.burung.merpati.dara;

final class Audio270334_AssetOpenFailedRunnable implements Runnable {
	final Audio270334 activity;
	final AudioItem item;

	Audio270334_AssetOpenFailedRunnable(Audio270334 audio, AudioItem item) {
		this.activity = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.stopRefreshAnimation();
		this.activity.setupList();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// setupList runs again here, after the fields are set; its first call comes before them.
		this.activity.setupList();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
