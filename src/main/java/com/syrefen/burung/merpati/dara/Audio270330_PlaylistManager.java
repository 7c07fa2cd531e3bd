/*
 * Runs as an IntentService that loads, expands and saves one shared playlist on its worker thread,
 * and reports each outcome by broadcast. onHandleIntent dispatches on the intent action. LOAD
 * reads a file through a PlaylistLoader and checks its age. EXPAND rebuilds the current playlist
 * from four string-array resources through a PlaylistExpander. SAVE writes the current playlist.
 * Each step records a PlaylistStatus both in a volatile field and in private SharedPreferences, so
 * the static queries can report progress to other components. A CANCEL intent is acted on in
 * onStartCommand, so it can flag the running loader or expander while another intent is still
 * being handled.
 */
package com.syrefen.burung.merpati.dara;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio270330_PlaylistManager extends IntentService {

	/**
	 * Name of the private preferences file whose only key used here is "STATUS".
	 */
	private static final String MY_PREFS_NAME = "com.syrefen.burung.merpati.dara.Audio270330.PlaylistManager";
	
	/**
	 * Static, so callers in the same process share it with the service. The loaded and expanded
	 * broadcast helpers set it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL and never cleared in this class, so it marks every later LOAD or EXPAND
	 * handled by the same instance as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. setStatus always stores an enum constant's
	 * name(), which lets valueOf parse it back.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return (getStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPAND can end in a save, so both states count as work that touches the playlist file.
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	public Audio270330_PlaylistManager() {
		super("Audio270330_PlaylistManager");
	}

	@Override
	public void onCreate() {
    	super.onCreate();
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// onHandleIntent handles intents one at a time, so a CANCEL there would run only after the
    	// current load or expand finished. Checking it here lets it reach the worker's loader and
    	// expander at once.
    	if (intent != null && "com.syrefen.burung.merpati.dara.Audio270330.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
	    	cancelled = true;
	    	if (loader != null) {
	    		loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
	    	}
	    	if (expander != null) {
	    		expander.cancel();
	    	}
	    	this.stopSelf();
    	}
        // The CANCEL intent is still passed on and queued, and it later reaches the empty CANCEL
        // branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
    
	@Override
	public void onDestroy() {
		// While status is SAVING, the loader is left alone so a save in progress is not flagged as
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
			loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if ("com.syrefen.burung.merpati.dara.Audio270330.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME");
			// Defaults to 86400000 ms, which is 24 hours.
			long maxAgeMillis = intent.getLongExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else {
				Playlist pl = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked after loading returns, so it replaces whatever status
				// loadPlaylist set and discards any playlist read.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else {
					if (pl != null) {
						broadcastPlaylistLoaded(filename, pl);
					}
					else {
						// Here status is STALE, NOT_FOUND or ERROR_LOADING, or FRESH if read
						// returned null, and it is sent in the broadcast.
						broadcastPlaylistNotLoaded(filename);
					}
				}
			}
		} 
		else if ("com.syrefen.burung.merpati.dara.Audio270330.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist pl = getCurrentPlaylist();
			String plID = null;
			if (pl != null) {
				plID = pl.id;
				Playlist unexpandedPL = pl;
				int fileResID = intent.getIntExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILES_RES_ID", 0);
				int titleResID = intent.getIntExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descResID = intent.getIntExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypeResID = intent.getIntExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME");
	            // An empty filename turns saving off. A null filename still lets the flag through,
	            // and savePlaylist then reports ERROR_SAVING.
	            boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				// A CANCEL that arrived before expansion began skips the resource reads entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pl.id);
					pl = null;
				}
				else if (unexpandedPL != null) {
					pl = null;
					String[] files = null;
					String[] titles = null;
					String[] descs = null;
					String[] trackTypes = null;
					Resources res = getResources();
					if (res != null) {
						// This runs synchronously.				
						expander = new Playlist.PlaylistExpander(unexpandedPL.id, unexpandedPL.name);
						if (expander != null) {
							// The four arrays are passed together to expand, which turns them into
							// the tracks of the new playlist.
							files = res.getStringArray(fileResID);
							titles = res.getStringArray(titleResID);
							descs = res.getStringArray(descResID);
							trackTypes = res.getStringArray(trackTypeResID);
							expander.description = unexpandedPL.description;
							expander.author = unexpandedPL.author;
							expander.version = unexpandedPL.version;
							expander.category = unexpandedPL.category;
							pl = expander.expand(files,  titles, descs, trackTypes).build();
						}
					}
				}
				// Expander cancellation wins even if expand and build returned a playlist, so a
				// cancelled result is never published.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, plID);
				}
				else if (pl != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (pl != null) {
						broadcastPlaylistExpanded(plID, pl);
					}
					if (saveAfterExpanding) {
						// The save runs after the expanded broadcast, so status moves EXPANDED,
						// then SAVING, then SAVED or ERROR_SAVING.
						savePlaylist(pl, filename);
					}
				}
				else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, plID);
				}
			}
			else {
				// With no current playlist there is nothing to expand, so the error carries no
				// playlist id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, plID);
			}
		}
		else if ("com.syrefen.burung.merpati.dara.Audio270330.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves the static current playlist. If none is loaded, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME"));
		}
		else if ("com.syrefen.burung.merpati.dara.Audio270330.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}
	
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
	        try {
				// The clock is read before loading, so time spent loading does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					// A maxAgeMillis of zero or less turns the age check off. A negative age,
					// meaning the timestamp is in the future, counts as stale. Example: with a max
					// of 86400000 and a timestamp 90000000 ms before now, age is 90000000, so the
					// status is STALE and read is skipped.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						pl = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} 
	        catch (FileNotFoundException fnfe) {
	        	setStatus(PlaylistStatus.NOT_FOUND);
			} 
	        catch (IOException e) {
	        	e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
    }
    
	private void savePlaylist(Playlist pl, String filename) {
		if (pl == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
        setStatus(PlaylistStatus.SAVING);
		// Replaces any loader left from a load, so a later CANCEL or onDestroy acts on this save's
		// loader.
		loader = new Playlist.PlaylistLoader(pl);
		if (loader != null) {
	        try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} 
	        catch (IOException e) {
	        	e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_SAVING);
	        	broadcastError(filename, null);
			}
		}
	}

	private void broadcastError(String filename, String plID) {
		Intent intent = new Intent();
        intent.setAction("com.syrefen.burung.merpati.dara.Audio270330.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status name so receivers can tell cancellation from the various error
        // causes.
        intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", filename);
        }
        if (plID != null) {
            intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.PLAYLIST_ID", plID);
        }
        this.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist pl) {
		Intent intent = new Intent();
        intent.setAction("com.syrefen.burung.merpati.dara.Audio270330.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The playlist is published before the broadcast because the intent carries only the
        // filename, and receivers fetch the playlist through getCurrentPlaylist.
        currentPlaylist = pl;
        intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", filename);
        this.sendBroadcast(intent); 
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
        intent.setAction("com.syrefen.burung.merpati.dara.Audio270330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", filename);
        this.sendBroadcast(intent); 
	}
	
	private void broadcastPlaylistExpanded(String plID, Playlist pl) {
		Intent intent = new Intent();
        intent.setAction("com.syrefen.burung.merpati.dara.Audio270330.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = pl;
        // Uses the id of the expanded playlist passed in, not the plID argument.
        intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.PLAYLIST_ID", pl.id);
        this.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.syrefen.burung.merpati.dara.Audio270330.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", filename);
        this.sendBroadcast(intent);
	}
	
    /**
     * The field is updated first for this instance. commit then writes synchronously, so getStatus
     * elsewhere sees the new value once commit returns.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
    }
}
