package com.syrefen.burung.merpati.dara;

/**
 * Track info: the stream server's status for a live stream, the tags for a file.
 */
public class TrackMetadata {
	private static final TrackMetadata EMPTY = new TrackMetadata();

	/** Not 0 when the stream is online. */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	/** kbit/s */
	public int bitrate;

	public String artist = "";
	public String album = "";
	public String year = "";

	String songTitle = "";

	/** Current song of a live stream, "" if none. */
	public String getSongTitle() {
		return songTitle;
	}

	/** The one shared "nothing known" instance: compare it with ==. */
	public static TrackMetadata empty() {
		return EMPTY;
	}
}
