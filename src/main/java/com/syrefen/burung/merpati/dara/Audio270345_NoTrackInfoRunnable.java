/*
 * Reports a failed track-info lookup on Audio270345 by closing dialog 3 and showing the
 * unable_to_get_track_info message as a long toast. The track-info fields stay as they were.
 */
package com.syrefen.burung.merpati.dara;

import android.widget.Toast;

final class Audio270345_NoTrackInfoRunnable implements Runnable {

    final Audio270345 activity;

    Audio270345_NoTrackInfoRunnable(Audio270345 audio270345) {
        activity = audio270345;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first. A duration of 1 is Toast.LENGTH_LONG.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
