package com.syrefen.burung.merpati.dara;

/** The interstitial session: active while an ad is up, ended by InterstitialHelperBase. */
public final class InterstitialSession {
	static boolean active;

	private InterstitialSession() {
	}

	/** Ends the current interstitial session. */
	public static void end() {
		active = false;
	}
}
