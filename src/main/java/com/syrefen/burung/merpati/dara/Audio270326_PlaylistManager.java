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
 * Runs LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread and reports
 * each outcome by a broadcast in CATEGORY_DEFAULT. The status is also kept in SharedPreferences so
 * other components can query it through the static readers.
 */
public class Audio270326_PlaylistManager extends IntentService {
	
	public Audio270326_PlaylistManager() {
		super("Audio270326_PlaylistManager");
	} // end constructor
	
	
	/**
	 * These fields are written on the worker thread and read on the main thread in onStartCommand
	 * and onDestroy, hence volatile. cancelled is only ever set to true, so on this instance any
	 * later LOAD or EXPAND finishes as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expandTask;
	private volatile Playlist.PlaylistLoader fileTask;
	/**
	 * Static so the playlist outlives the service and is shared with callers of getLoadedPlaylist
	 * and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// LOAD
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				boolean success = false;
				
				// Get extras from intent.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is one day: 24 × 60 × 60 × 1000 = 86400000 ms. A value
				// of 0 or less turns off the age check in loadPlaylist.
				final long maxAgeMillisec = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L); // 1 day.
				
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
				// Filename is not blank.
				} else {
					// Load playlist.
					Playlist playlist = loadPlaylist(filename, maxAgeMillisec);
					
					// To avoid possibilities of a NPE, we need to
					// check each task first for null before invoking
					// its isCancelled method.
					if (cancelled
							|| ((fileTask != null) && fileTask.isCancelled())
							|| ((expandTask != null)
									&& expandTask.isCancelled())) {
						// A cancel overrides the status set by loadPlaylist, so a playlist that
						// was read is dropped and loadedPlaylist stays unchanged.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						
					} else {
						// Success.
						if (playlist != null) {
							success = true;
							
						} // end playlist-is-not-null condition
					
						if (success) {
							if (playlist != null) {
								// loadedPlaylist is assigned before sendBroadcast, so a receiver
								// calling getLoadedPlaylist gets the new playlist. The status
								// stays FRESH, as set by loadPlaylist.
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(
										Intent.CATEGORY_DEFAULT);

								// Set static field loadedPlaylist.
								loadedPlaylist = playlist;

								// Put extras into intent.
								broadcastIntent.putExtra(EXTRA_FILENAME,
										filename);

								sendBroadcast(broadcastIntent);

							} // end playlist null check
							// End load-playlist-successful condition.
						} else {
							// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Put extras into intent.
							broadcastIntent.putExtra(EXTRA_STATUS,
									status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME,
									filename);

							sendBroadcast(broadcastIntent);
						} // end load-playlist-successful condition
					} // end canceled condition
				} // end if-filename-not-null condition
			
			// EXPAND
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				boolean success = false;
				boolean saveAfterExpanding = false;
				
				// Variable playlist is never null except when
				// loadedPlaylist is null.
				final Playlist playlist = loadedPlaylist;
				
				if (playlist != null) {
					final String playlistId = playlist.id;
					
					// Get extras from intent.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
							0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					if ((! "".equals(filename)) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true;
					}
					
					final boolean cancelledBeforeExpanding = cancelled;
					if (cancelledBeforeExpanding) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						
					// Cancel was not requested.
					} else {
						if (playlist != null) {
							final Resources res = getResources();
							if (res != null) {
								// This should never be null.
								expandTask = new Playlist.PlaylistExpander(
										playlist.id, playlist.name);
								if (expandTask != null) {
									// All four resource ids are required. The default 0 is never a
									// valid resource id, and getStringArray throws
									// Resources.NotFoundException for it.
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);
									
									// Copy the playlist's details to the expander.
									final Playlist.PlaylistExpander expander = expandTask;
									// The expander is built from the id and name only, so the
									// other details are copied before expand runs.
									expander.description = playlist.description;
									expander.category = playlist.category;
									expander.author = playlist.author;
									expander.version = playlist.version;
									
									expandedPlaylist = expander.expand(
											files,
											titles,
											descriptions,
											trackTypes)
											.build();
								} // end task null check
							} // end resources null check
						} // end playlist null check
					} // end canceled condition
					
					// To avoid possibilities of a NPE, we need to check
					// expandTask first for null before invoking
					// its isCancelled method.
					if (cancelledBeforeExpanding) {
						// The cancel was already reported above.
					} else if ((expandTask != null) && (expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						
					// Expansion was not canceled.
					} else {
						// Playlist is not null.
						if (expandedPlaylist != null) {
							success = true;
							setStatus(PlaylistStatus.EXPANDED);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
						
						// Broadcast the expanded playlist.
						if (success) {
							if (expandedPlaylist != null) {
								// As after loading, loadedPlaylist is replaced before the
								// broadcast so that receivers read the expanded playlist.
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(
										BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(
										Intent.CATEGORY_DEFAULT);

								// Set static field loadedPlaylist.
								loadedPlaylist = expandedPlaylist;

								// Put extras into intent.
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
										expandedPlaylist.id);

								sendBroadcast(broadcastIntent);
							}

							// Saving runs after the EXPANDED broadcast and moves the stored status
							// on to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						}
						// End broadcast-playlist condition.
					}
					// End load-playlist condition.
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} // end loaded-playlist null check
			
			// SAVE
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist reports ERROR_SAVING when no playlist is loaded or the filename is
				// null or empty.
				setStatus(PlaylistStatus.SAVING);
				
				// Save loaded playlist.
				savePlaylist(loadedPlaylist, intent.getStringExtra(
						EXTRA_FILENAME));
				
			// CANCEL
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	} // end onHandleIntent method
	
	
	@Override
	public void onCreate() {
		super.onCreate();
	} // end onCreate method
	
	
	
	@Override
	public void onDestroy() {
		// While saving, a write in progress is left to finish. Otherwise a read or write in
		// progress is marked cancelled before the service goes away.
		if ((status != PlaylistStatus.SAVING) && (fileTask != null)
				&& (fileTask.isReading() || fileTask.isWriting())) {
			fileTask.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		}
		if ((expandTask != null)
				&& (expandTask.isRunning() || expandTask.isPending())) {
			expandTask.cancel();
		}
		
		super.onDestroy();
	} // end onDestroy method

	
	
	/*
	 * Cancel requests are handled here, as soon as they arrive, instead
	 * of waiting for them to reach onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService queues intents and handles them one by one, so a CANCEL that reached
		// onHandleIntent would wait until the running job ended. Checking here flags the running
		// tasks at once.
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileTask != null) {
					fileTask.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				
				stopSelf();
			}
		}
		
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	} // end onStartCommand method
	
	
	
	/**
	 * These readers use the stored preference rather than a live service, so any ContextWrapper
	 * works. The stored value outlives the service, and onDestroy does not reset it.
	 */
	static boolean isExpanding(ContextWrapper wrap) {
		return (readStatus(wrap) == PlaylistStatus.EXPANDING);
	} // end isExpanding method
	
	
	
	/**
	 * Determines whether this service is currently loading a playlist
	 * file or expanding a playlist file.
	 * 
	 * @return
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrap) {
		final PlaylistStatus status = readStatus(wrap);

		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING));
	} // end isLoadingOrExpanding method
	
	
	
	/**
	 * Determines whether this service is currently saving an updated
	 * playlist file or expanding a playlist file.
	 * 
	 * @return
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrap) {
		final PlaylistStatus status = readStatus(wrap);
		
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
	} // end isSavingOrExpanding method
	
	
	
	/**
	 * Loads a playlist file.
	 * @return the playlist, or null when it was not loaded or is stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
		Playlist playlist = null;
		
		// Load new playlist from file.
		
		fileTask = new Playlist.PlaylistLoader();
		
		if (fileTask != null) {
			try {
				// The time is taken before the load, so time spent reading does not count toward
				// the file's age.
				final long now = System.currentTimeMillis();

				fileTask.load(this, filename);

				// If the load was successful.
				if ((! fileTask.isCancelled()) && (! fileTask.isFailed())) {
					final long fileTimeMillisec = fileTask.timestamp;
					// With now = 100000000 and a timestamp of 10000000, the age is 90000000 ms.
					// That is above the 86400000 default, so the playlist is STALE. A negative age
					// means the timestamp lies in the future.
					final long expiryTimeMillisec = now - fileTimeMillisec;

					// Playlist is expired when a positive maximum age is
					// exceeded or the file time lies in the future.
					if ((maxAgeMillisec > 0)
							&& ((expiryTimeMillisec < 0) || (expiryTimeMillisec > maxAgeMillisec))) {
						setStatus(PlaylistStatus.STALE);
						
					// Playlist is still fresh.
					} else {
						playlist = fileTask.read(this);
						setStatus(PlaylistStatus.FRESH);
					} // end expired-playlist condition
				} else if (fileTask.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} // end successful-file-load condition
			} catch (FileNotFoundException notFoundException) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioException) {
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} // end try-catch
		} // end task-is-not-null condition
		
		return playlist;
	} // end loadPlaylist method
	
	
	
	static PlaylistStatus readStatus(ContextWrapper wrap) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrap.getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				// The stored string must be a PlaylistStatus name; valueOf throws
				// IllegalArgumentException otherwise.
				status = PlaylistStatus.valueOf(prefs.getString(STATUS,
						PlaylistStatus.UNKNOWN.name()));
			} // end status-written condition
		} // end prefs null check
		
		return status;
	} // end readStatus method
	
	
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	} // end setLoadedPlaylist method

	
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	} // end getLoadedPlaylist method
	
	
	
	/**
	 * Saves and broadcasts SAVED. On a null playlist, a null or empty filename, or an IOException,
	 * it sets ERROR_SAVING and broadcasts an error with the filename. It replaces fileTask, so
	 * onDestroy sees this writer.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		
		if ((playlist != null) && (filename != null) && (! "".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);

			fileTask = new Playlist.PlaylistLoader(playlist);
			if (fileTask != null) {
				try {
					fileTask.save(this, filename);
					
					// Save playlist.
					success = true;
					setStatus(PlaylistStatus.SAVED);
					
					if (success) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								BROADCAST_PLAYLIST_SAVED);
						broadcastIntent.addCategory(
								Intent.CATEGORY_DEFAULT);
						
						// Put extras into intent.
						broadcastIntent.putExtra(EXTRA_FILENAME,
								filename);
						
						sendBroadcast(broadcastIntent);
					}
					// End broadcast-playlist condition.
				} catch (IOException e) {
					e.printStackTrace();
				} // end try-catch
			} // end task-is-not-null condition
		} // end playlist-or-filename-is-null condition

		if (! success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	} // end savePlaylist method
	
	
	
	private void setStatus(PlaylistStatus currentStatus) {
		status = currentStatus;
		
		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();

			if (edit != null) {
				edit.putString(STATUS, currentStatus.name());
				// commit writes synchronously, so the status is stored before the next step runs.
				edit.commit();
			} // end edit null check
		} // end prefs null check
	} // end setStatus method
	
	
	
	/**
	 * EXTRA_STATUS is taken from the status field, so callers set the error status first. The
	 * filename and playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				BROADCAST_ERROR);
		broadcastIntent.addCategory(
				Intent.CATEGORY_DEFAULT);
		
		// Put error status into intent.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		// Put extras into intent.
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME,
					filename);
		}
		
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
					playlistId);
		}
		
		sendBroadcast(broadcastIntent);
	} // end broadcastError method
	
	
	
	/*
	 * Constants
	 */
	public static final String ACTION_LOAD
			= "com.syrefen.burung.merpati.dara.Audio270326.PlaylistManager.action.LOAD";
	
	public static final String ACTION_EXPAND
			= "com.syrefen.burung.merpati.dara.Audio270326.PlaylistManager.action.EXPAND";
	
	public static final String ACTION_SAVE
			= "com.syrefen.burung.merpati.dara.Audio270326.PlaylistManager.action.SAVE";
	
	public static final String ACTION_CANCEL
	= "com.syrefen.burung.merpati.dara.Audio270326.PlaylistManager.action.CANCEL";
	
	public static final String EXTRA_FILENAME
			= "com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME";
	
	public static final String EXTRA_FILES_RES_ID
			= "com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILES_RES_ID";
	
	public static final String EXTRA_TITLES_RES_ID
			= "com.syrefen.burung.merpati.dara.PlaylistManager.extra.TITLES_RES_ID";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID
			= "com.syrefen.burung.merpati.dara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID
			= "com.syrefen.burung.merpati.dara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_MAX_AGE_MILLISECS
			= "com.syrefen.burung.merpati.dara.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String EXTRA_PLAYLIST_ID
			= "com.syrefen.burung.merpati.dara.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING
			= "com.syrefen.burung.merpati.dara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_STATUS
			= "com.syrefen.burung.merpati.dara.PlaylistManager.extra.STATUS";
	
	
	
	public static final String BROADCAST_ERROR
			= "com.syrefen.burung.merpati.dara.Audio270326.PlaylistManager.broadcast.ERROR";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED
			= "com.syrefen.burung.merpati.dara.Audio270326.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_PLAYLIST_SAVED
			= "com.syrefen.burung.merpati.dara.Audio270326.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String BROADCAST_PLAYLIST_LOADED
			= "com.syrefen.burung.merpati.dara.Audio270326.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED
	= "com.syrefen.burung.merpati.dara.Audio270326.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	
	
	// Shared preferences file holding the service status.
	private static final String PREFS_NAME
			= "com.syrefen.burung.merpati.dara.Audio270326.PlaylistManager";

	// Preference key of the stored status.
	public static final String STATUS = "STATUS";

} // end Audio270326_PlaylistManager class
