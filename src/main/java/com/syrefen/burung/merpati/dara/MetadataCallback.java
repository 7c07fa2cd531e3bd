package com.syrefen.burung.merpati.dara;

/** Receives a file's tags once, on the main thread. */
public interface MetadataCallback {
	/** @param metadata artist, album and year; null when no tags could be read */
	void onMetadata(TrackMetadata metadata);
}
