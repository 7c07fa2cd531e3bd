/*
 * Drives an audio player screen: a track list plus a footer with play, pause, previous, next,
 * seek, shuffle and repeat controls, all backed by a bound AudioService that plays the audio and
 * reports back through broadcasts. The playlist comes either straight from resource arrays or,
 * when it is expandable, from the playlist manager service, whose load, expand and save steps hand
 * lists through a static slot and report their outcome via broadcasts; each new list is reconciled
 * with the service's own list so the current track carries over. The audio service is bound and
 * the three receivers registered in onStart, and all are released in onStop, while shuffle and
 * repeat modes live in shared preferences and are mirrored onto the local and service playlists.
 * Long-press menus set a track as a ringtone, notification or alarm sound through a chain of
 * settings and storage permission steps, share it, or show track info in a progress dialog that is
 * replaced by an info dialog once metadata arrives.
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

import java.io.File;
import java.io.IOException;

/**
 * This activity shows the audio playlist and the player controls.
 */
public class Audio270345 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener,
        PlaylistAdapter.PlaylistContextMenuListener {
    /**
     * Static, so one value is shared by every instance of this activity for as long as the process
     * lives, unlike the instance fields below that start fresh on each recreation.
     */
    private static boolean sFirstLaunch = true;
    /** Checks whether the parent activity can be reached. */
    private static AndromoActivity.ActivityHelper sParentChecker = new AndromoActivity.ActivityHelper();

    /** Type of save-ringtone request that is pending, waiting on app permission to be granted, if any. */
    private int pendingRequestType = -1;
    /** Index of the track being used for a pending save-ringtone request, if any. */
    private int pendingTrackIndex = -1;

    /** The playlist shown by this activity. */
    private Playlist playlist;
    /** The type of player read from the preferences. */
    private PlayerType playerType = PlayerType.STREAM;

    /** Track info dialog: persistent title. */
    String trackInfoTitle;
    /** Track info dialog: persistent album. */
    String trackInfoAlbum;
    /** Track info dialog: persistent artist. */
    String trackInfoArtist;
    /** Track info dialog: persistent year. */
    String trackInfoYear;
    /** Track info dialog: persistent live info. */
    String trackInfoShoutcast;
    /** Track info dialog: persistent description. */
    String trackInfoDescription;
    /** Track info dialog: persistent scroll Y position of the description. */
    int trackInfoScrollY;
    /** Audio item whose track info is currently being fetched. */
    AudioItem pendingTrackInfoItem;
    /** Task that's fetching the track info. */
    TrackInfoTask trackInfoTask;
    /** Location of the most recent live item that returned no metadata. */
    volatile String lastBadHtml;

    /** Toast used to show short messages, initialized on-demand. */
    private Toast toast = null;

    /** Service being used to play audio. */
    private AudioService audioService;
    /** Flag to indicate whether the audio service is bound. */
    private boolean serviceBound = false;
    /** Flag to indicate whether binding is in progress. */
    private boolean bindRequested = false;

    /** Service being used to download & cache audio. */
    private AudioCacheService cacheService;
    /** Flag to indicate whether the audio cache service is bound. */
    private boolean cacheBound;
    /** Status text view, initialized on-demand. */
    private TextView trackTitleView;

    /** Blink controller for the current time label. */
    private BlinkController blinkController;
    /** Flag to enable the ringtone action. */
    private boolean ringtoneEnabled = true;
    /** Flag to enable the notification sound action. */
    private boolean notificationEnabled = true;
    /** Flag to enable the alarm sound action. */
    private boolean alarmEnabled = true;
    /** Flag to enable the share action. */
    private boolean shareEnabled = true;
    /** Flag indicating whether the share option is visible in the toolbar options. */
    private boolean shareOptionVisible = true;
    /** Time label view, initialized on-demand. */
    private TextView currentTimeView;
    /** Seek bar view, initialized on-demand. */
    private SeekBar seekBar;
    /** Total time label view, initialized on-demand. */
    private TextView totalTimeView;
    /** Active color used for controls in the footer. */
    private int activeColor = -536870913;
    /** Inactive color used for controls in the footer. */
    private int inactiveColor = -536870913;
    /** Flag to indicate whether the blinking time label is visible. */
    private boolean blinkOn = false;

    /** Saved rotation of the display. */
    private int displayRotation = -1;
    /** Flag to indicate whether the playlist is expandable. */
    private boolean playlistExpandable;
    /** Flag to indicate whether this activity is being restarted on a retained instance. */
    private boolean retainingInstance;
    /** Flag to indicate whether the initial playlist sync should occur. */
    private boolean needsInitialSync;
    /** Flag to start showing the progress wheel when the refresh menu item becomes available. */
    private boolean startProgressWhenReady;
    /** Flag to add or remove the refresh menu item based on whether there's an expandable playlist. */
    private boolean needRefreshAction;
    /** Refresh menu item used to request playlist refresh, initialized on-demand. */
    private MenuItem refreshMenuItem;
    /** Flag indicating whether the track info dialog is presently visible. */
    boolean showingTrackInfo;
    /** Handler with the main message queue, used to update the UI. */
    private final Handler handler = new Handler();
    /** Status text retrieved from the player. */
    private String statusText;
    /** Track list. */
    protected RecyclerView trackRecycler;
    /** List layout manager. */
    protected LinearLayoutManager trackLayoutManager;
    /** Cache state listener. */
    private CacheHandle cacheListener;
    /** Task used to scan the cache state asynchronously. */
    private CacheStateTask cacheTask;
    /** SetRingtone service receiver, initialized on-demand. */
    private SetRingtoneReceiver ringtoneReceiver;
    /** PlaylistManager service receiver, initialized on-demand. */
    private PlaylistManagerReceiver playlistReceiver;
    /** AudioService receiver, initialized on-demand. */
    private AudioServiceReceiver audioServiceReceiver;

    /** Value used to look up the app name for the share text. */
    int defaultColor = -1;

    /**
     * Current toolbar color.
     */
    private int toolbarColor;

    /** Track info view when the info dialog is opened. */
    private View trackInfoView;

    /** Button that starts or resumes playback, initialized on-demand. */
    private ImageButton playButton;
    /** Button that pauses playback, initialized on-demand. */
    private ImageButton pauseButton;

    /** Service connection to a playback service. */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs once the bind started in onStart or playTrackAt completes. It unwraps the service,
        // refreshes the footer, then reconciles playlists: a non-empty service list that
        // isSamePlaylist to ours is adopted, otherwise the service receives ours. Finally the
        // indicators are redrawn from the saved modes.
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder must be a ServiceBinder; any other binder type makes this cast throw
            // ClassCastException, and the serviceReference must still hold the service for the
            // calls below to work.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Runs before the playlist reconciliation below, so isCurrentPlaylistPlaying inside
            // updateSeekBar compares against whatever list the service held before this activity
            // connected; the bar may be left disabled until a later state broadcast calls
            // updateSeekBar again.
            updateSeekBar();
            // A paused service blinks the time label.
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // playlist is still null while an expandable playlist is being loaded by the playlist
            // manager; in that case reconciliation is left to syncServicePlaylist when
            // PlaylistManagerReceiver gets the list.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service list means the service has nothing worth keeping, so
                // it is handed ours; a non-empty one is kept as is and only adopted here when it
                // is the same playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // After this assignment the activity and the service refer to one Playlist
                        // object, so the current index and modes changed by either side are seen
                        // by the other without copying.
                        playlist = servicePlaylist;

                        // startIndex is reset to 0 wherever this activity hands the service a
                        // playlist or sends it a control intent from the context menu, and auto
                        // play is switched off along with it.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // The adapter is null when setupTrackList has not run yet; when present it
                        // is pointed at the service's instance so the rows read the shared current
                        // index.
                        PlaylistAdapter adapter = (PlaylistAdapter)trackRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Only set on a fresh create; the first track starts at most once, when the service
                // is idle or paused on another list, and the flag is cleared, so a later reconnect
                // or setupTrackList doesn't start it again.
                if (needsInitialSync) {
                    // isCurrentPlaylistPlaying is evaluated after the reconciliation above, so a
                    // service paused on this same list stays paused, while a stopped one, or one
                    // paused on another list, starts at track 0.
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylistPlaying())) {
                        playTrackAt(0);
                    }
                    needsInitialSync = false;
                }
            }

            // The indicators follow the saved preference values rather than the playlist fields,
            // because setShuffleMode and setRepeatMode always write the preferences and the
            // playlist may still be absent.
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            updateShuffleIndicator(shuffleMode);

            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference, so branches that test
            // audioService != null still call into it until onDestroy sets it to null.
            serviceBound = false;
        }
    };

    /** Connection to the audio cache service. */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Gives the activity a direct handle on the cache service; context menu groups 11, 12, 13,
        // 18 and 19 and CacheStateTask use it when present, and otherwise fall back to intents or
        // skip the step.
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // The same fixed file name is passed on every connection, including a reconnection
            // after onServiceDisconnected.
            cacheService.queueFile("Audio270345_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            // Clearing the listener together with the flag means a later connection starts without
            // the listener that belonged to the lost one.
            cacheListener = null;
        }
    };

    /** Runnable to update the seek bar. */
    private Runnable progressUpdater = new Runnable() {
        // Self-rescheduling tick: each run reads the service position, updates the bar and label,
        // and posts itself again one second later only while the service reports playing, so the
        // ticking ends by itself on pause or stop.
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                final int position = audioService.getPosition();
                // -1 means the service has no position; the bar still receives -1, which SeekBar
                // clamps to its minimum of 0, and the label is set to 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // Update again unless the audio service is not playing
                if (audioService.isPlaying()) {
                    // The delay is posted through the seek bar; after onStop has cleared the
                    // seekBar field the next run stops at the null check above and does not post
                    // again.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The blink controller is built here so it exists before onCreate and before any service
     * callback; start and stop are driven by the pause and play states seen in the service
     * connection and the receivers.
     */
    public Audio270345() {
        // Toggles the visibility of the current time label in the footer
        blinkController = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    // blinkOn holds the visibility to apply on this tick and is flipped
                    // afterwards; starting from false, successive ticks give invisible, visible,
                    // invisible, and so on.
                    if (blinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkOn = !blinkOn;
                }
            }
        });
    }

    /** {@inheritDoc} */
    @Override
    public final void onTrackClick(final int position) {
        // A negative position is ignored; any other value goes to playTrackAt, which moves the
        // playlist index and only contacts the service when the adapter has an item there.
        if (position >= 0) {
            playTrackAt(position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio270345_activity_title);

        // Inflate the player controls from the layout stub
        ViewStub playerControlsStub = (ViewStub)findViewById(R.id.music_controls);
        // With setInflatedId(NO_ID) the inflated root keeps whatever id its own music_controls
        // layout gives it instead of being assigned a new one.
        if (playerControlsStub != null) {
            playerControlsStub.setLayoutResource(R.layout.music_controls);
            playerControlsStub.setInflatedId(View.NO_ID);

            View contentView = playerControlsStub.inflate();
            if (contentView == null) {
                playerControlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields because updatePlayPauseButtons toggles their visibility
        // on every state broadcast; it uses the same lazy lookup, so calls that come before this
        // point still find them.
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

        // All footer buttons share this activity as their listener, and onClick tells them apart
        // only by view id, so the ids used here must match the branches there.
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicatorButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorButton != null) {
            shuffleIndicatorButton.setOnClickListener(this);
        }

        ImageButton repeatIndicatorButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicatorButton != null) {
            repeatIndicatorButton.setOnClickListener(this);
        }

        // The recycler is used without a null check here and in playTrackAt and several handlers,
        // so the audio_main layout must contain R.id.recycler; fixed size lets RecyclerView skip
        // resizing itself when the adapter's contents change.
        trackRecycler = (RecyclerView)findViewById(R.id.recycler);
        trackRecycler.setHasFixedSize(true);

        trackLayoutManager = new LinearLayoutManager(this);
        trackRecycler.setLayoutManager(trackLayoutManager);

        // -1 marks the color as not yet fetched, so only the first create of this instance asks
        // for the theme color; the share texts later pass it to AppNameUtils.getAppName.
        if (defaultColor == -1) {
            defaultColor = AppNameUtils.getThemeColor(this);
        }

        // Becomes true when either the progress dialog or the info dialog was up at save time; it
        // is used below to pass a zero maximum age when loading the playlist.
        boolean isDialogOpen = false;
        if (savedInstanceState != null) {
            // These keys must match the ones written in onSaveInstanceState; a missing key yields
            // false, null or the given default rather than failing.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A non-null item means the progress dialog (id 3) was open, and onPrepareDialog reads
            // this field to start the fetch again when that dialog is shown.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            isDialogOpen = pendingTrackInfoItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The footer title is restored from the saved text before the service connects;
            // setTrackTitle also writes the value back into statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // True only on a fresh create; onServiceConnected and setupTrackList each clear it after
        // their check, whichever first runs with both a playlist and a connected service.
        needsInitialSync = savedInstanceState == null;

        // Check whether the playlist manager is loading the playlist
        if (!Audio270345_PlaylistManager.isLoading(this)) {
            // Check whether the playlist is expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio270345_track_types,
                    R.array.Audio270345_track_files);
            // isExpandable is decided from the track types and files arrays; an expandable list
            // must be built by the playlist manager, so the track list stays empty until a
            // PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast arrives.
            if (playlistExpandable) {
                /*
                 * We have an expandable playlist so make sure we have the 'refresh playlist'
                 * menu item, then schedule loading the playlist
                 */
                needRefreshAction = true;

                // Expire cached playlist after 1 day, unless a track info dialog is being restored
                long expirationMillisecs = 1000 * 60 * 60 * 24;
                // 1000 * 60 * 60 * 24 is evaluated in int arithmetic as 86,400,000, well inside
                // the int range, before it is widened to long; a dialog being restored replaces it
                // with 0.
                if (showingTrackInfo || isDialogOpen) {
                    expirationMillisecs = 0;
                }
                // loadPlaylist only starts the manager service; its outcome comes back
                // asynchronously through PlaylistManagerReceiver, which onStart registers after
                // this method has returned.
                loadPlaylist(expirationMillisecs);
            } else {
                // Create the local playlist right away using the expander
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // expandPlaylist sets the same id, so both ways of building this activity's list
                // label it identically.
                expander.playlistId = "Audio270345/playlist_753552_672437_270345";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio270345_track_files, R.array.Audio270345_track_titles,
                        R.array.Audio270345_track_descriptions, R.array.Audio270345_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC; // from app resources

                // Read the playlist settings from persistent preferences
                resourceExpander.shuffleMode = getSavedShuffleMode();
                // Like the shuffle mode set just above, the repeat mode is read from preferences,
                // so a list rebuilt from resources opens in the modes the user last chose.
                resourceExpander.repeatMode = getSavedRepeatMode();
                resourceExpander.className = this.getClass().getName();

                // Build the new playlist & set up the track list adapter
                playlist = resourceExpander.build();
                // Binding starts only in onStart, so audioService is still null at this point on
                // any create; setupTrackList therefore skips its initial-sync branch and
                // onServiceConnected performs it instead.
                setupTrackList();
            }
        } else {
            /*
             * We're loading. If there's no saved instance, check whether the playlist is
             * expandable. If we're already expanding, show the progress wheel.
             */
            if (savedInstanceState == null) {
                // While a load is running, a fresh create must work out the expandable flag and
                // the refresh item need itself; after a recreation both come from the saved bundle
                // read above.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio270345_track_types,
                        R.array.Audio270345_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the refresh spinner; if the options menu is not built
            // yet, startRefreshAnimation keeps the request in startProgressWhenReady for
            // onCreateOptionsMenu.
            if (Audio270345_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Allow the hardware volume controls to control the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.setup(this, adLayout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the active color from the toolbar theme's text color;
        // onToolbarSwatchReady later calls it again with a real contrast color.
        applyThemeColors(-1);
    }

    /** {@inheritDoc} */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind to the audio service
        if (!serviceBound && !bindRequested) {
            // bindRequested stops a second bindService while the first connection is still
            // pending; onStop unbinds when either flag is set and clears both, and playTrackAt
            // sets it when it binds.
            bindRequested = true;

            Intent startIntent = new Intent("com.syrefen.burung.merpati.dara.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; bindService does not pass
            // this START intent to onStartCommand, it only identifies the service to bind.
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for broadcasts from the audio service
        if (audioServiceReceiver == null) {
            // Each receiver field doubles as its registered flag: onStart registers only when the
            // field is null and onStop unregisters and nulls it, so a start without a matching
            // stop never registers twice.
            IntentFilter filter = new IntentFilter("com.syrefen.burung.merpati.dara.broadcast.STATE_CHANGED");
            filter.addAction("com.syrefen.burung.merpati.dara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.syrefen.burung.merpati.dara.broadcast.POSITION_CHANGED");
            filter.addAction("com.syrefen.burung.merpati.dara.broadcast.TRACK_CHANGED");
            filter.addAction("com.syrefen.burung.merpati.dara.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // Passing AudioService.BROADCAST_PERMISSION limits delivery to broadcasters that hold
            // that permission.
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter, AudioService.BROADCAST_PERMISSION, null);
            }
        }

        // Register for broadcasts from the SetRingtone service
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syrefen.burung.merpati.dara.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.syrefen.burung.merpati.dara.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register for broadcasts from the playlist manager
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.syrefen.burung.merpati.dara.Audio270345.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.syrefen.burung.merpati.dara.Audio270345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.syrefen.burung.merpati.dara.Audio270345.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.syrefen.burung.merpati.dara.Audio270345.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.syrefen.burung.merpati.dara.Audio270345.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the footer on every start; when audioService is still null the bar is disabled
        // here and onServiceConnected calls updateSeekBar again once the service is available.
        updateSeekBar();
    }

    /** {@inheritDoc} */
    @Override
    protected void onStop() {
        super.onStop();

        /*
         * If we're using an expandable playlist, save its contents to a persistent file
         * if we're not saving it already.
         */
        if (playlistExpandable && !Audio270345_PlaylistManager.isSaving(this)) {
            // savePlaylistToFile also publishes the current list through setCurrentPlaylist, so
            // the manager saves this activity's instance; isSaving keeps a second save from being
            // requested while one is running.
            savePlaylistToFile();
        }

        if (cacheTask != null) {
            // Cancel any pending cache state scan
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested covers a bind whose connection has not completed yet, so a pending bind is
        // released too and the next onStart binds afresh.
        if (serviceBound || bindRequested) {
            // Unbind the audio service
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            // Unregister for broadcasts from the audio service
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear references to views
        trackTitleView = null;
        // Only these two view fields are dropped: updateSeekBar and setTrackTitle look them up
        // again, and progressUpdater stops at its null check once seekBar is null.
        seekBar = null;
        // Besides collapsing the spinner this clears startProgressWhenReady, so an expansion still
        // running when the activity stops does not show the spinner when the menu is next built.
        stopRefreshAnimation();
    }

    /**
     * Persists the current repeat mode.
     * @param repeatMode Current {@link com.syrefen.burung.merpati.dara.Playlist.RepeatMode}.
     * @param toastMessage Toast message to display, if any.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // Apply the new mode to the service
        if (audioService != null) {
            // The new mode goes to the service, the local list, the indicator and the preferences
            // in turn; each target is skipped when absent, but the preference write does not
            // depend on the service or the playlist.
            audioService.setRepeatMode(repeatMode);
        }

        // Update our local playlist as well
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Persist the new setting
        SharedPreferences sharedPrefs = getSharedPreferences("com.syrefen.burung.merpati.dara.AudioActivity",
                Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                // Stored by enum name; getSavedRepeatMode parses it back with valueOf, so renaming
                // an enum constant makes previously saved values throw IllegalArgumentException
                // when read.
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously on the calling thread before returning, so the value
                // is on disk before the toast below is shown.
                editor.commit();
            }
        }

        // Show a toast to help indicate the action was triggered
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Gets the saved shuffle mode.
     * @return {@link com.syrefen.burung.merpati.dara.Playlist.ShuffleMode}.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences sharedPrefs = getSharedPreferences("com.syrefen.burung.merpati.dara.AudioActivity",
                Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            // Because a default name is passed, a missing key yields SEQUENTIAL and mode is set
            // whenever preferences are available; the fallbacks below run only if
            // getSharedPreferences returned null. An unknown stored name makes valueOf throw
            // IllegalArgumentException.
            String modeName = sharedPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                // Use the default playlist shuffle mode
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Gets the saved repeat mode.
     * @return {@link com.syrefen.burung.merpati.dara.Playlist.RepeatMode}.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences sharedPrefs = getSharedPreferences("com.syrefen.burung.merpati.dara.AudioActivity",
                Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            // Same scheme as the shuffle mode: a missing key yields OFF, an unknown stored name
            // throws IllegalArgumentException, and the playlist and service fallbacks apply only
            // without preferences.
            String modeName = sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                // Use the default playlist repeat mode
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Applies and persists a new {@link Playlist.ShuffleMode} value.
     * @param shuffleMode Current {@link com.syrefen.burung.merpati.dara.Playlist.ShuffleMode}.
     * @param toastMessage Toast message to display, if any.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Shuffling happens only when entering SHUFFLE; switching to SEQUENTIAL only changes the
        // mode field here and does not reorder the list.
        if (playlist != null) {
            // Update the shuffle mode
            playlist.shuffleMode = shuffleMode;

            // If the mode is 'shuffle' make sure to shuffle the playlist
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Also update the service's playlist
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            // Update the shuffle mode
            servicePlaylist.shuffleMode = shuffleMode;

            /*
             * If the mode is 'shuffle' make sure to shuffle the service's playlist,
             * unless it has the same tracks as the playlist our activity is using.
             */
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when its order differs from the activity's
                // list, which was shuffled above; if both fields point to the same object it has
                // already been shuffled once there. With no local playlist it is shuffled
                // unconditionally.
                if (playlist != null? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Persist the new setting
        SharedPreferences sharedPrefs = getSharedPreferences("com.syrefen.burung.merpati.dara.AudioActivity",
                Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Show a toast to help indicate the action was triggered
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Updates the shuffle indicator to show whether the current playlist is shuffled.
     * @param shuffleMode Current {@link com.syrefen.burung.merpati.dara.Playlist.ShuffleMode}.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            // SHUFFLE keeps the current drawable and tints it with activeColor; SEQUENTIAL and any
            // other value reset the drawable and use inactiveColor, so on and off differ only in
            // color.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the repeat indicator to show the current repeat mode.
     * @param repeatMode Current {@link com.syrefen.burung.merpati.dara.Playlist.RepeatMode}.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            // OFF and ALL_TRACKS share the plain repeat icon and differ in tint, while ONE_TRACK
            // switches to the repeat-one icon.
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatView.setColorFilter(primaryColor);
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets up the track list adapter with the current playlist.
     */
    void setupTrackList() {
        // Called from onCreate for resource playlists and from PlaylistManagerReceiver after a
        // load or expansion; the first call creates the adapter and later calls hand the new
        // playlist to the same adapter.
        if (trackRecycler != null) {
            if (trackRecycler.getAdapter() == null) {
                // The activity fills three constructor parameters; it is a Context and implements
                // both PlaylistAdapter listener interfaces.
                trackRecycler.setAdapter(
                        new PlaylistAdapter(this, this, this, playlist,
                                R.layout.audio_list_row_audio270345));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)trackRecycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the saved list position
            SharedPreferences activityPrefs = getPreferences(Context.MODE_PRIVATE);
            if (activityPrefs != null) {
                // listIndex is written by saveListPosition in onPause and before a refresh; the
                // default of 0 scrolls to the top when nothing has been saved.
                int index = activityPrefs.getInt("listIndex", 0);
                if (trackLayoutManager != null) {
                    trackLayoutManager.scrollToPosition(index);
                }
            }

            /*
             * If the playlist needs an initial sync, play the first track if the service
             * is idle, or paused on another playlist.
             */
            if (needsInitialSync && playlist != null && audioService != null) {
                // For example, a stopped service, or one paused on a different list, starts track
                // 0, while one paused on this same list stays paused; the flag is cleared in both
                // cases so the check runs once.
                final boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrackAt(0);
                }

                needsInitialSync = false;
            }
        }
    }

    /**
     * Updates the seek bar that reflects the player's current playback position.
     */
    private void updateSeekBar() {
        // The bar is looked up on every call because onStop clears the field; if the layout has no
        // seek bar nothing else in this method runs.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service holds this activity's playlist; otherwise
            // it is disabled and its max, progress and listener are left unchanged.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // Max, progress and both labels all use the units of getDuration and
                    // getPosition, which TimeFormatter also receives, so the bar's range matches
                    // the track length.
                    seekBar.setMax(audioService.getDuration());

                    // Add the track title, if not set
                    if (trackTitleView == null) {
                        // trackTitleView is null after onStop and after playTrackAt, so the first
                        // update after either refreshes the title from the service's now-playing
                        // text.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Set the current position
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Start updating the seek bar if the player is playing
                    if (audioService.isPlaying()) {
                        // Each call that finds the service playing posts another tick, and the
                        // tick keeps rescheduling itself while playback lasts.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Add a seekbar listener to respond to changes in track position
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // The listener is replaced on every updateSeekBar call; changes made from code
                    // arrive with fromUser false and are ignored, so the position updates set
                    // above are never sent back to the service as seeks.
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // When the service is on another playlist a drag only updates the time
                            // label and sends no seek.
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            // Update the time label to reflect the user's selection
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });

                // The service's playing flag is passed in, and updatePlayPauseButtons additionally
                // requires the service to hold this playlist before showing pause.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Sets the label text for the current time.
     * @param timeText Time text to use.
     */
    private void setCurrentTimeText(final String timeText) {
        // The label is cached after the first successful lookup and, unlike seekBar, is not
        // cleared in onStop; the blink controller and the receivers reuse the same field.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Sets the label text for the total time.
     * @param timeText Time text to use.
     */
    private void setTotalTimeText(final String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Shows either the play or the pause button, depending on the playback state.
     * @param playing If <i>true</i>, the audio service is presently playing, or about to play.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        // Pause is shown only while playing with the service on this playlist; in every other case
        // play is shown, so when both views exist exactly one of them is visible.
        final boolean isCurrent = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isCurrent? ImageButton.GONE : ImageButton.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isCurrent? ImageButton.VISIBLE : ImageButton.GONE);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(final View view) {
        // Dispatches by view id: transport buttons become intents sent to the service with actions
        // supplied by the service itself, while the shuffle and repeat indicators change the
        // persisted modes.
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                // Handing over the playlist before starting means play always targets this
                // activity's list, even when the service was on another one; the index sent is the
                // list's current index, or 0 without a playlist.
                if (audioService != null) {
                    // Make sure the service uses the current playlist and then play
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // Forward the action to the audio service
                    final Intent actionIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());

                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    actionIntent.putExtra("com.syrefen.burung.merpati.dara.extra.TRACK_INDEX", index);
                    actionIntent.putExtra("com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE", 0);
                    // startService delivers the action to the bound service, and a started service
                    // keeps running after this activity unbinds in onStop.
                    startService(actionIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    final Intent actionIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(actionIntent);
                }
            } else if (viewId == R.id.stop) {
                // Send the 'stop' action to the audio service
                if (audioService != null) {
                    final Intent actionIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(actionIntent);
                }
            } else if (viewId == R.id.prev) {
                // Send the 'previous' action to the audio service
                if (isCurrentPlaylistPlaying()) {
                    final Intent actionIntent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(actionIntent);
                } else if (playlist != null) {
                    // Without the service on this list, previous only moves the local current
                    // index and redraws the rows; a later play press starts from that index
                    // because the play branch reads getCurrentIndex.
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                // Send the 'next' action to the audio service
                if (isCurrentPlaylistPlaying()) {
                    final Intent actionIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(actionIntent);
                } else if (playlist != null) {
                    // Next works the same way, moving the local index with the MANUAL reason and
                    // redrawing the rows without contacting the service.
                    playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The toggle reads the persisted mode rather than a playlist field, so the button
                // agrees with the preferences even before any playlist exists.
                Playlist.ShuffleMode mode = getSavedShuffleMode();

                // Pressing the shuffle button toggles the shuffle mode
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();

                /*
                 * Pressing the repeat indicator cycles through the various repeat modes:
                 * Off -> Current track -> All tracks -> Off
                 */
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

                    // A mode outside the three known values leaves the repeat setting, the
                    // indicator and the preferences untouched.
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Shows a toast with the specified {@code message}.
     * @param message String with the message to show.
     */
    private void showToast(String message) {
        // One Toast is created lazily and reused with new text, so rapid presses reuse a single
        // toast instead of creating a new one each time; null or empty messages show nothing.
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

    /** {@inheritDoc} */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
        // Each menu item's id carries the track position and its group id the action (1 ringtone,
        // 2 notification, 3 alarm, 4 share, 6 info), which onContextItemSelected reads back; an
        // invalid index adds nothing.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; the sound and share actions are
                // still added for a valid index whose item is null, and those paths check for the
                // item again.
                menu.add(6, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone action additionally needs telephony; hasTelephony counts a missing
            // TelephonyManager as having it.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the track position set in onCreateTrackContextMenu; -1 marks an item not
        // created that way, which goes straight to the superclass.
        int position = item.getItemId();
        boolean handled = position != -1;
        if (!handled) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 3 share one flow: with the write-settings permission the sound is set after
        // the storage check, otherwise the user is sent to the system settings screen and the
        // request resumes in onActivityResult.
        switch (item.getGroupId()) {
            case 1:
                // Set the track as the default ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;

            case 2:
                // Set the track as the default notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;

            case 3:
                // Set the track as the default alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;

            case 4:
                // Share the selected track
                if (shareEnabled) {
                    // describeTrack returns an empty string when the item has neither a title nor
                    // a location, and the app name then fills the listening_to text instead.
                    Intent shareIntent;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String msg = describeTrack(audioItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppNameUtils.getAppName(this, defaultColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        shareIntent = null;
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 6:
                // Show information about the selected track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        // The item is stored before showDialog(3), because onPrepareDialog for the
                        // progress dialog reads pendingTrackInfoItem to decide which fetch to
                        // start.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Live items and items that are not downloadable are skipped; with a bound cache
            // service the download is requested directly, otherwise a DOWNLOAD intent carrying the
            // URL and the AUTOPLAY flag starts the service. This group passes true for that flag.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.url, false, true);
                        } else {
                            final Intent actionIntent = new Intent(
                                    "com.syrefen.burung.merpati.dara.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            actionIntent.putExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI", audioItem.url);
                            actionIntent.putExtra("com.syrefen.burung.merpati.dara.extra.AUTOPLAY", true);
                            startService(actionIntent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Identical to group 11 except that false is passed both as the third download
            // argument and as the AUTOPLAY extra, and no analytics getters are called.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.url, false, false);
                        } else {
                            final Intent actionIntent = new Intent(
                                    "com.syrefen.burung.merpati.dara.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            actionIntent.putExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI", audioItem.url);
                            actionIntent.putExtra("com.syrefen.burung.merpati.dara.extra.AUTOPLAY", false);
                            startService(actionIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; without it nothing is sent.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;

            // Groups 14 and 15 both play the track at the menu position, the same way a tap on the
            // row does.
            case 14:
                // Play the selected track
                playTrackAt(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrackAt(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop (groups 16 and 17) act only when the service holds this playlist and
            // the position is its current track, so the menu on any other row does nothing.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final Intent actionIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(actionIntent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final Intent actionIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(actionIntent);
                    }
                }
                break;

            // Restart resets the stored progress for the track to 0; when it is the service's
            // current track the service also seeks to 0. Rows are redrawn only if something
            // changed, which without a cache service happens only for the current track.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean saveState = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        saveState = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            saveState = true;
                        }
                    }
                    if (saveState) {
                        RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deleting goes through the bound cache service when there is one, otherwise a DELETE
            // intent with the item URL starts the service.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(audioItem.url);
                        } else {
                            final Intent actionIntent = new Intent(
                                    "com.syrefen.burung.merpati.dara.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            actionIntent.putExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI", audioItem.url);
                            startService(actionIntent);
                        }
                    }
                }
                break;

            // Any other group goes to the superclass, whose result replaces handled.
            default:
                handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Checks whether the app has permission to write device settings.
     * @return Boolean
     */
    private boolean canWriteSettings() {
        // Before API 23 write access to system settings is granted at install time, so true is
        // returned without asking.
        boolean hasPermission = true;

        // If this is Marshmallow or newer, check for the 'write settings' permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }

        return hasPermission;
    }

    /**
     * Shows a dialog with the specified message and listeners.
     * @param message        Message to show.
     * @param clickListener  Listener for the dialog buttons.
     * @param cancelListener Listener for canceling the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same click listener receives both buttons, so it must switch on the button id;
        // dismissing with back or an outside touch goes to the separate cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * Requests the 'Modify system settings' system permission.
     * @param requestType   The type of sound the user chose to save.
     * @param trackIndex    Index of track to save.
     */
    private void requestWriteSettings(final int requestType, final int trackIndex) {
        // The request is parked in the pending fields before the dialog shows, because the answer
        // arrives later in onActivityResult; the negative button and a cancel both clear them.
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens this app's own entry in the write-settings
                                // screen, so it must match the application id.
                                intent.setData(Uri.parse("package:com.syrefen.burung.merpati.dara"));
                                // Request code 50 is the value onActivityResult looks for.
                                Audio270345.this.startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /** {@inheritDoc} */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent intent) {
        // Result of the 'write settings' request
        if (requestCode == 50) {
            // The permission itself is queried again, so resultCode plays no part; on success the
            // parked request continues into setSoundWithPermission, otherwise it is dropped.
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /** {@inheritDoc} */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /** {@inheritDoc} */
    @Override
    protected void onUserLeaveHint() {}

    /** {@inheritDoc} */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /** {@inheritDoc} */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the framework retains state for a configuration change; onPause sets it back to
        // false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /** {@inheritDoc} */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a pending item is stored; when it is null the key is absent and onCreate reads null
        // back.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the info dialog shows;
        // otherwise no offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollViewHolder = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewHolder != null) {
                trackInfoScrollY = scrollViewHolder.getScrollY();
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

    /**
     * Gets the event name used for analytics.
     * @return String.
     */
    private static String getAnalyticsEventName() {
        // Lower-casing "Audio" and appending the suffix gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /** {@inheritDoc} */
    @Override
    protected void onPause() {
        super.onPause();

        // Store the current position so we can restore it when the list is loaded
        saveListPosition();

        retainingInstance = false;
    }

    /** {@inheritDoc} */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on restart: an EXPANDED status starts a new
        // expansion, a SAVED status reloads the file with the one-day limit, and any other status
        // leaves the list as it is.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio270345_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist, expiring it after 1 day
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /** {@inheritDoc} */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // cancel(true) allows the running fetch to be interrupted; the task field and the pending
        // item are then cleared so this instance no longer refers to the fetch.
        if (trackInfoTask != null) {
            // Cancel the task that's getting the track info
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // Dropping the service reference makes every audioService != null branch skip for the rest
        // of this instance's life.
        audioService = null;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Gets the 'listening to' text for a track, used when sharing.
     * @param item      Track to describe.
     * @return String.
     */
    private String describeTrack(AudioItem item) {
        // Example: title "Song", album "Live", artist "Band" gives "Song (Live, Band)"; with only
        // the artist, "Song (Band)"; with the location shown, a space and the location follow. A
        // non-empty result is then placed into the listening_to text.
        String msg = "";
        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean showAlbum = album != null && album.length() > 0;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showYear = year != null && year.length() > 0;

                if (showAlbum || showArtist || showYear) {
                    title += " (";

                    if (showAlbum) {
                        title += album;
                        if (showArtist) {
                            title += ", " + artist;
                        }
                        if (showYear) {
                            title += ", " + year;
                        }
                    } else if (showArtist) {
                        title += artist;
                        if (showYear) {
                            title += ", " + year;
                        }
                    } else if (showYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items also get their URL after a space, for example "Song (Band)"
                // followed by a space and the item URL.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
            } else {
                // With no title the location alone is used; an empty location gives an empty
                // result, which both callers replace with the app name.
                String location = item.url;
                if (location != null && location.length() > 0) {
                    title = item.url;
                } else {
                    title = "";
                }
            }
        }
        // The composed text is passed as the format argument of the listening_to string; an empty
        // text yields an empty message instead.
        msg = title.length() == 0 ? "" : getString(R.string.listening_to, title);

        return msg;
    }

    /**
     * Sets the track at {@code trackIndex} as a sound of the requested type, asking for
     * the storage permission first if needed.
     * @param requestType   1 for a ringtone, 2 for a notification sound, 3 for an alarm sound.
     * @param trackIndex    Index of the track to use.
     */
    private void setSoundWithPermission(final int requestType, final int trackIndex) {
        // Store the request details while we're waiting on permission
        pendingRequestType = requestType;
        // The request type doubles as the permission request code, so onRequestPermissionsResult
        // can map codes 1, 2 and 3 back to ringtone, notification and alarm while
        // pendingTrackIndex supplies the track.
        pendingTrackIndex = trackIndex;

        // If we don't have permission to write to external storage...
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we tell the user why they're getting prompted for a permission?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; once they respond, ask for permission again.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio270345.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // We already have permission, so use it
            switch (requestType) {
                case 1:
                    setSoundForTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setSoundForTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setSoundForTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Reset the pending request
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        // A granted result sets the parked track as the sound of the code's type, a denial does
        // nothing, and the pending fields are cleared afterwards for every code, including those
        // passed to the superclass.
        switch (requestCode) {
            case 1: {
                // grantResults can be empty when the permission request was interrupted, hence the
                // length check before reading the first entry.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Reset the pending request
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Sets the track at the specified {@code trackIndex} as a sound of type {@code fileType}.
     * @param trackIndex Index of the track to set as a ringtone.
     * @param fileType The type of sound the user chose to save, which must be one of
     *      <ul>
     *          <li><code>TYPE_RINGTONE</code></li>
     *          <li><code>TYPE_NOTIFICATION</code></li>
     *          <li><code>TYPE_ALARM</code></li>
     *      </ul>.
     */
    private void setSoundForTrack(final int trackIndex,
                                  final int fileType) {
        // The checks run in order: external storage mounted, playlist present, valid index, not a
        // live item, and telephony for ringtones; each failure shows its own toast, and only a
        // full pass starts SetRingtoneService with the item, the playlist folder and the
        // RingtoneManager type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // The storage is available so now set the specified file type
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(trackIndex))?
                        playlist.getItem(trackIndex) :
                        null;
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(fileType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && fileType == RingtoneManager.TYPE_RINGTONE) {
                        // Show an error
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The outcome comes back as RINGTONE_SET or ERROR broadcasts to the
                        // SetRingtoneReceiver registered in onStart.
                        Intent intent =  new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.syrefen.burung.merpati.dara.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.syrefen.burung.merpati.dara.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.syrefen.burung.merpati.dara.SetRingtoneService.RINGTONE_TYPE", fileType);
                        startService(intent);
                    }
                } else {
                    // The selected item is invalid
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                // The playlist is invalid
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // The storage isn't available so show an error
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(fileType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gets a sound type name from a RingtoneManager type.
     * @param fileType  RingtoneManager type.
     * @return String.
     */
    private String getSoundTypeName(final int fileType) {
        String messagePart = "";
        // Any value other than the three RingtoneManager types throws IllegalArgumentException;
        // the callers in this class pass only those three constants.
        switch (fileType) {
            case RingtoneManager.TYPE_RINGTONE:
                messagePart = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                messagePart = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                messagePart = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + fileType);
        }
        return messagePart;
    }

    /**
     * Sets track {@code title}, lazily initializing the track title view.
     * @param title String to assign as the track title.
     */
    private void setTrackTitle(final String title) {
        // statusText always holds the last title set, and onSaveInstanceState stores it so the
        // footer text survives a recreation.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts playing the item at the specified {@code index}.
     * @param index Index of the item to play.
     */
    private void playTrackAt(int index) {
        // The playlist's current index moves first, so the highlighted row and the index sent to
        // the service agree.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The recycler must exist; a missing adapter, a null item or no connected service means
        // nothing is sent.
        PlaylistAdapter adapter = (PlaylistAdapter)trackRecycler.getAdapter();
        AudioItem audioItem = (adapter != null)?
                (AudioItem)adapter.getItem(index) :
                null;
        if (audioItem != null && audioService != null) {
            // Make sure the service uses the current playlist and then play
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            final Intent actionIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            actionIntent.putExtra("com.syrefen.burung.merpati.dara.extra.TRACK_INDEX", index);
            startService(actionIntent);

            // Clearing the view field makes the next updateSeekBar fetch the new now-playing text
            // from the service.
            trackTitleView = null;

            // When the service is not bound yet the same intent is used to bind, and
            // onServiceConnected then refreshes the footer; otherwise the footer is refreshed
            // right away.
            if (!serviceBound) {
                bindRequested = true;
                bindService(actionIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; when kept, a spinner request
        // made before the menu existed is carried out now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, /* enableGeneralActions = */false);
    }

    /**
     * Starts showing the refresh progress wheel.
     */
    private void startRefreshAnimation() {
        // Expanding the refresh item's action view shows the progress wheel; before the menu
        // exists the request is kept in startProgressWhenReady, which onCreateOptionsMenu acts on
        // and onSaveInstanceState preserves.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // The refresh menu item isn't loaded yet, retry once it is available
            startProgressWhenReady = true;
        }
    }

    /**
     * Stops showing the refresh progress wheel.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the playlist manager to expand the playlist and then save it to a file.
     */
    void expandPlaylist() {
        // Builds a list with the id, source and saved modes without calling fromResources,
        // publishes it through setCurrentPlaylist, then sends EXPAND with the resource array ids
        // and the same JSON file name loadPlaylist reads; the outcome returns as PLAYLIST_EXPANDED
        // or ERROR broadcasts.
        Intent expandIntent = new Intent("com.syrefen.burung.merpati.dara.Audio270345.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio270345_PlaylistManager.class);
        // This local shadows the field, so the activity's own list is not replaced here; it
        // changes only when PlaylistManagerReceiver receives the expanded list.
        Playlist playlist;
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio270345/playlist_753552_672437_270345";
        expander.source = Playlist.PlaylistSource.AUTOMATIC; // from app resources
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.className = this.getClass().getName();
        playlist = expander.build();
        // The static slot is shared with the manager; PlaylistManagerReceiver reads the result
        // back from the same slot through getCurrentPlaylist.
        Audio270345_PlaylistManager.setCurrentPlaylist(playlist);

        expandIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio270345_track_files);
        expandIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio270345_track_titles);
        expandIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio270345_track_descriptions);
        expandIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio270345_track_types);
        expandIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME",
                "Audio270345_playlist.json");
        // With this flag set the expanded list is also written to the JSON file, so a later
        // loadPlaylist can find it.
        expandIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    /** {@inheritDoc} */
    @Override
    protected void setContentView() {
        // The control stub, recycler, seek bar and footer views that this class looks up all come
        // from this layout or the controls inflated from its stub.
        setContentView(R.layout.audio_main);
    }

    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            case R.id.refresh:
                // The list position is saved before refreshing so setupTrackList can scroll back
                // to it when the expanded list arrives.
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                consumed = true;
                break;

            // Items in the 'Repeat mode' menu
            case R.id.repeat_mode_all:
                // Repeat options are consumed only when a playlist exists; otherwise the item
                // falls through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.share: {
                // Share what's being listened to
                String msg = "";
                // The share text prefers the service's now-playing text, ignoring the no_track
                // placeholder, plus the URL of a remote current item; without a loaded track it
                // describes the playlist's current item, and the app name fills in when both give
                // nothing.
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if ((currentTitle != null && currentTitle.length() > 0) &&
                            !currentTitle.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = describeTrack(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppNameUtils.getAppName(this, defaultColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);

                consumed = true;
                break;
            }

            // Items in the 'Shuffle mode' menu
            case R.id.shuffle_mode_off:
                // Shuffle options leave consumed false, so the superclass also receives them after
                // the mode has changed.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    final Intent actionIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(actionIntent);
                }
                consumed = true;
                break;

            default:
                break;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    /** {@inheritDoc} */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                // Only SEQUENTIAL maps to the off item; every other shuffle mode checks the on
                // item.
                shuffleMode = getSavedShuffleMode();

                // Mark the current shuffle mode as checked
                int checkedMenuItem = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = shuffleModeSubMenu.findItem(checkedMenuItem);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                repeatMode = getSavedRepeatMode();

                // Mark the current repeat mode as checked
                int checkedMenuItem;
                // An unknown repeat mode falls back to checking the off item, the same as OFF.
                switch (repeatMode) {
                    case OFF:
                        checkedMenuItem = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedMenuItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedMenuItem = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedMenuItem = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = repeatModeSubMenu.findItem(checkedMenuItem);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /** {@inheritDoc} */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is the info dialog and dialog 3 the progress dialog: for 2 this method fills
        // the view from the trackInfo fields when showingTrackInfo is set and trackInfoView
        // exists, and for 3 it starts the metadata fetch.
        if (id == 2) {
            // Track info dialog
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title falls back to the no-title text, while the other sections
                    // hide their heading, separator line and text when their value is empty.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Heading, line and text are toggled together, so a missing artist leaves no empty
                // heading behind; the album, year, live and description sections below follow the
                // same pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                // This section holds the status lines composed in showTrackInfo; the empty string
                // set there when no metadata exists hides it.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after layout, once the description's
                        // height is known; a ScrollView clamps offsets to its content, so
                        // scrolling before layout would not reach the saved position.
                        if (scrollView != null) {
                            // Restore the saved scroll position once the view has been laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Progress dialog: start fetching the track info
            final AudioItem audioItem = pendingTrackInfoItem;
            // A live item is fetched only when its URL is not the last one that produced no
            // metadata; otherwise the info dialog is shown at once with empty metadata.
            if (audioItem != null) {
                if (audioItem.type.isLive()) {
                    if (hasNewHtml(audioItem.url)) {
                        pendingTrackInfoItem = audioItem;
                        // The running task is kept in trackInfoTask so the progress dialog's
                        // cancel and onDestroy can stop it.
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio270345_StatusPageListener(this, audioItem));
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{audioItem.url});
                    } else {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                } else {
                    // Get the audio track metadata and show it in a dialog
                    pendingTrackInfoItem = audioItem;
                    Audio270345_TrackInfoCallback metadataListener = new Audio270345_TrackInfoCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        // Get the asset's metadata from the APK
                        AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                        trackInfoTask = assetTask;
                        try {
                            final String location = audioItem.url;
                            String prefix = playlist != null ? playlist.folder : null;
                            // Assets are opened from the APK, prefixed with the playlist folder
                            // when it is non-empty: folder "music" and URL "a.mp3" open
                            // "music/a.mp3".
                            String assetLocation = (prefix != null && !"".equals(prefix))?
                                    (prefix + "/" + location) :
                                    location;
                            // openFd throws IOException for a missing asset and also for one
                            // stored compressed in the APK, and both lead to the fallback below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetLocation)});
                        } catch (IOException e) {
                            // Fall back to showing what we have
                            e.printStackTrace();
                            // The fallback is posted rather than run, so it runs after
                            // showDialog for the progress dialog has returned.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio270345_AssetOpenFailedRunnable(this, audioItem));
                            }
                        }
                    } else {
                        // Get the stream or file's metadata
                        StreamMetadataTask streamTask = new StreamMetadataTask(metadataListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.url});
                    }
                }
            } else if (handler != null) {
                // With no pending item, the no-info runnable is posted instead of run, for the
                // same reason as the asset fallback.
                handler.post(new Audio270345_NoTrackInfoRunnable(this));
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;

        switch (id) {
            // The info view is inflated each time this dialog is created and kept in
            // trackInfoView, which onPrepareDialog and onSaveInstanceState read.
            case 2:
                // Track information dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK and cancel both clear showingTrackInfo, so onSaveInstanceState
                            // stops recording the scroll offset and a later onCreate no longer
                            // treats the dialog as open.
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int index) {
                                // User closed the dialog
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                // User canceled the dialog
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;

            case 3:
                // Progress dialog shown while the track information is loading
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // State is cleared only while a task is running; removeDialog then
                        // discards the dialog so it is not kept for reuse by a later
                        // showDialog(3).
                        if (trackInfoTask != null) {
                            // Cancel the task that's getting the track info
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /** {@inheritDoc} */
    @Override
    protected void onToolbarSwatchReady(int itemColor, int toolbarContrastColor) {
        // -1 means no swatch color, which leaves the footer background as it is; the contrast
        // color is applied in both cases, where -1 makes applyThemeColors fall back to the theme.
        if (itemColor != -1) {
            toolbarColor = itemColor;

            LinearLayout playerControls = (LinearLayout)findViewById(R.id.music_controls);
            if (playerControls != null) {
                playerControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(toolbarContrastColor);
    }

    /**
     * Updates colors of components in the footer to match the toolbar.
     * @param toolbarContrastColor Contrast color of the footer/toolbar, or -1 to use the theme's.
     */
    private void applyThemeColors(int toolbarContrastColor) {
        // activeColor comes from the contrast color or the toolbar theme's text color;
        // inactiveColor starts equal to it and is then derived through getInactiveColor. With no
        // toolbar theme (resource id 0) and -1 passed, activeColor keeps its previous value.
        if (toolbarContrastColor == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            activeColor = toolbarContrastColor;
        }
        inactiveColor = activeColor;

        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId),
                    activeColor);
        }

        // Customize the footer colors
        ImageView playIndicator = (ImageView)findViewById(R.id.play);
        if (playIndicator != null) {
            playIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIndicator = (ImageView)findViewById(R.id.pause);
        if (pauseIndicator != null) {
            pauseIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackIndicator = (TextView)findViewById(R.id.track_title);
        if (trackIndicator != null) {
            trackIndicator.setTextColor(activeColor);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        ImageView prevIndicator = (ImageView)findViewById(R.id.prev);
        if (prevIndicator != null) {
            prevIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIndicator = (ImageView)findViewById(R.id.next);
        if (nextIndicator != null) {
            nextIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Both mode indicators are reset to the inactive tint here; onServiceConnected and the
        // mode setters tint them active again when their mode is on.
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Checks whether {@code location} differs from the last live location that returned no metadata.
     * @param location Location to check.
     * @return Boolean.
     */
    private boolean hasNewHtml(String location) {
        // Null never counts as new, and while lastBadHtml is null every non-null location counts
        // as new.
        return location != null && !location.equals(lastBadHtml);
    }

    /**
     * Checks whether the cached file for {@code location} exists on disk.
     * @param location Location of the item.
     * @return Boolean.
     */
    private boolean isCachedFileOnDisk(String location) {
        // Gives false without touching the file system when no cache service is bound or the
        // location is empty; CacheStateTask calls it from its background thread.
        return cacheService != null && location != null && location.length() > 0
                && new File(cacheService.getFilePath(location)).exists();
    }

    /**
     * Stores the track info of {@code item} and shows it in the track info dialog.
     * @param item          Track whose info is shown.
     * @param metadata      Stream metadata, if any.
     */
    void showTrackInfo(AudioItem item, TrackMetadata metadata) {
        // The task fields are cleared at once so a cancel of the progress dialog after this point
        // finds no task to stop.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            final AudioItem audioItem = item;
            final TrackMetadata sourceMetadata = metadata;

            // The dialog switch is posted to the main queue, so it happens after the current
            // callback, including the direct call in onPrepareDialog.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing the progress dialog first means only the info dialog is left; the
                    // metadata counts as present only when it is non-null and not the shared empty
                    // instance, compared by identity.
                    removeDialog(3);

                    // Save the track info so we can show it in the onPrepareDialog method
                    if (sourceMetadata != null && sourceMetadata != TrackMetadata.empty()) {
                        String separator = System.getProperty("line.separator");

                        String streamTitle = sourceMetadata.getSongTitle();

                        // For example, item title "Radio" and stream title "Song" give "Radio",
                        // two line separators, then "Song".
                        if (streamTitle.length() > 0) {
                            trackInfoTitle = audioItem.title + separator + separator + streamTitle;
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // A status of 0 reads as offline and any other value as online.
                        String statusStr = getString(sourceMetadata.status != 0?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners,
                                sourceMetadata.currentListeners, sourceMetadata.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners,
                                sourceMetadata.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners,
                                sourceMetadata.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate,
                                sourceMetadata.bitrate);

                        // Five lines, one per figure, joined with the platform line separator,
                        // form the live section of the info dialog.
                        trackInfoShoutcast = statusStr + separator +
                                currentListeners + separator +
                                peakListeners + separator +
                                maxListeners + separator +
                                bitrate;
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always emptied here, so their sections are
                    // hidden; only the title, the live lines and the item's own description are
                    // shown.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    // Show the track info in a dialog
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * Brings the service's playlist in line with {@code newPlaylist} and hands it to the service.
     * @param newPlaylist Newly loaded or expanded playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service list equals the activity's list, the new list is handed over with the
        // service's state; if it is a different playlist nothing changes; if it is this playlist
        // in another form, the new list's index is first pointed at the service's current item.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Look for the index of the item being played in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when its item matches the current item;
                    // otherwise the current item is looked up in the new list, by item and then by
                    // URL; for example, a current item whose URL sits at index 4 of the new list
                    // makes 4 current.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the new list reports the service's state, which
                // saveListPosition later stores.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Task that brings the cache states of the playlist's items in line with the player.
     */
    final class CacheStateTask extends AsyncTask {
        /** Reference to the activity. */
        Audio270345 activity;

        /**
         * Runs on a background thread and walks the playlist, bringing each item's cache record in
         * line: saved flags are cleared unless keeping is enabled and the file exists, stale
         * PLAYING or STREAMING states become STOPPED, queued items may download, and the current
         * item gets PLAYING, STREAMING or PAUSED. It returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changedState = false;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                boolean keepSaved = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean isCurrent = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service is on another list isCurrent is false, so the current-item
                    // branch below never runs for any row.
                    AudioItem currentItem = (isCurrent)?
                            this.activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = this.activity.playlist.size();
                    // isCancelled is checked on every pass, so the cancel in onStop ends the scan
                    // early.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isSame = item.matches(currentItem);

                            // Is the item cached?
                            if (this.activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);

                                // Clear the saved flag unless the saved file is kept and still on disk
                                if (cacheItem.saved && !(keepSaved && this.activity.isCachedFileOnDisk(uri))) {
                                    // A saved flag survives only when keeping saved files is
                                    // enabled and the file is still on disk; for example, a saved
                                    // item whose file was deleted is cleared.
                                    this.activity.cacheService.setSaved(uri, false);
                                    changedState = true;
                                }

                                CacheItem.CacheState state = cacheItem.status;
                                // Auto-download applies only to QUEUED items and skips live and
                                // non-downloadable ones.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Don't autodownload live items
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        this.activity.cacheService.download(item.url, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) && !(isCurrent && isSame)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changedState = true;
                                }
                            }

                            // Set the state of the current item
                            if (isCurrent && isSame) {
                                // A current item that is neither playing nor paused keeps its
                                // status.
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changedState = true;
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changedState = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changedState = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the saved flags are checked
                    int itemCount = this.activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;

                            if (this.activity.cacheService.hasItem(uri)
                                    && this.activity.cacheService.getItem(uri).saved
                                    && !(keepSaved && this.activity.isCachedFileOnDisk(uri))) {
                                this.activity.cacheService.setSaved(uri, false);
                                changedState = true;
                            }
                        }
                    }
                }
            } else {
                if (this.activity.playlist != null) {
                    AudioCacheService cacheService = this.activity.cacheService;
                }
            }

            return changedState;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; the rows are redrawn only when a change was made and the
            // task was not cancelled.
            Boolean downloadState = (Boolean)result;
            if (!isCancelled() && downloadState && this.activity.trackRecycler != null) {
                // Update the track list
                RecyclerView.Adapter adapter = this.activity.trackRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Broadcast receiver for the audio cache service; ignores all broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent inIntent) {}
    }

    /**
     * Broadcast receiver for the SetRingtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent inIntent) {
            final String intiAction = inIntent.getAction();

            if ("com.syrefen.burung.merpati.dara.SetRingtoneService.RINGTONE_SET".equals(intiAction)) {
                // We're done!
            } else if ("com.syrefen.burung.merpati.dara.SetRingtoneService.ERROR".equals(intiAction)) {
                // We had an error
            }
        }
    }

    /**
     * Broadcast receiver to respond to notifications sent by the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent inIntent) {
            final String action = inIntent.getAction();
            // Every broadcast is ignored while the service is on another playlist, so this footer
            // only follows its own list.
            if (isCurrentPlaylistPlaying()) {
                if ("com.syrefen.burung.merpati.dara.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateStr = inIntent.getStringExtra("com.syrefen.burung.merpati.dara.extra.STATE");
                    inIntent.getIntExtra("com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE", 0);
                    // valueOf throws NullPointerException when the STATE extra is missing and
                    // IllegalArgumentException for an unknown name.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);
                    switch (state) {
                        // Preparing shows pause, stops the blink with the label visible, and
                        // resets the position to 0:00 while the new track loads.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Stopping blanks the title unless it already shows the no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Pause shows play and starts the blink, which onServiceConnected also
                        // starts when it connects to a paused service.
                        case Paused:
                            updatePlayPauseButtons(false);

                            // The audio is paused, so start blinking
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;

                        default:
                            break;
                    }

                    // The rows are redrawn after every state change so they reflect the new player
                    // state.
                    RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.syrefen.burung.merpati.dara.broadcast.POSITION_CHANGED".equals(action)) {
                    // Update the seek bar to reflect the current position
                    if (seekBar != null) {
                        // The position extra defaults to 0 when missing.
                        int position = inIntent.getIntExtra("com.syrefen.burung.merpati.dara.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.syrefen.burung.merpati.dara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Display any new information
                    String statusText = inIntent.getStringExtra("com.syrefen.burung.merpati.dara.extra.NOW_PLAYING_TEXT");
                    // The local statusText shadows the field, which is reached as
                    // Audio270345.this.statusText; a non-empty text arriving while stopped is
                    // blanked if a real title is already shown, and an empty text becomes
                    // no_track.
                    if (statusText != null && statusText.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                                && Audio270345.this.statusText != null
                                && !Audio270345.this.statusText.equals(getString(R.string.no_track))) {
                            statusText = "";
                        }
                    } else {
                        statusText = getString(R.string.no_track);
                    }
                    setTrackTitle(statusText);
                } else if ("com.syrefen.burung.merpati.dara.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do
                } else if ("com.syrefen.burung.merpati.dara.broadcast.ERROR".equals(action)) {
                    // An error message replaces the footer title; a null message leaves the title
                    // as it is.
                    String error = inIntent.getStringExtra("com.syrefen.burung.merpati.dara.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver to respond to notifications sent by the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent inIntent) {
            final String action = inIntent.getAction();
            if ("com.syrefen.burung.merpati.dara.Audio270345.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isActivePlaylist is computed before playlist is replaced, so it compares the
                // service with the old list; it is also true when the service holds no list at
                // all.
                final boolean isActivePlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));

                // Store the persisted shuffle and repeat modes for the new playlist
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // Apply the new list
                Playlist cachedPlaylist = Audio270345_PlaylistManager.getCurrentPlaylist();
                if (cachedPlaylist != null) {
                    // The manager's static current playlist becomes the activity's list, with the
                    // modes from preferences applied over whatever the file held.
                    playlist = cachedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced before setupTrackList, so the initial-sync check there
                    // compares against the service's updated list.
                    syncServicePlaylist(playlist);

                    setupTrackList();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // Save the cached playlist so we can restore last player state
                    savePlaylistToFile();

                    // When the service had no list or the same one, it receives the new list
                    // directly.
                    if (isActivePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // Blinking restarts when the service is paused on this list, matching what
                    // onServiceConnected does.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        // The audio is paused, so start blinking
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.syrefen.burung.merpati.dara.Audio270345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Playlist isn't cached, so expand it now
                expandPlaylist();
            } else if ("com.syrefen.burung.merpati.dara.Audio270345.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                final boolean isActivePlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));

                // Store the persisted shuffle and repeat modes for the new playlist
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // Apply the new list
                Playlist expandedPlaylist = Audio270345_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupTrackList();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (isActivePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops whether or not an expanded list was available.
                stopRefreshAnimation();
            } else if ("com.syrefen.burung.merpati.dara.Audio270345.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do
            } else if ("com.syrefen.burung.merpati.dara.Audio270345.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Something went wrong during loading/expanding
                String status = inIntent.getStringExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for an unknown status name; only
                    // ERROR_EXPANDING changes anything here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     * @param expirationMillisecs The number of milliseconds after which the saved file expires.
     */
    private void loadPlaylist(long expirationMillisecs) {
        // Passes the file name and the maximum age to the manager; PLAYLIST_LOADED and
        // PLAYLIST_NOT_LOADED broadcasts carry the outcome back, and the latter leads to a fresh
        // expansion.
        Intent loadPlaylistIntent = new Intent("com.syrefen.burung.merpati.dara.Audio270345.PlaylistManager.action.LOAD",
                null, this, Audio270345_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME",
                "Audio270345_playlist.json");
        loadPlaylistIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expirationMillisecs);
        startService(loadPlaylistIntent);
    }

    /**
     * Asks the playlist manager to save the current playlist to a file.
     */
    private void savePlaylistToFile() {
        Intent savePlaylistIntent = new Intent("com.syrefen.burung.merpati.dara.Audio270345.PlaylistManager.action.SAVE",
                null, this, Audio270345_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME",
                "Audio270345_playlist.json");
        // The list is published through the static slot before the intent is sent, so it is in
        // place before the service can act on SAVE.
        Audio270345_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Gets whether the audio service is using the current playlist.
     * @return Boolean.
     */
    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds this same playlist, including while paused or stopped;
        // playback itself is not checked.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Saves the list position and the player state.
     */
    private void saveListPosition() {
        if (trackLayoutManager != null) {
            // The first fully visible row is stored, or 0 when none is; with a playlist the player
            // state name and current index are stored too, in this activity's own preferences
            // rather than the shared mode preferences.
            int listIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences activityPrefs = getPreferences(Context.MODE_PRIVATE);
            if (activityPrefs != null) {
                SharedPreferences.Editor listEditor = activityPrefs.edit();
                if (listEditor != null) {
                    listEditor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        listEditor.putString("playerState", playlist.playerState.name());
                        listEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    listEditor.commit();
                }
            }
        }
    }

    /**
     * Gets the name to use for analytics.
     * @return String.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio270345_activity_title);
    }

    /** {@inheritDoc} */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /** {@inheritDoc} */
    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    /** {@inheritDoc} */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Checks whether the current device has telephony features.
     * @return Boolean
     */
    private boolean hasTelephony() {
        TelephonyManager telman = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on
        // Wi-Fi-only tablets, gives false.
        return telman == null || telman.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
}
