/*
 * Shows a playlist of audio tracks in a RecyclerView above a control bar, and sends play, pause,
 * seek and skip requests as intents to the bound AudioService. When the track resources need
 * expanding, the playlist is loaded, expanded and saved through Audio270327_PlaylistManager;
 * otherwise it is built directly from array resources. PlaylistManagerReceiver swaps in each new
 * playlist, and AudioServiceReceiver turns player broadcasts into seek bar, title and button
 * updates. Shuffle and repeat modes are stored in shared preferences and copied into both the
 * activity's playlist and the service's playlist. Track context-menu actions go through permission
 * and settings dialogs, track-info dialogs, sharing or cache requests, and the pending request is
 * held in fields until the answer comes back.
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
import com.syrefen.burung.merpati.dara.Playlist.PlaylistAdvanceReason;
import com.syrefen.burung.merpati.dara.Playlist.PlaylistSource;
import com.syrefen.burung.merpati.dara.Playlist.RepeatMode;
import com.syrefen.burung.merpati.dara.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The adapter calls back into this activity for row clicks and for building each row's context
 * menu; control-bar buttons share the single onClick handler.
 */
public class Audio270327 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextMenuListener {
	/**
	 * Static, so every instance of this activity shares one helper; isParentReachable asks it
	 * about the "material" parent.
	 */
	private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Keys of the saved-instance bundle: onSaveInstanceState writes them and onCreate reads them
	 * back, so renaming one silently loses that value across recreation.
	 */
	private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private final static String LAST_BAD7_HTML = "LastBad7Html";
	private final static String GETTING_TRACK_INFO = "GettingTrackInfo";
	private final static String TRACK_INFO_TITLE = "TrackInfoTitle";
	private final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private final static String TRACK_INFO_YEAR = "TrackInfoYear";
	private final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private final static String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	/**
	 * Refresh-action flags saved with the instance, so a progress indicator that was showing or
	 * requested survives rotation.
	 */
	private final static String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private final static String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private final static String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

	private final static String STATUS_TEXT = "StatusText";

	private static boolean autoPlayEnabled = true;
	/**
	 * True only when onCreate got no saved state; refreshList or onServiceConnected clears it
	 * after the one auto-play decision, so auto-play happens at most once per fresh launch.
	 */
	private boolean firstLaunch;
	/**
	 * Set when a configuration-change instance is retained and cleared again in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The activity's working playlist, or null until it is built or a load or expand broadcast
	 * delivers one; onServiceConnected may replace it with the service's own instance so both
	 * sides share one object.
	 */
	private Playlist playlist;

	/**
	 * Registered in onStart and unregistered and nulled in onStop; the null checks in onStart keep
	 * a receiver from being registered twice.
	 */
	private AudioServiceReceiver serviceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Only non-null when the refresh action is kept in the menu; startProgressWhenReady remembers
	 * a progress request made before the menu existed, and onCreateOptionsMenu applies it.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private String statusText;

	/**
	 * Track-info dialog state: showingTrackInfo is true while the info dialog is up,
	 * pendingTrackInfoItem names the item being fetched, and trackInfoTask is the running fetch
	 * that cancellation or onDestroy stops.
	 */
	boolean showingTrackInfo;
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile so a write from another thread is seen here; isNewHtml compares a live item's url
	 * with it to skip a metadata fetch.
	 */
	volatile String lastBadHtml;
	AudioItem pendingTrackInfoItem;
	/**
	 * Filled by setTrackInfo and shown by onPrepareDialog, where a null or empty value hides that
	 * whole row; all are saved in the instance bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the info dialog, captured in onSaveInstanceState and reapplied by
	 * a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	private View trackInfoView;

	/**
	 * The context-menu choice waiting on a permission dialog or the system settings screen; -1 in
	 * either means nothing is pending, and request codes 1, 2 and 3 stand for ringtone,
	 * notification and alarm.
	 */
	private int pendingItemIndex = -1;
	private int pendingRequestCode = -1;

	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Reused by showToast so a new message replaces the one on screen instead of queuing behind
	 * it.
	 */
	private Toast toast = null;
	/**
	 * Starting colors until applyThemeColors, which onCreate calls, replaces both from the theme
	 * or a palette swatch.
	 */
	private int activeColor = -1 & ~0x20000000;
	private int inactiveColor = -1 & ~0x20000000;
	/**
	 * Light swatch color applied to the control bar background in onToolbarSwatchReady.
	 */
	private int toolbarColor;

	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private AudioService audioService;
	/**
	 * serviceBound becomes true in onServiceConnected; bindRequested becomes true as soon as
	 * bindService is called, so onStart issues only one bind at a time and onStop unbinds if
	 * either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Gate both the context-menu entries and their handlers; all start enabled here.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuShown = true;

	/**
	 * When cacheService is null, the download and delete actions fall back to starting
	 * AudioCacheService with an intent instead of calling it directly.
	 */
	private AudioCacheService cacheService;
	private CacheHandle cacheLoader;
	private CacheStatusTask cacheStatusTask;
	private boolean cacheBound;
	private boolean blinkOn = false;
	/**
	 * Each run flips currentTimeView between visible and invisible, making the time blink; it is
	 * started when the player is paused and stopped, with the view forced visible, when playback
	 * prepares, plays or stops.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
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
	/**
	 * Created with the activity, so runnables posted to it run on the activity's thread; the
	 * track-info code posts its dialog changes here.
	 */
	private final Handler handler = new Handler();
	/**
	 * Reposts itself every 1000 ms only while the service reports isPlaying, so the loop ends by
	 * itself when playback stops and updateSeekBar must start it again; a position of -1 shows
	 * 0:00.
	 */
	private Runnable seekUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.format(seekPos));
					} else {
						seekBar.setProgress(seekPos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000L);
					}
				}
			}
		}
	};
	int themeColor = -1;
	private int displayRotation = -1;

	/**
	 * Links the activity to AudioService and reconciles the two playlists once the binder arrives.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder serviceObj) {
			// The binder is a ServiceBinder whose serviceReference yields the service;
			// audioService must be set before updateSeekBar below, which reads it.
			audioService = (AudioService)((ServiceBinder)serviceObj).serviceReference.get();
			serviceBound = true;

			// Get status of the service, and if the player state is active,
			// update the play/pause button so the user can pause this track.
			updateSeekBar();

			// A player that was already paused makes the time blink right away, as a Paused
			// broadcast would.
			if (audioService.getState() == PlayerState.Paused) {
				if (blinkController != null) {
					blinkController.start();
				}
			}

			// Copy the adapter's playlist to the service if necessary.
			if (playlist != null && audioService != null) {
				// An empty service gets this playlist with auto-play off; if the service already
				// holds the same playlist, the activity adopts the service's instance and hands it
				// to the adapter, so the rows reflect the live current index and state.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// Auto-play on a fresh launch: track 0 starts when the service is stopped, or
				// paused on a different playlist; firstLaunch is then cleared either way.
				if (firstLaunch) {
					// As in refreshList, a paused or running player on this same playlist is left
					// alone.
					if (audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(0);
					}
					firstLaunch = false;
				}
			}

			// Indicators are redrawn here because the modes can now fall back to the service's
			// values.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, the cache service is given the fixed cache file name to queue; on disconnect,
	 * cacheLoader is dropped with the bound flag.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder serviceObj) {
			cacheService = (AudioCacheService)((ServiceBinder)serviceObj).serviceReference.get();
			cacheBound = true;
			cacheService.queueFile("Audio270327_cache.dat");
		}

		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheLoader = null;
		}
	};

	/**
	 * Before Android M (API 23) writing system settings needed no runtime grant, so true is
	 * returned; from M on, Settings.System.canWrite decides.
	 */
	protected boolean canWriteSettings() {
		boolean allowed;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			allowed = true;
		} else {
			allowed = Settings.System.canWrite(this);
		}
		return allowed;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared static helper with the "material" key.
	 */
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio270327_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Yields "audio_event": the lower-cased type name plus a suffix.
	 */
	static private String analyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Steps run in this order: inflate the control stub and wire the buttons, set up the list,
	 * restore saved state, choose how the playlist is obtained, then set up ads, rotation and
	 * theme colors.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio270327_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With -1 (View.NO_ID) the inflated layout keeps its own root id instead of taking a
			// new one.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only when not yet cached; each listener routes to onClick.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageView iv = (ImageButton)findViewById(R.id.prev);
		if (iv != null) {
			iv.setOnClickListener(this);
		}
		iv = (ImageButton)findViewById(R.id.next);
		if (iv != null) {
			iv.setOnClickListener(this);
		}
		iv = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setOnClickListener(this);
		}
		iv = (ImageButton)findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler: several methods call recyclerView.getAdapter()
		// without checking recyclerView for null.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means the theme color has not been resolved yet.
		if (themeColor == -1) {
			themeColor = AppNameUtils.getThemeColor(this);
		}

		Bundle bundle = savedInstanceState;
		boolean gettingInfo = false;
		if (bundle != null) {
			showingTrackInfo = bundle.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = bundle.getString(LAST_BAD7_HTML);
			// A non-null parcelable means a track-info fetch was in flight when the state was
			// saved; gettingInfo then relaxes the playlist age limit below.
			pendingTrackInfoItem = (AudioItem)bundle.getParcelable(GETTING_TRACK_INFO);
			if (pendingTrackInfoItem != null) {
				gettingInfo = true;
			}
			trackInfoTitle = bundle.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = bundle.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = bundle.getString(TRACK_INFO_ARTIST);
			trackInfoYear = bundle.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = bundle.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = bundle.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = bundle.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = bundle.getString(STATUS_TEXT);
			// Puts the saved status text back in the title view so it does not go blank after
			// rotation.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = bundle.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = bundle.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = bundle.getBoolean(PLAYLIST_EXPANDABLE);
		}

		firstLaunch = bundle == null;

		// If the manager is not busy with this playlist, the activity decides here whether to load
		// a saved expanded copy or build the list itself.
		if (!Audio270327_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio270327_track_types, R.array.Audio270327_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Load the saved playlist; while track info is shown or being
				// fetched, any saved copy is accepted.
				long maxAge = 1000 * 60 * 60 * 24; // 1 day
				if (showingTrackInfo || gettingInfo) {
					maxAge = 0;
				}
				// maxAge is 1000*60*60*24 = 86,400,000 ms, the same value onRestart passes as a
				// literal; the int product fits without overflow before it widens to long.
				loadPlaylist(maxAge);
			} else {
				// The playlist does not need to be expanded, so build it here
				// from the track resources.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// Same playlist id string that expandPlaylist uses, so both routes produce
				// playlists with one id.
				builder.playlistId = "Audio270327/playlist_753552_672437_270327";
				Playlist.PlaylistExpander tracksBuilder = builder
					.fromResources(this, R.array.Audio270327_track_files, R.array.Audio270327_track_titles, R.array.Audio270327_track_descriptions, R.array.Audio270327_track_types);
				tracksBuilder.source = PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.className = this.getClass().getName();
				// refreshList then attaches the new playlist to the adapter and may auto-play.
				playlist = tracksBuilder.build();
				refreshList();
			}
		} else {
			// The playlist manager is busy with the playlist. If we're not
			// restoring the activity, check whether the playlist is expandable.
			if (bundle == null) {
				// While the manager is busy, a fresh start works out whether the refresh action is
				// needed; a restored start keeps the bundle values read above.
				playlistExpandable = Playlist
					.isExpandable(this, R.array.Audio270327_track_types, R.array.Audio270327_track_files);
				needRefreshAction = playlistExpandable;
			}
			// refreshMenuItem is still null during onCreate, so this only sets
			// startProgressWhenReady, and onCreateOptionsMenu expands the progress view later.
			if (Audio270327_PlaylistManager.isExpanding(this)) {
				showRefreshIndicator();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.setup(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The display rotation at creation time is recorded in displayRotation.
		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 means no swatch yet, so colors come from the toolbar theme.
		applyThemeColors(-1);
	}

	// Initialize the contents of the Activity's standard options menu.
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu.
		MenuInflater inflater = getMenuInflater();
		// The share action is forced into the toolbar with its icon; the refresh action is kept
		// only for expandable playlists.
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		MenuItem item;
		if (shareMenuShown) {
			item = menu.findItem(R.id.share);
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
		// A progress request that came in before the menu existed is applied now that
		// refreshMenuItem can be found.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshIndicator();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean result = super.onCreateOptionsMenu(inflater, menu, false);
		return result;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu opens, checking the shuffle and repeat radio items from the
		// stored modes so they always match the preferences.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				int checkedId;
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					checkedId = R.id.shuffle_mode_off;
				} else {
					checkedId = R.id.shuffle_mode_on;
				}
				item = sub.findItem(checkedId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				RepeatMode repeatMode = getRepeatMode();
				int checkedId;
				// Unknown repeat values check the Off item.
				switch (repeatMode) {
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
				}
				item = sub.findItem(checkedId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	// Perform action when a menu option is selected.
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items not marked handled fall through to super; the two shuffle cases leave handled
		// false, so those items also reach super.onOptionsItemSelected.
		boolean handled = false;

		// Handle the selected menu option.
		Intent intent;
		switch (item.getItemId()) {
		// Always answers with a "no current track" toast.
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		case R.id.shuffle_mode_on: {
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		}
		case R.id.shuffle_mode_off: {
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		}
		// The repeat choices take effect only when a playlist exists; otherwise super handles the
		// item.
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}
		// The share text comes, in order of preference, from the service's now-playing text plus
		// the remote url, then the list's current item, and finally the app name.
		case R.id.share: {
			String msg = "";
			String desc = null;
			if (audioService != null && audioService.hasTrack()) {
				desc = audioService.getNowPlayingText();
				// An empty result or the no-track placeholder adds no "listening to" text, so the
				// placeholder itself is never shared.
				if (desc != null && desc.length() > 0 && !desc.equals(getString(R.string.no_track))) {
					msg = getString(R.string.listening_to, desc);
				}
				// Only remote items add their url; for example, now-playing "Song A" on a remote
				// item gives the listening_to text for "Song A", then a space, then the url.
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (audioItem.isRemote()) {
						if (msg.length() > 0) {
							msg += " ";
						}
						msg += audioItem.url;
					}
				}
			} else {
				// With no service track, the playlist's current item gives the label; index -1
				// means there is none.
				if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						msg = buildTrackLabel(playlist.getCurrentItem());
					}
				}
			}
			// Fallback when nothing else produced text: share the app name instead.
			if (msg.length() == 0) {
				desc = AppNameUtils.getAppName(this, themeColor);
				msg = getString(R.string.listening_to, desc);
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, msg);
			startActivity(intent);
			handled = true;
			break;
		}
		// Stop is sent as an intent to the service, not as a direct call.
		case R.id.stop: {
			if (audioService != null) {
				Intent intentStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intentStop);
			}
			handled = true;
			break;
		}
		// The list position is saved first because expanding replaces the playlist and refreshList
		// scrolls back to the saved index.
		case R.id.refresh: {
			savePlaylistPosition();
			expandPlaylist();
			String eventName = analyticsEventName();
			String label = getActivityTitleForAnalytics();
			handled = true;
			break;
		}
		default:
			break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	// Perform action when a context menu option is selected.
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the playlist index and the group id carries the action, as
		// onCreateTrackContextMenu builds them; an index of -1 goes straight to super.
		boolean handled;
		int index = item.getItemId();
		if (index != -1) {
			// Handle the selected item.
			switch (item.getGroupId()) {
			// Groups 1 to 3 set the item as ringtone, notification or alarm sound; when system
			// settings aren't writable yet, the write-settings screen comes first and
			// onActivityResult resumes the request.
			case 1: {
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestSetAsSound(1, index);
					} else {
						requestWriteSettings(1, index);
					}
				}
				break;
			}
			case 2: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestSetAsSound(2, index);
					} else {
						requestWriteSettings(2, index);
					}
				}
				break;
			}
			case 3: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestSetAsSound(3, index);
					} else {
						requestWriteSettings(3, index);
					}
				}
				break;
			}
			// Shares a label built for the long-pressed item itself, not for the track that is
			// playing.
			case 4: {
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// Generate a share intent based on the selected
							// item, which is the one that was clicked in the
							// list.
							String msg = buildTrackLabel(audioItem);
							if (msg.length() == 0) {
								msg = getString(R.string.listening_to, AppNameUtils.getAppName(this, themeColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, msg);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			// Only records the item and opens the progress dialog; onPrepareDialog starts the
			// actual fetch.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.type.isLive();
						pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// Only downloadable, non-live items are fetched; group 11 asks for
						// playback when done and group 12 does not, and without a bound cache
						// service the request goes to AudioCacheService as an intent.
						if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
							if (cacheService != null) {
								boolean autoplay = true;
								cacheService.download(audioItem.url, false, autoplay);
							} else {
								Intent intent = new Intent("com.syrefen.burung.merpati.dara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.syrefen.burung.merpati.dara.extra.AUTOPLAY", true);
								startService(intent);
							}
							String eventName = analyticsEventName();
							String label = getActivityTitleForAnalytics();
						}
					}
				}
				break;
			}
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
							if (cacheService != null) {
								boolean autoplay = false;
								cacheService.download(audioItem.url, false, autoplay);
							} else {
								Intent intent = new Intent("com.syrefen.burung.merpati.dara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.syrefen.burung.merpati.dara.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			}
			// Cancelling needs the bound cache service; there is no intent fallback here.
			case 13: {
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.url);
					}
				}
				break;
			}
			// Groups 14 and 15 both restart the item from its beginning through playTrack.
			case 14: {
				playTrack(index);
				String eventName = analyticsEventName();
				String label = getActivityTitleForAnalytics();
				break;
			}
			case 15: {
				playTrack(index);
				String eventName = analyticsEventName();
				String label = getActivityTitleForAnalytics();
				break;
			}
			// Pause (16) and stop (17) act only when the item is the current track of the playlist
			// the service is playing.
			case 16: {
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intentPause = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
						startService(intentPause);
					}
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intentStop = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
						startService(intentStop);
					}
				}
				break;
			}
			// Resets the item's progress to 0: the player seeks to 0 when it is the current track,
			// the cache's stored progress is zeroed, and the rows are redrawn only if something
			// changed.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean done = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);
						}
						done = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(index), 0);
						done = true;
					}
					if (done) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the item's cached file, directly or through a DELETE intent when the cache
			// service is not bound.
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteFile(audioItem.url);
						} else {
							Intent intent = new Intent("com.syrefen.burung.merpati.dara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI", audioItem.url);
							startService(intent);
						}
					}
				}
				break;
			}
			// Unknown groups return super's answer directly and skip the handled = true below.
			default:
				return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Managed dialogs are created once and reused; onPrepareDialog fills them in every time they
	 * are shown.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO: {
			// The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState can
			// reach its rows and scroll view.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// OK and cancel both clear showingTrackInfo, so a recreated activity doesn't
					// restore a dialog the user closed.
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
			break;
		}
		case DIALOG_GET_TRACK_INFO: {
			// Indeterminate spinner shown while the metadata fetch runs.
			ProgressDialog progressDlg = new ProgressDialog(this);
			dialog = progressDlg;
			progressDlg.setMessage(getString(R.string.getting_track_info));
			progressDlg.setIndeterminate(true);
			// Cancelling stops the running task and removes the dialog so the next showDialog
			// builds a fresh one; with no task running, cancel only dismisses it.
			progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_GET_TRACK_INFO);
					}
				}
			});
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO: {
			// Fills the dialog only while showingTrackInfo is set; each field's heading, divider
			// and text are shown or hidden together depending on whether the value is non-empty.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				// Artist, album, year, stream status and description follow the same show-or-hide
				// pattern; only the title row stays, with a "no title" text when empty.
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog has laid out its text;
							// before layout the content height is zero and scrollTo would stay at
							// the top.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;
		}
		// Preparing the progress dialog is what starts the metadata fetch. The task's listener
		// replaces this dialog with DIALOG_TRACK_INFO.
		case DIALOG_GET_TRACK_INFO: {
			// The fetch that runs depends on the item: live streams read a status page, assets are
			// opened from the APK, and other urls are probed as streams.
			if (pendingTrackInfoItem != null) {
				final AudioItem item = pendingTrackInfoItem;
				// A live url equal to lastBadHtml skips the network and shows the dialog with
				// empty metadata straight away.
				if (item.type.isLive()) {
					if (isNewHtml(item.url)) {
						pendingTrackInfoItem = item;
						MetadataFetchTask task = new MetadataFetchTask(new Audio270327_StatusPageListener(this, item));
						trackInfoTask = task;
						String[] params = new String[]{item.url};
						task.execute(params);
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					// Assets are opened from folder/url when the playlist has a non-empty folder;
					// for example, folder "audio" and url "a.mp3" open "audio/a.mp3".
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(new Audio270327_TrackInfoCallback(this, item));
						trackInfoTask = task;
						try {
							String uri = item.url;
							String folder = playlist != null ? playlist.folder : null;
							String filename = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							AssetFileDescriptor fd = getAssets().openFd(filename);
							AssetFileDescriptor[] params = new AssetFileDescriptor[]{fd};
							task.execute(params);
						} catch (IOException e) {
							// On an open failure the pending state is cleared and the failure
							// runnable is posted rather than run inside dialog preparation.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio270327_AssetOpenFailedRunnable(this, item));
							}
						}
					} else {
						// Non-asset, non-live items are read from their url by StreamMetadataTask.
						StreamMetadataTask task = new StreamMetadataTask(new Audio270327_TrackInfoCallback(this, item));
						trackInfoTask = task;
						String[] params = new String[]{item.url};
						task.execute(params);
					}
				}
			} else {
				// Showing this dialog with no pending item, for example after a cancelled fetch,
				// posts the no-info runnable instead.
				if (handler != null) {
					handler.post(new Audio270327_NoTrackInfoRunnable(this));
				}
			}
			break;
		}
		default:

		}
	}

	/**
	 * Ids for showDialog/removeDialog: 2 is the info dialog and 3 the progress dialog that
	 * triggers the fetch.
	 */
	static final private int DIALOG_TRACK_INFO = 2;
	static final private int DIALOG_GET_TRACK_INFO = 3;

	protected void onStart() {
		super.onStart();

		// Player type is re-read every time the activity becomes visible.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binding uses a START intent with player type 0; BIND_AUTO_CREATE creates the service if
		// it isn't running.
		if (!serviceBound && !bindRequested) {
			bindRequested = true; // avoid more than one bind request
			Intent intent = new Intent("com.syrefen.burung.merpati.dara.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Create and register a broadcast receiver to get notifications about
		// the music player state.
		if (serviceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.syrefen.burung.merpati.dara.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.syrefen.burung.merpati.dara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.syrefen.burung.merpati.dara.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.syrefen.burung.merpati.dara.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.syrefen.burung.merpati.dara.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null) {
				// Only broadcasters holding AudioService.BROADCAST_PERMISSION can reach this
				// receiver.
				registerReceiver(serviceReceiver, intentFilter, AudioService.BROADCAST_PERMISSION, null);
			}
		}

		// Create and register a broadcast receiver to get notifications about
		// SetRingtoneService.
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.syrefen.burung.merpati.dara.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.syrefen.burung.merpati.dara.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				// The ringtone and playlist receivers are registered without a permission.
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Create and register a broadcast receiver to get notifications about
		// the playlist.
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.syrefen.burung.merpati.dara.Audio270327.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.syrefen.burung.merpati.dara.Audio270327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.syrefen.burung.merpati.dara.Audio270327.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.syrefen.burung.merpati.dara.Audio270327.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.syrefen.burung.merpati.dara.Audio270327.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// onStop cleared seekBar, so it is looked up and synced with the player again.
		updateSeekBar();
	}

	protected void onStop() {
		super.onStop();

		// An expandable playlist is written out when leaving, unless the manager is already saving
		// it.
		if (playlistExpandable && !Audio270327_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// Stops the cache-status pass; its loop checks isCancelled between items.
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		// Unbind from service
		if (serviceBound || bindRequested) {
			// Unbinds even if only a bind request is outstanding, then resets both flags so
			// onStart binds again.
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Unregister receivers.
		if (serviceReceiver != null) {
			unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dereference items that may waste memory.
		trackTitleView = null;
		// Clearing trackTitleView also makes updateSeekBar set the title from the service again,
		// since it only does so when that field is null.
		seekBar = null;

		// Collapses the progress view; a later expand must show it again.
		hideRefreshIndicator();
	}

	protected void onPause() {
		super.onPause();

		// Save the current list position so we can restore it when we return.
		savePlaylistPosition();

		// Also saves the scroll position and current track through savePlaylistPosition above.
		retainingInstance = false;
	}

	protected void onRestart() {
		super.onRestart();
		// Returning to an expandable playlist: a manager status of EXPANDED expands again, SAVED
		// reloads the file with a one-day age limit, and any other status changes nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio270327_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	protected void onResume() {
		super.onResume();
	}

	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save any active tasks
		if (pendingTrackInfoItem != null) {
			// Written only when a fetch is pending, so onCreate reads null and starts no fetch
			// when there is none.
			outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
		}
		outState.putString(LAST_BAD7_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live view here, because the view is gone by the time
		// onCreate runs again.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				int y = scrollView.getScrollY();
				trackInfoScrollY = y;
				outState.putInt(TRACK_INFO_SCROLL_Y, y);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);

		// Save application state
		outState.putString(STATUS_TEXT, statusText);
	}

	protected void onDestroy() {
		super.onDestroy();

		// A fetch still running is cancelled so its result doesn't arrive after the activity is
		// gone.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;

		// Dropped here, not in onServiceDisconnected, so the reference stays usable for the
		// activity's whole life.
		audioService = null;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code requestWriteSettings uses; if the grant now holds, the stored
		// choice continues into requestSetAsSound, otherwise it is discarded.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					requestSetAsSound(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected void onToolbarSwatchReady(int swatchLight, int swatch) {
		// -1 means no light swatch, so the control bar keeps its background.
		if (swatchLight != -1) {
			toolbarColor = swatchLight;
			LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(swatch);
	}

	private void applyThemeColors(int swatch) {
		// With swatch -1 the active color is the toolbar theme's text color; the inactive color is
		// then derived from it, or equals it when no toolbar theme is found.
		if (swatch == -1) {
			int res = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (res != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, res));
			}
		} else {
			activeColor = swatch;
		}
		inactiveColor = activeColor;
		int res = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (res != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, res), activeColor);
		}

		ImageView iv = (ImageView)findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
		iv = (ImageView)findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start in the inactive color; updateShuffleIndicator and
		// updateRepeatIndicator recolor them to match the mode.
		iv = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
	}

	/**
	 * Negative indices are ignored; any other index restarts that track through playTrack.
	 */
	@Override
	public void onTrackClick(int itemIndex) {
		if (itemIndex >= 0) {
			playTrack(itemIndex);
			String eventName = analyticsEventName();
			String label = getActivityTitleForAnalytics();
		}
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case SET_RINGTONE_PERMISSIONS_REQUEST:
			// Request codes equal the context-menu groups 1, 2 and 3; a grant runs setAsSound with
			// the stored index, and a denial does nothing.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				int ringtoneType = RingtoneManager.TYPE_RINGTONE;
				setAsSound(pendingItemIndex, ringtoneType);
			}
			break;
		case SET_NOTIFICATION_PERMISSIONS_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				int ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
				setAsSound(pendingItemIndex, ringtoneType);
			}
			break;
		case SET_ALARM_PERMISSIONS_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				int ringtoneType = RingtoneManager.TYPE_ALARM;
				setAsSound(pendingItemIndex, ringtoneType);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending choice is cleared after every result, granted or not.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	private void requestSetAsSound(int requestCode, int index) {
		// The choice is stored first because the permission answer arrives later in
		// onRequestPermissionsResult; the request code doubles as the permission request code.
		pendingRequestCode = requestCode;
		pendingItemIndex = index;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(
			this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, a confirm dialog comes first; OK requests the permission,
			// while cancel, back or any other button discards the pending choice.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(
								Audio270327.this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								pendingRequestCode);
							break;
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				};
				showConfirmDialog(message, listener, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
				// No rationale needed: the system permission dialog is shown directly.
				ActivityCompat.requestPermissions(
					this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		} else {
			// Storage permission already granted: the sound is set at once and the pending choice
			// is cleared.
			switch (requestCode) {
			case 1: {
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			}
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	// Ask the user to allow modifying system settings; the answer comes back
	// in onActivityResult.
	private void requestWriteSettings(int requestCode, int index) {
		// The pending choice survives the settings screen in these fields; cancel discards it.
		pendingRequestCode = requestCode;
		pendingItemIndex = index;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingItemIndex = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE: {
					// Opens the system "modify system settings" screen for this package; its
					// return is matched by request code 50 in onActivityResult.
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.syrefen.burung.merpati.dara"));
					startActivityForResult(intent, 50);
					break;
				}
				default:
					pendingRequestCode = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		};
		showConfirmDialog(message, listener, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * Permission request codes; they must match context-menu groups 1 to 3 for
	 * onRequestPermissionsResult to pick the sound type.
	 */
	final static private int SET_RINGTONE_PERMISSIONS_REQUEST = 1;
	final static private int SET_NOTIFICATION_PERMISSIONS_REQUEST = 2;
	final static private int SET_ALARM_PERMISSIONS_REQUEST = 3;

	/**
	 * Maps only the three RingtoneManager types used here; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String typeName;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid index, a non-live item
	 * and, for ringtones only, telephony; a failed check shows a toast instead.
	 */
	private void setAsSound(int index, int type) {
		boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (mounted) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
					} else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
						// SetRingtoneService gets the item, the playlist folder for locating
						// assets, and the sound type.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.syrefen.burung.merpati.dara.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.syrefen.burung.merpati.dara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.syrefen.burung.merpati.dara.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Menu entries encode the action in the group id and the playlist index in the item id, which
	 * onContextItemSelected decodes; the ringtone entry needs telephony as well.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
		if (playlist != null) {
			if (playlist.isValidIndex(itemIndex)) {
				AudioItem item = playlist.getItem(itemIndex);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// Notification, alarm and share entries depend only on their allowed flags.
				if (ringtoneAllowed && hasTelephony()) {
					menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationAllowed) {
					menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a retained instance; onPause clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// Save the playlist position and current track so we can restore them
	// later if the app is restarted.
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			// -1 (no row fully visible) is stored as 0; commit writes synchronously, so the values
			// exist before the process can be killed.
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == -1) {
				pos = 0;
			}
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor e = prefs.edit();
				if (e != null) {
					e.putInt("listIndex", pos);
					if (playlist != null) {
						String name = playlist.playerState.name();
						e.putString("playerState", name);
						int index = playlist.getCurrentIndex();
						e.putInt("currentTrack", index);
					}
					e.commit();
				}
			}
		}
	}

	// Show a confirm dialog.
	private void showConfirmDialog(String message, DialogInterface.OnClickListener l, DialogInterface.OnCancelListener c) {
		// OK and cancel share one listener, which tells them apart by the button argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, l).setNegativeButton(android.R.string.cancel, l).setOnCancelListener(c).create().show();
	}

	/**
	 * True only when the service holds a playlist that isSamePlaylist matches with this one; the
	 * receiver and the controls use it to ignore another playlist's player.
	 */
	protected boolean isPlayingCurrentPlaylist() {
		return audioService != null
			&& playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// Fill the track info fields from the item and the stream metadata.
	private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
		// TrackMetadata.empty() is compared by identity as the "nothing fetched" value; a song
		// title is appended after a blank line, for example item "Radio X" with song "Tune" gives
		// "Radio X", two line breaks, "Tune".
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String separator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// Builds a status block of online/offline (status not 0 is online), current and unique
			// listeners, peak, max and bitrate, one per line.
			trackInfoShoutcast = new StringBuilder()
				.append(metadata.status != 0 ? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline)).append(separator)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
				.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(metadata.peakListeners))).append(separator)
				.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(metadata.maxListeners))).append(separator)
				.append(getString(R.string.metadata_bitrate,
					Integer.valueOf(metadata.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always blanked on this path, so their rows stay hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		// Pending state is cleared at once, so a save taking place now won't restart the fetch.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			// The dialog switch runs through handler: the progress dialog is removed, the fields
			// are filled, scrolling is reset, and the info dialog is shown.
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.url);
				}
			});
		}
	}

	// Give the loaded playlist the current track and player state of the
	// playlist in the service, then hand it to the service.
	private void restorePlaylistState(Playlist newPlaylist) {
		// Called with newPlaylist already stored in playlist, so isEqualTo(playlist) compares the
		// service's list with the new one.
		if (audioService != null && newPlaylist != null) {
			// Nothing happens without a service or a new playlist; if the service holds a
			// different playlist, it keeps it and the early return skips handing this one over.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is trusted only if its item there is still the current
					// item; otherwise the current item is searched for in the new list, first as
					// an item and then by url.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(item.url);
							}
						} else {
							index = -1;
						}
					}
					// For example, if the service is at index 3 but its current item now sits at 5
					// in the new list, index becomes 5; a -1 result leaves the new list's index
					// alone.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the player's state so rows show playing or paused correctly.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	// This class receives broadcasts from the music service.
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Handles player broadcasts, but only while the service is playing this activity's
		 * playlist.
		 */
		public AudioServiceReceiver() {
		}

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.syrefen.burung.merpati.dara.broadcast.STATE_CHANGED".equals(action)) {
					String value = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.STATE");
					intent.getIntExtra("com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE", 0);
					// The STATE extra must name a PlayerState constant; valueOf throws otherwise.
					PlayerState state = PlayerState.valueOf(value);
					switch (state) {
					// Preparing: show the now-playing text, show the pause button, stop blinking
					// and reset the seek position to 0:00.
					case Preparing: {
						// Set a title in the status bar so it isn't blank.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						if (blinkController != null) {
							if (currentTimeView != null) {
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Stopped: {
						resetSeekBar();
						updatePlayPauseButtons(false);

						if (blinkController != null) {
							if (currentTimeView != null) {
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						// On stop the title is blanked unless it already shows the no-track
						// placeholder.
						if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Playing: {
						updateSeekBar();
						updatePlayPauseButtons(true);

						if (blinkController != null) {
							if (currentTimeView != null) {
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);

						if (blinkController != null) {
							blinkController.start();
						}
						break;
					}
					default: {
						break;
					}
					}

					// After any state change all rows are redrawn so each row's play state is
					// current.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.syrefen.burung.merpati.dara.broadcast.POSITION_CHANGED".equals(action)) {
					// The position extra defaults to 0 when missing.
					if (seekBar != null) {
						int position = intent.getIntExtra("com.syrefen.burung.merpati.dara.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.syrefen.burung.merpati.dara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String value = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no-track placeholder; if the player is stopped, any
					// other text is blanked instead of shown.
					if (value == null || value.length() == 0) {
						value = getString(R.string.no_track);
					} else {
						if (audioService != null && audioService.getState() == PlayerState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								value = "";
							}
						}
					}
					setTrackTitle(value);
				} else if ("com.syrefen.burung.merpati.dara.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.syrefen.burung.merpati.dara.broadcast.ERROR".equals(action)) {
					// A null message leaves the title unchanged.
					String msg = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.ERROR_MESSAGE");
					if (msg != null) {
						// Something broke, so show the error in the status bar.
						setTrackTitle(msg);
					}
				}
			}
		}
	}

	/**
	 * Finds the seek bar again if onStop cleared it, then shows position 0 and 0:00.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	// This method has various side effects including setTotalTime, setCurrentTime,
	// and setTrackTitle.
	private void updateSeekBar() {
		// Looked up every time because onStop nulls the field; the bar is enabled only while the
		// service plays this playlist.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is set here only when trackTitleView is null, which onStop and
					// playTrack arrange by clearing it.
					if (trackTitleView == null) {
						String name = audioService.getNowPlayingText();
						setTrackTitle(name);
					}
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int dur = audioService.getDuration();
					if (dur != -1) {
						setTotalTime(TimeFormatter.format(dur));
					} else {
						setTotalTime("0:00");
					}
					// The one-second updater loop starts only while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Dragging seeks the player only while it plays this playlist; the time label
				// follows the drag in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					// Update the current time position when the seek bar
					// changes.
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The text is kept in statusText, which is saved with the instance and checked by the
	 * broadcast handlers.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * The view is looked up once and then reused; a missing view makes this a no-op.
	 */
	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	// this always plays the song from the beginning
	private void playTrack(int itemIndex) {
		// Sets the list's current index, then asks the service to play that index; without a
		// service, or with no adapter item at the index, nothing is sent.
		if (playlist != null) {
			playlist.setCurrentIndex(itemIndex);
		}

		// If necessary, start the playback service.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item;
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(itemIndex);
		} else {
			item = null;
		}
		if (item != null) {
			// The service gets this playlist with auto-play off before the PLAY intent carries the
			// track index.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.syrefen.burung.merpati.dara.extra.TRACK_INDEX", itemIndex);
				startService(intent);

				// They might have clicked on the current track, which would
				// still be current. To refresh the bar, we need to dereference
				// the old widget and let it be recreated on the change.
				trackTitleView = null;

				// If not bound yet, it binds with the same intent so onServiceConnected refreshes
				// the UI; otherwise the seek bar is synced right away.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	// Show a toast message on the activity.
	private void showToast(String message) {
		// Empty or null messages are ignored.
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

	private ShuffleMode getShuffleMode() {
		ShuffleMode result = null;
		// The stored name defaults to SEQUENTIAL, so result is only null without preferences; a
		// stored name that isn't a constant makes valueOf throw.
		SharedPreferences prefs = getSharedPreferences("com.syrefen.burung.merpati.dara.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String name = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			result = ShuffleMode.valueOf(name);
		}
		// The fallback order is the playlist's mode, then the service's mode, then SEQUENTIAL.
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					result = audioService.getShuffleMode();
				} else {
					result = ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return result;
	}

	private void setShuffleMode(ShuffleMode mode, String messageText) {
		// Update the playlist adapter mode, and shuffle the tracks if
		// necessary.
		if (playlist != null) {
			// Switching to SHUFFLE reorders the activity's list; switching to SEQUENTIAL only
			// changes the mode field.
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Update the audio service mode, and shuffle the tracks if necessary.
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				// The service's list is reshuffled only when there is no activity list or
				// hasSameOrder reports a different order from it.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		// Update the shuffle indicator icon.
		updateShuffleIndicator(mode);

		// Update the shuffle mode preference.
		SharedPreferences prefs = getSharedPreferences("com.syrefen.burung.merpati.dara.AudioActivity", MODE_PRIVATE);
		// Persisted synchronously so getShuffleMode returns the new mode at once; the menu passes
		// null text, so only button toggles show a toast.
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (messageText != null && messageText.length() > 0) {
			showToast(messageText);
		}
	}

	private RepeatMode getRepeatMode() {
		RepeatMode result = null;
		SharedPreferences prefs = getSharedPreferences("com.syrefen.burung.merpati.dara.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String name = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			result = RepeatMode.valueOf(name);
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else {
				if (audioService != null) {
					result = audioService.getRepeatMode();
				} else {
					result = RepeatMode.OFF;
				}
			}
		}
		return result;
	}

	private void setRepeatMode(RepeatMode mode, String messageText) {
		// Update the repeat mode in the audio service.
		if (audioService != null) {
			// The mode goes to the service, the playlist, the indicator and the preferences, so
			// all four agree.
			audioService.setRepeatMode(mode);
		}

		// Update the repeat mode in the playlist.
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// Update the repeat indicator icon.
		updateRepeatIndicator(mode);

		// Update the repeat mode preference.
		SharedPreferences prefs = getSharedPreferences("com.syrefen.burung.merpati.dara.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (messageText != null && messageText.length() > 0) {
			showToast(messageText);
		}
	}

	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			// Play hands this playlist to the service and plays its current index, or 0 when there
			// is no playlist.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.syrefen.burung.merpati.dara.extra.TRACK_INDEX", index);
					intent.putExtra("com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE", 0);
					startService(intent);
					String eventName = analyticsEventName();
					String label = getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// Prev/next drive the player only when it plays this playlist; otherwise they just
				// move the list's current index and redraw the rows, with no playback.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(PlaylistAdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// The shuffle button toggles between the two modes with a toast.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(
						ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(
						ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again,
				// each with a toast.
				RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Builds the "listening to" text for sharing; an item with neither title nor url gives ""
	 * rather than a formatted string.
	 */
	private String buildTrackLabel(AudioItem item) {
		String artistTitle = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				artistTitle = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// Details are joined in the order artist, album, year, for example title "Song",
				// artist "Ann", year "1999" give "Song (Ann, 1999)".
				if (haveArtist || haveAlbum || haveYear) {
					artistTitle += " (";
					if (haveArtist) {
						artistTitle += artist;
						if (haveAlbum) {
							artistTitle += ", " + album;
						}
						if (haveYear) {
							artistTitle += ", " + year;
						}
					} else if (haveAlbum) {
						artistTitle += album;
						if (haveYear) {
							artistTitle += ", " + year;
						}
					} else if (haveYear) {
						artistTitle += year;
					}
					artistTitle += ")";
				}
				// Remote items get a space and their url appended.
				if (item.isRemote()) {
					if (artistTitle.length() > 0) {
						artistTitle += " ";
					}
					artistTitle += item.url;
				}
			} else {
				// Without a title, the url alone is used.
				String uri = item.url;
				if (uri != null && uri.length() > 0) {
					artistTitle = item.url;
				}
			}
		}
		String result = artistTitle.length() == 0 ? "" : getString(R.string.listening_to, artistTitle);
		return result;
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Exactly one of play or pause is visible; pause shows only when playing and the service
		// is on this playlist.
		boolean play = false;
		if (isPlaying) {
			if (isPlayingCurrentPlaylist()) {
				play = true;
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (play) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (play) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton iv = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			switch (mode) {
			case SEQUENTIAL:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			// Shuffle on keeps the current drawable and only switches to the active color.
			case SHUFFLE:
				iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null) {
			switch (mode) {
			case OFF:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			// Repeat-all uses the plain repeat icon; the active color filter, set last, is the one
			// in effect.
			case ALL_TRACKS:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.syrefen.burung.merpati.dara.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.syrefen.burung.merpati.dara.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Reports telephony when no TelephonyManager is returned or the phone type isn't NONE; it
	 * gates the ringtone entry and the ringtone action.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean isNewHtml(String uri) {
		// False for a null url or one equal to lastBadHtml, which sends live items to the
		// empty-metadata path.
		boolean result = uri != null && !uri.equals(lastBadHtml);
		return result;
	}

	// True when the cache service has a downloaded file for the uri.
	private boolean hasCachedFile(String uri) {
		// Short-circuits before touching the file system when the service is unbound or the uri is
		// null or empty.
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}

	private void loadPlaylist(long maxAgeMillisecs) {
		// The reply comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
		// PlaylistManagerReceiver handles.
		Intent intent = new Intent("com.syrefen.burung.merpati.dara.Audio270327.PlaylistManager.action.LOAD", null, this, Audio270327_PlaylistManager.class);
		intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", "Audio270327_playlist.json");
		intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.syrefen.burung.merpati.dara.Audio270327.PlaylistManager.action.SAVE", null, this, Audio270327_PlaylistManager.class);
		intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", "Audio270327_playlist.json");
		// The playlist is handed over through the manager's static slot before the SAVE intent is
		// sent, so the service finds it there.
		Audio270327_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Applies the results of the manager's load and expand operations to the activity and the
	 * player.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.syrefen.burung.merpati.dara.Audio270327.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service has no playlist
				// or holds the one being replaced.
				boolean playing = false;
				if (audioService != null) {
					Playlist playingList = audioService.getPlaylist();
					if (playingList == null) {
						playing = true;
					} else {
						if (playingList.isSamePlaylist(playlist)) {
							playing = true;
						}
					}
				}
				// The modes are read from preferences before the swap and written onto the loaded
				// list, whose own modes are overwritten.
				RepeatMode savedRepeatMode = getRepeatMode();
				ShuffleMode currentShuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio270327_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					// The loaded playlist contains no saved state. Put the modes
					// back where they were.
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = currentShuffleMode;

					// Aligns the new list's current track and state with the player before the
					// adapter is refreshed.
					restorePlaylistState(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded copy is saved back as the current file.
					savePlaylist();

					// Re-handed to the service when it had no playlist or the old one, so it plays
					// from the new object.
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Initialize the seekbar.
					updateSeekBar();

					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == PlayerState.Paused) {
							if (blinkController != null) {
								blinkController.start();
							}
						}
					}
				}
			} else if ("com.syrefen.burung.merpati.dara.Audio270327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or rejected saved copy falls back to a fresh expansion.
				expandPlaylist();
			} else if ("com.syrefen.burung.merpati.dara.Audio270327.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same reconciliation as for a loaded list, without saving, since expandPlaylist
				// already asked the manager to save after expanding.
				boolean playing = false;
				if (audioService != null) {
					Playlist playingList = audioService.getPlaylist();
					if (playingList == null) {
						playing = true;
					} else {
						if (playingList.isSamePlaylist(playlist)) {
							playing = true;
						}
					}
				}
				RepeatMode savedRepeatMode = getRepeatMode();
				ShuffleMode currentShuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio270327_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					// The loaded playlist contains no saved state. Put the
					// modes back where they were.
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = currentShuffleMode;

					restorePlaylistState(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The progress view is collapsed even if no playlist came back.
				hideRefreshIndicator();
			} else if ("com.syrefen.burung.merpati.dara.Audio270327.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.syrefen.burung.merpati.dara.Audio270327.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING needs
				// a UI change.
				String value = intent.getStringExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.STATUS");
				if (value != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(value);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshIndicator();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	void expandPlaylist() {
		Intent intent = new Intent("com.syrefen.burung.merpati.dara.Audio270327.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio270327_PlaylistManager.class);
		// The manager is seeded with an empty playlist carrying the id, modes and class name; it
		// fills that playlist from the resource arrays passed below.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.playlistId = "Audio270327/playlist_753552_672437_270327";
		builder.source = PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = this.getClass().getName();
		Audio270327_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILES_RES_ID", R.array.Audio270327_track_files);
		intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio270327_track_titles);
		intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio270327_track_descriptions);
		intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio270327_track_types);
		intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", "Audio270327_playlist.json");
		// Asks the manager to save the result, so the next start can load it instead of expanding
		// again.
		intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Shows progress now, or defers it until the menu exists.
		showRefreshIndicator();
	}

	private void showRefreshIndicator() {
		// Without the menu item yet, the request is stored for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Always clears the deferred request, so a menu built later won't show stale progress.
	 */
	void hideRefreshIndicator() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		public void onReceive(Context context, Intent intent) {
		}
	}

	protected void refreshList() {
		if (recyclerView != null) {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			// The first call creates the adapter with this activity as both click and context-menu
			// listener; later calls only swap its playlist.
			if (adapter == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio270327));
			} else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}

			// Try to restore the saved position so it is retained across
			// activity and process lifecycle events.
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			// Scrolls to the index savePlaylistPosition stored, or 0 when none was saved.
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			// Play the first track the first time the app is launched.
			if (firstLaunch) {
				// firstLaunch is cleared only when both playlist and service exist, so
				// onServiceConnected can still make the auto-play decision later.
				if (playlist != null && audioService != null) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean playing;
					// Stopped plays track 0; paused on another playlist plays track 0; paused on
					// this playlist or currently playing leaves the player alone.
					if (!audioService.isStopped()) {
						if (audioService.isPaused()) {
							if (samePlaylist) {
								playing = false;
							} else {
								playing = true;
							}
						} else {
							playing = false;
						}
					} else {
						playing = true;
					}
					if (playing) {
						playTrack(0);
					}
					firstLaunch = false;
				}
			}
		}
	}

	protected void onUserLeaveHint() {
	}

	/**
	 * Background pass that reconciles each playlist item's cache entry with the cache settings and
	 * the player; it reads the playlist, cache service and player through audio, which must point
	 * at the activity before execute.
	 */
	final class CacheStatusTask extends AsyncTask {
		Audio270327 audio;

		final protected Object doInBackground(Object[] params) {
			boolean changed = false;
			if (audio.playlist != null && audio.cacheService != null) {
				// Settings are read once, before the loop.
				boolean keepSavedFiles = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				Playlist playlist = audio.playlist;
				AudioCacheService cacheService = audio.cacheService;
				if (audio.audioService != null) {
					boolean samePlaylist = playlist.isSamePlaylist(audio.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() stands in as the
					// current item, so no row matches.
					AudioItem currentItem = samePlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();
					// The loop stops early once onStop cancels the task.
					for (int i = 0; i < size && !this.isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							boolean currentFlag = item.matches(currentItem);
							if (cacheService.hasItem(uri)) {
								// Clear the saved flag of items whose files are
								// no longer kept.
								CacheItem cacheItem = cacheService.getItem(uri);
								// The saved flag is cleared when caching is off or the downloaded
								// file is gone.
								if (cacheItem.saved && !(keepSavedFiles && audio.hasCachedFile(uri))) {
									cacheService.setSaved(uri, false);
									changed = true;
								}
								// Queued entries start downloading without auto-play when
								// auto-download is on; stale PLAYING or STREAMING marks on
								// non-current items are reset to STOPPED.
								CacheItem.CacheState state = cacheItem.status;

								// Add files to the download queue if needed.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLive()) {
										cacheService.download(item.url, false, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!samePlaylist || !currentFlag) {
										cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// Update the current playing and paused track.
							if (samePlaylist && currentFlag) {
								// The current item is marked STREAMING or PLAYING while playing,
								// or PAUSED; a stopped player leaves its status unchanged.
								if (audio.audioService.isPlaying()) {
									if (audio.audioService.isStreaming()) {
										cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (audio.audioService.isPaused()) {
									cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Update the saved status of every item in the cache.
					int size = playlist.size();
					// Without a player, only the saved flags are reconciled.
					for (int i = 0; i < size && !this.isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							if (cacheService.hasItem(uri) && cacheService.getItem(uri).saved
								&& !(keepSavedFiles && audio.hasCachedFile(uri))) {
								cacheService.setSaved(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			// The Boolean result tells onPostExecute whether any status changed.
			return new Boolean(changed);
		}

		final protected void onCancelled() {
		}

		final protected void onPostExecute(Object result) {
			Boolean changedFlag = (Boolean)result;
			// The rows are redrawn only when something changed and the task wasn't cancelled.
			if (!isCancelled() && changedFlag.booleanValue() && audio.recyclerView != null) {
				RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
