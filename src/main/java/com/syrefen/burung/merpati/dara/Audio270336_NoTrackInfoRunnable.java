/*
 * Failure path for Audio270336: it closes dialog 3 and shows a long toast saying track info could
 * not be obtained, without touching any track-info field.
 */
package com.syrefen.burung.merpati.dara;

import android.widget.Toast;

final class Audio270336_NoTrackInfoRunnable implements Runnable {
    final Audio270336 activity;

    Audio270336_NoTrackInfoRunnable(Audio270336 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // A duration argument of 1 is Toast.LENGTH_LONG.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
