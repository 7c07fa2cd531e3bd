/*
 * Shows the Audio270337 track-info dialog using only the AudioItem's title and description. It
 * closes dialog 3, hides the refresh spinner, expands the playlist, blanks the other fields,
 * refreshes the playlist list and opens dialog 2.
 */
package com.syrefen.burung.merpati.dara;

final class Audio270337_AssetOpenFailedRunnable implements Runnable {
	Audio270337 activity;
	final AudioItem item;
	Audio270337_AssetOpenFailedRunnable(Audio270337 activity, AudioItem item) {
	  this.activity = activity;
	  this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
        activity.hideRefreshSpinner();
        activity.expandPlaylist();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshPlaylistList();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
