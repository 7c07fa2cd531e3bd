/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread and
 * reports each outcome as a broadcast. Each step is also recorded as a PlaylistStatus in private
 * shared preferences, so other components can poll progress through the static query helpers.
 * Loading reads a file with Playlist.PlaylistLoader and keeps it only if its timestamp is within a
 * maximum age. Expanding builds a new Playlist with Playlist.PlaylistExpander from the static
 * current playlist plus four string-array resources, and can save the result afterwards. Cancel
 * requests arrive in onStartCommand on the main thread and set state that the worker checks after
 * each job.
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
 * An {@link IntentService} subclass for handling asynchronous task requests. Data is sent back using
 * broadcasts.
 */
public class Audio270355_PlaylistManager extends IntentService
{

  /**
   * Loader for the running load or save job, replaced on each job; volatile because onStartCommand
   * and onDestroy read it on the main thread while the worker thread writes it.
   */
  private volatile Playlist.PlaylistLoader storage;
  /**
   * Expander for the running expand job; it is also checked for cancellation after a load.
   */
  private volatile Playlist.PlaylistExpander expander;

  /**
   * In-memory copy of the last status passed to setStatus; it supplies EXTRA_STATUS in outgoing
   * broadcasts and lets onDestroy spare a running save.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by a CANCEL request in onStartCommand and read by the load and expand branches of
   * onHandleIntent.
   */
  private volatile boolean cancelled;

  /**
   * Actions matched against incoming intents; CANCEL is acted on only in onStartCommand.
   */
  private static final String ACTION_LOAD =
    "com.syrefen.burung.merpati.dara.Audio270355.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND =
    "com.syrefen.burung.merpati.dara.Audio270355.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE =
    "com.syrefen.burung.merpati.dara.Audio270355.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL =
    "com.syrefen.burung.merpati.dara.Audio270355.PlaylistManager.action.CANCEL";

  /**
   * Extras read from incoming intents; EXTRA_FILENAME is also copied onto outgoing broadcasts.
   */
  private static final String EXTRA_FILENAME =
    "com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS =
    "com.syrefen.burung.merpati.dara.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID =
    "com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
    "com.syrefen.burung.merpati.dara.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
    "com.syrefen.burung.merpati.dara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
    "com.syrefen.burung.merpati.dara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
    "com.syrefen.burung.merpati.dara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Outgoing extras: STATUS carries a PlaylistStatus name, PLAYLIST_ID the id of the playlist that
   * was expanded or failed to expand.
   */
  public static final String EXTRA_STATUS = "com.syrefen.burung.merpati.dara.PlaylistManager.extra.STATUS";
  public static final String EXTRA_PLAYLIST_ID = "com.syrefen.burung.merpati.dara.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * Result actions; every broadcast is sent with CATEGORY_DEFAULT.
   */
  public static final String BROADCAST_PLAYLIST_LOADED =
    "com.syrefen.burung.merpati.dara.Audio270355.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED =
    "com.syrefen.burung.merpati.dara.Audio270355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_SAVED =
    "com.syrefen.burung.merpati.dara.Audio270355.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_EXPANDED =
    "com.syrefen.burung.merpati.dara.Audio270355.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_ERROR =
    "com.syrefen.burung.merpati.dara.Audio270355.PlaylistManager.broadcast.ERROR";
  
  /**
   * Preferences file and key under which setStatus stores the status name.
   */
  private static final String STATUS_PREFERENCES = 
    "com.syrefen.burung.merpati.dara.Audio270355.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";

  // One day
  private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

  // The playlist currently being worked with (loaded, expanded or expanding)
  private static Playlist currentPlaylist = null;

  /**
   * Returns the current <em>PlaylistStatus</em> value stored in the
   * preferences.
   */
  static PlaylistStatus getStoredStatus (ContextWrapper context)
  {
    // UNKNOWN is returned when no status has ever been stored; a stored value must be a constant
    // name, as written by setStatus, for valueOf to accept it.
    PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences status = context.getSharedPreferences(STATUS_PREFERENCES, Context.MODE_PRIVATE);
    if (status != null && status.contains(PREF_STATUS))
    {
      String lastStatus =
        status.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
      storedStatus = PlaylistStatus.valueOf(lastStatus);
    }
    return storedStatus;
  }

  /**
   * Returns true if the Audio270355_PlaylistManager has a value of PlaylistStatus.EXPANDING.
   */
  static boolean isExpanding (ContextWrapper context)
  {
    // Reads the stored preference rather than the instance field, so callers outside the service
    // can ask for the status.
    return getStoredStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns true if the Audio270355_PlaylistManager has a value of PlaylistStatus.LOADING or
   * PlaylistStatus.EXPANDING.
   */
  static boolean isLoadingOrExpanding (ContextWrapper context)
  {
    PlaylistStatus storedStatus = getStoredStatus(context);
    return (storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns true if the Audio270355_PlaylistManager has a value of PlaylistStatus.SAVING or
   * PlaylistStatus.EXPANDING.
   */
  static boolean isSavingOrExpanding (ContextWrapper context)
  {
    PlaylistStatus storedStatus = getStoredStatus(context);
    return (storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns the last loaded or expanded Playlist, which is stored in a static reference held by the
   * Audio270355_PlaylistManager class.
   * 
   * @return The current Playlist
   */
  static Playlist getCurrentPlaylist ()
  {
    // Static and held only in memory, so it lasts only as long as the process.
    return currentPlaylist;
  }

  /**
   * Sets the currentPlaylist reference.
   */
  static void setCurrentPlaylist (Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  public Audio270355_PlaylistManager ()
  {
    // Names the worker thread that runs onHandleIntent.
    super("Audio270355_PlaylistManager");
  }

  @Override
  public void onCreate ()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy ()
  {
    // A running read or write is marked cancelled on destruction unless a save is in progress, so
    // a save is left to finish.
    if ( status != PlaylistStatus.SAVING &&
         storage != null &&
         ( storage.isReading() || storage.isWriting() ))
    {
      storage.state = Playlist.PlaylistLoader.FileState.CANCELLED;
    }
    if ( expander != null &&
         ( expander.isPending() || expander.isRunning() ))
    {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand (Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      // Runs on the main thread while the worker may be inside onHandleIntent, so the loader state
      // is written directly to interrupt it.
      if (ACTION_CANCEL.equals(action))
      {
        // Checked by onHandleIntent() to stop the running task
        cancelled = true;
        if (storage != null)
        {
          storage.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }
        if (expander != null)
        {
          expander.cancel();
        }
        stopSelf();
      }
    }

    // The super call still queues the CANCEL intent, and its branch in onHandleIntent does
    // nothing.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Stores the status value in the preferences.
   */
  private void setStatus (PlaylistStatus status)
  {
    // The field is updated first so that a broadcastError sent right afterwards reports the new
    // status.
    this.status = status;
    SharedPreferences storedStatus =
      getSharedPreferences(Audio270355_PlaylistManager.STATUS_PREFERENCES, Context.MODE_PRIVATE);
    if (storedStatus != null)
    {
      SharedPreferences.Editor status_editor = storedStatus.edit();
      if (status_editor != null)
      {
        status_editor.putString(PREF_STATUS, status.name());
        // commit writes synchronously, so readers of the preferences see the value as soon as this
        // returns.
        status_editor.commit();
      }
    }
  }

  @Override
  protected void onHandleIntent (Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      // Load a given playlist
      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMilliSecs =
            intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        if (filename != null && !"".equals(filename))
        {
          Playlist newPlaylist = null;
          newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
          // Cancellation from any source is checked only after loadPlaylist returns, and it wins
          // over any playlist that was read.
          if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (newPlaylist != null)
          {
            if (newPlaylist != null)
            {
              Intent intentPlaylistLoaded = new Intent();
              intentPlaylistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
              intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist is replaced only on success; the stored status stays FRESH as
              // loadPlaylist left it.
              currentPlaylist = newPlaylist;
              intentPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(intentPlaylistLoaded);
            }
          }
          else
          {
            // Reached when nothing was read without cancellation; EXTRA_STATUS then gives the
            // reason: STALE, NOT_FOUND, ERROR_LOADING, or FRESH if the read produced nothing.
            Intent intentPlaylistNotLoaded = new Intent();
            intentPlaylistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
            intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
            intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intentPlaylistNotLoaded);
          }
        }
        else
        {
          // A missing or empty filename is reported as a load error without touching storage.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist newPlaylist = null;
        String playlistId = null;
        // The playlist to expand must have been set as the current playlist beforehand
        Playlist sourcePlaylist = getCurrentPlaylist();
        if (sourcePlaylist != null)
        {
          playlistId = sourcePlaylist.id;
          // Each of the four ids must name a string-array resource; a missing extra yields 0,
          // which is passed to getStringArray as it is.
          final int filesResId =
            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId =
            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId =
            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId =
            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes the empty-string test, so saving can be requested with no name;
          // savePlaylist then reports ERROR_SAVING.
          boolean saveAfterExpanding =
            (!"".equals(filenameToSave) && intent.getBooleanExtra(
                EXTRA_SAVE_AFTER_EXPANDING, false));

          // A cancel that came before expansion starts is reported here, and the later checks skip
          // a second error.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
          }
          else if (sourcePlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              expander =
                new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
              if (expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // Metadata is copied from the source playlist so the built playlist keeps it.
                expander.description = sourcePlaylist.description;
                expander.version = sourcePlaylist.version;
                expander.author = sourcePlaylist.author;
                expander.category = sourcePlaylist.category;
                newPlaylist =
                  expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancelled expander takes precedence over any playlist it built.
          if (expander != null && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (newPlaylist != null)
          {
            // EXPANDED is stored and broadcast before any save, so receivers get the expanded
            // broadcast first and then a saved or error broadcast.
            setStatus(PlaylistStatus.EXPANDED);
            if (newPlaylist != null)
            {
              Intent intentPlaylistExpanded = new Intent();
              intentPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
              intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = newPlaylist;
              intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID,
                newPlaylist.id);
              sendBroadcast(intentPlaylistExpanded);
            }
            if (saveAfterExpanding)
            {
              savePlaylist(newPlaylist, filenameToSave);
            }
          }
          else if (!cancelled)
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          // No current playlist exists, so there is nothing to expand.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        // Saves the static current playlist; if it is null or the filename is missing or empty,
        // the result is ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        final String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, filenameToSave);
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // The onStartCommand method takes care of this action
      }
    }
  }

  private Playlist loadPlaylist (String filename, long maxAgeMilliSecs)
  {
    Playlist newPlaylist = null;

    // The new loader is stored in the field before loading so that a cancel request can reach it.
    storage = new Playlist.PlaylistLoader();
    if (storage != null)
    {
      try
      {
        // Captured before loading, so the time spent loading is not counted in the age.
        long today = System.currentTimeMillis();
        storage.load(this, filename);
        if (!storage.isCancelled() && !storage.isFailed())
        {
          boolean playlistIsFresh = true;
          // Example: with the default 86400000 ms, a timestamp 90000000 ms old is stale; a
          // timestamp in the future gives a negative age and is also stale.
          if (maxAgeMilliSecs > 0)
          {
            long age = today - storage.timestamp;
            if (age < 0 || age > maxAgeMilliSecs)
            {
              playlistIsFresh = false;
            }
          }
  
          if (playlistIsFresh)
          {
            // Tracks are read only for a fresh file; the status is FRESH even if the read returns
            // null.
            newPlaylist = storage.read(this);
            setStatus(PlaylistStatus.FRESH);
          }
          else
          {
            setStatus(PlaylistStatus.STALE);
            // nothing...the playlist is stale and its tracks
            // shouldn't be loaded
          }
        }
        else if (storage.isFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e)
      {
        // FileNotFoundException is a subclass of IOException, so it must be caught first to give
        // NOT_FOUND.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return newPlaylist;
  }

  /**
   * Saves the playlist to the device storage
   */
  private void savePlaylist (Playlist playlist, String filename)
  {
    if (playlist != null && filename != null && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);
      // The loader wrapping the playlist is stored in the field; because status is SAVING,
      // onDestroy leaves it alone.
      storage = new Playlist.PlaylistLoader(playlist);
      if (storage == null)
      {
        return;
      }
      else
      {
        try
        {
          storage.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent intent = new Intent();
          intent.setAction(BROADCAST_PLAYLIST_SAVED);
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra(EXTRA_FILENAME, filename);
          sendBroadcast(intent);
          // Returning here skips the error tail, which is reached only for invalid arguments or a
          // failed write.
          return;
        }
        catch (IOException ex)
        {
          ex.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * EXTRA_STATUS comes from the field, so callers call setStatus just before this; filename and id
   * are added only when not null.
   */
  private void broadcastError (String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
    {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null)
    {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    sendBroadcast(intent);
  }
}
