package com.syrefen.burung.merpati.dara;

import android.widget.Toast;

final class Audio270336_NoTrackInfoRunnable implements Runnable {
    final Audio270336 this$0;

    Audio270336_NoTrackInfoRunnable(Audio270336 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        // A duration argument of 1 is Toast.LENGTH_LONG.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
