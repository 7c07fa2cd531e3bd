package com.syrefen.burung.merpati.dara;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Reads the cache map that AudioCacheSaver wrote to the app's private file FILENAME (a missing
 * file gives an empty map) and reports it with the AudioCacheLoader.broadcast.LOADED/CANCELLED/ERROR
 * broadcasts; LOADED carries the map as AUDIO_CACHE.
 */
public class AudioCacheLoader extends IntentService {

	private static final String EXTRA = "com.syrefen.burung.merpati.dara.extra.";

	/** Set when the service is stopped; a load then running is not delivered. */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra(EXTRA + "FILENAME");
		final AudioCacheMap cache = new AudioCacheMap();
		String result = "ERROR";
		try {
			final String text;
			final InputStream in = openFileInput(fileName);
			try {
				text = Playlist.PlaylistLoader.readAll(in);
			} finally {
				in.close();
			}
			final JSONObject items = new JSONObject(text);
			for (Iterator<String> uris = items.keys(); uris.hasNext(); ) {
				final String uri = uris.next();
				final JSONObject json = items.getJSONObject(uri);
				final CacheItem item = new CacheItem();
				item.saved = json.getBoolean("saved");
				item.status = CacheItem.CacheState.valueOf(json.getString("status"));
				item.filePath = json.getString("filePath");
				item.progress = json.getInt("progress");
				cache.items.put(uri, item);
			}
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "LOADED";
		} catch (IOException | JSONException | IllegalArgumentException e) {
			// reported as ERROR
		}
		if (cancelled) {
			result = "CANCELLED";
		}
		final Intent reply = new Intent("com.syrefen.burung.merpati.dara.AudioCacheLoader.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA + "FILENAME", fileName);
		if ("LOADED".equals(result)) {
			reply.putExtra(EXTRA + "AUDIO_CACHE", cache);
		}
		sendBroadcast(reply);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
