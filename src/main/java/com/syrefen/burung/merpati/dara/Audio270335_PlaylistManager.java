/*
 * Runs playlist load, expand and save jobs one at a time on the worker thread of an Android
 * IntentService, and reports each outcome as a broadcast. A LOAD reads a playlist file and keeps
 * it only if it is new enough. An EXPAND builds a fuller playlist from the current one plus four
 * string-array resources. A SAVE writes the current playlist to a file. The result of LOAD or
 * EXPAND goes into one static current playlist that later EXPAND and SAVE jobs and other classes
 * read. Each step's status is also written to private shared preferences, so the static status
 * checks work without a running service instance.
 */
package com.syrefen.burung.merpati.dara;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio270335_PlaylistManager extends IntentService
{
	/**
	 * Actions accepted by the service. LOAD, EXPAND and SAVE are queued and handled in
	 * onHandleIntent. CANCEL is handled at once in onStartCommand.
	 */
	public static final String ACTION_SAVE 					= "com.syrefen.burung.merpati.dara.Audio270335.PlaylistManager.action.SAVE";		
	public static final String ACTION_LOAD  				= "com.syrefen.burung.merpati.dara.Audio270335.PlaylistManager.action.LOAD";		
	public static final String ACTION_EXPAND  				= "com.syrefen.burung.merpati.dara.Audio270335.PlaylistManager.action.EXPAND";		
	public static final String ACTION_CANCEL  				= "com.syrefen.burung.merpati.dara.Audio270335.PlaylistManager.action.CANCEL";		

	public static final String EXTRA_FILENAME  				= "com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING  	= "com.syrefen.burung.merpati.dara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID  			= "com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILES_RES_ID"; 
	public static final String EXTRA_TITLES_RES_ID			= "com.syrefen.burung.merpati.dara.PlaylistManager.extra.TITLES_RES_ID"; 
	public static final String EXTRA_DESCRIPTIONS_RES_ID	= "com.syrefen.burung.merpati.dara.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; 	
	public static final String EXTRA_TRACK_TYPES_RES_ID		= "com.syrefen.burung.merpati.dara.PlaylistManager.extra.TRACK_TYPES_RES_ID"; 		
	// -- how old the saved playlist file may be before it is treated as stale
	public static final String EXTRA_MAX_AGE_MILLISECS		= "com.syrefen.burung.merpati.dara.PlaylistManager.extra.MAX_AGE_MILLISECS"; 			
	
	/**
	 * Result broadcasts. Each carries EXTRA_FILENAME or EXTRA_PLAYLIST_ID where known. NOT_LOADED
	 * and ERROR also carry the status name in EXTRA_STATUS.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED  	= "com.syrefen.burung.merpati.dara.Audio270335.PlaylistManager.broadcast.PLAYLIST_LOADED";	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED= "com.syrefen.burung.merpati.dara.Audio270335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";	
	public static final String BROADCAST_PLAYLIST_EXPANDED  = "com.syrefen.burung.merpati.dara.Audio270335.PlaylistManager.broadcast.PLAYLIST_EXPANDED";	
	public static final String BROADCAST_PLAYLIST_SAVED  	= "com.syrefen.burung.merpati.dara.Audio270335.PlaylistManager.broadcast.PLAYLIST_SAVED";	
	public static final String BROADCAST_ERROR	  			= "com.syrefen.burung.merpati.dara.Audio270335.PlaylistManager.broadcast.ERROR";	
	public static final String EXTRA_STATUS 				= "com.syrefen.burung.merpati.dara.PlaylistManager.extra.STATUS";			
	public static final String EXTRA_PLAYLIST_ID 			= "com.syrefen.burung.merpati.dara.PlaylistManager.extra.PLAYLIST_ID";					
	
	/**
	 * Shared-preferences file holding the last status name under the STATUS key.
	 */
	private static final String PREFS_NAME 					= "com.syrefen.burung.merpati.dara.Audio270335.PlaylistManager";
	private static final String PREFS_STATUS				= "STATUS";	
	
	/**
	 * Static, so it is shared by every instance of this service and by callers of the static
	 * accessors. Each successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist					= null;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy,
	 * on the main thread, read them to cancel work in progress.
	 */
	private volatile PlaylistStatus status 					= PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	public Audio270335_PlaylistManager()
	{
		super("Audio270335_PlaylistManager");
	}

	/**
	 * The static checks go through getStatus, so they report the last persisted status even when
	 * the service is not running.
	 */
	static boolean isExpanding(ContextWrapper cw)
	{
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus ps = getStatus(cw);
		return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus ps = getStatus(cw);
		return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist aPlaylist) 
	{
		Audio270335_PlaylistManager.currentPlaylist = aPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored. Otherwise it maps the stored name back
	 * to its enum constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) 
	{
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;	
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS))
		{
			ps = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return ps;
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
	}
	
	/**
	 * The current store is marked CANCELLED only if the status is not SAVING, so a save still
	 * running is left to finish. An expander that is running or pending is cancelled either way.
	 */
	@Override
	public void onDestroy()
	{
		// let's make sure anything we were working on is cleaned up
		if (status != PlaylistStatus.SAVING && playlistStore != null)
		{
			if (playlistStore.isWriting() || playlistStore.isReading())
			{
				playlistStore.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			}
		}
		
		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so a CANCEL takes effect while
		// a long load or expand is still running. The worker sees the volatile flags and states
		// set here.
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{			
				cancelled = true;
				 	
				if (playlistStore != null)
				{
					playlistStore.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
	
				stopSelf();
			}
		}
		
		// The intent is still passed on and queued. A CANCEL then reaches onHandleIntent, which
		// matches no branch for it and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * The status is set in memory and also committed synchronously to preferences. A reader
	 * calling getStatus right after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus aStatus) 
	{
		status = aStatus;
		// also stored in shared preferences so that the static status checks can read it
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null)
			{
				prefEditor.putString(PREFS_STATUS, aStatus.name());
				prefEditor.commit();
			}
		}
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		// Gets data from the incoming Intent
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{			
				setStatus(PlaylistStatus.LOADING);
				
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 86,400,000 ms, which is 24 hours. A value of zero or less turns the
				// age check off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (playlistFilename != null && !"".equals(playlistFilename))
				{
					final Playlist pl = loadPlaylist(playlistFilename, maxAge);

					// Cancellation is checked before the result. Even a playlist that was read is
					// discarded, and an error broadcast is sent with status CANCELLED_LOADING.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
					else if (pl != null)
					{			
						// On success the status stays FRESH, as set in loadPlaylist, and the
						// loaded playlist becomes current before the broadcast goes out.
						if (pl != null)
						{
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        
					        currentPlaylist = pl;
					        localIntent.putExtra(EXTRA_FILENAME, playlistFilename);
	
					        this.sendBroadcast(localIntent);
						}
					}
					else
					{
						// A null result without cancellation means stale, not found or failed. The
						// status set in loadPlaylist travels in EXTRA_STATUS so receivers can tell
						// these cases apart.
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        localIntent.putExtra(EXTRA_STATUS, this.status.name());
				        localIntent.putExtra(EXTRA_FILENAME, playlistFilename);
				        
				        this.sendBroadcast(localIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{			
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expanding works on whatever playlist an earlier LOAD or setCurrentPlaylist left
				// as current. With none, the job ends at once with ERROR_EXPANDING.
				final Playlist playlist = getCurrentPlaylist();
				if (playlist != null)
				{
					final String playlistID = playlist.id;
					// A missing extra yields 0. The four ids are passed straight to
					// getStringArray, so callers must supply all of them.
					final int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// The boolean extra alone decides unless the filename is exactly the empty
					// string. With no filename extra the value can be true, and savePlaylist then
					// rejects the null name with ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && (boolean)intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					Playlist pl = null;
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							// Kept in a field rather than a local variable so that onStartCommand
							// and onDestroy can cancel it from the main thread.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null)
							{
								final String[] files = resources.getStringArray(filesID);
								final String[] titles = resources.getStringArray(titlesID);
								final String[] descs = resources.getStringArray(descsID);								
								final String[] types = resources.getStringArray(typesID);
								
								// Metadata is copied from the current playlist. The new playlist
								// differs only in the tracks built from the four arrays.
								expander.author		= playlist.author;
								expander.version	= playlist.version;																
								expander.description 	= playlist.description;
								expander.category	= playlist.category;
								
								pl = expander.expand(files, titles, descs, types).build();
							}
						}
					}
					
					// Cancellation of the expander wins over any built playlist. An error
					// broadcast is sent with status CANCELLED_EXPANDING.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
						broadcastError(null, playlistID);
					}
					else if (pl != null)
					{
						setStatus(PlaylistStatus.EXPANDED); 
						
						if (pl != null)
						{
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        
					        currentPlaylist = pl;
					        localIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
	
					        this.sendBroadcast(localIntent);
						}
						
						// The save runs on the same worker thread straight after the EXPANDED
						// broadcast. It moves the status on to SAVED or ERROR_SAVING and sends its
						// own broadcast.
						if (saveAfterExpanding)
						{
							savePlaylist(pl, filename);
						}
					}
					else if (!cancelled)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{			
				// Saves whatever playlist is current at the moment this queued job runs, not at
				// the moment the intent was sent.
				setStatus(PlaylistStatus.SAVING); 
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}	
		}
	}

	/**
	 * Status is always included. The filename and playlist id are added only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		final Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, this.status.name());
        
        if (filename != null)
        {
        	localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null)
        {
        	localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        
        this.sendBroadcast(localIntent);
	}
	
	/**
	 * Returns a playlist only when loading succeeds and the file is fresh. Every other outcome
	 * returns null and records why in the status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		Playlist pl = null;

		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null)
		{
			try
			{
				// The time is taken before loading, so time spent reading the file does not count
				// toward its age.
				long timeNow = System.currentTimeMillis();
				
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.isFailed())
				{
					// a file older than maxAge, or dated in the future, is stale
					long lastModifiedAge = timeNow - playlistStore.timestamp;
					// For example, with the 24-hour default, a file stamped 25 hours ago has an
					// age of 90,000,000 ms, which exceeds 86,400,000, so it is STALE and never
					// read. A timestamp ahead of the clock gives a negative age and is treated the
					// same way.
					if (maxAge > 0 && (lastModifiedAge < 0 || lastModifiedAge > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						pl = playlistStore.read(this); 
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistStore.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} 
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}
		
		return pl;
	}

	/**
	 * Sets success only after save returns without an IOException. A null playlist, a null or
	 * empty filename, or a failed write all end in ERROR_SAVING and an error broadcast carrying
	 * the filename.
	 */
	private void savePlaylist(Playlist pl, String filename)
	{
		boolean success = false;
		
		if (pl != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces playlistStore, so a later CANCEL or onDestroy acts on this save's store.
			playlistStore = new Playlist.PlaylistLoader(pl);
			if (playlistStore != null)
			{
				try 
				{
					playlistStore.save(this, filename);
					
					success = true; 
					setStatus(PlaylistStatus.SAVED);
				
					Intent localIntent = new Intent(); 
					localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        localIntent.putExtra(EXTRA_FILENAME, filename);
			        sendBroadcast(localIntent);
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}
	
		if (!success)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);	
			broadcastError(filename, null);
		}
	}
}
