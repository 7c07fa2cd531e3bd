/*
 * Removes dialog 3 from the Audio270306 screen it holds, then shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.syrefen.burung.merpati.dara;

import android.widget.Toast;

final class Audio270306_NoTrackInfoRunnable implements Runnable {
    final Audio270306 owner;
    
    Audio270306_NoTrackInfoRunnable(final Audio270306 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        // Show the error message
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
