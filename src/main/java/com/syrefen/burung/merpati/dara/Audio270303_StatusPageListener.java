/*
 * Passes a MetadataFetchTask outcome for one AudioItem to its Audio270303: loaded metadata goes to
 * showTrackInfo, and error text to lastBadHtml.
 */
package com.syrefen.burung.merpati.dara;

final class Audio270303_StatusPageListener implements MetadataFetchTask.LoadListener {
			final Audio270303 audio;
			final AudioItem item;
			Audio270303_StatusPageListener(Audio270303 audio, AudioItem item) {
				this.audio = audio;
				this.item = item;
			}
			@Override
			public final void onLoaded(TrackMetadata metadata) {
				audio.showTrackInfo(item, metadata);
			}
			@Override
			public final void onError(String html, int code) {
				// only these error codes keep the returned text
				switch(code) {
				// Only -3 and -1 store the text; other codes leave lastBadHtml unchanged.
				case -3:
				case -1:
					audio.lastBadHtml = html;
					break;
				}
			}
		}
