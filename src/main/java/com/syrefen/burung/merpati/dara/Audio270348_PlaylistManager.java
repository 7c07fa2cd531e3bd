package com.syrefen.burung.merpati.dara;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.syrefen.burung.merpati.dara.Playlist.PlaylistExpander;
import com.syrefen.burung.merpati.dara.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing playlist operations asynchronously on a background
 * thread. These operations (mostly disk I/O) would interfere with UI responsiveness, so they are
 * kept off the UI thread. Provides loading, saving and expanding of playlists.
 */
public class Audio270348_PlaylistManager extends IntentService {

	/**
	 * The current playlist in use.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * The status of the background thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * A handle to the current loading or saving procedure.
	 */
	private volatile PlaylistLoader playlistFile;

	/**
	 * A handle to the current expanding procedure. Expanding fills the playlist with the tracks
	 * given by resource arrays.
	 */
	private volatile PlaylistExpander playlistExpander;

	/**
	 * Set to true when cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Returns the active (currently loaded) playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets the active (currently loaded) playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the status from shared prefs.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		// Same preferences file and key as setStatus, so other components can read the worker's
		// status. An unknown stored name makes Enum.valueOf throw IllegalArgumentException.
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				"com.syrefen.burung.merpati.dara.Audio270348.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	/**
	 * True if we are busy expanding the playlist.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * True if we are busy loading or expanding the playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		// The preferences are read once, so both comparisons see the same value.
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * True if we are busy saving or expanding the playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Constructs the service.
	 */
	public Audio270348_PlaylistManager() {
		super("Audio270348_PlaylistManager");
	}

	/**
	 * Loads the playlist at the specified file name on storage. Important note: only call this from
	 * worker threads as it is highly likely to take some time (disk I/O).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// This is stored in the field before open so that onStartCommand or onDestroy can mark it
		// CANCELLED while the file is being opened or read.
		playlistFile = new PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Check the file age and, if it is recent enough,
				// parse the playlist from the file.
				final long curTimeMillis = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// When the open is cancelled, the status stays as the caller left it (LOADING) and
				// null is returned. When the open has an error, the status becomes ERROR_LOADING.
				boolean isFileValid = !playlistFile.isCancelled() && !playlistFile.isFailed();
				if (isFileValid) {
					// Example: a timestamp 3,600,000 ms old with the default 86,400,000 ms limit
					// is FRESH. A timestamp in the future gives a negative age, which counts as
					// STALE.
					final long fileAgeMillis = curTimeMillis - playlistFile.timestamp;
					// A maxAgeMillis of zero or less turns off the age check, so any file that
					// opens is read.
					final boolean ignoreMaxAge = maxAgeMillis <= 0;
					if (ignoreMaxAge || (fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis)) {
						playlist = playlistFile.read(this);
						// FRESH is set even if read returns null. The caller then sends
						// PLAYLIST_NOT_LOADED with FRESH.
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Saves the specified playlist to the specified file. Important note: only call this from
	 * worker threads as it is highly likely to take some time (disk I/O).
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.syrefen.burung.merpati.dara.Audio270348.PlaylistManager" +
						".broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
						"com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				// Returning here skips the error status and broadcast that follow.
				return;
			} catch (final IOException ioe) {
				ioe.printStackTrace();
			}
		}
		/* Failed to save playlist. */
		setStatus(PlaylistStatus.ERROR_SAVING);
		// The filename may be null here; broadcastError then leaves out the FILENAME extra.
		broadcastError(filename, null);
	}

	/**
	 * Sets the current status and stores it in shared prefs.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set before the preferences because broadcastError reads this.status. commit
		// writes synchronously, so readStatus sees the new value once this returns.
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(
				"com.syrefen.burung.merpati.dara.Audio270348.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error with the current status.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.syrefen.burung.merpati.dara.Audio270348.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A write in progress is left to finish. Only an open or read is marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting())) {
			playlistFile.state = PlaylistLoader.FileState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		if (workIntent != null) {
			final String action = workIntent.getAction();
			if ("com.syrefen.burung.merpati.dara.Audio270348.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before the filename check so that isLoadingOrExpanding reports
				// busy straight away.
				setStatus(PlaylistStatus.LOADING);
				String filename = workIntent.getStringExtra(
						"com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME");
				/* Default to 1 day. */
				final long maxAgeMillis = workIntent.getLongExtra(
						"com.syrefen.burung.merpati.dara.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the load and takes precedence, so
					// currentPlaylist is not replaced even if a playlist was read.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						/* Cancelled while loading. */
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.syrefen.burung.merpati.dara.Audio270348." +
								"PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(
								"com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					} else {
						/* No playlist loaded. */
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.syrefen.burung.merpati.dara.Audio270348." +
								"PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left: NOT_FOUND, STALE,
						// ERROR_LOADING, FRESH, or LOADING after a cancelled open.
						broadcastIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.STATUS",
								status.name());
						broadcastIntent.putExtra(
								"com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					/* No file name given. */
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.syrefen.burung.merpati.dara.Audio270348.PlaylistManager.action.EXPAND".equals(action)) {
				/* Expands the currently loaded playlist with the tracks from the given resource arrays. */
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the current playlist, so a LOAD or setCurrentPlaylist must
				// have happened first.
				Playlist playlist = Audio270348_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					final String playlistId = playlist.id;
					// All four resource ids are needed. A missing extra gives 0, and
					// getStringArray rejects it with Resources.NotFoundException.
					final int filesResId = workIntent.getIntExtra(
							"com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = workIntent.getIntExtra(
							"com.syrefen.burung.merpati.dara.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = workIntent.getIntExtra(
							"com.syrefen.burung.merpati.dara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = workIntent.getIntExtra(
							"com.syrefen.burung.merpati.dara.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String filename = workIntent.getStringExtra(
							"com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME");

					// A missing filename is null, not "", so this can be true. savePlaylist then
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding =
							!"".equals(filename) && workIntent.getBooleanExtra(
									"com.syrefen.burung.merpati.dara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						/* Cancelled before expanding. */
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// This is stored in the field before expand so that a CANCEL arriving
							// on the main thread can stop it.
							playlistExpander = new PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The metadata is copied from the current playlist so the expanded
								// one keeps it.
								playlistExpander.description = playlist.description;
								playlistExpander.version = playlist.version;
								playlistExpander.author = playlist.author;
								playlistExpander.category = playlist.category;
								expandedPlaylist =
										playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// This is checked before the result, so a cancel during expand wins over a
					// built playlist.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						/* Cancelled before expanding; already reported. */
					} else if (playlistExpander != null && playlistExpander.isCancelled()) {
						/* Cancelled while expanding. */
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.syrefen.burung.merpati.dara.Audio270348." +
									"PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(
									"com.syrefen.burung.merpati.dara.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast. Its SAVED or ERROR_SAVING
						// status replaces EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						/* Failed to expand playlist. */
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					/* Failed to expand playlist. */
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.syrefen.burung.merpati.dara.Audio270348.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = workIntent.getStringExtra(
						"com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.syrefen.burung.merpati.dara.Audio270348.PlaylistManager.action.CANCEL".equals(action)) {
				/* Cancelling is handled in onStartCommand. */
			}
		}
	}

	/**
	 * Handles a cancel request: sets the cancelled flag, cancels the running load or expansion and
	 * stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while onHandleIntent runs on the worker. A CANCEL queued
		// behind the current job would only run after that job ends, so it is handled here.
		if (intent != null && 
					"com.syrefen.burung.merpati.dara.Audio270348.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = PlaylistLoader.FileState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// super still queues this intent, but onHandleIntent does nothing for CANCEL.
			stopSelf();
		}
		// super queues the intent for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}
}
