/*
 * Failure path for Audio270346: it dismisses dialog 3 and shows the unable_to_get_track_info
 * message as a long toast, leaving every track-info field unchanged.
 */
package com.syrefen.burung.merpati.dara;

import android.widget.Toast;

final class Audio270346_NoTrackInfoRunnable implements Runnable {
	final Audio270346 audio;

	Audio270346_NoTrackInfoRunnable(final Audio270346 packet) {
		this.audio = packet;
	}

	@Override
	public final void run() {
		// Closes dialog 3 before showing the failure toast.
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}

}
