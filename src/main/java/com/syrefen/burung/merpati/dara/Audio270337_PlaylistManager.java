/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, reports each outcome as
 * a broadcast and records a PlaylistStatus in private SharedPreferences so other components can
 * poll it through the static readers. CANCEL is handled in onStartCommand on the main thread,
 * where it flags the running loader or expander; the worker checks those flags after loading or
 * expanding returns. The loaded or expanded playlist is kept in a static field shared across
 * intents. SAVE writes that field out and EXPAND builds on it, so a successful LOAD or a
 * setCurrentPlaylist call must come first. EXPAND can chain a save when a filename and the save
 * flag are supplied.
 */
package com.syrefen.burung.merpati.dara;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.IOException;

public class Audio270337_PlaylistManager extends IntentService {

	/**
	 * Actions queued to onHandleIntent; CANCEL is acted on in onStartCommand before it is queued.
	 */
	static final String ACTION_CANCEL = "com.syrefen.burung.merpati.dara.Audio270337.PlaylistManager.action.CANCEL";
	static final String ACTION_SAVE = "com.syrefen.burung.merpati.dara.Audio270337.PlaylistManager.action.SAVE";
	static final String ACTION_LOAD = "com.syrefen.burung.merpati.dara.Audio270337.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.syrefen.burung.merpati.dara.Audio270337.PlaylistManager.action.EXPAND";
	
	/**
	 * Broadcast actions, each sent with CATEGORY_DEFAULT; ERROR carries EXTRA_STATUS plus the
	 * filename or playlist id when one is known.
	 */
	private static final String BROADCAST_ERROR = "com.syrefen.burung.merpati.dara.Audio270337.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.syrefen.burung.merpati.dara.Audio270337.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.syrefen.burung.merpati.dara.Audio270337.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.syrefen.burung.merpati.dara.Audio270337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.syrefen.burung.merpati.dara.Audio270337.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Intent extra keys; MAX_AGE_MILLISECS defaults to one day on LOAD, and the four resource-id
	 * extras default to 0.
	 */
	static final String EXTRA_FILENAME = "com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME";
	static final String EXTRA_STATUS = "com.syrefen.burung.merpati.dara.PlaylistManager.extra.STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.syrefen.burung.merpati.dara.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.syrefen.burung.merpati.dara.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.syrefen.burung.merpati.dara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.syrefen.burung.merpati.dara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.syrefen.burung.merpati.dara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = "com.syrefen.burung.merpati.dara.PlaylistManager.extra.PLAYLIST_ID";
	
	protected static final String PREFS_NAME = "com.syrefen.burung.merpati.dara.Audio270337.PlaylistManager";
	protected static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static, so a playlist loaded by one intent is still there for later EXPAND or SAVE intents
	 * in the same process.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	// ---------------------------------------------------------------------------------------------
	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Falls back to UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if
		// the stored text is not a constant name.
		PlaylistStatus readValue = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs;
		sharedPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) {
			String rawValue = sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			readValue = PlaylistStatus.valueOf(rawValue);
		}
		return readValue;
	}
	
	// ---------------------------------------------------------------------------------------------
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		// Reads the persisted value rather than the instance field, so callers need no reference
		// to the running service.
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	// ---------------------------------------------------------------------------------------------
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	// ---------------------------------------------------------------------------------------------
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	// ---------------------------------------------------------------------------------------------
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	// ---------------------------------------------------------------------------------------------
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	// ---------------------------------------------------------------------------------------------
	
	public Audio270337_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Audio270337_PlaylistManager.class.getSimpleName());
	}
	
	// ---------------------------------------------------------------------------------------------
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	// ---------------------------------------------------------------------------------------------
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so CANCEL can reach a load or expansion
		// that is still running on the worker.
		if (intent != null) {
			String action = intent.getAction();
			if (Audio270337_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Cancels a currently-active load/expansion operation, so it has to be handled immediately.
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// Asks the service to stop; onDestroy then also cancels a loader or expander that
				// is still busy. super still queues the CANCEL intent, and onHandleIntent ignores
				// it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	// ---------------------------------------------------------------------------------------------

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (Audio270337_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(Audio270337_PlaylistManager.EXTRA_FILENAME);
				// 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which fits in int before widening
				// to long.
				long maxAgeMillis = intent.getLongExtra(Audio270337_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked only after loadPlaylist returns, and it overrides
					// whatever status that method recorded. An expander cancelled during an
					// earlier EXPAND on this instance also makes the load count as cancelled.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (newPlaylist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					} else if (newPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced only on success; the status left by
						// loadPlaylist is FRESH.
						Audio270337_PlaylistManager.currentPlaylist = newPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
			} else if (Audio270337_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND builds on the current shared playlist; its id is kept so error broadcasts
				// can name it.
				Playlist oldPlaylist = Audio270337_PlaylistManager.currentPlaylist;
				Playlist newPlaylist = null;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String morePlaylistId = oldPlaylist.id;
					// Each id names a string-array resource; the four arrays are passed to expand
					// together.
					final int fileUrisResId = intent.getIntExtra(Audio270337_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Audio270337_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(Audio270337_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(Audio270337_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFilename = intent.getStringExtra(Audio270337_PlaylistManager.EXTRA_FILENAME);
					// An empty filename disables the chained save. A null filename passes this
					// test, but savePlaylist then reports ERROR_SAVING.
					boolean saveImmediately = !"".equals(saveFilename) && intent.getBooleanExtra(Audio270337_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					// A CANCEL received earlier on this instance stops expansion before it starts.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					} else if (oldPlaylist != null) {
						Resources resourcesHandle = getResources();
						if (resourcesHandle != null) {
							// Stored in the field so that CANCEL or onDestroy can call cancel() on
							// it while expand runs.
							this.expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (this.expander != null) {
								String [] fileUris = resourcesHandle.getStringArray(fileUrisResId);
								String [] titles = resourcesHandle.getStringArray(titlesResId);
								String [] descriptions = resourcesHandle.getStringArray(descriptionsResId);
								String [] trackTypes = resourcesHandle.getStringArray(trackTypesResId);
								// Carry the previous playlist's settings over to the expanded one
								this.expander.description = oldPlaylist.description;
								this.expander.author = oldPlaylist.author;
								this.expander.version = oldPlaylist.version;
								this.expander.category = oldPlaylist.category;
								// The new playlist keeps the old id and name and is built from the
								// four arrays.
								newPlaylist = this.expander.expand(fileUris, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation takes precedence even when expand returned a playlist.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, morePlaylistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is published before the optional save, so a
							// later SAVE intent writes the expanded version.
							Audio270337_PlaylistManager.currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs synchronously on the same worker thread, moving the status
						// from EXPANDED to SAVED or ERROR_SAVING.
						if (saveImmediately) {
							savePlaylist(newPlaylist, saveFilename);
						}
					} else if (!this.cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, morePlaylistId);
					}
				}
			} else if (Audio270337_PlaylistManager.ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the shared field holds; a null playlist or a missing filename
				// ends in ERROR_SAVING.
				savePlaylist(Audio270337_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (Audio270337_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}
	
	// ---------------------------------------------------------------------------------------------
	
	private void broadcastError(String filename, String moreTracksListId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the current field value, so every caller sets the status before calling this
		// method.
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (moreTracksListId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, moreTracksListId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	// ---------------------------------------------------------------------------------------------
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Otherwise the loader is cancelled only while it is
		// reading or writing.
		if (this.status != PlaylistStatus.SAVING) {
			// This will cause playlist loading to be abandoned
			if (this.loader != null && (this.loader.isReading() || this.loader.isWriting())) {
				this.loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			}
		}
		// This will cause playlist expansion to be abandoned
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	// ---------------------------------------------------------------------------------------------

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist newPlaylist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The time is taken before load, so the age is measured from when loading started.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.isFailed()) {
					// Example: with maxAge 86,400,000 and a timestamp two hours old, age is
					// 7,200,000, so the playlist is read and marked FRESH. A maxAge of 0 or less
					// turns the check off. A negative age, meaning a timestamp in the future,
					// counts as STALE.
					long age = now - loader.timestamp;
					if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
						newPlaylist = this.loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (this.loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (java.io.FileNotFoundException fnfEx) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (java.io.IOException ioException) {
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}
	
	// ---------------------------------------------------------------------------------------------
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist, or a null or empty filename, skips the write and is reported as an
		// error.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets CANCEL reach this save, while onDestroy leaves it
			// alone because the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					// The status changes to SAVED and the broadcast goes out only if save returns
					// without throwing.
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				} catch (IOException ioException) {
					ioException.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// ---------------------------------------------------------------------------------------------
	
	// Saves status in SharedPrefs
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first so that broadcasts sent next carry the new status. commit writes
		// synchronously, so readStatus in other components sees the value once this returns.
		this.status = newStatus;
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	// ---------------------------------------------------------------------------------------------
	
}
