/*
 * Failure path for Audio270335: it removes dialog 3 and shows a long toast saying track info could
 * not be obtained.
 */
package com.syrefen.burung.merpati.dara;

import android.widget.Toast;

final class Audio270335_NoTrackInfoRunnable
        implements Runnable {

    final Audio270335 activity;

    Audio270335_NoTrackInfoRunnable(Audio270335 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
