/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast; no track-info
 * field changes.
 */
package com.syrefen.burung.merpati.dara;

import android.widget.Toast;

final class Audio270347_NoTrackInfoRunnable
	implements Runnable
{
	final Audio270347 activity;

	Audio270347_NoTrackInfoRunnable(Audio270347 audio270347)
	{
		activity = audio270347;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
