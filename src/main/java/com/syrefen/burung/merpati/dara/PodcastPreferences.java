package com.syrefen.burung.merpati.dara;

import android.content.Context;

/** The app has no settings screen: the player type is fixed. */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
