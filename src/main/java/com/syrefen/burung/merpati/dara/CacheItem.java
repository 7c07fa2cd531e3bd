package com.syrefen.burung.merpati.dara;

import android.os.Parcel;
import android.os.Parcelable;

/** What the audio cache knows of one uri. */
public class CacheItem implements Parcelable {

	/**
	 * NONE to ERROR are AudioCacheService's download states; PLAYING, STREAMING, STOPPED and
	 * PAUSED are set by the activities' cache-sync tasks.
	 */
	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	/** The file is downloaded and kept. */
	public boolean saved;
	public CacheState status = CacheState.NONE;
	/** "" = none. */
	public String filePath = "";
	/** Download progress, or the stored position the "reset" menu clears to 0. */
	public int progress;

	public CacheItem() {
	}

	/** Returned when the cache is gone or holds no such uri. */
	public static CacheItem empty() {
		return new CacheItem();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(saved ? 1 : 0);
		dest.writeString(status.name());
		dest.writeString(filePath);
		dest.writeInt(progress);
	}

	public static final Parcelable.Creator<CacheItem> CREATOR = new Parcelable.Creator<CacheItem>() {
		@Override
		public CacheItem createFromParcel(Parcel in) {
			CacheItem item = new CacheItem();
			item.saved = in.readInt() != 0;
			item.status = CacheState.valueOf(in.readString());
			item.filePath = in.readString();
			item.progress = in.readInt();
			return item;
		}

		@Override
		public CacheItem[] newArray(int size) {
			return new CacheItem[size];
		}
	};
}
