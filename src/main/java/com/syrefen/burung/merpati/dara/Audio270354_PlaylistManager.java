/*
 * Runs as an IntentService that loads a playlist from a file, expands the current playlist with
 * track data from string-array resources, and saves a playlist, handling LOAD, EXPAND and SAVE
 * intents one at a time on the service's worker thread. Each step records its progress in a status
 * field, which setStatus mirrors into private SharedPreferences so that the static isLoading,
 * isExpanding and isSaving helpers can query it from any ContextWrapper. Results go out as
 * broadcasts: PLAYLIST_LOADED, PLAYLIST_EXPANDED or PLAYLIST_SAVED on success, and
 * PLAYLIST_NOT_LOADED or an ERROR broadcast carrying the status otherwise. The loaded or expanded
 * playlist lives in a static field that getCurrentPlaylist and setCurrentPlaylist share with other
 * code. CANCEL intents are acted on in onStartCommand, before they are queued, by flagging the
 * service and any active loader or expander.
 */
package com.syrefen.burung.merpati.dara;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio270354_PlaylistManager extends IntentService {
  /**
   * Last status passed to setStatus. It is volatile because onDestroy reads it on the main thread
   * while onHandleIntent writes it on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so the playlist outlives a single service instance. It is replaced only after a
   * successful load or expansion, or through setCurrentPlaylist.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Loader of the latest load or save, kept so that onStartCommand and onDestroy can mark it
   * CANCELLED from the main thread.
   */
  private volatile Playlist.PlaylistLoader playlistFile = null;
  /**
   * Expander of the latest EXPAND request, kept so that it can be cancelled the same way.
   */
  private volatile Playlist.PlaylistExpander playlistExpander = null;
  /**
   * Set by a CANCEL intent in onStartCommand and checked by the LOAD and EXPAND branches of
   * onHandleIntent.
   */
  private volatile boolean cancelled = false;

  public Audio270354_PlaylistManager() {
    super("Audio270354_PlaylistManager");
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Returns the parsed playlist only when loading succeeded and the data is recent enough. Every
   * other outcome returns null and leaves STALE, NOT_FOUND or ERROR_LOADING as the status for the
   * caller to broadcast. A maxAgeSecs of zero or less skips the age check.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeSecs) {
    Playlist playlist = null;

    playlistFile = new Playlist.PlaylistLoader();
    if (playlistFile != null) {
      try {
        // Captured before loading; the age below is this time minus the loader's timestamp.
        final long currTimestamp = System.currentTimeMillis();
        playlistFile.load(Audio270354_PlaylistManager.this, filename);
        // A cancelled load that throws nothing leaves the status as the LOADING set by the
        // caller; a failed one sets ERROR_LOADING.
        if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
          // Playlist has loaded - if it's not too old, read it
          if (maxAgeSecs <= 0L) {
            playlist = playlistFile.read(Audio270354_PlaylistManager.this);
            setStatus(PlaylistStatus.FRESH);
          } else {
            // For example, a currTimestamp of 5,000 and a timestamp of 4,000 give t = 1,000, which
            // is read only if maxAgeSecs is at least 1,000. A negative t, from a timestamp later
            // than the captured time, counts as STALE.
            final long t = currTimestamp - playlistFile.timestamp;
            if ((t >= 0L) && (t <= maxAgeSecs)) {
              playlist = playlistFile.read(Audio270354_PlaylistManager.this);
              setStatus(PlaylistStatus.FRESH);
            } else {
              setStatus(PlaylistStatus.STALE);
            }
          }
        } else if (playlistFile.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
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

  /**
   * Reads the status persisted by setStatus, so it reflects the last step of any instance of this
   * service; with no stored value it returns UNKNOWN. setStatus stores enum names, which valueOf
   * maps back to constants.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = contextWrapper.getSharedPreferences(
          "com.syrefen.burung.merpati.dara.Audio270354.PlaylistManager", MODE_PRIVATE);
      if (prefs != null) {
        if (prefs.contains("STATUS")) {
          status = PlaylistStatus.valueOf(prefs.getString("STATUS",
              PlaylistStatus.UNKNOWN.name()));
        }
      }

    return status;
  }

  /**
   * Replaces the shared playlist that the next EXPAND or SAVE intent works on.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist, a null or empty filename, or an IOException each end with ERROR_SAVING and an
   * ERROR broadcast instead of PLAYLIST_SAVED. Success sets SAVED before broadcasting, so
   * receivers that call isSaving no longer see SAVING.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    boolean saved = false;

    if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
      // Save the playlist
      setStatus(PlaylistStatus.SAVING);

      playlistFile = new Playlist.PlaylistLoader(playlist);
      if (playlistFile != null) {
        try {
          playlistFile.save(Audio270354_PlaylistManager.this, filename);
          // saved becomes true only once save returns, so an IOException skips the broadcast and
          // falls through to the error path below.
          saved = true;
          setStatus(PlaylistStatus.SAVED);

          // Broadcast a successful save
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.syrefen.burung.merpati.dara.Audio270354.PlaylistManager.broadcast.PLAYLIST_SAVED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", filename);
          sendBroadcast(broadcastIntent);
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    if (!saved) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Updates the field and the shared preference together. commit writes before returning, so a
   * static readStatus call made right afterwards sees the new value.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(
        "com.syrefen.burung.merpati.dara.Audio270354.PlaylistManager", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * Puts the current status field into the ERROR broadcast, so callers must call setStatus first.
   * The filename and playlist id extras are added only when they are non-null.
   */
  private void broadcastError(final String filename, final String currPlaylistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.syrefen.burung.merpati.dara.Audio270354.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      broadcastIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", filename);
    }
    if (currPlaylistId != null) {
      broadcastIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.PLAYLIST_ID", currPlaylistId);
    }
    sendBroadcast(broadcastIntent);
  }

  final static boolean isExpanding(ContextWrapper contextWrapper) {
    return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }

  /**
   * Treats EXPANDING as loading, as well as LOADING.
   */
  final static boolean isLoading(ContextWrapper contextWrapper) {
    final PlaylistStatus status = readStatus(contextWrapper);
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  /**
   * Returns true for SAVING and also for EXPANDING.
   */
  final static boolean isSaving(ContextWrapper contextWrapper) {
    final PlaylistStatus status = readStatus(contextWrapper);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // The playlist file is not interrupted while saving
    if (status != PlaylistStatus.SAVING) {
      // An active read or write is marked CANCELLED unless a save is in progress, so the
      // isCancelled checks in loadPlaylist and onHandleIntent treat the load as cancelled.
      if (playlistFile != null) {
        if (playlistFile.isReading() || playlistFile.isWriting()) {
          playlistFile.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }
      }
    }

    // The expander is cancelled whenever it is pending or running, with no exception made for
    // saving.
    if (playlistExpander != null) {
      if (playlistExpander.isPending() || playlistExpander.isRunning()) {
        playlistExpander.cancel();
      }
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.syrefen.burung.merpati.dara.Audio270354.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        // Read the properties
        String filename = intent.getStringExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME");
        // Defaults to 86,400,000, which is 24 hours when counted in milliseconds, as the key name
        // says.
        long maxAgeSecs = intent.getLongExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

        // Work out which action to perform
        boolean valid = true;
        if ((filename == null) || ("".equals(filename))) {
          valid = false;
        }

        // Do the action
        if (valid) {
          // Read the playlist from the file
          final Playlist playlist = loadPlaylist(filename, maxAgeSecs);
          // Any of the three cancel signals overrides the load's result, even a loaded playlist,
          // and turns it into CANCELLED_LOADING. A null loader or expander counts as not
          // cancelled.
          if (!cancelled && ((playlistFile == null) || !playlistFile.isCancelled()) && ((playlistExpander == null) || !playlistExpander.isCancelled())) { // Not cancelled
            if (playlist != null) {
              // Success!
              if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.syrefen.burung.merpati.dara.Audio270354.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before the broadcast, so receivers that call getCurrentPlaylist get the new
                // playlist. The status stays at the FRESH that loadPlaylist set.
                currentPlaylist = playlist;
                broadcastIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
              }
            } else {
              // Failure :-(
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.syrefen.burung.merpati.dara.Audio270354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
              broadcastIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.STATUS", status.name());
              broadcastIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(broadcastIntent);
            }
          } else {
            // Operation was cancelled
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        } else {
          // Invalid intent
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if ("com.syrefen.burung.merpati.dara.Audio270354.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // Get a copy of the current playlist before it has a chance to change
        final Playlist playlist = currentPlaylist;
        String currPlaylistId = null;
        int filesResId = 0;
        int titlesResId = 0;
        int descriptionsResId = 0;
        int types_resid = 0;
        String filename = null;
        boolean saveAfterExpanding = false;
        if (playlist != null) {
          currPlaylistId = playlist.id;
          filesResId = intent.getIntExtra(
              "com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILES_RES_ID", 0);
          titlesResId = intent.getIntExtra(
              "com.syrefen.burung.merpati.dara.PlaylistManager.extra.TITLES_RES_ID", 0);
          descriptionsResId = intent.getIntExtra(
              "com.syrefen.burung.merpati.dara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          types_resid = intent.getIntExtra(
              "com.syrefen.burung.merpati.dara.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          filename = intent.getStringExtra(
              "com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME");
          // A null filename still passes the empty check, so with the flag set, saveAfterExpanding
          // is true and savePlaylist then rejects the null name with ERROR_SAVING. An empty
          // filename turns saving off.
          saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(
              "com.syrefen.burung.merpati.dara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        }

        // Without a current playlist there is nothing to expand; currPlaylistId is still null, so
        // the error broadcast carries no id.
        if (playlist == null) {
          // No playlist to expand
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, currPlaylistId);
        } else {
          Playlist expandedPlaylist = null;

          // Expand the playlist
          if (cancelled) {
            // Operation was cancelled
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currPlaylistId);
          } else {
            final Resources resources = getResources();
            if (resources != null) {
              playlistExpander = new Playlist.PlaylistExpander(playlist.id,
                  playlist.name);
              if (playlistExpander != null) {
                // The four arrays come from the resource ids in the intent and are passed together
                // to expand, whose build() result becomes the expanded playlist.
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] types = resources.getStringArray(types_resid);

                // Copies the metadata that the expander's constructor does not take from the
                // source playlist.
                playlistExpander.description = playlist.description;
                playlistExpander.author = playlist.author;
                playlistExpander.version = playlist.version;
                playlistExpander.category = playlist.category;

                expandedPlaylist = playlistExpander.expand(files,
                    titles, descriptions, types).build();
              }
            }
          }

          // Checked in this order: a cancelled expander reports CANCELLED_EXPANDING; the
          // service-wide flag was already reported before expansion; a null result with no cancel
          // is ERROR_EXPANDING.
          if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
            // Operation was cancelled
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currPlaylistId);
          } else if (cancelled) {
            // Already reported as cancelled above
          } else if (expandedPlaylist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, currPlaylistId);
          } else {
            // Success!
            setStatus(PlaylistStatus.EXPANDED);
            if (expandedPlaylist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.syrefen.burung.merpati.dara.Audio270354.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaced before the broadcast, as in LOAD, and the broadcast carries the playlist
              // id rather than a filename. If saving was requested, the status then moves from
              // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
              currentPlaylist = expandedPlaylist;
              broadcastIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              sendBroadcast(broadcastIntent);
            }

            // Save the expanded playlist?
            if (saveAfterExpanding) {
              // Yes, save the playlist
              savePlaylist(expandedPlaylist, filename);
            }
          }
        }
      } else if ("com.syrefen.burung.merpati.dara.Audio270354.PlaylistManager.action.SAVE".equals(action)) {
        // Also set here, so the status reads SAVING even when savePlaylist rejects its arguments
        // and goes straight to ERROR_SAVING. The shared current playlist is what gets saved.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(
            "com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME"));
      } else if ("com.syrefen.burung.merpati.dara.Audio270354.PlaylistManager.action.CANCEL".equals(action)) {
        // Do nothing
        // NOTE: Cancels are not handled here - they are handled
        // in onStartCommand()
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.syrefen.burung.merpati.dara.Audio270354.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancel the load or expand operation, if it's in progress
        cancelled = true;

        if (playlistFile != null) {
          playlistFile.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }

        if (playlistExpander != null) {
          playlistExpander.cancel();
        }

        // After the flags are set, super.onStartCommand below still hands the CANCEL intent to the
        // worker queue, where onHandleIntent does nothing with it.
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
