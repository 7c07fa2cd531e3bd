/*
 * Removes dialog 3 from the Audio270348 owner and shows the unable_to_get_track_info string in a
 * long toast, changing no track-info field.
 */
package com.syrefen.burung.merpati.dara;

import android.widget.Toast;

final class Audio270348_NoTrackInfoRunnable implements Runnable {
  final Audio270348 owner;

  Audio270348_NoTrackInfoRunnable(Audio270348 owner) {
      this.owner = owner;
  }
  
  @Override
  public final void run() {
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
