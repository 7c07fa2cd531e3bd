/*
 * Hosts an audio playlist screen: it builds or loads a track list, shows it in a RecyclerView, and
 * drives playback through a bound AudioService. The playlist comes from one of two paths. When
 * Playlist.isExpandable says so, Audio270331_PlaylistManager loads, expands and saves it through
 * intents, and reports back through broadcasts caught by PlaylistManagerReceiver. Otherwise it is
 * built directly from string-array resources. The activity's playlist field and the service's
 * playlist are kept in step by syncPlaylist, the service connection and playTrackAt. Player state
 * changes come back through AudioServiceReceiver and update the buttons, seek bar, title and list
 * rows. Setting a track as ringtone, notification or alarm sound runs a permission chain:
 * write-settings first, then storage, then SetRingtoneService.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for the transport buttons and the list's item and
 * context-menu listener. Row taps reach onTrackClick, and row long-presses reach
 * onCreateTrackContextMenu; the chosen entry is then handled in onContextItemSelected.
 */
public class Audio270331
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextMenuListener
{
    //region Constant fields

    // Context menu groups; the ringtone, notification and alarm groups double as permission request codes
    private static final int CONTEXT_SET_RINGTONE = 1;
    private static final int CONTEXT_SET_NOTIFICATION = 2;
    private static final int CONTEXT_SET_ALARM = 3;
    private static final int CONTEXT_SHARE_TRACK = 4;
    private static final int CONTEXT_GET_INFO = 6;
    /**
     * onCreateTrackContextMenu adds only the info, sound and share groups. The queue, download,
     * cancel, play, resume, pause, stop, reset and delete groups below are acted on by
     * onContextItemSelected whenever a menu item carries one of them.
     */
    private static final int CONTEXT_QUEUE_TRACK = 11;
    private static final int CONTEXT_DOWNLOAD_TRACK = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_PLAY_FROM_LIST = 14;
    private static final int CONTEXT_RESUME_FROM_LIST = 15;
    private static final int CONTEXT_PAUSE_FROM_LIST = 16;
    private static final int CONTEXT_STOP_FROM_LIST = 17;
    private static final int CONTEXT_RESET_FROM_LIST = 18;
    private static final int CONTEXT_DELETE_TRACK = 19;

    /**
     * Dialog ids for the showDialog/onCreateDialog/onPrepareDialog trio. They live in a separate
     * namespace from the menu group ids, so sharing values with CONTEXT_SET_NOTIFICATION and
     * CONTEXT_SET_ALARM does not clash.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsThenSet.
     * onActivityResult matches on it. It must differ from 1 to 3, which are used as
     * runtime-permission request codes.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    //endregion


    //region Static fields

    private static boolean firstLaunch = true;
    /**
     * Shared by every instance and used only by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper parentPolicy = new AndromoActivity.ActivityHelper();

    //endregion


    //region Private fields

    private View trackInfoView;
    /**
     * -1 means not resolved yet; onCreate fills it from AppNameUtils. It is later passed to
     * getAppName when the share text falls back to the app name.
     */
    int themeColor = -1;

    /**
     * The track-info dialog's content. populateTrackInfo fills these, onSaveInstanceState stores
     * them, onCreate restores them, and onPrepareDialog copies them into the dialog. A rotation
     * therefore redraws the same text without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Url of the status page whose HTML could not be used; isNewBadHtml compares against it so a
     * live item's page is not fetched again after it failed.
     */
    volatile String lastBadHtml; // accessed from different threads
    private int toolbarColor;
    /**
     * Chooses the playlist path in onCreate. It also decides whether onStop saves the playlist and
     * whether onRestart reloads or re-expands it. The flag is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * True only for an activity created without saved state. Whichever of refreshList or the
     * service connection first has both a playlist and a service may auto-start track 0, and then
     * clears this so it happens at most once.
     */
    private boolean initialLoad;
    private boolean configChanging; // true if configuration is changing
    private boolean startProgressWhenReady; // true if the activity should start the refresh progress spin when the actionbar is ready
    private boolean needRefreshAction; // true if action bar needs refresh action
    /**
     * -1 means no request is pending. Otherwise these hold the menu group (1 to 3) and the list
     * index across the permission dialog or the settings screen, and they are reset to -1 whenever
     * the chain ends.
     */
    private int pendingRequestCode = -1; // used to pass permission requests to onRequestPermissionsResult
    private int pendingRequestArg = -1;
    private String statusText;

    private CacheHandle cacheRequest;
    private AudioCacheService cacheService;
    private boolean cacheBound; // true if connection with cache service has been established
    /**
     * On connect, takes the cache service instance out of the binder's serviceReference and marks
     * the link as bound.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            ServiceBinder binder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Hands the activity's cache file name to the service as soon as the connection
            // exists.
            cacheService.queueFile("Audio270331_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            // Clears the bound flag and the pending cache handle when the connection drops.
            cacheRequest = null;
        }
    };

    private ImageButton playButton;
    private ImageButton pauseButton;

    private CacheStateUpdater cacheTask;

    /**
     * Both start at the same constant and are replaced by applyColors. Primary tints active
     * controls and the active shuffle or repeat state; secondary tints the inactive state.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * onStart binds only when both flags are false, so a bind still in flight is not requested
     * twice. onStop unbinds when either is true and then clears both.
     */
    private boolean serviceBound = false; // true if connection with service has been established
    private boolean bindRequested = false; // true if bindService was called but not finished
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each tick of blinkTimer's runnable, which hides or shows the current-time label
     * accordingly.
     */
    private boolean blinkVisible = false; // true if currentTimeView should be visible
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioService audioService;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Null whenever the inflated menu has no refresh item. startRefreshSpin and stopRefreshSpin
     * rely on that to decide whether to act now or defer.
     */
    private MenuItem refreshItem;
    /**
     * One Toast is reused by showToast, so repeated shuffle or repeat taps replace the text of a
     * single toast instead of queuing several.
     */
    private Toast toast = null;

    //endregion


    //region Protected fields

    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager; // use this instead of recyclerView.getLayoutManager()

    //endregion


    //region Private methods

    private static String getEventName()
    {
        // Always yields "audio_event": "Audio" lower-cased plus the suffix.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio270331_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // Inflates the transport controls into the stub. An inflated id of NO_ID lets the
            // inflated root keep the id from its own layout rather than taking one from the stub.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up lazily and cached. updatePlayPauseButtons repeats the same
        // lookup, so either caller may run first.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // Set up the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView itself, so it can skip a layout pass when the
        // adapter changes.
        recyclerView.setHasFixedSize(true);

        // Set up the layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; -1 is the sentinel for "not yet known".
        if (themeColor == -1)
        {
            themeColor = AppNameUtils.getThemeColor(this);
        }

        boolean needLoadTrackInfo;
        if (savedInstanceState != null)
        {
            // Restore information about track info dialog
            boolean oldShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key string must match the one written in onSaveInstanceState exactly, including
            // its spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running (GettingTrackInfo present) or an open info dialog
            // both count as track info in use. That choice changes the max age passed to
            // loadPlaylist below.
            needLoadTrackInfo = gettingTrackInfoItem != null ? true : oldShowingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the status display (song title)
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTitleText(statusText);
            }

            // Restore the progress spin state
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            needLoadTrackInfo = false;
        }

        // Only a fresh creation may auto-play. A recreation after rotation must not restart
        // playback.
        initialLoad = savedInstanceState == null;

        // Make sure that there is no loading going on in a previously created activity
        if (!Audio270331_PlaylistManager.isLoading(this))
        {
            // Decided from the track-types and track-files arrays; true sends the playlist through
            // the manager service instead of building it here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio270331_track_types, R.array.Audio270331_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The max age is 86,400,000 ms, that is 24 × 60 × 60 × 1000, one day, when no info
                // dialog is in use, and 0 otherwise. For example, a first launch has no saved
                // state, so both flags are false and one day is passed. A rotation with the info
                // dialog open passes 0.
                loadPlaylist(!showingTrackInfo && !needLoadTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // All files are local in the assets; build the playlist directly
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Must equal the playlistId used in expandPlaylist, so both paths build the same
                // playlist.
                expander.playlistId = "Audio270331/playlist_753552_672437_270331";
                // Uses the same four arrays that expandPlaylist later puts into its intent, so
                // both paths read the same source data.
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio270331_track_files,
                        R.array.Audio270331_track_titles, R.array.Audio270331_track_descriptions,
                        R.array.Audio270331_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle and repeat modes come from shared preferences, so the user's last choice
                // is applied to the newly built list.
                trackExpander.shuffleMode = loadShuffleMode();
                trackExpander.repeatMode = loadRepeatMode();
                trackExpander.className = getClass().getName();
                // Building the playlist before refreshList matters, because refreshList hands the
                // playlist field to the adapter.
                playlist = trackExpander.build();
                refreshList();
            }
        }
        else
        {
            // Another instance is loading. A fresh instance still works out the expandability
            // flags; a recreated one keeps the values restored above.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio270331_track_types, R.array.Audio270331_track_files);
            }
            if (Audio270331_PlaylistManager.isExpanding(this))
            {
                // Another instance is expanding the playlist; start the progress wheel
                startRefreshSpin();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setup(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the screen rotation
        WindowManager twm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = twm.getDefaultDisplay();
        if (display != null)
        {
            // The current display rotation is recorded at creation; lastRotation stays -1 if no
            // display is returned.
            lastRotation = display.getRotation();
        }

        // -1 tells applyColors to take the primary color from the toolbar theme.
        // onToolbarSwatchReady may later reapply colors with a palette color.
        applyColors(-1);
    }

    /**
     * Second step of the sound-setting chain; the write-settings step has already passed by the
     * time this runs. The request is stored first, so the rationale dialog,
     * onRequestPermissionsResult or the granted branch can all finish or discard it.
     */
    private void requestStorageThenSet(final int requestCode, final int arg)
    {
        // Save the pending request
        pendingRequestCode = requestCode;
        pendingRequestArg = arg;

        // Permission has already been granted?
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // See if the UI should explain why the permission is needed
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show dialog explaining why the permission is needed and
                // giving the option to continue or cancel the operation
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending code is used as the request code. It comes
                                        // back unchanged in onRequestPermissionsResult, whose
                                        // switch decides the sound type from it.
                                        ActivityCompat.requestPermissions(Audio270331.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Any button other than OK drops the pending request, so a
                                        // later permission result cannot act on stale values.
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        }
                );
            }
            else
            {
                // No explanation needed, request the permission; system callback is onRequestPermissionsResult
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // The permission has been granted, execute the pending request
            switch (requestCode)
            {
                // Permission is already held, so the request runs immediately. The group value
                // picks the RingtoneManager type: 1 is ringtone, 2 is notification, 3 is alarm.
                case CONTEXT_SET_RINGTONE:
                    setAsSound(arg, RingtoneManager.TYPE_RINGTONE);
                    break;

                case CONTEXT_SET_NOTIFICATION:
                    setAsSound(arg, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case CONTEXT_SET_ALARM:
                    setAsSound(arg, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // The pending values are cleared once the request has run, whatever the requestCode
            // was.
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist no older than the given age. The
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.syrefen.burung.merpati.dara.Audio270331.PlaylistManager.action.LOAD",
                null, this,
                Audio270331_PlaylistManager.class);
        intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", "Audio270331_playlist.json");
        intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Fills the track info fields from the item and the stream metadata.
     *
     * @param item The track the user clicked "get info" for
     */
    private void populateTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        // Compares by reference with the shared empty instance that callers pass when nothing was
        // fetched, such as a live item whose page failed before. Either case falls to the
        // item-only branch.
        if (metadata != null && metadata != TrackMetadata.empty())
        {
            String nl = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0)
            {
                // The song title is put under the item title after a blank line. For example,
                // title "Radio" and song "Tune" give "Radio", an empty line, then "Tune".
                trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }
            // Builds five lines: online or offline (any non-zero status counts as online), current
            // and unique listeners, peak listeners, max listeners, and bitrate.
            trackInfoShoutcast = "" +
                    (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + nl +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // These three are always emptied here, so onPrepareDialog hides the artist, album and year
        // rows for every fetch made through this method.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows the track info dialog on the GUI thread.
     *
     * @param item The track the user clicked "get info" for
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        // Clears the pending fetch before posting. Callers may run off the UI thread, so all view
        // and dialog work is posted to the main-thread handler.
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // First dismiss the progress dialog
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    populateTrackInfo(item, metadata);

                    // A newly fetched dialog starts scrolled to the top. Only a restored dialog
                    // reuses a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * This method does **not** check for permissions. Execute it only from within
     * a permission callback or user-driven UI callbacks.
     *
     * @param type
     */
    private void setAsSound(int index, int type)
    {
        // Checks run in order: storage mounted, playlist present, index valid, item not live,
        // telephony present for ringtones. The first check that fails shows a long toast and
        // stops. Only when every check passes does SetRingtoneService receive the work.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                if (item != null)
                {
                    // A live stream won't work as a ringtone
                    if (item.type.isLive())
                    {
                        // getSoundTypeName throws for any other type. Only the three
                        // RingtoneManager types used by the permission paths reach this method.
                        Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else
                    {
                        // The service gets the item itself, the playlist folder that asset paths
                        // are relative to, and the sound type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.syrefen.burung.merpati.dara.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.syrefen.burung.merpati.dara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.syrefen.burung.merpati.dara.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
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
            // External storage not available
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * First step of the sound-setting chain, used when the app cannot yet write system settings.
     * OK opens the system screen; the outcome arrives in onActivityResult, which continues with
     * requestStorageThenSet.
     */
    private void requestWriteSettingsThenSet(int requestCode, int requestArg)
    {
        // Save the pending request
        pendingRequestCode = requestCode;
        pendingRequestArg = requestArg;

        // Show dialog explaining why the permission is needed and
        // giving the option to continue or cancel the operation
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI makes the settings screen open on this
                                // application's entry.
                                intent.setData(Uri.parse("package:com.syrefen.burung.merpati.dara"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                }
        );
    }

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread; showTrackInfo and onPrepareDialog depend on that.
     */
    private final Handler handler = new Handler();
    /**
     * Stays -1 until onCreate can read a display.
     */
    private int lastRotation = -1;

    /**
     * Updates the seek bar progress while playing.
     *
     * This method must only be run on GUI thread!
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    // Update seekbar 1 second later
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist. It then scrolls
     * to the row index that saveListPosition stored, defaulting to 0.
     */
    void refreshList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio270331));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                // Restore which list item we are showing
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Auto-play runs only on the first refresh after a fresh launch. For example, a
            // stopped service starts track 0. A service paused on another playlist also starts
            // track 0. A service paused on this playlist, or one that is playing, is left as it
            // is.
            if (initialLoad && playlist != null && audioService != null)
            {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isCurrentPlaylist))
                {
                    // Auto-start the playlist from the beginning
                    playTrackAt(0);
                }
                initialLoad = false;
            }
        }
    }

    /**
     * Uses the preference file shared by the audio screens, so every screen sees the same repeat
     * mode. A missing key gives OFF. A stored string that is not a RepeatMode name makes valueOf
     * throw. The fallbacks below run only when the preferences object is null.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode result = null;

        // Get the repeat mode from shared preferences if possible
        SharedPreferences sharedPrefs = getSharedPreferences(
                "com.syrefen.burung.merpati.dara.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            result = Playlist.RepeatMode.valueOf(sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (result == null)
        {
            // Couldn't get it from shared preferences; use current playlist if available
            if (playlist != null)
            {
                result = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                result = audioService.getRepeatMode();
            }
            else
            {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same lookup as loadRepeatMode, for the shuffle mode under "PLAYLIST_MODE". A missing key
     * gives SEQUENTIAL, and an unknown name throws.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode result = null;

        // Try to get the shuffle mode from shared preferences
        SharedPreferences sharedPrefs = getSharedPreferences(
                "com.syrefen.burung.merpati.dara.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            result = Playlist.ShuffleMode.valueOf(sharedPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null)
        {
            // Couldn't get it from shared preferences; use current playlist if available
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }
            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Stores the first fully visible row. NO_POSITION, for example with an empty list or a row
     * taller than the screen, becomes 0. The player state and current track go into the activity's
     * own preferences as well. commit writes synchronously before onPause returns.
     */
    private void saveListPosition()
    {
        // Save the scrolling position
        if (layoutManager != null)
        {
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
                    editor.putInt("listIndex", listIndex);

                    // Store the playlist state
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
     * Starts a full rebuild from resources in the manager service. It is called from the refresh
     * action, from a PLAYLIST_NOT_LOADED broadcast and from onRestart. The manager is asked to
     * save after expanding, and the answer is a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    void expandPlaylist()
    {
        Intent intent = new Intent("com.syrefen.burung.merpati.dara.Audio270331.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio270331_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio270331/playlist_753552_672437_270331";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        // The skeleton playlist with its id and modes goes through the manager's static slot
        // before the service is started, so it is already in place when the EXPAND intent is
        // handled.
        Audio270331_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILES_RES_ID", R.array.Audio270331_track_files);
        intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio270331_track_titles);
        intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio270331_track_descriptions);
        intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio270331_track_types);
        intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", "Audio270331_playlist.json");
        intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Show refresh action item's progress spin
        startRefreshSpin();
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its place. If the service holds
     * a different list that is not the same playlist as the new one, the method returns without
     * touching the service. Otherwise the current index is carried over and the player state
     * copied. A service with no playlist simply receives the new one.
     */
    private void syncPlaylist(Playlist newPlaylist)
    {
        if (audioService != null)
        {
            if (newPlaylist != null)
            {
                Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist != null)
                {
                    Playlist.prepare();
                    if (!oldPlaylist.isEqualTo(playlist))
                    {
                        if (oldPlaylist.isSamePlaylist(newPlaylist))
                        {
                            // Get list index of current track if it exists, or of player's current track
                            int playerIndex = oldPlaylist.getCurrentIndex();
                            // The old index is kept only when it still points at the service's
                            // current item. For example, if the old index is 3 but the service
                            // plays item X, then X is looked up in the new list, first as an item
                            // and then by url. If it is found at 5, index 5 becomes current.
                            if ((playerIndex == -1) || (!AudioItem.areSame(oldPlaylist.getItem(playerIndex), audioService.getCurrentItem())))
                            {
                                AudioItem item = audioService.getCurrentItem();
                                if (item != null)
                                {
                                    playerIndex = newPlaylist.indexOf(item);
                                    if (playerIndex == -1)
                                    {
                                        playerIndex = newPlaylist.indexOfUrl(item.url);
                                    }
                                }
                                else
                                {
                                    playerIndex = -1;
                                }
                            }
                            if (newPlaylist.isValidIndex(playerIndex))
                            {
                                newPlaylist.setCurrentIndex(playerIndex);
                            }
                        }
                        else
                        {
                            return;
                        }
                    }
                    newPlaylist.playerState = audioService.getState();
                }
                audioService.setPlaylist(newPlaylist);
                // Every path in this activity that gives the service a playlist also resets
                // startIndex to 0.
                audioService.startIndex = 0;
            }
        }
    }

    /**
     * Receives the manager service's results. LOADED and EXPANDED both install the new playlist,
     * NOT_LOADED starts an expansion, SAVED is ignored, and ERROR stops the spin when expansion
     * failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.syrefen.burung.merpati.dara.Audio270331.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the previous one; a service with no list counts as holding the same.
                boolean audioServiceHasSamePlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));

                // Set the new playlist, making sure to preserve the repeat/shuffle modes
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // The manager passes the result through a static slot rather than in the broadcast
                // intent.
                Playlist newPlaylist = Audio270331_PlaylistManager.getPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order: align the service with the list, redraw rows, refresh the mode icons
                    // from preferences, then write the merged list back to JSON.
                    syncPlaylist(playlist);
                    refreshList();
                    refreshModeIcons();
                    savePlaylist();

                    // Even when syncPlaylist left the service alone, a service that held this
                    // screen's old list is moved onto the new one.
                    if (audioServiceHasSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A paused player on this playlist blinks the time label.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && (audioService.getState() == AudioService.PlayerState.Paused))
                    {
                        startBlink();
                    }
                }
            }
            else if ("com.syrefen.burung.merpati.dara.Audio270331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand the playlist
                expandPlaylist();
            }
            else if ("com.syrefen.burung.merpati.dara.Audio270331.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Mirrors the LOADED branch, with three differences. There is no save here because
                // the EXPAND intent already asked for one, and no blink check. The spin stops even
                // when no playlist came back.
                boolean audioServiceHasSamePlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));

                // Set the new playlist, making sure to preserve the repeat/shuffle modes
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist newPlaylist = Audio270331_PlaylistManager.getPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    refreshModeIcons();

                    if (audioServiceHasSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stop the progress wheel
                stopRefreshSpin();
            }
            else if ("com.syrefen.burung.merpati.dara.Audio270331.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing needs to be done
            }
            else if ("com.syrefen.burung.merpati.dara.Audio270331.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status must name a PlaylistStatus constant, or valueOf throws. Only
                // ERROR_EXPANDING has an effect; other error statuses are ignored.
                String statusString = intent.getStringExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                    case ERROR_EXPANDING:
                        // Stop the progress wheel
                        stopRefreshSpin();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * True only when the service's playlist is this screen's playlist. Most broadcast handling and
     * button switching is gated on it.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * True only with a cache service, a non-empty uri, and a file present at the path the service
     * maps the uri to.
     */
    private boolean isCached(String uri)
    {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Both buttons share one listener that tells them apart by the which argument. Back or a tap
     * outside goes to the cancel listener instead, and it also discards the pending request.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * currentTimeView is filled lazily by setCurrentTimeText, so a pause reported before any time
     * text was set does not start blinking. The label is made visible as the blink begins.
     */
    private void startBlink()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads both modes from preferences rather than from the playlist, so the icons follow the
     * stored choice.
     */
    private void refreshModeIcons()
    {
        updateShuffleIcon(loadShuffleMode());
        updateRepeatIcon(loadRepeatMode());
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this screen's playlist, so another
     * screen's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist())
            {
                if ("com.syrefen.burung.merpati.dara.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateString = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.STATE");
                    int playerType = intent.getIntExtra("com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE", 0);
                    // The state extra must be present and name a PlayerState constant; valueOf
                    // throws otherwise.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);

                    switch (state)
                    {
                    // While the next track prepares, the title switches to the new now-playing
                    // text and the time resets to 0:00 before its duration is known.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        // Switch to display pause button
                        updatePlayPauseButtons(true);

                        stopBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();

                        // Switch to display play button
                        updatePlayPauseButtons(false);

                        stopBlink();

                        // On stop, the title is blanked unless it already shows the no_track text.
                        // For example, "Song A" becomes "", while the no_track text is left alone.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTitleText("");
                        }
                        break;

                    case Playing:
                        updateSeekBar();

                        // Switch to display pause button
                        updatePlayPauseButtons(true);

                        stopBlink();
                        break;

                    // A pause shows the play button and blinks the time label until playback
                    // resumes or stops.
                    case Paused:
                        // Switch to display play button
                        updatePlayPauseButtons(false);

                        startBlink();
                        break;

                    default:
                        break;
                    }

                    // Update the displayed list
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
                        int position = intent.getIntExtra("com.syrefen.burung.merpati.dara.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.syrefen.burung.merpati.dara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String npText = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes no_track. A non-empty text that arrives
                    // while stopped is blanked unless no_track is already shown, which keeps an
                    // old song label from reappearing.
                    if ((npText != null) && (npText.length() != 0))
                    {
                        // Don't show leftover labels when the service is stopped
                        if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped))
                        {
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            {
                                npText = "";
                            }
                        }
                    }
                    else
                    {
                        npText = getString(R.string.no_track);
                    }
                    setTitleText(npText);
                }
                else if ("com.syrefen.burung.merpati.dara.broadcast.TRACK_CHANGED".equals(action))
                {
                    // Nothing to do
                }
                else if ("com.syrefen.burung.merpati.dara.broadcast.ERROR".equals(action))
                {
                    // A player error replaces the title line until the next now-playing text
                    // arrives.
                    String errorMessage = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        setTitleText(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (!"com.syrefen.burung.merpati.dara.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.syrefen.burung.merpati.dara.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * The pause button is shown only when asked for and when the service is on this playlist;
     * otherwise play is shown. One of the two is always visible.
     */
    private void updatePlayPauseButtons(boolean showPauseButton)
    {
        boolean switchButtons = showPauseButton && isPlayingCurrentPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (switchButtons)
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
            if (switchButtons)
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
     * Reconciles cache entries with the playlist and the player on a background thread. It returns
     * whether any entry changed, and onPostExecute then redraws the list on the UI thread. onStop
     * cancels it.
     */
    final class CacheStateUpdater extends AsyncTask
    {
        Audio270331 activity;

        @Override
        protected final Object doInBackground(Object[] objects)
        {
            boolean listChanged;

            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                boolean removeUnused = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, an empty item stands in for the player's
                    // item, so matches() marks no row as current.
                    AudioItem playerItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // Check for items which should be queued or unsaved
                    int playlistSize = activity.playlist.size();
                    listChanged = false;
                    // isCancelled is checked on every pass, so cancel(true) from onStop ends the
                    // loop early and leaves only the entries handled so far changed.
                    for (int i = 0; (i < playlistSize) && !this.isCancelled(); i++)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            String uri = playlistItem.url;
                            boolean isCurrent = playlistItem.matches(playerItem);
                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A saved item is unsaved unless unused removal is on and the
                                // file is already cached.
                                if (cacheItem.saved && !(removeUnused && activity.isCached(uri)))
                                {
                                    activity.cacheService.setSaved(uri, false);
                                    listChanged = true;
                                }

                                CacheItem.CacheState cacheItemState = cacheItem.status;
                                // Auto-download applies only to entries already QUEUED whose item
                                // is downloadable and not live.
                                if (downloadQueued && (cacheItemState == CacheItem.CacheState.QUEUED))
                                {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLive())
                                    {
                                        // Item is queued and queued downloads are enabled; download it
                                        activity.cacheService.download(playlistItem.url,
                                                false, false);
                                    }
                                }
                                else if ((cacheItemState == CacheItem.CacheState.PLAYING) || (cacheItemState == CacheItem.CacheState.STREAMING))
                                {
                                    // A PLAYING or STREAMING entry that is not the player's
                                    // current item is reset to STOPPED.
                                    if (!isCurrentPlaylist || !isCurrent)
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        listChanged = true;
                                    }
                                }
                            }
                            // For the player's current item the status follows the player: playing
                            // and streaming gives STREAMING, playing gives PLAYING, paused gives
                            // PAUSED, and any other state leaves it as it is. Each of these sets
                            // listChanged, so the list is redrawn whenever the current track plays
                            // or pauses.
                            if (isCurrentPlaylist && isCurrent)
                            {
                                // Update the state of the player item
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        listChanged = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        listChanged = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // No audio service; check for items which should be unsaved
                    int playlistSize = activity.playlist.size();
                    listChanged = false;
                    for (int i = 0; (i < playlistSize) && !this.isCancelled(); i++)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            String uri = playlistItem.url;
                            if (activity.cacheService.hasItem(uri)
                                    && activity.cacheService.getItem(uri).saved
                                    && !(removeUnused && activity.isCached(uri)))
                            {
                                activity.cacheService.setSaved(uri, false);
                                listChanged = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.cacheService;
                }
                listChanged = false;
            }
            return new Boolean(listChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean listChanged = (Boolean) result;
            // Runs on the UI thread. A task cancelled after the loop, or one that changed nothing,
            // leaves the list alone.
            if (!this.isCancelled() && listChanged && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Looks the view up only while the cached reference is null; a layout without it makes this a
     * no-op.
     */
    private void setCurrentTimeText(String currentTimeString)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTimeString);
        }
    }

    private void setTotalTimeText(String totalTimeString)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTimeString);
        }
    }

    /**
     * Set the status text (generally the now-playing text)
     * @param text The text to display
     */
    private void setTitleText(String text)
    {
        // The text is stored even when the view is missing, so it is saved in onSaveInstanceState
        // and compared against no_track in the receiver.
        statusText = text;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Looks the bar up lazily because onStop clears the cached reference.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Always looks the bar up again. It is enabled only while the service plays this playlist, and
     * then the max, position, total time and play/pause buttons are all set from the service.
     * While playing, this also starts the one-second progressUpdater chain.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // titleView is null after onStop or playTrackAt clears it, which is when the
                    // title is taken from the service again.
                    if (titleView == null)
                    {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // Update seekbar 1 second later
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only drags by the user seek the player. The setProgress calls from
                        // progressUpdater report fromUser as false, so they never loop back into a
                        // seek.
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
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
     * A null manager counts as having telephony. Only PHONE_TYPE_NONE, as on a Wi-Fi-only tablet,
     * returns false, which hides and blocks the ringtone option.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The current playlist goes through the manager's static slot before the SAVE intent starts,
     * just as expandPlaylist does.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.syrefen.burung.merpati.dara.Audio270331.PlaylistManager.action.SAVE",
                null, this,
                Audio270331_PlaylistManager.class);
        intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", "Audio270331_playlist.json");
        Audio270331_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * The label is always left visible, so a blink stopped mid-cycle never leaves the time hidden.
     */
    private void stopBlink()
    {
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
        if (currentTimeView != null)
        {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick shows or hides the time label by blinkVisible and then flips it; BlinkController
     * decides when ticks happen.
     */
    private BlinkController blinkTimer = new BlinkController(
        new Runnable()
        {
            @Override
            public final void run()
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

    //endregion


    //region Protected methods

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving here captures the list position before the activity is stopped or recreated;
        // refreshList reads it back.
        saveListPosition();
        configChanging = false; // configChanging flag is one-time use
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only a manager-driven playlist is refreshed. An EXPANDED status leads to expanding
        // again, and SAVED leads to reloading anything up to one day old; any other status does
        // nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio270331_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                // Expand the playlist
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Reload the playlist
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * If the menu is not built yet, the spin is deferred through startProgressWhenReady, and
     * onCreateOptionsMenu starts it once refreshItem exists.
     */
    private void startRefreshSpin()
    {
        if (refreshItem != null)
        {
            // Set the progress spin
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            // Set a flag so when the action becomes available, the spin will start
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing the flag also cancels any deferred start, so a menu created later will not spin.
     */
    void stopRefreshSpin()
    {
        if (refreshItem != null)
        {
            // Stop the progress spin
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Save the track info state
        if (gettingTrackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Scroll position
        if (showingTrackInfo && trackInfoView != null)
        {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save the strings displayed in the Track Info dialog
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Save the progress spin state
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the status display (song title)
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change in progress; onPause clears it again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int vibrant, int vibrantDark)
    {
        // -1 means the palette produced no vibrant color, so the control strip background is left
        // as it is. vibrantDark goes to applyColors, where -1 falls back to the theme color.
        if (vibrant != -1)
        {
            toolbarColor = vibrant;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(vibrantDark);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static helper with the "material" key.
        return parentPolicy.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio270331_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is re-read on every start, so a change made in preferences while stopped
        // takes effect.
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent audioIntent = new Intent("com.syrefen.burung.merpati.dara.audio.action.START",
                    null, this, AudioService.class);
            audioIntent.putExtra("com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running. The result arrives
            // asynchronously in serviceConnection, which sets serviceBound.
            bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Make sure the AudioServiceReceiver is initialized and then register it
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.syrefen.burung.merpati.dara.broadcast.STATE_CHANGED");
            filter.addAction("com.syrefen.burung.merpati.dara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.syrefen.burung.merpati.dara.broadcast.POSITION_CHANGED");
            filter.addAction("com.syrefen.burung.merpati.dara.broadcast.TRACK_CHANGED");
            filter.addAction("com.syrefen.burung.merpati.dara.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                // Only senders holding AudioService.BROADCAST_PERMISSION can reach this receiver.
                registerReceiver(audioServiceReceiver, filter, AudioService.BROADCAST_PERMISSION, null);
            }
        }

        // Make sure the SetRingtoneReceiver is initialized and then register it
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.syrefen.burung.merpati.dara.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.syrefen.burung.merpati.dara.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Make sure the PlaylistManagerReceiver is initialized and then register it
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.syrefen.burung.merpati.dara.Audio270331.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.syrefen.burung.merpati.dara.Audio270331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.syrefen.burung.merpati.dara.Audio270331.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.syrefen.burung.merpati.dara.Audio270331.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.syrefen.burung.merpati.dara.Audio270331.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update the seek bar if possible
        updateSeekBar();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            // Skips queuing a second save while the manager is still writing one.
            if (!Audio270331_PlaylistManager.isSaving(this))
            {
                savePlaylist();
            }
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested)
        {
            // Unbinds even when only a bind was requested and not yet connected, so a pending
            // connection is not left behind.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            // Each receiver is nulled after unregistering, because onStart registers only
            // receivers that are null.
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

        // Nulling these makes the next updateSeekBar or setTitleText look the views up again.
        titleView = null;
        seekBar = null;

        // Stop the refresh progress spin
        stopRefreshSpin();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the menu group stored by requestStorageThenSet, and the list index
        // comes from pendingRequestArg. An empty result array means the request was cancelled, and
        // nothing runs.
        switch (requestCode)
        {
            case CONTEXT_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted; execute the request
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case CONTEXT_SET_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted; execute the request
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case CONTEXT_SET_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted; execute the request
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Discard the pending request
        pendingRequestCode = -1;
        // Cleared for every request code, including those passed on to the base class.
        pendingRequestArg = -1;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Set shuffle mode menu item
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entry that matches the stored mode. Any shuffle mode other than
        // SEQUENTIAL checks the "on" entry.
        if (shuffleModeItem != null)
        {
            SubMenu mainShuffleModeMenu = shuffleModeItem.getSubMenu();
            if (mainShuffleModeMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                MenuItem modeMenu;
                switch (shuffleMode)
                {
                case SEQUENTIAL:
                    modeMenu = mainShuffleModeMenu.findItem(R.id.shuffle_mode_off);
                    break;
                case SHUFFLE:
                default:
                    modeMenu = mainShuffleModeMenu.findItem(R.id.shuffle_mode_on);
                    break;
                }
                if (modeMenu != null)
                {
                    modeMenu.setChecked(true);
                }
            }
        }

        // Set repeat mode menu item
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null)
            {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int modeId;
                // OFF, ONE_TRACK and ALL_TRACKS map to the off, single and all entries; any other
                // value checks off.
                switch (repeatMode)
                {
                case OFF:
                    modeId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    modeId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    modeId = R.id.repeat_mode_all;
                    break;
                default:
                    modeId = R.id.repeat_mode_off;
                    break;
                }
                MenuItem modeMenu = repeatModeMenu.findItem(modeId);
                if (modeMenu != null)
                {
                    modeMenu.setChecked(true);
                }
            }
        }

        // Let the base class do its job
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Keeps the share item only when enabled, and the refresh item only when needRefreshAction is
     * set. A refresh spin requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Make sure the share button appears if enabled
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Handle progress stuff
        if (needRefreshAction)
        {
            // Capturing the item before startRefreshSpin lets the deferred spin expand the action
            // view right away.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshSpin();
            }
        }
        else
        {
            // Making sure to set refreshItem to null if
            // menu does not have Refresh item!
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Let the base class do its job
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * SEQUENTIAL and unknown values get the shuffle drawable tinted with the secondary color.
     * SHUFFLE keeps the current drawable and only takes the primary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            switch (shuffleMode)
            {
            case SEQUENTIAL:
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Sets the mode on both the activity's playlist and the service's, and shuffles them as
     * needed. It then updates the icon, stores the mode under "PLAYLIST_MODE" and shows the toast
     * if one was given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // Do the same for the audio service's stored playlist
        Playlist audioServicePlaylist = null;
        if (audioService != null)
        {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is shuffled only if its order differs from the activity's.
                // When both fields refer to the same object, the shuffle above already reordered
                // it, so it is not shuffled twice.
                if ((playlist == null) || !audioServicePlaylist.hasSameOrder(playlist))
                {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Store the shuffle mode in shared preferences
        SharedPreferences sharedPrefs = getSharedPreferences(
                "com.syrefen.burung.merpati.dara.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            switch (repeatMode)
            {
            case OFF:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * The service, the activity's playlist, the icon and the "REPEAT_MODE" preference all get the
     * new mode, so loadRepeatMode returns it from then on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Store the repeat mode in shared preferences
        SharedPreferences sharedPrefs = getSharedPreferences(
                "com.syrefen.burung.merpati.dara.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    private void showToast(String toastText)
    {
        // Empty or null text shows nothing; otherwise the shared toast's text is replaced and
        // shown again.
        if ((toastText != null) && (toastText.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            // Save the list position, because the list is going to be refreshed
            saveListPosition();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.repeat_mode_all:
            // The repeat entries count as handled only when a playlist exists; otherwise the item
            // falls through to the base class.
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.share:
        {
            // Form the body text
            String nowPlaying = "";
            // Share text comes from the service when it has a track: "listening to" plus the
            // now-playing text, unless that is empty or no_track, followed by the url when the
            // item is remote. Without a service track, the playlist's current item is described
            // instead, and if nothing results the text names the app.
            if (audioService != null && audioService.hasTrack())
            {
                String serviceText = audioService.getNowPlayingText();
                if (serviceText != null && serviceText.length() > 0 && !serviceText.equals(getString(R.string.no_track)))
                {
                    nowPlaying = getString(R.string.listening_to, serviceText);
                }

                // Append the URL if it can be shared
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote())
                {
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }
                    nowPlaying += currentItem.url;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                nowPlaying = describeNowPlaying(playlist.getCurrentItem());
            }
            String text = nowPlaying.length() == 0
                    ? getString(R.string.listening_to, AppNameUtils.getAppName(this, themeColor))
                    : nowPlaying;

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            handled = true;
            break;
        }

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            // handled stays false, so the base class also receives the shuffle entries after the
            // mode is set.
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.stop:
            if (audioService != null)
            {
                // Stops through a service intent built from the service's own stop action and
                // class.
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;

        default:
            handled = false;
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public final void onTrackClick(int index)
    {
        // Negative indices, which the adapter may report for rows with no position, are ignored.
        if (index >= 0)
        {
            playTrackAt(index);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        // The list index is stored as each item's id, and the menu group marks the action;
        // onContextItemSelected reads both back. The ringtone entry also requires telephony.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_GET_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(CONTEXT_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(CONTEXT_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(CONTEXT_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(CONTEXT_SHARE_TRACK, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the row index set in onCreateTrackContextMenu, and -1 means the item
        // is not one of this screen's.
        int index = item.getItemId();
        boolean handled;
        if (index != -1)
        {
            switch (item.getGroupId())
            {
            case CONTEXT_SET_RINGTONE:
                if (ringtoneEnabled)
                {
                    // Write-settings access is checked first. With it, the storage step runs
                    // directly; without it, the settings screen route starts, and onActivityResult
                    // resumes the chain.
                    if (canWriteSettings())
                    {
                        requestStorageThenSet(CONTEXT_SET_RINGTONE, index);
                    }
                    else
                    {
                        requestWriteSettingsThenSet(CONTEXT_SET_RINGTONE, index);
                    }
                }
                break;

            case CONTEXT_SET_NOTIFICATION:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStorageThenSet(CONTEXT_SET_NOTIFICATION, index);
                    }
                    else
                    {
                        requestWriteSettingsThenSet(CONTEXT_SET_NOTIFICATION, index);
                    }
                }
                break;

            case CONTEXT_SET_ALARM:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStorageThenSet(CONTEXT_SET_ALARM, index);
                    }
                    else
                    {
                        requestWriteSettingsThenSet(CONTEXT_SET_ALARM, index);
                    }
                }
                break;

            case CONTEXT_SHARE_TRACK:
                if (shareEnabled)
                {
                    Intent intent;
                    if (playlist != null)
                    {
                        AudioItem shareItem = playlist.getItem(index);
                        if (shareItem != null)
                        {
                            String description = describeNowPlaying(shareItem);
                            String text = description.length() == 0
                                    ? getString(R.string.listening_to, AppNameUtils.getAppName(this, themeColor))
                                    : description;

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            toast.show();
                            intent = null;
                        }
                    }
                    else
                    {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                        intent = null;
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            case CONTEXT_GET_INFO:
                if (playlist != null)
                {
                    AudioItem infoItem = playlist.getItem(index);
                    if (infoItem != null)
                    {
                        infoItem.type.isLive();
                        // Storing the item before showDialog lets onPrepareDialog find it and
                        // start the fetch that fits the item's type.
                        gettingTrackInfoItem = infoItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case CONTEXT_QUEUE_TRACK:
                if (playlist != null)
                {
                    AudioItem ai = playlist.getItem(index);
                    if (ai != null && ai.isDownloadable() && !ai.type.isLive())
                    {
                        if (cacheService != null)
                        {
                            // With the cache service bound, it is called directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true starts the service.
                            cacheService.download(ai.url, false, true);
                        }
                        else
                        {
                            Intent intent = new Intent("com.syrefen.burung.merpati.dara.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI", ai.url);
                            intent.putExtra("com.syrefen.burung.merpati.dara.extra.AUTOPLAY", true);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case CONTEXT_DOWNLOAD_TRACK:
                // Download it, but don't autoplay
                if (playlist != null)
                {
                    AudioItem ai = playlist.getItem(index);
                    if (ai != null && ai.isDownloadable() && !ai.type.isLive())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(ai.url, false, false);
                            // This break leaves the switch, so the intent fallback runs only
                            // without a bound cache service, and handled is still set to true.
                            break;
                        }
                        Intent intent = new Intent("com.syrefen.burung.merpati.dara.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI", ai.url);
                        intent.putExtra("com.syrefen.burung.merpati.dara.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;

            case CONTEXT_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null)
                {
                    AudioItem ai = playlist.getItem(index);
                    if (ai != null)
                    {
                        cacheService.cancelDownload(ai.url);
                    }
                }
                break;

            case CONTEXT_PLAY_FROM_LIST:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_RESUME_FROM_LIST:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_PAUSE_FROM_LIST:
                // Pause and stop apply only to the row that is current in the playlist the service
                // is playing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case CONTEXT_STOP_FROM_LIST:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case CONTEXT_RESET_FROM_LIST:
                if (audioService != null && playlist != null)
                {
                    boolean listChanged;
                    // On the current row the player seeks to 0 and the saved progress is cleared.
                    // On other rows only the saved progress is cleared, which needs the cache
                    // service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        listChanged = true;
                    }
                    else if (cacheService != null)
                    {
                        // Clear out the previously saved position
                        cacheService.setProgress(playlist.getUri(index), 0);
                        listChanged = true;
                    }
                    else
                    {
                        listChanged = false;
                    }
                    if (listChanged)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case CONTEXT_DELETE_TRACK:
                if (playlist != null)
                {
                    AudioItem ai = playlist.getItem(index);
                    if (ai != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteFile(ai.url);
                            break;
                        }
                        Intent intent = new Intent("com.syrefen.burung.merpati.dara.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI", ai.url);
                        startService(intent);
                    }
                }
                break;

            default:
                // Unknown groups return the base class result directly, skipping the handled flag
                // below.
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

    /**
     * Builds "title (artist, album, year)" from whichever parts are non-empty and appends the uri
     * when it is public, then wraps the result in listening_to. Title "T", artist "A", year "Y"
     * give "T (A, Y)". Without a title the uri alone is used. A null item, or one with neither
     * title nor uri, gives an empty string.
     */
    private String describeNowPlaying(AudioItem item)
    {
        String nowPlaying;
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                nowPlaying = item.title;
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = item.title + " (";
                    if (hasArtist)
                    {
                        details += item.artist;
                        if (hasAlbum)
                        {
                            details += ", " + item.album;
                        }
                        if (hasYear)
                        {
                            details += ", " + item.year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        details += item.album;
                        if (hasYear)
                        {
                            details += ", " + item.year;
                        }
                    }
                    else if (hasYear)
                    {
                        details += item.year;
                    }
                    nowPlaying = details + ")";
                }
                if (item.isRemote())
                {
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.url;
                }
            }
            else if (item.url != null && item.url.length() > 0)
            {
                nowPlaying = item.url;
            }
            else
            {
                nowPlaying = "";
            }
        }
        else
        {
            nowPlaying = "";
        }
        return nowPlaying.length() == 0 ? "" : getString(R.string.listening_to, nowPlaying);
    }

    private boolean canWriteSettings()
    {
        // Before API 23 the permission is granted at install time, so this is always true there.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    private String getSoundTypeName(int type)
    {
        // Maps a RingtoneManager type to its display name for toasts, and throws for anything
        // else.
        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);

        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);

        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands this screen's playlist to the service and starts from its current
                    // index, or from 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    // Start playing the current playlist
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this, audioService.getClass());
                    intent.putExtra("com.syrefen.burung.merpati.dara.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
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
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // While the service plays this list, prev and next go to the service and come back
                // as broadcasts. Otherwise only the activity's current index moves and the rows
                // are redrawn.
                if (isPlayingCurrentPlaylist())
                {
                    // The service will tell our broadcast receiver what changed
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null,
                            this, audioService.getClass());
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
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    // The service will tell our broadcast receiver what changed
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            this, audioService.getClass());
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
            else if (id == R.id.indicator_shuffle)
            {
                // If off, set to on; otherwise, set to off
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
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
                // If off, set to one, if one set to all, if all set to off
                Playlist.RepeatMode mode = loadRepeatMode();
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

    /**
     * The framework creates each dialog once and reuses it until removeDialog. The inflated info
     * view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Closing the dialog clears the flag so it is not saved and reopened
                            // after a rotation.
                            showingTrackInfo = false;
                        }

                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }

                    })
                    .create();
            break;

        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog stops the running fetch and forgets its item,
                    // so a late result and a later state save both find nothing pending.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /**
     * showingTrackInfo survives recreation. gettingTrackInfoItem is non-null only while a fetch is
     * pending, and trackInfoTask is the fetch itself, cancelled in onDestroy.
     */
    boolean showingTrackInfo;
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;

    /**
     * Runs on every showDialog. For the info dialog it fills each row and hides the empty ones.
     * For the progress dialog it starts the fetch that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;

                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        tv.setText(trackInfoTitle);
                    }
                    else
                    {
                        // An empty or missing title shows the track_has_no_title text instead of a
                        // blank line.
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Heading, divider line and text are shown or hidden together; the same pattern
                // repeats for album, year, stream status and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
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
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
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
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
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
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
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
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the layout is done
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posting waits until the text is laid out, so the saved offset from
                            // trackInfoScrollY can be reached.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            final AudioItem item = gettingTrackInfoItem;
            if (item != null)
            {
                // A live item's status page is fetched unless the same url failed last time. In
                // that case the dialog opens at once with empty metadata.
                if (item.type.isLive())
                {
                    if (isNewBadHtml(item.url))
                    {
                        gettingTrackInfoItem = item;
                        MetadataFetchTask htmlTask = new MetadataFetchTask(new Audio270331_StatusPageListener(this, item));
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[]{item.url});
                    }
                    else
                    {
                        // Don't try to reload the HTML that failed last time
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else
                {
                    gettingTrackInfoItem = item;
                    if (item.isAsset())
                    {
                        AssetInfoTask trackTask = new AssetInfoTask(new Audio270331_TrackInfoCallback(this, item));
                        trackInfoTask = trackTask;
                        try
                        {
                            // For assets, the uri is the filename relative to the playlist folder
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder. For example, folder
                            // "music" and url "a.mp3" open "music/a.mp3"; an empty or missing
                            // folder opens "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url;
                            trackTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            // A failed open clears the pending fetch, then posts a runnable that
                            // shows what is known without metadata.
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null)
                            {
                                // Show the info on what we have
                                handler.post(new Audio270331_AssetOpenFailedRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        // Any other non-live item has its metadata read from the stream itself.
                        StreamMetadataTask streamTask = new StreamMetadataTask(new Audio270331_TrackInfoCallback(this, item));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.url});
                    }
                }
            }
            else if (handler != null)
            {
                // No pending item, for example after a cancel, posts the no-info runnable instead.
                handler.post(new Audio270331_NoTrackInfoRunnable(this));
            }
        }
    }

    // True if the url is not the one whose HTML could not be used last time
    private boolean isNewBadHtml(String url)
    {
        // A null url always returns false.
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the system settings screen: if access is now granted and a request is
        // pending, the chain continues with the storage step; otherwise the pending request is
        // dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION)
        {
            if (canWriteSettings())
            {
                // If we were performing an operation requiring WRITE_SETTINGS, perform it now
                if ((pendingRequestCode != -1) && (pendingRequestArg != -1))
                {
                    requestStorageThenSet(pendingRequestCode, pendingRequestArg);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void applyColors(int baseColor)
    {
        int actionBarTheme;

        // -1 takes the primary color from the toolbar theme's text color. When the theme attribute
        // is absent, primaryColor keeps its previous value.
        if (baseColor == -1)
        {
            // Take the base color from the toolbar theme
            actionBarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (actionBarTheme != 0)
            {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, actionBarTheme));
            }
        }
        else
        {
            // Use the supplied color
            primaryColor = baseColor;
        }

        // Get the secondary color
        secondaryColor = primaryColor;
        // The secondary color starts equal to primary and is replaced by the theme's inactive
        // variant when a toolbar theme exists.
        actionBarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (actionBarTheme != 0)
        {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, actionBarTheme), primaryColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // A fetch still running is cancelled so its callback has no pending item to finish.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        audioService = null;
    }

    /**
     * On connect: takes the service, refreshes the seek bar, blinks if paused, then reconciles the
     * playlists. If the service already holds this playlist, the activity adopts it. If the
     * service is empty, it is given this one. Finally the one-time auto-play check runs.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder)
        {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService.getState() == AudioService.PlayerState.Paused)
            {
                startBlink();
            }

            if (playlist != null && audioService != null)
            {
                Playlist loadedPlaylist = audioService.getPlaylist();
                if (loadedPlaylist != null && loadedPlaylist.size() != 0)
                {
                    // If it is the same as the loaded playlist, use the one in the audio service
                    if (playlist.isSamePlaylist(loadedPlaylist))
                    {
                        // Using the service's own object means the current index, order and modes
                        // are shared with the player from now on.
                        playlist = loadedPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Sync the recycler view adapter with the service's playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(loadedPlaylist);
                        }
                    }
                }
                else
                {
                    // The service has no playlist yet; give it ours
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // On a fresh start, track 0 plays once if the player is stopped, or paused on
                // another playlist. initialLoad is cleared, so refreshList won't start it again.
                if (initialLoad)
                {
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                    {
                        playTrackAt(0);
                    }
                    initialLoad = false;
                }
            }

            refreshModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private void playTrackAt(int index)
    {
        // Set the index as the current track in the playlist
        if (playlist != null)
        {
            // The current index is set first, so the adapter's rows and the service both see the
            // chosen track.
            playlist.setCurrentIndex(index);
        }

        // Get the track selected by the user
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter rather than the playlist. Without an adapter, an item or
        // a service, nothing plays.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Start playing the selected track
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this, audioService.getClass());
            intent.putExtra("com.syrefen.burung.merpati.dara.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing titleView makes the next updateSeekBar take the title from the service.
            titleView = null;
            if (!serviceBound)
            {
                bindRequested = true;
                // If not yet bound, it binds with the same play intent, and the service connection
                // then refreshes the controls. Otherwise the seek bar is refreshed now.
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    //endregion
}
