/*
 * Builds the track info from the item alone and replaces dialog 3 with dialog 2. The fields end
 * the same as after a null result in Audio270302_TrackInfoCallback.
 */
package com.syrefen.burung.merpati.dara;

    final class Audio270302_AssetOpenFailedRunnable implements Runnable {
				final Audio270302 audio;
				final AudioItem item;
				Audio270302_AssetOpenFailedRunnable(Audio270302 audio, AudioItem item) {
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
    				audio.updateListAdapter();
    				audio.showingTrackInfo = true;
    				audio.showDialog(2);
    			}
			}
