package com.syrefen.burung.merpati.dara;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the AUDIO_CACHE map as JSON to the app's private file FILENAME, which AudioCacheLoader
 * reads back, and reports it with the AudioCacheSaver.broadcast.SAVED/CANCELLED/ERROR broadcasts.
 */
public class AudioCacheSaver extends IntentService {

	private static final String EXTRA = "com.syrefen.burung.merpati.dara.extra.";

	/** Set when the service is stopped; a save then running writes nothing. */
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra(EXTRA + "FILENAME");
		final AudioCacheMap cache = intent.getParcelableExtra(EXTRA + "AUDIO_CACHE");
		String result = "ERROR";
		try {
			final JSONObject items = new JSONObject();
			synchronized (cache) {
				for (Map.Entry<String, CacheItem> entry : cache.items.entrySet()) {
					final CacheItem item = entry.getValue();
					items.put(entry.getKey(), new JSONObject().put("saved", item.saved).put("status", item.status.name())
							.put("filePath", item.filePath).put("progress", item.progress));
				}
			}
			if (cancelled) {
				result = "CANCELLED";
			} else {
				final OutputStream out = openFileOutput(fileName, MODE_PRIVATE);
				try {
					out.write(items.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				result = "SAVED";
			}
		} catch (IOException | JSONException e) {
			// reported as ERROR
		}
		final Intent reply = new Intent("com.syrefen.burung.merpati.dara.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA + "FILENAME", fileName);
		sendBroadcast(reply);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
