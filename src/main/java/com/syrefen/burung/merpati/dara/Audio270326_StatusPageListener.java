/*
 * Listener for one track. A load forwards that track and its metadata to showTrackInfo, while an
 * error can only set lastBadHtml.
 */
package com.syrefen.burung.merpati.dara;

final class Audio270326_StatusPageListener implements MetadataFetchTask.LoadListener {
	final AudioItem track;
	final Audio270326 audio;

	Audio270326_StatusPageListener(Audio270326 audio, AudioItem track) {
		this.audio = audio;
		this.track = track;
	}

	@Override
	public final void onLoaded(TrackMetadata metadata) {
		this.audio.showTrackInfo(this.track, metadata);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 keep the message; other codes are ignored.
		switch (code) {
		case -3:
		case -1:
			// Falls into the empty default, so nothing else runs.
			this.audio.lastBadHtml = message;
		default:
		}
	}
}
