/*
 * Runs a playlist screen for audio tracks with a transport bar, and keeps it in step with a bound
 * playback service, a playlist manager service reached by intents and broadcasts, and a cache
 * service. onCreate either builds the playlist from resource arrays or asks the manager to load a
 * saved one. onStart binds the player and registers three receivers, and the broadcasts they get
 * swap in new playlists and drive the seek bar, play/pause buttons and blinking time. Shuffle and
 * repeat are saved to shared preferences and applied to both the local and service playlists.
 * onStop saves, unbinds and unregisters.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

import com.syrefen.burung.merpati.dara.AudioService.PlayerState;
import com.syrefen.burung.merpati.dara.CacheItem.CacheState;
import com.syrefen.burung.merpati.dara.Playlist.PlaylistAdvanceReason;
import com.syrefen.burung.merpati.dara.Playlist.PlaylistExpander;
import com.syrefen.burung.merpati.dara.Playlist.PlaylistSource;
import com.syrefen.burung.merpati.dara.Playlist.RepeatMode;
import com.syrefen.burung.merpati.dara.Playlist.ShuffleMode;
import com.syrefen.burung.merpati.dara.PlaylistAdapter.PlaylistContextMenuListener;
import com.syrefen.burung.merpati.dara.PlaylistAdapter.PlaylistItemListener;

import java.io.File;
import java.io.IOException;

/**
 * Handles the transport buttons itself through View.OnClickListener, and gets row taps and row
 * context-menu requests from PlaylistAdapter through the two playlist listener interfaces.
 */
public class Audio270346 extends AndromoActivity implements View.OnClickListener,
		PlaylistItemListener, PlaylistContextMenuListener {

	private static boolean firstLaunch = true;
	/**
	 * Static, so every instance of this activity shares one helper; isParentReachable is its only
	 * user here.
	 */
	private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();
	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * The trackInfo* values hold what the track-info dialog shows. They are written to the
	 * saved-instance Bundle and read back in onCreate, so the open dialog keeps its text and
	 * scroll offset across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null only while an info fetch is in flight, from the context-menu pick until
	 * showTrackInfo or a cancel clears it. It is saved as "GettingTrackInfo" so the fetch can be
	 * restarted after recreation.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Read by isNewStatus to skip fetching status for a URL equal to this one. Being volatile, a
	 * value written on another thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * True only when onCreate ran without saved state. The first place that has both a playlist
	 * and a connected service uses it to auto-start track 0 and then clears it.
	 */
	private boolean freshStart;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh-progress request arrives before onCreateOptionsMenu has stored
	 * refreshMenuItem, so that the request can be replayed once the menu exists.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Controls whether the refresh action stays in the options menu. It is true only for playlists
	 * that the manager expands.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheHandle cacheLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 marks it as not yet read. onCreate fills it from the theme, and it is then passed to
	 * AppNameUtils.getAppName for the share fallback text.
	 */
	int defaultColor = -1;
	/**
	 * The request code (1, 2 or 3, matching the context-menu group) and track index of a ringtone
	 * request. They are kept while a permission dialog, the settings screen or the
	 * runtime-permission prompt is pending, and set back to -1 on every outcome.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Replaced by applyThemeColors at the end of onCreate. The indicators and buttons tint with
	 * these values.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBindPending is set as soon as bindService is called, before the connection arrives.
	 * onStop unbinds when either flag is set, so a bind that has not connected yet is still
	 * released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;
	/**
	 * These flags gate the matching context-menu entries and their handlers in
	 * onContextItemSelected. Nothing here changes them from true.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * The visibility the next blink tick will apply, not the current one.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed, which is on the main thread, so Runnables posted
	 * to it touch views safely.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	// Blinks the elapsed-time label while playback is paused.
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (Audio270346.this.currentTimeView != null) {
				// Applies the stored state and then flips it, so ticks alternate VISIBLE and
				// INVISIBLE. stopBlink forces VISIBLE when blinking ends.
				if (Audio270346.this.blinkVisible) {
					Audio270346.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio270346.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Audio270346.this.blinkVisible = !Audio270346.this.blinkVisible;
			}
		}
	});

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setToolbarTitle(R.string.Audio270346_activity_title);
		// The transport controls live in a ViewStub. It must be inflated before the findViewById
		// calls below, or play, pause, prev, next and the indicators would all come back null.
		// setInflatedId(-1) (View.NO_ID) keeps the inflated root's own id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The button fields may already be set, so they are looked up only when null. The null
		// checks let a layout without a given control still load.
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton btn = (ImageButton) findViewById(R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView) this
				.findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
		// it can skip re-measuring.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (this.defaultColor == -1) {
			this.defaultColor = AppNameUtils.getThemeColor(this);
		}

		// Becomes true when a saved fetch was in progress. Together with showingTrackInfo it makes
		// loadPlaylist pass a max age of 0 instead of 86,400,000 ms (24 hours).
		boolean retrieveTrackInfo = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (this.pendingTrackInfoItem != null) {
				retrieveTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				// Puts the last title back in the transport bar at once, before any service
				// broadcast arrives.
				this.setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		// Computed after the restore block so it reflects only whether a Bundle was passed.
		this.freshStart = savedInstanceState == null;
		// When the manager is idle, the resource arrays decide the path. An expandable playlist is
		// loaded asynchronously and arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
		// broadcast. Otherwise the list is built here from four parallel arrays (files, titles,
		// descriptions, types) and shown at once.
		if (!Audio270346_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio270346_track_types,
					R.array.Audio270346_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				this.loadPlaylist(this.showingTrackInfo || retrieveTrackInfo ? 0
						: 86400000L);
			} else {
				PlaylistExpander expander = new PlaylistExpander(this);
				// The same id string is used in expandPlaylist, so playlists built by either path
				// carry one id.
				expander.playlistId = "Audio270346/playlist_753552_672437_270346";
				expander = expander.fromResources(this,
						R.array.Audio270346_track_files,
						R.array.Audio270346_track_titles,
						R.array.Audio270346_track_descriptions,
						R.array.Audio270346_track_types);
				expander.source = PlaylistSource.AUTOMATIC;
				// The saved modes are written into the new playlist so it starts with the user's
				// last shuffle and repeat choice.
				expander.shuffleMode = this.getShuffleMode();
				expander.repeatMode = this.getRepeatMode();
				expander.className = this.getClass().getName();
				this.playlist = expander.build();
				this.refreshPlaylistView();
			}
		} else {
			// The manager is already busy, for example after a rotation. The flags are recomputed
			// only on a fresh start because the restored Bundle already holds them, and a running
			// expansion just shows the refresh progress.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio270346_track_types,
						R.array.Audio270346_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Audio270346_PlaylistManager.isExpanding(this)) {
				this.showRefreshItem();
			}
		}
		// Makes the hardware volume keys control the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.setup(this,
				(LinearLayout) this.findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) this
				.getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
		// -1 means no toolbar title colour is known yet, so applyThemeColors takes its colours
		// from the toolbar theme.
		this.applyThemeColors(-1);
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the static helper shared by all instances, with the "material" key.
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	private static String getEventName() {
		// Returns "audio_event": "Audio" lower-cased plus the suffix.
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio270346_activity_title);
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// With sharing on, the share item is pinned to the toolbar (2 is
		// MenuItem.SHOW_AS_ACTION_ALWAYS) and given the share icon. With sharing off it is
		// removed.
		if (this.shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(2);
				if (item != null) {
					item.setShowAsAction(2);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists. Its reference is stored so
		// showRefreshItem and hideRefreshItem can expand or collapse its action view, and a
		// request that arrived before the menu existed is replayed here.
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.showRefreshItem();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Hands over to the base class's three-argument onCreateOptionsMenu, passing the inflater
		// and false.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Builds the dialog text from an item and its stream metadata. Missing metadata, or the shared
	 * TrackMetadata.empty() instance (compared by identity), gives the item title alone and an
	 * empty status block. Otherwise a non-empty song title is added after a blank line, e.g.
	 * "Radio" and "Song" give "Radio", a blank line, then "Song".
	 */
	private void fillTrackInfo(AudioItem newItem, TrackMetadata newMetadata) {
		if (newMetadata == null || newMetadata == TrackMetadata.empty()) {
			this.trackInfoTitle = newItem.title;
			this.trackInfoShoutcast = "";
		} else {
			String lineSep = System.getProperty("line.separator");
			if (newMetadata.getSongTitle().length() > 0) {
				this.trackInfoTitle = newItem.title + lineSep + lineSep
						+ newMetadata.getSongTitle();
			} else {
				this.trackInfoTitle = newItem.title;
			}
			// The status block has five lines: online or offline (status != 0 counts as online),
			// current and unique listeners, peak listeners, max listeners, and bitrate. Each line
			// comes from a format string resource.
			this.trackInfoShoutcast = (newMetadata.status != 0 ? this
					.getString(R.string.metadata_status_online) : this
					.getString(R.string.metadata_status_offline))
					+ lineSep
					+ this.getString(R.string.metadata_current_listeners,
							new Object[] {
									Integer.valueOf(newMetadata.currentListeners),
									Integer.valueOf(newMetadata.uniqueListeners) })
					+ lineSep
					+ this.getString(R.string.metadata_peak_listeners,
							new Object[] { Integer.valueOf(newMetadata.peakListeners) })
					+ lineSep
					+ this.getString(R.string.metadata_max_listeners,
							new Object[] { Integer.valueOf(newMetadata.maxListeners) })
					+ lineSep
					+ this.getString(R.string.metadata_bitrate,
							new Object[] { Integer.valueOf(newMetadata.bitrate) });
		}
		// Artist, album and year are always blanked here, so onPrepareDialog hides those three
		// sections, and the description comes straight from the item.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = newItem.description;
	}

	/**
	 * Completes an info fetch. The task and pending item are cleared at once, so a save from now
	 * on records no fetch in progress. The dialog work is posted to the main-thread handler, which
	 * keeps view work on the main thread whatever thread the caller is on.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					// Removes the progress dialog (id 3) so the next fetch builds a fresh one.
					// showingTrackInfo must be true before showDialog(2), because onPrepareDialog
					// fills the view only when the flag is set.
					Audio270346.this.removeDialog(3);
					Audio270346.this.fillTrackInfo(item, metadata);
					Audio270346.this.trackInfoScrollY = 0;
					Audio270346.this.showingTrackInfo = true;
					Audio270346.this.showDialog(2);
					Audio270346.this.isNewStatus(item.url);
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// cancel(true) may interrupt the running fetch. Clearing the pending item and the service
		// reference leaves nothing for a late callback to act on.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackInfoItem = null;
		this.audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// Items that set handled are consumed here. The shuffle cases leave it false, so those
		// items also go on to the base class after the mode is applied.
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// Saves the scroll position and player state before the manager rebuilds the playlist.
			this.savePlaylistState();
			this.expandPlaylist();
			Audio270346.getEventName();
			this.getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.stop:
			// The stop command is sent as a startService intent to the service's own class, using
			// the action string the bound service reports.
			Intent stopIntent;
			if (this.audioService != null) {
				stopIntent = new Intent(this.audioService.getStopAction(), null,
						this, this.audioService.getClass());
				this.startService(stopIntent);
			}
			handled = true;
			break;
		case R.id.share:
			String nowPlaying = "";
			// While the service has a track, its now-playing text is wrapped in the "listening to"
			// format unless it is empty or is the no-track placeholder. A remote item's URL is
			// then appended after a space.
			if (this.audioService != null && this.audioService.hasTrack()) {
				nowPlaying = this.audioService.getNowPlayingText();
				if (nowPlaying != null
						&& nowPlaying.length() > 0
						&& !nowPlaying.equals(this
								.getString(R.string.no_track))) {
					nowPlaying = this.getString(R.string.listening_to,
							new Object[] { nowPlaying });
				} else {
					nowPlaying = "";
				}
				AudioItem audioItem = this.audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying = nowPlaying + " ";
					}
					nowPlaying = nowPlaying + audioItem.url;
				}
			} else if (this.playlist != null
					&& this.playlist.getCurrentIndex() != -1) {
				nowPlaying = this
						.formatNowPlaying(this.playlist.getCurrentItem());
			}
			// As a last resort the text becomes "listening to" plus the app name, so the share
			// intent never carries an empty string.
			if (nowPlaying.length() == 0) {
				nowPlaying = this.getString(R.string.listening_to,
						new Object[] { AppNameUtils.getAppName(this,
								this.defaultColor) });
			}
			Intent sharingIntent = new Intent("android.intent.action.SEND");
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
			this.startActivity(sharingIntent);
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			// The shuffle and repeat submenu items pass a null message, so no toast is shown when
			// a mode changes from the menu.
			this.setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			this.setPlaylistMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				this.setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				this.setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list scroll position, player state and current index to this activity's
		// preferences each time it leaves the foreground.
		this.savePlaylistState();
		this.retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are re-checked. After an expansion the list is expanded again,
		// and after a save the stored JSON is reloaded with the 24-hour max age. Any other status
		// is left as it is.
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio270346_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// The request codes come from handleStoragePermission and map to ringtone types the same
		// way: 1 to 1, 2 to 2 and 3 to 4. grantResults[0] == 0 is
		// PackageManager.PERMISSION_GRANTED. The pending values are cleared afterwards for every
		// code, the default one included.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == 0) {
				this.startSetRingtone(this.pendingRequestTrack, 1);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == 0) {
				this.startSetRingtone(this.pendingRequestTrack, 2);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == 0) {
				this.startSetRingtone(this.pendingRequestTrack, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
		this.pendingRequestCode = -1;
		this.pendingRequestTrack = -1;
	}

	private boolean canWriteSettings() {
		// From API 23, changing system sounds needs the special WRITE_SETTINGS grant, which
		// Settings.System.canWrite reports. Older versions grant it at install, so the check
		// passes.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private boolean hasPhoneService() {
		TelephonyManager telMgr = (TelephonyManager) this
				.getSystemService("phone");
		// 0 is TelephonyManager.PHONE_TYPE_NONE. A missing TelephonyManager counts as having a
		// phone, so this returns false only when the manager exists and reports no phone radio.
		return telMgr == null || telMgr.getPhoneType() != 0;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the return from the system write-settings screen opened in
		// requestWriteSettingsPermission. If the grant was given, the stored request continues to
		// the storage-permission step. If not, the request is dropped.
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode != -1
						&& this.pendingRequestTrack != -1) {
					this.handleStoragePermission(this.pendingRequestCode,
							this.pendingRequestTrack);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingRequestTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		// The same click listener is set for both OK and Cancel, so the listener tells them apart
		// by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * The second step of the set-sound chain. The request is stored first because every path below
	 * may finish asynchronously and read it back. Without the storage permission, the user either
	 * gets a rationale dialog or goes straight to the system prompt, with requestCode reused as
	 * the permission request code. With it, the sound is set at once.
	 */
	private void handleStoragePermission(final int requestCode,
			final int selectedItem) {
		this.pendingRequestCode = requestCode;
		this.pendingRequestTrack = selectedItem;
		if (ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showPermissionDialog(this.getString(
						R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog,
									int which) {
								// -2 is DialogInterface.BUTTON_NEGATIVE and -1 is BUTTON_POSITIVE.
								// Only OK goes on to the system prompt. Cancel, any other button
								// and a dismissal all drop the stored request.
								switch (which) {
								case -2:
									Audio270346.this.pendingRequestCode = -1;
									Audio270346.this.pendingRequestTrack = -1;
									break;
								case -1:
									ActivityCompat
											.requestPermissions(
													Audio270346.this,
													new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
													Audio270346.this.pendingRequestCode);
									break;
								default:
									Audio270346.this.pendingRequestCode = -1;
									Audio270346.this.pendingRequestTrack = -1;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								Audio270346.this.pendingRequestCode = -1;
								Audio270346.this.pendingRequestTrack = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
						requestCode);
			}
		} else {
			// The same mapping as onRequestPermissionsResult: menu groups 1, 2 and 3 become
			// ringtone types 1, 2 and 4.
			switch (requestCode) {
			case 1:
				this.startSetRingtone(selectedItem, 1);
				break;
			case 2:
				this.startSetRingtone(selectedItem, 2);
				break;
			case 3:
				this.startSetRingtone(selectedItem, 4);
			}
			this.pendingRequestCode = -1;
			this.pendingRequestTrack = -1;
		}
	}

	/**
	 * The first step when WRITE_SETTINGS is missing. OK opens the system write-settings page for
	 * this package with request code 50, and onActivityResult picks the chain up from there.
	 */
	private void requestWriteSettingsPermission(final int requestCode,
			final int selectedItem) {
		this.pendingRequestCode = requestCode;
		this.pendingRequestTrack = selectedItem;
		this.showPermissionDialog(this
				.getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case -2:
							Audio270346.this.pendingRequestCode = -1;
							Audio270346.this.pendingRequestTrack = -1;
							break;
						case -1:
							Intent intent = new Intent(
									"android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri
									.parse("package:com.syrefen.burung.merpati.dara"));
							Audio270346.this.startActivityForResult(intent, 50);
							break;
						default:
							Audio270346.this.pendingRequestCode = -1;
							Audio270346.this.pendingRequestTrack = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio270346.this.pendingRequestCode = -1;
						Audio270346.this.pendingRequestTrack = -1;
					}
				});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void startBlink() {
		if (this.blinkTimer != null) {
			this.blinkTimer.start();
		}
	}

	private void stopBlink() {
		// Requires the time view so it can force the label back to VISIBLE. Otherwise a pause that
		// ended on a hidden tick would leave the time invisible.
		if (this.blinkTimer != null && this.currentTimeView != null) {
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Dialogs shown through showDialog are managed, and the platform recreates them after
		// restore. So a saved pending item lets dialog 3's onPrepareDialog start the fetch again.
		if (this.pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo",
					this.pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read live from the open dialog's ScrollView. If no dialog is
		// showing, the last stored value is saved instead.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View sv = this.trackInfoView
					.findViewById(R.id.scrollview);
			if (sv != null) {
				this.trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		Intent playerIntent;
		// Binds only if no bind is active or already on its way. The START action and a
		// player-type extra of 0 go with the bind intent, and BIND_AUTO_CREATE creates the service
		// if it isn't running.
		if (!this.serviceBound && !this.serviceBindPending) {
			this.serviceBindPending = true;
			playerIntent = new Intent("com.syrefen.burung.merpati.dara.audio.action.START",
					null, this, AudioService.class);
			playerIntent.putExtra("com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE", 0);
			this.bindService(playerIntent, this.audioServiceConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is registered only while its field is null. onStop unregisters them and
		// sets the fields back to null, so every onStart/onStop pair registers and removes each
		// receiver once.
		if (this.audioServiceReceiver == null) {
			IntentFilter stateFilter = new IntentFilter(
					"com.syrefen.burung.merpati.dara.broadcast.STATE_CHANGED");
			stateFilter
					.addAction("com.syrefen.burung.merpati.dara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateFilter
					.addAction("com.syrefen.burung.merpati.dara.broadcast.POSITION_CHANGED");
			stateFilter.addAction("com.syrefen.burung.merpati.dara.broadcast.TRACK_CHANGED");
			stateFilter.addAction("com.syrefen.burung.merpati.dara.broadcast.ERROR");
			stateFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				// Registered with AudioService.BROADCAST_PERMISSION, so only senders holding that
				// permission reach this receiver.
				this.registerReceiver(this.audioServiceReceiver, stateFilter, AudioService.BROADCAST_PERMISSION, null);
			}
		}
		if (this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.syrefen.burung.merpati.dara.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.syrefen.burung.merpati.dara.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.syrefen.burung.merpati.dara.Audio270346.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.syrefen.burung.merpati.dara.Audio270346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.syrefen.burung.merpati.dara.Audio270346.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.syrefen.burung.merpati.dara.Audio270346.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.syrefen.burung.merpati.dara.Audio270346.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}
		// The service may not be connected yet. In that case this disables the seek bar, and
		// onServiceConnected calls updateSeekBar again.
		this.updateSeekBar();
	}

	private RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences prefs = this.getSharedPreferences(
				"com.syrefen.burung.merpati.dara.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			// The saved value wins, with OFF as the default name. RepeatMode.valueOf throws
			// IllegalArgumentException on a name that isn't a constant. The playlist, service and
			// OFF fallbacks below run only when no preferences object is returned.
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = null;
		SharedPreferences prefs = this.getSharedPreferences(
				"com.syrefen.burung.merpati.dara.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			// Same pattern as getRepeatMode: the saved PLAYLIST_MODE name, with SEQUENTIAL as the
			// default and the fallback chain used only when preferences are null.
			mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void setTotalTime(String totalTime) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this
					.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(totalTime);
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent(
				"com.syrefen.burung.merpati.dara.Audio270346.PlaylistManager.action.SAVE",
				null, this, Audio270346_PlaylistManager.class);
		intent.putExtra(
				"com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME",
				"Audio270346_playlist.json");
		// The playlist reaches the manager through its static setter, not through the intent. Only
		// the file name goes in an extra, so the setter has to be called before startService.
		Audio270346_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	private boolean isCurrentPlaylistPlaying() {
		// Means the service is holding this screen's playlist, checked with isSamePlaylist. It
		// does not check whether audio is actually playing.
		return this.audioService != null
				&& this.playlist != null
				&& this.playlist.isSamePlaylist(this.audioService
						.getPlaylist());
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only when audio is playing from this screen's playlist. Exactly one of
		// the two buttons is visible after each call.
		boolean showPause = isPlaying && this.isCurrentPlaylistPlaying();
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isCachedFile(String url) {
		// True only when the cache service is connected, the URL is non-empty and a file exists at
		// the path the cache service gives for that URL.
		return this.audioCacheService != null && url != null && url.length() > 0 && new File(this.audioCacheService.getFilePath(url)).exists();
	}

	// Hands the loaded playlist to the service, keeping the service's current track when both lists match.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// An equal service playlist needs no index repair. A service playlist with a
				// different identity means another list is playing, so the method returns without
				// handing anything over.
				if (!servicePlaylist.isEqualTo(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is trusted only if it still points at the service's
					// current item. Otherwise the item is searched for in the new list, first by
					// item and then by URL. For example, if the current track moved from index 3
					// to index 5 in the reloaded list, index 5 is selected.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Carries the service's player state into the new list before the service adopts
				// it. startIndex is reset to 0 each time the service gets a playlist here.
				newPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		}
	}

	private void startSetRingtone(int selectedItem, final int type) {
		// The checks run in order: external storage mounted, playlist present, index valid, track
		// not a live stream, and for type 1 (ringtone) a phone radio present. Each failure shows
		// its own long toast, and only a request that passes every check starts
		// SetRingtoneService.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (this.playlist != null) {
				if (this.playlist.isValidIndex(selectedItem)) {
					item = this.playlist.getItem(selectedItem);
				}
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(
								this,
								this.getString(
										R.string.unable_to_set_live_stream,
										new Object[] { this.getTypeName(type)}),
								1).show();
					} else {
						if (!this.hasPhoneService() && type == 1) {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							// The service gets the item, the playlist's asset folder and the sound
							// type (1 ringtone, 2 notification, 4 alarm, as in getTypeName).
							intent.putExtra(
									"com.syrefen.burung.merpati.dara.SetRingtoneService.AUDIO_ITEM",
									item);
							intent.putExtra(
									"com.syrefen.burung.merpati.dara.SetRingtoneService.AUDIO_FOLDER",
									this.playlist.folder);
							intent.putExtra(
									"com.syrefen.burung.merpati.dara.SetRingtoneService.RINGTONE_TYPE", type);
							this.startService(intent);
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					this.getString(R.string.unable_to_set_no_external_storage,
							new Object[] { this.getTypeName(type) }), Toast.LENGTH_LONG).show();
		}
	}

	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		// The mode is applied to the service and the local playlist, shown on the indicator, then
		// saved with commit. commit writes to disk before it returns, so getRepeatMode reads the
		// new value straight away.
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		this.updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = this.getSharedPreferences(
				"com.syrefen.burung.merpati.dara.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			this.showToast(toastMessage);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is created lazily and reused, so each message updates the same Toast's
			// text.
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView imgView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (imgView != null) {
			// OFF shows the plain repeat icon in the inactive colour. ONE_TRACK shows the
			// repeat-one icon and ALL_TRACKS the plain icon, both in the active colour. Any other
			// value falls back to the OFF look.
			switch (repeatMode) {
			case OFF: {
				imgView.setImageDrawable(this.getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				imgView.setColorFilter(this.inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
			case ONE_TRACK: {
				imgView.setImageDrawable(this.getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				imgView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case ALL_TRACKS: {
				imgView.setImageDrawable(this.getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				imgView.setColorFilter(ThemeUtils.getAttrColor(this,
						R.attr.colorPrimary));
				imgView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			default: {
				imgView.setImageDrawable(this.getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				imgView.setColorFilter(this.inactiveColor,
						PorterDuff.Mode.SRC_IN);
			}
			}
		}
	}

	private String getTypeName(int type) {
		// Maps the sound type to its label: 1 ringtone, 2 notification, 4 alarm. The callers here
		// pass only those values, and any other value throws IllegalArgumentException.
		switch (type) {
		case 1: {
			return this.getString(R.string.ringtone);
		}
		case 2: {
			return this.getString(R.string.notification_sound);
		}
		case 4: {
			return this.getString(R.string.alarm_sound);
		}
		}
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	private void loadPlaylist(long maxAgeMilliSecs) {
		// Asks the manager to load the saved JSON file. The age limit in milliseconds goes in an
		// extra, and the result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		Intent intent = new Intent(
				"com.syrefen.burung.merpati.dara.Audio270346.PlaylistManager.action.LOAD",
				null, this, Audio270346_PlaylistManager.class);
		intent.putExtra(
				"com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME",
				"Audio270346_playlist.json");
		intent.putExtra(
				"com.syrefen.burung.merpati.dara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		this.startService(intent);
	}

	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton imgButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imgButton != null) {
			switch (shuffleMode) {
			case SEQUENTIAL: {
				imgButton
						.setImageDrawable(this.getResources().getDrawable(
								R.drawable.ic_shuffle_black_24dp));
				imgButton.setColorFilter(this.inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
			// SHUFFLE only recolours to the active colour and leaves the current drawable in
			// place. The other cases reset the shuffle icon in the inactive colour.
			case SHUFFLE: {
				imgButton.setColorFilter(this.activeColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
			default: {
				imgButton
						.setImageDrawable(this.getResources().getDrawable(
								R.drawable.ic_shuffle_black_24dp));
				imgButton.setColorFilter(this.inactiveColor,
						PorterDuff.Mode.SRC_IN);
			}
			}
		}
	}

	private void refreshIndicators() {
		// Reads the saved modes, not the playlist's own fields, so the indicators follow the
		// preferences.
		this.updateShuffleIndicator(this.getShuffleMode());
		this.updateRepeatIndicator(this.getRepeatMode());
	}

	private void setPlaylistMode(ShuffleMode shuffleMode, String toastMessage) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			// Switching to shuffle reorders the local list at once. Switching back to sequential
			// only changes the mode field.
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service list is shuffled only when there is no local list or when hasSameOrder
			// reports that the two differ. A service holding the list just shuffled above is not
			// shuffled a second time.
			if (shuffleMode == ShuffleMode.SHUFFLE
					&& (this.playlist == null || !servicePlaylist
							.hasSameOrder(this.playlist))) {
				servicePlaylist.shuffle();
			}
		}
		this.updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = this.getSharedPreferences(
				"com.syrefen.burung.merpati.dara.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			this.showToast(toastMessage);
		}
	}

	private void setCurrentTime(String currentTime) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this
					.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(currentTime);
		}
	}

	private void setTrackTitle(String title) {
		// Also kept in statusText, which is saved under "StatusText" and restored in onCreate.
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this
					.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	private void updateSeekBar() {
		// Looked up again on each call, because onStop clears the field.
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			// The bar is enabled only while the service holds this screen's playlist. Otherwise it
			// is disabled and left as it is.
			if (this.audioService != null && this.isCurrentPlaylistPlaying()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is read from the service only when the cached title view was
					// cleared, for example by playTrackAt or onStop.
					if (this.trackTitleView == null) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}
					int seekPos = this.audioService.getPosition();
					// A position or duration of -1 shows as 0 and "0:00".
					if (seekPos != -1) {
						this.seekBar.setProgress(seekPos);
						this.setCurrentTime(TimeFormatter.format(seekPos));
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}
					int duration = this.audioService.getDuration();
					if (duration != -1) {
						this.setTotalTime(TimeFormatter.format(duration));
					} else {
						this.setTotalTime("0:00");
					}
					// The once-a-second progressUpdater loop starts only while audio is playing.
					// Each run posts itself again until playback stops.
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				this.seekBar
						.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							@Override
							public final void onProgressChanged(SeekBar seekBar,
									int progress, boolean fromUser) {
								// Only drags by the user seek, and only when this screen's
								// playlist is the one playing. Progress set from code, for example
								// by POSITION_CHANGED, never sends a seek back to the service.
								if (fromUser
										&& Audio270346.this.audioService != null) {
									if (Audio270346.this
											.isCurrentPlaylistPlaying()) {
										Audio270346.this.audioService
												.seekTo(progress);
									}
									Audio270346.this.setCurrentTime(TimeFormatter
											.format(progress));
								}
							}

							@Override
							public final void onStartTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public final void onStopTrackingTouch(SeekBar seekBar) {
							}
						});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
			}
		}
	}

	private void resetProgressDisplay() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		this.setCurrentTime("0:00");
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Asks the manager to save an expandable playlist unless it is already saving or
		// expanding. Starting a save during an expansion could save the half-built list.
		if (this.playlistExpandable
				&& !Audio270346_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		// Unbinds whether the bind finished or is still pending. Both flags are then cleared so
		// onStart binds again.
		if (this.serviceBound || this.serviceBindPending) {
			this.unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.serviceBindPending = false;
		}
		if (this.audioServiceReceiver != null) {
			this.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// Clears the cached views so the next update looks them up afresh, and hides the refresh
		// progress.
		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshItem();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (this.audioService != null) {
					// Play hands the local playlist to the service and asks for its current index,
					// or 0 when there is no playlist.
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startIndex = 0;
					Intent playIntent = new Intent(this.audioService.getPlayAction(),
							null, this, this.audioService.getClass());
					playIntent.putExtra("com.syrefen.burung.merpati.dara.extra.TRACK_INDEX",
							(this.playlist != null) ? this.playlist
									.getCurrentIndex() : 0);
					playIntent.putExtra(
							"com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE", 0);
					this.startService(playIntent);
					Audio270346.getEventName();
					this.getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (this.audioService != null) {
					Intent pauseIntent = new Intent(this.audioService.getPauseAction(),
							null, this, this.audioService.getClass());
					this.startService(pauseIntent);
				}
			} else if (viewId == R.id.stop) {
				if (this.audioService != null) {
					Intent stopIntent = new Intent(this.audioService.getStopAction(),
							null, this, this.audioService.getClass());
					this.startService(stopIntent);
				}
			} else if (viewId == R.id.prev) {
				// When the service is playing this screen's playlist, prev and next go to the
				// service. Otherwise they only move the local cursor and redraw the rows, without
				// playing anything.
				if (this.isCurrentPlaylistPlaying()) {
					Intent prevIntent = new Intent(this.audioService.getPrevAction(),
							null, this, this.audioService.getClass());
					this.startService(prevIntent);
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (this.isCurrentPlaylistPlaying()) {
					Intent nextIntent = new Intent(this.audioService.getNextAction(),
							null, this, this.audioService.getClass());
					this.startService(nextIntent);
				} else if (this.playlist != null) {
					this.playlist.advance(PlaylistAdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// The shuffle button toggles from the saved mode and shows a toast naming the new
				// state.
				if (this.getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					this.setPlaylistMode(ShuffleMode.SHUFFLE,
							this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setPlaylistMode(ShuffleMode.SEQUENTIAL,
							this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				RepeatMode repeatMode = this.getRepeatMode();
				// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
				// with a toast at each step.
				switch (repeatMode) {
				case OFF: {
					this.setRepeatMode(RepeatMode.ONE_TRACK,
							this.getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					this.setRepeatMode(RepeatMode.ALL_TRACKS,
							this.getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					this.setRepeatMode(RepeatMode.OFF,
							this.getString(R.string.repeat_is_off));
				}
				}
			}
		}
	}

	@Override
	public void onTrackClick(int selectedItem) {
		// A negative position is ignored.
		if (selectedItem >= 0) {
			this.playTrackAt(selectedItem);
			Audio270346.getEventName();
			this.getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int selectedItem) {
		// The group id of each entry encodes the action and the item id carries the track index.
		// onContextItemSelected decodes the pair. The ringtone entry appears only on devices with
		// a phone radio.
		if (this.playlist != null && this.playlist.isValidIndex(selectedItem)) {
			AudioItem item = this.playlist
					.getItem(selectedItem);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, selectedItem, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneMenuEnabled && this.hasPhoneService()) {
				menu.add(1, selectedItem, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (this.notificationMenuEnabled) {
				menu.add(2, selectedItem, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmMenuEnabled) {
				menu.add(3, selectedItem, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareMenuEnabled) {
				menu.add(4, selectedItem, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		int selectedItem = item.getItemId();
		// An item id of -1 has no track attached, so it goes straight to the base class. Group ids
		// that aren't handled below also fall through to the base class.
		if (selectedItem != -1) {
			switch (item.getGroupId()) {
			// Groups 16 and 17 pause or stop only when the chosen row is the current track of the
			// playlist the service is playing. Auto-play is turned off first.
			case 16: {
				if (this.audioService != null
						&& this.playlist != null
						&& this.playlist.isSamePlaylist(this.audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(selectedItem)) {
					this.audioService.startIndex = 0;
					this.audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(
							this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(pauseIntent);
				}
				break;
			}
			case 17: {
				if (this.audioService != null
						&& this.playlist != null
						&& this.playlist.isSamePlaylist(this.audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(selectedItem)) {
					this.audioService.startIndex = 0;
					this.audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(
							this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(stopIntent);
				}
				break;
			}
			// Group 18 rewinds. The current playing track is sought to 0 and its cached progress
			// reset. Any other track has only its cached progress reset, which needs the cache
			// service. The rows are redrawn only if something changed.
			case 18: {
				if (this.audioService != null && this.playlist != null) {
					boolean updated;
					if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(selectedItem)) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null) {
							this.audioCacheService.setProgress(this.playlist.getUri(selectedItem), 0);
						}
						updated = true;
					} else if (this.audioCacheService != null) {
						this.audioCacheService.setProgress(this.playlist.getUri(selectedItem), 0);
						updated = true;
					} else {
						updated = false;
					}
					if (updated) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 14: {
				this.playTrackAt(selectedItem);
				Audio270346.getEventName();
				this.getActivityTitleForAnalytics();
				break;
			}
			case 15: {
				this.playTrackAt(selectedItem);
				Audio270346.getEventName();
				this.getActivityTitleForAnalytics();
				break;
			}
			// Group 6 stores the track as the pending item and opens progress dialog 3. Its
			// onPrepareDialog then picks the fetch method.
			case 6: {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist
							.getItem(selectedItem);
					if (audioItem != null) {
						audioItem.type.isLive();
						this.pendingTrackInfoItem = audioItem;
						this.showDialog(3);
					}
				}
				break;
			}
			// Groups 11 and 12 download only downloadable tracks that aren't live streams. The
			// bound cache service is called directly when connected, and otherwise an intent goes
			// to AudioCacheService. The last argument and the AUTOPLAY extra are true for 11 and
			// false for 12.
			case 11: {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist
							.getItem(selectedItem);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
						if (this.audioCacheService != null) {
							this.audioCacheService.download(audioItem.url, false, true);
						} else {
							Intent cacheIntent = new Intent(
									"com.syrefen.burung.merpati.dara.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra(
									"com.syrefen.burung.merpati.dara.extra.FROM_URI",
									audioItem.url);
							cacheIntent.putExtra("com.syrefen.burung.merpati.dara.extra.AUTOPLAY",
									true);
							this.startService(cacheIntent);
						}
						Audio270346.getEventName();
						this.getActivityTitleForAnalytics();
					}
				}
				break;
			}
			case 12: {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist
							.getItem(selectedItem);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
						if (this.audioCacheService != null) {
							this.audioCacheService.download(audioItem.url, false, false);
							break;
						}
						Intent cacheIntent = new Intent(
								"com.syrefen.burung.merpati.dara.AudioCache.action.DOWNLOAD", null,
								this.getApplicationContext(),
								AudioCacheService.class);
						cacheIntent.putExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI",
								audioItem.url);
						cacheIntent.putExtra("com.syrefen.burung.merpati.dara.extra.AUTOPLAY",
								false);
						this.startService(cacheIntent);
					}
				}
				break;
			}
			// Group 13 cancels a download and needs the cache service to be connected. Group 19
			// deletes the cached file, through the bound service or an intent otherwise.
			case 13: {
				if (this.playlist != null && this.audioCacheService != null) {
					AudioItem audioItem = this.playlist
							.getItem(selectedItem);
					if (audioItem != null) {
						this.audioCacheService
								.cancelDownload(audioItem.url);
					}
				}
				break;
			}
			case 19: {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist
							.getItem(selectedItem);
					if (audioItem != null) {
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteFile(audioItem.url);
							break;
						}
						Intent cacheIntent = new Intent(
								"com.syrefen.burung.merpati.dara.AudioCache.action.DELETE", null,
								this.getApplicationContext(),
								AudioCacheService.class);
						cacheIntent.putExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI",
								audioItem.url);
						this.startService(cacheIntent);
					}
				}
				break;
			}
			// Groups 1 to 3 start the permission chain. WRITE_SETTINGS is checked first, then
			// storage. Either step may go through a dialog and continue in onActivityResult or
			// onRequestPermissionsResult before startSetRingtone runs.
			case 1: {
				if (this.ringtoneMenuEnabled) {
					if (this.canWriteSettings()) {
						this.handleStoragePermission(1, selectedItem);
					} else {
						this.requestWriteSettingsPermission(1, selectedItem);
					}
				}
				break;
			}
			case 2: {
				if (this.notificationMenuEnabled) {
					if (this.canWriteSettings()) {
						this.handleStoragePermission(2, selectedItem);
					} else {
						this.requestWriteSettingsPermission(2, selectedItem);
					}
				}
				break;
			}
			case 3: {
				if (this.alarmMenuEnabled) {
					if (this.canWriteSettings()) {
						this.handleStoragePermission(3, selectedItem);
					} else {
						this.requestWriteSettingsPermission(3, selectedItem);
					}
				}
				break;
			}
			// Group 4 shares the chosen track rather than the playing one, with the same app-name
			// fallback as the toolbar share action.
			case 4: {
				if (this.shareMenuEnabled) {
					Intent intent = null;
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist
								.getItem(selectedItem);
						if (audioItem != null) {
							String nowPlaying = this.formatNowPlaying(audioItem);
							if (nowPlaying.length() == 0) {
								nowPlaying = this
										.getString(R.string.listening_to,
												new Object[] { AppNameUtils
														.getAppName(this,
																this.defaultColor) });
							}
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT",
									nowPlaying);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
					if (intent != null) {
						this.startActivity(intent);
					}
				}
				break;
			}
			default: {
				handled = super.onContextItemSelected(item);
			}
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2: {
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll offset. OK and cancel both clear
			// showingTrackInfo.
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							Audio270346.this.showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							Audio270346.this.showingTrackInfo = false;
						}
					}).create();
			break;
		}
		case 3: {
			// The progress dialog's cancel stops the running fetch. removeDialog discards it so
			// the next showDialog(3) builds a fresh one and runs onPrepareDialog again.
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage(this.getString(
					R.string.getting_track_info));
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog).setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							if (Audio270346.this.trackInfoTask != null) {
								Audio270346.this.trackInfoTask
										.cancel(true);
								Audio270346.this.trackInfoTask = null;
								Audio270346.this.pendingTrackInfoItem = null;
								Audio270346.this.removeDialog(3);
							}
						}
					});
			break;
		}
		default: {
			dialog = super.onCreateDialog(id);
			break;
		}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Fills the view only while showingTrackInfo is set. An empty title shows the no-title
			// string. For artist, album, year, status and description, the heading, divider and
			// text are shown or hidden together depending on whether the text is non-empty.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView textView = (TextView) this.trackInfoView
						.findViewById(R.id.title_text);
				if (textView != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						textView.setText(this.trackInfoTitle);
					} else {
						textView.setText(this
								.getString(R.string.track_has_no_title));
					}
				}
				TextView descriptionText;
				View heading = this.trackInfoView
						.findViewById(R.id.artist_heading);
				View line = this.trackInfoView
						.findViewById(R.id.artist_line);
				TextView artistText = (TextView) this.trackInfoView
						.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null
						&& this.trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				heading = this.trackInfoView
						.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) this.trackInfoView
						.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null
						&& this.trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				heading = this.trackInfoView
						.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) this.trackInfoView
						.findViewById(R.id.year_text);
				if (this.trackInfoYear != null
						&& this.trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				heading = this.trackInfoView
						.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) this.trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null
						&& this.trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				heading = this.trackInfoView
						.findViewById(R.id.description_heading);
				line = this.trackInfoView
						.findViewById(R.id.description_line);
				descriptionText = (TextView) this.trackInfoView
						.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null
						&& this.trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog lays out its
							// content. Scrolling before layout would stop at 0. The offset is
							// restored only when a description is shown.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0,
											Audio270346.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Picks how to fetch info by source. Live streams go through MetadataFetchTask only when
			// their URL differs from lastBadHtml, and otherwise show empty metadata. Assets read
			// the asset file directly. Everything else is read as stream metadata.
			final AudioItem item = this.pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLive()) {
					if (this.isNewStatus(item.url)) {
						this.pendingTrackInfoItem = item;
						MetadataFetchTask htmlFetchTask = new MetadataFetchTask(new Audio270346_StatusPageListener(this, item));
						this.trackInfoTask = htmlFetchTask;
						htmlFetchTask.execute(new String[] { item.url });
					} else {
						this.showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					this.pendingTrackInfoItem = item;
					Audio270346_TrackInfoCallback trackInfoListener = new Audio270346_TrackInfoCallback(this, item);
					// An asset path is the playlist folder joined with "/" when the folder is
					// non-empty. For example, folder "audio" and file "a.mp3" give "audio/a.mp3".
					// If openFd fails, the fetch state is cleared and a failure Runnable is posted
					// to the handler.
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
						this.trackInfoTask = assetInfoTask;
						try {
							String fileName = item.url;
							String folder = this.playlist != null ? this.playlist.folder : null;
							String fileUri = folder != null && !"".equals(folder)
									? folder + "/" + fileName : fileName;
							assetInfoTask
									.execute(new AssetFileDescriptor[] { this.getAssets()
									.openFd(fileUri) });
						} catch (IOException e) {
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackInfoItem = null;
							if (this.handler != null) {
								this.handler.post(new Audio270346_AssetOpenFailedRunnable(this, item));
							}
						}
					} else {
						StreamMetadataTask streamMetadataTask = new StreamMetadataTask(trackInfoListener);
						this.trackInfoTask = streamMetadataTask;
						streamMetadataTask.execute(new String[] { item.url });
					}
				}
			} else if (this.handler != null) {
				this.handler.post(new Audio270346_NoTrackInfoRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem subItem = menu.findItem(R.id.shuffle_mode);
		if (subItem != null) {
			SubMenu subMenu = subItem.getSubMenu();
			if (subMenu != null) {
				ShuffleMode shuffleMode = this.getShuffleMode();
				// Checks the submenu entry that matches the saved mode. Since every item is looked
				// up by id, an unmatched mode just leaves the menu unchecked.
				MenuItem menuItem = subMenu
						.findItem((shuffleMode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		subItem = menu.findItem(R.id.repeat_mode);
		if (subItem != null) {
			SubMenu subMenu = subItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = this.getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
				case OFF: {
					id = R.id.repeat_mode_off;
					break;
				}
				case ONE_TRACK: {
					id = R.id.repeat_mode_single;
					break;
				}
				case ALL_TRACKS: {
					id = R.id.repeat_mode_all;
				}
				}
				MenuItem menuItem = subMenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	void refreshPlaylistView() {
		if (this.recyclerView != null) {
			// The adapter is created once, with this activity as its listeners, and later calls
			// only swap the playlist into it.
			if (this.recyclerView.getAdapter() == null) {
				this.recyclerView
						.setAdapter(new PlaylistAdapter(this,
								this,
								this,
								this.playlist,
								R.layout.audio_list_row_audio270346));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Returns to the first fully visible row that savePlaylistState recorded, or 0
				// when nothing was saved.
				int previousPos = prefs.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(previousPos);
				}
			}
			if (this.freshStart && this.playlist != null
					&& this.audioService != null) {
				boolean matchesService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				// On a fresh start, track 0 plays if the service is stopped, or if it is paused on
				// a different playlist. A paused session of this same playlist is left alone so it
				// can be resumed.
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !matchesService)) {
					this.playTrackAt(0);
				}
				this.freshStart = false;
			}
		}
	}

	private boolean isNewStatus(String status) {
		// A null status counts as not new, so no fetch starts for it.
		return status != null && !status.equals(this.lastBadHtml);
	}

	private void playTrackAt(int index) {
		if (this.playlist != null) {
			// The cursor moves even when no service is connected. The item comes from the adapter,
			// and nothing is sent unless both the item and the service exist.
			this.playlist.setCurrentIndex(index);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoPlay(false);
			Intent playIntent = new Intent(this.audioService.getPlayAction(), null,
					this, this.audioService.getClass());
			playIntent.putExtra("com.syrefen.burung.merpati.dara.extra.TRACK_INDEX", index);
			this.startService(playIntent);
			// Clearing the cached title view makes updateSeekBar load the new track's title from
			// the service.
			this.trackTitleView = null;
			// If the service isn't bound, the play intent is reused to bind it, and
			// onServiceConnected refreshes the UI. Otherwise the seek bar is refreshed here.
			if (!this.serviceBound) {
				this.serviceBindPending = true;
				this.bindService(playIntent, this.audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				this.updateSeekBar();
			}
		}
	}

	/**
	 * Builds share text from an item. A title is followed by whichever of artist, album and year
	 * exist, in brackets and joined by ", ". For example, title "Song", artist "A" and album "B"
	 * give "Song (A, B)". A remote item gets its URL appended after a space.
	 */
	private String formatNowPlaying(AudioItem item) {
		String nowPlaying;
		if (item != null) {
			nowPlaying = item.title;
			if (nowPlaying != null && nowPlaying.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear) {
					nowPlaying += " (";
					if (haveArtist) {
						nowPlaying += artist;
						if (haveAlbum) {
							nowPlaying = nowPlaying + ", " + album;
						}
						if (haveYear) {
							nowPlaying = nowPlaying + ", " + year;
						}
					} else if (haveAlbum) {
						nowPlaying += album;
						if (haveYear) {
							nowPlaying = nowPlaying + ", " + year;
						}
					} else if (haveYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				if (item.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.url;
				}
			} else {
				// Without a title, the URL alone is used and no bracket part is added. An empty
				// result stays "" and is not wrapped in the "listening to" format.
				String url = item.url;
				if (url != null && url.length() > 0) {
					nowPlaying = item.url;
				} else {
					nowPlaying = "";
				}
			}
		} else {
			nowPlaying = "";
		}
		return nowPlaying.length() == 0 ? "" : this.getString(R.string.listening_to, new Object[] { nowPlaying });
	}

	void expandPlaylist() {
		Intent intent = new Intent(
				"com.syrefen.burung.merpati.dara.Audio270346.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(), Audio270346_PlaylistManager.class);
		// Gives the manager a playlist that carries only the id, modes and class name. The
		// resource array ids go in extras to fill it. The result returns as a PLAYLIST_EXPANDED
		// broadcast, and the refresh progress shows until then.
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.playlistId = "Audio270346/playlist_753552_672437_270346";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.className = this.getClass().getName();
		Audio270346_PlaylistManager
				.setCurrentPlaylist(expander.build());
		intent.putExtra(
				"com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio270346_track_files);
		intent.putExtra(
				"com.syrefen.burung.merpati.dara.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio270346_track_titles);
		intent.putExtra(
				"com.syrefen.burung.merpati.dara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio270346_track_descriptions);
		intent.putExtra(
				"com.syrefen.burung.merpati.dara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio270346_track_types);
		intent.putExtra(
				"com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME",
				"Audio270346_playlist.json");
		intent.putExtra(
				"com.syrefen.burung.merpati.dara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.showRefreshItem();
	}

	private void savePlaylistState() {
		if (this.layoutManager != null) {
			// -1 means no row is fully visible, so 0 is saved instead.
			int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == -1) {
				firstVisibleItem = 0;
			}
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (this.playlist != null) {
						// The player state name and current index are saved with the scroll
						// position only when a playlist exists.
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void showRefreshItem() {
		// Before the menu exists there is no item to expand, so the request is recorded and
		// onCreateOptionsMenu replays it.
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}
	}

	void hideRefreshItem() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.startProgressWhenReady = false;
	}

	@Override
	protected void onToolbarSwatchReady(int actionBarColor, int titleColor) {
		// -1 means no toolbar colour was found. In that case the controls keep their background,
		// while the icons and text are still re-tinted.
		if (actionBarColor != -1) {
			this.toolbarColor = actionBarColor;
			LinearLayout llControl = (LinearLayout) this
					.findViewById(R.id.music_controls);
			if (llControl != null) {
				llControl.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyThemeColors(titleColor);
	}

	private void applyThemeColors(int titleColor) {
		int themedResId;
		// With no title colour (-1), the active colour is the text colour of the toolbar theme,
		// when that theme attribute resolves. The inactive colour starts equal to it, and the
		// theme then derives a separate inactive shade from it.
		if (titleColor == -1) {
			themedResId = ThemeUtils.getAttrResourceId(this,
					R.attr.toolbar_theme);
			if (themedResId != 0) {
				this.activeColor = ThemeUtils.getTextColor(ThemeUtils
						.getThemedContext(this, themedResId));
			}
		} else {
			this.activeColor = titleColor;
		}
		this.inactiveColor = this.activeColor;
		themedResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themedResId != 0) {
			this.inactiveColor = ThemeUtils.getInactiveColor(
					ThemeUtils.getThemedContext(this, themedResId),
					this.activeColor);
		}
		ImageView imgPlay = (ImageView) this.findViewById(R.id.play);
		if (imgPlay != null) {
			imgPlay.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView imgPause = (ImageView) this.findViewById(R.id.pause);
		if (imgPause != null) {
			imgPause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView txtTrackTitle = (TextView) this.findViewById(R.id.track_title);
		if (txtTrackTitle != null) {
			txtTrackTitle.setTextColor(this.activeColor);
		}
		TextView txtTimeCurrent = (TextView) this.findViewById(R.id.time_current);
		if (txtTimeCurrent != null) {
			txtTimeCurrent.setTextColor(this.activeColor);
		}
		ImageView imgPrev = (ImageView) this.findViewById(R.id.prev);
		if (imgPrev != null) {
			imgPrev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView imgNext = (ImageView) this.findViewById(R.id.next);
		if (imgNext != null) {
			imgNext.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start inactive here. The indicator updates recolour them once the
		// modes are known.
		ImageView imgShuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (imgShuffle != null) {
			imgShuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView imgRepeat = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (imgRepeat != null) {
			imgRepeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) this.findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(this.activeColor);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Runs in the background and matches cache entries to the playlist and the service's state.
	 * The activity field must be set before execute, because doInBackground uses it straight away.
	 * The loops check isCancelled, so a cancel in onStop ends them early.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio270346 activity;

		@Override
		protected final Object doInBackground(final Object[] args) {
			boolean changed = false;
			boolean enableDelay = false;
			if (this.activity.playlist != null && this.activity.audioCacheService != null) {
				boolean autoDelete = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (this.activity.audioService != null) {
					enableDelay = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());

					// If the playlist isn't playing, an empty item is used, which matches no track.
					AudioItem currentItem = enableDelay ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					for (int i = 0, n = this.activity.playlist.size(); i < n && !this.isCancelled(); ++i) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.url;
							boolean isCurrent = item.matches(currentItem);
							if (this.activity.audioCacheService.hasItem(fromUri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(fromUri);
								// A saved flag is cleared when CacheSettings.isCacheEnabled() is
								// false or when the cached file is missing.
								if (cacheItem.saved && (!autoDelete || !this.activity.isCachedFile(fromUri))) {
									this.activity.audioCacheService.setSaved(fromUri, false);
									changed = true;
								}
								CacheState cacheStatus = cacheItem.status;
								// A queued entry starts downloading when auto-download is on and
								// the track is downloadable and not live. A PLAYING or STREAMING
								// mark on a track that isn't current is reset to STOPPED.
								if (autoDownload && cacheStatus == CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLive()) {
										this.activity.audioCacheService.download(item.url, false, false);
									}
								} else if ((cacheStatus == CacheState.PLAYING || cacheStatus == CacheState.STREAMING) && (!enableDelay || !isCurrent)) {
									this.activity.audioCacheService.setStatus(fromUri, CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's entry then takes the service's live state:
							// STREAMING or PLAYING while playing, PAUSED while paused.
							if (enableDelay && isCurrent) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.audioCacheService.setStatus(fromUri, CacheState.STREAMING);
										changed = true;
									} else {
										this.activity.audioCacheService.setStatus(fromUri, CacheState.PLAYING);
										changed = true;
									}
								} else if (this.activity.audioService.isPaused()) {
									this.activity.audioCacheService.setStatus(fromUri, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// With no playback service connected, only the saved-flag pass runs.
					for (int i = 0, n = this.activity.playlist.size(); i < n && !this.isCancelled(); ++i) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.url;
							if (this.activity.audioCacheService.hasItem(fromUri)
									&& this.activity.audioCacheService.getItem(fromUri).saved
									&& (!autoDelete || !this.activity.isCachedFile(fromUri))) {
								this.activity.audioCacheService.setSaved(fromUri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				if (this.activity.playlist != null) {
					AudioCacheService cacheService = this.activity.audioCacheService;
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean changed = (Boolean) result;
			// The rows are redrawn only when the task wasn't cancelled and an entry actually
			// changed.
			if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
				final RecyclerView.Adapter a = this.activity.recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.syrefen.burung.merpati.dara.Audio270346.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service
				// against the list being replaced. It is true when the service has no playlist at
				// all.
				boolean playlistIsPlaying = Audio270346.this.audioService != null
						&& (Audio270346.this.audioService
								.getPlaylist() == null || Audio270346.this.audioService
								.getPlaylist().isSamePlaylist(Audio270346.this.playlist));
				RepeatMode repeatMode = Audio270346.this.getRepeatMode();
				ShuffleMode shuffleMode = Audio270346.this.getShuffleMode();
				Playlist playlist = Audio270346_PlaylistManager
						.getCurrentPlaylist();
				if (playlist != null) {
					Audio270346.this.playlist = playlist;
					// The saved modes are put back onto the loaded list, so the shuffle and repeat
					// preferences win over whatever the file held.
					Audio270346.this.playlist.repeatMode = repeatMode;
					Audio270346.this.playlist.shuffleMode = shuffleMode;
					Audio270346.this.syncServicePlaylist(Audio270346.this.playlist);
					Audio270346.this.refreshPlaylistView();
					Audio270346.this.refreshIndicators();
					Audio270346.this.savePlaylist();
					if (playlistIsPlaying) {
						Audio270346.this.audioService
								.setPlaylist(Audio270346.this.playlist);
						Audio270346.this.audioService.startIndex = 0;
					}
					Audio270346.this.updateSeekBar();
					// A paused session of this playlist starts the time blinking again after the
					// reload.
					if (Audio270346.this.audioService != null
							&& Audio270346.this.isCurrentPlaylistPlaying()
							&& Audio270346.this.audioService.getState() == PlayerState.Paused) {
						Audio270346.this.startBlink();
					}
				}
			} else if ("com.syrefen.burung.merpati.dara.Audio270346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved file could be used, so the list is rebuilt from resources.
				Audio270346.this.expandPlaylist();
			} else if ("com.syrefen.burung.merpati.dara.Audio270346.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same sequence as PLAYLIST_LOADED, except that no save is started here, and the
				// refresh progress is hidden whether or not a playlist came back.
				boolean playlistIsPlaying = Audio270346.this.audioService != null
						&& (Audio270346.this.audioService
								.getPlaylist() == null || Audio270346.this.audioService
								.getPlaylist().isSamePlaylist(Audio270346.this.playlist));
				RepeatMode repeatMode = Audio270346.this.getRepeatMode();
				ShuffleMode shuffleMode = Audio270346.this.getShuffleMode();
				Playlist playlist = Audio270346_PlaylistManager
						.getCurrentPlaylist();
				if (playlist != null) {
					Audio270346.this.playlist = playlist;
					Audio270346.this.playlist.repeatMode = repeatMode;
					Audio270346.this.playlist.shuffleMode = shuffleMode;
					Audio270346.this.syncServicePlaylist(Audio270346.this.playlist);
					Audio270346.this.refreshPlaylistView();
					Audio270346.this.refreshIndicators();
					if (playlistIsPlaying) {
						Audio270346.this.audioService
								.setPlaylist(Audio270346.this.playlist);
						Audio270346.this.audioService.startIndex = 0;
					}
				}
				Audio270346.this.hideRefreshItem();
			} else if (!"com.syrefen.burung.merpati.dara.Audio270346.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.syrefen.burung.merpati.dara.Audio270346.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// The status name is parsed with PlaylistStatus.valueOf. Only ERROR_EXPANDING has
				// an effect: it clears the refresh progress.
				String statusName = intent.getStringExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING: {
						Audio270346.this.hideRefreshItem();
						break;
					}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.syrefen.burung.merpati.dara.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
				"com.syrefen.burung.merpati.dara.SetRingtoneService.ERROR"
						.equals(action);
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
			// Every playback broadcast is ignored unless the service is holding this screen's
			// playlist.
			if (Audio270346.this.isCurrentPlaylistPlaying()) {
				if ("com.syrefen.burung.merpati.dara.broadcast.STATE_CHANGED".equals(action)) {
					String stateStr = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.STATE");
					intent.getIntExtra("com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE", 0);
					// The STATE extra is parsed with PlayerState.valueOf, which throws if it isn't
					// a constant name.
					PlayerState state = PlayerState.valueOf(stateStr);
					switch (state) {
					case Stopped: {
						Audio270346.this.resetProgressDisplay();
						Audio270346.this.updatePlayPauseButtons(false);
						Audio270346.this.stopBlink();
						// Stopping blanks the title unless it already shows the no-track text.
						if (Audio270346.this.statusText != null && !Audio270346.this.statusText.equals(Audio270346.this.getString(R.string.no_track))) {
							Audio270346.this.setTrackTitle("");
						}
						break;
					}
					case Preparing: {
						if (Audio270346.this.audioService != null) {
							Audio270346.this.setTrackTitle(Audio270346.this.audioService.getNowPlayingText());
						}
						Audio270346.this.updatePlayPauseButtons(true);
						Audio270346.this.stopBlink();
						if (Audio270346.this.seekBar != null) {
							Audio270346.this.seekBar.setProgress(0);
						}
						Audio270346.this.setCurrentTime("0:00");
						break;
					}
					case Playing: {
						// updateSeekBar reloads the duration and restarts the once-a-second
						// progress loop.
						Audio270346.this.updateSeekBar();
						Audio270346.this.updatePlayPauseButtons(true);
						Audio270346.this.stopBlink();
						break;
					}
					case Paused: {
						Audio270346.this.updatePlayPauseButtons(false);
						Audio270346.this.startBlink();
						break;
					}
					}
					// The rows are redrawn after every state change, so the playlist reflects the
					// new state.
					RecyclerView.Adapter adapter = Audio270346.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.syrefen.burung.merpati.dara.broadcast.POSITION_CHANGED".equals(action)) {
					if (Audio270346.this.seekBar != null) {
						int seekPos = intent.getIntExtra("com.syrefen.burung.merpati.dara.extra.SEEK_POSITION", 0);
						Audio270346.this.seekBar.setProgress(seekPos);
						Audio270346.this.setCurrentTime(TimeFormatter.format(seekPos));
					}
				} else if ("com.syrefen.burung.merpati.dara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no-track placeholder. While the player is stopped,
					// any other text is blanked unless the title already shows the placeholder.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = Audio270346.this.getString(R.string.no_track);
					} else if (Audio270346.this.audioService != null && Audio270346.this.audioService.getState() == PlayerState.Stopped && Audio270346.this.statusText != null && !Audio270346.this.statusText.equals(Audio270346.this.getString(R.string.no_track))) {
						nowPlayingText = "";
					}
					Audio270346.this.setTrackTitle(nowPlayingText);
				} else if (!"com.syrefen.burung.merpati.dara.broadcast.TRACK_CHANGED".equals(action)
						&& "com.syrefen.burung.merpati.dara.broadcast.ERROR".equals(action)) {
					// An error message replaces the track title. A missing message leaves the
					// title as it is.
					String error = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.ERROR_MESSAGE");
					if (error != null) {
						Audio270346.this.setTrackTitle(error);
					}
				}
			}
		}
	}

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name,
				IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The service is taken from the binder's serviceReference. The cache service is then
			// asked to queue the file "Audio270346_cache.dat".
			Audio270346.this.audioCacheService = (AudioCacheService) binder.serviceReference.get();
			Audio270346.this.cacheServiceBound = true;
			Audio270346.this.audioCacheService.queueFile("Audio270346_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio270346.this.cacheServiceBound = false;
			Audio270346.this.cacheLoader = null;
		}
	};

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name,
				IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The UI is refreshed as soon as the service is known, and the time blinks if the
			// service is already paused.
			Audio270346.this.audioService = (AudioService) binder.serviceReference.get();
			Audio270346.this.serviceBound = true;
			Audio270346.this.updateSeekBar();
			if (Audio270346.this.audioService.getState() == PlayerState.Paused) {
				Audio270346.this.startBlink();
			}
			if (Audio270346.this.playlist != null
					&& Audio270346.this.audioService != null) {
				Playlist servicePlaylist = Audio270346.this.audioService
						.getPlaylist();
				// A non-empty service playlist with the same identity replaces the local one, so
				// the screen and the service share one object and the screen shows the service's
				// order and position. A missing or empty service list gets the local one instead.
				// A different non-empty list is left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (Audio270346.this.playlist.isSamePlaylist(servicePlaylist)) {
						Audio270346.this.playlist = servicePlaylist;
						Audio270346.this.audioService.startIndex = 0;
						Audio270346.this.audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) Audio270346.this.recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					Audio270346.this.audioService
							.setPlaylist(Audio270346.this.playlist);
					Audio270346.this.audioService.startIndex = 0;
					Audio270346.this.audioService.setAutoPlay(false);
				}
				// freshStart starts track 0 once per fresh launch, under the same rule as
				// refreshPlaylistView. Whichever of the two first sees both a playlist and a
				// service does it, then clears the flag.
				if (Audio270346.this.freshStart) {
					boolean matchesService = Audio270346.this.playlist.isSamePlaylist(Audio270346.this.audioService.getPlaylist());
					if (Audio270346.this.audioService.isStopped() || (Audio270346.this.audioService.isPaused() && !matchesService)) {
						Audio270346.this.playTrackAt(0);
					}
					Audio270346.this.freshStart = false;
				}
			}
			Audio270346.this.refreshIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio270346.this.serviceBound = false;
		}
	};

	private Runnable progressUpdater;

	public Audio270346() {
		// Built in the constructor, not at the field, so the Runnable can post itself again
		// through this.progressUpdater. It runs every 1000 ms while the service reports playing,
		// and -1 shows as "0:00".
		this.progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if (Audio270346.this.audioService != null && Audio270346.this.seekBar != null) {
					final int position = Audio270346.this.audioService.getPosition();
					if (position != -1) {
						Audio270346.this.seekBar.setProgress(position);
						Audio270346.this.setCurrentTime(TimeFormatter.format(position));
					}
					else {
						Audio270346.this.seekBar.setProgress(position);
						Audio270346.this.setCurrentTime("0:00");
					}
					if (Audio270346.this.audioService.isPlaying()) {
						Audio270346.this.seekBar.postDelayed(Audio270346.this.progressUpdater, 1000L);
					}
				}
			}
		};
	}
}
