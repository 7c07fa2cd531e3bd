package com.syrefen.burung.merpati.dara;

/** States of an interstitial helper, compared with InterstitialHelperBase.getState(). */
public final class HelperState {
	public static final int DISMISSED = 0;
	public static final int DONE = 1;
	public static final int END = 2;
	public static final int FAILED = 3;

	private HelperState() {
	}
}
