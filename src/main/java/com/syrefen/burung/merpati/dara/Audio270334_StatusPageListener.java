/*
 * Forwards one AudioItem's MetadataFetchTask outcome to Audio270334: loaded metadata goes to
 * showTrackInfo, and error text to lastBadHtml.
 */
package com.syrefen.burung.merpati.dara;

final class Audio270334_StatusPageListener implements MetadataFetchTask.LoadListener {
	final Audio270334 activity;
	final AudioItem item;

	Audio270334_StatusPageListener(Audio270334 audio, AudioItem item) {
		this.activity = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata track) {
		this.activity.showTrackInfo(this.item, track);
	}

	@Override
	public final void onError(String html, int code) {
		switch (code) {
		case -3:
		case -1:
			this.activity.lastBadHtml = html;
			return;
		// -2 and any other code fall through to the end and change nothing.
		case -2:
		default:
		}
	}
}
