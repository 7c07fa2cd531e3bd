package com.syrefen.burung.merpati.dara;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio270327_PlaylistManager extends IntentService {
    /**
     * Static so the playlist outlives this service instance, which stops once its queue is empty;
     * callers read it through getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * When not null, used to cancel a save while in progress. It is volatile because accessed from
     * two threads.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * When not null, used to cancel a playlist expansion while in progress. It is volatile because
     * accessed from two threads.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set when a cancel action has been received.
     */
    private volatile boolean cancelRequested;
    /**
     * The status of the task (after the service stops). Must be volatile because it can be accessed
     * by another thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The name is given to the worker thread that runs onHandleIntent.
     */
    public Audio270327_PlaylistManager() {
        super("Audio270327_PlaylistManager");
    }

    /**
     * Returns the last playlist that was loaded/expanded by the service.
     *
     * @return the last playlist that was loaded/expanded by the service
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Load a playlist from the cache file. Do not call on UI (main) thread.
     *
     * @param filename             the cache file name
     * @param refreshCacheAfterAge refresh the cache if it is older than specified milliseconds
     * @return returns the playlist or null
     */
    private Playlist loadPlaylist(String filename,
                                  long refreshCacheAfterAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before load(), so time spent loading does not count towards the cache age.
                long now = System.currentTimeMillis();
                playlistLoader.load(
                        this,
                        filename);
                // Returns null. A cancel is reported by the caller; a failed read sets
                // ERROR_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    // cancelled or failed
                    if (!playlistLoader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // A negative age means the cache time is later than now, and it is treated as
                // stale.
                long age = now - playlistLoader.timestamp;
                // A refreshCacheAfterAge of 0 or less turns off the age check. With the default
                // 86400000 ms (24 h), a cache written 25 h ago is STALE and null is returned.
                if (refreshCacheAfterAge > 0 && (age < 0 || age > refreshCacheAfterAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // Runs only after the age check, so a stale cache never becomes the returned
                // playlist.
                playlist = playlistLoader.read(this);
                setStatus(PlaylistStatus.FRESH);
            } catch (FileNotFoundException e) {
                // no cached file
                setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            } catch (IOException e) {
                // IO error
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }
        return playlist;
    }

    /**
     * Read the last service status from the shared preferences.
     *
     * @param context used to get the shared preferences
     * @return the last status of the service
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Must use the same preferences name as setStatus.
        SharedPreferences prefs = context.getSharedPreferences(
                "com.syrefen.burung.merpati.dara.Audio270327.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String name = prefs.getString("STATUS", status.name());
                // Renaming or removing a PlaylistStatus constant makes valueOf throw
                // IllegalArgumentException for a name stored earlier.
                status = PlaylistStatus.valueOf(name);
            }
        }
        return status;
    }

    /**
     * Sets the last playlist that was loaded/expanded by the service.
     *
     * @param playlist the playlist to set
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Save a playlist to a file.
     *
     * @param toBeSaved the playlist to be saved
     * @param file      the file where to save the playlist
     */
    private void savePlaylist(Playlist toBeSaved,
                              String file) {
        // A null playlist, or a null or empty file name, skips to ERROR_SAVING and an error
        // broadcast.
        if (toBeSaved != null && file != null && !"".equals(file)) {
            // While the status is SAVING, onDestroy leaves the loader running, so the save can
            // finish.
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(toBeSaved);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, file);
                // Persisted before the broadcast, so a receiver calling readStatus sees SAVED.
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction("com.syrefen.burung.merpati.dara.Audio270327.PlaylistManager.broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", file);
                sendBroadcast(i);
                return;
            } catch (IOException e) {
                // unable to save playlist
                e.printStackTrace();
            }
        }
        // Reached on invalid arguments or after an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(file, null);
    }

    /**
     * Set the status and persist it in the shared preferences.
     *
     * @param aStatus the status to set
     */
    private void setStatus(PlaylistStatus aStatus) {
        // The field is set before persisting because broadcastError reads it. commit() writes
        // synchronously, so readStatus in other components sees the new value once this returns.
        status = aStatus;
        SharedPreferences prefs = getSharedPreferences("com.syrefen.burung.merpati.dara.Audio270327.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error message.
     *
     * @param file       the playlist file name
     * @param playlistId the playlist id
     */
    private void broadcastError(String file,
                                String playlistId) {
        Intent i = new Intent();
        i.setAction("com.syrefen.burung.merpati.dara.Audio270327.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the current status, so callers call setStatus before this.
        i.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.STATUS", status.name());
        if (file != null) {
            i.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", file);
        }
        if (playlistId != null) {
            i.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(i);
    }

    /**
     * @param context the context used to read the status
     * @return {@code true} if expanding in progress
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so it works without a reference to the running service.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context the context used to read the status
     * @return {@code true} if loading in progress
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * @param context the context used to read the status
     * @return {@code true} if saving in progress
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // Also true while EXPANDING.
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Called when the serviceIntent is first created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Called when the serviceIntent is destroyed.
     */
    @Override
    public void onDestroy() {
        // A save in progress is not cancelled on destroy; only a load is.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isReading()
                        || playlistLoader.isWriting()) {
                    // cancel any ongoing process for loading the playlist
                    playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }
            }
        }
        // An expansion is cancelled whatever the status.
        if (playlistExpander != null) {
            if (playlistExpander.isPending()
                    || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the serviceIntent thread with the request
     * to process. Processing occurs on a serviceIntent thread responsible for
     * the service, and only one request is processed at a time. This
     * means, if the serviceIntent is currently busy while this method
     * is invoked, the new request will be delayed until the prior one
     * finishes.
     *
     * @param intent The serviceIntent to process.  This may be null if the sticky
     *               bit is set on the serviceIntent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Requests run one at a time on the worker thread, in arrival order.
            if ("com.syrefen.burung.merpati.dara.Audio270327.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String file = intent.getStringExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME");
                // Default 86400000 ms = 24 hours.
                long refreshCacheAfterAge
                        = intent.getLongExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (file != null && !"".equals(file)) {
                    Playlist pl = loadPlaylist(file, refreshCacheAfterAge);
                    // Checked before the result, so a cancel is reported even if a playlist was
                    // loaded.
                    if (cancelRequested
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(file, null);
                    } else if (pl != null) {
                        // succeeded
                        Intent i = new Intent();
                        i.setAction("com.syrefen.burung.merpati.dara.Audio270327.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so receivers calling getLoadedPlaylist get
                        // this playlist.
                        Audio270327_PlaylistManager.setLoadedPlaylist(pl);
                        i.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", file);
                        sendBroadcast(i);
                    } else {
                        // failed
                        Intent i = new Intent();
                        i.setAction("com.syrefen.burung.merpati.dara.Audio270327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                        i.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", file);
                        sendBroadcast(i);
                    }
                } else {
                    // failed
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(file, null);
                }

            } else if ("com.syrefen.burung.merpati.dara.Audio270327.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands the playlist left by an earlier LOAD or EXPAND. With none,
                // ERROR_EXPANDING is broadcast without an id.
                Playlist pl = Audio270327_PlaylistManager.getLoadedPlaylist();
                if (pl != null) {
                    // Kept so the error broadcasts below still carry the id after pl is set to
                    // null.
                    final String playlistId = pl.id;
                    // All four ids must be given. 0 is not a valid resource id, and getStringArray
                    // throws Resources.NotFoundException for it.
                    final int filesResId
                            = intent.getIntExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId
                            = intent.getIntExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId
                            = intent.getIntExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId
                            = intent.getIntExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String file = intent.getStringExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME");
                    // A null file name is not excluded here; savePlaylist rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpand
                            = !"".equals(file)
                            && intent.getBooleanExtra(
                            "com.syrefen.burung.merpati.dara.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);
                    Resources res = null;
                    // Checked once before expanding; a cancel that arrives during the expansion is
                    // caught by the isCancelled check below.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        pl = null;
                    } else if (pl != null
                            && (res = getResources()) != null) {
                        playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.name);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The expander is built from the id and name only, so the remaining
                            // metadata is copied from the loaded playlist.
                            playlistExpander.author = pl.author;
                            playlistExpander.version = pl.version;
                            playlistExpander.description = pl.description;
                            playlistExpander.category = pl.category;
                            pl = playlistExpander.expand(
                                    files, titles, descriptions, trackTypes)
                                    .build();
                        } else {
                            pl = null;
                        }
                    } else {
                        pl = null;
                    }
                    // Checked before pl, so a cancelled expansion is reported as cancelled even if
                    // build() returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (pl != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (pl != null) {
                            // succeeded
                            Intent i = new Intent();
                            i.setAction("com.syrefen.burung.merpati.dara.Audio270327.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so receivers get the expanded playlist.
                            Audio270327_PlaylistManager.setLoadedPlaylist(pl);
                            i.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                            sendBroadcast(i);
                        }
                        // Runs after the EXPANDED broadcast, so receivers then get a separate
                        // PLAYLIST_SAVED or error broadcast.
                        if (saveAfterExpand) {
                            savePlaylist(pl, file);
                        }
                    } else if (!cancelRequested) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.syrefen.burung.merpati.dara.Audio270327.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist the last LOAD or EXPAND left; a null one ends in
                // ERROR_SAVING.
                Playlist toBeSaved = Audio270327_PlaylistManager.getLoadedPlaylist();
                String file = intent.getStringExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME");
                savePlaylist(toBeSaved, file);
            } else if ("com.syrefen.burung.merpati.dara.Audio270327.PlaylistManager.action.CANCEL".equals(action)) {

            }
        }
    }

    /**
     * Set cancel requested and stop load/expand in progress.
     *
     * @param intent  the intent delivered to the service
     * @param flags   additional data about the start request
     * @param startId a unique id for this start request
     * @return the value returned by the superclass
     */
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect while
        // another request is still running on the worker thread. This is why the shared fields are
        // volatile.
        if (intent != null) {
            if ("com.syrefen.burung.merpati.dara.Audio270327.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelRequested = true;
                if (playlistLoader != null) {
                    // cancel any ongoing process for loading the playlist
                    playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // onDestroy then cancels again, but only if the loader or expander is still
                // active.
                stopSelf();
            }
        }
        // CANCEL is still queued, and onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

}
