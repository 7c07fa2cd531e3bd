/*
 * Applies the fetched metadata for one AudioItem to Audio270303: clears trackInfoTask and
 * trackInfoItem, stops the refresh animation, fills the trackInfo fields, refreshes the playlist
 * view and opens dialog 2.
 */
package com.syrefen.burung.merpati.dara;

    final class Audio270303_TrackInfoCallback implements MetadataCallback {
			
    	final Audio270303 audio;
		final AudioItem item;
		Audio270303_TrackInfoCallback(Audio270303 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}
    	@Override
    	public final void onMetadata(TrackMetadata md) {
			audio.removeDialog(3);
			audio.trackInfoTask = null;
			audio.trackInfoItem = null;
			audio.stopRefreshAnimation();
			audio.trackInfoTitle = item.title;
			// Null metadata empties artist, album and year, so stale values from an earlier track
			// are replaced.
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
			audio.refreshPlaylistView();
			audio.showingTrackInfo = true;
			audio.expandPlaylist();
	        audio.showDialog(2);
    	}
    }
