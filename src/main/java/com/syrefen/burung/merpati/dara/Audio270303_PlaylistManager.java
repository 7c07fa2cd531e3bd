/*
 * Runs playlist load, expand and save requests one at a time on a background worker, keeping the
 * current playlist in a static field that other code reads through getLoadedPlaylist. LOAD reads a
 * stored copy and rejects it when it is older than a maximum age. EXPAND rebuilds the held
 * playlist from four resource string arrays and can then save it, and SAVE writes the held
 * playlist to a file. Each request records its progress as a PlaylistStatus, both in a field and
 * in shared preferences, where the static isLoading, isSaving and isExpanding checks read it.
 * Outcomes are announced by broadcast intents, and a CANCEL intent is acted on in onStartCommand
 * on the main thread.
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

public class Audio270303_PlaylistManager extends IntentService {
 /**
  * Last status set by setStatus; volatile because onDestroy and broadcastError may read it on a
  * different thread from the worker that writes it.
  */
 private  volatile PlaylistStatus status ;
/**
 * Loader and expander of the current request, replaced on each load, save or expand; volatile so
 * the main thread can mark them cancelled from onStartCommand or onDestroy.
 */
private volatile Playlist.PlaylistLoader playlistStore;
private volatile Playlist.PlaylistExpander playlistExpander;

   /**
    * Static, so the playlist outlives each service instance in the process; EXPAND and SAVE act on
    * it, and it is set by a successful LOAD or EXPAND or by setLoadedPlaylist.
    */
   private  static Playlist loadedPlaylist = null;
      /**
       * Set only by a CANCEL in onStartCommand and checked by LOAD and EXPAND; volatile because it
       * is written on the main thread and read on the worker.
       */
      private  volatile  boolean cancelled;

 static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns null when the stored copy is stale, missing, unreadable, cancelled or failed. Only
     * a cancel leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long refreshTimeMillis) {
       Playlist result = null;
            playlistStore = new Playlist.PlaylistLoader();
    if (playlistStore != null) {
                try {
                    // The time is taken before load runs, so the age is measured from the start of
                    // the request, not after the file was read.
                    long now = System.currentTimeMillis();

                  playlistStore.load(this, filename);
                   // When the loader reports cancelled, no status is set here; onHandleIntent then
                   // detects the cancel through playlistStore.isCancelled and records
                   // CANCELLED_LOADING.
                   if(! playlistStore.isCancelled() &&  !  playlistStore.isFailed() ) {
                        // With the one-day default of 86,400,000 ms, a copy stamped 90,000,000 ms
                        // ago is STALE and result stays null, and a timestamp in the future gives
                        // a negative age and is STALE too. A refreshTimeMillis of 0 or less skips
                        // the age test, so any copy is read.
                        long age = now -  playlistStore.timestamp;
                        // a stored copy older than the allowed age is not used
                        if (refreshTimeMillis > 0
                                && (age < 0 || age > refreshTimeMillis)) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            result = playlistStore.read(this);
                            setStatus(PlaylistStatus.FRESH);
                        }
                    } else if (playlistStore.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }  catch (FileNotFoundException e) {
                    setStatus(PlaylistStatus.NOT_FOUND);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
      }
    return result;
    }

/**
 * The name given to super names the IntentService worker thread. UNKNOWN here is held only in
 * memory; the stored status is unchanged until the first setStatus.
 */
public Audio270303_PlaylistManager() {
        super("Audio270303_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;

    }

  /**
   * Lets other components check progress without a service instance; the preferences name and the
   * STATUS key must match those in setStatus. Returns UNKNOWN when nothing is stored, and a stored
   * name that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.syrefen.burung.merpati.dara.Audio270303.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

   /**
    * Lets other code supply the playlist that the next EXPAND or SAVE works on.
    */
   static void setLoadedPlaylist(Playlist playlist) {
               loadedPlaylist = playlist;
    }

  /**
   * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
   * broadcast, which omits the filename extra when it is null. Otherwise the status moves from
   * SAVING to SAVED with a PLAYLIST_SAVED broadcast that carries the filename, or to ERROR_SAVING
   * on an IOException.
   */
  private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
            try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    {
                        Intent savedIntent = new Intent();
                        savedIntent
                                .setAction("com.syrefen.burung.merpati.dara.Audio270303.PlaylistManager.broadcast.PLAYLIST_SAVED");
                        savedIntent
                                .addCategory("android.intent.category.DEFAULT");
                        savedIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME",
                                filename);

                        sendBroadcast(savedIntent);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
         }
    }

  /**
   * commit writes synchronously, so the stored status is on disk before any broadcast that
   * follows; the field and the stored copy change together so that broadcastError and readStatus
   * report the same value.
   */
  private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences prefs = getSharedPreferences(
                "com.syrefen.burung.merpati.dara.Audio270303.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("STATUS", s.name());
                ed.commit();
            }
        }
    }

  /**
   * The STATUS extra comes from the field, so setStatus must be called first, as each call site
   * here does. The filename and playlist id extras are added only when not null.
   */
  private void broadcastError(String filename, String id) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.syrefen.burung.merpati.dara.Audio270303.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory("android.intent.category.DEFAULT");
        errorIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            errorIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        sendBroadcast(errorIntent);
    }

  static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

   /**
    * EXPANDING counts as both loading and saving, so a running expand makes isLoading and isSaving
    * both true.
    */
   static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

  static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
           // While SAVING, the loader is left alone so a write can finish; in any other state an
           // active read or write is marked CANCELLED. The expander is cancelled whatever the
           // status.
           if (status != PlaylistStatus.SAVING) { // don't interrupt writes
            if ((playlistStore != null)
                    && ( playlistStore.isReading() ||  playlistStore.isWriting())) {
                playlistStore.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
        }
        if ((playlistExpander != null)
                && ( playlistExpander.isPending() ||  playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.syrefen.burung.merpati.dara.Audio270303.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
                String filename = intent
                        .getStringExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME");
                // The default maximum age is 1000*60*60*24 = 86,400,000 ms, one day; a caller can
                // pass 0 or less to accept a copy of any age.
                long refreshTimeMillis = intent.getLongExtra(
                        "com.syrefen.burung.merpati.dara.PlaylistManager.extra.MAX_AGE_MILLISECS",  1000 * 60 * 60 * 24);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // This local shadows the static field of the same name, so the store below
                    // qualifies the field with the class name.
                    Playlist loadedPlaylist = loadPlaylist(filename,
                            refreshTimeMillis);
                    // A cancel is detected from the flag, from the loader, or from an expander
                    // that an earlier EXPAND left in this instance.
                    boolean loadingWasCancelled = (cancelled
                            || (playlistStore != null && playlistStore
                            .isCancelled()) || ( playlistExpander != null && playlistExpander
                            .isCancelled()));

                if (loadingWasCancelled) {
                          setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                   } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            {
                                Intent loadedIntent = new Intent();
                                loadedIntent
                                        .setAction("com.syrefen.burung.merpati.dara.Audio270303.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent
                                        .addCategory("android.intent.category.DEFAULT");

                                // Only a successful load replaces the shared playlist; stale,
                                // missing or failed loads keep the previous one.
                                Audio270303_PlaylistManager.loadedPlaylist = loadedPlaylist;
                                loadedIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", filename);

                              sendBroadcast(loadedIntent);
                            }
                        }
                    } else  {
                          {
                            Intent notLoaded = new Intent();
                            notLoaded
                                    .setAction("com.syrefen.burung.merpati.dara.Audio270303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoaded.addCategory("android.intent.category.DEFAULT");

                            // Carries STALE, NOT_FOUND or ERROR_LOADING.
                            notLoaded.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.STATUS",
                                    status.name());
                        notLoaded.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME",
                                    filename);

                         sendBroadcast(notLoaded);
                        }
                    }
                }
            } else if ("com.syrefen.burung.merpati.dara.Audio270303.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on whatever playlist the last LOAD, EXPAND or setLoadedPlaylist left; with
                // none, the request ends with ERROR_EXPANDING and an error broadcast that carries
                // no id.
                Playlist playlistToExpand = loadedPlaylist;
                if (playlistToExpand != null) {
                String id = playlistToExpand.id;
                // A missing id extra defaults to 0, which names no resource, so getStringArray
                // below throws Resources.NotFoundException; all four ids must be passed.
                int filesResId = intent.getIntExtra(
                        "com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra(
                        "com.syrefen.burung.merpati.dara.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra(
                        "com.syrefen.burung.merpati.dara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                        "com.syrefen.burung.merpati.dara.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME");
                // A null filename passes the empty-string test, so with SAVE_AFTER_EXPANDING true
                // it reaches savePlaylist, which records ERROR_SAVING and broadcasts an error. An
                // empty filename turns the save off.
                boolean saveAfterExpanding = (!"".equals(filename) && intent
                        .getBooleanExtra(
                                "com.syrefen.burung.merpati.dara.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false));

                // A cancel that arrived before this point skips the expansion, and
                // playlistToExpand is cleared so that no expanded broadcast or save follows.
                if (cancelled) {
                   setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, id);
                  playlistToExpand = null;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {{
                              playlistExpander = new Playlist.PlaylistExpander( playlistToExpand.id,  playlistToExpand.name);

                        if ( playlistExpander != null) {
                            String[] f = resources.getStringArray(filesResId);
                            String[] t = resources
                                    .getStringArray(titlesResId);
                            String[] d = resources
                                    .getStringArray(descriptionsResId);
                            String[] ty = resources
                                    .getStringArray(trackTypesResId);

                                 // These fields are copied onto the expander before build, so the
                                 // expanded playlist keeps the original's description, author,
                                 // version and category.
                                 playlistExpander.description = playlistToExpand.description;
                                 playlistExpander.author = playlistToExpand.author;
                                 playlistExpander.version = playlistToExpand.version;
                                 playlistExpander.category = playlistToExpand.category;

                              // The four arrays are passed in the order files, titles,
                              // descriptions, track types; the built playlist becomes the shared
                              // one only on the EXPANDED path below.
                              playlistToExpand =  playlistExpander.expand(f, t, d,
                                            ty).build();

                        } else {
                          playlistToExpand = null;
                            }
                    }} else {
                       playlistToExpand = null;
                    }
                }
                // If the expander was cancelled while expanding, any built playlist is dropped and
                // CANCELLED_EXPANDING is reported instead.
                if ( playlistExpander != null &&  playlistExpander.isCancelled()) {
                      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                  } else if (playlistToExpand != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (playlistToExpand != null) {
                        {
                            Intent expandedIntent = new Intent();
                            expandedIntent
                                    .setAction("com.syrefen.burung.merpati.dara.Audio270303.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent
                                    .addCategory("android.intent.category.DEFAULT");

                            // The expanded playlist becomes the shared one before the broadcast is
                            // sent, so a receiver calling getLoadedPlaylist gets the new version.
                            loadedPlaylist = playlistToExpand;
                            expandedIntent.putExtra(
                                    "com.syrefen.burung.merpati.dara.PlaylistManager.extra.PLAYLIST_ID",
                                    playlistToExpand.id);

                            sendBroadcast(expandedIntent);
                        }
                    }
                    // Saving follows the EXPANDED broadcast, so the status then moves on to SAVING
                    // and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlistToExpand, filename);
                    }
                    } else if (!cancelled) {
                      setStatus(PlaylistStatus.ERROR_EXPANDING);
                     broadcastError(null, id);
                }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.syrefen.burung.merpati.dara.Audio270303.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the shared playlist; if none is held, savePlaylist records ERROR_SAVING.
                Playlist currentPlaylist = loadedPlaylist;
                String filename = intent
                        .getStringExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.syrefen.burung.merpati.dara.Audio270303.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is done in onStartCommand
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before IntentService queues the intent, so
            // CANCEL takes effect while an earlier request is still running on the worker.
            if ("com.syrefen.burung.merpati.dara.Audio270303.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf ends the service, and onDestroy repeats the cancel for any read, write
                // or expansion still active.
                stopSelf();
            }
         }
        // The CANCEL intent is still passed to super, which queues it, and onHandleIntent does
        // nothing with it.
        return (super.onStartCommand(intent, flags, startId));
    }
}
