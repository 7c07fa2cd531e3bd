package com.syrefen.burung.merpati.dara;

import android.widget.Toast;

final class Audio270347_NoTrackInfoRunnable
	implements Runnable
{
	final Audio270347 this$0;

	Audio270347_NoTrackInfoRunnable(Audio270347 audio270347)
	{
		this$0 = audio270347;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed before the toast, so the user is not left facing a dialog that will
		// never finish.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
