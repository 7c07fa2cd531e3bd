/*
 * Runs playlist work as an IntentService: load, expand and save requests are queued and handled
 * one after another on a single worker thread in onHandleIntent, while cancel requests are caught
 * in onStartCommand on the main thread so they can interrupt the running task. Loading reads a
 * file into the static current playlist if it is fresh enough, expanding rebuilds that playlist
 * from four string-array resources, and saving writes it back to a file. Each step records its
 * PlaylistStatus both in memory and in shared preferences, where getStatus and the isLoading-style
 * helpers read it, and reports its outcome through a broadcast.
 */
package com.syrefen.burung.merpati.dara;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages the current playlist. Loading, expanding and saving requests are handled one at a time in the
 * background; a cancel request stops the running task.
 */

public class Audio270331_PlaylistManager extends IntentService {
	/**
	 * Held statically, so every instance of this service shares it and it outlives a destroyed
	 * instance within the same process; LOAD and EXPAND replace it only on success.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The status of the current playlist, defined by whether it is loading, being expanded, saved, etc.
	 * Every change is also stored in the shared preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
	 * hence volatile; it holds the loader of the most recent load or save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Expander of the most recent EXPAND request; if it was cancelled, a later LOAD also reports
	 * CANCELLED_LOADING.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL request; nothing in this class resets it, so it stays true until this
	 * service instance is destroyed.
	 */
	private volatile boolean cancelled;

	public Audio270331_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio270331_PlaylistManager");
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the read playlist only when the file loaded and is fresh enough; every other outcome
	 * returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist p = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				/*
				 * If the file is older than maxAge (and maxAge is positive), it is reported as stale
				 * instead of being read.
				 */
				long nowTime = System.currentTimeMillis();

				// nowTime was taken before this call, so the time spent loading does not count
				// towards the age.
				loader.load(this, filename);

				// Stores ERROR_LOADING; a cancelled load is then reported as cancelled by the caller.
				if (loader.isCancelled() || loader.isFailed()) {
					// A failed or cancelled load returns before the timestamp is used.
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}

				long age = nowTime - loader.timestamp;

				// A maxAge of zero or less accepts any age. With the default 86400000: a timestamp
				// 3600000 ms before nowTime gives age 3600000 and is read as FRESH; 90000000 ms
				// before is STALE; a timestamp after nowTime gives a negative age and is STALE
				// too, with p left null.
				if (maxAge <= 0 || age >= 0 && age <= maxAge) {
					p = loader.read(this);

					setStatus(PlaylistStatus.FRESH);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException fnfe) {
				// nothing to load at filename

				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				// Reached for any other IOException; FileNotFoundException is an IOException too,
				// which is why its handler comes first.
				ioe.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return p;
	}

	/**
	 * Returns the stored status of the current playlist.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Same preferences file and key as setStatus, so callers outside the service read the
		// status it last stored.
		SharedPreferences preferences = cw.getSharedPreferences("com.syrefen.burung.merpati.dara.Audio270331.PlaylistManager", MODE_PRIVATE);

		if (preferences != null && preferences.contains("STATUS")) {
			String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());

			// The stored value is an enum name written by setStatus; valueOf throws
			// IllegalArgumentException for a name that is not a PlaylistStatus constant.
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	static void setPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Saves only a non-null playlist to a non-empty filename; a null playlist, a null or empty
	 * filename or an IOException all fall through to ERROR_SAVING and an error broadcast. Success
	 * returns right after the PLAYLIST_SAVED broadcast, skipping the error path.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(p);

			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.syrefen.burung.merpati.dara.Audio270331.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the in-memory field, used by broadcasts and onDestroy, in step with the stored copy
	 * read by getStatus; commit writes synchronously, so a getStatus call after this returns sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences preferences = getSharedPreferences("com.syrefen.burung.merpati.dara.Audio270331.PlaylistManager", MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * STATUS comes from the status field, so callers set the error status first; a null filename
	 * or playlistId is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.syrefen.burung.merpati.dara.Audio270331.PlaylistManager.broadcast.ERROR");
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

	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);

		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Counts EXPANDING as loading as well as LOADING.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Counts EXPANDING as saving as well as SAVING.
	 */
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; otherwise a loader still reading or writing is
		// marked CANCELLED, and a running or pending expander is cancelled before the service goes
		// away, for example after stopSelf from a CANCEL request.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isReading() || loader.isWriting())) {
				loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Called on the worker thread for one queued intent at a time, so LOAD, EXPAND and SAVE
		// never overlap.
		if (intent != null) {
			String action = intent.getAction();

			if ("com.syrefen.burung.merpati.dara.Audio270331.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, 24 hours, when the extra is missing.
				long maxAge = intent.getLongExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist p = loadPlaylist(filename, maxAge);

					// Checked after loadPlaylist returns because a CANCEL handled on the main
					// thread can arrive mid-load; this overrides whatever status loadPlaylist
					// stored.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (p != null) {
							if (p != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.syrefen.burung.merpati.dara.Audio270331.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Stored before the broadcast is sent, so receivers calling
								// getPlaylist get the new playlist.
								currentPlaylist = p;

								broadcastIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", filename);

								sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.syrefen.burung.merpati.dara.Audio270331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// STATUS tells why nothing loaded: NOT_FOUND, STALE or ERROR_LOADING.
							broadcastIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if ("com.syrefen.burung.merpati.dara.Audio270331.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist p = null;
				// Shadows the static field with a snapshot taken when the request starts; the
				// result is written back to the static field explicitly below.
				Playlist currentPlaylist = Audio270331_PlaylistManager.currentPlaylist;

				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;

					// Each id defaults to 0, which getStringArray rejects with
					// Resources.NotFoundException, so callers must supply all four arrays.
					int filesResId = intent.getIntExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String filename = intent.getStringExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty check; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else {
						if (currentPlaylist != null) {
							Resources resources = getResources();

							if (resources != null) {
								// The expander starts from the current playlist's id and name plus
								// the four metadata fields copied below, while the arrays passed
								// to expand supply its content.
								expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);

									expander.description = currentPlaylist.description;
									expander.author = currentPlaylist.author;
									expander.version = currentPlaylist.version;
									expander.category = currentPlaylist.category;

									p = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// A cancelled expander wins over any result; a built playlist becomes current
					// and may be saved; otherwise ERROR_EXPANDING, unless the cancelled flag
					// already led to CANCELLED_EXPANDING above.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (p != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.syrefen.burung.merpati.dara.Audio270331.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							Audio270331_PlaylistManager.currentPlaylist = p;

							broadcastIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.PLAYLIST_ID", p.id);

							sendBroadcast(broadcastIntent);
						}

						// Saving after the EXPANDED broadcast moves the status on to SAVING and
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(p, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Expanding needs a current playlist, so this error carries no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.syrefen.burung.merpati.dara.Audio270331.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME");

				// this.currentPlaylist is the static field; a null playlist gives ERROR_SAVING.
				savePlaylist(this.currentPlaylist, filename);
			} else if ("com.syrefen.burung.merpati.dara.Audio270331.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			// Runs on the main thread as soon as the intent arrives, before it is queued, so a
			// CANCEL reaches the loader and expander while the worker is still busy; stopSelf then
			// leads to onDestroy.
			if ("com.syrefen.burung.merpati.dara.Audio270331.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		// The CANCEL intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
