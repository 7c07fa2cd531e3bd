/*
 * Removes dialog 3 from the Audio270354 owner and shows the unable_to_get_track_info string as a
 * long toast; no other state changes.
 */
package com.syrefen.burung.merpati.dara;

import android.widget.Toast;

final class Audio270354_NoTrackInfoRunnable implements Runnable {
    final Audio270354 owner;

    Audio270354_NoTrackInfoRunnable(final Audio270354 owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
