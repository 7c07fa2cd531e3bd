package com.syrefen.burung.merpati.dara;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote (not live) file. */
public class StreamMetadataTask extends TrackInfoTask<String> {
	private final MetadataCallback callback;

	public StreamMetadataTask(MetadataCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackMetadata doInBackground(String... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(params[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// Unreachable, or not a file the retriever can read
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		callback.onMetadata(metadata);
	}
}
