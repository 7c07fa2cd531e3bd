/*
 * Builds the track info from the item alone and replaces dialog 3 with dialog 2. The fields end
 * the same as after a null result in Audio270303_TrackInfoCallback.
 */
package com.syrefen.burung.merpati.dara;

    final class Audio270303_AssetOpenFailedRunnable implements Runnable {
				final Audio270303 audio;
				final AudioItem item;
				Audio270303_AssetOpenFailedRunnable(Audio270303 audio, AudioItem item) {
					this.audio = audio;
					this.item = item;
				}
    			@Override
    			public final void run() {
    				audio.removeDialog(3);
    				audio.stopRefreshAnimation();
    				audio.expandPlaylist();
    				audio.trackInfoTitle = item.title;
    				// These are blanked so values from an earlier track do not show.
    				audio.trackInfoArtist = "";
    				audio.trackInfoAlbum = "";
    				audio.trackInfoYear = "";
    				audio.trackInfoShoutcast = "";
    				audio.trackInfoDescription = item.description;
    				audio.refreshPlaylistView();
    				audio.showingTrackInfo = true;
    				audio.showDialog(2);
    			}
			}
