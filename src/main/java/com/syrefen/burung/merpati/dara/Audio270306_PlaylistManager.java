/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a file and checks its age,
 * EXPAND builds a playlist from string-array resources, and SAVE writes the in-memory playlist to
 * a file. Each step records its outcome through setStatus, which both sets a field and commits the
 * status name to shared preferences, so the static is… helpers can read it from any
 * ContextWrapper. The static currentPlaylist links the actions: LOAD and EXPAND store their result
 * there, and EXPAND and SAVE read it. EXPAND therefore needs a successful LOAD or a
 * setCurrentPlaylist call first. CANCEL is handled in onStartCommand on the main thread, and
 * results go out as broadcasts with the default category.
 */
package com.syrefen.burung.merpati.dara;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists on
 * a separate handler thread and reports the results through broadcasts.
 */
public class Audio270306_PlaylistManager extends IntentService {
	/**
	 * Loads and saves playlist files.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Builds a playlist from the string array resources.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Holds the last status passed to setStatus. broadcastError reads it for the STATUS extra, and
	 * onDestroy reads it to leave an in-progress save alone.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set when a CANCEL action arrives; stops pending loading and expanding.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives any single service instance while the process lives. It is replaced
	 * only by a successful LOAD or EXPAND, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * The name passed to IntentService names its worker thread.
	 */
	public Audio270306_PlaylistManager() {
		super("Audio270306_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Loads a playlist file. Returns null when the file is missing, stale or
	 * could not be read.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		// A fresh loader replaces the previous one, so onStartCommand and onDestroy can cancel
		// only the most recent load or save.
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The time is captured before load, so the age is measured against when the load
				// began rather than when it finished.
				long currentTimeMillisecs = System.currentTimeMillis();
				// load fills in the loader's timestamp and its failed and cancelled flags, which
				// the checks below read. For a cancelled loader this method returns null and
				// leaves the caller's LOADING status in place.
				this.loader.load(this, filename);
				// The playlist is built only when the loader is neither failed nor cancelled.
				// Otherwise null is returned; a failed load sets ERROR_LOADING.
				if (!this.loader.isFailed() && !this.loader.isCancelled()) {
					// Example with the default one-day limit of 86400000 ms: a file stamped two
					// days earlier gives a difference of 172800000, which is over the limit, so
					// the status becomes STALE and null is returned.
					long diffModifiedTimeMillisecs = currentTimeMillisecs
							- this.loader.timestamp;
					// A limit of zero or less turns the age check off. A negative difference,
					// meaning a timestamp later than now, also counts as stale.
					if (maxAgeMillisecs > 0
							&& (diffModifiedTimeMillisecs < 0 || diffModifiedTimeMillisecs > maxAgeMillisecs)) {
						// Playlist was loaded, but is "stale"
						setStatus(PlaylistStatus.STALE);
					} else {
						// Build a new Playlist from the data results returned.
						result = this.loader.read(this);

						// Success.
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (this.loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Playlist resource file not found.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Error loading playlist.
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reads the persisted status, so it shows the last setStatus even after the service has
	 * stopped. UNKNOWN is returned when the key is absent. valueOf throws IllegalArgumentException
	 * if the stored string is not an enum name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.syrefen.burung.merpati.dara.Audio270306.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Sets the playlist kept in memory by this service.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save a Playlist to storage.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or a null or empty filename is reported as ERROR_SAVING. When the
		// filename is null, broadcastError leaves out the FILENAME extra.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// SAVING is set before writing, so isSavingOrExpanding reports it during the write and
			// onDestroy does not mark the loader cancelled.
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// On success, PLAYLIST_SAVED carries only the FILENAME extra.
					final Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction("com.syrefen.burung.merpati.dara.Audio270306.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(
							"com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit() writes synchronously, so the static status helpers see the new value as soon as
	 * this method returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(
				"com.syrefen.burung.merpati.dara.Audio270306.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the status field, so callers set the status before calling this
	 * method. The FILENAME and PLAYLIST_ID extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.syrefen.burung.merpati.dara.Audio270306.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Like the other two predicates, this reads the persisted status, not the instance field, so
	 * it needs no running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Outside SAVING, a loader still reading or writing is marked CANCELLED. A pending or
		// running expander is cancelled in every case.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null
					&& this.loader != null
					&& (this.loader.isReading() || this.loader.isWriting())) {
				this.loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			}
		}
		if (this.expander != null
				&& (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent returns at once without touching the status.
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		/*
		 * Could be LOAD, EXPAND, SAVE and CANCEL action values.
		 */
		if ("com.syrefen.burung.merpati.dara.Audio270306.PlaylistManager.action.LOAD".equals(action)) {
			this.setStatus(PlaylistStatus.LOADING);

			/*
			 * Loading takes the filename and an optional maximum age.
			 */
			final String filename = intent
					.getStringExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME");
			// When the extra is absent, the age limit defaults to 86400000 ms, which is 24 hours.
			final long maxAgeMillisecs = intent
					.getLongExtra(
							"com.syrefen.burung.merpati.dara.PlaylistManager.extra.MAX_AGE_MILLISECS",
							86400000L);
			Playlist playlist = null;
			if (filename == null || "".equals(filename)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				playlist = this.loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation wins over the result. A playlist loaded after a cancel is neither
				// stored nor announced, and CANCELLED_LOADING replaces whatever loadPlaylist set.
				if (cancelled
						|| (this.loader != null && this.loader.isCancelled())
						|| (this.expander != null && this.expander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						// Playlist exists and is fresh.

						final Intent broadcastIntent = new Intent();
						// FRESH was already set inside loadPlaylist. The playlist is stored before
						// the broadcast is sent, so receivers can fetch it through
						// getCurrentPlaylist.
						broadcastIntent
								.setAction("com.syrefen.burung.merpati.dara.Audio270306.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Keep the Playlist just built in memory.
						setCurrentPlaylist(playlist);

						broadcastIntent.putExtra(
								"com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME",
								filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// This branch is reached only when loadPlaylist returned null without a
					// cancel.
					final Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction("com.syrefen.burung.merpati.dara.Audio270306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.STATUS",
							status.name());
					broadcastIntent.putExtra(
							"com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", filename);

					sendBroadcast(broadcastIntent);
				}
			}
		} else if ("com.syrefen.burung.merpati.dara.Audio270306.PlaylistManager.action.EXPAND".equals(action)) {
			this.setStatus(PlaylistStatus.EXPANDING);
			/*
			 * Expanding takes the resource ids of the entry arrays and,
			 * optionally, a filename to save the result to.
			 */
			final Playlist currentPlaylist = Audio270306_PlaylistManager
					.getCurrentPlaylist();
			Playlist playlist = null;
			final String id;
			// Without a current playlist, EXPAND reads no extras and fails at once with
			// ERROR_EXPANDING and no ids. This happens, for example, when no LOAD has succeeded
			// yet.
			if (currentPlaylist != null) {
				id = currentPlaylist.id;
				// Each of the four resource ids defaults to 0 when its extra is absent.
				final int dataFilesArrayResId = intent
						.getIntExtra(
								"com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILES_RES_ID",
								0);
				final int dataTitlesArrayResId = intent
						.getIntExtra(
								"com.syrefen.burung.merpati.dara.PlaylistManager.extra.TITLES_RES_ID",
								0);
				final int dataDescriptionsArrayResId = intent
						.getIntExtra(
								"com.syrefen.burung.merpati.dara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
								0);
				final int dataTrackTypesArrayResId = intent
						.getIntExtra(
								"com.syrefen.burung.merpati.dara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
								0);
				final String filename = intent
						.getStringExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME");
				// A save needs the flag set and a filename other than the empty string. A null
				// filename passes this test, and savePlaylist then reports ERROR_SAVING, for
				// example when the flag is true but no FILENAME extra is sent.
				final boolean saveAfterExpanding = !("".equals(filename))
						&& intent
								.getBooleanExtra(
										"com.syrefen.burung.merpati.dara.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);

				// The cancelled flag set by onStartCommand is checked before any resource is read.
				if (cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
				} else if (currentPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander starts from the current playlist's id and name. The next
						// lines copy the remaining metadata onto it before build().
						this.expander = new Playlist.PlaylistExpander(
								currentPlaylist.id, currentPlaylist.name);
						if (expander != null) {
							final String[] files = resources
									.getStringArray(dataFilesArrayResId);
							final String[] titles = resources
									.getStringArray(dataTitlesArrayResId);
							final String[] descriptions = resources
									.getStringArray(dataDescriptionsArrayResId);
							final String[] trackTypes = resources
									.getStringArray(dataTrackTypesArrayResId);

							final Playlist.PlaylistExpander playlistExpander = this.expander;
							playlistExpander.description = currentPlaylist.description;
							playlistExpander.version = currentPlaylist.version;
							playlistExpander.author = currentPlaylist.author;
							playlistExpander.category = currentPlaylist.category;
							playlist = playlistExpander.expand(files, titles,
									descriptions, trackTypes).build();
						}
					}
				}

				// An expander cancelled during building ends in CANCELLED_EXPANDING, and its result
				// is dropped.
				if (this.status == PlaylistStatus.CANCELLED_EXPANDING) {
					// Already reported before expanding began.
				} else if (expander != null && expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else if (playlist != null) {
					// After EXPANDED, an optional save moves the status on to SAVING and then
					// SAVED or ERROR_SAVING, so the persisted status ends up showing the save's
					// outcome.
					this.setStatus(PlaylistStatus.EXPANDED);
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction("com.syrefen.burung.merpati.dara.Audio270306.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Keep the Playlist just built in memory.
						setCurrentPlaylist(playlist);

						broadcastIntent
								.putExtra(
										"com.syrefen.burung.merpati.dara.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
						sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					// Reached when nothing was built without a cancel, for instance when
					// getResources() returned null.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("com.syrefen.burung.merpati.dara.Audio270306.PlaylistManager.action.SAVE".equals(action)) {
			// SAVE writes whatever getCurrentPlaylist holds. If it is null, savePlaylist reports
			// ERROR_SAVING.
			this.setStatus(PlaylistStatus.SAVING);
			/*
			 * 1 parameter for saving existing Playlists.
			 */
			final String filename = intent
					.getStringExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME");
			savePlaylist(Audio270306_PlaylistManager.getCurrentPlaylist(),
					filename);
		} else if ("com.syrefen.burung.merpati.dara.Audio270306.PlaylistManager.action.CANCEL".equals(action)) {
			/*
			 * Cancelling is done in onStartCommand(); nothing is left to do
			 * here.
			 */
		}
	}

	/**
	 * This runs on the main thread as each intent arrives, before the intent is queued. That lets
	 * a CANCEL reach a LOAD or EXPAND already running on the worker thread instead of waiting
	 * behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.syrefen.burung.merpati.dara.Audio270306.PlaylistManager.action.CANCEL".equals(action)) {
				// The field is volatile, so the write made here on the main thread is visible to
				// onHandleIntent on the worker thread.
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// onDestroy() also cancels any expander that is pending or running.
				stopSelf();
			}
		}
		// CANCEL is still passed to the superclass and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
