package com.syrefen.burung.merpati.dara;

import android.widget.Toast;

/**
 * Removes the owner's dialog 3 and then shows a long toast; no track info field is changed.
 */
final class Audio270355_NoTrackInfoRunnable implements Runnable {
  final Audio270355 outer;

  Audio270355_NoTrackInfoRunnable(Audio270355 activity) {
    this.outer = activity;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
        .show();
  }
}
