/*
 * Removes dialog 3 from the Audio270331 screen it holds, then shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.syrefen.burung.merpati.dara;

import android.widget.Toast;

final class Audio270331_NoTrackInfoRunnable
	implements Runnable
{

	final Audio270331 activity;

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio270331_NoTrackInfoRunnable(Audio270331 activity)
	{
		this.activity = activity;
	}
}
