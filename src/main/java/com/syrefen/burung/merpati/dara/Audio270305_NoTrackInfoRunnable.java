/*
 * Failure path that closes dialog 3 and shows a long toast. Every track info field and
 * showingTrackInfo stay as they were.
 */
package com.syrefen.burung.merpati.dara;

import android.widget.Toast;

final class Audio270305_NoTrackInfoRunnable
  implements Runnable
{
  private final Audio270305 activity;

  Audio270305_NoTrackInfoRunnable(Audio270305 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is removed before the failure toast is shown.
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
