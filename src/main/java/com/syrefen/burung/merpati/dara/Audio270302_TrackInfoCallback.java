/*
 * Handles the metadata for one AudioItem: clears Audio270302's pending task and item, stops the
 * refresh animation, fills the trackInfo fields, then opens dialog 2.
 */
package com.syrefen.burung.merpati.dara;

    final class Audio270302_TrackInfoCallback implements MetadataCallback {
			
    	final Audio270302 audio;
		final AudioItem item;
		Audio270302_TrackInfoCallback(Audio270302 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}
    	@Override
    	public final void onMetadata(TrackMetadata md) {
			audio.removeDialog(3);
			audio.trackInfoTask = null;
			audio.pendingTrackInfoItem = null;
			audio.stopRefreshAnimation();
			audio.trackInfoTitle = item.title;
			// With null metadata, artist, album and year become empty so no earlier track's values
			// stay; shoutcast is emptied either way.
			if (md != null) {
				audio.trackInfoArtist = md.artist;
				audio.trackInfoAlbum = md.album;
				audio.trackInfoYear = md.year;
			} else {
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
			}
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.updateListAdapter();
			audio.showingTrackInfo = true;
			audio.expandPlaylist();
	        audio.showDialog(2);
    	}
    }
