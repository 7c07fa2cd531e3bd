package com.syrefen.burung.merpati.dara;

import android.widget.Toast;

final class Audio270334_NoTrackInfoRunnable implements Runnable {
	final Audio270334 this$0;

	Audio270334_NoTrackInfoRunnable(Audio270334 audio) {
		this.this$0 = audio;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a toast in place of dialog 2.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
