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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * 
 * This service loads, expands and saves playlists and broadcasts the outcome
 * of each request.
 * 
 * It also maintains a static instance to the current playlist that can be used by the
 * calling activity for any further manipulation.
 * 
 */
public class Audio270304_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and by callers through the static accessors. LOAD and EXPAND
	 * replace it only on success. SAVE and EXPAND read it.
	 */
	private static Playlist		currentPlaylist;
	/**
	 * Cancellation fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean    cancelled;
	private volatile Playlist.PlaylistLoader	 loader;
	private volatile Playlist.PlaylistExpander	 expander;
	private volatile PlaylistStatus			 	 status = PlaylistStatus.UNKNOWN;
		
	public Audio270304_PlaylistManager() {
		super( "Audio270304_PlaylistManager" );
	}
	
	/**
	 * Load saved playlist
	 * @param filename the file containing the saved playlist
	 * @param maxAgeInMilliSecs the maximum age of the file before it becomes invalid
	 * @return playlist
	 */
	private Playlist loadPlaylist( String filename, long maxAgeInMilliSecs ) {
		Playlist	result = null;
		loader			  = new Playlist.PlaylistLoader();
		
		// Try & load the playlist
		if ( loader != null ) {
			try			{			
				// The time is taken before opening, so the file's age is measured from when the
				// request started.
				long now = System.currentTimeMillis();
				
				loader.load( Audio270304_PlaylistManager.this, filename );				
				
				// A loader that opened but ended cancelled or failed yields null. A failed loader
				// sets ERROR_LOADING; a cancelled one is reported by the caller.
				if ( ( loader.isCancelled() ) || ( loader.isFailed() ) ) {
					result = null;				
					if ( loader.isFailed() ) {
						updateStatus( PlaylistStatus.ERROR_LOADING );
					}
					
				} else {
					// file found and opened but check it's still valid
					long difference = ( now - loader.timestamp );
					
					// A max age of zero or less means the file never expires,
					// otherwise the file is only accepted if its age lies within the max age
					if ( maxAgeInMilliSecs <= 0 || ( ( difference >= 0 ) && ( difference <= maxAgeInMilliSecs ) ) ) {
						result = loader.read( Audio270304_PlaylistManager.this );
						updateStatus( PlaylistStatus.FRESH );
						
					} else {					
						result = null;
						updateStatus( PlaylistStatus.STALE );
					}				
				}
			
			} catch ( FileNotFoundException error ) {
				// doesn't exist
				result = null;
				// This catch must stay before IOException; FileNotFoundException is a subclass and
				// would otherwise never be reached.
				updateStatus( PlaylistStatus.NOT_FOUND );
				
			} catch ( IOException error ) {
				// Error loading file
				error.printStackTrace();
				result = null;
				updateStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		
		return result;
	}
	
	/**
	 * @return current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Get the status of the playlist manager
	 * @param context
	 */
	static PlaylistStatus getStatus( ContextWrapper context ) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The preferences name and "STATUS" key must match updateStatus, or readers will only ever
		// see UNKNOWN.
		SharedPreferences prefs = context.getSharedPreferences( "com.syrefen.burung.merpati.dara.Audio270304.PlaylistManager", Context.MODE_PRIVATE );
		
		if ( ( prefs != null ) && prefs.contains( "STATUS" ) ) {			
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// PlaylistStatus constant.
			result = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
		}
		
		return result;
	}
	
	/**
	 * Set the current playlist
	 * @param playlist
	 */
	static void setCurrentPlaylist( Playlist playlist ) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Save the playlist
     * @param playlist The playlist to be saved
	 * @param filename the file to save the playlist to
	 */
	private void savePlaylist( Playlist playlist, String filename ) {
		// if a playlist to save has been given and a filename has been given...
		if ( ( playlist                           != null ) &&
			 ( filename                           != null ) &&			 
			 ( !"".equals( filename )             ) ) {
			
			// While the status is SAVING, onDestroy leaves the loader uncancelled, so a save in
			// progress is allowed to finish.
			updateStatus( PlaylistStatus.SAVING );
			// This replaces the loader field, so a CANCEL arriving now targets the save loader,
			// not an earlier load.
			loader = new Playlist.PlaylistLoader( playlist );
			
			if ( loader == null ) {
				return;
			}
			
			// Try & save the playlist
			try { 
				loader.save( Audio270304_PlaylistManager.this, filename );
				updateStatus( PlaylistStatus.SAVED );
				
				// Notify any interested parties that the playlist has now been saved
				Intent playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction( "com.syrefen.burung.merpati.dara.Audio270304.PlaylistManager.broadcast.PLAYLIST_SAVED" );
				playlistSavedIntent.addCategory( Intent.CATEGORY_DEFAULT );
				playlistSavedIntent.putExtra( "com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", filename );
				sendBroadcast( playlistSavedIntent );	
				
				// Success returns here; every other path falls through to ERROR_SAVING.
				return;
				
			} catch ( IOException error ) {
				// Error saving file
				error.printStackTrace();
			}
		}
		
		// Notify any interested parties that we couldn't save the playlist!
		updateStatus( PlaylistStatus.ERROR_SAVING );
		// Reached on a null playlist, a null or empty filename, or an IOException. The filename
		// may be null here and is then omitted from the broadcast.
		broadcastError( filename, null );
	}
	
	/**
	 * Update & save the status of the manager so it can be read from anywhere
	 * @param newStatus the new status
	 */
	private void updateStatus( PlaylistStatus newStatus ) {
		// The field is set first because broadcastError and the load-failure broadcast send the
		// in-memory status.
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences( "com.syrefen.burung.merpati.dara.Audio270304.PlaylistManager", Context.MODE_PRIVATE );
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString( "STATUS", newStatus.name() );
				// commit() writes synchronously, so getStatus sees the new value before any
				// broadcast that follows.
				editor.commit();
			}
		}		
	}

	/**
	 * Broadcast error
	 * @param filename playlist file
	 * @param playlistId playlist id
	 */
	private void broadcastError( String filename, String playlistId ) {
		Intent errorIntent = new Intent();
		errorIntent.setAction( "com.syrefen.burung.merpati.dara.Audio270304.PlaylistManager.broadcast.ERROR" );
		errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
		// Carries whatever status was set last, so callers must update the status before calling
		// this.
		errorIntent.putExtra( "com.syrefen.burung.merpati.dara.PlaylistManager.extra.STATUS", status.name() );
		if ( filename != null ) {
			errorIntent.putExtra( "com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", filename );
		}
				
		if ( playlistId != null ) {
			errorIntent.putExtra( "com.syrefen.burung.merpati.dara.PlaylistManager.extra.PLAYLIST_ID", playlistId );
		}

		sendBroadcast( errorIntent );			
	}
	
	/**
	 * @param context
	 * @return if the playlist manager is expanding a playlist
	 */
	static boolean isExpanding( ContextWrapper context ) {
		return ( getStatus( context ) == PlaylistStatus.EXPANDING );
	}
	
	/**
	 * @param context
	 * @return if the playlist manager is loading or expanding a playlist
	 */
	static boolean isLoadingOrExpanding( ContextWrapper context ) {
		PlaylistStatus currentStatus = getStatus( context );
		return ( ( currentStatus == PlaylistStatus.LOADING ) || ( currentStatus == PlaylistStatus.EXPANDING ) );
	}
	
	/**
	 * @param context
	 * @return if the playlist manager is saving or expanding a playlist
	 */
	static boolean isSavingOrExpanding( ContextWrapper context ) {
		PlaylistStatus currentStatus = getStatus( context );
		return ( ( currentStatus == PlaylistStatus.SAVING ) || ( currentStatus == PlaylistStatus.EXPANDING ) );
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A running save is never interrupted here. Loads are cancelled, and any pending or
		// running expansion is cancelled as well.
		if ( ( status != PlaylistStatus.SAVING ) && 
			 ( loader != null ) && 
			 ( ( loader.isReading() ) || ( loader.isWriting() ) ) ) {
			
			loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		}
		
		if ( ( ( expander != null ) ) && ( ( expander.isRunning() ) || ( expander.isPending() ) ) ) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
    @Override
    protected void onHandleIntent( Intent intent ) {
		// Intents are handled one at a time on the worker thread, in the order they were queued.
		if ( intent != null ) {    	
			final String action = intent.getAction();
			
			// Load playlist 
			if ( "com.syrefen.burung.merpati.dara.Audio270304.PlaylistManager.action.LOAD".equals( action ) ) {
				updateStatus( PlaylistStatus.LOADING );
				
				final String filename   = intent.getStringExtra( "com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME" );
				// If no max age is given, it defaults to 86400000 ms, which is 24 hours.
				final long   filemaxAge = intent.getLongExtra( "com.syrefen.burung.merpati.dara.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );
				
				if ( ( filename != null ) && ( !"".equals( filename ) ) ) {
					final Playlist playlist = loadPlaylist( filename, filemaxAge );
					
					// If it's been cancelled report it
					if ( ( cancelled ) || ( ( loader != null ) && ( loader.isCancelled() ) ) ||
						                  ( ( expander != null ) && ( expander.isCancelled() ) ) ) {
						
						updateStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );

					} else if ( playlist == null ) {
						// If the playlist couldn't be loaded for some reason then notify any interested parties
						final Intent loadFailedIntent = new Intent();
						loadFailedIntent.setAction( "com.syrefen.burung.merpati.dara.Audio270304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
						loadFailedIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						loadFailedIntent.putExtra( "com.syrefen.burung.merpati.dara.PlaylistManager.extra.STATUS", status.name() );
						loadFailedIntent.putExtra( "com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", filename );
						sendBroadcast( loadFailedIntent );	
						
					} else if ( playlist != null ) {
						
						
						if ( playlist != null ) {
							// Notify any interested parties that the playlist has now loaded
							final Intent tracksLoadedIntent = new Intent();
							tracksLoadedIntent.setAction( "com.syrefen.burung.merpati.dara.Audio270304.PlaylistManager.broadcast.PLAYLIST_LOADED" );
							tracksLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
							
							// Set before the broadcast so receivers calling getCurrentPlaylist get
							// the new playlist. The status stays FRESH, as set by loadPlaylist.
							currentPlaylist = playlist;
							
							tracksLoadedIntent.putExtra( "com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", filename );
							sendBroadcast( tracksLoadedIntent );	
						}	
					}	
				} else {
					// No file to load the playlist from
					updateStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
				
			} else if ( "com.syrefen.burung.merpati.dara.Audio270304.PlaylistManager.action.EXPAND".equals( action ) ) {
				// Expand playlist
				updateStatus( PlaylistStatus.EXPANDING );
				
				// Read once, so replacing the static field during expansion does not change the
				// playlist being expanded.
				final Playlist currentPlaylist = Audio270304_PlaylistManager.currentPlaylist; // Local copy of the static current playlist
				String		   playlistId = null;
				Playlist       result = null;
				
				if ( currentPlaylist != null ) {
					playlistId = currentPlaylist.id;
					// All four ids default to 0, which is not a valid resource id; getStringArray
					// then throws Resources.NotFoundException.
					final int filesResId		   = intent.getIntExtra( "com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILES_RES_ID", 0 );
					final int titlesResId		   = intent.getIntExtra( "com.syrefen.burung.merpati.dara.PlaylistManager.extra.TITLES_RES_ID", 0 );
					final int descriptionsResId	   = intent.getIntExtra( "com.syrefen.burung.merpati.dara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
					final int trackTypesResId	   = intent.getIntExtra( "com.syrefen.burung.merpati.dara.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
					final String filename 	       = intent.getStringExtra( "com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME" );
					// "".equals(null) is false, so a null filename still enables saving;
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = ( ( !"".equals( filename ) ) && intent.getBooleanExtra( "com.syrefen.burung.merpati.dara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false ) );
									
					if ( cancelled ) {
						updateStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, currentPlaylist.id );
						
					} else {
						if ( currentPlaylist != null ) {				
							final Resources res = getResources();				
							
							if ( res != null ) {
								expander = new Playlist.PlaylistExpander( currentPlaylist.id, currentPlaylist.name );
								
								if ( expander != null ) {
									final String[] files	   	  = res.getStringArray( filesResId );
									final String[] titles	   	  = res.getStringArray( titlesResId );
									final String[] descriptions	  = res.getStringArray( descriptionsResId );
									final String[] types	   	  = res.getStringArray( trackTypesResId );
									
									expander.version     = currentPlaylist.version;
									expander.description = currentPlaylist.description;
									expander.author      = currentPlaylist.author;
									expander.category    = currentPlaylist.category;
									
									result = expander.expand( files, titles, descriptions, types ).build();					
								}
							}
						}
					}
					
					// A cancel during expansion takes precedence over any result produced.
					if ( status == PlaylistStatus.CANCELLED_EXPANDING ) {
						// Already reported when the cancel was seen before expanding.
					} else if ( ( expander != null ) && (  expander.isCancelled() ) ) {
						updateStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );

					} else if ( result != null ) {
						updateStatus( PlaylistStatus.EXPANDED );

						if ( result != null ) {
							// Notify any interested parties that the playlist has now expanded
							final Intent tracksExpandedIntent = new Intent();					
							tracksExpandedIntent.setAction( "com.syrefen.burung.merpati.dara.Audio270304.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
							tracksExpandedIntent.addCategory( Intent.CATEGORY_DEFAULT );
							
							// Replaced before the broadcast so receivers see the expanded
							// playlist.
							Audio270304_PlaylistManager.currentPlaylist = result;
							
							tracksExpandedIntent.putExtra( "com.syrefen.burung.merpati.dara.PlaylistManager.extra.PLAYLIST_ID", result.id );			
							sendBroadcast( tracksExpandedIntent );
						}
						
						// Saving runs after the EXPANDED broadcast, so the status then moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if ( saveAfterExpanding ) {
							savePlaylist( result, filename );
						}				
					} else {
						updateStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistId );
					}					
				} else {
					// With no current playlist, the error carries neither a filename nor a
					// playlist id.
					updateStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
				
			} else if ( "com.syrefen.burung.merpati.dara.Audio270304.PlaylistManager.action.SAVE".equals( action ) ) {
				// Save playlist
				updateStatus( PlaylistStatus.SAVING );	
				final String filename = intent.getStringExtra( "com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME" );
				// Saves the static playlist; if none is set, this ends in ERROR_SAVING.
				savePlaylist( Audio270304_PlaylistManager.currentPlaylist, filename );
				
			} else if ( "com.syrefen.burung.merpati.dara.Audio270304.PlaylistManager.action.CANCEL".equals( action ) ) {
				// we do nothing here, everything's cancelled by the onStartCommand() below				
			}
		}
    }
    
    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {    	
		// This runs on the main thread when the intent arrives, so CANCEL acts at once even while
		// the worker is busy with another intent.
		if ( ( intent != null ) && "com.syrefen.burung.merpati.dara.Audio270304.PlaylistManager.action.CANCEL".equals( intent.getAction() ) ) {
			cancelled = true;
			
			if ( loader != null ) loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			if ( expander != null ) expander.cancel();
			
			stopSelf();
		}
		
    	// Queues the intent for onHandleIntent, including CANCEL, which is handled there as a
    	// no-op.
    	return super.onStartCommand( intent, flags, startId );
    }    
}
