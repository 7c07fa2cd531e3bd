/*
 * Runs playlist load, expand and save jobs as a queued background service and reports each outcome
 * by broadcast. Each LOAD, EXPAND or SAVE intent goes through onHandleIntent on one worker thread,
 * one at a time, while CANCEL is caught earlier in onStartCommand so it can stop a running job.
 * The playlist is shared through the static currentPlaylist: LOAD and EXPAND set it, and EXPAND
 * and SAVE read it. Every status change is also written to SharedPreferences, so other components
 * can poll it through the static helpers without binding to the service.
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
 * The volatile fields are written on the worker thread and read from the main thread in
 * onStartCommand and onDestroy, so the loader and expander stay reachable for cancellation while a
 * job runs.
 */
public class Audio270317_PlaylistManager extends IntentService {
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private static Playlist currentPlaylist;
	private volatile boolean cancelled;

	/**
	 * The name given to super names the worker thread. Status starts as UNKNOWN until the first
	 * job writes one.
	 */
	public Audio270317_PlaylistManager(){
		super("Audio270317_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Holds whatever the last successful LOAD or EXPAND stored, or a value set through
	 * setCurrentPlaylist. It is null until one of these happens.
	 */
	static final Playlist getCurrentPlaylist() {
		return Audio270317_PlaylistManager.currentPlaylist;
	}

	/**
	 * Returns null when the read is cancelled, fails, or the file is stale, missing or unreadable.
	 * On cancel the status is left as the caller set it; a reader failure sets ERROR_LOADING.
	 */
	private final Playlist loadPlaylist(String filename, final long maxAgeMillis) {
		Playlist ret = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader == null) {
			ret = null;
		}
		else {
			try {
				// The time is taken before the load, so the age check compares against when the
				// request started.
				final long now = System.currentTimeMillis();
				this.playlistLoader.load(this,filename);
				if (this.playlistLoader.isCancelled() || this.playlistLoader.isFailed()) {
					ret = null;
					if (!this.playlistLoader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					// Worked example: with maxAgeMillis 86400000 and a file timestamp 90000000 ms
					// before now, the age is over the limit, so the status becomes STALE. A
					// timestamp in the future gives a negative age and is also treated as stale.
					final long fileTime = this.playlistLoader.timestamp;
					// maxAgeMillis <= 0 means "never expire"
					long age = now - fileTime;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						ret = null;
					}
					else {
						// FRESH is set after read returns, even if read gives back null.
						// onHandleIntent then broadcasts PLAYLIST_NOT_LOADED carrying FRESH.
						ret = this.playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e) {
				ret = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				ret = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}

	/**
	 * Reads the value that setStatus stores in the same preferences file and key. valueOf needs
	 * the stored text to be an exact constant name. Returns UNKNOWN when nothing has been stored
	 * yet.
	 */
	static final PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = cw.getSharedPreferences("com.syrefen.burung.merpati.dara.Audio270317.PlaylistManager",Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			ret = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return(ret);
	}

	static final void setCurrentPlaylist(Playlist invoked_val) {
		Audio270317_PlaylistManager.currentPlaylist = invoked_val;
	}

	/**
	 * Ends in exactly one of two outcomes. Success sets SAVED and broadcasts PLAYLIST_SAVED, then
	 * returns early. A null playlist, a null or empty filename, or an IOException falls through to
	 * ERROR_SAVING and an ERROR broadcast.
	 */
	private final void savePlaylist(Playlist pl, String filename) {
		if (pl != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		this.playlistLoader = new Playlist.PlaylistLoader(pl);
    		if (this.playlistLoader == null) return;
    		try {
    			this.playlistLoader.save(this, filename);
    			setStatus(PlaylistStatus.SAVED);
    			Intent broadcastIntent = new Intent();
    			broadcastIntent.setAction("com.syrefen.burung.merpati.dara.Audio270317.PlaylistManager.broadcast.PLAYLIST_SAVED");
    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			broadcastIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", filename);
    			sendBroadcast(broadcastIntent);
    			return;
    		}
    		catch (IOException e) {
    			e.printStackTrace();
    		}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The in-memory status and the persisted copy are updated together. commit writes
	 * synchronously, so a poller that reads after this call sees the new value.
	 */
	private final void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		final SharedPreferences sp = this.getSharedPreferences("com.syrefen.burung.merpati.dara.Audio270317.PlaylistManager",Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString("STATUS", newStatus.name());
				ed.commit();
			}
		}
	}

	/**
	 * The ERROR broadcast always carries the current status name, so receivers can tell which
	 * failure or cancel occurred. The filename and playlist id are added only when they are
	 * non-null.
	 */
	private final void broadcastError(String filename, String bandId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.syrefen.burung.merpati.dara.Audio270317.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", filename);
		}
		if (bandId != null) {
			broadcastIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.PLAYLIST_ID", bandId);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * These helpers read the persisted status, not an instance field, so any ContextWrapper can
	 * call them whether or not the service is running.
	 */
	static final boolean isExpanding(ContextWrapper cw) {
		return Audio270317_PlaylistManager.getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static final boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus stat = Audio270317_PlaylistManager.getStatus(cw);
		return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
	}

	static final boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus stat = Audio270317_PlaylistManager.getStatus(cw);
		return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader is not marked CANCELLED while the status is SAVING, so a save that is under way
		// is not interrupted when the service is destroyed.
		if (this.status != PlaylistStatus.SAVING) {
    		if (this.playlistLoader != null) {
    			if (this.playlistLoader.isReading() || this.playlistLoader.isWriting()) {
    				this.playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
    			}
    		}
		}
		if (this.playlistExpander != null) {
			if (this.playlistExpander.isPending() || this.playlistExpander.isRunning()) {
				this.playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.syrefen.burung.merpati.dara.Audio270317.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.MAX_AGE_MILLISECS",86400000L);
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					final Playlist pl = loadPlaylist(filename,maxAgeMillis);
					// Cancellation takes priority over the load result. Any cancelled flag reports
					// CANCELLED_LOADING, even if a playlist was read.
					if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else {
						if (pl != null) {
							if (pl != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.syrefen.burung.merpati.dara.Audio270317.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is stored before sending the broadcast, so a
								// receiver that calls getCurrentPlaylist on PLAYLIST_LOADED gets
								// the new one.
								Audio270317_PlaylistManager.currentPlaylist = pl;
								broadcastIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						}
						else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.syrefen.burung.merpati.dara.Audio270317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status sent here is the one left by loadPlaylist, for example
							// STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.STATUS", this.status.name());
							broadcastIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			}
			else if ("com.syrefen.burung.merpati.dara.Audio270317.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist unexpandedPl = Audio270317_PlaylistManager.currentPlaylist;
				if (unexpandedPl == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
				else {
					// The id is taken from the playlist before expanding, so error broadcasts can
					// name it even when expansion produces nothing.
					final String bandId = unexpandedPl.id;
					final int filesResId = intent.getIntExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILES_RES_ID",0);
					final int titlesResId = intent.getIntExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.TITLES_RES_ID",0);
					final int descriptionsResId = intent.getIntExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
					final int trackTypesResId = intent.getIntExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
					final String filename = intent.getStringExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test here; savePlaylist then rejects
					// it with ERROR_SAVING.
					final boolean saveAfterExpanding = ((! "".equals(filename)) && intent.getBooleanExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false));
					Playlist pl = null;
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, unexpandedPl.id);
					}
					else {
						if (unexpandedPl != null) {
							final Resources res = getResources();
							if (res != null) {
								this.playlistExpander = new Playlist.PlaylistExpander(unexpandedPl.id,unexpandedPl.name);
								if (this.playlistExpander != null) {
									// The four resource ids default to 0 when their extras are
									// absent. Each one names a string array that is passed in
									// order to expand.
									final String files[] = res.getStringArray(filesResId);
									final String titles[] = res.getStringArray(titlesResId);
									final String descriptions[] = res.getStringArray(descriptionsResId);
									final String trackTypes[] = res.getStringArray(trackTypesResId);
									this.playlistExpander.author = unexpandedPl.author;
									this.playlistExpander.version = unexpandedPl.version;
									this.playlistExpander.description = unexpandedPl.description;
									this.playlistExpander.category = unexpandedPl.category;
									pl = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// This branch exists so that a cancel seen before expansion is not broadcast a
					// second time.
					if (this.status == PlaylistStatus.CANCELLED_EXPANDING) {
						// already reported above
					}
					else if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, bandId);
					}
					else {
						if (pl != null) {
							// EXPANDED is set before the optional save. The save then moves the
							// status through SAVING to SAVED or ERROR_SAVING.
							this.setStatus(PlaylistStatus.EXPANDED);
							if (pl != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.syrefen.burung.merpati.dara.Audio270317.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Audio270317_PlaylistManager.currentPlaylist = pl;
								broadcastIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.PLAYLIST_ID", pl.id);
								sendBroadcast(broadcastIntent);
							}
							if (saveAfterExpanding) {
								savePlaylist(pl,filename);
							}
						}
						else {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError((String)null, bandId);
						}
					}
				}
			}
			else if ("com.syrefen.burung.merpati.dara.Audio270317.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again itself, and it saves whatever currentPlaylist
				// holds at this moment.
				this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME");
				savePlaylist(Audio270317_PlaylistManager.currentPlaylist,filename);
			}
			else if ("com.syrefen.burung.merpati.dara.Audio270317.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so it can reach a job
			// already running on the worker. The cancelled flag stays true for the rest of this
			// service instance. The CANCEL intent is still passed to super and queued, and
			// onHandleIntent then does nothing with it.
			if ("com.syrefen.burung.merpati.dara.Audio270317.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (this.playlistLoader != null) {
					this.playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
