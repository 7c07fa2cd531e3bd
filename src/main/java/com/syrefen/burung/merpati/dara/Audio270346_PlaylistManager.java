/*
 * Runs playlist jobs on a background worker: loading a playlist file, expanding the in-memory
 * playlist from string-array resources, and saving it back to a file. Each job is requested by an
 * intent action, and its outcome is announced by a broadcast that carries the file name, the
 * playlist id or a status name. Progress is kept in a status field that is also written to shared
 * preferences, so other components can poll it through the static helpers. The loaded or expanded
 * playlist sits in a static field shared across the process; expand and save read it as their
 * input, so a load or expand must come first. A cancel intent, handled on the main thread, flags
 * the loader and expander of the running job.
 */
package com.syrefen.burung.merpati.dara;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio270346_PlaylistManager extends IntentService
{
	/**
	 * Requests and result broadcasts use the same extra keys, so a receiver reads the file name or
	 * playlist id under the key the request used.
	 */
	private static final String EXTRA_PREFIX
		= "com.syrefen.burung.merpati.dara.PlaylistManager" + ".extra";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
	private static final String ACTION_PREFIX = "com.syrefen.burung.merpati.dara" + ".Audio270346.PlaylistManager" + ".action";
	private static final String ACTION_CANCEL = ACTION_PREFIX + ".CANCEL";
	private static final String ACTION_LOAD = ACTION_PREFIX + ".LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + ".EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + ".SAVE";
	private static final String BROADCAST_PREFIX = "com.syrefen.burung.merpati.dara" + ".Audio270346.PlaylistManager" + ".broadcast";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
	/**
	 * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms, used as the maximum file age when a load
	 * request gives none.
	 */
	private static final long MAX_AGE_MILLISECS = 86400000L;
	private static final String PREFS_NAME = "com.syrefen.burung.merpati.dara.Audio270346.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	/**
	 * Static, so every instance in the process sees it; the worker replaces it only after a
	 * successful load or expand.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read or write them on the main thread.
	 */
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	/**
	 * Reads the committed preference rather than a service field, so any component can call it. A
	 * missing key yields UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper c)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME,0);
		if (prefs != null)
		{
			if (prefs.contains(PREFS_STATUS))
			{
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	static boolean isExpanding(ContextWrapper c)
	{
		return (readStatus(c) == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	public Audio270346_PlaylistManager()
	{
		super("Audio270346_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
		cancelled = false;
	}
	/**
	 * commit() writes synchronously, so a readStatus call made right after this returns sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus s)
	{
		status = s;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,0);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREFS_STATUS,status.name());
				editor.commit();
			}
		}
	}
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	@Override
	public void onDestroy()
	{
		// While saving, the loader is left alone. In any other state, a loader that is still
		// reading or writing is marked CANCELLED.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null)
			{
				if (playlistLoader.isReading() || playlistLoader.isWriting())
				{
					playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null)
		{
			if (playlistExpander.isRunning() || playlistExpander.isPending())
			{
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// This runs on the main thread while onHandleIntent may still be busy with an earlier
			// job, so cancelling here takes effect at once instead of waiting in the queue. The
			// cancel intent is still passed to super and queued, but onHandleIntent has no branch
			// for it.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent,flags,startId);
	}
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Runs on the single worker thread, which takes queued intents one at a time in arrival
		// order.
		Playlist playlist = null;
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename,maxAgeMilliSecs);
					// Any of three signals counts as a cancel: the flag, the loader marked by
					// onStartCommand, or a cancelled expander.
					if (cancelled
						|| (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent result = new Intent();
								result.setAction(BROADCAST_PLAYLIST_LOADED);
								result.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist changes only on success, so a failed or
								// stale load keeps the earlier playlist.
								currentPlaylist = playlist;
								result.putExtra(EXTRA_FILENAME,filename);
								sendBroadcast(result);
							}
						}
						else
						{
							Intent result = new Intent();
							result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here comes from loadPlaylist, for example STALE or
							// NOT_FOUND, or ERROR_LOADING if the loader reported an error.
							result.putExtra(EXTRA_STATUS,status.name());
							result.putExtra(EXTRA_FILENAME,filename);
							sendBroadcast(result);
						}
					}
				}
				else
				{
					// A null or empty file name is reported as ERROR_LOADING without touching the
					// loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist source = getCurrentPlaylist();
				boolean saveAfter = false;
				if (source != null)
				{
					// Saved so that the error broadcasts below can still name the playlist that
					// was being expanded.
					String originalPlaylistId = source.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty file name gives false even when the extra is true. A null file name
					// with the extra true gives true, and savePlaylist then reports ERROR_SAVING.
					saveAfter = (!"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false));
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,source.id);
						playlist = null;
					}
					else
					{
						if (source != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								// Replacing the field means a later cancel or onDestroy reaches
								// this expander rather than an older one.
								playlistExpander = new Playlist.PlaylistExpander(source.id,source.name);
								if (playlistExpander != null)
								{
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									playlistExpander.description = source.description;
									playlistExpander.category = source.category;
									playlistExpander.author = source.author;
									playlistExpander.version = source.version;
									// The expander takes the source's id, name and metadata and
									// builds a new playlist from the four resource arrays.
									playlist = playlistExpander.expand(files,titles,descriptions,trackTypes).build();
								}
							}
						}
					}
					// The status check keeps a second cancel broadcast from going out when the
					// flag path above already sent one.
					if (status != PlaylistStatus.CANCELLED_EXPANDING
						&& playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,originalPlaylistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null)
						{
							Intent result = new Intent();
							result.setAction(BROADCAST_PLAYLIST_EXPANDED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							result.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
							sendBroadcast(result);
						}
						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVED or ERROR_SAVING.
						if (saveAfter)
						{
							savePlaylist(playlist,filename);
						}
					}
					else if (status != PlaylistStatus.CANCELLED_EXPANDING)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,originalPlaylistId);
					}
				}
				else
				{
					// With no current playlist there is no id to report, so the broadcast carries
					// only the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a missing file name makes savePlaylist report
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(),intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}
	/**
	 * Returns a playlist only when the file is fresh; otherwise it returns null and the status
	 * records why. A cancelled load leaves the status at LOADING, and the caller detects the
	 * cancel itself.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// The time is taken before loading, so the time spent loading is not counted in
				// the file's age.
				long nowMs = System.currentTimeMillis();
				playlistLoader.load(this,filename);
				if (playlistLoader.isCancelled() == false && playlistLoader.isFailed() == false)
				{
					// a file older than maxAgeMilliSecs (or dated in the future) is stale
					long fileAgeMilliSecs = nowMs - playlistLoader.timestamp;
					// Example: now 1000, timestamp 400 gives an age of 600; with a maximum of 500
					// the file is STALE, and with 700 it is read. A maximum of 0 or less turns the
					// check off.
					if (maxAgeMilliSecs > 0
						&& (fileAgeMilliSecs < 0
							|| fileAgeMilliSecs > maxAgeMilliSecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistLoader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnf)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// The loader that wraps the playlist replaces the field, so cancellation and onDestroy
			// act on this writer.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this,filename);
					// SAVED is set only when save() returns without throwing.
					setStatus(PlaylistStatus.SAVED);
					Intent result = new Intent();
					result.setAction(BROADCAST_PLAYLIST_SAVED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					result.putExtra(EXTRA_FILENAME,filename);
					sendBroadcast(result);
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename,null);
				}
			}
		}
	}
	/**
	 * The broadcast carries whatever status is current, so callers set the status first. The file
	 * name and playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent result = new Intent();
		result.setAction(BROADCAST_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_STATUS,status.name());
		if (filename != null)
		{
			result.putExtra(EXTRA_FILENAME,filename);
		}
		if (playlistId != null)
		{
			result.putExtra(EXTRA_PLAYLIST_ID,playlistId);
		}
		sendBroadcast(result);
	}
}
