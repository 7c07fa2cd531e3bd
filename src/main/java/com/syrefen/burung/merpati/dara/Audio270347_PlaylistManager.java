/*
 * Runs playlist load, expand and save requests one at a time on a worker thread and reports each
 * outcome by broadcast. Loading reads a file through a Playlist.PlaylistLoader and keeps the
 * result only if its timestamp is recent enough. Expanding rebuilds the current playlist from four
 * string-array resources through a Playlist.PlaylistExpander, and can save the result afterwards.
 * The loaded or expanded playlist is held in a static field that other code reads through
 * getPlaylist. Each setStatus call also writes the status to shared preferences, so callers can
 * poll it through getStatus and the is* helpers. Cancel requests are acted on in onStartCommand,
 * ahead of the queue, and mark the running loader or expander as cancelled.
 */
package com.syrefen.burung.merpati.dara;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * --------------------------------------------------------------------------------------------------
 * Service to load, expand and save playlists.
 * --------------------------------------------------------------------------------------------------
 */
public class Audio270347_PlaylistManager extends IntentService {

	// The current playlist.
	private static Playlist playlist;

	// Helper classes
	private volatile Playlist.PlaylistLoader _loader;
	/**
	 * Both helpers are written on the worker thread and read from the main thread in
	 * onStartCommand and onDestroy, which is why they are volatile.
	 */
	private volatile Playlist.PlaylistExpander _expander;

	// Current status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // We start off not knowing anything.

	// Syncronisation
	private volatile boolean cancelled;

	// Intent actions
	final private static String ACTION_LOAD = 
			"com.syrefen.burung.merpati.dara.Audio270347.PlaylistManager.action.LOAD";

	final private static String ACTION_EXPAND = 
			"com.syrefen.burung.merpati.dara.Audio270347.PlaylistManager.action.EXPAND";

	final private static String ACTION_SAVE = 
			"com.syrefen.burung.merpati.dara.Audio270347.PlaylistManager.action.SAVE";

	final private static String ACTION_CANCEL = 
			"com.syrefen.burung.merpati.dara.Audio270347.PlaylistManager.action.CANCEL";

	// Intent broadcast actions
	private final static String BROADCAST_PLAYLIST_LOADED =
			"com.syrefen.burung.merpati.dara.Audio270347.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.syrefen.burung.merpati.dara.Audio270347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private final static String BROADCAST_PLAYLIST_EXPANDED =
			"com.syrefen.burung.merpati.dara.Audio270347.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private final static String BROADCAST_PLAYLIST_SAVED =
			"com.syrefen.burung.merpati.dara.Audio270347.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// Error broadcast
	private final static String BROADCAST_ERROR =
			"com.syrefen.burung.merpati.dara.Audio270347.PlaylistManager.broadcast.ERROR";

	// Intent extras
	final private static String EXTRA_FILENAME =
			"com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME"; 
	final private static String EXTRA_MAX_AGE_MILLISECS =
			"com.syrefen.burung.merpati.dara.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final private static String EXTRA_FILES_RES_ID =
			"com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILES_RES_ID";
	final private static String EXTRA_TITLES_RES_ID =
			"com.syrefen.burung.merpati.dara.PlaylistManager.extra.TITLES_RES_ID";
	final private static String EXTRA_DESCRIPTIONS_RES_ID =
			"com.syrefen.burung.merpati.dara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final private static String EXTRA_TRACK_TYPES_RES_ID =
			"com.syrefen.burung.merpati.dara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	final private static String EXTRA_SAVE_AFTER_EXPANDING =
			"com.syrefen.burung.merpati.dara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	final private static String EXTRA_STATUS =
			"com.syrefen.burung.merpati.dara.PlaylistManager.extra.STATUS";
	final private static String EXTRA_PLAYLIST_ID =
			"com.syrefen.burung.merpati.dara.PlaylistManager.extra.PLAYLIST_ID";

	// Shared preferences keys
	final private static String PREFS_NAME =
    		"com.syrefen.burung.merpati.dara.Audio270347.PlaylistManager"; 
	final private static String PREF_KEY_STATUS =
    		"STATUS"; 

    /*
	 * Constructor.
	 */
    public Audio270347_PlaylistManager() {
		// The name is used for the worker thread that runs onHandleIntent.
		super("Audio270347_PlaylistManager");
	}

    /*
     * Get the static playlist.
     */
    static Playlist getPlaylist() {
    	// Null until a load or expansion succeeds or setPlaylist is called.
    	return playlist;
    }

    /*
     * Called when the service is created.
     */
    @Override
    public void onCreate() {
    	super.onCreate();
    }

    /*
     * Access the current status saved in the shared preferences.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // Default to unknown.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Get saved status.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Reads the persisted value, so it can be called from any component without a running
        // service.
        if (prefs != null) {
	        if (prefs.contains(PREF_KEY_STATUS)) {
	        	// The stored string is always an enum name written by setStatus; contains() is
	        	// checked first, so the default passed here is not used.
	        	status = PlaylistStatus.valueOf(
	        			prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
	        }
        }

        return status;
    }

    /*
     * Set the static playlist.
     */
    static void setPlaylist(Playlist pl) {
    	playlist = pl;
    }

    /*
     * Save the playlist to a file.
     */
    private void savePlaylist(Playlist pl, String filename) {
    	// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
    	// error broadcast.
    	if (pl != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		_loader = new Playlist.PlaylistLoader(pl);
    		if (_loader == null) {
    			return;
    		}
    		try {
    			_loader.save(this, filename);
    			// SAVED is set only when save returns without an IOException.
    			setStatus(PlaylistStatus.SAVED);

    			// Send a broadcast to indicate that the playlist is saved.
    			Intent intent = new Intent();
    			intent.setAction(BROADCAST_PLAYLIST_SAVED);
    			intent.addCategory(Intent.CATEGORY_DEFAULT);
    			intent.putExtra(EXTRA_FILENAME, filename);
    			sendBroadcast(intent);
    			return;
    		} catch (IOException e) {
    			// An IOException falls through to the shared error path below.
    			e.printStackTrace();
    		}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }

    /*
     * Load the playlist from a file.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		// Stays null unless the file loads, is not cancelled or failed, and passes the age check.
		Playlist pl = null;

		_loader = new Playlist.PlaylistLoader();
		if (_loader != null) {
			try {
				// The time is taken before the load, so the age is measured from when the request
				// started.
				long thisDateTime = System.currentTimeMillis();
				_loader.load(this, filename);
				if (!_loader.isCancelled() && !_loader.isFailed()) {
					// Example: a file stamped two hours ago gives an age of 7,200,000 ms, which is
					// within the one-day default of 86,400,000 ms, so it is FRESH. A timestamp in
					// the future gives a negative age and counts as STALE. A max age of zero or
					// less disables the check.
					long ageMilliSecs = thisDateTime - _loader.timestamp;
					if ((maxAgeMilliSecs <= 0) || (ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMilliSecs)) {
						pl = _loader.read(this);
						setStatus(PlaylistStatus.FRESH);						
					} else {
						setStatus(PlaylistStatus.STALE);						
					}
				} else if (_loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException must be caught before IOException because it is a
				// subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return pl;
    }

    /*
     * Set the current status and persist it to the shared preferences.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;

        // Save current status.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
            	edit.putString(PREF_KEY_STATUS, newStatus.name());
            	// commit() writes synchronously, so a getStatus call made right after sees the new
            	// value.
            	edit.commit();
            }
        }
    }

    /*
     * Broadcast an error.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status in effect at the time of the call, which is why callers set the error
		// status first.
		intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(intent);
    }

    /*
     * Indicate that the playlist is currently expanding.
     */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status rather than the field, so it works without a service
		// instance.
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

    /*
     * Indicate that the playlist is currently loading.
     */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as loading.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

    /*
     * Indicate that the playlist is currently saving.
     */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as saving, since an expansion may end with a save.
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/*
	 * When service stops.
	 */
    @Override
    public void onDestroy() {
    	// If the playlist is currently loading or expanding then cancel.
        if (status != PlaylistStatus.SAVING && _loader != null && (_loader.isReading() || _loader.isWriting())) {
        	_loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }
        // Only an expander that is pending or running is cancelled.
        if (_expander != null && (_expander.isPending() || _expander.isRunning())) {
        	_expander.cancel();
        }
        super.onDestroy();
    }

	/*
	 * Handle a request to the service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the caller gives no maximum age.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
					
					// The cancel checks come before the result, so a playlist loaded while a
					// cancel arrived is discarded rather than published.
					if ((cancelled) || 
						(_loader != null && _loader.isCancelled()) ||
						(_expander != null && _expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced only on a successful load.
							playlist = loadedPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// A null result without a cancel means a stale, missing or unreadable
						// file.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This carries the status left by loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// A missing or empty filename is reported as a load error without touching the
					// file system.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				Resources res = null;
				// Expands whatever playlist the static field holds, so a load or setPlaylist must
				// come first.
				Playlist unexpandedPlaylist = playlist;
				if (unexpandedPlaylist != null) {
					String playlistId = unexpandedPlaylist.id;
					// The four resource ids must each name a string array; they are passed
					// straight to getStringArray.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename still reads the extra,
					// but savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(filename) ? false : 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
					} else if (unexpandedPlaylist != null) {
						res = this.getResources();
						if (res != null) {
							// Get the lists of items to expand.
							_expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
							if (_expander != null) {
								final String[] audioItemFiles = res.getStringArray(filesResId);
								final String[] audioItemTitles = res.getStringArray(titlesResId);
								final String[] audioItemDescriptions = res.getStringArray(descriptionsResId);
								final String[] audioItemTrackTypes = res.getStringArray(trackTypesResId);
								
								// These fields are copied so the expanded playlist keeps the
								// original's metadata.
								_expander.description = unexpandedPlaylist.description;
								_expander.author = unexpandedPlaylist.author;
								_expander.version = unexpandedPlaylist.version;
								_expander.category = unexpandedPlaylist.category;

								expandedPlaylist = 
										_expander
											.expand(audioItemFiles, audioItemTitles, audioItemDescriptions, audioItemTrackTypes)
											.build();
							}
						}
					}
					
					// This check keeps an early cancel from being reported twice.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// The cancel has already been reported above.
					} else if ((_expander != null && _expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// Broadcast that we've expanded the playlist.
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so receivers
							// that call getPlaylist get the expanded one.
							playlist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						
						// If the save is requested after expanding then save.
						if (saveAfterExpanding) {
					    	// Runs after the expanded broadcast, so status moves on from EXPANDED
					    	// to SAVING and then SAVED or ERROR_SAVING.
					    	savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No current playlist to expand, so there is no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the static playlist; if it is null, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				// Load the required data from the intent extras.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Save the playlist to a file.
		    	savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

    /*
     * Handle cancel requests as soon as they arrive, before queued intents are processed.
     */
	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		// Runs on the main thread as each start request arrives, before the intent is queued for
		// onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				// Cancel loading
				if (_loader != null) {
					// Marking the loader CANCELLED lets loadPlaylist and the load branch see
					// isCancelled().
					_loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}

				// Cancel expansion
				if (_expander != null) {
					_expander.cancel();
				}

				// Stopping the service also runs onDestroy, which repeats the helper cancels.
				stopSelf();
	        }
		}

		// The superclass still queues every intent, including the cancel, which onHandleIntent
		// then ignores.
		return super.onStartCommand(intent, flags, startID);
	}
}
