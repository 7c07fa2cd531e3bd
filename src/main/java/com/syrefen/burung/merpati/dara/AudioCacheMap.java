/*
 * Holds one CacheItem per uri in a HashMap together with the cache directory path. Writes create a
 * record on first use, while reads of an unknown uri answer from CacheItem.empty() and add
 * nothing. The store methods lock on the instance, and the listener hears of a status only when it
 * differs from the stored one. Parcelling writes cachePath, a count and then key/item pairs, and
 * CREATOR reads them back in that order.
 */
package com.syrefen.burung.merpati.dara;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache in memory: uri to CacheItem, and the cache directory. The listener is not parcelled.
 * Synchronized: the activities' cache-sync tasks use it from their worker threads.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	/**
	 * This default is replaced by the parcelled path in createFromParcel.
	 */
	String cachePath = new File(Environment.getExternalStorageDirectory(),
			"Android/data/com.syrefen.burung.merpati.dara/cache/audio").getPath();
	private CacheListener listener;

	public AudioCacheMap() {
	}

	/**
	 * Not synchronized itself; every caller shown holds the instance lock.
	 */
	private CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	@Override
	public synchronized CacheItem getItem(String uri) {
		// Unknown uris are not added, so lookups never grow the map.
		return items.containsKey(uri) ? items.get(uri) : CacheItem.empty();
	}

	@Override
	public synchronized String getCachePath() {
		return cachePath;
	}

	@Override
	public synchronized void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized void setProgress(String uri, int progress) {
		item(uri).progress = progress;
	}

	@Override
	public synchronized void setItemState(String uri, int progress, CacheItem.CacheState status) {
		item(uri).progress = progress;
		// Progress is written first, so a listener that reads the item on the status change sees
		// the new progress. The nested synchronized call works because Java locks are reentrant.
		setStatus(uri, status);
	}

	@Override
	public synchronized void setStatus(String uri, CacheItem.CacheState status) {
		CacheItem item = item(uri);
		if (item.status != status) {
			item.status = status;
			if (listener != null) {
				// The listener runs while this map's lock is held.
				listener.onStatusChanged(uri, status);
			}
		}
	}

	@Override
	public synchronized void setFilePath(String uri, String path) {
		item(uri).filePath = path;
	}

	@Override
	public synchronized void setSaved(String uri, boolean saved) {
		item(uri).saved = saved;
	}

	@Override
	public synchronized boolean hasItem(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public synchronized boolean isSaved(String uri) {
		return getItem(uri).saved;
	}

	@Override
	public synchronized CacheItem.CacheState getStatus(String uri) {
		return getItem(uri).status;
	}

	@Override
	public synchronized String getFilePath(String uri) {
		return getItem(uri).filePath;
	}

	@Override
	public synchronized String getFileName(String uri) {
		return new File(getFilePath(uri)).getName();
	}

	/** The uri's hash keeps apart uris whose last path segments are alike. */
	@Override
	public synchronized String createFileName(String uri) {
		// Integer.toHexString prints a negative hash as unsigned hex, so the name never starts
		// with a minus sign.
		String name = Integer.toHexString(uri.hashCode());
		String segment = Uri.parse(uri).getLastPathSegment();
		if (segment != null) {
			// Characters other than word characters, dots and dashes become underscores, so a
			// segment "song 1.mp3" gives "<hash>_song_1.mp3". A uri without a path segment gets
			// the hash alone.
			name += "_" + segment.replaceAll("[^\\w.-]", "_");
		}
		return new File(cachePath, name).getPath();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel dest, int flags) {
		dest.writeString(cachePath);
		// The count precedes the pairs so CREATOR knows how many to read.
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			dest.writeString(entry.getKey());
			entry.getValue().writeToParcel(dest, flags);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			map.cachePath = in.readString();
			// A count of zero or less yields a map with no items.
			for (int count = in.readInt(); count > 0; count--) {
				map.items.put(in.readString(), CacheItem.CREATOR.createFromParcel(in));
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
