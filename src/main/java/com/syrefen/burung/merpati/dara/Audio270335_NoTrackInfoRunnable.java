package com.syrefen.burung.merpati.dara;

import android.widget.Toast;

final class Audio270335_NoTrackInfoRunnable
        implements Runnable {

    final Audio270335 this$0;

    Audio270335_NoTrackInfoRunnable(Audio270335 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
