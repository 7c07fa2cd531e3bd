/*
 * Removes dialog 3 from the Audio270330 screen it holds, then shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.syrefen.burung.merpati.dara;

import android.widget.Toast;

final class Audio270330_NoTrackInfoRunnable implements Runnable {
    final Audio270330 activity;

    Audio270330_NoTrackInfoRunnable(Audio270330 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
