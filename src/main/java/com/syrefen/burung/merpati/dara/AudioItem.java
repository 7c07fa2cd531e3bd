package com.syrefen.burung.merpati.dara;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/** One track of a playlist: a bundled asset, a remote file, a live stream or a remote playlist. */
public class AudioItem implements Parcelable {

	/** The type codes of R.array.Audio2703NN_track_types are the lower-case names. */
	public enum TrackType {
		ASSET, FILE, STREAM, PLAYLIST;

		/** A SHOUTcast/Icecast live stream. */
		public boolean isLive() {
			return this == STREAM;
		}

		public static TrackType fromCode(String code) {
			for (TrackType type : values()) {
				if (type.name().toLowerCase(Locale.US).equals(code)) {
					return type;
				}
			}
			throw new IllegalArgumentException("Unknown track type: " + code);
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

	/** Asset file name (relative to assets/<Playlist.folder>/), remote file URL or stream URL. */
	public String url;
	public String title;
	public String artist = "";
	public String album = "";
	public String year = "";
	public String description;
	public TrackType type;

	public AudioItem(String url, String title, String description, TrackType type) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	/** The url is a web address, so share text may append it. */
	public boolean isRemote() {
		return type != TrackType.ASSET;
	}

	/** A remote, non-live file the audio cache may download. */
	public boolean isDownloadable() {
		return type == TrackType.FILE;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** Same track: equal url and type. Nothing matches empty() except itself. */
	public boolean matches(AudioItem other) {
		return this == other || other != null && this != EMPTY && other != EMPTY
				&& url.equals(other.url) && type == other.type;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.matches(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url);
		dest.writeString(title);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(description);
		dest.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String url = in.readString();
			String title = in.readString();
			String artist = in.readString();
			String album = in.readString();
			String year = in.readString();
			AudioItem item = new AudioItem(url, title, in.readString(), TrackType.valueOf(in.readString()));
			item.artist = artist;
			item.album = album;
			item.year = year;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
