package com.syrefen.burung.merpati.dara;

/** The app has no settings screen: the cache settings are fixed. */
public final class CacheSettings {
	private CacheSettings() {
	}

	/** Cached files are kept between runs. */
	public static boolean isCacheEnabled() {
		return true;
	}

	/** Queued items are not downloaded again by themselves. */
	public static boolean isAutoDownloadEnabled() {
		return false;
	}
}
