/*
 * Removes dialog 3 from the Audio270327 screen it holds, then shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.syrefen.burung.merpati.dara;

import android.widget.Toast;

final class Audio270327_NoTrackInfoRunnable implements Runnable {


	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
  
  
        final Audio270327 activity;
        
        Audio270327_NoTrackInfoRunnable(Audio270327 activity)
        {
            super();
            this.activity = activity;
        }


}
