/*
 * Keeps an in-memory cache of audio items keyed by URI and hands the slow work to other services:
 * FileDownloader for downloads, AudioCacheLoader and AudioCacheSaver for reading and writing cache
 * files, and CacheDeleteTask for deleting files. Their outcomes come back as broadcasts to three
 * receivers registered in onCreate, which update the shared cache and the loading, saving, loaded
 * and queued file names, then re-broadcast AudioCache actions. To switch cache files, queueFile
 * saves the loaded file first and the saver receiver then loads the queued one. The
 * AudioCacheStore methods delegate to the current cache and return a neutral default once
 * onDestroy has set it to null.
 */
package com.syrefen.burung.merpati.dara;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * AudioCacheService
 * stores info about previously downloaded/cached items
 * receives and sends messages to the service responsible for downloading files to device cache
 * 
 */
public class AudioCacheService extends Service implements AudioCacheStore {

	
	/**
	 * Receiver for messages sent by the file downloader.
	 * Such as:
	 * - item being downloaded
	 * - downloaded item
	 * - file downloading has been cancelled
	 * - error ocurred while downloading or storing the file
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		
	    /**
	     * Turns each downloader broadcast into a status change on the cached item and, for
	     * DOWNLOADING, DOWNLOADED and ERROR, a matching AudioCache broadcast. A broadcast is
	     * ignored when its URI extra is null or empty, or when the cache does not hold that URI.
	     */
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        final String action = intent.getAction();
	        if ("com.syrefen.burung.merpati.dara.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
	        	final String uri = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI");
	        	if (uri != null && uri.length() > 0) {
	        		// check if cache already contains the ongoing download
	        		if (cache.hasItem(uri)) {
	        			// The target path is forwarded exactly as received, and getStringExtra
	        			// returns null when the extra is absent; it is not compared with the path
	        			// stored in the cache.
	        			String fileName = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.TO_PATH");
	        			cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
	        			final Intent downloadingIntent = new Intent();
	        			downloadingIntent.setAction("com.syrefen.burung.merpati.dara.AudioCache.broadcast.DOWNLOADING");
	        			downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        			downloadingIntent.putExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI", uri);
	        			downloadingIntent.putExtra("com.syrefen.burung.merpati.dara.extra.TO_PATH", fileName);
	        			sendBroadcast(downloadingIntent);
	        		}
	        	}
	        }
	        // This branch starts a new if chain, but one action string can equal only one of these
	        // constants, so at most one branch runs per broadcast.
	        if ("com.syrefen.burung.merpati.dara.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
	        	final String uri = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI");
	        	if (uri != null && uri.length() > 0) {
	        		// check if cache already contains the downloaded item
	        		if (cache.hasItem(uri)) {
	        			String fileName = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.TO_PATH");
	        			// The saved flag is set before the status, so by the time the item reads
	        			// DOWNLOADED it already counts as saved.
	        			cache.setSaved(uri, true);
	        			cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
	        			// The autoplay flag from the original download request comes back on this
	        			// result and is passed on with the AudioCache DOWNLOADED broadcast; it is
	        			// false when absent.
	        			boolean autoplay = intent.getBooleanExtra("com.syrefen.burung.merpati.dara.extra.AUTOPLAY", false);
	        			final Intent downloadedIntent = new Intent();
	        			downloadedIntent.setAction("com.syrefen.burung.merpati.dara.AudioCache.broadcast.DOWNLOADED");
	        			downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        			downloadedIntent.putExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI", uri);
	        			downloadedIntent.putExtra("com.syrefen.burung.merpati.dara.extra.TO_PATH", fileName);
	        			downloadedIntent.putExtra("com.syrefen.burung.merpati.dara.extra.AUTOPLAY", autoplay);
	        			sendBroadcast(downloadedIntent);
	        		}
	        	}
	        } else if ("com.syrefen.burung.merpati.dara.FileDownloader.broadcast.CANCELLED".equals(action)) {
	        	final String uri = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI");
	        	if (uri != null && uri.length() > 0) {
	        		// check if cache already contains the uri being cancelled for download
	        		if (cache.hasItem(uri)) {
	        			// A cancellation only changes the status; unlike the other outcomes, no
	        			// AudioCache broadcast is sent.
	        			cache.setStatus(uri, CacheItem.CacheState.CANCELLED);
	        		}
	        	}
	        } else if ("com.syrefen.burung.merpati.dara.FileDownloader.broadcast.ERROR".equals(action)) {
	        	final String uri = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI");
	        	if (uri != null && uri.length() > 0) {
	        		// check if cache already contains the uri whose download failed
	        		if (cache.hasItem(uri)) {
	        			cache.setStatus(uri, CacheItem.CacheState.ERROR);
	        			// With a non-empty message, the error is re-broadcast with the URI in the
	        			// FILE extra. Otherwise broadcastError sends a generic error whose FILE
	        			// extra is empty, so its listeners cannot tell which URI failed.
	        			final String errorMsg = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.ERROR_MESSAGE");
	        			if (errorMsg != null && errorMsg.length() > 0) {
	        				final Intent errorIntent = new Intent();
	        				errorIntent.setAction("com.syrefen.burung.merpati.dara.AudioCache.broadcast.ERROR");
	        				errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        				errorIntent.putExtra("com.syrefen.burung.merpati.dara.extra.ERROR_MESSAGE", errorMsg);
	        				errorIntent.putExtra("com.syrefen.burung.merpati.dara.extra.FILE", uri);
	        				sendBroadcast(errorIntent);
	        			} else {
	        				broadcastError();
	        			}
	        		}
	        	}
	        }
	    }
	}

	
	/**
	 * Receiver for messages sent by the cache loader.
	 * Such as:
	 * - cache loading has been cancelled
	 * - error ocurred while loading the cache
	 * - cache has been loaded
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		
	    /**
	     * Acts only on replies whose FILENAME equals loadingFileName, so replies for a load that a
	     * later loadCache call replaced are dropped. Each accepted outcome clears loading and
	     * loadingFileName, so a later loadCache for the same name is not skipped as a duplicate.
	     */
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        final String action = intent.getAction();
	        if ("com.syrefen.burung.merpati.dara.AudioCacheLoader.broadcast.LOADED".equals(action)) {
	        	final String fileName = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.FILENAME");
	        	// For example, after loadCache("a.dat") and then loadCache("b.dat"),
	        	// loadingFileName is "b.dat", so a LOADED reply for "a.dat" fails this test and
	        	// changes nothing.
	        	if (fileName != null && fileName.equals(loadingFileName)) {
	        		loadedFileName = fileName;
	        		// The parceled map replaces the whole in-memory cache, so item changes made
	        		// while the load was running are not kept.
	        		cache = (AudioCacheMap) intent.getParcelableExtra("com.syrefen.burung.merpati.dara.extra.AUDIO_CACHE");
		        	// A queued name that matches the file just loaded is cleared, so the saver
		        	// receiver does not load it a second time.
		        	if (fileName.equals(queuedFileName)) {
		        		queuedFileName = "";
		        	}
        			// The forwarding listener from onCreate is attached again to the new map.
        			// Status changes on it are then still broadcast as STATUS_CHANGE and passed to
        			// the external listener.
        			cache.setListener(new AudioCacheStore.CacheListener() {
        				@Override
        				public void onStatusChanged(String uri, CacheItem.CacheState status) {
        					broadcastStatusChange(uri, status);
        					if (listener != null) {
        						listener.onStatusChanged(uri, status);
        					}
        				}
        			});
	        		final Intent loadedIntent = new Intent();
	        		loadedIntent.setAction("com.syrefen.burung.merpati.dara.AudioCache.broadcast.LOADED");
	        		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        		loadedIntent.putExtra("com.syrefen.burung.merpati.dara.extra.FILENAME", fileName);
	        		sendBroadcast(loadedIntent);
	        		loading = false;
	        		loadingFileName = "";
	        	}
	        } else if ("com.syrefen.burung.merpati.dara.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
	        	final String fileName = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.FILENAME");
	        	if (fileName != null && fileName.equals(loadingFileName)) {
	        		// A cancel or an error leaves cache and loadedFileName as they were, so the
	        		// map that was loaded before stays in use.
	        		broadcastCancelled(fileName);
	        		loading = false;
	        		loadingFileName = "";
	        	}
	        } else if ("com.syrefen.burung.merpati.dara.AudioCacheLoader.broadcast.ERROR".equals(action)) {
	        	final String fileName = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.FILENAME");
	        	if (fileName != null && fileName.equals(loadingFileName)) {
	        		broadcastError();
	        		loading = false;
	        		loadingFileName = "";
	        	}
	        }
	    }
	}

	
	/**
	 * Receiver for messages sent by the file saver.
	 * Such as:
	 * - file saving has been cancelled
	 * - error ocurred while saving the file
	 * - file has been saved
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		
	    /**
	     * Acts only on replies for savingFileName. Saved, cancelled and error all end the save,
	     * and each then starts loading any file queued by queueFile, so a switch of cache file
	     * goes ahead even when the save of the old file failed.
	     */
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        final String action = intent.getAction();
	        if ("com.syrefen.burung.merpati.dara.AudioCacheSaver.broadcast.SAVED".equals(action)) {
	        	final String fileName = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.FILENAME");
	        	if (fileName != null && fileName.equals(savingFileName)) {
	        		final Intent savedIntent = new Intent();
	        		savedIntent.setAction("com.syrefen.burung.merpati.dara.AudioCache.broadcast.SAVED");
	        		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        		savedIntent.putExtra("com.syrefen.burung.merpati.dara.extra.FILENAME", fileName);
	        		sendBroadcast(savedIntent);
	        		saving = false;
	        		savingFileName = "";
	        		// queuedFileName is cleared after loadCache. loadCache also clears it when the
	        		// names match, so either way it ends empty.
	        		if (queuedFileName != null && queuedFileName.length() > 0) {
	        			loadCache(queuedFileName);
	        			queuedFileName = "";
	        		}
	        	}
	        } else if ("com.syrefen.burung.merpati.dara.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
	        	final String fileName = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.FILENAME");
	        	if (fileName != null && fileName.equals(savingFileName)) {
	        		broadcastCancelled(fileName);
	        		saving = false;
	        		savingFileName = "";
	        		if (queuedFileName != null && queuedFileName.length() > 0) {
	        			loadCache(queuedFileName);
	        			queuedFileName = "";
	        		}
	        	}
	        } else if ("com.syrefen.burung.merpati.dara.AudioCacheSaver.broadcast.ERROR".equals(action)) {
	        	final String fileName = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.FILENAME");
	        	if (fileName != null && fileName.equals(savingFileName)) {
	        		broadcastError();
	        		saving = false;
	        		savingFileName = "";
	        		if (queuedFileName != null && queuedFileName.length() > 0) {
	        			loadCache(queuedFileName);
	        			queuedFileName = "";
	        		}
	        	}
	        }
	    }
	}

	
	
    /**
     * Created and registered once in onCreate, then unregistered and set to null in onDestroy; the
     * null checks in onCreate keep a receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * These hold the file whose save or load is running, or "" when none is; the receivers compare
	 * the FILENAME extra of each reply with them.
	 */
	private String savingFileName;
	private String loadingFileName;
	/**
	 * Set only when a LOADED reply is accepted. It stays empty until the first load ends, and
	 * onDestroy saves the cache back under this name.
	 */
	private String loadedFileName = "";
	/**
	 * Names a file waiting to be loaded once the save of loadedFileName ends; "" means nothing is
	 * queued.
	 */
	private String queuedFileName = "";
	
	/**
	 * Set when a save or load is started, and cleared when its outcome arrives or the service is
	 * created or destroyed.
	 */
	private boolean saving;
	private boolean loading;
	
	/**
	 * Starts as an empty map, so the store methods work before any file is loaded. onDestroy sets
	 * it to null, and every delegating method checks for that.
	 */
	private AudioCacheStore cache = new AudioCacheMap();
	/**
	 * External listener, which may be null. It is never attached to the map itself; the map's
	 * listener forwards each status change to it after broadcasting.
	 */
	private AudioCacheStore.CacheListener listener;
	

    private final Handler handler = new Handler();

	
    
    /**
     * Returns CacheItem.empty() rather than null when there is no cache, for example after
     * onDestroy.
     */
    @Override
	public final CacheItem getItem(String uri) {
		if (cache != null) {
			return cache.getItem(uri);
		} else {
			return CacheItem.empty();
		}
	}


	/**
	 * With no cache, this returns "". A caller passing that to new File would get a relative path,
	 * not a cache directory.
	 */
	@Override
	public final String getCachePath() {
		if (cache != null) {
			return cache.getCachePath();
		} else {
			return "";
		}
	}

	
	/**
	 * Only the field is replaced. The map's forwarding listener reads the field on each change, so
	 * the new listener takes effect from the next status change.
	 */
	@Override
	public final void setListener(AudioCacheStore.CacheListener listener) {
		this.listener = listener;
	}

	
	/**
	 * Like the other setters here, this does nothing when the cache is null, so calls made after
	 * onDestroy are dropped.
	 */
	@Override
	public final void setProgress(String uri, int progress) {
		if (cache != null) {
			cache.setProgress(uri, progress);
		}
	}
	
		
	@Override
	public final void setItemState(String uri, int progress, CacheItem.CacheState status) {
		if (cache != null) {
			cache.setItemState(uri, progress, status);
		}
	}
	
	
	@Override
	public final void setStatus(String uri, CacheItem.CacheState status) {
		if (cache != null) {
			cache.setStatus(uri, status);
		}
	}
	
	
	@Override
	public final void setFilePath(String uri, String path) {
		if (cache != null) {
			cache.setFilePath(uri, path);
		}
	}

	
	@Override
	public final void setSaved(String uri, boolean saved) {
		if (cache != null) {
			cache.setSaved(uri, saved);
		}
	}
	

	@Override
	public final boolean hasItem(String uri) {
		if (cache != null) {
			return cache.hasItem(uri);
		} else {
			return false;
		}
	}


	@Override
	public final boolean isSaved(String uri) {
		if (cache != null) {
			return cache.isSaved(uri);
		} else {
			return false;
		}
	}


	/**
	 * NONE stands in for every URI while there is no cache.
	 */
	@Override
	public final CacheItem.CacheState getStatus(String uri) {
		if (cache != null) {
			return cache.getStatus(uri);
		} else {
			return CacheItem.CacheState.NONE;
		}
	}

	
	@Override
	public final String getFilePath(String uri) {
		if (cache != null) {
			return cache.getFilePath(uri);
		} else {
			return "";
		}
	}


	@Override
	public final String getFileName(String uri) {
		if (cache != null) {
			return cache.getFileName(uri);
		} else {
			return "";
		}
	}


	@Override
	public final String createFileName(String uri) {
		if (cache != null) {
			return cache.createFileName(uri);
		} else {
			return "";
		}
	}

	
	
	/**
	 * Starts AudioCacheSaver with the whole current map parceled into the intent. An empty name,
	 * or a save already running for the same name, is skipped. A save for a different name starts
	 * anyway and takes over savingFileName, so only the newest save's reply is acted on.
	 */
	private void saveCache(String fileName) {
		if (fileName != null && fileName.length() > 0) {
			if (cache != null) {
				if (!fileName.equals(savingFileName)) {
					Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
					// The cast relies on cache being an AudioCacheMap, which holds for every value
					// this class assigns to it.
					saveIntent.putExtra("com.syrefen.burung.merpati.dara.extra.AUDIO_CACHE", (AudioCacheMap) cache);
					saveIntent.putExtra("com.syrefen.burung.merpati.dara.extra.FILENAME", fileName);
					// savingFileName is set before the saver starts, so its SAVED, CANCELLED or
					// ERROR reply can be matched by name.
					saving = true;
					savingFileName = fileName;
					startService(saveIntent);
				}
			}
		}
	}
	
	
	/**
	 * Works like saveCache, but only the file name goes to AudioCacheLoader; the loaded map
	 * arrives later in the LOADED reply. A load already running for the same name is not started
	 * again.
	 */
	final void loadCache(String fileName) {
		if (fileName != null && fileName.length() > 0) {
			if (cache != null) {
				if (!fileName.equals(loadingFileName)) {
					Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
					loadIntent.putExtra("com.syrefen.burung.merpati.dara.extra.FILENAME", fileName);
					loading = true;
					loadingFileName = fileName;
					startService(loadIntent);
					// Clears the queue when the queued file is loaded directly, so the saver
					// receiver does not start a second load of it.
					if (fileName.equals(queuedFileName)) {
						queuedFileName = "";
					}
				}
			}
		}
	}
	
	
	/**
	 * With nothing loaded yet, the file loads at once. With a different file loaded, that file is
	 * saved first and the new name waits in queuedFileName. For example, with "a.dat" loaded,
	 * queueFile("b.dat") queues "b.dat" and saves "a.dat", and the SAVED reply then calls
	 * loadCache("b.dat"). fileName must not be null, since length() is called on it.
	 */
	public final void queueFile(String fileName) {
		if (fileName.length() > 0) {
			// loadedFileName changes only when LOADED is accepted. While a first load is still
			// running, a second call here goes straight to loadCache, which replaces
			// loadingFileName.
			if (loadedFileName == null || loadedFileName.length() == 0) {
				loadCache(fileName);
			} else {
				if (!fileName.equals(loadedFileName)) {
					queuedFileName = fileName;
					saveCache(loadedFileName);
				} else {
					queuedFileName = "";
				}
			}
		}
	}
	
	
	/**
	 * Returns true when the saved file already exists (status READY, ALREADY_IN_CACHE broadcast)
	 * or when a download was started. Returns false when there is no cache, the URI is null or
	 * empty, or storage is not writable.
	 */
	public final boolean download(String uri, boolean overwrite, boolean autoplay) {
		if (cache != null) {
			if (uri != null && uri.length() > 0) {
				// check if item already in cache
				if (!overwrite && cache.isSaved(uri)) {
					String filePath = cache.getFilePath(uri);
					if (new File(filePath).exists()) {
						// set download status
						cache.setStatus(uri, CacheItem.CacheState.READY);
						// broadcast result
						final Intent intent = new Intent();
						intent.setAction("com.syrefen.burung.merpati.dara.AudioCache.broadcast.ALREADY_IN_CACHE");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI", uri);
						intent.putExtra("com.syrefen.burung.merpati.dara.extra.TO_PATH", filePath);
						intent.putExtra("com.syrefen.burung.merpati.dara.extra.AUTOPLAY", autoplay);
				        sendBroadcast(intent);
						return true;
					}
				}
				
				// When storage is not writable, the method returns false without changing the
				// item's status.
				if (StorageState.isWritable()) {
					// set download queued
					cache.setStatus(uri, CacheItem.CacheState.QUEUED);
					// prepare cache directory
					new File(cache.getCachePath()).mkdirs();
					// create file path per url
					String filePath = cache.createFileName(uri);
					// The path is stored on the item before the download starts, and the
					// downloader gets it read back from the cache.
					cache.setFilePath(uri, filePath);
					// create intent
					Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
					intent.putExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI", uri);
					intent.putExtra("com.syrefen.burung.merpati.dara.extra.TO_PATH", cache.getFilePath(uri));
					intent.putExtra("com.syrefen.burung.merpati.dara.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.syrefen.burung.merpati.dara.extra.AUTOPLAY", autoplay);
					// The downloader always gets OVERWRITE false; the overwrite argument only
					// decides whether the cached copy above is reused.
					intent.putExtra("com.syrefen.burung.merpati.dara.extra.OVERWRITE", false);
					// set unacceptable mime types
					ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
					unacceptableMimeTypes.add("text/html");
					intent.putStringArrayListExtra("com.syrefen.burung.merpati.dara.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
					// start download
					startService(intent);
					return true;
				}
			}
		}
		return false;
	}

	
	/**
	 * Sends a CANCEL request to FileDownloader only for an item in DOWNLOADING. QUEUED and all
	 * other statuses are left alone. The result comes back as a CANCELLED broadcast, which
	 * FileDownloaderReceiver turns into the CANCELLED status.
	 */
	public final void cancelDownload(String uri) {
		if (cache != null) {
			if (uri != null && uri.length() > 0) {
				CacheItem.CacheState status = cache.getStatus(uri);
				if (status == CacheItem.CacheState.QUEUED ) {
					// queued downloads are not cancelled here
				} else if (status == CacheItem.CacheState.DOWNLOADING) {
					// send intent to cancel file downloader
					final Intent intent = new Intent("com.syrefen.burung.merpati.dara.FileDownloader.action.CANCEL", null, AudioCacheService.this.getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI", uri);
					startService(intent);
				}
			}
		}
	}
	
	
	/**
	 * Returns true whenever storage is writable and the item counts as saved, even when the stored
	 * path is empty and nothing is done. The deletion itself runs in CacheDeleteTask, and its
	 * outcome arrives later as a DELETED or ERROR broadcast.
	 */
	public final boolean deleteFile(String uri) {
		if (cache != null) {
			if (uri != null && uri.length() > 0) {
				if (StorageState.isWritable()) {
					if (cache.isSaved(uri)) {
						final String path = cache.getFilePath(uri);
						if (path != null && path.length() > 0) {
							if (new File(path).exists()) {
								new CacheDeleteTask(new CacheDeleteTask.DeleteCallback() {
									@Override
									public void onResult(boolean success) {
							            // Goes through the service's own setSaved and setStatus,
							            // which do nothing if onDestroy set the cache to null
							            // before the task finished.
							            if (success) {
			        						// set next download status
			        						setSaved(uri, false);
			        						// Marking the item unsaved and READY means a later
			        						// download call fetches the file again instead of
			        						// reusing it.
			        						setStatus(uri, CacheItem.CacheState.READY);
			        						final Intent intent = new Intent();
			        						intent.setAction("com.syrefen.burung.merpati.dara.AudioCache.broadcast.DELETED");
			        						intent.addCategory(Intent.CATEGORY_DEFAULT);
			        						intent.putExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI", uri);
			        						intent.putExtra("com.syrefen.burung.merpati.dara.extra.TO_PATH", path);
			        				        sendBroadcast(intent);
							            } else {
			        						// The error message is built from a string resource
			        						// with the path filled in, and the URI is sent in the
			        						// FILE extra.
			        						final String message = getString(R.string.unable_to_delete_file, path);
			        						final Intent intent = new Intent();
			        						intent.setAction("com.syrefen.burung.merpati.dara.AudioCache.broadcast.ERROR");
			        						intent.addCategory(Intent.CATEGORY_DEFAULT);
			        						intent.putExtra("com.syrefen.burung.merpati.dara.extra.ERROR_MESSAGE", message);
			        						intent.putExtra("com.syrefen.burung.merpati.dara.extra.FILE", uri);
			        				        sendBroadcast(intent);
							            }
									}
								}).execute(path);
							} else {
        						// When the file is already gone, the item is marked unsaved and
        						// READY directly, with no broadcast.
        						cache.setSaved(uri, false);
        						cache.setStatus(uri, CacheItem.CacheState.READY);
							}
						}
						return true;
					}
				}
			}
		}
		return false;
	}
	
	
	/**
	 * The status is sent as its enum name string, with the URI in the FILE extra.
	 */
	final void broadcastStatusChange(String uri, CacheItem.CacheState status) {
		final Intent intent = new Intent();
		intent.setAction("com.syrefen.burung.merpati.dara.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.syrefen.burung.merpati.dara.extra.STATUS", status.name());
		intent.putExtra("com.syrefen.burung.merpati.dara.extra.FILE", uri);
        sendBroadcast(intent);
	}
	
	
	/**
	 * A generic error whose FILE extra is an empty string, used when no message or item applies.
	 */
	final void broadcastError() {
		final Intent intent = new Intent();
		intent.setAction("com.syrefen.burung.merpati.dara.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.syrefen.burung.merpati.dara.extra.FILE", "");
        sendBroadcast(intent);
	}

	
	/**
	 * Used for both loader and saver cancellations, so listeners get the file name but not which
	 * operation was cancelled.
	 */
	final void broadcastCancelled(String fileName) {
		final Intent intent = new Intent();
		intent.setAction("com.syrefen.burung.merpati.dara.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.syrefen.burung.merpati.dara.extra.FILENAME", fileName);
        sendBroadcast(intent);
	}


	/**
	 * From API 33 (TIRAMISU), the receiver is registered with RECEIVER_NOT_EXPORTED, so only
	 * broadcasts from this app reach it; older versions use the plain registerReceiver call.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(receiver, filter);
		}
	}


	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients receive a ServiceBinder built around this instance.
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	
	/**
	 * Replaces a null cache or the AudioCacheMap.EMPTY value with a new map, then attaches the
	 * forwarding listener. Each receiver is registered once, and the in-flight save and load state
	 * is reset.
	 */
	@Override
    public void onCreate() {
		
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}

		cache.setListener(new AudioCacheStore.CacheListener() {
			@Override
			public void onStatusChanged(String uri, CacheItem.CacheState status) {
				broadcastStatusChange(uri, status);
				if (listener != null) {
					listener.onStatusChanged(uri, status);
				}
			}
		});
		
        // FileDownloader message receiver
		if (downloaderReceiver == null) {
	        final IntentFilter filter = new IntentFilter("com.syrefen.burung.merpati.dara.FileDownloader.broadcast.DOWNLOADED");
	        filter.addAction("com.syrefen.burung.merpati.dara.FileDownloader.broadcast.DOWNLOADING");
	        filter.addAction("com.syrefen.burung.merpati.dara.FileDownloader.broadcast.CANCELLED");
	        filter.addAction("com.syrefen.burung.merpati.dara.FileDownloader.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        downloaderReceiver = new FileDownloaderReceiver();
	        if (downloaderReceiver != null) {
	        	registerAppReceiver(downloaderReceiver, filter);
	        }
		}
		
        // AudioCacheSaver message receiver
		if (saverReceiver == null) {
	        final IntentFilter filter = new IntentFilter("com.syrefen.burung.merpati.dara.AudioCacheSaver.broadcast.SAVED");
	        filter.addAction("com.syrefen.burung.merpati.dara.AudioCacheSaver.broadcast.CANCELLED");
	        filter.addAction("com.syrefen.burung.merpati.dara.AudioCacheSaver.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        saverReceiver = new AudioCacheSaverReceiver();
	        if (saverReceiver != null) {
	        	registerAppReceiver(saverReceiver, filter);
	        	saving = false;
	        	savingFileName = "";
	        }
		}
		
        // AudioCacheLoader message receiver
		if (loaderReceiver == null) {
	        final IntentFilter filter = new IntentFilter("com.syrefen.burung.merpati.dara.AudioCacheLoader.broadcast.LOADED");
	        filter.addAction("com.syrefen.burung.merpati.dara.AudioCacheLoader.broadcast.CANCELLED");
	        filter.addAction("com.syrefen.burung.merpati.dara.AudioCacheLoader.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        loaderReceiver = new AudioCacheLoaderReceiver();
	        if (loaderReceiver != null) {
	        	registerAppReceiver(loaderReceiver, filter);
	        	loading = false;
	        	loadingFileName = "";
	        }
		}
    }
	
	
	/**
	 * Returning true means Android calls onRebind, not onBind, when clients bind again.
	 */
	@Override
    public boolean onUnbind(Intent intent) {
   	 	return true;
    }

	
	/**
	 * Unregisters the receivers first, so no reply changes state during shutdown. Clearing
	 * savingFileName beforehand keeps saveCache from skipping the final save of loadedFileName as
	 * a duplicate. The save has to run before cache is set to null, because saveCache does nothing
	 * without a cache.
	 */
	@Override
    public void onDestroy() {
		if (downloaderReceiver != null) {
	    	this.unregisterReceiver(downloaderReceiver);
	    	downloaderReceiver = null;
		}
		if (saverReceiver != null) {
	    	this.unregisterReceiver(saverReceiver);
	    	saverReceiver = null;
	    	saving = false;
	    	savingFileName = "";
		}
		if (loaderReceiver != null) {
	    	this.unregisterReceiver(loaderReceiver);
	    	loaderReceiver = null;
	    	loading = false;
	    	loadingFileName = "";
		}
		
		// Does nothing when no file has ever been loaded, because saveCache skips an empty name.
		saveCache(loadedFileName);
		
		if (cache != null) {
			cache.setListener(null);
		}
		cache = null;
	}
    
    
    @Override
    public int onStartCommand(Intent intent, int startFlags, int startId) {
        // Needs an intent with an action; a null intent or action would throw here.
        final String action = intent.getAction();
        // START and SET_ITEM do nothing beyond the service having been started.
        if (action.equals("com.syrefen.burung.merpati.dara.AudioCache.action.START")) {
        }
        else if (action.equals("com.syrefen.burung.merpati.dara.AudioCache.action.SAVE_CACHE")) {
        	String fileName = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.FILENAME");
        	if (fileName == null || fileName.length() == 0) {
        		// When FILENAME is missing or empty, a fixed default file name is used; LOAD_CACHE
        		// below uses the same default.
        		fileName = "com.syrefen.burung.merpati.dara_cache.dat";
        	}
        	saveCache(fileName);
        }
        else if (action.equals("com.syrefen.burung.merpati.dara.AudioCache.action.LOAD_CACHE")) {
        	String fileName = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.FILENAME");
        	if (fileName == null || fileName.length() == 0) {
        		fileName = "com.syrefen.burung.merpati.dara_cache.dat";
        	}
        	loadCache(fileName);
        }
        else if (action.equals("com.syrefen.burung.merpati.dara.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.syrefen.burung.merpati.dara.AudioCache.action.DOWNLOAD")) {
            final String uri = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.syrefen.burung.merpati.dara.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.syrefen.burung.merpati.dara.extra.AUTOPLAY", false);
            // download
            download(uri, overwrite, autoplay);
        }
        else if (action.equals("com.syrefen.burung.merpati.dara.AudioCache.action.DELETE")) {
        	final String uri = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI");
            deleteFile(uri);
        }
        
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start intents are still pending.
        return Service.START_NOT_STICKY;
    }
}
