/*
 * Shows one audio playlist, drives a bound AudioService from it, and offers per-track actions such
 * as playing, downloading, sharing and setting a track as a ringtone, notification or alarm sound.
 * onCreate either builds the playlist directly from resource arrays or, for an expandable
 * playlist, asks Audio270354_PlaylistManager to load a saved copy; PlaylistManagerReceiver then
 * installs the result, syncs it into the audio service and redraws the RecyclerView. onStart binds
 * the service and registers three broadcast receivers, and onStop undoes all of that and saves the
 * playlist. Playback buttons send intents to the service, and AudioServiceReceiver updates the
 * seek bar, title and buttons only while the shown playlist is the service's playlist. Shuffle and
 * repeat modes are stored in shared preferences and read back on every use, and the sound-setting
 * actions pass through a write-settings step and a storage permission step that share the
 * pendingRequestCode and pendingRingtoneType fields.
 */
package com.syrefen.burung.merpati.dara;

import android.Manifest;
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
import android.graphics.Color;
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

public class Audio270354 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextMenuListener
{
	/**
	 * File name handed to the playlist manager service for every load, save and expand request, so
	 * all three work on the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio270354_playlist.json";
	/**
	 * Context menu group ids. The ringtone, notification and alarm values 1 to 3 also serve as
	 * permission request codes, so onRequestPermissionsResult can tell which sound type was asked
	 * for.
	 */
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	/**
	 * Dialog ids passed to showDialog, which onCreateDialog and onPrepareDialog switch on.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	/**
	 * Group ids that onContextItemSelected dispatches on; as with the ids above, the menu item id
	 * carries the track number rather than the action.
	 */
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD_ONLY = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_PREVIEW = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESTART = 18;
	private static final int CONTEXT_MENU_DELETE = 19;
	private static boolean enabledFlag = true;

	/**
	 * Milliseconds between seek bar refreshes while playing, so progressRunnable updates the
	 * position once a second.
	 */
	private static final int REFRESH_DELAY = 1000;

	// Track info from servers
	int trackInfoScrollY;
	/**
	 * Track info texts filled by fillTrackInfo and read by onPrepareDialog; they are saved in the
	 * instance state so the dialog can be rebuilt after a recreate.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * -1 marks that no theme colour has been read yet; onCreate then loads it from AppNameUtils.
	 */
	int themeColor = -1;

	/**
	 * Track whose info is being fetched. The context menu sets it before showing the progress
	 * dialog, onPrepareDialog reads it to start the fetch, and it is cleared when the fetch ends,
	 * fails or is cancelled.
	 */
	AudioItem gettingTrackItem;
	/**
	 * Running info fetch, kept so the progress dialog's cancel handler and onDestroy can cancel
	 * it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Status URL that isNewStatus compares against; it is saved and restored under the key
	 * "LastBad7Html", which must stay the same in onCreate and onSaveInstanceState.
	 */
	volatile String lastBadHtml;

	private View trackInfoView;
	/**
	 * Whether the playlist goes through the playlist manager service. It chooses the load path in
	 * onCreate, whether onRestart reloads, and whether onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * True only when the activity starts without saved state. Whichever of refreshPlaylistView or
	 * the service connection first sees both a playlist and a service may start track 0, then
	 * clears it so playback is not restarted.
	 */
	private boolean freshStart;
	/**
	 * Set while the activity is handing over a non-configuration instance and cleared again in
	 * onPause.
	 */
	private boolean retainingInstance;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView playlistView;
	/**
	 * True while the track info dialog is open; the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	private int toolbarColor;
	/**
	 * refreshShowing records a request to show the refresh progress view that arrived before the
	 * menu item existed; onCreateOptionsMenu replays it once the item is found.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshShowing;
	/**
	 * Whether the options menu keeps the refresh item at all; it is set only for expandable
	 * playlists.
	 */
	private boolean needRefresh;
	/**
	 * Pending sound-setting request, -1 meaning none. pendingRequestCode holds a context menu
	 * group id, and pendingRingtoneType holds the track index that onContextItemSelected passed
	 * in. Both survive the trip to the settings screen or permission prompt and are reset to -1
	 * once the request ends.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing so it can be
	 * saved and restored.
	 */
	private String statusText;
	private Playlist playlist;
	/**
	 * Player type read from preferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Background pass over the cache, cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private CacheHandle cacheHandle;
	private SetRingtoneReceiver setRingtoneReceiver;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Single toast reused by showToast, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * Tint colours that applyToolbarColors replaces; accentColor marks active controls and
	 * iconColor the inactive shuffle and repeat indicators.
	 */
	private int accentColor = -536870913;
	private int iconColor = -536870913;
	/**
	 * serviceBound turns true when the connection callback arrives, serviceBindRequested as soon
	 * as bindService is called. onStart checks both so it does not bind twice while a connection
	 * is pending, and onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * Shared by every instance of this activity because it is static.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Feature switches that decide which context menu entries and options menu actions are offered
	 * and handled.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Blink phase flipped by the blinker runnable; it decides whether the current time is shown or
	 * hidden on the next tick.
	 */
	private boolean blinkOn = false;
	/**
	 * Created while the activity is constructed, on the main thread, so the runnables posted to it
	 * from fetch callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate, -1 until then.
	 */
	private int displayRotation = -1;

	/**
	 * Builds the share text for one item. For example, title "Song", artist "Artist" and album
	 * "Album" give "Song (Artist, Album)". With isRemote the URL is appended after a space. With
	 * no title the URL alone is used.
	 */
	private String describeTrack(AudioItem audioItem)
	{
		// Without a title the URL is used alone. With a title, the artist, album and year that are
		// present follow it in parentheses, so an item with only album and year gives "Song
		// (Album, Year)".
		String result;
		String trackTitle = "";
		boolean haveArtist;
		boolean haveAlbum;
		boolean haveYear;

		result = "";

		if (audioItem != null)
		{
			// The assignment in the condition lets the else branch reuse trackTitle for the URL
			// test.
			if ((trackTitle = audioItem.title) != null && trackTitle.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				haveArtist = artist != null && artist.length() > 0;
				haveAlbum = album != null && album.length() > 0;
				haveYear = year != null && year.length() > 0;
				result = trackTitle;

				if (haveArtist || haveAlbum || haveYear)
				{
					result += " (";
					if (haveArtist)
					{
						result += artist;

						if (haveAlbum)
						{
							result += ", " + album;
						}

						if (haveYear)
						{
							result += ", " + year;
						}
					}
					else if (haveAlbum)
					{
						result += album;

						if (haveYear)
						{
							result += ", " + year;
						}
					}
					else if (haveYear)
					{
						result += year;
					}

					result += ")";
				}

				// Only remote items get their URL appended, so local assets are shared by title
				// alone.
				if (audioItem.isRemote())
				{
					if (result.length() > 0)
					{
						result += " ";
					}

					result += audioItem.url;
				}
			}
			else if ((trackTitle = audioItem.url) != null && trackTitle.length() > 0)
			{
				result = audioItem.url;
			}
		}

		// An empty result stays empty rather than becoming "listening to" with nothing after it,
		// so callers can spot it and substitute the app name.
		return result.length() == 0 ? "" : getString(R.string.listening_to, result);
	}

	/**
	 * Hands the current playlist to the playlist manager and starts an asynchronous save under
	 * PLAYLIST_FILENAME.
	 */
	private void savePlaylist()
	{
		Intent managerService;

		managerService = new Intent("com.syrefen.burung.merpati.dara.Audio270354.PlaylistManager.action.SAVE", null, Audio270354.this,
				Audio270354_PlaylistManager.class);
		managerService.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		// The playlist goes into the manager's static slot before the service starts, so the SAVE
		// action finds it there.
		Audio270354_PlaylistManager.setCurrentPlaylist(playlist);
		startService(managerService);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio270354_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 is the one requestSettingsPermission uses when it opens the write
		// settings screen.
		switch (requestCode)
		{
			// Returning from the write settings screen
			case 50:
			{
				if (canWriteSettings())
				{
					// When writing is now allowed and a request is pending, go on to the storage
					// permission step with the same group id and track index; if it is still
					// refused, drop the pending request.
					if (pendingRequestCode != -1 && pendingRingtoneType != -1)
					{
						requestStoragePermissionFor(pendingRequestCode, pendingRingtoneType);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}

				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Playback buttons send intents to the service class, and shuffle and repeat taps cycle the
	 * modes. Prev and next move the service's track only while it holds this playlist; otherwise
	 * they only move the local selection and redraw the list.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play always hands this playlist to the service first, then asks it to start
					// at the playlist's current index, or at 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.syrefen.burung.merpati.dara.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// isCurrentPlaylistPlaying also guarantees audioService is non-null here, which
				// makes the unguarded getPrevAction call valid.
				if (isCurrentPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter;

					adapter = playlistView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isCurrentPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL);

					RecyclerView.Adapter adapter;

					adapter = playlistView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
				switch (repeatMode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}

					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}

					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}

					default:
					{
						break;
					}
				}
			}
		}
	}

	/**
	 * Dispatches a track context menu choice. The group id selects the action and the item id is
	 * the track index; an item id of -1, or an unknown group, goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result;

		int trackIndex = item.getItemId();

		if (trackIndex != -1)
		{
			result = true;

			// The group id chooses the action and the item id carries the track number, as set up
			// by onCreateTrackContextMenu. One group id can therefore serve every row of the list.
			switch (item.getGroupId())
			{
				case CONTEXT_MENU_RINGTONE:
				{
					// Each sound action goes straight to the storage permission step when system
					// settings are already writable, and otherwise first asks the user to open the
					// write settings screen. Both routes record the group id and track index as
					// pending.
					if (ringtoneMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermissionFor(CONTEXT_MENU_RINGTONE, trackIndex);
						}
						else
						{
							requestSettingsPermission(CONTEXT_MENU_RINGTONE, trackIndex);
						}
					}

					break;
				}

				case CONTEXT_MENU_NOTIFICATION_SOUND:
				{
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermissionFor(CONTEXT_MENU_NOTIFICATION_SOUND, trackIndex);
						}
						else
						{
							requestSettingsPermission(CONTEXT_MENU_NOTIFICATION_SOUND, trackIndex);
						}
					}

					break;
				}

				case CONTEXT_MENU_ALARM_SOUND:
				{
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermissionFor(CONTEXT_MENU_ALARM_SOUND, trackIndex);
						}
						else
						{
							requestSettingsPermission(CONTEXT_MENU_ALARM_SOUND, trackIndex);
						}
					}

					break;
				}

				case CONTEXT_MENU_TRACK_INFO:
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(trackIndex);

						if (selectedItem != null)
						{
							selectedItem.type.isLive();

							// Only the item is stored here; showDialog leads to onPrepareDialog,
							// which starts the actual fetch for gettingTrackItem.
							gettingTrackItem = selectedItem;

							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}

					break;
				}

				case CONTEXT_MENU_SHARE:
				{
					if (shareMenuEnabled)
					{
						Intent i = null;
						String playlistInfo = "";

						if (playlist != null)
						{
							AudioItem audioItem;

							audioItem = playlist.getItem(trackIndex);

							if (audioItem != null)
							{
								// If describeTrack yields nothing, for example an item with
								// neither title nor URL, the share text names the app instead.
								playlistInfo = describeTrack(audioItem);
								if (playlistInfo.length() == 0)
								{
									playlistInfo = getString(R.string.listening_to, AppNameUtils.getAppName(Audio270354.this, themeColor));
								}

								i = new Intent(android.content.Intent.ACTION_SEND);
								i.setType("text/plain");
								i.putExtra(Intent.EXTRA_TEXT, playlistInfo);
							}
							else
							{
								Toast.makeText(Audio270354.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(Audio270354.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (i != null)
						{
							startActivity(i);
						}
					}

					break;
				}

				// Play and preview both start the chosen track through playTrackAt.
				case CONTEXT_MENU_PLAY:
				{
					playTrackAt(trackIndex);

					getEventName();
					getActivityTitleForAnalytics();
					break;
				}

				case CONTEXT_MENU_CANCEL_DOWNLOAD:
				{
					// Cancelling a download needs the bound cache service; there is no intent
					// fallback for it as there is for download and delete.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);

						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.url);
						}
					}
					break;
				}

				case CONTEXT_MENU_RESTART:
				{
					if (audioService != null && playlist != null)
					{
						boolean handled = false;

						// When the chosen row is the service's current track, the service seeks to
						// the start and the cached progress is reset. For any other row only the
						// cached progress is reset, and that only when the cache service is bound.
						// The list is redrawn only if one of these ran.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(trackIndex))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (audioCacheService != null)
							{
								String url = playlist.getUri(trackIndex);
								audioCacheService.setProgress(url, 0);
							}

							handled = true;
						}
						else if (audioCacheService != null)
						{
							String url = playlist.getUri(trackIndex);
							audioCacheService.setProgress(url, 0);

							handled = true;
						}

						if (handled)
						{
							RecyclerView.Adapter adapter;

							adapter = playlistView.getAdapter();

							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}

					break;
				}

				case CONTEXT_MENU_PREVIEW:
				{
					playTrackAt(trackIndex);

					getEventName();
					getActivityTitleForAnalytics();
					break;
				}

				case CONTEXT_MENU_PAUSE:
				{
					if (audioService != null && playlist != null)
					{
						boolean match;

						// Pause and stop act only when the chosen row is the current track of the
						// playlist the service holds; other rows are ignored.
						match = playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(trackIndex);

						if (match)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}

					break;
				}

				case CONTEXT_MENU_STOP:
				{
					if (audioService != null && playlist != null)
					{
						boolean match;

						match = playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(trackIndex);

						if (match)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}

					break;
				}

				case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);

						// Live streams and items that are not downloadable are skipped. The bound
						// cache service is called directly when available, or else
						// AudioCacheService is started with a DOWNLOAD intent. Both paths pass the
						// same autoplay value: true here and false for download only.
						if (audioItem != null &&
								audioItem.isDownloadable() &&
								! audioItem.type.isLive())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.url,
										false, true);
							}
							else
							{
								Intent intent = new Intent("com.syrefen.burung.merpati.dara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.syrefen.burung.merpati.dara.extra.AUTOPLAY", true);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}

					break;
				}

				case CONTEXT_MENU_DOWNLOAD_ONLY:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);

						if (audioItem != null &&
								audioItem.isDownloadable() &&
								! audioItem.type.isLive())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.url,
										false, false);
							}
							else
							{
								Intent intent = new Intent("com.syrefen.burung.merpati.dara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.syrefen.burung.merpati.dara.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}

					break;
				}

				case CONTEXT_MENU_DELETE:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);

						if (audioItem != null)
						{
							// Deletion of the cached file follows the same direct-or-intent
							// pattern as downloading.
							if (audioCacheService != null)
							{
								audioCacheService.deleteFile(audioItem.url);
							}
							else
							{
								Intent intent = new Intent("com.syrefen.burung.merpati.dara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI", audioItem.url);
								startService(intent);
							}
						}
					}

					break;
				}

				default:
				{
					result = super.onContextItemSelected(item);
					break;
				}
			}
		}
		else
		{
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/**
	 * Sets up the controls and the list, restores track info state, and then picks how the
	 * playlist is obtained. An expandable playlist is loaded asynchronously by the manager service
	 * unless a load is already under way; a fixed playlist is built here at once from resource
	 * arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		ViewStub viewStub;

		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio270354_activity_title);

		viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated layout's own id in place instead of assigning a new one to
			// the inflated view.
			viewStub.setInflatedId(ViewStub.NO_ID);
			if (viewStub.inflate() == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (themeColor == -1)
		{
			themeColor = AppNameUtils.getThemeColor(this);
		}

		// True when a track info fetch or dialog was under way when the state was saved, which
		// makes loadPlaylist accept no saved playlist age.
		boolean trackInfoPending;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoPending = (gettingTrackItem != null) || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			refreshShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		freshStart = (savedInstanceState == null);

		// When the manager is already loading, a load started earlier is still running, so no new
		// one is requested and the result arrives through PlaylistManagerReceiver.
		if (! Audio270354_PlaylistManager.isLoading(Audio270354.this))
		{
			playlistExpandable =
					Playlist.isExpandable(Audio270354.this,
							R.array.Audio270354_track_types,
							R.array.Audio270354_track_files);

			if (playlistExpandable)
			{
				needRefresh = true;

				// Accept a saved playlist up to one day old, unless track info is being restored
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else
			{
				// The same playlist id and source are used by expandPlaylist, so both paths
				// produce the same playlist identity.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio270354/playlist_753552_672437_270354";
				Playlist.PlaylistExpander tracks = expander.fromResources(this,
						R.array.Audio270354_track_files,
						R.array.Audio270354_track_titles,
						R.array.Audio270354_track_descriptions,
						R.array.Audio270354_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.className = getClass().getName();
				playlist = tracks.build();
				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Activity scope, not instance scope, so check preference at startup
				needRefresh = playlistExpandable =
						Playlist.isExpandable(Audio270354.this,
								R.array.Audio270354_track_types,
								R.array.Audio270354_track_files);
			}

			if (Audio270354_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.setup(Audio270354.this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// Color.WHITE is -1 as an int, so this call takes the no-colour branch of
		// applyToolbarColors and reads the accent from the toolbar theme until
		// onToolbarSwatchReady supplies a heading colour.
		applyToolbarColors(Color.WHITE);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Managed dialogs are built once per id and reused. The track info view is kept in a field so
	 * onPrepareDialog can fill it and onSaveInstanceState can read its scroll position.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}

			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;

				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the fetch and removes the dialog,
						// so the next showDialog builds a new one and onPrepareDialog starts a new
						// fetch.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackItem = null;

							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists. If a refresh started before the
		// menu was built, refreshShowing replays the progress view now that the item is found.
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshShowing)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackItem = null;
		audioService = null;
	}

	/**
	 * A false result forwards the item to the superclass. The shuffle items set it false on
	 * purpose after applying the mode, and the repeat items do so only when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(Audio270354.this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					result = false;
				}

				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					result = false;
				}

				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					result = false;
				}

				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			// The scroll position is saved before the playlist is expanded again, so
			// refreshPlaylistView can return to it when the new list arrives.
			case R.id.refresh:
			{
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();

				break;
			}

			case R.id.share:
			{
				String playlistInfo = "";
				AudioItem audioItem = null;

				// The service's now-playing text is preferred while it has a track, except for the
				// no_track placeholder. A remote item's URL is appended, so a placeholder with a
				// remote item shares the URL alone; without a service track, the local current
				// item is described instead.
				if (audioService != null && audioService.hasTrack())
				{
					String trackInfo = audioService.getNowPlayingText();
					if (trackInfo != null && trackInfo.length() > 0 &&
							(! trackInfo.equals(getString(R.string.no_track))))
					{
						playlistInfo = getString(R.string.listening_to, trackInfo);
					}

					audioItem = audioService.getCurrentItem();

					if (audioItem != null && audioItem.isRemote())
					{
						if (playlistInfo.length() > 0)
						{
							playlistInfo += " ";
						}

						playlistInfo += audioItem.url;
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						audioItem = playlist.getCurrentItem();

						playlistInfo = describeTrack(audioItem);
					}
				}

				if (playlistInfo.length() == 0)
				{
					playlistInfo = getString(R.string.listening_to, AppNameUtils.getAppName(Audio270354.this, themeColor));
				}

				Intent i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, playlistInfo);
				startActivity(i);

				break;
			}

			default:
			{
				result = false;
			}
		}

		if (! result)
		{
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saves the list scroll position, player state and current index every time the activity
		// leaves the foreground.
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * Runs on every showDialog. For the info dialog it fills five sections, each hidden with its
	 * heading and line when its text is empty. For the progress dialog it starts the fetch that
	 * suits the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo &&
					trackInfoView != null)
			{
				TextView textView;
				TextView valueText;
				TextView descriptionText;
				View heading;
				View line;

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					if (trackInfoTitle != null &&
							trackInfoTitle.length() > 0)
					{
						textView.setText(trackInfoTitle);
					}
					else
					{
						// A missing title still shows a placeholder, so the title section is never
						// hidden.
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				valueText = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null &&
						trackInfoArtist.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if (valueText != null)
					{
						valueText.setText(trackInfoArtist);
						valueText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if (line != null)
					{
						line.setVisibility(View.GONE);
					}

					if (valueText != null)
					{
						valueText.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				valueText = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null &&
						trackInfoAlbum.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if (valueText != null)
					{
						valueText.setText(trackInfoAlbum);
						valueText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if (line != null)
					{
						line.setVisibility(View.GONE);
					}

					if (valueText != null)
					{
						valueText.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				valueText = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null &&
						trackInfoYear.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if (valueText != null)
					{
						valueText.setText(trackInfoYear);
						valueText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if (line != null)
					{
						line.setVisibility(View.GONE);
					}

					if (valueText != null)
					{
						valueText.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				valueText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null &&
						trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if (valueText != null)
					{
						valueText.setText(trackInfoShoutcast);
						valueText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if (line != null)
					{
						line.setVisibility(View.GONE);
					}

					if (valueText != null)
					{
						valueText.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null &&
						trackInfoDescription.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null)
						{
							// The scroll is posted because the new text has not been laid out yet,
							// and scrolling before layout would be clamped to the old content
							// height.
							scroll.post(new Runnable()
							{
								@Override
								public void run()
								{
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if (line != null)
					{
						line.setVisibility(View.GONE);
					}

					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			final AudioItem trackItem = gettingTrackItem;

			if (trackItem != null)
			{
				// Live items fetch a status page from their URL unless that URL matches
				// lastBadHtml. Other items read tags from an asset file descriptor or from the
				// stream URL.
				if (trackItem.type.isLive())
				{
					if (isNewStatus(trackItem.url))
					{
						gettingTrackItem = trackItem;

						MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio270354_StatusPageListener(this, trackItem));
						trackInfoTask = fetchTask;
						fetchTask.execute(trackItem.url);
					}
					else
					{
						// This status URL failed last time
						showTrackInfo(trackItem, TrackMetadata.empty());
					}
				}
				else
				{
					gettingTrackItem = trackItem;

					if (trackItem.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(new Audio270354_TrackInfoCallback(this, trackItem));
						trackInfoTask = assetTask;

						try
						{
							String path = trackItem.url;
							// Assets sit under the playlist folder when one is set, so folder
							// "music" and url "a.mp3" open "music/a.mp3".
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
							{
								path = folder + "/" + path;
							}

							assetTask.execute(getAssets().openFd(path));
						}
						catch (IOException e)
						{
							// Opening the asset failed, so the fetch state is cleared and the
							// failure handling is posted rather than run during dialog
							// preparation.
							e.printStackTrace();

							trackInfoTask = null;
							gettingTrackItem = null;

							if (handler != null)
							{
								handler.post(new Audio270354_AssetOpenFailedRunnable(this, trackItem));
							}
						}
					}
					else
					{
						StreamMetadataTask streamTask = new StreamMetadataTask(new Audio270354_TrackInfoCallback(this, trackItem));
						trackInfoTask = streamTask;
						streamTask.execute(trackItem.url);
					}
				}
			}
			else if (handler != null)
			{
				// There is nothing to fetch, for example after a recreate with no pending item, so
				// the progress dialog is closed with a toast once this call returns.
				handler.post(new Audio270354_NoTrackInfoRunnable(this));
			}
		}
	}

	/**
	 * Checks the submenu entries that match the modes stored in preferences, falling back to
	 * repeat off for any other mode.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem submenu;
		MenuItem menuItem;

		submenu = menu.findItem(R.id.shuffle_mode);
		if (submenu != null)
		{
			SubMenu subMenu = submenu.getSubMenu();
			if (subMenu != null)
			{
				menuItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		submenu = menu.findItem(R.id.repeat_mode);
		if (submenu != null)
		{
			SubMenu subMenu = submenu.getSubMenu();
			if (subMenu != null)
			{
				int id;
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode)
				{
					case OFF:
					{
						id = R.id.repeat_mode_off;
						break;
					}

					case ONE_TRACK:
					{
						id = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS:
					{
						id = R.id.repeat_mode_all;
						break;
					}

					default:
					{
						id = R.id.repeat_mode_off;
						break;
					}
				}

				menuItem = subMenu.findItem(id);

				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request codes are the context menu group ids given to requestPermissions. On a grant,
	 * the pending track index is set as the matching sound type; an empty grantResults, as when
	 * the prompt is dismissed, counts as a refusal.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case CONTEXT_MENU_RINGTONE:
			{
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case CONTEXT_MENU_NOTIFICATION_SOUND:
			{
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case CONTEXT_MENU_ALARM_SOUND:
			{
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// The pending request is cleared whatever the outcome, including for request codes handled
		// by the superclass.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart()
	{
		// For expandable playlists, the manager's recorded status decides what happens on return:
		// an expanded playlist is expanded again and a saved one is reloaded, accepting it up to
		// one day old.
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio270354_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// Load the saved playlist, accepting it up to one day old
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance ()
	{
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		View scrollView;
		super.onSaveInstanceState(savedInstanceState);

		// The pending item is stored only when set, so a missing key restores as null in onCreate.
		if (gettingTrackItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read only while it is open; otherwise the last stored
		// value is written.
		if (showingTrackInfo && trackInfoView != null)
		{
			scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshShowing);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Binds the audio service once, registers the three receivers, and refreshes the seek bar.
		// On the first start audioService is still null, so bindSeekBar leaves the bar disabled
		// until onServiceConnected calls it again.
		playerType = PodcastPreferences.getPlayerType(Audio270354.this);

		if (! serviceBound &&
				! serviceBindRequested)
		{
			serviceBindRequested = true;

			/* Bind the service */
			Intent intent = new Intent("com.syrefen.burung.merpati.dara.audio.action.START", null, this, AudioService.class);
			// The service is bound with its START action and player type 0, the same type the play
			// button sends.
			intent.putExtra("com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter;

			// Register a receiver for broadcasts about the service
			intentFilter = new IntentFilter("com.syrefen.burung.merpati.dara.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.syrefen.burung.merpati.dara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.syrefen.burung.merpati.dara.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.syrefen.burung.merpati.dara.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.syrefen.burung.merpati.dara.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				// Registering with the service's broadcast permission means only senders that hold
				// that permission reach this receiver.
				registerReceiver(audioServiceReceiver, intentFilter, AudioService.BROADCAST_PERMISSION, null);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter;

			// Register a receiver for status broadcasts for setting ringtones
			intentFilter = new IntentFilter("com.syrefen.burung.merpati.dara.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.syrefen.burung.merpati.dara.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter;

			// Register a receiver for status broadcasts for saving and loading the playlist
			intentFilter = new IntentFilter("com.syrefen.burung.merpati.dara.Audio270354.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.syrefen.burung.merpati.dara.Audio270354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.syrefen.burung.merpati.dara.Audio270354.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.syrefen.burung.merpati.dara.Audio270354.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.syrefen.burung.merpati.dara.Audio270354.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		bindSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			// The playlist is saved only when no save is already running in the manager.
			if (! Audio270354_PlaylistManager.isSaving(this))
			{
				savePlaylist();
			}
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// unbindService must match an earlier bindService, which is why it also runs when a bind
		// is only pending. Clearing both flags lets onStart bind again.
		if (serviceBound || serviceBindRequested)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so the next bindSeekBar and setTrackTitle look them up again; a
		// null seek bar also stops progressRunnable from rescheduling itself.
		titleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int headingColor)
	{
		// A white background means no swatch colour was found, so the controls keep their current
		// background.
		if (bgColor != Color.WHITE)
		{
			toolbarColor = bgColor;

			LinearLayout musicControlView = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlView != null)
			{
				musicControlView.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(headingColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Builds the name "audio_event" from the lower-cased type.
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Ignores every broadcast unless the shown playlist is the one the service holds. State
	 * changes update the buttons, the time display, blinking and the list; the other broadcasts
	 * update the position, the title or an error message.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String playerState;
			String tempText;

			if (isCurrentPlaylistPlaying())
			{
				if ("com.syrefen.burung.merpati.dara.broadcast.STATE_CHANGED".equals(action))
				{
					playerState = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.STATE");
					intent.getIntExtra("com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE", 0);

					// Update the UI on state changes
					switch (AudioService.PlayerState.valueOf(playerState))
					{
						case Preparing:
						{
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}

							updatePlayPauseButtons(true);

							if (blinker != null && currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}

							setCurrentTime("0:00");

							break;
						}

						case Stopped:
						{
							if (seekBar == null)
							{
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");

							updatePlayPauseButtons(false);

							if (blinker != null && currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							// When stopped, the title is blanked unless it already shows the
							// no_track text.
							if (statusText != null &&
									! statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}

							break;
						}

						case Playing:
						{
							// Rebinding on Playing reloads the duration and position and starts
							// progressRunnable again.
							bindSeekBar();

							updatePlayPauseButtons(true);

							if (blinker != null && currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							break;
						}

						case Paused:
						{
							updatePlayPauseButtons(false);

							// Blink the current time while paused
							if (blinker != null)
							{
								blinker.start();
							}

							break;
						}

						default:
						{
							break;
						}
					}

					// Each state change redraws the list so the row of the current track shows the
					// new state.
					RecyclerView.Adapter adapter;

					adapter = playlistView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.syrefen.burung.merpati.dara.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int seekPosition;

						seekPosition = intent.getIntExtra("com.syrefen.burung.merpati.dara.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);

						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				}
				else if ("com.syrefen.burung.merpati.dara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					tempText = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.NOW_PLAYING_TEXT");

					// An empty now-playing text shows no_track. A non-empty text is blanked while
					// the service is stopped and a real title is on screen, which keeps the
					// Stopped handling from being undone.
					if (tempText == null || tempText.length() == 0)
					{
						tempText = getString(R.string.no_track);
					}
					else if (audioService != null &&
							audioService.getState() == AudioService.PlayerState.Stopped &&
							statusText != null &&
							! statusText.equals(getString(R.string.no_track)))
					{
						tempText = "";
					}

					setTrackTitle(tempText);
				}
				else if (! "com.syrefen.burung.merpati.dara.broadcast.TRACK_CHANGED".equals(action) &&
						"com.syrefen.burung.merpati.dara.broadcast.ERROR".equals(action))
				{
					tempText = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.ERROR_MESSAGE");

					if (tempText != null)
					{
						setTrackTitle(tempText);
					}
				}
			}
		}
	}

	/**
	 * Finds the seek bar again and enables it only while the service holds this playlist. With a
	 * track, the max is the duration and the progress the current position, each in the units the
	 * service returns, and -1 from either is shown as 0:00. Progress polling starts only if the
	 * service is playing.
	 */
	private void bindSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					if (titleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPosition;

					currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					currentPosition = audioService.getDuration();
					if (currentPosition != -1)
					{
						setTotalTime(TimeFormatter.format(currentPosition));
					}
					else
					{
						setTotalTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, REFRESH_DELAY);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar,
					                              int progress,
					                              boolean fromUser)
					{
						// Only user drags move playback, and only while the service holds this
						// playlist; the time text follows the drag in every case.
						if (fromUser && audioService != null)
						{
							if ((isCurrentPlaylistPlaying()))
							{
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The local playlist takes the new mode and is reshuffled when shuffle turns on. The service's
	 * playlist is reshuffled only when its order differs from the local one, or there is no local
	 * one. The mode is stored under PLAYLIST_MODE, which getShuffleMode reads back.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Shuffle the playlist to start
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;

		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist != null ?
						(! servicePlaylist.hasSameOrder(playlist)) :
						true)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences settings = getSharedPreferences("com.syrefen.burung.merpati.dara.AudioActivity", MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so a following getShuffleMode or getRepeatMode
				// already sees the new value.
				editor.commit();
			}
		}

		// Alert the user
		if (toastText != null &&
				toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * Sets the mode on the service and the local playlist, updates the indicator, and stores it
	 * under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences settings = getSharedPreferences("com.syrefen.burung.merpati.dara.AudioActivity", MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Alert the user
		if (toastText != null &&
				toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton imageButton;

		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				// Shuffle on keeps the current drawable and tints it with the accent; every other
				// mode restores the shuffle drawable in the inactive colour.
				case SHUFFLE:
				{
					imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				}
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView;

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			switch (repeatMode)
			{
				case OFF:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ONE_TRACK:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					// setColorFilter replaces the previous filter, so the accent tint set last is
					// the one that stays.
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean showStopButton)
	{
		// The pause button shows, and play hides, only when the flag is true and the service holds
		// this playlist; in every other case play shows and pause hides, so exactly one of them is
		// visible when both exist.
		boolean samePlaylist = ((showStopButton) && (isCurrentPlaylistPlaying()));

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (samePlaylist)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (samePlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Lazily finds and caches the time view, so calls before inflation or without the view do
	 * nothing.
	 */
	private void setTotalTime(String value)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(value);
		}
	}

	private void setCurrentTime(String value)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(value);
		}
	}

	private void setTrackTitle(String value)
	{
		statusText = value;

		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(value);
		}
	}

	/**
	 * False for null and for the URL stored in lastBadHtml, so a known bad status page is not
	 * fetched again.
	 */
	private boolean isNewStatus(String status)
	{
		return status != null && !status.equals(lastBadHtml);
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart through the which argument; the
	 * cancel listener handles back presses and touches outside.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Non-empty metadata gives the title as the item title, a blank line and the song title, plus
	 * a Shoutcast block. Empty metadata is matched by reference against TrackMetadata.empty().
	 * Artist, album and year are always cleared, so those sections stay hidden.
	 */
	private void fillTrackInfo(AudioItem audioItem, TrackMetadata metadata)
	{
		if (metadata != null && metadata != TrackMetadata.empty())
		{
			String separator = System.getProperty("line.separator");

			if (metadata.getSongTitle().length() > 0)
			{
				trackInfoTitle = audioItem.title + separator + separator + metadata.getSongTitle();
			}
			else
			{
				trackInfoTitle = audioItem.title;
			}

			// Any non-zero status reads as online. Listener counts and bitrate go one per
			// line into the Shoutcast section.
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.status != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners)).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							metadata.peakListeners)).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							metadata.maxListeners)).append(separator)
					.append(getString(R.string.metadata_bitrate,
							metadata.bitrate)).toString();
		}
		else
		{
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Clears the fetch state at once, then posts the dialog swap to the handler so it runs on the
	 * UI thread even when called from a fetch callback.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata)
	{
		trackInfoTask = null;
		gettingTrackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(audioItem, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewStatus(audioItem.url);
				}
			});
		}
	}

	private void applyToolbarColors(int color)
	{
		// -1 means no colour was given, so take it from the toolbar theme
		if (color == -1)
		{
			int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		}
		else
		{
			accentColor = color;
		}

		// The inactive colour defaults to the accent and is derived from the toolbar theme only
		// when that theme attribute resolves.
		iconColor = accentColor;

		int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), accentColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
	}

	@Override
	public void onTrackClick(int trackNumber)
	{
		// Negative track numbers are ignored, so only real rows start playback.
		if (trackNumber >= 0)
		{
			playTrackAt(trackNumber);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int trackNumber)
	{
		// Entries are added only for a valid index. Track info needs an item to title the menu,
		// and the ringtone entry also needs telephony hardware.
		if (playlist != null &&
				playlist.isValidIndex(trackNumber))
		{
			AudioItem audioItem = playlist.getItem(trackNumber);

			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(CONTEXT_MENU_TRACK_INFO, trackNumber, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasTelephony())
			{
				menu.add(CONTEXT_MENU_RINGTONE, trackNumber, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled)
			{
				menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, trackNumber, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled)
			{
				menu.add(CONTEXT_MENU_ALARM_SOUND, trackNumber, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled)
			{
				menu.add(CONTEXT_MENU_SHARE, trackNumber, 0, R.string.audio_context_menu_share);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.syrefen.burung.merpati.dara.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.syrefen.burung.merpati.dara.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Reacts to the playlist manager's results: a loaded or expanded playlist replaces the shown
	 * one, a missing saved copy triggers an expansion, and an expansion error stops the refresh
	 * progress view.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.syrefen.burung.merpati.dara.Audio270354.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the playlist field is replaced: the service takes the new
				// playlist only if it has none or holds the old one.
				boolean replacePlaylist = (audioService != null) &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio270354_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					// The loaded playlist takes the modes stored in preferences, so choices made
					// since the save are kept.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Saving right after a load rewrites the file with the current modes and the
					// index carried over from the service.
					savePlaylist();

					if (replacePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					bindSeekBar();

					if (audioService != null &&
							isCurrentPlaylistPlaying() &&
							audioService.getState() == AudioService.PlayerState.Paused)
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if ("com.syrefen.burung.merpati.dara.Audio270354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved copy exists, so the playlist is rebuilt from the resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.syrefen.burung.merpati.dara.Audio270354.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// We got an expanded playlist after the request, so set it into the playlist
				boolean replacePlaylist = (audioService != null) &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio270354_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The manager already saves after expanding, since expandPlaylist asks for
					// that, so no save is started here.
					if (replacePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshAction();
			}
			else if ("com.syrefen.burung.merpati.dara.Audio270354.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.syrefen.burung.merpati.dara.Audio270354.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusText = intent.getStringExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.STATUS");
				if (statusText != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);

					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshAction();
							break;
						}

						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Gives the service a new playlist while keeping its place. If the service holds another
	 * playlist entirely, nothing changes. When the two are the same playlist but not equal, the
	 * service's current item is located in the new list, by its index if that still matches, else
	 * by item and then by URL, and made current there.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.prepare();

				// Callers assign the playlist field before calling, so this compares the service's
				// playlist with the new one.
				if (! servicePlaylist.isEqualTo(playlist))
				{
					if (! servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// Carry the service's current track over to the new playlist
					int index = servicePlaylist.getCurrentIndex();

					if (index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);

							if (index == -1)
							{
								index = newPlaylist.indexOfUrl(currentItem.url);
							}
						}
						else
						{
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Copies the service's player state so the list rows show the right play or pause
				// state.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Asks the manager to load the saved playlist; maxAgeMillis limits how old the file may be,
	 * 86400000 being 24 × 60 × 60 × 1000, or one day.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent managerService;

		managerService = new Intent("com.syrefen.burung.merpati.dara.Audio270354.PlaylistManager.action.LOAD",
				null, Audio270354.this,
				Audio270354_PlaylistManager.class);
		managerService.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		managerService.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(managerService);
	}

	/**
	 * Reconciles cache entries with the playlist on a background thread: it clears stale saved
	 * flags, starts queued auto-downloads, and corrects playing, streaming, stopped and paused
	 * states. Its result tells onPostExecute whether the list needs redrawing. The owner field
	 * must be set before execute, because doInBackground reads the activity's fields through it.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio270354 owner;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean showDownloading = false;

			if (owner.playlist != null && owner.audioCacheService != null)
			{
				boolean keepTemp = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (owner.audioService != null)
				{
					boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem audioItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

					int itemCount = owner.playlist.size();
					for (int i = 0; i < itemCount && ! isCancelled(); i++)
					{
						AudioItem playlistItem = owner.playlist.getItem(i);
						if (playlistItem != null)
						{
							String url = playlistItem.url;
							boolean isCurrent = playlistItem.matches(audioItem);

							if (owner.audioCacheService.hasItem(url))
							{
								CacheItem cacheItem = owner.audioCacheService.getItem(url);

								// See if we need to update saved status
								if (cacheItem.saved && ! (keepTemp && owner.isCached(url)))
								{
									owner.audioCacheService.setSaved(url, false);
									showDownloading = true;
								}

								CacheItem.CacheState status = cacheItem.status;

								if (autoDownload && status == CacheItem.CacheState.QUEUED)
								{
									// Download it
									if (playlistItem.isDownloadable() &&
											! playlistItem.type.isLive())
									{
										owner.audioCacheService.download(playlistItem.url,
												false, false);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING ||
										status == CacheItem.CacheState.STREAMING) &&
										(! samePlaylist || ! isCurrent))
								{
									// Service isn't playing this item, so show stopped status
									owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									showDownloading = true;
								}
							}

							// Set the state of the current track
							if (samePlaylist && isCurrent)
							{
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
									{
										owner.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										showDownloading = true;
									}
									else
									{
										owner.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										showDownloading = true;
									}
								}
								else if (owner.audioService.isPaused())
								{
									owner.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									showDownloading = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the saved flags are checked, since no track can be
					// current.
					int itemCount = owner.playlist.size();

					for (int i = 0; i < itemCount && ! isCancelled(); i++)
					{
						AudioItem playlistItem = owner.playlist.getItem(i);
						if (playlistItem != null)
						{
							String url = playlistItem.url;

							if (owner.audioCacheService.hasItem(url) &&
									owner.audioCacheService.getItem(url).saved &&
									! (keepTemp && owner.isCached(url)))
							{
								owner.audioCacheService.setSaved(url, false);
								showDownloading = true;
							}
						}
					}
				}
			}

			return new Boolean(showDownloading);
		}

		@Override
		protected void onPostExecute(Boolean showDownloading)
		{
			// Update the display
			if (! isCancelled() && showDownloading && owner.playlistView != null)
			{
				RecyclerView.Adapter adapter;

				adapter = owner.playlistView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * False when the cache service is not bound or the URL is null or empty; otherwise true only
	 * if the cache file exists.
	 */
	private boolean isCached(String url)
	{
		return audioCacheService != null && url != null && url.length() > 0 &&
				new File(audioCacheService.getFilePath(url)).exists();
	}

	/**
	 * Places an empty playlist carrying the id, source and modes in the manager's slot, then sends
	 * the resource ids for the manager to fill it from. SAVE_AFTER_EXPANDING stores the result
	 * under the shared file name. The refresh progress view stays up until an expanded result or
	 * an expansion error arrives.
	 */
	private void expandPlaylist()
	{
		Intent managerService = new Intent("com.syrefen.burung.merpati.dara.Audio270354.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio270354_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio270354/playlist_753552_672437_270354";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();

		Audio270354_PlaylistManager.setCurrentPlaylist(expander.build());

		managerService.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio270354_track_files);
		managerService.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio270354_track_titles);
		managerService.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio270354_track_descriptions);
		managerService.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio270354_track_types);
		managerService.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		managerService.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(managerService);

		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls
	 * back to the saved row, 0 by default, and on a fresh start with a connected service plays
	 * track 0 when the service is stopped or paused on another playlist.
	 */
	void refreshPlaylistView()
	{
		if (playlistView != null)
		{
			if (playlistView.getAdapter() == null)
			{
				playlistView.setAdapter(new PlaylistAdapter(this,
						Audio270354.this, Audio270354.this,
						playlist, R.layout.audio_list_row_audio270354));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				int listIndex = settings.getInt("listIndex", 0);

				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (freshStart && playlist != null && audioService != null)
			{
				boolean isCurrent =
						playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() ||
						(audioService.isPaused() &&
								! isCurrent))
				{
					playTrackAt(0);
				}

				freshStart = false;
			}
		}
	}

	/**
	 * The stored name is read with OFF as the default. Enum.valueOf either returns a value or
	 * throws, so the fallbacks to the playlist, the service and OFF run only when no preferences
	 * object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences settings = getSharedPreferences("com.syrefen.burung.merpati.dara.AudioActivity", MODE_PRIVATE);
		if (settings != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else
			{
				if (audioService != null)
				{
					repeatMode = audioService.getRepeatMode();
				}
				else
				{
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences settings = getSharedPreferences("com.syrefen.burung.merpati.dara.AudioActivity", MODE_PRIVATE);
		if (settings != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else
			{
				if (audioService != null)
				{
					shuffleMode = audioService.getShuffleMode();
				}
				else
				{
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, along with the playlist's player
	 * state and current index, in this activity's private preferences.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int index;

			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
			{
				index = 0;
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor;

				editor = settings.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Marks the track current in the local playlist, then starts it through the service. Nothing
	 * is sent when the adapter has no item at that index or the service is not connected yet.
	 */
	private void playTrackAt(int trackIndex)
	{
		AudioItem audioItem = null;

		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter;
		adapter = (PlaylistAdapter) playlistView.getAdapter();
		if (adapter != null)
		{
			audioItem = (AudioItem) adapter.getItem(trackIndex);
		}

		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
					Audio270354.this,
					audioService.getClass());
			intent.putExtra("com.syrefen.burung.merpati.dara.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Dropping the cached title view makes bindSeekBar load the new track's title.
			titleView = null;

			// Bind the seek bar
			if (! serviceBound)
			{
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				bindSeekBar();
			}
		}
	}

	/**
	 * True whenever the service holds this same playlist, whatever its play state.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return (audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws for any other value.
	 */
	private String getSoundTypeName(int type)
	{
		String result;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				result = getString(R.string.ringtone);
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				result = getString(R.string.notification_sound);
				break;
			}

			case RingtoneManager.TYPE_ALARM:
			{
				result = getString(R.string.alarm_sound);
				break;
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return result;
	}

	/**
	 * Requires mounted external storage. Live streams cannot be set as a sound, and a ringtone
	 * also needs telephony; otherwise SetRingtoneService receives the item, the playlist folder
	 * and the type, and reports back through broadcasts to SetRingtoneReceiver.
	 */
	private void setAsSound(int trackIndex, int soundType)
	{
		if ("mounted".equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem;

				if (playlist.isValidIndex(trackIndex))
				{
					audioItem = playlist.getItem(trackIndex);
				}
				else
				{
					audioItem = null;
				}

				if (audioItem != null)
				{
					if (audioItem.type.isLive())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG)
								.show();
					}
					else if (! hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent setRingtoneService = new Intent(this, SetRingtoneService.class);
						setRingtoneService.putExtra("com.syrefen.burung.merpati.dara.SetRingtoneService.AUDIO_ITEM", audioItem);
						setRingtoneService.putExtra("com.syrefen.burung.merpati.dara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneService.putExtra("com.syrefen.burung.merpati.dara.SetRingtoneService.RINGTONE_TYPE", soundType);

						startService(setRingtoneService);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Records the pending request, then either runs it at once when storage permission is held or
	 * asks for the permission, first showing a rationale when the platform suggests one. A granted
	 * request later arrives in onRequestPermissionsResult under the same request code.
	 */
	private void requestStoragePermissionFor(int requestCode, int ringtoneType)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message;

				message = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Uses the recorded pending code, which equals requestCode unless
								// another request replaced it while the dialog was open.
								ActivityCompat.requestPermissions(Audio270354.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				};

				showConfirmDialog(message, handler, cancelHandler);
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			// Permission has already been granted
			switch (requestCode)
			{
				case CONTEXT_MENU_RINGTONE:
				{
					setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case CONTEXT_MENU_NOTIFICATION_SOUND:
				{
					setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case CONTEXT_MENU_ALARM_SOUND:
				{
					setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
					break;
				}

				default:
				{
					break;
				}
			}

			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Asks the user to allow writing system settings and opens the system screen for this package;
	 * returning from it lands in onActivityResult with request code 50.
	 */
	private void requestSettingsPermission(int requestCode, final int ringtoneType)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;

		String message;

		message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent settingsIntent;

						settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:com.syrefen.burung.merpati.dara"));

						startActivityForResult(settingsIntent, 50);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		};

		showConfirmDialog(message, handler, cancelHandler);
	}

	/**
	 * Writing settings needs no special grant before Android M, so older versions always report
	 * true.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * Assumes telephony when the manager is unavailable; a phone type of NONE, as on devices
	 * without a radio, gives false.
	 */
	private boolean hasTelephony()
	{
		boolean result = true;

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return result;
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise records the request
	 * for onCreateOptionsMenu.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

			refreshShowing = false;
		}
		else
		{
			refreshShowing = true;
		}
	}

	void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshShowing = false;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * On connect, takes the service out of the binder, refreshes the seek bar and blinking, and
	 * settles which playlist object is shared. An empty service receives this playlist; when both
	 * hold the same playlist, the activity and its adapter adopt the service's instance so index
	 * and state stay in step.
	 */
	private final ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			bindSeekBar();

			if (audioService.getState() == AudioService.PlayerState.Paused)
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}

			if (playlist != null)
			{
				if (audioService != null)
				{
					Playlist audioServicePlaylist = audioService.getPlaylist();

					if (audioServicePlaylist == null ||
							audioServicePlaylist.size() == 0)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}
					else
					{
						if (playlist.isSamePlaylist(audioServicePlaylist))
						{
							playlist = audioServicePlaylist;

							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter;

							adapter = (PlaylistAdapter) playlistView.getAdapter();

							if (adapter != null)
							{
								adapter.setPlaylist(audioServicePlaylist);
							}
						}
					}

					// On a fresh start, track 0 plays as soon as the service connects if the
					// service is stopped, or paused on another playlist. Clearing the flag stops
					// refreshPlaylistView from doing it again.
					if (freshStart)
					{
						boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

						if (audioService.isStopped() || (audioService.isPaused() && ! isCurrent))
						{
							playTrackAt(0);
						}

						freshStart = false;
					}
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private final ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className,
		                               IBinder binder)
		{
			// Takes the cache service from the binder and queues this activity's cache file with
			// it.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;

			audioCacheService.queueFile("Audio270354_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			cacheHandle = null;
		}
	};

	/**
	 * Each run flips the current time between visible and invisible; Preparing, Stopped and
	 * Playing stop it and make the time visible again.
	 */
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkOn = (! blinkOn);
			}
		}
	});

	/**
	 * Updates the seek bar from the service position and reposts itself every REFRESH_DELAY while
	 * playing; it stops once playback stops or onStop drops the seek bar. A position of -1 is
	 * passed through, and ProgressBar clamps it to 0, while the text shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int progress;

					progress = audioService.getPosition();

					if (progress != -1)
					{
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
					else
					{
						seekBar.setProgress(progress);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, REFRESH_DELAY);
					}
				}
			}
		}
	};
}
