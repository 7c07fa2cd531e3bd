/*
 * Removes dialog 3 from the Audio270304 screen it holds, then shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.syrefen.burung.merpati.dara;

import android.widget.Toast;

final class Audio270304_NoTrackInfoRunnable
  implements Runnable
{
  final Audio270304 activity;

  Audio270304_NoTrackInfoRunnable(Audio270304 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
