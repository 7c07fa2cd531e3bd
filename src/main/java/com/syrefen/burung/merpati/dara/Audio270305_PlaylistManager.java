/*
 * Runs playlist work as queued intents on the single background worker thread of an IntentService.
 * LOAD reads a stored playlist file if it is recent enough, EXPAND builds a fuller playlist from
 * the loaded one plus four string-array resources, and SAVE writes the current playlist to a file.
 * The steps pass their result through one static playlist field, so a LOAD normally comes before
 * an EXPAND or SAVE, and other code reads the result with getLoadedPlaylist. Each step records its
 * status in a field and in shared preferences, then reports by broadcast: a success action,
 * PLAYLIST_NOT_LOADED, or ERROR carrying the status name. CANCEL is handled on the main thread in
 * onStartCommand, which sets a flag and marks the current loader and expander that later intents
 * check.
 */
package com.syrefen.burung.merpati.dara;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
  * An {@link IntentService} that loads, expands and saves playlists on a
  * separate handler thread and reports the results by broadcast.
  */

public class Audio270305_PlaylistManager extends IntentService {
    
    /**
     * Last status passed to updateStatus; volatile because the worker thread writes it while
     * onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Most recent loader, replaced by each load and each save; onStartCommand and onDestroy reach
     * into it from the main thread to mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set to true only in onStartCommand; LOAD and EXPAND check it before publishing a result.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance while the process lives; it is the hand-off
     * between LOAD, EXPAND, SAVE and the static accessors below.
     */
    private static Playlist loadedPlaylist;

    public Audio270305_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio270305_PlaylistManager");
    }

    /**
     * Returns null unless the stored file is read. The status becomes FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING. It stays LOADING if the loader ends up cancelled.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
        Playlist out = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                long start = System.currentTimeMillis();
                this.loader.load(this, playlistFileName);
                if (this.loader.isFailed() || this.loader.isCancelled()) {
                    // Nothing is read from a loader that is failed or cancelled.
                    if (this.loader.isFailed()) {
                        this.updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Is the stored file too old and "stale" to use?
                    long ageInMilli = start - this.loader.timestamp;
                    // Example with the default limit of 86,400,000: start 1,000,000 and timestamp
                    // 900,000 give an age of 100,000, which is in range, so the file is read; a
                    // timestamp after start gives a negative age and counts as STALE.
                    if ((maxAgeMillis <= 0) || ((ageInMilli >= 0) && (ageInMilli <= maxAgeMillis)))
                    {   // maxAgeMillis <= 0 means it can be any age
                        // The file is not too old to use
                        out = this.loader.read(this);
                        // FRESH is set only after read returns; if read throws an IOException, out
                        // stays null and the status becomes ERROR_LOADING instead.
                        this.updateStatus(PlaylistStatus.FRESH); // Update status
                    } else {
                        // The file is a "stale" one. Do not proceed to read()
                        this.updateStatus(PlaylistStatus.STALE); // Update status
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must stay ahead of the IOException one, because FileNotFoundException
                // is its subclass and Java rejects an unreachable catch.
                this.updateStatus(PlaylistStatus.NOT_FOUND); // Update status
            } catch (IOException e) {
                // Only logged; the caller learns of the failure from the null result and the
                // stored status.
                e.printStackTrace();
                this.updateStatus(PlaylistStatus.ERROR_LOADING); // Update status
            }
        }
        return out;
    }
    @Override
    public void onCreate() {
        super.onCreate();
    }
    @Override
    public void onDestroy() {
        // A loader is left alone while a save is in progress
        boolean dontCloseState = (this.status == PlaylistStatus.SAVING);
        if ((!dontCloseState) && (this.loader != null)) {
            // Only a loader that is reading or writing is marked; other states are left as they
            // are.
            if ((this.loader.isReading()) || (this.loader.isWriting())) {
                // Mark the loader as cancelled
                this.loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
        }
        // Cancels a pending or running expansion so the worker thread's expand call can stop
        // early.
        if (this.expander != null) {
            // Only a pending or running expander is cancelled here.
            if ((expander.isPending()) || (expander.isRunning())) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD sets LOADING first, so readStatus and isLoading report it while the file is
            // read.
            if ("com.syrefen.burung.merpati.dara.Audio270305.PlaylistManager.action.LOAD".equals(action)) {
                this.updateStatus(PlaylistStatus.LOADING); // Update status
                final String playlistFileName = intent.getStringExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME");
                // The default of 86,400,000 ms is 24 × 60 × 60 × 1000, one day.
                final long maxAgeMillis = intent.getLongExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((playlistFileName == null) || ("".equals(playlistFileName))) {
                    this.updateStatus(PlaylistStatus.ERROR_LOADING); // Update status
                    // With a null name no FILENAME extra is added; the broadcast still carries
                    // ERROR_LOADING.
                    broadcastError(playlistFileName, null);
                } else {
                    // Load the playlist
                    Playlist playlist = this.loadPlaylist(playlistFileName, maxAgeMillis);
                    // A cancelled loader counts as cancelled, as does an expander cancelled
                    // by an earlier intent. The cancelled flag is only ever set to true, so after
                    // a CANCEL every later intent in this instance takes this path.
                    if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) ||
                            ((this.expander != null) && (this.expander.isCancelled())))
                    {
                        // This overwrites FRESH even when a playlist was read, and that playlist
                        // is dropped instead of published.
                        this.updateStatus(PlaylistStatus.CANCELLED_LOADING); // Update status
                        broadcastError(playlistFileName, null);
                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.syrefen.burung.merpati.dara.Audio270305.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published before the broadcast goes out, so a receiver calling
                        // getLoadedPlaylist sees the new playlist; the status stays FRESH.
                        Audio270305_PlaylistManager.loadedPlaylist = playlist;
                        broadcastIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", playlistFileName);
                        this.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.syrefen.burung.merpati.dara.Audio270305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.STATUS", this.status.name());
                        // Put the filename of the playlist
                        broadcastIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", playlistFileName);
                        this.sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.syrefen.burung.merpati.dara.Audio270305.PlaylistManager.action.EXPAND".equals(action)) {
                this.updateStatus(PlaylistStatus.EXPANDING); // Update status
                final Playlist playlist = Audio270305_PlaylistManager.loadedPlaylist;
                // Taken up front so every error broadcast below can still name the playlist.
                final String playlistId = (playlist != null)? playlist.id : null;
                if (playlist != null) {
                    final Resources res = this.getResources();
                    final boolean saveAfterExpanding;
                    // The ids default to 0, which is never a valid resource id, so getStringArray
                    // would throw Resources.NotFoundException; callers must supply all four.
                    final int filesResId = intent.getIntExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String savedPlaylistFileName = intent.getStringExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME");
                    // An explicit empty name turns saving off; a missing (null) name still follows
                    // the flag, and savePlaylist then reports ERROR_SAVING.
                    if ("".equals(savedPlaylistFileName)) {
                        saveAfterExpanding = false;
                    } else {
                        saveAfterExpanding = intent.getBooleanExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    Playlist expandedPlaylist = null;
                    // A CANCEL seen before this intent stops the expansion before any resources
                    // are read.
                    if (this.cancelled) {
                        this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING); // Update status
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        if (res != null) {
                            // Stored in the field before expanding so a CANCEL or onDestroy on the
                            // main thread can cancel this run.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The metadata is copied from the source playlist so the built
                                // playlist keeps it.
                                expander.description = playlist.description;
                                expander.version = playlist.version;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // If expanding was cancelled
                    if (this.status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported as cancelled above
                    } else if ((this.expander != null) && (this.expander.isCancelled()))
                    {
                        // Reached when a CANCEL or onDestroy cancelled the expander while expand
                        // was running.
                        this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING); // Update status
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        this.updateStatus(PlaylistStatus.EXPANDED); // Update status
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.syrefen.burung.merpati.dara.Audio270305.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the loaded playlist, so a later SAVE writes the expanded
                        // version.
                        Audio270305_PlaylistManager.loadedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        this.sendBroadcast(broadcastIntent);
                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast; the status then moves to SAVING
                            // and ends at SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, savedPlaylistFileName);
                        }
                    } else {
                        this.updateStatus(PlaylistStatus.ERROR_EXPANDING); // Update status
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No LOAD has published a playlist, so the error carries neither a file name
                    // nor an id.
                    this.updateStatus(PlaylistStatus.ERROR_EXPANDING); // Update status
                    broadcastError(null, null);
                }
            } else if ("com.syrefen.burung.merpati.dara.Audio270305.PlaylistManager.action.SAVE".equals(action)) {
                this.updateStatus(PlaylistStatus.SAVING); // Update status
                final String playlistFileName = intent.getStringExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME");
                // Saves whatever the static field holds, whether loaded or expanded; if it is
                // null, savePlaylist reports ERROR_SAVING.
                savePlaylist(Audio270305_PlaylistManager.loadedPlaylist, playlistFileName);
            } else if ("com.syrefen.burung.merpati.dara.Audio270305.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    } // end of onHandleIntent()

    /**
     * Writes the playlist through a new loader and reports PLAYLIST_SAVED, or ERROR with
     * ERROR_SAVING when the playlist or name is missing or the write throws.
     */
    private void savePlaylist(Playlist savedPlaylist, String savedPlaylistFileName) {
        if (savedPlaylist == null) {
            this.updateStatus(PlaylistStatus.ERROR_SAVING); // Update status
            broadcastError(savedPlaylistFileName, null);
        } else if ((savedPlaylistFileName == null) || ("".equals(savedPlaylistFileName))) {
            this.updateStatus(PlaylistStatus.ERROR_SAVING); // Update status
            broadcastError(savedPlaylistFileName, null);
        } else {
            this.updateStatus(PlaylistStatus.SAVING); // Update status
            // Replacing the field lets a CANCEL during the save mark this loader, while onDestroy
            // leaves it alone because the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(savedPlaylist);
            if (this.loader == null) {
                return;
            } else {
                try {
                    this.loader.save(this, savedPlaylistFileName);
                    this.updateStatus(PlaylistStatus.SAVED); // Update status
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.syrefen.burung.merpati.dara.Audio270305.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", savedPlaylistFileName);
                    this.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    this.updateStatus(PlaylistStatus.ERROR_SAVING); // Update status
                    broadcastError(savedPlaylistFileName, null);
                }
            }
        }
    }
    /**
     * commit writes synchronously, so the stored status is on disk before any broadcast that
     * follows, and a receiver calling readStatus sees it.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences playlistPrefs = this.getSharedPreferences(
                "com.syrefen.burung.merpati.dara.Audio270305.PlaylistManager",
                MODE_PRIVATE
        );
        if (playlistPrefs != null) {
            SharedPreferences.Editor editor = playlistPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name()); // Save Status
                editor.commit();
            }
        }
    }
    /**
     * Reads the status field for the STATUS extra, so callers must call updateStatus first; file
     * name and id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.syrefen.burung.merpati.dara.Audio270305.PlaylistManager.broadcast.ERROR"); // This is an error
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.STATUS", this.status.name()); // Save Status
        if (filename != null) {
            broadcastIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead
     * of waiting behind queued work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Try to determine which action was launched
        if (intent != null) { // Action must be given
            final String action = intent.getAction();
            if ("com.syrefen.burung.merpati.dara.Audio270305.PlaylistManager.action.CANCEL".equals(action)) {
                // Firstly, mark the running work as cancelled
                this.cancelled = true;
                // Then mark the loader task to be canceled
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.FileState.CANCELLED; // the state of the loader is cancelled
                }
                // Then mark the expander task to be canceled
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Asks the system to stop the service, which leads to onDestroy cancelling any
                // loader or expander still active.
                this.stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass; onHandleIntent receives it and does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Returns the playlist published by the last successful LOAD or EXPAND, or set through
     * setLoadedPlaylist.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    /**
     * Lets other code supply the playlist that EXPAND and SAVE will use.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Audio270305_PlaylistManager.loadedPlaylist = playlist;
    }
    /**
     * Reads the status stored by updateStatus; it gives UNKNOWN when none is stored.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus out = PlaylistStatus.UNKNOWN;
        final SharedPreferences playlistPrefs = ctx.getSharedPreferences(
                "com.syrefen.burung.merpati.dara.Audio270305.PlaylistManager",
                MODE_PRIVATE
        );
        if (playlistPrefs != null) {
            if (playlistPrefs.contains("STATUS")) {
                final String status = playlistPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored text is not a
                // PlaylistStatus name.
                out = PlaylistStatus.valueOf(status);
            }
        }
        return out;
    }
    /**
     * EXPANDING counts as loading here as well as LOADING.
     */
    static boolean isLoading(ContextWrapper ctx) {
        boolean out = false;
        PlaylistStatus status = Audio270305_PlaylistManager.readStatus(ctx);
        if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
            out = true;
        }
        return out;
    }
    /**
     * EXPANDING counts as saving too, since an expand can end with a save.
     */
    static boolean isSaving(ContextWrapper ctx) {
        boolean out = false;
        PlaylistStatus status = Audio270305_PlaylistManager.readStatus(ctx);
        if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
            out = true;
        }
        return out;
    }
    /**
     * True only for EXPANDING, not for the LOADING or SAVING states that isLoading and isSaving
     * also accept.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return PlaylistStatus.EXPANDING == Audio270305_PlaylistManager.readStatus(ctx);
    }
    
} // end of class Audio270305_PlaylistManager
