/*
 * Runs playlist load, expand and save jobs one at a time as a queued background service driven by
 * action intents, and reports each outcome as a broadcast. Each job sets a status that is kept in
 * a field and also written to private shared preferences, so the static helpers can check progress
 * from any context. A loaded or expanded playlist becomes the static current playlist, which later
 * expand and save requests work on, so a load normally comes first. A cancel request is handled in
 * onStartCommand before the queue: it sets a flag, cancels the active loader (unless saving) or
 * expander, and stops the service.
 */
package com.syrefen.burung.merpati.dara;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio270345_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance and is shared with package callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;


    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio270345_PlaylistManager() {
        super("Audio270345_PlaylistManager");
    }


    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    /**
     * Returns a playlist only with status FRESH. On cancel it returns null and leaves the
     * caller's LOADING status in place; a loader failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, final long MAX_PLAYLIST_AGE_MILLISECS) {

        // Stays null unless the file is fresh. A cancelled load sets no status and also returns
        // null.
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so the age is measured from when the request
                // started.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()) {
                    if (!loader.isFailed()) {
                        long playlistAge = currentTime - loader.timestamp;
                        // A max age of zero or less turns the check off. With the LOAD default of
                        // 86400000 ms, a file written 90000000 ms earlier is STALE. A timestamp
                        // 1000 ms in the future gives age -1000, which is also STALE.
                        if (MAX_PLAYLIST_AGE_MILLISECS > 0 && (playlistAge < 0 || playlistAge > MAX_PLAYLIST_AGE_MILLISECS)) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            playlist = loader.read(this);
                            setStatus(PlaylistStatus.FRESH);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Same preference file and key that setStatus writes. The stored string always comes from
        // status.name(), so valueOf maps it back to a constant.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.syrefen.burung.merpati.dara.Audio270345.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {

        currentPlaylist = newPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // Rejects a null or empty name. An EXPAND intent without a filename reaches this point
        // with null and ends here as ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Kept in the field so onDestroy and onStartCommand can see it. Both leave it alone
            // while the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);

                    // SAVED is set before the broadcast, so receivers that call getStatus already
                    // see it.
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction("com.syrefen.burung.merpati.dara.Audio270345.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus status) {

        this.status = status;

        // commit writes synchronously, so the status is on disk before any broadcast that follows.
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.syrefen.burung.merpati.dara.Audio270345.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {

    	Intent intent = new Intent();
    	intent.setAction("com.syrefen.burung.merpati.dara.Audio270345.PlaylistManager.broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);

    	// The extra holds whatever status was set last, so callers must call setStatus before this
    	// method.
    	intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.STATUS", status.name());

    	if (filename != null) {
    		intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", filename);
    	}

    	if (playlistId != null) {
    		intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	}

    	sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {

        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading, and in isSaving as saving, because an expand job can end in a
     * save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {

        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {

        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {

        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // Saving state must not be interrupted.
        if (status != PlaylistStatus.SAVING) {
            // Cancels by setting the loader's state field directly. An expander that is pending or
            // running is cancelled as well.
            if (loader != null && (loader.isReading() || loader.isWriting())) {
                loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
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

            if ("com.syrefen.burung.merpati.dara.Audio270345.PlaylistManager.action.LOAD".equals(action)) {
                // Reads its extras after setting LOADING. A missing max-age extra defaults to
                // 86400000 ms.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = null;

                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the result, so a playlist that was read but
                    // then cancelled is dropped and currentPlaylist stays unchanged.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction("com.syrefen.burung.merpati.dara.Audio270345.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The new playlist is stored before the broadcast, so receivers can
                            // fetch it with getCurrentPlaylist.
                            currentPlaylist = playlist;

                            playlistLoadedIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", filename);

                            sendBroadcast(playlistLoadedIntent);
                        }
                    } else if (playlist == null) {
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction("com.syrefen.burung.merpati.dara.Audio270345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The status carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
						playlistNotLoadedIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.STATUS", status.name());
						playlistNotLoadedIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", filename);

						sendBroadcast(playlistNotLoadedIntent);
                    }
                }
            } else if ("com.syrefen.burung.merpati.dara.Audio270345.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Takes a snapshot of the static field, so the whole expansion works on one
                // playlist even if another caller replaces it.
                final Playlist playlistToExpand = currentPlaylist;
                String playlistId = null;
                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;

                    // Each of these four extras must name a string-array resource; the default of
                    // 0 is not a valid resource id.
                    final int filesId = intent.getIntExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesId = intent.getIntExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsId = intent.getIntExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesId = intent.getIntExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String outputFilename = intent.getStringExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, because only the empty string is excluded.
                    // savePlaylist then rejects it.
                    final boolean saveAfterExpanding = !"".equals(outputFilename) && intent.getBooleanExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        // Operation cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else if (playlistToExpand != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);

                                // The expander is built from the source id and name; the other
                                // metadata is copied over before expand runs.
                                expander.description = playlistToExpand.description;
                                expander.author = playlistToExpand.author;
                                expander.category = playlistToExpand.category;
                                expander.version = playlistToExpand.version;

                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, as in the load branch.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // Notify without replacing the current playlist.
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // EXPANDED is set first. If a save follows, it changes the status to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction("com.syrefen.burung.merpati.dara.Audio270345.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expandedPlaylist;

                            playlistExpandedIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                            sendBroadcast(playlistExpandedIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, outputFilename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is no id to report, so the error carries
                    // neither id nor filename.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.syrefen.burung.merpati.dara.Audio270345.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current. If there is none, or no filename, the result
                // is ERROR_SAVING and an error broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME"));
            } else if ("com.syrefen.burung.merpati.dara.Audio270345.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            // Cancel right away instead of waiting in the intent queue.
            final String action = intent.getAction();
            if ("com.syrefen.burung.merpati.dara.Audio270345.PlaylistManager.action.CANCEL".equals(action)) {
                // onStartCommand runs on the main thread before the intent is queued, so the
                // running job can see these flags right away.
                cancelled = true;
                // Saving state must not be interrupted.
                if (loader != null && status != PlaylistStatus.SAVING) {
                    loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // The cancel intent still goes to super below and gets queued; onHandleIntent does
                // nothing for it.
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
