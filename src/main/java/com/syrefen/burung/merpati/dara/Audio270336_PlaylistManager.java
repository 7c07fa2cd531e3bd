/*
 * Runs playlist loading, expansion, saving and cancelling on the worker thread of an
 * IntentService, and keeps one static current playlist that other package code reads and replaces
 * through the static accessors. onHandleIntent picks the work from the intent action. LOAD reads a
 * file through Playlist.PlaylistLoader and checks its age, EXPAND builds a new playlist from four
 * resource string arrays through Playlist.PlaylistExpander, and SAVE writes the current playlist.
 * setStatus records each PlaylistStatus change in a volatile field and in private
 * SharedPreferences, so the static helpers can read it from any context. Results go out as
 * default-category broadcasts, while CANCEL is handled in onStartCommand on the main thread, where
 * it can reach work still running.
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

public class Audio270336_PlaylistManager extends IntentService {
	/**
	 * Replaced by each load and save and kept in a field so that onStartCommand and onDestroy can
	 * mark it CANCELLED from the main thread while it runs.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set only by EXPAND and kept after it finishes, so its cancelled state is still checked by
	 * later LOAD intents.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Holds the last value passed to setStatus; broadcasts read it to tell receivers which outcome
	 * occurred.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so once CANCEL arrives every later LOAD or EXPAND on this instance
	 * reports a cancelled status.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so it outlives a single service instance; this class replaces it only after a
	 * successful load or expansion.
	 */
	private static Playlist currentPlaylist;
	
	public Audio270336_PlaylistManager() {
		super("Audio270336_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				
				// A missing or empty name fails at once with ERROR_LOADING, without creating a
				// loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// A null result means stale, not found, failed or cancelled; the status left
					// by loadPlaylist tells which.
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Checked after loading, so a playlist that was read is still dropped if
					// CANCEL arrived at any point, whether seen through the flag or the loader's
					// or expander's state.
					if (cancelled || 
							(loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// The static playlist is replaced before the broadcast is sent, so
								// a receiver calling getCurrentPlaylist gets the new one.
								setCurrentPlaylist(playlist);
								
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
								sendBroadcast(broadcastIntent);
							}
						} else {
							// A null playlist here carries the status that loadPlaylist left
							// (STALE, NOT_FOUND or ERROR_LOADING), so receivers can
							// tell why.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
							sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				Playlist playlistToExpand = getCurrentPlaylist();
				String playlistId = null;
				
				if (playlistToExpand != null) {
					playlistId = playlistToExpand.id;
					
					// A missing extra gives id 0, which is passed as it is to getStringArray
					// below.
					int channelUrlFilesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int channelNamesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int channelDescriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int channelTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null name passes the empty check, so a save can still be asked for;
					// savePlaylist then ends in ERROR_SAVING.
					boolean saveAfterExpanding = 
							!"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Taken once, so the outcome chain below can tell a cancel before expansion,
					// already reported here, from one during it.
					boolean cancelledBeforeExpanding = cancelled;
					if (cancelledBeforeExpanding) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					} else {
						if (playlistToExpand != null) {
							Resources res = getResources();
							
							if (res != null) {
								// Assigned to the field before expand runs, so a CANCEL handled
								// in onStartCommand can reach it mid-expansion.
								expander = 
										new Playlist.PlaylistExpander(playlistToExpand.id, 
												playlistToExpand.name);
								
								if (expander != null) {
									String[] urls = 
											res.getStringArray(channelUrlFilesArrayId);
									String[] names = 
											res.getStringArray(channelNamesArrayId);
									String[] descriptions = 
											res.getStringArray(channelDescriptionsArrayId);
									String[] trackTypes = 
											res.getStringArray(channelTypesArrayId);
									
									// The expanded playlist keeps these fields from the current
									// one; its id and name go to the constructor and its tracks
									// come from the resource arrays.
									expander.description = playlistToExpand.description;
									expander.author = playlistToExpand.author;
									expander.category = playlistToExpand.category;
									expander.version = playlistToExpand.version;
									
									playlist = expander.expand(
													urls, 
													names, 
													descriptions, 
													trackTypes).build();
								}
							}
						}
					}
					
					if (cancelledBeforeExpanding) {
						// Already reported as CANCELLED_EXPANDING above.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							setCurrentPlaylist(playlist);
							
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	
							sendBroadcast(broadcastIntent);
						}
						
						// Runs after the EXPANDED broadcast, so receivers hear of the expansion
						// before it is written; the status then moves on to SAVING and then SAVED
						// or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Writes whatever playlist is current; a null playlist or an empty name ends in
				// ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				// onDestroy follows and cancels any loader or expander still active.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Example: with a maximum age of 86400000 and a timestamp 90000000 ms before now, the
	 * difference is too large, so the status becomes STALE and null is returned without reading. A
	 * timestamp later than now also counts as stale, and a maximum age of zero or below turns the
	 * check off.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so the time spent loading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.isFailed()) {
					long loadedDate = loader.timestamp;
					long timeDifference = now - loadedDate;
					
					if (maxAgeMillisecs > 0 && (timeDifference < 0 || timeDifference > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) { 
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave == null || 
				filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			// The new loader replaces the field, so a CANCEL or onDestroy during the write acts on
			// this loader.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader != null) {
				try {
					loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					
					sendBroadcast(broadcastIntent);
				} catch (IOException e) { 
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					
					broadcastError(filename, null);
				}
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING a busy loader is left alone, so stopping the service does not
		// cut off a write; under any other status, reads and writes are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isReading() || loader.isWriting())) {
				loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Reads the stored status, so it works from any ContextWrapper and returns UNKNOWN when none
	 * has been stored yet. valueOf throws IllegalArgumentException if the stored text is not a
	 * constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = wrapper.
				getSharedPreferences(PREFS_NAME, 
				Context.MODE_PRIVATE);
		
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, 
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made afterwards sees this value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences playlistPrefs = 
				getSharedPreferences(PREFS_NAME, 
						Context.MODE_PRIVATE);
		
		if (playlistPrefs != null) {
			SharedPreferences.Editor playlistPrefsEditor = playlistPrefs.edit();
			
			if (playlistPrefsEditor != null) {
				playlistPrefsEditor.putString(PREF_STATUS, newStatus.name());
				playlistPrefsEditor.commit();
			}
		}
	}
	
	/**
	 * Always carries the current status; the file name and playlist id are added only when they
	 * are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) { 
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * onHandleIntent and onStartCommand match the intent action against these strings with equals;
	 * any other action does nothing.
	 */
	private static final String ACTION_LOAD = 
			"com.syrefen.burung.merpati.dara.Audio270336.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = 
			"com.syrefen.burung.merpati.dara.Audio270336.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = 
			"com.syrefen.burung.merpati.dara.Audio270336.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = 
			"com.syrefen.burung.merpati.dara.Audio270336.PlaylistManager.action.CANCEL";
	
	private static final String EXTRA_STATUS = 
			"com.syrefen.burung.merpati.dara.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = 
			"com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = 
			"com.syrefen.burung.merpati.dara.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = 
			"com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
			"com.syrefen.burung.merpati.dara.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.syrefen.burung.merpati.dara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.syrefen.burung.merpati.dara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.syrefen.burung.merpati.dara.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.syrefen.burung.merpati.dara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String BROADCAST_PLAYLIST_LOADED = 
			"com.syrefen.burung.merpati.dara.Audio270336.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.syrefen.burung.merpati.dara.Audio270336.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = 
			"com.syrefen.burung.merpati.dara.Audio270336.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
			"com.syrefen.burung.merpati.dara.Audio270336.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = 
			"com.syrefen.burung.merpati.dara.Audio270336.PlaylistManager.broadcast.ERROR";
	
	/**
	 * setStatus and getStatus must use the same preferences file and key for the status to be
	 * shared.
	 */
	private static final String PREFS_NAME = 
			"com.syrefen.burung.merpati.dara.Audio270336.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading as well, since an expansion also produces a new current
	 * playlist.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING;
	}
}
