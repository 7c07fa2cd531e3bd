/*
 * Closes dialog 3 and shows a long failure toast. No track info field or showingTrackInfo changes.
 */
package com.syrefen.burung.merpati.dara;

import android.widget.Toast;

final class Audio270326_NoTrackInfoRunnable implements Runnable {
	final Audio270326 audio;

	Audio270326_NoTrackInfoRunnable(Audio270326 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
