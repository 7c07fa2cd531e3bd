/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, keeping the play/pause buttons, seek bar, time labels and title in step with the
 * service's state broadcasts. The playlist is either built at once from resource arrays or
 * obtained through Audio270337_PlaylistManager, which loads, expands and saves it in the
 * background and reports back through PlaylistManagerReceiver. The list itself travels through a
 * static on that manager. Shuffle and repeat modes are stored in shared preferences and copied
 * onto both the activity's playlist and the service's. Per-track context actions set a track as a
 * system sound after permission checks, share it, show its metadata in a managed dialog, or drive
 * the audio cache. onCreate builds the views and the playlist, onStart binds the service and
 * registers receivers, and onStop saves, unbinds and unregisters in turn.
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for every transport and mode button, and as the row-click and
 * context-menu listener passed to PlaylistAdapter in refreshPlaylistList.
 */
public class Audio270337 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener,
																	   PlaylistAdapter.PlaylistContextMenuListener {
	private static boolean initialized = true;
	/**
	 * Shared by every instance of the activity; isParentReachable is its only user here.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Background color of the music controls, taken from the toolbar swatch in
	 * onToolbarSwatchReady.
	 */
	private int toolbarColor;

	/**
	 * Last text put in the track title. It is kept even when the title view is missing, written to
	 * the saved state, and compared with the no_track string when the player stops.
	 */
	private String statusText;
	/**
	 * Filled in by playerConnection and set to null in onDestroy. Each user checks for null, since
	 * the service may not be connected yet.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * audioCacheService is set through cacheConnection. Most cache actions fall back to sending an
	 * intent to AudioCacheService when it is null.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and dropped in onStop, so no sync pass outlives the started state.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Content view of the track info dialog (id 2). It is inflated in onCreateDialog, filled in
	 * onPrepareDialog, and read for its scroll position in onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog's ScrollView. It is saved only while the dialog is
	 * showing and reset to 0 each time new info arrives.
	 */
	int trackInfoScrollY;
	/**
	 * The six trackInfo strings feed the sections of the info dialog. A null or empty value hides
	 * that section's heading, divider and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. It is stored as a parcelable under "GettingTrackInfo", so
	 * a recreated activity knows a request was in flight. onPrepareDialog for dialog 3 reads it to
	 * choose the fetch.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * Stream URL compared by isNewHtml. A live track whose URL equals it skips the metadata fetch
	 * and shows its info at once.
	 */
	volatile String lastBadHtml;
	
	/**
	 * True when the resource arrays describe a list that the playlist manager must expand. It
	 * controls the Refresh action, the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;

	// Set on a fresh start, so the first track gets played once the playlist is ready.
	private boolean needsInitialLoad;
	/**
	 * Set when a configuration instance is being retained and cleared again in onPause.
	 */
	private boolean retainingConfig;
	
	// UI variables.
	protected RecyclerView recyclerView;
	/**
	 * Used both to read the first fully visible row in saveListState and to scroll back to it in
	 * refreshPlaylistList.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until the options menu exists, or when the refresh item was removed. showRefreshSpinner
	 * then only records the request.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can honour
	 * it. It survives recreation through the saved state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the info dialog is open. onPrepareDialog fills the dialog only when it is set,
	 * and both dialog buttons clear it.
	 */
	boolean showingTrackInfo;

	// Control variables
	private Playlist playlist;
	private CacheHandle cacheHandle;

	/**
	 * These view references are looked up lazily by their setters. seekBar is cleared in onStop
	 * and found again by updateSeekBar.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * A null titleView makes updateSeekBar reload the title from the service. playTrackAt and
	 * onStop clear it for that reason.
	 */
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means the theme color has not been read yet. onCreate reads it once, and it is passed on
	 * to AppNameUtils for the share fallback text.
	 */
	int accentColor = -1;

	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission
	 * step. -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestSource = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is created on first use and reused for every status message.
	 */
	private Toast statusToast = null;
	/**
	 * Both colors are overwritten by applyToolbarColors, which onCreate calls, before any
	 * indicator is tinted.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * bindRequested is set as soon as bindService is called. onStart then does not bind twice, and
	 * onStop unbinds even if the connection has not arrived yet.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These switches gate the context menu entries and the share action. All of them start as
	 * true.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean contextShareEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Visibility phase of the current-time view, flipped by each run of the blink runnable.
	 */
	private boolean blinkOn = false;
    /**
     * Created along with the activity, so posted runnables run on the activity's thread after the
     * current callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    
    /**
     * Called when the AudioService binding completes. It syncs the controls and reconciles the
     * activity's playlist with the one the service holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        	// The binder is a ServiceBinder whose serviceReference yields the service instance.
        	// serviceBound lets playTrackAt refresh the seek bar instead of binding again.
        	audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
        	serviceBound = true;

        	// Update the seek bar and play/pause buttons.
        	updateSeekBar();

        	// If the player is paused, blink the current time.
        	if (audioService.getState() == PlayerState.Paused) {
        		// A player that is already paused when the activity connects blinks its current
        		// time. The Preparing, Playing and Stopped broadcasts stop the blink again.
        		if (blinkTask != null) {
        			blinkTask.start();
        		}
        	}

        	// There is an active service, so use its current playlist.
        	if (playlist != null && audioService != null) {
        		// If the service has no list or an empty one, it gets this activity's list without
        		// autoplay. If it holds the same playlist, the activity adopts the service's
        		// instance so both share the current index and state. A different non-empty
        		// playlist in the service is left alone.
        		Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(serviceList)) {
					playlist = serviceList;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}
				
				// If this is the first time the activity has run, start the first track.
				if (needsInitialLoad) {
					// && binds tighter than ||, so track 0 starts when the service is stopped, or
					// when it is paused on some other playlist. A service paused on this playlist
					// keeps its position.
					boolean playlistSet = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && ! playlistSet) {
						playTrackAt(0);
					}
					// Cleared so the start happens once. refreshPlaylistList runs the same check
					// and does nothing after this.
					needsInitialLoad = false;
				}
			}

        	// The indicators read the modes from preferences, so they match what the user last
        	// chose even when the service list differs.
        	updateShuffleIndicator(getPlaylistMode());
        	updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        	// Only the flag is cleared. audioService keeps its last reference until onDestroy.
        	serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        	// Same ServiceBinder handshake as the player connection, here giving the cache
        	// service.
        	audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
        	cacheServiceBound = true;
        	
        	// Once connected, the cache service is asked to queue this fixed content path.
        	String contentPath = "Audio270337_cache.dat";
        	audioCacheService.queueFile(contentPath);
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
        	cacheServiceBound = false;
        	// The cache handle is dropped along with the binding.
        	cacheHandle = null;
        }
    };
    
    // Blink the current time view when playback pauses.
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public void run() {
        	// Each run flips the time view between visible and invisible. Before the view has been
        	// looked up the runnable does nothing.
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
	 * Refreshes the seek bar and the current time from the service's position.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
	
					// A position of -1 is shown as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					
					// The runnable reposts itself every 1000 ms only while the service reports
					// playing, so the loop ends by itself after a pause or stop.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
    /**
     * @see AndromoActivity#onCreateOptionsMenu(Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Inflates the list options menu and then trims it to the actions this activity supports.
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is on, the Share item is forced to show as an icon. Otherwise it is
        // removed.
        if (shareActionEnabled) {
        	// Get the Share action item and set it to Always appear as an icon.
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
        
        // The refresh item is kept only for expandable playlists and stored in refreshItem so the
        // spinner can be driven later. A spinner request made before the menu existed is honoured
        // here.
        if (needRefreshAction) {
        	// Get the refresh action item and start the spinner if it has been requested.
        	refreshItem = menu.findItem(R.id.refresh);
        	if (startProgressWhenReady) {
        		showRefreshSpinner();
        	}
        } else {
        	// Clearing refreshItem makes later spinner requests only set startProgressWhenReady.
        	refreshItem = null;
        	menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches the stored shuffle mode. Any mode other than
		// SEQUENTIAL checks the "on" entry.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == ShuffleMode.SEQUENTIAL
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
				// Maps the stored repeat mode to its radio entry. An unknown mode checks "off".
				RepeatMode repeatMode = getRepeatMode();
				int checkedId;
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The base class is assumed to have set the content view already, because the lookups
		// below need the inflated layout.
		setToolbarTitle(R.string.Audio270337_activity_title);

		// Set up buttons.
		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		// The controls stub is inflated with music_controls. setInflatedId(-1) is View.NO_ID, so
		// the inflated root keeps the id from its own layout.
		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.music_controls);
			controlStub.setInflatedId(-1);

			View inflatedControls = controlStub.inflate();
			if (inflatedControls == null) {
				controlStub.setVisibility(View.GONE);
			}
		}

		// Add click handlers for play, pause, previous, and next.
		if (playButton == null) {
			// The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
			// them. The other buttons only need their click listener.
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

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		// Add listeners for shuffle and repeat.
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Set up and configure the RecyclerView.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list's own size does not depend on adapter changes, which lets RecyclerView skip
		// re-measuring itself.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			// Read once and reused for the share fallback text.
			accentColor = AppNameUtils.getThemeColor(this);
		}

		boolean pendingInfo = false;
		
		// Restore the saved state.
		if (savedInstanceState != null) {
			// Restores the values written by onSaveInstanceState under the same keys.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A pending item means a track info request was running when the activity went away.
			// It makes the playlist load below use a max age of 0.
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				pendingInfo = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The last title is shown again at once, before the service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			// Restores the spinner and refresh-action flags so the rebuilt menu looks the same as
			// before.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Assume that we have not yet loaded data.
		needsInitialLoad = savedInstanceState == null;
		
		// If the playlist manager is running, the playlist should not be loaded.
		// Wait quietly for broadcast messages instead.
		if (! Audio270337_PlaylistManager.isLoadingOrExpanding(this)) {
			// No load or expansion is running, so this works out from the track type and file
			// arrays whether the list needs the manager. needsInitialLoad has just been set true
			// only on a fresh start.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio270337_track_types, R.array.Audio270337_track_files);
			
			// Expandable lists load the saved JSON through the manager. The max age is 0 when the
			// info dialog was open or pending, and 86400000 ms (24 hours) otherwise. The answer
			// arrives at PlaylistManagerReceiver.
			if (playlistExpandable) {
				// The list can be expanded with the Refresh action.
				needRefreshAction = true;

				// Load the saved playlist.
				loadPlaylist((showingTrackInfo || pendingInfo) ? 0 : 86400000L);
			} else {
				// Just create playlist now from resources.
				PlaylistExpander expander = new PlaylistExpander(this);
				// Uses the same playlist id string as expandPlaylist. Modes come from preferences
				// so the new list starts in the user's last modes.
				expander.playlistId = "Audio270337/playlist_753552_672437_270337";
				PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio270337_track_files,
						R.array.Audio270337_track_titles, R.array.Audio270337_track_descriptions,
						R.array.Audio270337_track_types);
				resourceExpander.source = PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.className = getClass().getName();
				playlist = resourceExpander.build();
				// audioService is still null here, since binding only begins in onStart, so the
				// first-track start is left to onServiceConnected.
				refreshPlaylistList();
			}
		} else {
			// The receiver will take care of everything, including hiding/showing the
			// spinner when needed.
			if (savedInstanceState == null) {
				// On a fresh start expandability is computed so the Refresh action appears. After
				// recreation the saved flags already hold it.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio270337_track_types, R.array.Audio270337_track_files);
				needRefreshAction = playlistExpandable;
			}

			// refreshItem is still null in onCreate, so this only records the request.
			// onCreateOptionsMenu starts the spinner later.
			if (Audio270337_PlaylistManager.isExpanding(this)) {
				// The playlist is being expanded. Show the loading spinner.
				showRefreshSpinner();
			}
		}

		// Ensure that media volume controls do what they're supposed to do.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up ads.
		AdManager.setup(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Set the default rotation so we can tell if it changes.
		Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// A null display leaves lastRotation at -1. After this block applyToolbarColors(-1) tints
		// the controls from the toolbar theme.
		if (d != null)
		{
			lastRotation = d.getRotation();
		}

		// Initialize the controls to a default color.
		applyToolbarColors(-1);
	}
	
	/**
	 * Creates the track context menu.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// The group id encodes the action and the item id carries the track position;
		// onContextItemSelected reads both back. Groups are 1 ringtone, 2 notification sound, 3
		// alarm, 4 share and 6 track info. Invalid positions get no menu.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			
			// Track info is offered only when the item exists. A missing item gets a generic
			// header.
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneEnabled) {
				// Ringtone is offered only on a device with a phone type. isTelephonyAvailable
				// also answers true when no TelephonyManager is returned.
				if (isTelephonyAvailable()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
	
			if (notificationSoundEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
	
			if (alarmSoundEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (contextShareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

    @Override
    protected Dialog onCreateDialog(int id) {
    	// Builds the managed dialogs: 2 shows track info and 3 shows progress while info is
    	// fetched. Other ids go to the base class.
    	Dialog dialog;
    	
    	switch (id) {
	    	// The inflated view is kept in trackInfoView so onPrepareDialog can fill it on every
	    	// show. OK and cancel both clear showingTrackInfo, which stops the dialog from being
	    	// refilled and changes the max age chosen on the next onCreate.
	    	case 2:
	    	{
	    		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	    		dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
	    				.setView(trackInfoView)
	    				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	    	    			@Override
	    	    			public void onClick(DialogInterface dialog, int which) {
	    	    				showingTrackInfo = false;
	    	    			}
	    	    		})
	    	    		.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    	    			@Override
	    	    			public void onCancel(DialogInterface dialog) {
	    	    				showingTrackInfo = false;
	    	    			}
	    	    		})
	    				.create();
	    	}
	    	break;

	    	case 3:
	    	{
	    		// The progress dialog is indeterminate because the info tasks report no progress.
	    		ProgressDialog progressDialog = new ProgressDialog(this);
	    		dialog = progressDialog;
	    		progressDialog.setMessage(getString(R.string.getting_track_info));
	    		progressDialog.setIndeterminate(true);
	        	// Cancelling stops the running task and forgets the item. removeDialog(3) discards
	        	// the managed dialog rather than only hiding it, so the next request builds a new
	        	// one. The listener does nothing when no task is running.
	        	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancel the info task.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
	    		});
	    	}
			break;
			
			default:
				dialog = super.onCreateDialog(id);
			break;
    	}

        return dialog;
    }
    
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// The managed-dialog framework calls this before every show. For id 2 it fills the info
		// view; for id 3 it starts the fetch that the progress dialog waits on.
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
	    	case 2:
	    	{
		    	// Each section is filled only while showingTrackInfo is true. The title falls back
		    	// to track_has_no_title when empty. Every other section shows its heading, divider
		    	// and text when its string is non-empty and sets all three to GONE otherwise, so
		    	// missing fields take no space.
		    	if (showingTrackInfo && trackInfoView != null) {
		    		TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
		    		if (titleText != null) {
		    			if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
		    				titleText.setText(trackInfoTitle);
		    			} else {
		    				titleText.setText(getString(R.string.track_has_no_title));
		    			}
		    		}
		    		
		    		View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
		    		View artistLine = trackInfoView.findViewById(R.id.artist_line);
		    		TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
		    		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
		    			if (artistTitle != null) {
		    				artistTitle.setVisibility(View.VISIBLE);
		    			}
		    			
		    			if (artistLine != null) {
		    				artistLine.setVisibility(View.VISIBLE);
		    			}
		    			
		    			if (artistText != null) {
		    				artistText.setText(trackInfoArtist);
		        			artistText.setVisibility(View.VISIBLE);
		    			}
		    		} else {
		    			if (artistTitle != null) {
		    				artistTitle.setVisibility(View.GONE);
		    			}
		    			
		    			if (artistLine != null) {
		    				artistLine.setVisibility(View.GONE);
		    			}
		    			
		    			if (artistText != null) {
			    			artistText.setVisibility(View.GONE);
		    			}
		    		}
		    		
		    		View albumTitle = trackInfoView.findViewById(R.id.album_heading);
		    		View albumLine = trackInfoView.findViewById(R.id.album_line);
		    		TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
		    		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
		    			if (albumTitle != null) {
		    				albumTitle.setVisibility(View.VISIBLE);
		    			}
		    			
		    			if (albumLine != null) {
		    				albumLine.setVisibility(View.VISIBLE);
		    			}
		    			
		    			if (albumText != null) {
		    				albumText.setText(trackInfoAlbum);
		        			albumText.setVisibility(View.VISIBLE);
		    			}
		    		} else {
		    			if (albumTitle != null) {
		    				albumTitle.setVisibility(View.GONE);
		    			}
		    			
		    			if (albumLine != null) {
		    				albumLine.setVisibility(View.GONE);
		    			}
		    			
		    			if (albumText != null) {
			    			albumText.setVisibility(View.GONE);
		    			}
		    		}
		    		
		    		View yearTitle = trackInfoView.findViewById(R.id.year_heading);
		    		View yearLine = trackInfoView.findViewById(R.id.year_line);
		    		TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
		    		if (trackInfoYear != null && trackInfoYear.length() > 0) {
		    			if (yearTitle != null) {
		    				yearTitle.setVisibility(View.VISIBLE);
		    			}
		    			
		    			if (yearLine != null) {
		    				yearLine.setVisibility(View.VISIBLE);
		    			}
		    			
		    			if (yearText != null) {
		    				yearText.setText(trackInfoYear);
		        			yearText.setVisibility(View.VISIBLE);
		    			}
		    		} else {
		    			if (yearTitle != null) {
		    				yearTitle.setVisibility(View.GONE);
		    			}
		    			
		    			if (yearLine != null) {
		    				yearLine.setVisibility(View.GONE);
		    			}
		    			
		    			if (yearText != null) {
			    			yearText.setVisibility(View.GONE);
		    			}
		    		}
		    		
		    		// The trackInfoShoutcast text is built by showTrackInfo from live stream
		    		// metadata. It is empty for tracks without such metadata, which hides this
		    		// section.
		    		View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
		    		View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
		    		TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
		    		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
		    			if (shoutcastTitle != null) {
		    				shoutcastTitle.setVisibility(View.VISIBLE);
						}

						if (shoutcastLine != null) {
		    				shoutcastLine.setVisibility(View.VISIBLE);
						}

						if (shoutcastText != null) {
		    				shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
		    		} else {
		    			if (shoutcastTitle != null) {
		    				shoutcastTitle.setVisibility(View.GONE);
						}

						if (shoutcastLine != null) {
		    				shoutcastLine.setVisibility(View.GONE);
						}

						if (shoutcastText != null) {
		    				shoutcastText.setVisibility(View.GONE);
						}
		    		}
		    		
		    		View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
		    		View descriptionLine = trackInfoView.findViewById(R.id.description_line);
		    		TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

		    		if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
		    			if (descriptionTitle != null) {
		    				descriptionTitle.setVisibility(View.VISIBLE);
		    			}
		    			
		    			if (descriptionLine != null) {
		    				descriptionLine.setVisibility(View.VISIBLE);
		    			}
		    			
		    			if (descriptionText != null) {
		    				descriptionText.setText(trackInfoDescription);
		        			descriptionText.setVisibility(View.VISIBLE);

		        			// Restore the saved scroll position.
							ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							// Posted so the scroll runs after the description has been laid out.
							// It is only restored when a description section is shown.
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
		    			}
		    		} else {
		    			if (descriptionTitle != null) {
		    				descriptionTitle.setVisibility(View.GONE);
		    			}
		    			
		    			if (descriptionLine != null) {
		    				descriptionLine.setVisibility(View.GONE);
		    			}
		    			
		    			if (descriptionText != null) {
		    				descriptionText.setVisibility(View.GONE);
		    			}
		    		}
		    	}
	    	}
	    	break;

	    	// Chooses a fetch by item kind. Live streams use MetadataFetchTask unless isNewHtml
	    	// rejects the URL. Assets use AssetInfoTask on an opened file descriptor. Other media
	    	// use StreamMetadataTask on the URL. The running task is kept in infoTask so it can be
	    	// cancelled.
	    	case 3:
	    	{
	    		AudioItem item = pendingItem;
	    		if (item != null) {
	    			if (item.type.isLive()) {
	    				// For live streams, get the stream metadata (if different from last time).
	            		if (isNewHtml(item.url)) {
		    				pendingItem = item;
		            		MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio270337_StatusPageListener(this, item));
		            		infoTask = metadataTask;
		            		metadataTask.execute(new String[]{item.url});
	            		} else {
	            			// Skip right to showing the track info.
	            			showTrackInfo(item, TrackMetadata.empty());
	            		}
	    			} else {
		    			// For media files, read the tags from the asset or the url.
		    			pendingItem = item;
		    			Audio270337_TrackInfoCallback listener = new Audio270337_TrackInfoCallback(this, item);
		    			
		    			if (item.isAsset()) {
		        			AssetInfoTask asset = new AssetInfoTask(listener);
		        			infoTask = asset;

		        			try {
		        				String filename = item.url;

		        				// If the track is in a folder, add the folder path.
		        				String prefix = playlist != null ? playlist.folder : null;
			        			if (prefix != null && ! "".equals(prefix)) {
			        				filename = prefix + "/" + filename;
			        			}
		        				
		        				// A missing asset throws IOException here. The catch clears the
		        				// task and the item before posting the fallback.
		        				AssetFileDescriptor afd = getAssets().openFd(filename);
		        				
		        				AssetFileDescriptor[] components = {afd};
			        			asset.execute(components);
		        			} catch (IOException e) {
		        				e.printStackTrace();
		        				infoTask = null;
		        				pendingItem = null;
		        				
		        				// The fallback is posted, so the progress dialog being prepared
		        				// here is fully shown before the fallback removes it.
		        				if (handler != null) {
		        					handler.post(new Audio270337_AssetOpenFailedRunnable(this, item));
		        				}
		        			}
		    			} else {
		        			StreamMetadataTask url = new StreamMetadataTask(listener);
		        			infoTask = url;
		        			url.execute(new String[]{item.url});
		    			}
	    			}
	    		} else {
	    			// With no pending item there is nothing to fetch, so the no-info runnable is
	    			// posted instead. Posting lets the progress dialog finish showing first.
	    			if (handler != null) {
	    				handler.post(new Audio270337_NoTrackInfoRunnable(this));
	    			}
	    		}
	    	}
	    	break;
    	}
	}
    
    /**
     * True only for a non-null URL that differs from lastBadHtml. With lastBadHtml null, any
     * non-null URL counts as new.
     */
    private boolean isNewHtml(String encodedAddress) {
		return (encodedAddress != null && ! encodedAddress.equals(lastBadHtml));
	}

	/**
     * @see AndromoActivity#onOptionsItemSelected(MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Handles the toolbar actions. Items left unhandled here fall through to the base class.
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.share:
				// Share the current track, or a generic message when there is none.
				handled = true;
				// The share text is taken first from the service's track: listening_to with its
				// title, unless the title equals the no_track string, plus the URL for remote
				// items. For title T and remote URL U the text is listening_to(T) + " " + U.
				// Without a service track, the playlist's current item is used. If still empty,
				// the app name is used.
				String nowPlayingText = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					String url = "";
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlayingText = this.getString(R.string.listening_to, title);
					}

					AudioItem trackInfo = audioService.getCurrentItem();
					if (trackInfo != null && trackInfo.isRemote()) {
						url = trackInfo.url;
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, AppNameUtils.getAppName(this, accentColor));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(sendIntent);
				break;
			
			// Only shows a toast.
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		
			case R.id.refresh:
				// Trigger a playlist refresh and spin the progress wheel.
				handled = true;
				// The list position is saved first so refreshPlaylistList can scroll back to it
				// when the expanded list arrives.
				saveListState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
			break;
			
			case R.id.shuffle_mode_on:
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
			break;
			
			case R.id.shuffle_mode_off:
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
			break;
		
			// The repeat choices apply only once a playlist exists.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					handled = true;
					setRepeatMode(RepeatMode.OFF, null);
				}
			break;
			
			case R.id.repeat_mode_single:
				if (playlist != null) {
					handled = true;
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				}
			break;
			
			case R.id.repeat_mode_all:
				if (playlist != null) {
					handled = true;
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				}
			break;
			
			// Stop goes through the service's stop action as an intent. The item counts as handled
			// even without a service.
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
			break;
		}
		
		// Fall back to the superclass for unhandled items.
		handled = handled || super.onOptionsItemSelected(item);
		
		return handled;
    }
    
    /**
     * Updates both the statusText field and the title view, looking the view up on first use.
     */
    private void setTrackTitle(String text) {
		statusText = text;
		
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(text);
		}
	}
    
    /**
     * Playing counts only when the service holds this activity's playlist, so another playlist
     * playing in the service still shows the play button. When both buttons exist, exactly one is
     * visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
		boolean isCurrentPlaylistPlaying = playing && isCurrentPlaylistPlaying();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null) {			
			if (isCurrentPlaylistPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			if (isCurrentPlaylistPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Like setTotalTimeText, it looks its view up once and ignores a missing view.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	
	/**
	 * Looks the seek bar up again on each call because onStop clears it. The bar is enabled only
	 * while the service holds this playlist. Its max is the track duration, and a position or
	 * duration of -1 shows as 0:00. The progress loop starts when the service is playing.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				// Set up the seek bar and current/total time displays.
				seekBar.setEnabled(true);

				// Without a track the bar sits at 0 but stays enabled.
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// A null titleView marks the title as stale, after playTrackAt or onStop, so
					// it is reloaded from the service here.
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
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
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Seek the player when the user drags the seek bar.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// fromUser keeps the progressUpdater and broadcast calls to setProgress
						// from seeking the player back. A drag seeks only when the service holds
						// this playlist; otherwise it just updates the time label.
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// If we're not playing this audio, disable the seek bar.
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * Builds the share text for one item. Title "Song" with artist "A" and album "B" gives "Song
	 * (A, B)". A remote item then gets " " plus its URL. Without a title the URL alone is used,
	 * with no parentheses. When nothing is available it returns "" rather than a listening_to
	 * string, so callers can apply their own fallback.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			nowPlayingText = item.title;
			if (nowPlayingText != null && nowPlayingText.length() > 0) {
				// Add any available parenthetical information - artist, album, and year.
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
		
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingText += " (";
					
					if (hasArtist) {
						nowPlayingText += artist;
						if (hasAlbum) {
							nowPlayingText += ", " + album;
						}
						
						if (hasYear) {
							nowPlayingText += ", " + year;
						}			
					} else if (hasAlbum) {
						nowPlayingText += album;
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasYear) {
						nowPlayingText += year;
					}
					
					nowPlayingText += ")";
				}
		
				if (item.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					
					nowPlayingText += item.url;
				}
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					nowPlayingText = item.url;
				} else {
					nowPlayingText = "";
				}
			}
		}
		
		return nowPlayingText.length() == 0 ? "" : getString(R.string.listening_to, nowPlayingText);
	}
	
	/**
	 * SEQUENTIAL and unknown modes reset the shuffle drawable and tint it inactive. SHUFFLE only
	 * switches the tint to active.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
    	ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    	if (shuffleButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
    }

	/**
	 * ONE_TRACK swaps in the repeat-one drawable. ALL_TRACKS and ONE_TRACK end tinted active; OFF
	 * and unknown modes end tinted inactive.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
    	ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
    	if (repeatButton != null) {
    		switch (mode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
    }
	
	/**
	 * Asks the playlist manager to expand this playlist from its resource arrays, save the result
	 * as Audio270337_playlist.json, and broadcast PLAYLIST_EXPANDED. The spinner starts at once
	 * and is hidden by that broadcast or by an ERROR_EXPANDING error.
	 */
	void expandPlaylist() {
		Intent intent = new Intent("com.syrefen.burung.merpati.dara.Audio270337.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio270337_PlaylistManager.class);
		
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.playlistId = "Audio270337/playlist_753552_672437_270337";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();

		// The starting list goes to the manager through its static setter rather than in the
		// intent. It carries the playlist id and the current modes.
		Audio270337_PlaylistManager.setCurrentPlaylist(expander.build());
		
		// Expand this playlist.
		intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio270337_track_files);
		intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio270337_track_titles);
		intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio270337_track_descriptions);
		intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio270337_track_types);
		intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", "Audio270337_playlist.json");
		intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshSpinner();
	}

	/**
	 * Stores the first fully visible row, using 0 when no row is fully visible (for example an
	 * empty list). When a playlist exists it also stores the player state and current track.
	 * commit writes synchronously, so the values are in place before onPause returns.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			// Find the current list index.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			// Just save playlist info in shared preferences.
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}
	
	/**
	 * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// The same listener gets both buttons, so callers switch on the button id they receive.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * Records the pending sound type and track, then explains the request. OK opens the system
	 * write-settings screen for this package with request code 50, and onActivityResult resumes
	 * from there. Cancel or back clears the pending pair.
	 */
	private void writeSettingsWithPermission(int type, int trackIndex) {
		pendingRequestCode = type;
		pendingRequestSource = trackIndex;
		
		showConfirmDialog(this.getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
							case DialogInterface.BUTTON_POSITIVE:
								// Ask the Settings app for this permission.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.syrefen.burung.merpati.dara"));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancel the request.
								pendingRequestCode = -1;
								pendingRequestSource = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancel the request.
						pendingRequestCode = -1;
						pendingRequestSource = -1;
					}
				}
		);
	}
	
	private boolean isTelephonyAvailable() {
	    // Only a reported phone type of NONE counts as unavailable.
	    TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
	    return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Expands the refresh item's action view when the menu is ready. Otherwise it defers through
	 * startProgressWhenReady.
	 */
	private void showRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * The flag is reset even when the menu is missing, so a deferred request cannot start the
	 * spinner after the work has finished.
	 */
	void hideRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		// Reset the flag
		startProgressWhenReady = false;
	}
	
	/**
	 * Sets a track as a system sound once the storage permission is granted.
	 *
	 * @param soundType context menu group of the sound type
	 * @param trackIndex index of the track in the playlist
	 */
	private void saveWithPermission(int soundType, int trackIndex) {
		// Sound types 1, 2 and 3 double as permission request codes, so onRequestPermissionsResult
		// can map the answer back to ringtone, notification or alarm. When the storage permission
		// is already granted, the sound is set at once and the pending pair is cleared.
		pendingRequestCode = soundType;
		pendingRequestSource = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(this.getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which){
									case DialogInterface.BUTTON_POSITIVE:
										// Ask the system to grant this permission.
										ActivityCompat.requestPermissions(Audio270337.this,
														new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
														pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Cancel the request.
										pendingRequestCode = -1;
										pendingRequestSource = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Cancel the request.
								pendingRequestCode = -1;
								pendingRequestSource = -1;
							}
						}
				);
			} else {
				// Ask the system to grant this permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						soundType);
			}
		} else {
			// We have permission, so do the operation right away.
			switch (soundType) {
				case 1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
					
				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
			
				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			
			pendingRequestCode = -1;
			pendingRequestSource = -1;
		}
	}
	
	/**
	 * Accepts only the three RingtoneManager types and throws IllegalArgumentException for any
	 * other. Every call site passes one of those three.
	 */
	private String getSoundTypeName(int type) {
		String typeName;
		
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = this.getString(R.string.ringtone);
				break;
		
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = this.getString(R.string.notification_sound);
				break;
			
			case RingtoneManager.TYPE_ALARM:
				typeName = this.getString(R.string.alarm_sound);
				break;
			
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}
	
	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the index is
	 * valid, that the track is not a live stream, and that a ringtone has telephony. Each failure
	 * shows its own toast. Success hands the item, the folder and the type to SetRingtoneService.
	 */
	private void setAsSound(int index, int type) {
		// Check for an SD card on the device.
		boolean sdCardAvailable = Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
		
		if (sdCardAvailable) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(
								this,
								this.getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else {						
						if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent ringtoneIntent = new Intent(this,
									SetRingtoneService.class);
							ringtoneIntent.putExtra(
									"com.syrefen.burung.merpati.dara.SetRingtoneService.AUDIO_ITEM", item);
							ringtoneIntent.putExtra("com.syrefen.burung.merpati.dara.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							ringtoneIntent.putExtra("com.syrefen.burung.merpati.dara.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(ringtoneIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					this.getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		
		// The item id is the track position given when the menu was built. An id of -1 goes
		// straight to the base class.
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				case 1:
					// Writing system settings is checked first. Without it the user is sent to the
					// settings screen, and saveWithPermission runs after returning.
					// canWriteSettings is always true below API 23. A disabled feature still
					// counts as handled.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							saveWithPermission(1, index);
						} else {
							writeSettingsWithPermission(1, index);
						}
					}
					handled = true;
					break;
					
				case 2:
					if (notificationSoundEnabled) {
						if (canWriteSettings()) {
							saveWithPermission(2, index);
						} else {
							writeSettingsWithPermission(2, index);
						}
					}
					handled = true;
					break;
				
				case 3:
					if (alarmSoundEnabled) {
						if (canWriteSettings()) {
							saveWithPermission(3, index);
						} else {
							writeSettingsWithPermission(3, index);
						}
					}
					handled = true;
					break;

				case 4:
					if (contextShareEnabled) {
						// Sharing a row uses buildNowPlayingText for that item, falling back to
						// the app name. No intent is sent when the playlist or item is missing.
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String nowPlayingText = buildNowPlayingText(audioItem);

								if (nowPlayingText.length() == 0) {
									nowPlayingText = getString(R.string.listening_to, AppNameUtils.getAppName(this, accentColor));
								}

								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					handled = true;
					break;

				case 6:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							selectedItem.type.isLive();
							// pendingItem is set before showDialog(3) because onPrepareDialog
							// reads it to decide which fetch to start.
							pendingItem = selectedItem;
							showDialog(3);
						}
					}
					handled = true;
					break;
		
				case 11:
					// Download the track and play it when done.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						// Downloads only downloadable, non-live items. A bound cache service is
						// called directly; otherwise a DOWNLOAD intent starts it with AUTOPLAY
						// true. Group 12 does the same with AUTOPLAY false.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.url, false, true);
							} else {
								// Use Intent to start download only if the service is not running.
								Intent downloadIntent = new Intent("com.syrefen.burung.merpati.dara.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);

								downloadIntent.putExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI", audioItem.url);
								downloadIntent.putExtra("com.syrefen.burung.merpati.dara.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					handled = true;
				break;

				case 12:
					// Download the track without playing it.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.url, false, false);
							} else {
								// Use Intent to start download only if the service is not running.
								Intent downloadIntent = new Intent("com.syrefen.burung.merpati.dara.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);

								downloadIntent.putExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI", audioItem.url);
								downloadIntent.putExtra("com.syrefen.burung.merpati.dara.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					handled = true;
					break;

				case 13:
					// Cancelling needs the bound cache service; without one, nothing is done.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.url);
						}
					}
					handled = true;
					break;
					
				// Both groups start the chosen track through playTrackAt.
				case 14:
				case 15:
					// Start playing the file.
					playTrackAt(index);

					getEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				
				case 16:
					// If the media player is playing this track, pause it.
					if (audioService != null && playlist != null) {
						// Pauses only when the service holds this playlist and the chosen row is
						// its current track. Any other row is ignored.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					handled = true;
				break;
				
				case 17:
					// If the media player is playing this track, stop it.
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(
								index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent stopIntent = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					handled = true;
					break;
					
				case 18:
					// Reset the playback progress of the track.
					if (audioService != null && playlist != null) {
						// Rewinds the player only when the row is the current track of this
						// playlist. The cache service's stored progress for the row is reset
						// whenever the service is bound. The list is redrawn when either change
						// happened.
						boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isCurrentTrack = isPlaylistActive && playlist.isCurrentIndex(index);

						if (isCurrentTrack) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
						}

						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}

						if (isCurrentTrack || audioCacheService != null) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;

				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioCacheService != null) {
								// Deleting goes through the bound cache service, or through a
								// DELETE intent when it is not bound.
								audioCacheService.deleteFile(audioItem.url);
							} else {
								// If the service isn't running, directly start a deletion intent.
								Intent deleteIntent = new Intent("com.syrefen.burung.merpati.dara.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								deleteIntent.putExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI", audioItem.url);

								startService(deleteIntent);
							}
						}
					}
					handled = true;
				break;

				default:
					// Unknown groups return the base class's answer directly.
					return super.onContextItemSelected(item);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// onSaveInstanceState runs before this, so the pending item cleared here is already in the
		// saved bundle.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;
		audioService = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// The list position is saved on every pause, so refreshPlaylistList can restore it later.
		saveListState();
		retainingConfig = false;
	}
	
	/**
	 * Hands the current playlist to the manager through its static, then asks it to write
	 * Audio270337_playlist.json.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.syrefen.burung.merpati.dara.Audio270337.PlaylistManager.action.SAVE", null,
				this, Audio270337_PlaylistManager.class);
		intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", "Audio270337_playlist.json");
		
		Audio270337_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Starts playing the given track on the audio service and updates any necessary UI.
	 *
	 * @param trackIndex The selected track.
	 */
	private void playTrackAt(int trackIndex) {
		// Sets the index on the local list first, so the service receives a list already pointing
		// at the chosen track.
		if (playlist != null) {
			// Set the index in the existing list.
			playlist.setCurrentIndex(trackIndex);
		}

		// Get a reference to the selected item.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item is taken from the adapter, so trackIndex is an adapter position. A missing
		// adapter or item, or an unbound service, makes the call do nothing.
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

		if (item != null) {
			if (audioService != null) {
				// Start playing the new item.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
			
				// The play intent carries TRACK_INDEX. If the service is not bound yet, the same
				// intent is used to bind. If it is bound, the seek bar is refreshed, and since
				// titleView was just cleared, the title is reloaded too.
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.syrefen.burung.merpati.dara.extra.TRACK_INDEX", trackIndex);
				startService(intent);

				// Invalidate the text.
				titleView = null;

				if (! serviceBound) {
					bindRequested = true;
	    			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
	        		updateSeekBar();
				}
			}
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Saved only when no save or expansion is pending, so a result still on its way is not
		// overwritten.
		if (playlistExpandable && ! Audio270337_PlaylistManager.isSavingOrExpanding(this)) {
			// Saves only when no save or expansion is pending, so a result still on its way is not
			// overwritten.
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// bindRequested also covers a bind whose connection has not arrived yet.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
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

		// Cleared so the next updateSeekBar finds the views again and reloads the title.
		titleView = null;
		seekBar = null;
		
		hideRefreshSpinner();
	}
	
	/**
	 * @see AndromoActivity#onResume()
	 */
	@Override
	protected void onResume() {		
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Each key here is read back in onCreate.
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Save the scroll position - but only if we're actually showing the dialog.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration instance is being retained. onPause clears the flag.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		// Only expandable playlists are refreshed. An EXPANDED status re-expands, SAVED reloads
		// with a 24-hour max age, and any other status leaves the list as it is.
		super.onRestart();

		// Reload or re-expand the playlist in case it changed while we were stopped.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio270337_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// Trigger a playlist refresh and spin the progress wheel.
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Reload the saved playlist.
				loadPlaylist(86400000L);
			}
		}
	}
	
	/**
	 * @see AndromoActivity#onStart()
	 */
	@Override
	protected void onStart() {
		// Binds with the START action and player type 0, unless a bind is already done or pending.
		// Receivers are registered only when absent, since onStop unregisters and nulls them.
		super.onStart();

	    // Get the current player type.
		playerType = PodcastPreferences.getPlayerType(this);

		if (! serviceBound && ! bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.syrefen.burung.merpati.dara.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE", 0);
    		bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

    	// Set up receivers.
    	if (audioServiceReceiver == null) {
	        IntentFilter intentFilter = new IntentFilter("com.syrefen.burung.merpati.dara.broadcast.STATE_CHANGED");
	        intentFilter.addAction("com.syrefen.burung.merpati.dara.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        intentFilter.addAction("com.syrefen.burung.merpati.dara.broadcast.POSITION_CHANGED");
	        intentFilter.addAction("com.syrefen.burung.merpati.dara.broadcast.TRACK_CHANGED");
	        intentFilter.addAction("com.syrefen.burung.merpati.dara.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				// Passing AudioService.BROADCAST_PERMISSION makes the system deliver these
				// broadcasts only from senders that hold that permission.
				registerReceiver(audioServiceReceiver, intentFilter, AudioService.BROADCAST_PERMISSION, null);
			}
    	}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.syrefen.burung.merpati.dara.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.syrefen.burung.merpati.dara.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.syrefen.burung.merpati.dara.Audio270337.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.syrefen.burung.merpati.dara.Audio270337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.syrefen.burung.merpati.dara.Audio270337.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.syrefen.burung.merpati.dara.Audio270337.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.syrefen.burung.merpati.dara.Audio270337.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
        
        // Syncs the controls with whatever the service was doing while the activity was stopped.
        updateSeekBar();
	}

	/**
	 * Clears the running request and posts the rest to the handler. The post then removes the
	 * progress dialog, fills the trackInfo fields and shows the info dialog.
	 */
	void showTrackInfo(AudioItem item, TrackMetadata metadata) {
		infoTask = null;
		pendingItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Remove the progress dialog, if any.
					removeDialog(3);

					// With real metadata, the title becomes the item title, two line breaks and
					// the song title (or just the item title when the song is empty). The status
					// text starts with online or offline, from a non-zero status, followed by
					// lines for current/unique, peak and max listeners and the bitrate. Null or
					// empty metadata gives the plain title and an empty status. Artist, album and
					// year are always cleared here.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String eol = System.getProperty("line.separator");
						String currentSong;
		    			if (metadata.getSongTitle().length() > 0) {
		    				currentSong = item.title + eol + eol + metadata.getSongTitle();
		    			} else {
		    				currentSong = item.title;
		    			}

		    			trackInfoTitle = currentSong;

						String online = metadata.status != 0 ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline);

						currentSong = getString(R.string.metadata_current_listeners,
								Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners));
						currentSong += eol + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners));
			    		
						currentSong += eol + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners));
			    		currentSong += eol + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));

			    		trackInfoShoutcast = online + eol + currentSong;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
		    		
		    		trackInfoArtist = "";
					trackInfoAlbum = "";
		    		trackInfoYear = "";
		    		
		    		trackInfoDescription = item.description;
		    		trackInfoScrollY = 0;

	    			showingTrackInfo = true;
	    			showDialog(2);

	    			isNewHtml(item.url);
				}
			});
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.syrefen.burung.merpati.dara.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist, previous and next go to it as intents.
				// Otherwise only the local index moves and the list is redrawn, with no playback.
				if (isCurrentPlaylistPlaying()) {
					final Intent prevIntent = new Intent(audioService.getPrevAction(),
							null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					final Intent nextIntent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.advance(PlaylistAdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE. The repeat button
				// cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
				if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
					// enable shuffle
					setPlaylistMode(ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					// disable shuffle
					setPlaylistMode(ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Toggle between repeat modes.
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	private void setPlaylistMode(ShuffleMode playlistMode, String toastMessage) {
		// The activity's list is reshuffled whenever shuffle is switched on.
		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
			if (playlistMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Apply the mode to the service's playlist as well.
		Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
		// The local variable shadows the field: it is the service's list, while this.playlist is
		// the activity's. The service list is reshuffled only when its order differs from the
		// activity's freshly shuffled list. When both are the same object, it is shuffled once,
		// not twice.
		if (playlist != null)
		{
			playlist.shuffleMode = playlistMode;

			if (playlistMode == ShuffleMode.SHUFFLE && (this.playlist == null || ! playlist.hasSameOrder(this.playlist))) {
				playlist.shuffle();
			}
		}

		updateShuffleIndicator(playlistMode);

		// Save to preferences
		SharedPreferences appPreferences = getSharedPreferences("com.syrefen.burung.merpati.dara.AudioActivity",
				Context.MODE_PRIVATE);
		// Stored as PLAYLIST_MODE in the shared AudioActivity preferences file, where
		// getPlaylistMode reads it back.
		if (appPreferences != null) {
			SharedPreferences.Editor editor = appPreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		// The mode goes to the service, the local list, the indicator and preferences, in that
		// order. No reshuffling or index change is involved.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		// Save to preferences
		SharedPreferences appPreferences = getSharedPreferences("com.syrefen.burung.merpati.dara.AudioActivity",
				Context.MODE_PRIVATE);
		if (appPreferences != null) {
			SharedPreferences.Editor editor = appPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	// Reads the saved repeat mode, falling back to the playlist or the service.
	private RepeatMode getRepeatMode() {
		// The stored name defaults to OFF, so once preferences exist the result is never null. The
		// playlist and service fallbacks run only if getSharedPreferences returns null. A stored
		// name that is not a RepeatMode constant makes valueOf throw.
		RepeatMode repeatMode = null;
		SharedPreferences appPreferences = getSharedPreferences("com.syrefen.burung.merpati.dara.AudioActivity",
				Context.MODE_PRIVATE);
		if (appPreferences != null) {
			repeatMode = RepeatMode.valueOf(appPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	// Reads the saved shuffle mode, falling back to the playlist or the service.
	private ShuffleMode getPlaylistMode() {
		// Reads the shuffle mode the same way, with SEQUENTIAL as the default name.
		ShuffleMode playlistMode = null;
		SharedPreferences appPreferences = getSharedPreferences("com.syrefen.burung.merpati.dara.AudioActivity",
				Context.MODE_PRIVATE);
		if (appPreferences != null) {
			playlistMode = ShuffleMode.valueOf(appPreferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}

		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	private void showToast(String text) {
		// Empty or null text shows nothing. Otherwise the shared toast gets the new text and is
		// shown again.
		if (text != null && text.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (statusToast != null) {
				statusToast.setText(text);
				statusToast.show();
			}
		}
	}
	
	/**
	 * Called when a list item has been picked.
	 * 
	 * @param pos position of the picked track
	 */
	@Override
	public void onTrackClick(int pos) {
		final int trackIndex = pos;
		
		// Negative positions are ignored. Any other row starts playing at once.
		if (trackIndex >= 0) {
			// Start playing this item immediately.
			playTrackAt(trackIndex);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int toolbarTextColor) {
		// A swatch of -1 leaves the controls background unchanged. The text color is passed on,
		// where -1 means the toolbar theme's color.
		if (swatchRgb != -1) {
			toolbarColor = swatchRgb;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(toolbarTextColor);
	}

	private void applyToolbarColors(int textColor) {
		// Use the toolbar theme's color when no text color is given.
		if (textColor == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			activeColor = textColor;
		}

		// Set the inactive color to the active color by default.
		inactiveColor = activeColor;

		int inactiveThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (inactiveThemeId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, inactiveThemeId), activeColor);
		}

		// Apply the text colors.
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(activeColor);
		}

		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(activeColor);
		}

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	private static String getEventName() {
    	// "Audio".toLowerCase() is "audio", so this returns "audio_event".
    	return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Reacts to the playlist manager: LOADED and EXPANDED adopt its current list, NOT_LOADED
	 * starts an expansion, and ERROR with ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.syrefen.burung.merpati.dara.Audio270337.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Hand the new list to the service only if it is playing this playlist.
				boolean pendingTrackPlaying = !(audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

	        	RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getPlaylistMode();
	        	
				// The manager's list arrives through its static, not in the intent. A null list
				// leaves the activity unchanged.
				Playlist list = Audio270337_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					// The stored modes replace whatever the loaded list carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Retain the current track position.
					retainCurrentTrackPosition(playlist);

					refreshPlaylistList();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					// Resave the playlist.
					savePlaylist();

					// Saves the list back, then hands it to the service if the service was on this
					// playlist, and resyncs the controls. A paused player blinks again.
					if (pendingTrackPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

		    		// Reset the title and the rest of the player display.
		    		updateSeekBar();

					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getState() == PlayerState.Paused) {
						if (blinkTask != null) {
							blinkTask.start();
						}
					}
				}
			} else if ("com.syrefen.burung.merpati.dara.Audio270337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.syrefen.burung.merpati.dara.Audio270337.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as for a loaded list, but without a save. expandPlaylist already
				// asked the manager to save after expanding.
				boolean pendingTrackPlaying = !(audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

	        	RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getPlaylistMode();
				
				Playlist list = Audio270337_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Retain the current track position.
					retainCurrentTrackPosition(playlist);

					refreshPlaylistList();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					if (pendingTrackPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Hide the refresh spinner.
				hideRefreshSpinner();
			} else if (!"com.syrefen.burung.merpati.dara.Audio270337.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.syrefen.burung.merpati.dara.Audio270337.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING has
				// an effect, which is to stop the spinner.
				String status = intent.getStringExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;

						default:
							break;
					}
				}
			}
		}
	}
	
	// Keeps the track the service is playing selected in the new list and hands the list to the service.
	private void retainCurrentTrackPosition(Playlist list) {
		if (audioService != null && list != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				if (! serviceList.isEqualTo(playlist)) {
					if (! serviceList.isSamePlaylist(list)) {
						return;
					}

					int currentTrackIndex = serviceList.getCurrentIndex();
					if (currentTrackIndex == -1 || ! AudioItem.areSame(serviceList.getItem(currentTrackIndex),
							audioService.getCurrentItem())) {
						AudioItem audioFile = audioService.getCurrentItem();
						if (audioFile != null) {
							// For example, if the service's current index no longer points at the
							// playing item, and that item is at position 5 of the new list, the
							// new list's current index becomes 5. If neither search finds it, the
							// index stays unchanged.
							currentTrackIndex = list.indexOf(audioFile);
							if (currentTrackIndex == -1) {
								currentTrackIndex = list.indexOfUrl(audioFile.url);
							}
						} else {
							currentTrackIndex = -1;
						}
					}

					// Update the current track.
					if (list.isValidIndex(currentTrackIndex)) {
						list.setCurrentIndex(currentTrackIndex);
					}
				}

				// The player state is copied whenever the service has a list. The new list is then
				// handed to the service, even when the service had none.
				list.playerState = audioService.getState();
			}

			audioService.setPlaylist(list);
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * Asks the manager to load the JSON file with the given max age in milliseconds.
	 * PLAYLIST_LOADED makes the receiver adopt the list, and PLAYLIST_NOT_LOADED makes it expand.
	 */
	private void loadPlaylist(long contentListCacheMaxAge) {
		// Load the saved playlist.
		Intent intent = new Intent("com.syrefen.burung.merpati.dara.Audio270337.PlaylistManager.action.LOAD",
				null, this, Audio270337_PlaylistManager.class);
		intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", "Audio270337_playlist.json");
		intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.MAX_AGE_MILLISECS", contentListCacheMaxAge);
		startService(intent);
	}

	/**
	 * Creates the adapter once and later only repoints it, then scrolls to the saved row. The
	 * first-track start here matches onServiceConnected, so whichever first sees both a playlist
	 * and a service plays track 0 and clears needsInitialLoad.
	 */
	void refreshPlaylistList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
						playlist, R.layout.audio_list_row_audio270337));
			} else {
				// Point the existing adapter at the new playlist.
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore the list index, if any.
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				int listIndex = settings.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// If this is the first time the activity has run, start the first track.
			if (needsInitialLoad && playlist != null && audioService != null) {
				boolean playlistSet = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && ! playlistSet) {
					playTrackAt(0);
				}

				needsInitialLoad = false;
			}
		}
	}

	// True when the cache service holds a local file for this address.
	private boolean isCachedFilePresent(String uri) {
		// False without a bound cache service or with a null or empty URI. Otherwise it checks
		// that the path the cache service reports exists on disk.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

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
	
	/**
	 * Ignores every service broadcast unless the service holds this activity's playlist. This
	 * keeps another playlist's playback from touching these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isCurrentPlaylistPlaying()) {
				if ("com.syrefen.burung.merpati.dara.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.STATE");
					intent.getIntExtra("com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE", 0);

					// The STATE extra must name a PlayerState. A missing or unknown value makes
					// valueOf throw.
					switch (PlayerState.valueOf(state)) {
						// Preparing loads the new title, shows the pause button, stops the blink
						// with the time visible, and resets the progress to 0:00.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);

							if (blinkTask != null && currentTimeView != null) {
								blinkTask.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							setCurrentTimeText("0:00");
							break;

						// Playing calls updateSeekBar, which sets the new duration and restarts
						// the one-second progress loop.
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);

							if (blinkTask != null && currentTimeView != null) {
								blinkTask.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							break;

						// Paused shows the play button and starts the time blink. The progress
						// loop ends by itself because isPlaying is false.
						case Paused:
							updatePlayPauseButtons(false);

							if (blinkTask != null) {
								blinkTask.start();
							}
							break;

						case Stopped:
							// The seek bar is looked up again because onStop clears it. A title
							// showing a real track is blanked, while the no_track text is left as
							// it is.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);

							if (blinkTask != null && currentTimeView != null) {
								blinkTask.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;

						default:
							break;
					}

					// Update the adapter.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.syrefen.burung.merpati.dara.broadcast.POSITION_CHANGED".equals(action)) {
					// Moves the bar and the label to the broadcast position, with 0 when the extra
					// is absent.
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.syrefen.burung.merpati.dara.extra.SEEK_POSITION", 0);

						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.syrefen.burung.merpati.dara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Update the title text.
					String text = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.NOW_PLAYING_TEXT");
					// Empty text shows the no_track string. When the service is stopped and the
					// title already shows a real track, the title is blanked instead of taking the
					// new text.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else {
					    if (audioService != null && audioService.getState() == PlayerState.Stopped &&
								statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
					setTrackTitle(text);
				} else if (!"com.syrefen.burung.merpati.dara.broadcast.TRACK_CHANGED".equals(action)
						&& "com.syrefen.burung.merpati.dara.broadcast.ERROR".equals(action)) {
					// An error message replaces the title. A missing message leaves the title
					// unchanged.
					String errorMessage = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}
	
	// Brings the cache states of the playlist's files in line with the player.
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * doInBackground reads the playlist and both services through this reference on the task's
		 * worker thread.
		 */
		Audio270337 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] objects)
		{
			boolean updateRequired;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// With the player bound, each cached item has three checks. Its saved flag is kept
				// only when CacheSettings.isCacheEnabled() is true and the file exists. A QUEUED
				// item is downloaded when auto-download is on and it is downloadable and not live.
				// PLAYING or STREAMING is reset to STOPPED when the item is not the service's
				// current one.
				boolean autoDelete = CacheSettings.isCacheEnabled();
				boolean allowDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean isPlaylistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service holds another playlist, AudioItem.empty() stands in as the
					// current item for the matches checks.
					AudioItem currentItem = isPlaylistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					updateRequired = false;
					// isCancelled is checked before each item, so cancelling in onStop stops the
					// pass between items.
					for (int i = 0; i < count && ! isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String fileKey = item.url;
							boolean isUsed = item.matches(currentItem);

							if (activity.audioCacheService.hasItem(fileKey))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(fileKey);

								// Clear the saved flag when the local file is not usable.
								if (cacheItem.saved && ! (autoDelete && activity.isCachedFilePresent(fileKey)))
								{
									activity.audioCacheService.setSaved(fileKey, false);
									updateRequired = true;
								}

								CacheState state = cacheItem.status;
								if (allowDownload && state == CacheState.QUEUED)
								{
									if (item.isDownloadable() && ! item.type.isLive())
									{
										activity.audioCacheService.download(item.url, false, false);
									}
								}
								else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
										&& (! isPlaylistActive || ! isUsed))
								{
									activity.audioCacheService.setStatus(fileKey, CacheState.STOPPED);
									updateRequired = true;
								}
							}

							// Mark the currently playing file - if any.
							if (isPlaylistActive && isUsed)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(fileKey, CacheState.STREAMING);
										updateRequired = true;
									}
									else
									{
										activity.audioCacheService.setStatus(fileKey, CacheState.PLAYING);
										updateRequired = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(fileKey, CacheState.PAUSED);
									updateRequired = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a player service, only the saved-flag rule is applied.
					int count = activity.playlist.size();
					updateRequired = false;
					for (int i = 0; i < count && ! isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String fileKey = item.url;
							if (activity.audioCacheService.hasItem(fileKey)
									&& activity.audioCacheService.getItem(fileKey).saved
									&& ! (autoDelete && activity.isCachedFilePresent(fileKey)))
							{
								activity.audioCacheService.setSaved(fileKey, false);
								updateRequired = true;
							}
						}
					}
				}
			}
			else
			{
				updateRequired = false;
			}

			// The result reports whether any cache entry changed, so onPostExecute redraws the
			// list only when needed.
			return new Boolean(updateRequired);
		}

		@Override
		protected final void onPostExecute(Object o)
		{
			Boolean updateRequired = (Boolean) o;
			if (! isCancelled() && updateRequired && activity.recyclerView != null)
			{
				// Refresh the list.
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	private boolean canWriteSettings() {
		// From API 23 onward, writing system settings needs a permission that
		// Settings.System.canWrite reports. Earlier versions always allow it.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1, 2 and 3 are the sound types passed by saveWithPermission. An empty
		// grantResults array means the request was cancelled. The pending pair is cleared for
		// every code, including the codes handed to the base class.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestSource, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestSource, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestSource, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingRequestSource = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 returns from the write-settings screen. If the permission is now held,
		// saveWithPermission runs again and moves on to the storage permission. Otherwise the
		// pending pair is dropped. The base class sees every result.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// We got permission. We can complete the save operation now.
				if (pendingRequestCode != -1 && pendingRequestSource != -1) {
					saveWithPermission(pendingRequestCode, pendingRequestSource);
				}
			} else {
				// Not enabled. Reset our pending flags.
				pendingRequestCode = -1;
				pendingRequestSource = -1;
			}
		}

		// Pass any other requests along to the activity base class.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// Used as the screen title in analytics.
		return getString(R.string.Audio270337_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of possible parent activities, read from the activity_000_classes array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Decided by the shared helper with the "material" argument.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		// The base class calls this hook to set the audio_main layout that onCreate's lookups rely
		// on.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
}
