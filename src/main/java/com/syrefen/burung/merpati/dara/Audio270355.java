/*
 * Shows one audio playlist in a RecyclerView and drives a bound playback service from it. onCreate
 * either builds the playlist straight from resource arrays or asks the playlist manager service to
 * load or expand it; that result comes back as a broadcast to PlaylistManagerReceiver, which swaps
 * the playlist in and syncs it with the service. onStart binds the audio service and registers
 * three receivers, onStop saves, unbinds and unregisters, and the ServiceConnection reconciles the
 * activity's playlist with the one the service holds. Buttons, row clicks and menus become intents
 * or calls to the audio, cache and ringtone services, while service broadcasts and a one-second
 * poller refresh the seek bar, times, title and indicators. Setting a track as a sound passes a
 * write-settings step and then a storage-permission step, with the request parked in two pending
 * fields between callbacks.
 */
package com.syrefen.burung.merpati.dara;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that displays an audio playlist
 */
public class Audio270355 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.PlaylistItemListener,
		PlaylistAdapter.PlaylistContextMenuListener {

	/**
	 * Shared by every instance because it is static; in the code shown it is only used by
	 * isParentReachable, with the "material" argument.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	// Theme colour handed to AppNameUtils.getAppName for share texts
	int themeColor = -1;
	/**
	 * Set by onToolbarSwatchReady only when the swatch is not -1, and used as the background
	 * colour of the music controls bar.
	 */
	private int swatchColor;

	// Request code and playlist position saved while asking for permissions
	private int pendingRequestCode = -1;
	/**
	 * A value of -1 in either pending field means no request is waiting. onActivityResult resumes
	 * only when both are set, and every denial, cancel, negative button and permission result puts
	 * both back to -1.
	 */
	private int pendingItemPosition = -1;

	// Request codes for sound types
	private static final int REQUEST_SET_RINGTONE = 1;
	/**
	 * These codes double as the requestPermissions request codes, so onRequestPermissionsResult
	 * and ensureStoragePermission can map them back to the matching RingtoneManager type.
	 */
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;

	// Request code for the system "modify settings" screen
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Each receiver is non-null only between onStart and onStop. The null checks in onStart keep a
	 * receiver from being registered twice, and onStop nulls each one after unregistering it.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	// Dialog IDs
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	/**
	 * Both IDs go through the managed showDialog and removeDialog calls. DIALOG_GET_TRACK_INFO is
	 * the progress dialog whose onPrepareDialog starts the metadata fetch, and
	 * DIALOG_SHOW_TRACK_INFO shows the result.
	 */
	private static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * True only when onCreate ran without saved state. It is cleared after the first auto-start
	 * check, made by setupRecyclerAdapter or by onServiceConnected, whichever first finds both a
	 * playlist and a service.
	 */
	private boolean firstLoad;
	private boolean retainingInstance;
	/**
	 * Mirrors the last text passed to setTrackTitle, even when the title view is missing. It is
	 * saved across rotation and compared with the no_track string to decide whether to blank the
	 * title on Stopped.
	 */
	private String statusText;

	private Playlist playlist;
	/**
	 * True when Playlist.isExpandable reports that the resource arrays must be expanded through
	 * the playlist manager. It gates loading in onRestart and saving in onStop, and it is carried
	 * in the saved state so a rotation keeps it.
	 */
	private boolean playlistExpandable;

	/**
	 * serviceBinding is set just before bindService, so onStart does not bind a second time while
	 * a connection is still pending. onStop clears both flags after unbindService.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;

	// For rotation purposes
	boolean showingTrackInfo;
	/**
	 * The track whose info is being fetched. It is non-null while the progress dialog is up, and
	 * it is saved as the "GettingTrackInfo" parcelable so the request survives a restart.
	 */
	AudioItem pendingTrackInfoItem;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask trackInfoTaskRef;
	/**
	 * hasNewHtml compares against this value. A live item whose URL equals it skips the
	 * status-page fetch and shows empty metadata instead. It is saved under the "LastBad7Html"
	 * key.
	 */
	volatile String lastBadHtml;
	/**
	 * Captured from the dialog's scroll view in onSaveInstanceState and reapplied by a posted
	 * scrollTo, so the info text reopens at the same spot after rotation.
	 */
	int trackInfoScrollY;

	/**
	 * onCreate looks the RecyclerView up and calls methods on it without a null check, and several
	 * later methods do the same with recyclerView.getAdapter(), so the layout must contain
	 * R.id.recycler.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Inflated once in onCreateDialog for DIALOG_SHOW_TRACK_INFO, then filled by onPrepareDialog
	 * on each showing.
	 */
	private View trackInfoView;

	/**
	 * Set when showRefreshing runs before the options menu exists. onCreateOptionsMenu replays the
	 * refresh animation once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;

	// UI state
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * These views are looked up lazily on first use. playTrack and onStop null trackTitleView and
	 * seekBar so the next use looks them up again.
	 */
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Feature switches, all initialised to true. They decide which context-menu entries
	 * onCreateTrackContextMenu adds and which ones onContextItemSelected acts on, and whether the
	 * share action stays in the options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Dropped to null when the cache service disconnects.
	 */
	private CacheHandle cacheSession;

	// Cache
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Cancelled and nulled in onStop, so a background pass cannot outlive the started state of the
	 * activity.
	 */
	private CacheStateTask cacheStateTask;

	/**
	 * One Toast is created and reused, so a new message replaces the text of the one on screen
	 * rather than queueing behind it.
	 */
	private Toast toast = null;

	// Colors for the control buttons
	private int activeColor = 0xDFFFFFFF;
	/**
	 * Both colours start as the same translucent white. applyThemeColors replaces them from the
	 * toolbar theme or from the accent colour.
	 */
	private int inactiveColor = 0xDFFFFFFF;

	// Handler for callbacks
	private final Handler handler = new Handler();

	// Display rotation at creation time
	private int lastRotation = -1;

	// Toggled by the blink timer to flash the current time while paused
	private boolean blinkOn = false;

	/**
	 * Each tick flips currentTimeView between visible and invisible and then toggles blinkOn, so
	 * the current time flashes while playback is paused. It does nothing until the time view has
	 * been found.
	 */
	private BlinkController blinkHelper = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	private AudioService audioService;
	/**
	 * Runs on binding and reconciles the two playlists. A non-empty service playlist that is the
	 * same playlist is adopted, so both sides share one object. An empty or missing one is
	 * replaced by the activity's playlist. A different non-empty one is left alone, so the service
	 * keeps playing another list.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes the service through serviceReference, and the cast assumes that
			// the bound service is an AudioService.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();

			serviceBound = true;
			// The seek bar is refreshed first so position and duration appear as soon as the
			// connection is made.
			updateSeekBar();

			// A service that was already paused gets the blinking time back, which a newly created
			// activity would not otherwise show.
			if (audioService.getState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Take over the playlist the service is playing
						playlist = servicePlaylist;

						audioService.startIndex = 0;
						audioService.setAutoPlay(isCachingEnabled());

						// Refresh the adapter
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Send the newly-loaded playlist
					audioService.setPlaylist(playlist);
					// An empty or missing service playlist is replaced by ours. Auto-play is
					// switched off because isCachingEnabled always returns false.
					audioService.startIndex = 0;
					audioService.setAutoPlay(isCachingEnabled());
				}

				// firstLoad is only true for a fresh creation. Like setupRecyclerAdapter, this
				// starts track 0 only if the service is stopped, or paused on another playlist.
				if (firstLoad) {
					// The && binds tighter than the ||, so this reads as stopped, or paused on a
					// different playlist. For example, a service paused on this same playlist is
					// left paused.
					if (audioService.isStopped() || audioService.isPaused()
							&& !playlist.isSamePlaylist(audioService.getPlaylist())) {
						playTrack(0);
					}
					firstLoad = false;
				}
			}

			// Shuffle and repeat icons are redrawn because getShuffleMode and getRepeatMode can
			// fall back to the playlist or service, which may just have changed.
			updateIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connect it stores the cache service, marks it bound and passes this activity's cache data
	 * file name to queueFile. On disconnect it clears both the bound flag and cacheSession.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			cacheService.queueFile("Audio270355_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheSession = null;
		}
	};

	/**
	 * Polls the service once a second for the position. It reposts itself only while isPlaying is
	 * true, so the loop ends on pause or stop. A position of -1 shows "0:00" in the time text.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					// Repost this in 1 second
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Always false, so every setAutoPlay call in this class turns auto-play off.
	 */
	private static boolean isCachingEnabled() {
		return false;
	}

	/**
	 * For example, title "Song", artist "Band", year "1999" and no album give "Song (Band, 1999)".
	 * A shareable URL is then appended after a space, and a non-empty result is wrapped by
	 * listening_to. An untitled item uses its URL alone.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String s = "";

		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				// With an album the order is album, artist, year. For example, title "Song", album
				// "Best" and year "2001" give "Song (Best, 2001)". With no album, artist comes
				// first, and with year alone only the year is shown.
				if (haveAlbum || haveArtist || haveYear) {
					s = item.title + " (";
					if (haveAlbum) {
						s += album;
						if (haveArtist) {
							s += ", " + artist;
						}
						if (haveYear) {
							s += ", " + year;
						}
					} else if (haveArtist) {
						s += artist;
						if (haveYear) {
							s += ", " + year;
						}
					} else {
						s += year;
					}
					s += ")";
				} else {
					s = item.title;
				}

				// Remote items get their URL appended, so shared text carries a link to the
				// stream. An asset or local file gives just the title part.
				if (item.isRemote()) {
					if (s.length() > 0) {
						s += " ";
					}
					s += item.url;
				}
			} else if (item.url != null && item.url.length() > 0) {
				s = item.url;
			}
		}

		// An empty string is returned unformatted, so callers can detect it and substitute the
		// app-name text.
		return s.length() == 0 ? "" : getString(R.string.listening_to, s);
	}

	/**
	 * Runs off the UI thread to bring the cache service's per-URL entries in line with the
	 * playlist and the player state. The activity field must be set before execute, because
	 * doInBackground reads the activity's fields directly. The Boolean result tells onPostExecute
	 * whether the list must be redrawn.
	 */
	final class CacheStateTask extends AsyncTask<Object, Object, Object> {
		Audio270355 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;

			// Without a playlist or a bound cache service there is nothing to compare, so the
			// result is false.
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean queuedEnabled = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// When the service is on another playlist, currentItem is the empty item, so
					// no track of this list counts as current.
					boolean playingThisPlaylist = activity.playlist
							.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = playingThisPlaylist ? activity.audioService
							.getCurrentItem() : AudioItem.empty();

					int numTracks = activity.playlist.size();
					changed = false;
					// The loop checks isCancelled on each pass. A cancelled run stops early, and
					// onPostExecute then skips the redraw.
					for (int i = 0; i < numTracks && !this.isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String originalUrl = track.url;
							boolean current = track.matches(currentItem);
							if (activity.cacheService.hasItem(originalUrl)) {
								CacheItem cacheItem = activity.cacheService
										.getItem(originalUrl);
								// A complete entry is unsaved when its file is missing, and also
								// whenever caching is off, because the inner test is then false.
								// For example, a complete entry with caching on and its file
								// present is kept.
								if (cacheItem.saved
										&& !(cacheEnabled && activity.isCachedFileExists(originalUrl))) {
									// The cached file is gone, so the entry is no longer saved
									activity.cacheService.setSaved(originalUrl, false);
									changed = true;
								}

								// A QUEUED entry, when auto-download is on, gets its download
								// requested again (both flags false) for downloadable, non-live
								// tracks. That step does not set changed.
								CacheItem.CacheState state = cacheItem.status;
								if (queuedEnabled && state == CacheItem.CacheState.QUEUED) {
									// Make sure the item is still queued
									if (track.isDownloadable() && !track.type.isLive()) {
										activity.cacheService.download(track.url, false,
												false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !current)) {
									// A track marked PLAYING or STREAMING that is no longer the
									// current track on the service's playlist is reset to STOPPED,
									// for example after the service has moved on to the next
									// track.
									activity.cacheService.setStatus(originalUrl,
											CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Update the state for this item, if needed
							if (playingThisPlaylist && current) {
								// Only the current track of the service's playlist gets a live
								// state: STREAMING or PLAYING while playing, PAUSED while paused,
								// and nothing when stopped. Each of these writes sets changed, so
								// the list is redrawn on every pass while that track plays or is
								// paused.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(originalUrl,
												CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(originalUrl,
												CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(originalUrl,
											CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service, only unsave entries whose files are gone
					int numTracks = activity.playlist.size();
					changed = false;
					for (int i = 0; i < numTracks && !this.isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String originalUrl = track.url;
							if (activity.cacheService.hasItem(originalUrl)
									&& activity.cacheService.getItem(originalUrl).saved
									&& !(cacheEnabled && activity.isCachedFileExists(originalUrl))) {
								activity.cacheService.setSaved(originalUrl, false);
								changed = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
				changed = false;
			}

			// The flag is boxed so it can pass through AsyncTask's Object result type.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task or a missing list view skips notifyDataSetChanged, so stale results
			// never redraw the rows.
			if (!this.isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Returns "audio_event". The callers in this class discard the value.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to display strings for toasts. Any other type throws
	 * IllegalArgumentException, so callers must pass only those three.
	 */
	private String getSoundTypeName(int type) {
		String s;

		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			s = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			s = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			s = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return s;
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the which argument. Dismissing
	 * with back or a touch outside the dialog goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener actionListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, actionListener).setNegativeButton(android.R.string.cancel, actionListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * From API 23 (M) on, writing system settings such as the ringtone needs a per-app grant,
	 * checked through Settings.System.canWrite. Older releases need no such grant.
	 */
	private boolean canWriteSettings() {
		boolean b;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			b = Settings.System.canWrite(this);
		} else {
			// Settings are always writeable
			b = true;
		}

		return b;
	}

	/**
	 * True for any non-null string that differs from lastBadHtml. While lastBadHtml is null, every
	 * non-null URL counts as new.
	 */
	private boolean hasNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Turns the URL into the cache service's file path and checks that the file is on disk. It
	 * returns false without a bound service, or when the URL is null or empty.
	 */
	private boolean isCachedFileExists(String url) {
		return cacheService != null && url != null && url.length() > 0
				&& new File(cacheService.getFilePath(url)).exists();
	}

	/**
	 * A missing TelephonyManager is treated as having a network. PHONE_TYPE_NONE gives false,
	 * which hides the ringtone menu entry and blocks setAsSound for ringtones.
	 */
	private boolean hasCellularNetwork() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			return true;
		} else {
			return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
	}

	/**
	 * The activity playlist is shuffled first. The service playlist is shuffled only if its order
	 * now differs from the activity's, so when both references point to one object, hasSameOrder
	 * stops a second shuffle. The mode is then saved with commit (synchronous), and the toast
	 * appears only for a non-empty message, which the indicator button passes and the menu does
	 * not.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		// Set the playlist of the activity and service to the given mode
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean same = (playlist != null ? servicePlaylist
						.hasSameOrder(playlist) : false);
				if (!same) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// Remember the mode
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * SHUFFLE only recolours the current drawable, while SEQUENTIAL and any other mode reset the
	 * shuffle icon and tint it inactive.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffle.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffle.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The stored value must be a ShuffleMode name, because valueOf throws for any other string.
	 * The preference lookup has a SEQUENTIAL default, so the playlist, service and sequential
	 * fallbacks run only if getSharedPreferences returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;

		// First try the preferences
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			// No prefs; try the playlist
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				// No playlist; try the service
				mode = audioService.getShuffleMode();
			} else {
				// No service; default to sequential
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * The service's repeat mode is set before the activity playlist's, then the indicator is
	 * redrawn and the mode is saved in the same preferences file as the shuffle mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Set the playlist of the activity and service to the given mode
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		// Remember the mode
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Only ONE_TRACK uses the repeat-one icon. ONE_TRACK and ALL_TRACKS end up tinted with
	 * activeColor, while OFF and any other mode use inactiveColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			switch (mode) {
			case OFF:
				repeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(
						ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Works like getShuffleMode, with OFF as the stored default. A stored string that is not a
	 * RepeatMode name makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;

		// First try the preferences
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE,
					Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null) {
			// No prefs; try the playlist
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	private void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * The pause button shows only when playing is true and the service holds this playlist.
	 * Otherwise the play button shows, so when both views exist exactly one of them is visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean visible = (playing && isServicePlayingPlaylist());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (visible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (visible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Checks only that the service holds this playlist, not that audio is playing. Many methods
	 * use it to ignore service state that belongs to another list.
	 */
	private boolean isServicePlayingPlaylist() {
		return (audioService != null && playlist != null && playlist
				.isSamePlaylist(audioService.getPlaylist()));
	}

	private void startBlinking() {
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}

	/**
	 * After stopping the timer the time is forced visible, because the blinker may have stopped at
	 * an invisible tick. Nothing happens until the time view has been found.
	 */
	private void stopBlinking() {
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * The index is set before the adapter is read so the new row shows as current. The whole
	 * playlist goes to the service with a TRACK_INDEX extra so next and previous work.
	 * startService keeps playback alive apart from the binding, and bindService runs only if not
	 * yet bound. Nothing is sent when the adapter has no item at that position or the service is
	 * not yet connected.
	 */
	private void playTrack(int playlistPosition) {
		// Make sure the current position is changed, or else
		// the displayed track(s) won't change
		if (playlist != null) {
			playlist.setCurrentIndex(playlistPosition);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = (adapter != null ? (AudioItem) adapter
				.getItem(playlistPosition) : null);
		if (track != null && audioService != null) {
			// Play the full playlist, so that next and previous work
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.syrefen.burung.merpati.dara.extra.TRACK_INDEX",
					playlistPosition);
			startService(intent);

			// Avoid title oscillation
			trackTitleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * This and the next two setters look their view up on first use and do nothing if the layout
	 * lacks it.
	 */
	private void setCurrentTimeText(String s) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	private void setTotalTimeText(String s) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}

	private void setTrackTitle(String s) {
		this.statusText = s;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(s);
		}
	}

	/**
	 * The seek bar is looked up afresh on every call. It is enabled only when the service holds
	 * this playlist, and then its maximum is the track duration and the title is taken from the
	 * service if the title view was dropped. While playing, it also schedules progressUpdater. The
	 * change listener is set again on each call, so the newest one replaces the last.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The maximum is the duration, in the same units as getPosition and
					// seekTo.
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int newPosition = audioService.getPosition();
					// A position of -1 from the service means none is known, so the bar and time
					// text show zero.
					if (newPosition != -1) {
						seekBar.setProgress(newPosition);
						setCurrentTimeText(TimeFormatter.format(newPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// Set up a callback to update the time
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Seek only for user-initiated changes
						if (fromUser && audioService != null) {
							if (isServicePlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// With no service, or with the service on another playlist, dragging is disabled
				// so a seek cannot reach the wrong track.
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Creates the adapter on the first call and only swaps the playlist on later calls. It then
	 * scrolls to the "listIndex" row saved by saveListPosition in the activity's own preferences,
	 * which are not the PREFS_NAME file. Last comes the same first-load auto-start check that
	 * onServiceConnected makes.
	 */
	void setupRecyclerAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView
						.setAdapter(new PlaylistAdapter(this, this, this, playlist,
								R.layout.audio_list_row_audio270355));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Get the last position in the list the user was viewing, if any
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int position = prefs.getInt("listIndex", 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(position);
				}
			}

			// On first load, start playback if the service is stopped, or
			// paused on a different playlist
			if (firstLoad && playlist != null && audioService != null) {
				boolean playingTheRightPlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused() && !playingTheRightPlaylist) {
					playTrack(0);
				}
				firstLoad = false;
			}
		}
	}

	/**
	 * Asks the playlist manager to read Audio270355_playlist.json if it is no older than
	 * maxAgeMilliseconds. The outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
	 * triggers expandPlaylist. onCreate passes 0 when track info is being restored and one day
	 * otherwise.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent(
				"com.syrefen.burung.merpati.dara.Audio270355.PlaylistManager.action.LOAD",
				null, this, Audio270355_PlaylistManager.class);
		intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME",
				"Audio270355_playlist.json");
		intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent(
				"com.syrefen.burung.merpati.dara.Audio270355.PlaylistManager.action.SAVE",
				null, this, Audio270355_PlaylistManager.class);
		intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME",
				"Audio270355_playlist.json");
		// The playlist travels through setCurrentPlaylist rather than the intent, so it is set
		// before the service starts.
		Audio270355_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Builds a playlist with this activity's ID, current modes and class name, hands it to the
	 * manager through setCurrentPlaylist, and starts the expand with the four resource arrays. The
	 * manager saves the result to the same JSON file afterwards. The refresh animation stays on
	 * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	void expandPlaylist() {
		Intent intent = new Intent(
				"com.syrefen.burung.merpati.dara.Audio270355.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio270355_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		// This is the same playlist ID that onCreate gives the playlist it builds from resources.
		builder.playlistId = "Audio270355/playlist_753552_672437_270355";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();

		Audio270355_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio270355_track_files);
		intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio270355_track_titles);
		intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio270355_track_descriptions);
		intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio270355_track_types);
		intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME",
				"Audio270355_playlist.json");
		intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);

		showRefreshing();
	}

	// Hands the new playlist to the service, keeping the service's current
	// track selected in it
	private void syncServicePlaylist(Playlist newPlaylist) {
		// For example, when the service's current index is -1 and it is playing "b.mp3", which
		// sits at position 5 in newPlaylist, newPlaylist is set to index 5. If the index is still
		// invalid after the item and URL lookups, newPlaylist keeps its own index.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service playlist equals the activity's present playlist, the index
				// search is skipped. When it is a different playlist altogether, the method
				// returns and the service keeps what it is playing.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is kept when it still points at the item being
					// played. Otherwise the current item is looked up in newPlaylist, first by
					// item and then by URL.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(index),
									audioService.getCurrentItem())) {
						// Match the currently-playing track instead
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								// Try matching by URL
								index = newPlaylist.indexOfUrl(item.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's player state so the rows show the
				// right play or pause state.
				newPlaylist.playerState = audioService.getState();
			}
			// This line is reached when the service has no playlist, or when the service playlist
			// was equal to the activity's or was the same playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Metadata counts only when it is non-null and not the TrackMetadata.empty() instance,
	 * compared by reference. The song title then follows the item title after a blank line, and
	 * the shoutcast text has five lines: online or offline, current and unique listeners, peak,
	 * maximum and bitrate. Artist, album and year are cleared every time, so their dialog rows
	 * stay hidden.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String nl = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}

			trackInfoShoutcast = new StringBuilder()
					.append(metadata.status != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(nl)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners),
							Integer.valueOf(metadata.uniqueListeners)))
					.append(nl)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners)))
					.append(nl)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners)))
					.append(nl)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Replaces the progress dialog with the track info dialog
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		// Both references are cleared at once, so a cancel on the progress dialog finds no task.
		// The dialog swap is posted to the handler, whose Looper is the one that created the
		// activity.
		trackInfoTaskRef = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					hasNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * An argument of -1 means taking the text colour of the toolbar theme, if there is one.
	 * inactiveColor starts equal to activeColor and is then replaced by the theme's inactive
	 * colour. Playback controls and times get activeColor, while shuffle and repeat get
	 * inactiveColor until the update methods recolour them.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			// No color given; see if the theme has one
			int n = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (n != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils
						.getThemedContext(this, n));
			}
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;

		// Now see if the theme itself has a different "inactive" color
		int n = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (n != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils
					.getThemedContext(this, n), activeColor);
		}

		ImageView v = (ImageView) findViewById(R.id.play);
		if (v != null) {
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.pause);
		if (v != null) {
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
		v = (ImageView) findViewById(R.id.prev);
		if (v != null) {
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.next);
		if (v != null) {
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat indicators
		v = (ImageView) findViewById(R.id.indicator_shuffle);
		if (v != null) {
			v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.indicator_repeat);
		if (v != null) {
			v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
	}

	/**
	 * The shared-preferences file that holds the shuffle and repeat modes under the two keys
	 * below. It is not the per-activity file that getPreferences uses for the list position.
	 */
	private static final String PREFS_NAME = "com.syrefen.burung.merpati.dara.AudioActivity";

	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Stores the first fully visible row. NO_POSITION, for example on an empty list, is saved as
	 * 0. With a playlist it also stores the player state name and the current index, all in one
	 * commit.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);

					if (playlist != null) {
						// Save the current position of the playlist
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void setAsSound(int position, int type) {
		// The checks run in order: storage mounted, playlist loaded, valid position, not a live
		// stream, and a cellular network for ringtones. Each failure shows its own long toast and
		// stops there.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position)
						: null);
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasCellularNetwork()
							&& type == RingtoneManager.TYPE_RINGTONE) {
						// No cellular network for ringtone
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// The item, the asset folder and the sound type go to SetRingtoneService,
						// whose result or error is broadcast back to SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.syrefen.burung.merpati.dara.SetRingtoneService.AUDIO_ITEM",
								item);
						// The name of the folder containing the asset
						intent.putExtra("com.syrefen.burung.merpati.dara.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.syrefen.burung.merpati.dara.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				// Playlist not loaded yet
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Parks the request, then asks whether to open the system write-settings screen for this
	 * package. OK opens it with REQUEST_WRITE_SETTINGS, and onActivityResult picks the request up
	 * again. Cancel or dismiss drops the parked request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		this.pendingRequestCode = requestCode;
		this.pendingItemPosition = position;

		DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.syrefen.burung.merpati.dara"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingItemPosition = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemPosition = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				actionListener, cancelListener);
	}

	/**
	 * The request is stored first, because the rationale dialog's OK button reads
	 * pendingRequestCode later, after this method has returned. If permission is already granted,
	 * the code is mapped straight to a sound type and the parked request is cleared. Otherwise the
	 * answer arrives in onRequestPermissionsResult, which uses pendingItemPosition.
	 */
	private void ensureStoragePermission(int requestCode, int position) {
		// Store the request so it can be redone once the user has answered
		this.pendingRequestCode = requestCode;
		this.pendingItemPosition = position;

		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why the permission is needed, then ask again
				DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(
									Audio270355.this,
									new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingItemPosition = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemPosition = -1;
					}
				};

				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						actionListener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// Permission is granted; proceed
			switch (requestCode) {
			// Any other code falls to the default branch and does nothing, and the pending request
			// is still cleared.
			case REQUEST_SET_RINGTONE:
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_SET_NOTIFICATION_SOUND:
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_SET_ALARM_SOUND:
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			pendingRequestCode = -1;
			pendingItemPosition = -1;
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Checked against the "material" key through the shared static helper.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Only expandable playlists are refreshed here. A stored EXPANDED status triggers a new
	 * expand, SAVED loads the file if it is under one day old, and any other status does nothing.
	 * Ads are refreshed in the same branch.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio270355_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L); // One day
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio270355_activity_title);
	}

	/**
	 * Reads the preferred player type, binds to AudioService with the START action and player type
	 * 0, and registers the three receivers. Audio service broadcasts are accepted only from
	 * senders that hold AudioService.BROADCAST_PERMISSION. The closing updateSeekBar usually finds
	 * no service yet, and onServiceConnected then calls it again.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Get the current "preferred" player
		playerType = PodcastPreferences.getPlayerType(this);

		// (Re-)Attach to the service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent(
					"com.syrefen.burung.merpati.dara.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Register to receive the broadcasts sent from the audio service
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.syrefen.burung.merpati.dara.broadcast.STATE_CHANGED");
			filter.addAction("com.syrefen.burung.merpati.dara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.syrefen.burung.merpati.dara.broadcast.POSITION_CHANGED");
			filter.addAction("com.syrefen.burung.merpati.dara.broadcast.TRACK_CHANGED");
			filter.addAction("com.syrefen.burung.merpati.dara.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter, AudioService.BROADCAST_PERMISSION, null);
			}
		}

		// Register to receive the broadcasts from the SetRingtoneService
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.syrefen.burung.merpati.dara.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.syrefen.burung.merpati.dara.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Register to receive the playlist manager broadcasts
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.syrefen.burung.merpati.dara.Audio270355.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.syrefen.burung.merpati.dara.Audio270355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.syrefen.burung.merpati.dara.Audio270355.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.syrefen.burung.merpati.dara.Audio270355.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.syrefen.burung.merpati.dara.Audio270355.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Update the SeekBar and time indicators
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is still saving or expanding, cancels the
	 * cache pass, unbinds, and unregisters every receiver. Nulling the title and seek bar views
	 * makes the next start look them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio270355_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancel any in-progress cache status updates
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}

		// Detach from the service
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshing();
	}

	/**
	 * Expands the refresh item's action view as the progress indicator. Without the menu item yet,
	 * the request is stored for onCreateOptionsMenu.
	 */
	private void showRefreshing() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			// The menu item is not ready yet; start progress once it is
			startProgressWhenReady = true;
		}
	}

	void hideRefreshing() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The list position is saved on every pause, so setupRecyclerAdapter can scroll back to it
	 * next time.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		saveListPosition();

		retainingInstance = false;
	}

	/**
	 * The keys written here must match the ones onCreate reads. The scroll offset is captured only
	 * while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the instance is being retained across a configuration change. onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The progress dialog's cancel listener cancels the running task and removes the dialog, so
	 * the next showDialog builds a new one. The info dialog's OK and cancel both clear
	 * showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DIALOG_SHOW_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case DIALOG_GET_TRACK_INFO:
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTaskRef != null) {
						trackInfoTaskRef.cancel(true);
						trackInfoTaskRef = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_GET_TRACK_INFO);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Runs on each showDialog. For the info dialog each section is shown with its text or
		// hidden when empty. For the progress dialog the fetch for pendingTrackInfoItem is
		// started.
		if (id == DIALOG_SHOW_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (tv != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);
					} else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}

				// Fields without data are hidden

				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				// Artist, album, year, shoutcast and description each use the same pattern:
				// heading, divider line and text are shown together or hidden together.
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView
						.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// Restore the scroll position once laid out
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text has been laid
							// out. Scrolling earlier could be clamped to the old content height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GET_TRACK_INFO) {
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// Live streams read a status page through MetadataFetchTask, unless their URL
				// equals lastBadHtml. In that case the info dialog opens straight away with empty
				// metadata.
				if (item.type.isLive()) {
					if (hasNewHtml(item.url)) {
						pendingTrackInfoItem = item;
						MetadataFetchTask task = new MetadataFetchTask(new Audio270355_StatusPageListener(this, item));
						trackInfoTaskRef = task;
						task.execute(new String[] { item.url });
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					pendingTrackInfoItem = item;

					// Assets are read through an AssetFileDescriptor, other items from their URL.
					// The task is kept in trackInfoTaskRef so it can be cancelled.
					if (item.isAsset()) {
						// Get info from the file in the asset directory
						AssetInfoTask task = new AssetInfoTask(new Audio270355_TrackInfoCallback(this, item));
						trackInfoTaskRef = task;

						try {
							String assetName = item.url;
							String folder = playlist != null ? playlist.folder : null;
							// For example, folder "audio" and asset "a.mp3" give "audio/a.mp3",
							// and a null or empty folder gives just "a.mp3".
							String path = folder != null && !"".equals(folder)
									? folder + "/" + assetName : assetName;
							task.execute(new AssetFileDescriptor[] { getAssets()
									.openFd(path) });
						} catch (IOException ioe) {
							// If the asset cannot be opened, the request is dropped and a runnable
							// for the failure is posted to the handler.
							ioe.printStackTrace();
							trackInfoTaskRef = null;
							pendingTrackInfoItem = null;

							if (handler != null) {
								handler.post(new Audio270355_AssetOpenFailedRunnable(this, item));
							}
						}
					} else {
						// Get it from the URL
						StreamMetadataTask task = new StreamMetadataTask(new Audio270355_TrackInfoCallback(this, item));
						trackInfoTaskRef = task;

						task.execute(new String[] { item.url });
					}
				}
			} else if (handler != null) {
				// With no pending item (for example, after the request was cancelled) the progress
				// dialog is removed with a toast.
				handler.post(new Audio270355_NoTrackInfoRunnable(this));
			}
		}
	}

	/**
	 * Each time the menu is shown, the checked submenu items are set from the saved shuffle and
	 * repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				int checkedId;
				switch (getRepeatMode()) {
				case OFF:
					checkedId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				default:
					checkedId = R.id.repeat_mode_off;
					break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the playlist manager's broadcasts. LOADED and EXPANDED replace the playlist and sync
	 * it with the service, NOT_LOADED starts an expand, and an ERROR with status ERROR_EXPANDING
	 * stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.syrefen.burung.merpati.dara.Audio270355.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// The playlist has been loaded from the file system
				boolean sameAsService = true;
				// This is computed before the playlist is replaced. It is false with no service,
				// or when the service holds a different non-null playlist. Since a null service
				// gives false, the later setPlaylist call never runs on a null service.
				if (audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)) {
					sameAsService = false;
				}

				// The modes are read before the swap because the getters can fall back to the
				// playlist, and the new playlist then gets the user's current choice.
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio270355_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					// The service sync comes before setupRecyclerAdapter, which may auto-start
					// track 0 on first load. savePlaylist then writes the loaded list back along
					// with its modes.
					syncServicePlaylist(playlist);
					setupRecyclerAdapter();
					updateIndicators();
					savePlaylist();

					if (sameAsService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();

					if (audioService != null && isServicePlayingPlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.syrefen.burung.merpati.dara.Audio270355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// There is no saved playlist; expand it
				expandPlaylist();
			} else if ("com.syrefen.burung.merpati.dara.Audio270355.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same steps as the load branch, except no save, since the expand was started with
				// SAVE_AFTER_EXPANDING, and no seek bar or blink update. The refresh animation
				// stops in either case.
				boolean sameAsService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)) {
					sameAsService = false;
				}

				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio270355_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					syncServicePlaylist(playlist);
					setupRecyclerAdapter();
					updateIndicators();

					if (sameAsService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshing();
			} else if (!"com.syrefen.burung.merpati.dara.Audio270355.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.syrefen.burung.merpati.dara.Audio270355.PlaylistManager.broadcast.ERROR"
							.equals(action)) {
				// An ERROR action can never equal PLAYLIST_SAVED, so this branch runs for ERROR
				// alone and saved broadcasts are ignored. The STATUS extra must be a
				// PlaylistStatus name.
				String status = intent
						.getStringExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus value = PlaylistStatus.valueOf(status);
					switch (value) {
					case ERROR_EXPANDING:
						// Hide the progress indicator if expand failed
						hideRefreshing();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.syrefen.burung.merpati.dara.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.syrefen.burung.merpati.dara.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only handle these if the service is playing the current playlist
			if (isServicePlayingPlaylist()) {
				// The STATE extra is read from each state broadcast. Every state change ends with
				// a full list redraw, so the rows show the new per-track state.
				if ("com.syrefen.burung.merpati.dara.broadcast.STATE_CHANGED"
						.equals(action)) {
					String state = intent
							.getStringExtra("com.syrefen.burung.merpati.dara.extra.STATE");
					intent.getIntExtra("com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE", 0);

					// The STATE extra must be a PlayerState name; a null or unknown value makes
					// valueOf throw.
					switch (AudioService.PlayerState.valueOf(state)) {
					// Preparing already shows the pause button and zeroes the progress, before any
					// audio is playing.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// A stopped player blanks the title, unless the title already reads no_track.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// updateSeekBar schedules the one-second poller again, since progressUpdater
					// stops posting itself once playback pauses or stops.
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.syrefen.burung.merpati.dara.broadcast.POSITION_CHANGED"
						.equals(action)) {
					// Position changes pushed by the service move the bar and time text directly,
					// without waiting for the next poll.
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra(
								"com.syrefen.burung.merpati.dara.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.syrefen.burung.merpati.dara.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					String title = intent
							.getStringExtra("com.syrefen.burung.merpati.dara.extra.NOW_PLAYING_TEXT");

					// An empty or missing text shows no_track. Non-empty text is blanked once the
					// service has stopped, unless the title already reads no_track.
					if (title != null && title.length() != 0) {
						// Clear the title once playback has stopped
						if (audioService != null
								&& audioService.getState() == AudioService.PlayerState.Stopped
								&& statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					} else {
						title = getString(R.string.no_track);
					}

					setTrackTitle(title);
				} else if (!"com.syrefen.burung.merpati.dara.broadcast.TRACK_CHANGED"
						.equals(action)
						&& "com.syrefen.burung.merpati.dara.broadcast.ERROR".equals(action)) {
					// This branch is reached only for ERROR, and TRACK_CHANGED is ignored. A
					// non-null error message replaces the track title.
					String errorMessage = intent
							.getStringExtra("com.syrefen.burung.merpati.dara.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Sets up the controls and list, restores the track-info and refresh state, then gets the
	 * playlist: from the manager asynchronously if it is expandable, or built right here from the
	 * resource arrays. It finishes by recording the display rotation and applying the theme
	 * colours.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio270355_activity_title);

		ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
		if (vs != null) {
			vs.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, which leaves the inflated root with the ID from its own layout.
			vs.setInflatedId(-1);
			if (vs.inflate() == null) {
				vs.setVisibility(View.GONE);
			}
		}

		// Play, pause, prev, next, shuffle and repeat all send their clicks to onClick.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = AppNameUtils.getThemeColor(this);
		}

		// True when the activity is recreated while a track-info request or dialog was open.
		boolean reloadSiteData = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			reloadSiteData = (pendingTrackInfoItem != null) || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		// Only a creation with no saved state counts as a first load, so a rotation never
		// auto-starts playback.
		firstLoad = (savedInstanceState == null);
		// If the playlist manager is not loading or expanding, an expandable playlist is loaded
		// asynchronously and its result arrives in PlaylistManagerReceiver. Any other playlist is
		// built from the resource arrays right here.
		if (!Audio270355_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio270355_track_types,
					R.array.Audio270355_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Use a cached playlist up to one day old, unless track info
				// is being shown
				long timeout = 0L;
				// A zero maximum age is passed instead of one day when track info is being shown
				// or restored.
				if (!showingTrackInfo && !reloadSiteData) {
					timeout = 86400000L;
				}
				loadPlaylist(timeout);
			} else {
				// Create a new Playlist object
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.playlistId = "Audio270355/playlist_753552_672437_270355";
				builder = builder.fromResources(this,
						R.array.Audio270355_track_files,
						R.array.Audio270355_track_titles,
						R.array.Audio270355_track_descriptions,
						R.array.Audio270355_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();

				setupRecyclerAdapter();
			}
		} else {
			// While the manager is busy, a fresh creation works out the expandable flag itself,
			// whereas a restored one keeps the value from the bundle.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio270355_track_types,
						R.array.Audio270355_track_files);
			}

			if (Audio270355_PlaylistManager.isExpanding(this)) {
				// Show that we are updating the list.
				showRefreshing();
			}
		}

		// The hardware volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.setup(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Apply theme colors for the initial theme
		applyThemeColors(-1);
	}

	/**
	 * The system settings screen returns no useful result code, so canWrite is checked again. If
	 * it is now granted, the parked request moves on to the storage-permission step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			// The result can't be checked, but the permission can
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingItemPosition != -1)) {
					ensureStoragePermission(pendingRequestCode,
							pendingItemPosition);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Uses pendingItemPosition, because the request code carries only the sound type. An empty
	 * grantResults array, as with an interrupted request, counts as a denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
		case REQUEST_SET_RINGTONE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_SET_NOTIFICATION_SOUND:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemPosition,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_SET_ALARM_SOUND:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}

		// In any case, clear any saved information
		pendingRequestCode = -1;
		pendingItemPosition = -1;
	}

	/**
	 * The group ID encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
	 * info), and the item ID carries the row position. For example, sharing row 7 adds group 4
	 * with item ID 7. Track info needs a non-null item, and ringtone needs a cellular network.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasCellularNetwork()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Reads the action from the group ID and the row from the item ID. An item ID of -1, or an
	 * unknown group, goes to the superclass. onCreateTrackContextMenu adds only groups 1 to 4 and
	 * 6, though groups 11 to 19 are handled here too.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AudioItem audioItem;
		int itemId = item.getItemId();
		boolean handled;

		if (itemId != -1) {
			switch (item.getGroupId()) {
			case 1: // Set ringtone
				if (ringtoneEnabled) {
					// With write access already granted this goes straight to the storage step.
					// Otherwise the write-settings request runs first and resumes through
					// onActivityResult.
					if (canWriteSettings()) {
						ensureStoragePermission(REQUEST_SET_RINGTONE, itemId);
						break;
					}
					requestWriteSettingsPermission(REQUEST_SET_RINGTONE, itemId);
				}
				break;
			case 2: // Set notification sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(REQUEST_SET_NOTIFICATION_SOUND,
								itemId);
						break;
					}
					requestWriteSettingsPermission(
							REQUEST_SET_NOTIFICATION_SOUND, itemId);
				}
				break;
			case 3: // Set alarm sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(REQUEST_SET_ALARM_SOUND, itemId);
						break;
					}
					requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND,
							itemId);
				}
				break;
			case 4: // Share
				if (shareEnabled) {
					Intent sendIntent;

					if (playlist != null) {
						// The share text falls back to the listening_to string with the app name
						// when buildNowPlayingText returns empty.
						if ((audioItem = playlist.getItem(itemId)) != null) {
							String text = buildNowPlayingText(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
										AppNameUtils.getAppName(this, themeColor));
							}

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							sendIntent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						sendIntent = null;
					}

					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			case 6: // Track info
				if (playlist != null) {
					if ((audioItem = playlist.getItem(itemId)) != null) {
						audioItem.type.isLive();
						pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;
			case 11: // Cache and play
				if (playlist != null) {
					audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.type.isLive()) {
						// A bound cache service is called directly. Without one, a DOWNLOAD intent
						// is sent with the URL and AUTOPLAY set to true. Group 12 does the same
						// with AUTOPLAY false.
						if (cacheService != null) {
							cacheService.download(audioItem.url, false, true);
						} else {
							Intent cacheRequestIntent = new Intent(
									"com.syrefen.burung.merpati.dara.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							cacheRequestIntent.putExtra(
									"com.syrefen.burung.merpati.dara.extra.FROM_URI",
									audioItem.url);
							cacheRequestIntent.putExtra(
									"com.syrefen.burung.merpati.dara.extra.AUTOPLAY", true);
							startService(cacheRequestIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12: // Cache
				if (playlist != null) {
					audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.type.isLive()) {
						if (cacheService != null) {
							cacheService.download(audioItem.url, false, false);
							break;
						}
						Intent cacheRequestIntent = new Intent(
								"com.syrefen.burung.merpati.dara.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						cacheRequestIntent.putExtra(
								"com.syrefen.burung.merpati.dara.extra.FROM_URI",
								audioItem.url);
						cacheRequestIntent.putExtra(
								"com.syrefen.burung.merpati.dara.extra.AUTOPLAY", false);
						startService(cacheRequestIntent);
					}
				}
				break;
			case 13: // Cancel caching
				if (playlist != null && cacheService != null) {
					audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.url);
					}
				}
				break;
			// Groups 14 and 15 both play the chosen row.
			case 14:
			case 15:
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the row is the current track of the playlist the
			// service holds. Other rows are ignored.
			case 16: // Pause
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
				break;
			case 17: // Stop
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				break;
			case 18: // Rewind to the start
				if (audioService != null && playlist != null) {
					boolean updatedAdapter;
					// On the current track of the service's playlist the player seeks to 0. In
					// both paths the cache's saved progress for the item's URI is reset and the
					// list is redrawn.
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(itemId), 0);
						}
						updatedAdapter = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(itemId), 0);
						updatedAdapter = true;
					} else {
						updatedAdapter = false;
					}
					if (updatedAdapter) {
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: // Delete the cached file
				if (playlist != null) {
					audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteFile(audioItem.url);
							break;
						}
						Intent cacheRequestIntent = new Intent(
								"com.syrefen.burung.merpati.dara.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
						cacheRequestIntent.putExtra(
								"com.syrefen.burung.merpati.dara.extra.FROM_URI",
								audioItem.url);
						startService(cacheRequestIntent);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			// Every recognised group reports the item as handled, even when a guard stopped the
			// action.
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onTrackClick(int position) {
		if (position >= 0) {
			playTrack(position);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * The share item is kept as an always-visible action when showShareAction is true, and removed
	 * otherwise. The refresh item is kept only when needRefreshAction is true, and a stored
	 * request to show progress is replayed once it exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Keep a reference to the refresh menu item, if it's needed
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshing();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Shuffle choices return false, so the superclass also sees them. Refresh saves the list
	 * position before expanding again.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// Get the most recent version of the playlist
			saveListPosition();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.share:
			// Share now playing
			String subject = "";

			// The service's now-playing text comes first, with the URL of a remote current item
			// appended. For example, title "Song" and a remote item give listening_to("Song") plus
			// " " plus its URL. With no track in the service, the text is built from the
			// playlist's current item, and the app-name text is the last fallback.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null
						&& title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					subject = getString(R.string.listening_to, title);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (subject.length() > 0) {
						subject += " ";
					}
					subject += currentItem.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				subject = buildNowPlayingText(playlist.getCurrentItem());
			}

			String text = subject;
			if (text.length() == 0) {
				text = getString(R.string.listening_to,
						AppNameUtils.getAppName(this, themeColor));
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(sendIntent);
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			// Stop playback if the service is running
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * The metadata task is cancelled so its callback cannot reach this destroyed activity, and the
	 * service reference is dropped.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancel any pending track info request
		if (trackInfoTaskRef != null) {
			trackInfoTaskRef.cancel(true);
			trackInfoTaskRef = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;
	}

	/**
	 * A swatch of -1 leaves the controls background as it is. The accent colour goes to
	 * applyThemeColors, where -1 means using the theme's colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(this.swatchColor);
			}
		}
		applyThemeColors(accentColor);
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		switch (view.getId()) {
		// The whole playlist is sent with its current index, or index 0 when there is no playlist.
		case R.id.play:
			// Start playing the current playlist
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.syrefen.burung.merpati.dara.extra.TRACK_INDEX",
						trackIndex);
				intent.putExtra("com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
		case R.id.pause:
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass()));
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
			}
			break;
		// When the service holds this playlist, prev and next are sent to it. Otherwise the
		// playlist's position moves without playing, and only the list is redrawn.
		case R.id.prev:
			if (isServicePlayingPlaylist()) {
				startService(new Intent(audioService.getPrevAction(),
						null, this, audioService.getClass()));
			} else if (playlist != null) {
				// Move the current position back without playing
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.next:
			if (isServicePlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(),
						null, this, audioService.getClass()));
			} else if (playlist != null) {
				// Move the current position forward without playing
				playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			break;
		// Toggles between SEQUENTIAL and SHUFFLE, showing a toast for the new state.
		case R.id.indicator_shuffle:
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
			break;
		// Cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast at
		// each step.
		case R.id.indicator_repeat:
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}
}
