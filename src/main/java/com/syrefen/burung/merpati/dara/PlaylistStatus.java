package com.syrefen.burung.merpati.dara;

/** Status of a playlist manager; stored by name() in the manager's preferences. */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED, ERROR_EXPANDING,
	CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
