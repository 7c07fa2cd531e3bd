/*
 * Reads tags from a bundled file in a background step through MediaMetadataRetriever, then passes
 * the result to the callback in onPostExecute. A file the retriever cannot read gives null.
 */
package com.syrefen.burung.merpati.dara;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled (asset) file; closes the file descriptor. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
	private final MetadataCallback callback;

	public AssetInfoTask(MetadataCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
		// Only the first descriptor is used.
		AssetFileDescriptor afd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length limit reading to this asset's range within the descriptor's
			// file.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// Not a file the retriever can read
			return null;
		} finally {
			// Runs after both return paths, so the descriptor is closed even when reading fails.
			try {
				afd.close();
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
