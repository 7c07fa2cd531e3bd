/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a broadcast in the default category. A load or expand stores its
 * result in a static current playlist, which a later expand uses as its source and a save writes
 * out. Each status change is written to SharedPreferences, so the static isLoading, isSaving and
 * isExpanding checks can read it from any component. A cancel intent is handled in onStartCommand
 * on the main thread, which flags and cancels whichever loader or expander is active.
 */
package com.syrefen.burung.merpati.dara;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio270302_PlaylistManager extends IntentService {
	static final String TAG = "com.syrefen.burung.merpati.dara.Audio270302.PlaylistManager";
		
	static final String ACTION_CANCEL = "com.syrefen.burung.merpati.dara.Audio270302.PlaylistManager.action.CANCEL";
	static final String ACTION_LOAD = "com.syrefen.burung.merpati.dara.Audio270302.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.syrefen.burung.merpati.dara.Audio270302.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND = "com.syrefen.burung.merpati.dara.Audio270302.PlaylistManager.action.EXPAND";
	
	static final String BROADCAST_ACTION_ERROR = "com.syrefen.burung.merpati.dara.Audio270302.PlaylistManager.broadcast.ERROR";
	static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.syrefen.burung.merpati.dara.Audio270302.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.syrefen.burung.merpati.dara.Audio270302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.syrefen.burung.merpati.dara.Audio270302.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.syrefen.burung.merpati.dara.Audio270302.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	static final String PREFIX = "com.syrefen.burung.merpati.dara.PlaylistManager.";
	
	static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
	static final String EXTRA_STATUS = PREFIX + "extra.STATUS";
	// Expand playlist extras
	static final String EXTRA_FILES_RES_ID = PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * A load reads this extra with a default of 86400000 ms, which is one day.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = PREFIX + "extra.MAX_AGE_MILLISECS";

	 
	// state
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Being static, this value outlives a single service instance. Load and expand set it, and
	 * save and expand read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The loader and expander are kept in fields so onStartCommand and onDestroy can reach the job
	 * that is running.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a cancel intent; a load checks it after loading and an expand checks it before
	 * starting.
	 */
	private volatile boolean cancelRequested;
	
	public Audio270302_PlaylistManager() {
		// The IntentService uses this name for its worker thread.
		super("Audio270302_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null when the file is missing, stale, unreadable, or cancelled or failed right
	 * after open. A maxTimeDiffMilliSecs of 0 or less disables the age check. A modification time
	 * in the future counts as stale. Example: a one-day limit with a file modified 25 hours ago
	 * gives STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxTimeDiffMilliSecs) {
		Playlist p = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is captured before loading, so time spent loading does not add to the
				// file's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled, non-failed load sets no status here and leaves LOADING;
				// onHandleIntent then detects the cancellation and reports it.
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long timediff = now - playlistLoader.timestamp;
					if (maxTimeDiffMilliSecs > 0 && (timediff < 0 || timediff > maxTimeDiffMilliSecs)) {
						// file found but is older than maxTimeDiffMilliSecs
						setStatus(PlaylistStatus.STALE);
					} else {
						// file found and not stale
						p = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
	
	/**
	 * Reads the current playlist status, if it was previously
	 * persisted to SharedPreferences.
	 * @param c the current context, such as an Activity
	 * @return the persisted status, or UNKNOWN if none was persisted
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = c.getSharedPreferences(TAG, MODE_PRIVATE);
		// The stored string comes from setStatus via name(), so valueOf maps it back; a string
		// that is not a constant name would throw IllegalArgumentException.
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING with an
		// error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// A new loader that wraps the playlist replaces the field; while the status is SAVING,
			// onDestroy leaves it uncancelled.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(i);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Stores the status and persists it to SharedPreferences,
	 * so it can be read back with readStatus().
	 * @param status the new status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(TAG, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				// commit writes synchronously on the calling thread, before any broadcast that
				// follows.
				ed.commit();
			}
		}
	}
	
	/**
	 * @param filename the filename if loading or saving or null
	 * @param playlistId the playlist ID if expanding or expanded, or null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is copied into the error broadcast, so callers must call setStatus before
		// broadcastError.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(i);
	}
	
	/**
	 * These static methods check the current playlist status
	 * as persisted in SharedPreferences, see readStatus().
	 */
	static boolean isExpanding(ContextWrapper c) {
		return (readStatus(c) == PlaylistStatus.EXPANDING);		
	}
	
	static boolean isLoading(ContextWrapper c) {
		final PlaylistStatus s = readStatus(c);
		// EXPANDING counts as loading here, and also as saving in isSaving.
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);		
	}
	
	static boolean isSaving(ContextWrapper c) {
		final PlaylistStatus s = readStatus(c);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; otherwise an active read or write is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting())) {
				playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String intentAction = intent.getAction();
			if (ACTION_LOAD.equals(intentAction)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty or missing filename is rejected before any loader is created.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist p = loadPlaylist(filename, maxAgeMillis);
					// Any of the three cancellation signals turns the result into
					// CANCELLED_LOADING, even when a playlist was read.
					if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p != null) {
						if (p != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast so receivers can fetch
							// it with getCurrentPlaylist.
							setCurrentPlaylist(p);
							i.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(i);
						}
					} else {
						// This branch covers STALE, NOT_FOUND and ERROR_LOADING, as set by
						// loadPlaylist.
						Intent i = new Intent();
						i.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart from this
						// extra.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(i);
					}
				}
			} else if (ACTION_EXPAND.equals(intentAction)) {
				setStatus(PlaylistStatus.EXPANDING);
				// An expand needs a source playlist that an earlier load or expand placed in the
				// static field.
				Playlist sourcePlaylist = getCurrentPlaylist();
				if (sourcePlaylist != null) {
					// The id is captured here so the error broadcasts below can name the source
					// playlist.
					String sourcePlaylistId = sourcePlaylist.id;
					final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// The flag only takes effect when the filename is not empty; a null filename
					// passes this check and savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpand = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					boolean cancelledEarly = false;
					if (cancelRequested) {
						// cancelledEarly stops the branches below from sending a second status and
						// error broadcast.
						cancelledEarly = true;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					} else if (sourcePlaylist != null) {
						final Resources r = getResources();
						if (r != null) {
							playlistExpander = new Playlist.PlaylistExpander(
									sourcePlaylist.id, sourcePlaylist.name);
							if (playlistExpander != null) {
								final String[] files = r.getStringArray(filesArrayId);
								final String[] titles = r.getStringArray(titlesArrayId);
								final String[] descriptions = r.getStringArray(descriptionsArrayId);
								final String[] trackTypes = r.getStringArray(trackTypesArrayId);
								Playlist.PlaylistExpander expander = playlistExpander;
								// The expanded playlist inherits the source's description, author,
								// version and category, while the track data comes from the four
								// string-array resources.
								expander.description = sourcePlaylist.description;
								expander.author = sourcePlaylist.author;
								expander.version = sourcePlaylist.version;
								expander.category = sourcePlaylist.category;
								playlist = expander
									.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Covers a cancel that arrives while expand is running.
					if (!cancelledEarly && playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) { 
							Intent i = new Intent();
							i.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, so receivers
							// see the expanded version.
							setCurrentPlaylist(playlist);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(i);
						}
						if (saveAfterExpand) {
							// Saving runs after the EXPANDED broadcast, so the persisted status
							// then moves on to SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else if (!cancelledEarly) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(intentAction)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The save uses whatever the static current playlist holds, which may come from a
				// load or an expand.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(intentAction)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// onStartCommand runs on the main thread before the intent is queued, so the cancel
			// reaches a job already running on the worker. The intent is still passed to super and
			// queued, and onHandleIntent then ignores it.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelRequested = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Asks the service to stop once the active job has been flagged and cancelled.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
