package com.syrefen.burung.merpati.dara;

/**
 * The cached items by uri. Setters on an unknown uri create the item; getters answer neutral
 * values for it ("", false, NONE or an empty item).
 */
public interface AudioCacheStore {

	/** Told of each change of an item's status. */
	public interface CacheListener {
		void onStatusChanged(String uri, CacheItem.CacheState status);
	}

	CacheItem getItem(String uri);

	/** The directory the downloaded files go to. */
	String getCachePath();

	void setListener(CacheListener listener);

	void setProgress(String uri, int progress);

	void setItemState(String uri, int progress, CacheItem.CacheState status);

	void setStatus(String uri, CacheItem.CacheState status);

	void setFilePath(String uri, String path);

	void setSaved(String uri, boolean saved);

	boolean hasItem(String uri);

	boolean isSaved(String uri);

	CacheItem.CacheState getStatus(String uri);

	String getFilePath(String uri);

	/** The name part of the item's file path. */
	String getFileName(String uri);

	/** A new file path inside getCachePath() for the uri. */
	String createFileName(String uri);
}
