package com.syrefen.burung.merpati.dara;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Fetches track info in the background and delivers it on the main thread (onPostExecute), so
 * nothing is delivered once the task is cancelled.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackMetadata> {

	/** Artist, album and year of the retriever's data source; null when it has none of them. */
	static TrackMetadata readTags(MediaMetadataRetriever retriever) {
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		if (artist == null && album == null && year == null) {
			return null;
		}
		TrackMetadata metadata = new TrackMetadata();
		metadata.artist = artist != null ? artist : "";
		metadata.album = album != null ? album : "";
		metadata.year = year != null ? year : "";
		return metadata;
	}
}
