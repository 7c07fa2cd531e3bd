/*
 * Routes the result of one AudioItem's metadata load to Audio270346; loaded metadata goes to
 * showTrackInfo.
 */
package com.syrefen.burung.merpati.dara;

final class Audio270346_StatusPageListener implements MetadataFetchTask.LoadListener {
	final Audio270346 audio;

	final AudioItem item;

	Audio270346_StatusPageListener(final Audio270346 packet, final AudioItem audioItem) {
		this.audio = packet;
		this.item = audioItem;
	}

	@Override
	public final void onLoaded(final TrackMetadata metadata) {
		this.audio.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(final String errorData, final int errorCode) {
		// Only -1 and -3 keep errorData in lastBadHtml; other codes are ignored.
		switch (errorCode) {
			case -3:
			case -1:
				this.audio.lastBadHtml = errorData;
				break;
		}
	}

}
