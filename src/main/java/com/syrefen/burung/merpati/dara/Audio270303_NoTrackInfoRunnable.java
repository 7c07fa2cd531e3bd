/*
 * Removes dialog 3 from the Audio270303 screen it holds, then shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.syrefen.burung.merpati.dara;

import android.widget.Toast;

final class Audio270303_NoTrackInfoRunnable implements Runnable {
				final Audio270303 audio;
				Audio270303_NoTrackInfoRunnable(Audio270303 audio) {
					this.audio = audio;
				}
    			@Override
    			public final void run() {
    				audio.removeDialog(3);
    				Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    			}
			}
