/*
 * Failure path for Audio270337: it removes dialog 3 and shows a long toast saying track info could
 * not be obtained, and no field changes.
 */
package com.syrefen.burung.merpati.dara;

import android.widget.Toast;

final class Audio270337_NoTrackInfoRunnable implements Runnable {
	Audio270337 activity;
	Audio270337_NoTrackInfoRunnable(Audio270337 activity) {
	  this.activity = activity;
	}
	
	@Override
	public final void run() {
        activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
