package com.syrefen.burung.merpati.dara;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A list of tracks with a current index, handed over by reference and saved as JSON by PlaylistLoader. */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaylistSource { AUTOMATIC }

	public enum PlaylistAdvanceReason { MANUAL }

	private static final String TYPE_PLAYLIST = "playlist";

	/** Key, e.g. "Audio270302/playlist_753552_672437_270302". */
	public String id;
	public String name;
	public String description, author, version, category;
	/** Asset sub-folder: the part of the id before the first '/'. */
	public String folder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	private int currentIndex = -1;
	/** Item indices in play order while shuffling, and the current item's place in it. */
	private List<Integer> order;
	private int orderPosition;

	/** True when some type code is "playlist": the PlaylistManager must load and expand the list. */
	public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesArrayId);
		String[] files = resources.getStringArray(filesArrayId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (TYPE_PLAYLIST.equals(types[i])) {
				return true;
			}
		}
		return false;
	}

	/** Called right before an activity compares its list with the service's; nothing to do. */
	public static void prepare() {
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** -1 = none. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).matches(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUrl(String url) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).url.equals(url)) {
				return i;
			}
		}
		return -1;
	}

	/** Same logical playlist: equal id and size. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && (id == null ? other.id == null : id.equals(other.id)) && size() == other.size();
	}

	/** Same object. */
	public boolean isEqualTo(Object other) {
		return this == other;
	}

	/** Same items in the same order. */
	public boolean hasSameOrder(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).matches(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * New random play order: the items keep their places (rows address them by index), the
	 * current item comes first and each other item once after it.
	 */
	public void shuffle() {
		order = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex) {
				order.add(i);
			}
		}
		Collections.shuffle(order);
		if (isValidIndex(currentIndex)) {
			order.add(0, currentIndex);
		}
		orderPosition = order.indexOf(currentIndex);
	}

	/** Place of the current item in the play order: list order, or the shuffled one in SHUFFLE mode. */
	private int playPosition() {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return currentIndex;
		}
		// A track chosen outside the order (a tap, a list that arrives) starts a new one
		if (order == null || order.indexOf(currentIndex) != orderPosition) {
			shuffle();
		}
		return orderPosition;
	}

	private void playAt(int position) {
		orderPosition = position;
		currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
	}

	/** Moves back one item in the play order, wrapping to the last only when repeating all tracks. */
	public void previous() {
		int position = playPosition();
		if (position > 0) {
			playAt(position - 1);
		} else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
			playAt(items.size() - 1);
		}
	}

	/** Moves on one item in the play order, wrapping to the first only when repeating all tracks. */
	public void advance(PlaylistAdvanceReason reason) {
		int position = playPosition();
		if (position < items.size() - 1) {
			playAt(position + 1);
		} else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
			playAt(0);
		}
	}

	/** Builds a Playlist from the resource arrays (activity) or by expanding remote playlists (manager). */
	public static class PlaylistExpander {
		public String playlistId;
		private String name;
		public PlaylistSource source;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		/** The activity's class name. */
		public String className;
		public String description, author, version, category;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean cancelled;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String name) {
			this.playlistId = id;
			this.name = name;
		}

		/** Adds one item per entry of the four parallel arrays, without network. */
		public PlaylistExpander fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesId);
			String[] titles = resources.getStringArray(titlesId);
			String[] descriptions = resources.getStringArray(descriptionsId);
			String[] types = resources.getStringArray(typesId);
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromCode(types[i])));
			}
			return this;
		}

		/**
		 * Adds the items, replacing each "playlist" entry (an M3U file fetched over HTTP) by its
		 * tracks; an entry that cannot be fetched is skipped. Blocking; stops on cancel().
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			started = true;
			running = true;
			try {
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.TrackType type = AudioItem.TrackType.fromCode(types[i]);
					if (type != AudioItem.TrackType.PLAYLIST) {
						items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
						continue;
					}
					try {
						items.addAll(fetchM3u(files[i], descriptions[i]));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} finally {
				running = false;
			}
			return this;
		}

		/** #EXTINF gives a track's title; a length of -1 (or none) marks a live stream. */
		private List<AudioItem> fetchM3u(String address, String description) throws IOException {
			List<AudioItem> tracks = new ArrayList<AudioItem>();
			URL base = new URL(address);
			HttpURLConnection connection = (HttpURLConnection) base.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String title = null;
				boolean live = true;
				String line;
				while (!cancelled && (line = reader.readLine()) != null) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						String length = comma < 0 ? line.substring(8) : line.substring(8, comma);
						live = length.trim().startsWith("-");
						title = comma < 0 ? null : line.substring(comma + 1).trim();
					} else if (line.length() > 0 && !line.startsWith("#")) {
						String url = new URL(base, line).toString();
						AudioItem.TrackType type = live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE;
						tracks.add(new AudioItem(url, title != null ? title : "", description, type));
						title = null;
						live = true;
					}
				}
			} finally {
				connection.disconnect();
			}
			return tracks;
		}

		/** A new Playlist from the fields and items (may be empty). */
		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = playlistId;
			playlist.name = name;
			playlist.description = description;
			playlist.author = author;
			playlist.version = version;
			playlist.category = category;
			int slash = playlistId != null ? playlistId.indexOf('/') : -1;
			playlist.folder = slash >= 0 ? playlistId.substring(0, slash) : "";
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.items.addAll(items);
			playlist.currentIndex = items.isEmpty() ? -1 : 0;
			return playlist;
		}

		/** Created, expand not started. */
		public boolean isPending() {
			return !started && !cancelled;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public void cancel() {
			cancelled = true;
		}
	}

	/** Keeps a playlist as JSON in the app's private files, with its save time. */
	public static class PlaylistLoader {
		public enum FileState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

		/** Callers only write CANCELLED (a cancel request from the main thread). */
		public volatile FileState state = FileState.IDLE;
		/** Save time of the loaded file (ms). */
		public long timestamp;

		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the saved JSON; FileNotFoundException when absent. */
		public void load(Context context, String filename) throws IOException {
			state = FileState.READING;
			FileInputStream in = context.openFileInput(filename);
			String text;
			try {
				text = readAll(in);
			} finally {
				in.close();
			}
			if (state == FileState.CANCELLED) {
				return;
			}
			try {
				JSONObject json = new JSONObject(text);
				timestamp = json.getLong("timestamp");
				playlist = fromJson(json.getJSONObject("playlist"));
				finish(FileState.DONE);
			} catch (JSONException e) {
				e.printStackTrace();
				finish(FileState.FAILED);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				finish(FileState.FAILED);
			}
		}

		/** The playlist of the loaded data (null if none was loaded). */
		public Playlist read(Context context) throws IOException {
			return playlist;
		}

		/** Writes the playlist and the current time. */
		public void save(Context context, String filename) throws IOException {
			state = FileState.WRITING;
			String text;
			try {
				JSONObject json = new JSONObject();
				json.put("timestamp", System.currentTimeMillis());
				json.put("playlist", toJson(playlist));
				text = json.toString();
			} catch (JSONException e) {
				finish(FileState.FAILED);
				throw new IOException(e.getMessage());
			}
			FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(text.getBytes("UTF-8"));
			} finally {
				out.close();
			}
			finish(FileState.DONE);
		}

		public boolean isCancelled() {
			return state == FileState.CANCELLED;
		}

		public boolean isFailed() {
			return state == FileState.FAILED;
		}

		public boolean isReading() {
			return state == FileState.READING;
		}

		public boolean isWriting() {
			return state == FileState.WRITING;
		}

		/** A cancel that arrived meanwhile stays. */
		private void finish(FileState end) {
			if (state != FileState.CANCELLED) {
				state = end;
			}
		}

		static String readAll(InputStream in) throws IOException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, n);
			}
			return bytes.toString("UTF-8");
		}

		private static JSONObject toJson(Playlist p) throws JSONException {
			JSONObject json = new JSONObject();
			json.put("id", p.id).put("name", p.name).put("description", p.description).put("author", p.author)
					.put("version", p.version).put("category", p.category).put("folder", p.folder)
					.put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
					.put("playerState", p.playerState.name()).put("currentIndex", p.currentIndex);
			JSONArray array = new JSONArray();
			for (AudioItem item : p.items) {
				array.put(new JSONObject().put("url", item.url).put("title", item.title).put("artist", item.artist)
						.put("album", item.album).put("year", item.year).put("description", item.description)
						.put("type", item.type.name()));
			}
			return json.put("items", array);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist p = new Playlist();
			p.id = json.optString("id", null);
			p.name = json.optString("name", null);
			p.description = json.optString("description", null);
			p.author = json.optString("author", null);
			p.version = json.optString("version", null);
			p.category = json.optString("category", null);
			p.folder = json.optString("folder", null);
			p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			p.playerState = AudioService.PlayerState.valueOf(json.getString("playerState"));
			p.currentIndex = json.getInt("currentIndex");
			JSONArray array = json.getJSONArray("items");
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				AudioItem item = new AudioItem(o.getString("url"), o.optString("title"), o.optString("description"),
						AudioItem.TrackType.valueOf(o.getString("type")));
				item.artist = o.optString("artist");
				item.album = o.optString("album");
				item.year = o.optString("year");
				p.items.add(item);
			}
			return p;
		}
	}
}
