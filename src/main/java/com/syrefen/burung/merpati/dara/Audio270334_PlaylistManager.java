/*
 * An Android IntentService that loads a playlist from a file, expands it from string-array
 * resources and saves it back, using Playlist.PlaylistLoader and Playlist.PlaylistExpander to do
 * the file and build work. Requests are queued and handled one at a time on the service's worker
 * thread in onHandleIntent. Each step records a PlaylistStatus both in memory and in private
 * shared preferences, and reports its outcome by broadcast. The current playlist lives in a static
 * field, so EXPAND and SAVE act on whatever an earlier LOAD or EXPAND left there. CANCEL is
 * handled on the main thread in onStartCommand, which marks the running loader or expander as
 * cancelled; this is why those fields are volatile.
 */
package com.syrefen.burung.merpati.dara;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio270334_PlaylistManager extends IntentService {
    // The playlist most recently loaded or expanded by this service.
    private static Playlist loadedPlaylist = null;
    /**
     * broadcastError reads this value for its STATUS extra, so every error path sets the status
     * before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the worker thread and read or cancelled from onStartCommand and onDestroy on the
     * main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL request; the LOAD branch checks it after loading and the EXPAND branch
     * checks it before expanding.
     */
    private volatile boolean cancelled;

    /**
     * Package-level access to the shared playlist, so other components can read what a LOAD or
     * EXPAND produced.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    // Keeps the status in memory and in the shared preferences.
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // This preferences file name must match the one in readStatus, or readers will only ever
        // see UNKNOWN.
        SharedPreferences prefs = getSharedPreferences("com.syrefen.burung.merpati.dara.Audio270334.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so a component calling readStatus right after sees
                // the new status.
                editor.commit();
            }
        }
    }

    // Assigned to the class-level variable "loader" so it can be canceled from another thread.
    private Playlist loadPlaylist(String filename, long maxLegitSaveAge) {
        // Stays null unless the file loads, is not cancelled or failed, and passes the age check.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load starts, so the age is measured from when the
                // request began.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = currentTime - loader.timestamp;
                    // With the default maxLegitSaveAge of 86400000 and a save made 90000000 ms
                    // earlier, age exceeds the limit and the result is STALE without reading. A
                    // negative age means the saved timestamp lies in the future. Any
                    // maxLegitSaveAge of zero or less turns the check off.
                    if (maxLegitSaveAge > 0 && (age < 0 || age > maxLegitSaveAge))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return(playlist);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
     * the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper app) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = app.getSharedPreferences("com.syrefen.burung.merpati.dara.Audio270334.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return(result);
    }

    /**
     * These checks read the persisted status rather than the field, so they work from components
     * that hold no instance of the service.
     */
    static boolean isExpanding(ContextWrapper app) {
        PlaylistStatus status = readStatus(app);
        return(status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper app) {
        PlaylistStatus status = readStatus(app);
        return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper app) {
        PlaylistStatus status = readStatus(app);
        return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, null filename or empty filename skips the save and falls through to
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save gets its own loader in the shared field, so a CANCEL arriving from
            // onStartCommand reaches it too.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.syrefen.burung.merpati.dara.Audio270334.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);

                // The early return keeps the success path away from the error status and broadcast
                // below.
                return;
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for invalid arguments or after an IOException from the save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.syrefen.burung.merpati.dara.Audio270334.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status in force at the moment of the call, so callers set it first.
        intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    public Audio270334_PlaylistManager() {
        super("Audio270334_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left alone, so a write is not cut short when
        // the service is destroyed.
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
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.syrefen.burung.merpati.dara.Audio270334.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME");
                long maxLegitSaveAge = intent.getLongExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);   // one day of milliseconds by default

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxLegitSaveAge);
                    // Cancellation wins over any result, even a playlist that was read in full.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction("com.syrefen.burung.merpati.dara.Audio270334.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before broadcasting, so receivers that call
                            // getLoadedPlaylist see the new playlist.
                            loadedPlaylist = playlist;
                            i.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(i);
                        }
                    } else {
                        // The STATUS extra tells receivers why no playlist came back: STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        Intent i = new Intent();
                        i.setAction("com.syrefen.burung.merpati.dara.Audio270334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(i);
                    }
                } else {
                    // A missing or empty filename is treated as a load error without touching the
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.syrefen.burung.merpati.dara.Audio270334.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Takes a snapshot of the static field, so the expansion and its error reports use
                // one playlist even if the field changes meanwhile.
                Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    String loadedPlaylistId = playlist.id;
                    int filesArrayRId = intent.getIntExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesArrayRId = intent.getIntExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsArrayRId = intent.getIntExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesArrayRId = intent.getIntExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME");
                    // The playlist is saved after expanding only if SAVE_AFTER_EXPANDING is true
                    // and the filename is not empty; savePlaylist itself rejects a null filename.
                    boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the loaded playlist's id and name and
                            // copies its metadata. The four resource arrays supply the tracks.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesArrayRId);
                                String[] titles = resources.getStringArray(titlesArrayRId);
                                String[] descriptions = resources.getStringArray(descriptionsArrayRId);
                                String[] trackTypes = resources.getStringArray(trackTypesArrayRId);
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.version = playlist.version;
                                expander.category = playlist.category;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The id captured before expanding is reported, because the expanded playlist
                    // may not exist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction("com.syrefen.burung.merpati.dara.Audio270334.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one before the broadcast,
                            // so a later SAVE writes the expanded version.
                            loadedPlaylist = expandedPlaylist;
                            i.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(i);
                        }

                        if (saveAfterExpanding) {
                            // Saving moves the status on from EXPANDED to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    }
                } else {
                    // EXPAND needs a playlist from an earlier LOAD or EXPAND; without one there is
                    // no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.syrefen.burung.merpati.dara.Audio270334.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVING is set here and set again inside savePlaylist once the arguments pass its
                // checks.
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME"));
            } else if ("com.syrefen.burung.merpati.dara.Audio270334.PlaylistManager.action.CANCEL".equals(action)) {
                // We'll do the actual termination of any running process in onStartCommand().
            }
        }
    }

    // Cancels and/or stops the service
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is acted on here on the main thread as soon as it arrives, instead of waiting
            // behind queued work. stopSelf leads to onDestroy, which cancels anything still
            // running.
            if ("com.syrefen.burung.merpati.dara.Audio270334.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // Every intent, CANCEL included, still goes to the IntentService queue; a queued CANCEL
        // reaches onHandleIntent and does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
}
