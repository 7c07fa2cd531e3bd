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
import android.content.res.Resources;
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
 * Plays three listener roles: its own playback buttons call onClick, and the PlaylistAdapter
 * created in refreshList reports row taps to onTrackClick and context-menu requests to
 * onCreateTrackContextMenu. Most state lives in fields shared between lifecycle callbacks, the two
 * service connections and the broadcast receivers, which Android calls on the main thread.
 */
public class Audio270326 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextMenuListener
{
	/**
	 * Reported as the analytics activity type and lowercased by buildEventName, so "Audio" becomes
	 * "audio_event".
	 */
	private static final String ACTIVITY_TYPE = "Audio";

	/**
	 * Key in the activity's own preferences from getPreferences, not in PREFERENCES_FILENAME;
	 * saveListPosition writes the first fully visible row under it and refreshList scrolls back to
	 * that row.
	 */
	private static final String LIST_INDEX = "listIndex";
	/**
	 * Keys for the instance-state bundle: onSaveInstanceState writes each of these and onCreate
	 * reads them back, so the track info dialog contents, the refresh spinner request and the
	 * status text survive recreation. The player state and current track keys below are the
	 * exception and go to preferences in saveListPosition.
	 */
	private static final String KEY_FOR_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_FOR_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_FOR_LAST_BAD_HTML = "LastBad7Html";
	private static final String KEY_FOR_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_FOR_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_FOR_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_FOR_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_FOR_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_FOR_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_FOR_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_FOR_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String KEY_FOR_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_FOR_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_FOR_PLAYER_STATE = "playerState";
	private static final String KEY_FOR_CURRENT_TRACK = "currentTrack";
	private static final String KEY_FOR_STATUS_TEXT = "StatusText";

	/**
	 * Shared preferences file holding the shuffle and repeat modes under PLAYLIST_MODE and
	 * REPEAT_MODE, stored as enum names and parsed back with valueOf.
	 */
	private static final String PREFERENCES_FILENAME = "com.syrefen.burung.merpati.dara.AudioActivity";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	/**
	 * File name given to the playlist manager service with every load, save and expand request, so
	 * all three act on the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio270326_playlist.json";
	/**
	 * Assigned as playlistId both when onCreate builds the playlist from resources and when
	 * expandPlaylist prepares one, so playlists built by either path carry the same id.
	 */
	private static final String PLAYLIST_STORAGE_KEY = "Audio270326/playlist_753552_672437_270326";

	/**
	 * Ids for the managed dialogs: showDialog picks one, onCreateDialog builds it and
	 * onPrepareDialog runs before each showing.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;

	/**
	 * Group ids for the track context menu. onCreateTrackContextMenu puts the action here and the
	 * row position in the item id, and onContextItemSelected switches on the group.
	 */
	private static final int RINGTONE_CONTEXT_MENU = 1;
	private static final int NOTIFICATION_CONTEXT_MENU = 2;
	private static final int ALARM_CONTEXT_MENU = 3;
	private static final int SHARE_CONTEXT_MENU = 4;
	private static final int TRACK_INFO_CONTEXT_MENU = 6;
	private static final int CACHE_CONTEXT_MENU = 11;
	private static final int CACHE_ONLY_CONTEXT_MENU = 12;
	private static final int CANCEL_CACHE_CONTEXT_MENU = 13;
	private static final int PLAY_TRACK_CONTEXT_MENU = 14;
	private static final int PLAY_TRACK_ONCE_CONTEXT_MENU = 15;
	private static final int PAUSE_AFTER_CONTEXT_MENU = 16;
	private static final int STOP_AFTER_CONTEXT_MENU = 17;
	private static final int CLEAR_PROGRESS_CONTEXT_MENU = 18;
	private static final int DELETE_CACHE_CONTEXT_MENU = 19;

	/**
	 * The three sound request codes serve twice: as the requestCode passed to requestPermissions
	 * and as the selector that ensureStorageThenSet and onRequestPermissionsResult map to a
	 * RingtoneManager type. The write-settings code goes with startActivityForResult and is
	 * checked in onActivityResult.
	 */
	private static final int PHONE_RINGTONE_PERMISSIONS_REQUEST = 1;
	private static final int NOTIFICATION_SOUND_PERMISSIONS_REQUEST = 2;
	private static final int ALARM_SOUND_PERMISSIONS_REQUEST = 3;
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

	private static boolean defaultEnabled = true;

	/**
	 * Static, so one helper serves every instance of the activity; isParentReachable asks it
	 * whether the parent can be reached under the "material" key.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * -1 means not fetched yet; onCreate fills it once from AppNameUtils, and it is later passed
	 * to getAppName when building fallback share text.
	 */
	int themeColor = -1;

	private int swatchColor;

	private String statusText;

	/**
	 * The list this screen shows. It may be a different object from the service's playlist;
	 * isSamePlaylist decides whether the controls drive the service or only move this list's
	 * current index.
	 */
	private Playlist playlist;

	/**
	 * Non-null only between onStart and onStop; the null checks in onStart keep a receiver from
	 * being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioService audioService;
	private CacheHandle pendingConnection;
	/**
	 * Set by cacheConnection. While it is null, the cache context actions fall back to sending
	 * intents to AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService cacheService;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheStatusTask cacheTask;
	private boolean cacheBound;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Inflated in onCreateDialog for the track info dialog; onPrepareDialog fills its fields and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Contents of the track info dialog, kept as fields and saved in the bundle so the dialog can
	 * be refilled after the activity is recreated. A null or empty value hides that section of the
	 * dialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched; set while the progress dialog is up. It is saved as a
	 * parcelable, and onCreate treats its presence as a fetch in progress when choosing the
	 * playlist load age.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared in isNewHtml: a live item whose URL equals this value gets empty metadata instead
	 * of a new status-page fetch. Being volatile, a write made on another thread becomes visible
	 * to the main thread.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the playlist goes through Audio270326_PlaylistManager for load, expand and save
	 * instead of being built directly from resources; it decides whether onStop saves, whether
	 * onRestart reloads and whether the refresh item appears.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when onCreate receives no saved state; refreshList and onServiceConnected both check it
	 * before autoplaying the first track.
	 */
	private boolean freshStart;
	/**
	 * Set when the activity hands over a retained instance and cleared again in onPause.
	 */
	private boolean configRetained;

	/**
	 * Remember which sound action and which row wait for a permission while the system dialog or
	 * settings screen is up; -1 in either means nothing is pending. Each grant, denial or cancel
	 * path resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh menu item, or null before the menu exists or when the item was removed;
	 * startRefreshSpinner then only records the request in startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Records a spinner request made before the menu existed; onCreateOptionsMenu starts the
	 * spinner once the refresh item is found.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	/**
	 * Views are looked up lazily on first use. onStop nulls seekBar and titleView so they are
	 * found again, and a null titleView also makes updateSeekBar re-send the now-playing text.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * One Toast reused by showToast, so quick repeated mode changes replace the message instead of
	 * queueing several toasts.
	 */
	private Toast toast = null;

	/**
	 * Both start at the same placeholder until applyTheme derives them from the toolbar theme;
	 * play controls use activeColor and idle shuffle and repeat indicators use inactiveColor.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * serviceBound is true only while connected. bindingStarted is true from the bindService call
	 * until onStop, so onStart does not bind again while a connection is pending; onStop unbinds
	 * when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindingStarted = false;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Phase of the pause blink; flipped on every tick of blinkTimer.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created in a field initializer, so it posts to the thread that constructs the activity, the
	 * main thread; the track info paths use it to run dialog work as a separate step.
	 */
	private final Handler handler = new Handler();

	/**
	 * Rotation of the default display, recorded in onCreate.
	 */
	private int displayRotation = -1;

	protected RecyclerView recyclerView;

    private ServiceConnection playerConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Unwraps the service instance from the binder's serviceReference; from here on the
			// activity calls it directly as well as sending it intents.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();

			serviceBound = true;

			// Now that the service is known, this enables the seek bar if the service holds this
			// playlist.
			updateSeekBar();

			// If the service was already paused when the activity attached, the time display
			// starts blinking at once instead of waiting for a state broadcast.
			if (audioService.getState() == AudioService.PlayerState.Paused)
			{
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
			}

            // Reconciles the two playlists. An empty service gets this playlist with autoplay off,
            // so binding alone starts nothing; a service already holding the same playlist keeps
            // its instance, and this activity and its adapter adopt it so both share one current
            // index and player state.
            if ((playlist != null) && (audioService != null))
            {
                Playlist svcPlaylist = audioService.getPlaylist();
                if ((svcPlaylist == null) || (svcPlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(svcPlaylist))
                {
                    playlist = svcPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(svcPlaylist);
					}
                }

                // freshStart is true only when there was no saved state. The first track then
                // autoplays once under the same rule as refreshList, and clearing the flag stops
                // refreshList from starting it again.
                if (freshStart)
                {
                    boolean sameAsCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameAsCurrentPlaylist))
                    {
                        playTrackAt(0);
                    }
                    freshStart = false;
                }
            }

            // Done last because getSavedShuffleMode and getSavedRepeatMode can fall back to the
            // service's modes, which are reachable only now.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
		}

		public void onServiceDisconnected(ComponentName name)
		{
			// bindingStarted is left set, so onStop still unbinds this connection.
			serviceBound = false;
		}
	};

    private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();

			cacheBound = true;

			// Asks the cache service to queue this file as soon as the connection is up.
			cacheService.queueFile("Audio270326_cache.dat");
		}

		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// The handle is dropped together with the connection.
			pendingConnection = null;
		}
	};

	// Toggles the current time display while playback is paused
	private BlinkController blinkTimer = new BlinkController(new Runnable()
	{
		// Shows the view when blinkVisible is set and hides it otherwise, then flips the flag, so
		// successive ticks alternate between visible and invisible.
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and elapsed time once, then reposts itself after 1000 ms only while
	 * the service reports playing; once playback pauses or stops the chain ends, and updateSeekBar
	 * starts it again. A position of -1 from the service is shown as "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentTime = audioService.getPosition();
					if (currentTime != -1)
					{
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormatter.format(currentTime));
					}
					else
					{
						seekBar.setProgress(currentTime);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Lowercases the type and appends a suffix, giving "audio_event".
	 */
	private static String buildEventName()
	{
		return ACTIVITY_TYPE.toLowerCase() + "_event";
	}

	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio270326_activity_title);
	}

	protected String getActivityTypeForAnalytics()
	{
		return ACTIVITY_TYPE;
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Delegates to the shared static helper with the "material" key.
	 */
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this, "material");
	}

	/**
	 * Read from the activity_000_classes string array resource.
	 */
	public String[] getParentClassNamesArray()
	{
		Resources r = getResources();
		return r.getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Supplies the audio_main layout for this screen.
	 */
	protected void setContentView()
    {
		setContentView(R.layout.audio_main);
	}

	public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio270326_activity_title);

        // Fills the music_controls stub with its layout. An inflated id of -1 is View.NO_ID, so
        // the inflated root keeps the id set in the music_controls layout. If inflation yields
        // nothing, the stub is hidden.
        ViewStub controlsInclude = (ViewStub)findViewById(R.id.music_controls);
        if (controlsInclude != null)
        {
            controlsInclude.setLayoutResource(R.layout.music_controls);
            controlsInclude.setInflatedId(-1);

            View controlsView = controlsInclude.inflate();
            if (controlsView == null)
            {
                controlsInclude.setVisibility(View.GONE);
            }
        }

        // Each control is null-checked, so a controls layout without one of these buttons still
        // works; play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility later.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton;

        prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton;

        nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton;

        shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton;

        repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Row changes do not change the RecyclerView's own size, which lets it skip a full
		// re-layout when the adapter is notified.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1)
		{
			themeColor = AppNameUtils.getThemeColor(this);
		}

		boolean isGettingTrackInfo = false;

		// The flags are restored before the playlist decision below because showingTrackInfo and
		// the pending item choose the load age, and needRefreshAction and startProgressWhenReady
		// shape the menu built later.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(KEY_FOR_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(KEY_FOR_LAST_BAD_HTML);
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable(KEY_FOR_GETTING_TRACK_INFO);
			if (pendingTrackInfoItem != null)
			{
				isGettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(KEY_FOR_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_FOR_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_FOR_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_FOR_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_FOR_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_FOR_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_FOR_TRACK_INFO_SCROLL_Y, 0);

			// Pushed to the title view straight away so the previous text reappears after
			// recreation before any service broadcast arrives.
			statusText = savedInstanceState.getString(KEY_FOR_STATUS_TEXT);
			if (statusText != null)
			{
				setStatusText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(KEY_FOR_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(KEY_FOR_NEED_REFRESH_ACTION);

			playlistExpandable = savedInstanceState.getBoolean(KEY_FOR_PLAYLIST_IS_EXPANDABLE);
		}

		freshStart = (savedInstanceState == null);

        // Only one load or expand runs at a time. If the manager is idle, an expandable playlist
        // is loaded with a maximum age of 86400000 ms, that is 24 hours, or 0 when the track info
        // dialog was showing or being fetched; the result arrives later through
        // PlaylistManagerReceiver.
        if (!Audio270326_PlaylistManager.isLoadingOrExpanding(this))
        {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio270326_track_types, R.array.Audio270326_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				long intervalMillisecs = (!showingTrackInfo && !isGettingTrackInfo) ? 86400000L : 0L;
				startPlaylistLoad(intervalMillisecs);
			}
			else
			{
				// A non-expandable playlist is built here from the four parallel resource arrays
				// with the saved shuffle and repeat modes. refreshList attaches it to the list at
				// once; audioService is still null in onCreate because binding starts in onStart,
				// so the autoplay waits for onServiceConnected.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.playlistId = PLAYLIST_STORAGE_KEY;
				Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Audio270326_track_files, R.array.Audio270326_track_titles, R.array.Audio270326_track_descriptions, R.array.Audio270326_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getSavedShuffleMode();
				trackBuilder.repeatMode = getSavedRepeatMode();
				trackBuilder.className = getClass().getName();
				playlist = trackBuilder.build();

				refreshList();
 			}
        }
		else
		{
			// The manager is already busy, for example after a rotation, so no new request is made
			// and the result still comes by broadcast once onStart registers the receiver. Without
			// saved state the expandable flag is recomputed so the refresh item matches it, and
			// only a running expansion restarts the spinner.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio270326_track_types, R.array.Audio270326_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio270326_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
        }

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.setup(this, adLayout);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 tells applyTheme to take the text color from the toolbar theme, since no body text
		// color is known yet.
		applyTheme(-1);
    }

	/**
	 * The share item is either forced into the action bar with the share icon or removed. The
	 * refresh item stays only when needRefreshAction is set; its reference is kept for the
	 * spinner, and a spinner requested before the menu existed starts now.
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

    /**
     * Checks the radio entries from the saved preferences, so the menu agrees with the indicator
     * buttons. Any shuffle mode other than SEQUENTIAL checks "on", and any repeat mode other than
     * ALL_TRACKS or ONE_TRACK checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
	{
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
		{
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
			{
                int id = R.id.shuffle_mode_on;
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
                    id = R.id.shuffle_mode_off;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null)
				{
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
		{
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
			{
                int id;
                switch (getSavedRepeatMode())
				{
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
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

	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.stop:
			{
                // Sends the service's stop action as an intent; before the service is connected
                // nothing happens.
                if (audioService != null)
				{
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
				handled = true;
				break;
			}

			case R.id.goto_current_track:
            {
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;
            }

			case R.id.share:
			{
				// Share text prefers the service's now-playing text, skipped when it is empty or
				// equals the no_track string, followed by a space and the item's URL for remote
				// items. With no service track it falls back to describeTrack on this playlist's
				// current item, and with nothing at all to "listening_to" with the app name.
				String shareInfo = "";
				if ((audioService != null) && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
					{
						shareInfo = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && (audioItem.isRemote()))
					{
						if (shareInfo.length() > 0)
						{
							shareInfo += " ";
						}
						shareInfo += audioItem.url;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					shareInfo = describeTrack(playlist.getCurrentItem());
				}

				if (shareInfo.length() == 0)
				{
					String appName = AppNameUtils.getAppName(this, themeColor);
					shareInfo = getString(R.string.listening_to, appName);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareInfo);
				startActivity(intent);

				handled = true;
				break;
			}

			case R.id.refresh:
			{
				// The scroll position is saved first, so refreshList scrolls back to it once the
				// expanded playlist arrives.
				saveListPosition();
				expandPlaylist();
				handled = true;

				buildEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// Repeat items act only when a playlist exists; otherwise handled stays false and the
			// base class receives the item.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
		}

		return (handled || super.onOptionsItemSelected(item));
	}

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor)
    {
        // -1 means no swatch color, so the controls keep their background and only the text colors
        // are reapplied.
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(this.swatchColor);
            }
        }
        applyTheme(bodyTextColor);
    }

	/**
	 * activeColor comes from the toolbar theme text color when bodyTextColor is -1, or from
	 * bodyTextColor itself; inactiveColor is derived from it through ThemeUtils, or equals it when
	 * the theme attribute is missing. Shuffle and repeat are tinted inactive here, and the
	 * indicator update methods retint them active when their mode is on.
	 */
	private void applyTheme(int bodyTextColor)
	{
		if (bodyTextColor == -1)
		{
			int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (resId != 0)
			{
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
			}
		}
		else
		{
			activeColor = bodyTextColor;
		}

		inactiveColor = activeColor;
		int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (resId != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), activeColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
		{
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
	}

	protected void onUserLeaveHint()
	{
	}

	/**
	 * Saves only what the dialogs, menu and title need; the playlist itself is restored by the
	 * load or rebuild in onCreate.
	 */
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable(KEY_FOR_GETTING_TRACK_INFO, pendingTrackInfoItem);
		}

		outState.putString(KEY_FOR_LAST_BAD_HTML, lastBadHtml);

		outState.putBoolean(KEY_FOR_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the dialog is showing;
		// otherwise no scroll value is written.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(KEY_FOR_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(KEY_FOR_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_FOR_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_FOR_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_FOR_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_FOR_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_FOR_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(KEY_FOR_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		outState.putBoolean(KEY_FOR_NEED_REFRESH_ACTION, needRefreshAction);

		outState.putBoolean(KEY_FOR_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(KEY_FOR_STATUS_TEXT, statusText);
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being retained, then returns the base class value unchanged.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case TRACK_INFO_DIALOG:
			{
				// The inflated view is kept in trackInfoView because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialogInterface, int which)
					{
						// Both OK and cancel clear the flag, so a closed dialog is not saved as
						// showing.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			}

			case GETTING_TRACK_INFO_DIALOG:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling the progress dialog stops the fetch, forgets the item and
						// removes the dialog, so the next showDialog builds a fresh one. With no
						// task running, the dialog is only cancelled.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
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

	/**
	 * Android calls this before every showing, so the work here repeats each time a dialog
	 * appears, not only when it is built.
	 */
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG)
		{
			// Fills the five sections of the track info view. The title always shows, with
			// track_has_no_title as fallback; artist, album, year, the trackInfoShoutcast block
			// and the description each show heading, divider line and text only when non-empty and
			// are set GONE otherwise, so an empty artist hides all three artist views.
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						{
							titleText.setText(trackInfoTitle);
						}
						else
						{
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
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
						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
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
						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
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
						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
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
						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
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
							// The saved scroll is restored in a posted runnable, so it runs after
							// the view has laid out the new description text.
							final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null)
							{
								scroll.post(new Runnable()
								{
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
		}
		else if (id == GETTING_TRACK_INFO_DIALOG)
		{
			// Each showing of the progress dialog starts its own fetch for pendingTrackInfoItem,
			// and the task later reports back to this activity through the listener it was given.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null)
			{
				// For live items the status page at the item URL is fetched, unless that URL
				// equals lastBadHtml, in which case the dialog gets empty metadata at once.
				if (item.type.isLive())
				{
					if (isNewHtml(item.url))
					{
						pendingTrackInfoItem = item;
						Audio270326_StatusPageListener trackInfoCallback = new Audio270326_StatusPageListener(this, item);
						MetadataFetchTask htmlTask = new MetadataFetchTask(trackInfoCallback);
						trackInfoTask = htmlTask;
						htmlTask.execute(new String[] { item.url });
					}
					else
					{
						showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else
				{
					pendingTrackInfoItem = item;
					Audio270326_TrackInfoCallback trackInfoListener = new Audio270326_TrackInfoCallback(this, item);
					// Asset tracks are read through an AssetFileDescriptor, with the playlist
					// folder prefixed when set, so folder "music" and URL "a.mp3" open
					// "music/a.mp3". Other tracks go to StreamMetadataTask with their URL.
					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
						trackInfoTask = assetTask;
						try
						{
							String url = item.url;
							String folder = playlist != null ? playlist.folder : null;
							String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + url : url;
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						}
						catch (IOException e)
						{
							// An asset that cannot be opened clears the pending fetch and posts
							// the failure notice to the handler, so it runs after onPrepareDialog
							// returns.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Audio270326_AssetOpenFailedRunnable(this, item));
							}
						}
					}
					else
					{
						StreamMetadataTask streamTask = new StreamMetadataTask(trackInfoListener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { item.url });
					}
				}
			}
			else
			{
				// No pending item means nothing to fetch; a notice is posted to the handler
				// instead.
				if (handler != null)
				{
					handler.post(new Audio270326_NoTrackInfoRunnable(this));
				}
			}
		}
	}

	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled;

		// onCreateTrackContextMenu stores the track position as the item id and the action as the group
		// id. An item id of -1 therefore goes to the base class.
		int position = item.getItemId();
		if (position != -1)
		{
			switch (item.getGroupId())
			{
				// The three sound actions share one chain: on API 23 and later the app must first
				// be allowed to write system settings, so a missing grant leads to the settings
				// screen, and the storage permission step follows in ensureStorageThenSet. Each
				// action also checks its own enabled flag.
				case RINGTONE_CONTEXT_MENU:
					if (ringtoneMenuEnabled)
					{
						if (canWriteSettings())
						{
							ensureStorageThenSet(PHONE_RINGTONE_PERMISSIONS_REQUEST, position);
						}
						else
						{
							requestWriteSettingsPermission(PHONE_RINGTONE_PERMISSIONS_REQUEST, position);
						}
					}
					break;

				case NOTIFICATION_CONTEXT_MENU:
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							ensureStorageThenSet(NOTIFICATION_SOUND_PERMISSIONS_REQUEST, position);
						}
						else
						{
							requestWriteSettingsPermission(NOTIFICATION_SOUND_PERMISSIONS_REQUEST, position);
						}
					}
					break;

				case ALARM_CONTEXT_MENU:
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							ensureStorageThenSet(ALARM_SOUND_PERMISSIONS_REQUEST, position);
						}
						else
						{
							requestWriteSettingsPermission(ALARM_SOUND_PERMISSIONS_REQUEST, position);
						}
					}
					break;

				case SHARE_CONTEXT_MENU:
				{
					// Builds share text for the chosen row with describeTrack, falling back to
					// "listening_to" with the app name; a missing item or playlist only shows a
					// toast.
					if (shareMenuEnabled)
					{
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								String shareInfo = describeTrack(audioItem);

								if (shareInfo.length() == 0)
								{
									String appName = AppNameUtils.getAppName(this, themeColor);
									shareInfo = getString(R.string.listening_to, appName);
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareInfo);
							}
							else
							{
								Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
								toast.show();
							}
						}
						else
						{
							Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
							toast.show();
						}
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				}

				case TRACK_INFO_CONTEXT_MENU:
				{
					// Only records the item and shows the progress dialog; the fetch itself is
					// started by onPrepareDialog.
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null)
						{
							trackItem.type.isLive();
							pendingTrackInfoItem = trackItem;
							showDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
					break;
				}

				case CACHE_CONTEXT_MENU:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						// Only downloadable, non-live items are cached. A bound cache service
						// downloads directly; otherwise an intent to AudioCacheService carries the
						// URL and the AUTOPLAY flag, true here and false for the cache-only
						// action.
						if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive())
						{
							if (cacheService != null)
							{
								cacheService.download(audioItem.url, false, true);
							}
							else
							{
								Intent intent = new Intent("com.syrefen.burung.merpati.dara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.syrefen.burung.merpati.dara.extra.AUTOPLAY", true);
								startService(intent);
							}

							buildEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				}

				case CACHE_ONLY_CONTEXT_MENU:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive())
						{
							if (cacheService != null)
							{
								cacheService.download(audioItem.url, false, false);
								// Leaves the switch with handled set, skipping the intent
								// fallback.
								break;
							}
							Intent intent = new Intent("com.syrefen.burung.merpati.dara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.syrefen.burung.merpati.dara.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
					break;
				}

				case CANCEL_CACHE_CONTEXT_MENU:
				{
					// Cancelling needs the bound cache service; with none connected nothing is
					// done.
					if ((playlist != null) && (cacheService != null))
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.url);
						}
					}
					break;
				}

				case PLAY_TRACK_CONTEXT_MENU:
				{
					playTrackAt(position);
					buildEventName();
					getActivityTitleForAnalytics();
					break;
				}

				case PLAY_TRACK_ONCE_CONTEXT_MENU:
				{
					playTrackAt(position);
					buildEventName();
					getActivityTitleForAnalytics();
					break;
				}

				case PAUSE_AFTER_CONTEXT_MENU:
					// Acts only when the chosen row is the service's current track in this same
					// playlist; autoplay is switched off first, then the pause or stop action is
					// sent.
					if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case STOP_AFTER_CONTEXT_MENU:
					if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case CLEAR_PROGRESS_CONTEXT_MENU:
					// For the service's current track the player seeks to 0 and the cache progress
					// is reset; for any other row only the cache progress is reset, which needs
					// the bound cache service. The list is redrawn only when something changed.
					if ((audioService != null) && (playlist != null))
					{
						boolean update;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(position), 0);
							}
							update = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(position), 0);
							update = true;
						}
						else
						{
							update = false;
						}
						if (update)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case DELETE_CACHE_CONTEXT_MENU:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							// Deletion goes through the bound cache service when there is one,
							// otherwise through an intent with the DELETE action.
							if (cacheService != null)
							{
								cacheService.deleteFile(audioItem.url);
								break;
							}
							Intent intent = new Intent("com.syrefen.burung.merpati.dara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI", audioItem.url);
							startService(intent);
						}
					}
					break;
				}

				default:
					// Unknown groups return the base class result directly; every listed group
					// counts as handled even when its checks let nothing happen.
					return super.onContextItemSelected(item);
			}
			handled = true;
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	protected void onStart()
	{
		super.onStart();

		// Read on every start so a changed player preference is picked up.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds at most once per start. BIND_AUTO_CREATE creates the service if it is not running,
		// and the START action with PLAYER_TYPE 0 travels with the bind intent.
		if (!serviceBound && !bindingStarted)
		{
            bindingStarted = true;

            Intent intent = new Intent("com.syrefen.burung.merpati.dara.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.syrefen.burung.merpati.dara.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.syrefen.burung.merpati.dara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.syrefen.burung.merpati.dara.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.syrefen.burung.merpati.dara.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.syrefen.burung.merpati.dara.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                // Only broadcasts from senders holding AudioService.BROADCAST_PERMISSION reach
                // this receiver.
                registerReceiver(audioServiceReceiver, intentFilter, AudioService.BROADCAST_PERMISSION, null);
            }
        }

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.syrefen.burung.merpati.dara.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.syrefen.burung.merpati.dara.SetRingtoneService.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.syrefen.burung.merpati.dara.Audio270326.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.syrefen.burung.merpati.dara.Audio270326.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.syrefen.burung.merpati.dara.Audio270326.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.syrefen.burung.merpati.dara.Audio270326.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.syrefen.burung.merpati.dara.Audio270326.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

		// audioService is usually still null here because binding completes asynchronously, so the
		// bar stays disabled until onServiceConnected calls this again.
		updateSeekBar();
	}

    protected void onStop()
	{
		super.onStop();

        // Saves an expandable playlist on every stop, unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio270326_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds both an established and a still-pending connection, and clears both flags so the
        // next onStart binds again.
        if (serviceBound || bindingStarted)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindingStarted = false;
        }

        // Receivers are unregistered and set to null so onStart registers fresh ones; while
        // stopped, service and playlist broadcasts are not received.
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

		// Nulled so they are looked up again after a restart; clearing titleView also makes the
		// next updateSeekBar re-send the now-playing text.
		titleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	protected void onPause()
	{
		super.onPause();

		// The scroll position, player state and current index are written on every pause, so they
		// stay current even if the process ends afterwards.
		saveListPosition();

		configRetained = false;
	}

	protected void onResume()
	{
		super.onResume();
	}

	protected void onRestart()
	{
		super.onRestart();

        // Only expandable playlists refresh here. An EXPANDED status expands again and a SAVED
        // status reloads with the 24-hour maximum age; any other status does nothing.
        if (playlistExpandable)
        {
			AdManager.refresh();

            PlaylistStatus status = Audio270326_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
    			long intervalMillisecs = 86400000L;
	    		startPlaylistLoad(intervalMillisecs);
            }
        }
	}

	protected void onDestroy()
	{
		super.onDestroy();

		// The binding was already released in onStop; here the pending fetch is cancelled and the
		// service reference dropped.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;
	}

	public void onBackPressed()
	{
		super.onBackPressed();
	}

	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();

			if (viewId == R.id.play)
			{
				// Play hands the service this playlist and starts it at the playlist's current
				// index, or 0 without a playlist, then records the analytics event.
				if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.syrefen.burung.merpati.dara.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE", 0);

                    startService(intent);

					buildEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
			}
			else if (viewId == R.id.stop)
			{
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
			}
			else if (viewId == R.id.prev)
			{
                // If the service holds this playlist, prev and next are forwarded to it; otherwise
                // only this list's current index moves and the rows are redrawn, without starting
                // playback.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
			}
			else if (viewId == R.id.next)
			{
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
			}
			else if (viewId == R.id.indicator_shuffle)
			{
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as
                // on.
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
			}
			else if (viewId == R.id.indicator_repeat)
			{
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
                Playlist.RepeatMode mode = getSavedRepeatMode();
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
			}
		}
	}

	@Override
	public void onTrackClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position >= 0)
		{
			playTrackAt(position);

			buildEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
        // Builds entries only for a valid row. Each entry puts its action in the group id and the
        // row position in the item id, for example SHARE_CONTEXT_MENU with item id 4 for the fifth
        // row; the ringtone entry also needs a phone-capable device.
        if ((playlist != null) && (playlist.isValidIndex(position)))
		{
            AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_CONTEXT_MENU, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled)
			{
				if (hasTelephony())
				{
					menu.add(RINGTONE_CONTEXT_MENU, position, 0, R.string.audio_context_menu_ringtone);
				}
			}

			if (notificationMenuEnabled)
			{
				menu.add(NOTIFICATION_CONTEXT_MENU, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled)
			{
				menu.add(ALARM_CONTEXT_MENU, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled)
			{
				menu.add(SHARE_CONTEXT_MENU, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case PHONE_RINGTONE_PERMISSIONS_REQUEST:
			{
				// A grant runs setAsSound for the remembered row; a denial, or an empty result
				// array from an interrupted request, does nothing.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case NOTIFICATION_SOUND_PERMISSIONS_REQUEST:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case ALARM_SOUND_PERMISSIONS_REQUEST:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Pending state is cleared after every result, including codes handled by the base class.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The grant is checked with canWriteSettings rather than resultCode; when allowed, the
        // remembered action continues with the storage step, and otherwise the pending state is
        // dropped.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                {
                    ensureStorageThenSet(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Compares the service's playlist with this one through isSamePlaylist; it does not look at
     * whether anything is actually playing.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

	/**
	 * Below API 23 there is no separate grant to check, so the answer is true.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		if (Build.VERSION.SDK_INT >= 23)
		{
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Defaults to true when no TelephonyManager is available and returns false only for
	 * PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony()
	{
		boolean result = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			int phoneType = tm.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
			{
				result = false;
			}
		}
		return result;
	}

	private void ensureStorageThenSet(int requestCode, int trackIndex)
	{
		// Stored before any asynchronous step, so the rationale dialog and
		// onRequestPermissionsResult can finish the action later.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The request uses the remembered code, so
								// onRequestPermissionsResult maps it back to the same sound type;
								// every other button clears the pending state.
								ActivityCompat.requestPermissions(Audio270326.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;

							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			// With storage already granted the action runs at once, the request code choosing the
			// RingtoneManager type, and the pending state is cleared.
			switch (requestCode)
			{
				case PHONE_RINGTONE_PERMISSIONS_REQUEST:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case NOTIFICATION_SOUND_PERMISSIONS_REQUEST:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case ALARM_SOUND_PERMISSIONS_REQUEST:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
		}
	}

	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		// After the user agrees, the system write-settings screen opens on this package's entry,
		// and the result returns to onActivityResult under WRITE_SETTINGS_PERMISSION_REQUEST. The
		// negative button, any other button and cancel all clear the pending state.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.syrefen.burung.merpati.dara"));
						startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by its which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
				.create().show();
    }

    /**
     * For example, title "Song", artist "Ann" and album "Live" give "Song (Ann, Live)", followed
     * by a space and the URL when the item has one, and a non-empty whole is wrapped in
     * listening_to. An item with no title uses only its URL.
     */
    private String describeTrack(AudioItem audioItem)
    {
        String shareInfo = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0))
            {
                shareInfo = title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear)
                {
                    shareInfo = title + " (";
                    if (hasArtist)
                    {
                        shareInfo += artist;
                        if (hasAlbum)
                        {
                            shareInfo += ", " + album;
                        }
                        if (hasYear)
                        {
                            shareInfo += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        shareInfo += album;
                        if (hasYear)
                        {
                            shareInfo += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        shareInfo += year;
                    }
                    shareInfo += ")";
                }
                if (audioItem.isRemote())
                {
                    if (shareInfo.length() > 0)
                    {
                        shareInfo += " ";
                    }
                    shareInfo += audioItem.url;
                }
            }
            else
            {
                String url = audioItem.url;
                if ((url != null) && (url.length() > 0))
                {
                    shareInfo = audioItem.url;
                }
            }
        }
        // A null item, or one with neither title nor URL, ends here as an empty string, and
        // callers then substitute the app name.
        if (shareInfo.length() > 0)
        {
            shareInfo = getString(R.string.listening_to, shareInfo);
        }

        return shareInfo;
    }

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid row, not a live stream,
	 * then a phone-capable device for the ringtone type only. A passing item goes to
	 * SetRingtoneService with its playlist folder and the RingtoneManager type; each failure shows
	 * its own toast.
	 */
	private void setAsSound(final int trackIndex, final int which)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (audioItem != null)
				{
					if (audioItem.type.isLive())
					{
						Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(which)), Toast.LENGTH_LONG);
						toast.show();
					}
					else
					{
						// Only the ringtone type needs telephony; a notification or alarm sound
						// can still be set on a device without a phone.
						if ((hasTelephony()) || (which != RingtoneManager.TYPE_RINGTONE))
                        {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.syrefen.burung.merpati.dara.SetRingtoneService.AUDIO_ITEM", audioItem);
                            ringtoneIntent.putExtra("com.syrefen.burung.merpati.dara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.syrefen.burung.merpati.dara.SetRingtoneService.RINGTONE_TYPE", which);
                            startService(ringtoneIntent);
                        }
						else
						{
                            Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                            toast.show();
                        }
					}
				}
				else
				{
					Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else
			{
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else
		{
			Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(which)), Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Names only the three RingtoneManager types this class uses; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int rt)
	{
		switch (rt)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);

			default:
				throw new IllegalArgumentException("Invalid type: " + rt);
		}
	}

	private void playTrackAt(int i)
	{
        // The current index moves even without a service, so the list reflects the choice.
        if (playlist != null)
        {
            playlist.setCurrentIndex(i);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is read from the adapter, so playback starts only when an adapter is attached,
        // it has an item at i and the service reference exists; the play intent carries i as
        // TRACK_INDEX with autoplay off.
        AudioItem audioItem = (adapter != null) ? (AudioItem)adapter.getItem(i) : null;
		if ((audioItem != null) && (audioService != null))
		{
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.syrefen.burung.merpati.dara.extra.TRACK_INDEX", i);
            startService(intent);

			// Cleared so the next updateSeekBar re-sends the now-playing text for the new track.
			titleView = null;

            // When the connection has dropped while the reference remains, the play intent is also
            // used to bind again, and bindingStarted keeps onStart from binding a second time.
            if (!serviceBound)
            {
                bindingStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
		}
	}

	private void savePlaylist()
	{
		// The playlist itself is handed over through the static setLoadedPlaylist; the intent
		// carries only the file name.
		Intent serviceIntent = new Intent("com.syrefen.burung.merpati.dara.Audio270326.PlaylistManager.action.SAVE", null, this, Audio270326_PlaylistManager.class);
		serviceIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio270326_PlaylistManager.setLoadedPlaylist(playlist);
		startService(serviceIntent);
	}

	private void showToast(String message)
	{
		// Null or empty messages are ignored.
		if ((message != null) && (message.length() > 0))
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

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        // With preferences available, the stored name, or SEQUENTIAL by default, is parsed with
        // valueOf, which never returns null; the playlist, service and SEQUENTIAL fallbacks apply
        // only when getSharedPreferences yields null.
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // Turning shuffle on reshuffles this playlist; turning it off only changes the mode field
        // and reorders nothing here.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (svcPlaylist != null)
        {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's playlist is reshuffled unless hasSameOrder reports the same order
                // as this playlist; with no local playlist it is always reshuffled.
                if ((playlist == null) || !svcPlaylist.hasSameOrder(playlist))
                {
                    svcPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // commit writes synchronously, so the mode is stored before the toast appears.
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            // Shuffle on only retints the current icon active; off also resets the icon and tints
            // it inactive.
            switch (shuffleMode)
            {
                case SHUFFLE:
                    int colorId = activeColor;
                    shuffleView.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorId = inactiveColor;
                    shuffleView.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

	private Playlist.RepeatMode getSavedRepeatMode()
    {
        // Same lookup as getSavedShuffleMode, defaulting to OFF.
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // The service is told first so its running playlist uses the new mode, then this playlist,
        // the indicator and the stored preference follow.
        if (audioService != null)
		{
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
		{
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null)
		{
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
			{
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
		{
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
		{
            // Each mode sets its own icon; ONE_TRACK and ALL_TRACKS end tinted activeColor and OFF
            // inactiveColor. In ALL_TRACKS the colorPrimary filter is replaced by the later SRC_IN
            // call, so the final tint is activeColor.
            switch (repeatMode)
            {
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    int colorId = activeColor;
                    repeatView.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorId = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatView.setColorFilter(colorId);
                    colorId = activeColor;
                    repeatView.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
                    break;

				case OFF:
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorId = inactiveColor;
                    repeatView.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

	void refreshList()
	{
		if (recyclerView != null)
		{
			// The adapter is created on the first call and later only given the new playlist.
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio270326));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				// Scrolls to the row saved by saveListPosition, or row 0 when none was stored.
				int listIndex = prefs.getInt(LIST_INDEX, 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// Autoplays track 0 only when the service is stopped, or paused on a different
			// playlist; a service paused on this playlist is left for the user to resume. The flag
			// is cleared either way, so the check runs once per fresh start.
			if (freshStart && (playlist != null) && (audioService != null))
			{
				boolean sameAsCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !sameAsCurrentPlaylist))
				{
					playTrackAt(0);
				}
				freshStart = false;
			}
		}
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// NO_POSITION, returned when no row is fully visible, as with an empty list, is stored
			// as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(LIST_INDEX, listIndex);
					if (playlist != null)
					{
						editor.putString(KEY_FOR_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(KEY_FOR_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

    private void startPlaylistLoad(long maxAgeMillisecs)
    {
        // Results come back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts, which
        // PlaylistManagerReceiver handles.
        Intent serviceIntent = new Intent("com.syrefen.burung.merpati.dara.Audio270326.PlaylistManager.action.LOAD", null, this, Audio270326_PlaylistManager.class);
        serviceIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(serviceIntent);
    }

	void expandPlaylist()
	{
		// A playlist carrying the id, source, modes and class name is handed to the manager
		// through the static setter, while the intent names the four resource arrays and asks for
		// a save afterwards. The spinner stops when PlaylistManagerReceiver gets PLAYLIST_EXPANDED
		// or an ERROR_EXPANDING status.
		Intent serviceIntent = new Intent("com.syrefen.burung.merpati.dara.Audio270326.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio270326_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.playlistId = PLAYLIST_STORAGE_KEY;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.className = getClass().getName();

		Audio270326_PlaylistManager.setLoadedPlaylist(builder.build());

		serviceIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILES_RES_ID", R.array.Audio270326_track_files);
		serviceIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio270326_track_titles);
		serviceIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio270326_track_descriptions);
		serviceIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio270326_track_types);
		serviceIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		serviceIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(serviceIntent);

		startRefreshSpinner();
	}

	private void startRefreshSpinner()
	{
		// Before the menu exists the request is only recorded, and onCreateOptionsMenu starts the
		// spinner later.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared in every case, so a stopped spinner is not restarted when the menu is rebuilt.
		startProgressWhenReady = false;
	}

	// Brings the service playlist in line with a newly loaded playlist
	private void syncServicePlaylist(Playlist loadedPlaylist)
	{
		if ((audioService != null) && (loadedPlaylist != null))
		{
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null)
			{
				Playlist.prepare();
				// When the service holds a playlist equal to this one, only the player state is
				// copied. Otherwise the loaded list must be the same playlist as the service's, or
				// the method returns and leaves the service untouched.
				if (!svcPlaylist.isEqualTo((Object)playlist))
				{
					if (!svcPlaylist.isSamePlaylist(loadedPlaylist))
					{
						return;
					}
					// The service's index is kept when its item still matches the service's
					// current item. Otherwise the current item is searched in the loaded list,
					// first as an item and then by URL, so a track that moved from row 3 to row 5
					// is found at 5. An index not valid in the loaded list leaves its current
					// index as it was.
					int currentIndex = svcPlaylist.getCurrentIndex();
					if ((currentIndex == -1) || !AudioItem.areSame(svcPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							currentIndex = loadedPlaylist.indexOf(audioItem);
							if (currentIndex == -1)
							{
								currentIndex = loadedPlaylist.indexOfUrl(audioItem.url);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(currentIndex))
					{
						loadedPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The loaded list takes the service's player state and is then handed to the
				// service; with no service playlist it is handed over as it is.
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void stopBlinking()
	{
		// Stops blinking and forces the time visible, whichever phase the blink was in.
		if ((blinkTimer != null) && (currentTimeView != null))
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause shows only while the service is playing this same playlist and play shows
		// otherwise; exactly one of the two buttons is visible.
		boolean showPause = playing && isPlayingCurrentPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

    private void updateSeekBar()
    {
        // Looked up on every call because onStop clears the field. The bar is enabled only while
        // the service holds this playlist.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && (isPlayingCurrentPlaylist()))
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // The bar's maximum is the track duration, so progress and user seeks are in
                    // the units of getPosition and seekTo. A position or duration of -1 is shown
                    // as "0:00".
                    seekBar.setMax(audioService.getDuration());
                    // The now-playing text is sent only when titleView is null: never looked up,
                    // or cleared by onStop or playTrackAt.
                    if (titleView == null)
					{
                   		setStatusText(audioService.getNowPlayingText());
					}

                    int currentTime = audioService.getPosition();
                    if (currentTime != -1)
                    {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormatter.format(currentTime));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1)
                    {
                        setTotalTime(TimeFormatter.format(totalTime));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    // Starts the once-a-second progress updates while playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call. A user drag seeks the service only while
                // it still holds this playlist; the time label follows the drag in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }

                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingCurrentPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

				// Reached only inside the branch that already found audioService non-null.
				updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

	private boolean isNewHtml(String html)
	{
		// A null URL counts as not new, so a live item without a URL gets empty metadata.
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * True while the track info dialog is open; saved in the bundle and cleared by the dialog's
	 * buttons. onPrepareDialog fills the view only while it is set.
	 */
	boolean showingTrackInfo;

	private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		// Metadata counts only when non-null and not the TrackMetadata.empty() instance, compared
		// by reference. The title then gets two line breaks and the song title appended when one
		// exists, and the trackInfoShoutcast block has five lines: online or offline from a
		// non-zero status, current and unique listeners, peak, maximum and bitrate.
		if ((metadata != null) && (metadata != TrackMetadata.empty()))
		{
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0)
			{
				trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = new StringBuilder()
					.append((metadata.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always blanked here, so those dialog sections stay hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		// Clears the fetch state at once, then posts the dialog swap to the handler.
		// showingTrackInfo is set before showDialog because onPrepareDialog fills the view only
		// when it is true, and the scroll is reset so new details start at the top.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * Reacts to service broadcasts only while the service holds this same playlist; broadcasts
	 * while it holds any other playlist leave the screen unchanged.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
            if (isPlayingCurrentPlaylist())
            {
                if ("com.syrefen.burung.merpati.dara.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.STATE");
                    intent.getIntExtra("com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE", 0);

                    // Preparing shows the new title and the pause button and resets the time;
                    // Stopped resets the bar and clears the title unless it already shows
                    // no_track; Playing restarts progress updates through updateSeekBar; Paused
                    // starts the blink. The rows are redrawn after every state change.
                    switch (AudioService.PlayerState.valueOf(stateName))
                    {
                        case Preparing:
                        {
                            if (audioService != null)
                            {
                                setStatusText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        }

                        case Stopped:
                            // The bar may have been nulled in onStop, so it is looked up again
                            // before resetting.
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            {
                                setStatusText("");
                            }
                            break;

                        case Playing:
                        {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        }

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                            break;

                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.syrefen.burung.merpati.dara.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // The new position comes in the SEEK_POSITION extra, 0 when absent.
                        int seekPos = intent.getIntExtra("com.syrefen.burung.merpati.dara.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    }
                }
                else if ("com.syrefen.burung.merpati.dara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String title = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.NOW_PLAYING_TEXT");
                    // An empty title shows the no_track string. While the service is stopped, a
                    // non-empty title is replaced by an empty one unless the current status text
                    // is null or already no_track.
                    if ((title == null) || (title.length() == 0))
                    {
                        title = getString(R.string.no_track);
                    }
					else if (audioService != null)
					{
						if (audioService.getState() == AudioService.PlayerState.Stopped)
						{
							if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
							{
								title = "";
							}
						}
					}
                    setStatusText(title);
                }
                else if ("com.syrefen.burung.merpati.dara.broadcast.ERROR".equals(action))
                {
                    // Error messages replace the title text; a missing message is ignored.
                    String error = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.ERROR_MESSAGE");
                    if (error != null)
                    {
                        setStatusText(error);
                    }
                }
            }
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.syrefen.burung.merpati.dara.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.syrefen.burung.merpati.dara.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	private void setCurrentTime(String text)
	{
		// Looked up once and kept; unlike seekBar, it is not cleared in onStop.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
		if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

	private void setStatusText(String text)
	{
		// Stored even when the view is missing, so onSaveInstanceState can keep it and the Stopped
		// handling can compare against it.
		statusText = text;

		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

    /**
     * Reconciles cache records with the playlist off the main thread, reading the activity's
     * fields through activity. With a service, each row is checked for a missing saved file,
     * queued auto-downloads and stale play states, and the service's current item gets its live
     * state; without one only the saved-file check runs. The result says whether anything changed,
     * and onPostExecute redraws the list only then.
     */
    final class CacheStatusTask extends AsyncTask
    {
        Audio270326 activity;

        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;

            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                boolean keepCachedFiles = CacheSettings.isCacheEnabled();
                boolean autoCacheQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // Outside the current playlist the item from AudioItem.empty() is what rows
                    // are compared against; isCurrentItem is acted on only together with
                    // isCurrentPlaylist.
                    if (isCurrentPlaylist)
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        currentItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                        {
                            continue;
                        }

                        final String url = audioItem.url;

                        boolean isCurrentItem = audioItem.matches(currentItem);

                        if (activity.cacheService.hasItem(url))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.saved)
                            {
                                // With file caching off, fileExists stays false, so every saved
                                // record is marked unsaved; with it on, only records whose file no
                                // longer exists are.
                                boolean fileExists = false;
                                if (keepCachedFiles)
                                {
                                    if ((activity.cacheService != null) && (url != null) && (url.length() > 0))
                                    {
                                        File f = new File(activity.cacheService.getFilePath(url));
                                        fileExists = f.exists();
                                    }
                                }
                                if (!fileExists)
                                {
                                    activity.cacheService.setSaved(url, false);
                                    changed = true;
                                }
                            }
                            CacheItem.CacheState state = cacheItem.status;
                            // Queued records are downloaded only when auto-download is on and the
                            // item is downloadable and not live; records in PLAYING or STREAMING
                            // that are not the service's current item are reset to STOPPED.
                            if ((autoCacheQueued) && (state == CacheItem.CacheState.QUEUED))
                            {
                                if ((audioItem.isDownloadable()) && (!audioItem.type.isLive()))
                                {
                                    activity.cacheService.download(url, false, false);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                            {
                                if (!isCurrentPlaylist || !isCurrentItem)
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The service's current item gets STREAMING or PLAYING while playing,
                        // depending on isStreaming, or PAUSED while paused; a stopped service sets
                        // nothing.
                        if (isCurrentPlaylist && isCurrentItem)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                }
                                else
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                        {
                            continue;
                        }

                        final String url = audioItem.url;

                        if (activity.cacheService.hasItem(url))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.saved)
                            {
                                boolean fileExists = false;
                                if (keepCachedFiles)
                                {
                                    if ((activity.cacheService != null) && (url != null) && (url.length() > 0))
                                    {
                                        File f = new File(activity.cacheService.getFilePath(url));
                                        fileExists = f.exists();
                                    }
                                }
                                if (!fileExists)
                                {
                                    activity.cacheService.setSaved(url, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxes the flag as the generic AsyncTask result.
            return new Boolean(changed);
        }

        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // A cancelled task never redraws, even if it already changed records.
            if (!isCancelled())
            {
                if (changed)
                {
                    if (activity.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        protected final void onCancelled()
        {
        }
    }

	/**
	 * Receives the playlist manager's results. The loaded or expanded playlist is taken from the
	 * static getLoadedPlaylist, given the saved modes, synced with the service and shown.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
            if ("com.syrefen.burung.merpati.dara.Audio270326.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced: true when the service has no playlist or
                // held the previous one, and never true without a service, so the setPlaylist call
                // below always has a service.
                boolean sameAsCurrentPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio270326_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // A loaded playlist is saved right away; the expanded branch skips this
                    // because expandPlaylist asked the manager to save after expanding.
                    savePlaylist();

                    if (sameAsCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
					updateSeekBar();

					// Restores the seek bar and, for a service paused on this playlist, the blink,
					// since syncServicePlaylist may have just handed this playlist to the service.
					if ((audioService != null) && isPlayingCurrentPlaylist())
					{
						if (audioService.getState() == AudioService.PlayerState.Paused)
						{
							if (blinkTimer != null)
							{
								blinkTimer.start();
							}
						}
					}
                }
            }
            else if ("com.syrefen.burung.merpati.dara.Audio270326.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No stored playlist could be loaded, so it is rebuilt by expansion.
                expandPlaylist();
            }
            else if ("com.syrefen.burung.merpati.dara.Audio270326.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean sameAsCurrentPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio270326_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (sameAsCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when no playlist came back.
                stopRefreshSpinner();
            }
            else if ("com.syrefen.burung.merpati.dara.Audio270326.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // Only ERROR_EXPANDING stops the spinner; other error statuses are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
		}
	}
}
