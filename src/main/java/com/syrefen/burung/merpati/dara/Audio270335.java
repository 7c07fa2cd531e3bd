/*
 * Shows a list of audio tracks, drives playback through a bound AudioService and mirrors the
 * player's state in a control bar with a seek bar, a title, play and pause buttons and shuffle and
 * repeat indicators. The playlist is built directly from four resource arrays when it is not
 * expandable. Otherwise Audio270335_PlaylistManager loads or expands it, and
 * PlaylistManagerReceiver takes the result, sets it as the `playlist` field and hands it to the
 * service. Shuffle and repeat modes are stored in a shared preferences file and read back on each
 * use, so the menu, the indicators and the playlists stay in step. Row context actions carry the
 * playlist position as the item id and the action as the group id. The ringtone actions pass
 * through the write-settings screen and the storage permission request by way of the two pending
 * fields.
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
 * One instance handles the control bar clicks and the adapter's row-click and row-context-menu
 * callbacks, so the adapter is built with this activity passed as all three collaborators.
 */
public class Audio270335 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.PlaylistItemListener,
    PlaylistAdapter.PlaylistContextMenuListener {

  // Constants

  private static final int DIALOG_TRACK_INFO = 2;
  /**
   * Ids for the activity-managed dialogs: the progress dialog stays up while a metadata task runs,
   * and the track info dialog then shows the result that the task left in the trackInfo fields.
   */
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  // Toolbar colors

  private int toolbarColor;

  // UI objects

  protected RecyclerView recyclerView;
  /**
   * Kept so savePlaylistState can read the first fully visible row and refreshPlaylistView can
   * scroll back to it.
   */
  protected LinearLayoutManager layoutManager;
  /**
   * Non-null only when onCreateOptionsMenu kept the refresh item, so startRefreshAnimation and
   * stopRefreshAnimation check it before expanding or collapsing its action view.
   */
  private MenuItem refreshMenuItem;
  private View trackInfoView;
  /**
   * Fetched again on each updateSeekBar call and set to null in onStop, so a stale view from
   * before the stop is never updated.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  /**
   * Set to null in onStop and playTrackAt so the next updateSeekBar takes the title from the
   * service again; setTrackTitle looks the view up lazily.
   */
  private TextView trackTitleView;
  /**
   * Play and pause are shown one at a time by updatePlayPauseVisibility; both are looked up
   * lazily, so either can still be null before the controls exist.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;

  // Other members

  private boolean serviceBound;
  /**
   * Set before bindService so that a second onStart, or a playTrackAt call, made while the
   * connection is still pending does not bind again; onStop unbinds when this or serviceBound is
   * set.
   */
  private boolean serviceBindRequested;
  /**
   * True only when onCreate had no saved state. Whichever of onServiceConnected and
   * refreshPlaylistView first sees both a playlist and a service may start track 0, then clears
   * the flag so this happens at most once per fresh start.
   */
  private boolean needsInitialLoad;
  private boolean retainingInstance;
  /**
   * -1 means nothing is pending. It holds the context action code (1 ringtone, 2 notification, 3
   * alarm) while the settings screen or a permission dialog is up, and doubles as the permission
   * request code.
   */
  private int pendingRequestCode = -1;
  /**
   * Despite its name, it holds the playlist position of the chosen row, which setRingtoneFromItem
   * takes as its first argument once permission arrives; -1 means nothing is pending.
   */
  private int pendingRingtoneType = -1;
  /**
   * Whether the track arrays must go through the playlist manager. It is saved across recreation,
   * and it decides whether onStop saves the playlist and whether onRestart reloads it.
   */
  private boolean playlistExpandable;
  /**
   * Whether the refresh menu item is kept. It is set together with playlistExpandable and saved
   * under "NeedRefreshAction".
   */
  private boolean needRefreshAction;
  private Playlist playlist;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * True when an expansion is running but the refresh item did not exist yet. onCreateOptionsMenu
   * then starts the animation, and the value survives recreation under the key
   * "StartProgressWhenActionReady".
   */
  private boolean refreshAnimating;
  /**
   * The last text passed to setTrackTitle. It is saved and restored so the title comes back after
   * recreation, and the Stopped handling compares it with the no_track string.
   */
  private String statusText;
  /**
   * A single reused toast, so showToast replaces the text of one toast instead of queuing a new
   * one for each shuffle or repeat tap.
   */
  private Toast toast = null;
  /**
   * -1 means not yet resolved; onCreate fills it from the theme, and it is passed to getAppName
   * when share text falls back to the app name.
   */
  int themeColor = -1;
  private int displayRotation = -1;

  /**
   * Mostly opaque white until applyToolbarColor replaces it with the toolbar's contrast or text
   * color.
   */
  private int activeColor = 0xdfffffff;
  /**
   * Starts equal to activeColor. applyToolbarColor derives it from activeColor when the theme has
   * a toolbar theme, and the shuffle and repeat indicators use it for their off state.
   */
  private int inactiveColor = activeColor;

  /**
   * Each flag gates one context menu entry and its handler. All are true here, so every entry is
   * offered, except that the ringtone entry also requires isPhoneDevice.
   */
  private boolean allowRingtoneMenu = true;
  private boolean allowNotificationMenu = true;
  private boolean allowAlarmMenu = true;
  private boolean allowShareMenu = true;
  private boolean showShareAction = true;

  // Services

  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Set when cacheServiceConnection connects. When it is null, the cache actions fall back to
   * startService intents for AudioCacheService.
   */
  private AudioCacheService podcastService;
  /**
   * Cleared when the cache service disconnects.
   */
  private CacheHandle pendingCacheRequest;

  // Resources

  boolean showingTrackInfo;
  /**
   * The trackInfo fields are filled by showTrackInfo, saved and restored across recreation, and
   * drawn by onPrepareDialog; a null or empty field hides its whole section.
   */
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Compared against a live stream's URL by isNewLastBadHtml and saved under "LastBad7Html". It is
   * volatile, so a write made off the main thread is seen by the next read.
   */
  volatile String lastBadHtml;

  /**
   * The item whose info is being fetched. When it is non-null after recreation, onCreate treats
   * track info as showing, and onPrepareDialog for the progress dialog starts the fetch for it.
   */
  AudioItem gettingTrackInfoItem;
  /**
   * The running fetch task. It is cancelled when the progress dialog is cancelled and in
   * onDestroy, and cleared by showTrackInfo.
   */
  TrackInfoTask getTrackInfoTask;

  /**
   * Created with the activity, so runnables posted to it run on the main thread, where dialogs and
   * views may be touched.
   */
  private final Handler uiHandler = new Handler();

  /**
   * Each run toggles the current-time view between visible and hidden. Since blinkOn starts false,
   * the first run hides it. It is started when the player pauses and stopped on Preparing, Playing
   * and Stopped, where the view is forced visible again so the time never stays hidden.
   */
  private BlinkController blinkTask = new BlinkController(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (blinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }

        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Polls the service position once a second. It posts itself again only while isPlaying is true,
   * so the loop ends on its own after a pause or stop, and also once onStop has cleared seekBar.
   */
  private Runnable seekUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int p = audioService.getPosition();
          // A position of -1 means the service has none; the text then reads 0:00 instead of a
          // formatted time.
          if (p != -1) {
            seekBar.setProgress(p);
            setCurrentTimeText(TimeFormatter.format(p));
          }
          else {
            seekBar.setProgress(p);
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            // Posted on the seek bar view, so the next tick runs on the main thread.
            seekBar.postDelayed(seekUpdater, 1000);
          }
        }
      }
    }
  };

  // Audio service connection

  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder is assumed to be a ServiceBinder whose serviceReference yields the AudioService
      // instance.
      audioService = (AudioService)((ServiceBinder)service).serviceReference.get();

      serviceBound = true;

      // Brings the control bar in line with whatever the service is already doing before any
      // broadcast arrives.
      updateSeekBar();

      // Joining a service that is already paused starts the blink here, matching what the Paused
      // broadcast does for a pause that happens while connected.
      if (audioService.getState() == PlayerState.Paused) {
        if (blinkTask != null) {
          blinkTask.start();
        }
      }

      // Three cases. A service with no playlist or an empty one takes ours, with no autoplay. A
      // service holding the same playlist keeps its own instance, and we adopt it so the index and
      // state match. A service holding a different playlist is left alone.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        else if (playlist.isSamePlaylist(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);

          // The adapter must show the adopted instance, otherwise row highlights would follow the
          // discarded local copy.
          PlaylistAdapter adapter =
              (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }

        // On a fresh start, track 0 starts when the service is stopped or is paused on a different
        // playlist. A service already playing or paused on this playlist keeps its track.
        if (needsInitialLoad) {
          boolean sameAs = playlist.isSamePlaylist(audioService.getPlaylist());

          if (audioService.isStopped() ||
              (audioService.isPaused() && !sameAs)) {
            playTrackAt(0);
          }

          needsInitialLoad = false;
        }
      }

      // Both modes are read from preferences, so the indicators show the stored state even when
      // the service's lists differ.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; audioService stays set, and onStart binds again because
      // serviceBound is false.
      serviceBound = false;
    }
  };

  // Cache service connection

  private ServiceConnection cacheServiceConnection =
      new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // The binder is again assumed to be a ServiceBinder; once connected, the activity's cache
      // file name is passed to queueFile.
      podcastService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
      cacheServiceBound = true;

      podcastService.queueFile("Audio270335_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheServiceBound = false;
      // Any cache request tied to the lost connection is dropped.
      pendingCacheRequest = null;
    }
  };

  /**
   * Set and cleared with the cache connection, alongside podcastService.
   */
  private boolean cacheServiceBound;
  /**
   * Cancelled and cleared in onStop so it cannot refresh the list of a stopped activity.
   */
  private CacheSyncTask cacheSyncTask;

  private boolean blinkOn = false;

  @Override
  protected String getActivityTitleForAnalytics() {
    // The title and the type below are reported as this screen's analytics identity.
    return getString(R.string.Audio270335_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The order is: inflate the controls, wire the buttons, set up the list, restore saved state,
    // then pick the playlist source. Restoring state before the source is chosen matters because
    // showingInfo changes the max age passed to the load.
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio270335_activity_title);

    // The stub is swapped for the music_controls layout. An inflated id of -1 lets the inflated
    // root keep the id from its own layout instead of taking one from the stub.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(-1);
      View inflatedView = stub.inflate();
      if (inflatedView == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // The buttons may already be cached from an earlier lookup; they are fetched only when still
    // null.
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

    ImageButton button = (ImageButton)findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton)findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton)findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    // Set up the RecyclerView
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // Row content changes never resize the RecyclerView itself, so layout can skip measuring it on
    // each adapter change.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Resolved only once, because -1 marks it as not yet resolved.
    if (themeColor == -1) {
      themeColor = AppNameUtils.getThemeColor(this);
    }

    boolean showingInfo = false;

    if (savedInstanceState != null) {
      // Sets both the local and the field in one step; the local also turns true below when a
      // fetch was in progress.
      showingInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (gettingTrackInfoItem != null) {
        showingInfo = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      // Defaults to 0 when the dialog was not showing, because onSaveInstanceState writes the key
      // only while it is.
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // Putting the saved title back at once avoids an empty title until the service connects.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      // Brings back a pending refresh animation; onCreateOptionsMenu starts it once the item
      // exists.
      refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Only a fresh start may auto-play track 0 later; a recreated activity leaves the player as it
    // was.
    needsInitialLoad = savedInstanceState == null;

    // While the manager is still busy, the playlist arrives later through PlaylistManagerReceiver,
    // so none is built here. The spinner is shown only for an expansion, not for a plain load.
    if (Audio270335_PlaylistManager.isLoadingOrExpanding(this)) {
      if (savedInstanceState == null) {
        // On a fresh start these values are not restored, so they are computed again from the
        // track arrays.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio270335_track_types, R.array.Audio270335_track_files);
        needRefreshAction = playlistExpandable;
      }

      if (Audio270335_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    else {
      // When nothing is in progress, an expandable playlist is loaded from its saved file and a
      // plain one is built at once.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio270335_track_types, R.array.Audio270335_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;

        // 24 × 60 × 60 × 1000 = 86,400,000 ms.
        long maxAge = 24 * 60 * 60 * 1000; // 1 day
        if (showingInfo) {
          // With track info showing or being fetched, 0 is passed as the max age instead of a day.
          maxAge = 0;
        }

        loadPlaylistFile(maxAge);
      }
      else {
        // The playlist comes straight from the four resource arrays, so it is ready before the
        // service connects. The expander gets the fixed playlist id, the stored modes and this
        // class name.
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.playlistId = "Audio270335/playlist_753552_672437_270335";
        PlaylistExpander resourceExpander = expander.fromResources(this,
            R.array.Audio270335_track_files,
            R.array.Audio270335_track_titles,
            R.array.Audio270335_track_descriptions,
            R.array.Audio270335_track_types);
        resourceExpander.source = PlaylistSource.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.className = this.getClass().getName();

        playlist = resourceExpander.build();

        // Builds the adapter and may auto-play, but playback waits for audioService, which is
        // still null on a first create.
        refreshPlaylistView();
      }
    }

    // The hardware volume keys now change the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.setup(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    // Store the display rotation so that we can detect when it changes.
    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 asks applyToolbarColor for the theme's toolbar text color, since no swatch has arrived
    // yet.
    applyToolbarColor(-1);
  }

  /**
   * One helper shared by all instances decides whether the parent screen can be reached.
   */
  static private AndromoActivity.ActivityHelper parentResolver = new AndromoActivity.ActivityHelper();

  @Override
  protected boolean isParentReachable() {
    // Checks reachability with the "material" argument.
    return parentResolver.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void onToolbarSwatchReady(int color, int contrastColor) {
    // -1 means no swatch color, so the controls keep their layout background; the contrast color
    // is still applied below.
    if (color != -1) {
      toolbarColor = color;

      // Give the music controls the toolbar color
      LinearLayout llLinearLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (llLinearLayout != null) {
        llLinearLayout.setBackgroundColor(toolbarColor);
      }
    }

    applyToolbarColor(contrastColor);
  }

  /**
   * The active color is either the given color or, for -1, the text color of the theme's toolbar
   * theme; the inactive color is derived from it. Transport buttons, title and times get the
   * active color, while shuffle and repeat start out inactive. The indicator updates then recolor
   * whichever mode is on.
   */
  private void applyToolbarColor(int color) {
    if (color == -1) {
      int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (resId != 0) {
        activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
      }
    }
    else {
      activeColor = color;
    }

    // Falls back to the active color when no toolbar theme attribute resolves.
    inactiveColor = activeColor;
    int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (resId != 0) {
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), activeColor);
    }

    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }

    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }

    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
  }

  @Override
  protected void onStart() {
    // Each part checks its own flag or receiver field, so a repeated onStart does not bind or
    // register twice.
    super.onStart();

    // Refreshed on each start from the podcast preferences.
    playerType = PodcastPreferences.getPlayerType(this);

    // Bind to the audio service
    if (!serviceBound && !serviceBindRequested) {
      // Set before bindService, since the connection callback arrives later and onStart may run
      // again before it does.
      serviceBindRequested = true;

      Intent audioServiceIntent = new Intent("com.syrefen.burung.merpati.dara.audio.action.START", null,
                                              Audio270335.this, AudioService.class);
      // The player type extra is always 0 here, the same value onClick sends with play.
      audioServiceIntent.putExtra("com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE", 0);
      bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Register for broadcasts from the audio service
    if (audioServiceReceiver == null) {
      // Covers all five service broadcasts. Senders must hold AudioService.BROADCAST_PERMISSION,
      // given as the permission argument when registering.
      IntentFilter filter = new IntentFilter("com.syrefen.burung.merpati.dara.broadcast.STATE_CHANGED");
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

    // Register for broadcasts from the SetRingtoneService
    if (ringtoneReceiver == null) {
      // Ringtone results arrive here after setRingtoneFromItem starts SetRingtoneService.
      IntentFilter filter = new IntentFilter("com.syrefen.burung.merpati.dara.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.syrefen.burung.merpati.dara.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, filter);
      }
    }

    // Register for broadcasts from the playlist manager
    if (playlistManagerReceiver == null) {
      // Load, not-loaded, saved, expanded and error results from the playlist manager all come
      // back through this receiver.
      IntentFilter filter = new IntentFilter("com.syrefen.burung.merpati.dara.Audio270335.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.syrefen.burung.merpati.dara.Audio270335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.syrefen.burung.merpati.dara.Audio270335.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.syrefen.burung.merpati.dara.Audio270335.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.syrefen.burung.merpati.dara.Audio270335.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Uses any service reference kept from before onStop; on the first start it is null and the
    // seek bar is disabled until the connection arrives.
    updateSeekBar();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // An expandable playlist is saved on every stop, unless the manager is already saving or
    // expanding.
    if (playlistExpandable) {
      if (!Audio270335_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    // cancel(true) may interrupt the background walk, and onPostExecute skips its refresh once the
    // task is cancelled.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinding also covers a bind that was requested but has not connected yet, so the pending
    // connection is not left behind.
    if (serviceBound || serviceBindRequested) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }

    // Receivers are unregistered and set to null so the next onStart registers fresh ones.
    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Clearing these forces the next updateSeekBar to look up the views again and set the title
    // from the service.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Stores the scroll position, player state and current track each time the screen is left.
    savePlaylistState();
    retainingInstance = false;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void onRestart() {
    // Only an expandable playlist is refreshed here. A manager status of EXPANDED starts a new
    // expansion, SAVED reloads the file with a one-day max age, and any other status leaves the
    // playlist unchanged.
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refresh();

      PlaylistStatus status = Audio270335_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        long maxAge = 24 * 60 * 60 * 1000; // 1 day

        loadPlaylistFile(maxAge);
      }
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Stops a metadata fetch whose result would otherwise try to open dialogs on a destroyed
    // activity.
    if (getTrackInfoTask != null) {
      getTrackInfoTask.cancel(true);
      getTrackInfoTask = null;
    }

    gettingTrackInfoItem = null;
    // Dropped here rather than in onServiceDisconnected, so it stays usable between stop and
    // destroy.
    audioService = null;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that this destruction is a configuration change; onPause sets the flag back to false.
    retainingInstance = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    // The in-flight item is saved only when present, so onCreate can tell whether a fetch was in
    // progress.
    if (gettingTrackInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
    }

    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog view only while it shows; otherwise the key
    // is left out and the restored value is 0.
    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    // The Activity creates each dialog once and reuses it until removeDialog, so onPrepareDialog
    // must fill in the content on every showDialog.
    switch (id) {
    case DIALOG_TRACK_INFO:
      LayoutInflater inflater = LayoutInflater.from(this);
      // Kept in a field because onPrepareDialog and onSaveInstanceState reach the dialog's views
      // through it.
      trackInfoView = (View)inflater.inflate(R.layout.audio_track_info, null);

      DialogInterface.OnClickListener viewListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          showingTrackInfo = false;
        }
      };

      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          showingTrackInfo = false;
        }
      };

      // OK and cancel both clear showingTrackInfo, so a closed dialog is not reported as showing
      // on recreation.
      dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, viewListener).setOnCancelListener(cancelListener).create();
      break;

    case DIALOG_GETTING_TRACK_INFO:
      ProgressDialog progresDialog = new ProgressDialog(this);
      dialog = progresDialog;
      progresDialog.setMessage(getString(R.string.getting_track_info));
      progresDialog.setIndeterminate(true);

      // Cancelling stops the task and removes the dialog, so the next request builds a fresh
      // progress dialog and onPrepareDialog starts a new fetch. Nothing happens if no task is
      // running.
      Dialog.OnCancelListener onCancelListener = new Dialog.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          if (getTrackInfoTask != null) {
            getTrackInfoTask.cancel(true);
            getTrackInfoTask = null;

            gettingTrackInfoItem = null;

            removeDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
      };

      progresDialog.setOnCancelListener(onCancelListener);
      break;

    default:
      dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  private void startRefreshAnimation() {
    // With the item present, its action view is expanded and the pending flag cleared. Without it,
    // the flag stays set so onCreateOptionsMenu can start the animation later.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      refreshAnimating = false;
    }
    else {
      refreshAnimating = true;
    }
  }

  void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    // Cleared whether or not the item exists, so a stopped expansion does not restart when the
    // menu is rebuilt.
    refreshAnimating = false;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 50 is the request code used when opening the write-settings screen. If the permission is now
    // granted, the pending action moves on to the storage permission step; if not, it is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
          requestPermissionThenSet(pendingRequestCode, pendingRingtoneType);
        }
      }
      else {
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // The share item is forced into the toolbar with its share icon, or removed entirely.
    if (showShareAction) {
      MenuItem menuItem = menu.findItem(R.id.share);
      if (menuItem != null) {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (menuItem != null) {
          menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only for expandable playlists, and an animation requested before
    // the menu existed starts now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshAnimating) {
        startRefreshAnimation();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Called before each showing of the menu, so the checked entries always follow the stored
    // modes; any mode other than SEQUENTIAL checks "on".
    MenuItem parentItem = menu.findItem(R.id.shuffle_mode);
    if (parentItem != null) {
      SubMenu subMenu = parentItem.getSubMenu();
      if (subMenu != null) {
        MenuItem item = null;
        if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
          item = subMenu.findItem(R.id.shuffle_mode_off);
        }
        else {
          item = subMenu.findItem(R.id.shuffle_mode_on);
        }

        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    parentItem = menu.findItem(R.id.repeat_mode);
    if (parentItem != null) {
      SubMenu subMenu = parentItem.getSubMenu();
      if (subMenu != null) {
        MenuItem item = null;
        // Any value outside the three named modes checks the "off" entry.
        RepeatMode mode = getRepeatMode();
        switch (mode) {
        case OFF:
          item = subMenu.findItem(R.id.repeat_mode_off);
          break;

        case ONE_TRACK:
          item = subMenu.findItem(R.id.repeat_mode_single);
          break;

        case ALL_TRACKS:
          item = subMenu.findItem(R.id.repeat_mode_all);
          break;

        default:
          item = subMenu.findItem(R.id.repeat_mode_off);
        }

        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
    // With a track in the service, the text is "listening to" plus the now-playing text, unless
    // that text is empty or the no_track string, followed by the URL for a remote item. Without a
    // track, the playlist's current item goes through buildNowPlayingText. An empty result falls
    // back to "listening to" the app name.
    case R.id.share:
      handled = true;

      String trackInfo = "";
      if (audioService != null && audioService.hasTrack()) {
        String trackTitle = audioService.getNowPlayingText();
        if (trackTitle != null && trackTitle.length() > 0 &&
            !trackTitle.equals(getString(R.string.no_track))) {
          trackInfo = getString(R.string.listening_to, trackTitle);
        }

        AudioItem audioItem = audioService.getCurrentItem();
        if (audioItem != null && audioItem.isRemote()) {
          if (trackInfo.length() > 0) {
            trackInfo += " ";
          }

          trackInfo += audioItem.url;
        }
      }
      else if (playlist != null && playlist.getCurrentIndex() != -1) {
        AudioItem audioItem = playlist.getCurrentItem();
        trackInfo = buildNowPlayingText(audioItem);
      }

      if (trackInfo.length() == 0) {
        trackInfo = getString(R.string.listening_to, AppNameUtils.getAppName(Audio270335.this, themeColor));
      }

      Intent intent = new Intent(android.content.Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
      startActivity(intent);
      break;

    case R.id.refresh:
      // The list state is saved first, so the scroll position and current track survive the
      // playlist being replaced.
      savePlaylistState();
      expandPlaylist();

      getAnalyticsEventName();
      getActivityTitleForAnalytics();

      handled = true;
      break;

    case R.id.stop:
      // The stop request goes to the service as a startService intent with its stop action, so it
      // reaches the service even after the activity unbinds.
      if (audioService != null) {
        Intent audioServiceIntent =
            new Intent(audioService.getStopAction(), null, Audio270335.this, audioService.getClass());
        startService(audioServiceIntent);
      }

      handled = true;
      break;

    case R.id.goto_current_track:
      // Always shows the no-current-track message.
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;

    // handled stays false for both shuffle entries, so the item is also offered to the superclass.
    case R.id.shuffle_mode_on:
      setPlaylistMode(ShuffleMode.SHUFFLE, null);
      break;

    case R.id.shuffle_mode_off:
      setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
      break;

    case R.id.repeat_mode_off:
      // The repeat entries act only when a playlist exists; otherwise the superclass gets the
      // item.
      if (playlist != null) {
        setRepeatMode(RepeatMode.OFF, null);
        handled = true;
      }
      break;

    case R.id.repeat_mode_single:
      if (playlist != null) {
        setRepeatMode(RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;

    case R.id.repeat_mode_all:
      if (playlist != null) {
        setRepeatMode(RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;
    }

    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  private void savePlaylistState() {
    if (layoutManager != null) {
      // Returns -1 when no row is fully visible, as with an empty list, and 0 is stored in that
      // case.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            // The player state name and current index are written only when a playlist exists;
            // commit writes synchronously before onPause returns.
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * Context items carry the playlist position as their item id and the action as their group id,
   * as added in onCreateTrackContextMenu. An item id of -1 goes straight to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = false;
    int position = item.getItemId();
    if (position != -1) {
      handled = true;
      switch (item.getGroupId()) {
      // Each of the three sound actions goes to the storage permission step when settings are
      // already writable, and to the write-settings screen first otherwise. The action code and
      // position travel in the pending fields.
      case 1: // Ringtone
        if (allowRingtoneMenu) {
          if (canWriteSettings()) {
            requestPermissionThenSet(1, position);
          }
          else {
            requestWriteSettingsThenSet(1, position);
          }
        }
        break;

      case 2: // Notification Sound
        if (allowNotificationMenu) {
          if (canWriteSettings()) {
            requestPermissionThenSet(2, position);
          }
          else {
            requestWriteSettingsThenSet(2, position);
          }
        }
        break;

      case 3: // Alarm Sound
        if (allowAlarmMenu) {
          if (canWriteSettings()) {
            requestPermissionThenSet(3, position);
          }
          else {
            requestWriteSettingsThenSet(3, position);
          }
        }
        break;

      case 4: // Share Track
        // Uses the tapped row's item, not the playing one, and falls back to the app name when the
        // item yields no text.
        if (allowShareMenu) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              String shareText = buildNowPlayingText(audioItem);
              if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppNameUtils.getAppName(Audio270335.this, themeColor));
              }

              intent = new Intent(android.content.Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, shareText);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (intent != null) {
            startActivity(intent);
          }
        }
        break;

      // Only records the item and shows the progress dialog; onPrepareDialog for that dialog picks
      // the task that does the fetch.
      case 6: // Get Track Info
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioItem.type.isLive();
            gettingTrackInfoItem = audioItem;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;

      // Live streams and items that cannot be downloaded are skipped. A bound cache service is
      // called directly; otherwise a DOWNLOAD intent starts it with the URL and AUTOPLAY set to
      // true.
      case 11: // Cache and Play
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            if (!audioItem.isDownloadable() || audioItem.type.isLive()) {
              break;
            }

            if (podcastService != null) {
              podcastService.download(audioItem.url, false, true);
            }
            else {
              Intent cacheServiceIntent = new Intent(
                  "com.syrefen.burung.merpati.dara.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              cacheServiceIntent.putExtra(
                  "com.syrefen.burung.merpati.dara.extra.FROM_URI", audioItem.url);
              cacheServiceIntent.putExtra(
                  "com.syrefen.burung.merpati.dara.extra.AUTOPLAY", true);
              startService(cacheServiceIntent);
            }

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
          }
        }
        break;

      // The same as Cache and Play, except the download is asked not to autoplay.
      case 12: // Cache Only
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            if (!audioItem.isDownloadable() || audioItem.type.isLive()) {
              break;
            }

            if (podcastService != null) {
              podcastService.download(audioItem.url, false, false);
            }
            else {
              Intent cacheServiceIntent = new Intent(
                  "com.syrefen.burung.merpati.dara.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              cacheServiceIntent.putExtra(
                  "com.syrefen.burung.merpati.dara.extra.FROM_URI", audioItem.url);
              cacheServiceIntent.putExtra(
                  "com.syrefen.burung.merpati.dara.extra.AUTOPLAY", false);
              startService(cacheServiceIntent);
            }
          }
        }
        break;

      // Cancelling needs the bound cache service; without it nothing happens.
      case 13: // Cancel Caching
        if (playlist != null && podcastService != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            podcastService.cancelDownload(audioItem.url);
          }
        }
        break;

      // Play and Play-and-Reset-Progress take the same path here: both just play the tapped row.
      case 14: // Play
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      case 15: // Play and Reset Progress
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      // Pausing applies only when the service holds this playlist and the tapped row is its
      // current track; other rows are ignored.
      case 16: // Pause
        if (audioService != null && playlist != null) {
          boolean active = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist())) {
            if (playlist.isCurrentIndex(position)) {
              active = true;
            }
          }

          if (active) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent audioServiceIntent =
                new Intent(audioService.getPauseAction(), null, Audio270335.this, audioService.getClass());
            startService(audioServiceIntent);
          }
        }
        break;

      case 17: // Stop
        if (audioService != null && playlist != null) {
          boolean active = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist())) {
            if (playlist.isCurrentIndex(position)) {
              active = true;
            }
          }

          if (active) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent audioServiceIntent =
                new Intent(audioService.getStopAction(), null, Audio270335.this, audioService.getClass());
            startService(audioServiceIntent);
          }
        }
        break;

      // For the current track of the active playlist, playback seeks to 0 and any stored progress
      // is cleared. For any other row, only the stored progress is cleared, which needs the cache
      // service. The list is redrawn in either case.
      case 18: // Reset Progress
        if (audioService != null && playlist != null) {
          boolean dirty = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);

            if (podcastService != null) {
              podcastService.setProgress(playlist.getUri(position), 0);
            }

            dirty = true;
          }
          else if (podcastService != null) {
            podcastService.setProgress(playlist.getUri(position), 0);
            dirty = true;
          }

          if (dirty) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      // Deletion goes to the bound cache service, or to AudioCacheService as a DELETE intent when
      // it is not bound.
      case 19: // Delete File
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            if (podcastService != null) {
              podcastService.deleteFile(audioItem.url);
            }
            else {
              Intent cacheServiceIntent = new Intent(
                  "com.syrefen.burung.merpati.dara.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              cacheServiceIntent.putExtra(
                  "com.syrefen.burung.merpati.dara.extra.FROM_URI", audioItem.url);
              startService(cacheServiceIntent);
            }
          }
        }
        break;

      default:
        handled = super.onContextItemSelected(item);
      }
    }
    else {
      handled = super.onContextItemSelected(item);
    }

    return handled;
  }

  /**
   * Scroll offset of the track info dialog: restored in onCreate, read from the view on save, and
   * reset to 0 by showTrackInfo.
   */
  int trackInfoScrollY;

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    // The track info branch renders the stored fields. The progress branch starts the fetch, so a
    // progress dialog brought back after recreation restarts the work on its own.
    super.onPrepareDialog(id, dialog);

    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          // A missing title shows the track_has_no_title string, and the title is never hidden.
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            textView.setText(trackInfoTitle);
          }
          else {
            textView.setText(getString(R.string.track_has_no_title));
          }
        }

        View header = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        // The artist, album, year, "shoutcast" and description sections follow the same rule: a
        // null or empty value hides the heading, divider and text together, and a value shows all
        // three.
        if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
          if (header != null) {
            header.setVisibility(View.GONE);
          }

          if (line != null) {
            line.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        else {
          if (header != null) {
            header.setVisibility(View.VISIBLE);
          }

          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }

        header = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
          if (header != null) {
            header.setVisibility(View.GONE);
          }

          if (line != null) {
            line.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        else {
          if (header != null) {
            header.setVisibility(View.VISIBLE);
          }

          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }

        header = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear == null || trackInfoYear.length() <= 0) {
          if (header != null) {
            header.setVisibility(View.GONE);
          }

          if (line != null) {
            line.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        else {
          if (header != null) {
            header.setVisibility(View.VISIBLE);
          }

          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }

        header = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
          if (header != null) {
            header.setVisibility(View.GONE);
          }

          if (line != null) {
            line.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        else {
          if (header != null) {
            header.setVisibility(View.VISIBLE);
          }

          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }

        header = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
          if (header != null) {
            header.setVisibility(View.GONE);
          }

          if (line != null) {
            line.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        else {
          if (header != null) {
            header.setVisibility(View.VISIBLE);
          }

          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);

            // The scroll restore is posted to the scroll view's queue, so it runs after this
            // prepare pass has set the new description. It happens only when a description exists.
            final ScrollView scrollView =
                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
      }
    }
    else if (id == DIALOG_GETTING_TRACK_INFO) {
      // No item, for instance after a cancel cleared it, posts the no-info runnable instead of
      // fetching.
      AudioItem item = gettingTrackInfoItem;
      if (item != null) {
        // A live stream's page is fetched only if its URL is not the one that failed last time. A
        // failed fetch (error -1 or -3) records the URL in lastBadHtml, so a later request for it
        // goes straight to the empty info.
        if (item.type.isLive()) {
          if (isNewLastBadHtml(item.url)) {
            gettingTrackInfoItem = item;

            MetadataFetchTask htmlFetchTask = new MetadataFetchTask(new Audio270335_StatusPageListener(this, item));
            getTrackInfoTask = htmlFetchTask;
            htmlFetchTask.execute(new String[]{item.url});
          }
          else {
            // This URL already failed, so show the track info without it.
            showTrackInfo(item, TrackMetadata.empty());
          }
        }
        else {
          gettingTrackInfoItem = item;

          // An asset path gets the playlist folder as a prefix when the folder is set and
          // non-empty; for example folder "audio" and URL "a.mp3" open "audio/a.mp3".
          if (item.isAsset()) {
            // MP3 file in assets.
            AssetInfoTask assetInfoTask = new AssetInfoTask(new Audio270335_TrackInfoCallback(this, item));
            getTrackInfoTask = assetInfoTask;
            try {
              String fileName = item.url;
              String audioFolder = playlist != null ? playlist.folder : null;
              if (audioFolder != null && !"".equals(audioFolder)) {
                fileName = audioFolder + "/" + fileName;
              }

              assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
            }
            catch (IOException ex) {
              ex.printStackTrace();

              // The fetch state is cleared first, so the dialog-cancel handler and onDestroy do
              // not cancel a task that never started.
              getTrackInfoTask = null;
              gettingTrackInfoItem = null;

              // The info is shown without tags, posted so it runs after this prepare callback
              // returns.
              if (uiHandler != null) {
                uiHandler.post(new Audio270335_AssetOpenFailedRunnable(this, item));
              }
            }
          }
          else {
            // MP3 file somewhere.
            StreamMetadataTask streamMetadataTask = new StreamMetadataTask(new Audio270335_TrackInfoCallback(this, item));
            getTrackInfoTask = streamMetadataTask;
            streamMetadataTask.execute(new String[]{item.url});
          }
        }
      }
      else {
        // Posted rather than run at once, since this runs inside the dialog's prepare callback.
        if (uiHandler != null) {
          uiHandler.post(new Audio270335_NoTrackInfoRunnable(this));
        }
      }
    }
  }

  /**
   * Clears the fetch state right away, then on the main thread closes the progress dialog and
   * fills the trackInfo fields before showing the info dialog. Artist, album and year are always
   * emptied, so those sections stay hidden.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    getTrackInfoTask = null;
    gettingTrackInfoItem = null;

    if (uiHandler != null) {
      uiHandler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);

          // Without usable metadata, the title is just the item title and the status block is
          // empty, which hides its section.
          if (metadata == null || metadata == TrackMetadata.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          else {
            String eol = System.getProperty("line.separator");

            // With a song title, the text becomes the item title, a blank line and the song: title
            // "Radio" and song "Tune" give "Radio", an empty line, then "Tune".
            if (metadata.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
            }
            else {
              trackInfoTitle = item.title;
            }

            // The status block holds one line each for online or offline (from whether status is
            // non-zero), current and unique listeners, peak listeners, max listeners and bitrate,
            // joined by the platform line separator.
            StringBuilder builder = new StringBuilder();
            builder.append(metadata.status != 0 ? getString(R.string.metadata_status_online) :
                getString(R.string.metadata_status_offline));

            builder.append(eol);
            builder.append(getString(R.string.metadata_current_listeners,
                metadata.currentListeners,
                metadata.uniqueListeners));

            builder.append(eol);
            builder.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
            builder.append(eol);
            builder.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
            builder.append(eol);
            builder.append(getString(R.string.metadata_bitrate, metadata.bitrate));
            trackInfoShoutcast = builder.toString();
          }

          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;

          // A new result always opens at the top rather than at the offset of the previous one.
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          isNewLastBadHtml(item.url);
        }
      });
    }
  }

  /**
   * A null URL is never new; with lastBadHtml still null, any non-null URL is new.
   */
  private boolean isNewLastBadHtml(String url) {
    return url != null && !url.equals(lastBadHtml);
  }

  private boolean canWriteSettings() {
    // Before API level M the write-settings check does not exist, so the method returns true
    // there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(Audio270335.this);
    }

    return true;
  }

  /**
   * A device with any phone type other than NONE counts as a phone, and so does one where no
   * TelephonyManager is returned.
   */
  private boolean isPhoneDevice() {
    boolean isPhone = false;
    TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (manager != null) {
      if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
        isPhone = true;
      }
    }
    else {
      isPhone = true;
    }

    return isPhone;
  }

  private void requestWriteSettingsThenSet(int requestCode, int ringtoneType) {
    // The action is recorded before the dialog so that onActivityResult can continue it when the
    // user comes back from settings.
    pendingRequestCode = requestCode;
    pendingRingtoneType = ringtoneType;

    DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        Intent newIntent = null;
        // Both buttons share this listener. Positive opens the system write-settings page for this
        // package with request code 50; negative, or any other button, drops the pending action.
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
          newIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          newIntent.setData(Uri.parse("package:com.syrefen.burung.merpati.dara"));
          startActivityForResult(newIntent, 50);
          break;

        case DialogInterface.BUTTON_NEGATIVE:
        default:
          pendingRequestCode = -1;
          pendingRingtoneType = -1;
        }
      }
    };

    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
      }
    };

    showPermissionDialog(getString(R.string.write_settings_permission_request), dialogListener, cancelListener);
  }

  private void requestPermissionThenSet(int requestCode, int ringtoneType) {
    // Recorded first, because the permission result arrives later in onRequestPermissionsResult
    // and reads pendingRingtoneType there.
    pendingRequestCode = requestCode;
    pendingRingtoneType = ringtoneType;

    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      // When a rationale is due, a dialog explains first and its OK button sends the request with
      // pendingRequestCode. Otherwise the request goes out at once with the action code as its
      // request code.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Audio270335.this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
              break;

            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingRequestCode = -1;
              pendingRingtoneType = -1;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
          }
        };
        showPermissionDialog(getString(R.string.file_save_permission_request),
            dialogListener, cancelListener);
      }
      else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
    }
    else {
      // With the permission already held, the sound is set right away: 1 maps to RINGTONE, 2 to
      // NOTIFICATION and 3 to ALARM. The pending values are then cleared.
      switch (requestCode) {
      case 1:
        setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_RINGTONE);
        break;

      case 2:
        setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case 3:
        setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_ALARM);
        break;
      }

      pendingRequestCode = -1;
      pendingRingtoneType = -1;
    }
  }

  /**
   * The same listener serves OK and Cancel, and the caller tells them apart by the `which`
   * argument.
   */
  private void showPermissionDialog(String message,
        DialogInterface.OnClickListener dialogListener,
        DialogInterface.OnCancelListener cancelListener) {
    android.support.v7.app.AlertDialog.Builder
        builder = new android.support.v7.app.AlertDialog.Builder(this);
    builder.setMessage(message)
        .setPositiveButton(android.R.string.ok, dialogListener)
        .setNegativeButton(android.R.string.cancel, dialogListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The request code is the action code, so 1, 2 and 3 map to the same ringtone types as in
    // requestPermissionThenSet. An empty result array, as for an interrupted request, sets
    // nothing.
    switch (requestCode) {
    case 1:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
      }
      break;

    case 2:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;

    case 3:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
      }
      break;

    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // Cleared after every result, granted or not, so a stale action cannot fire later.
    pendingRequestCode = -1;
    pendingRingtoneType = -1;
  }

  @Override
  public void onTrackClick(int position) {
    // Negative positions, such as a row that no longer has an adapter position, are ignored.
    if (position >= 0) {
      playTrackAt(position);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int position) {
    // Each entry carries the action as its group id and the row position as its item id, the pair
    // onContextItemSelected decodes. An invalid index or a missing playlist adds nothing.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (allowRingtoneMenu) {
        if (isPhoneDevice()) {
          menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
      }

      if (allowNotificationMenu) {
          menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }

      if (allowAlarmMenu) {
          menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (allowShareMenu) {
          menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      // Play hands the local playlist to the service and starts it at the playlist's current
      // index, or 0 when there is no playlist. Unlike playTrackAt, it leaves autoplay as it is.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;

          Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null,
              Audio270335.this, audioService.getClass());
          audioServiceIntent.putExtra("com.syrefen.burung.merpati.dara.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          audioServiceIntent.putExtra("com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE", 0);
          startService(audioServiceIntent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          Intent audioServiceIntent =
              new Intent(audioService.getPauseAction(), null, Audio270335.this, audioService.getClass());
          startService(audioServiceIntent);
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          Intent audioServiceIntent =
              new Intent(audioService.getStopAction(), null, Audio270335.this, audioService.getClass());
          startService(audioServiceIntent);
        }
      }
      else if (id == R.id.prev) {
        // Prev and next go to the service only when it holds this playlist. Otherwise only the
        // local current index moves and the list is redrawn to show it.
        if (isPlayingCurrentPlaylist()) {
          Intent audioServiceIntent =
              new Intent(audioService.getPrevAction(), null, Audio270335.this, audioService.getClass());
          startService(audioServiceIntent);
        } // If this playlist isn't active, we'll just navigate within the
        // playlist.
        else {
          if (playlist != null) {
            playlist.previous();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          Intent audioServiceIntent =
              new Intent(audioService.getNextAction(), null, Audio270335.this, audioService.getClass());
          startService(audioServiceIntent);
        }
        // If this playlist isn't active, we'll just navigate within the
        // playlist.
        else {
          if (playlist != null) {
            playlist.advance(PlaylistAdvanceReason.MANUAL);

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.indicator_shuffle) {

        // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new
        // state.
        if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        RepeatMode repeatMode = getRepeatMode();
        // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
        // for each step.
        switch (repeatMode) {
        case OFF:
          setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;

        case ONE_TRACK:
          setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;

        case ALL_TRACKS:
          setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        }
      }
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  private void savePlaylist() {
    // The playlist goes to the manager through its static current playlist, set before the SAVE
    // intent is sent, together with the JSON file name.
    Intent pintent = new Intent(
        "com.syrefen.burung.merpati.dara.Audio270335.PlaylistManager.action.SAVE", null, Audio270335.this, Audio270335_PlaylistManager.class);
    pintent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", "Audio270335_playlist.json");

    Audio270335_PlaylistManager.setCurrentPlaylist(playlist);

    startService(pintent);
  }

  void refreshPlaylistView() {
    if (recyclerView != null) {
      // The adapter is built once and later only given the new playlist, so the RecyclerView keeps
      // its adapter across reloads.
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
            playlist, R.layout.audio_list_row_audio270335));
      }
      else {
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        // Restores the scroll position saved by savePlaylistState, or the top when none was saved.
        int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }

      // The same one-time auto-play rule as in onServiceConnected, for when the playlist arrives
      // after the service.
      if (needsInitialLoad && playlist != null && audioService != null) {
        boolean sameAs = playlist.isSamePlaylist(audioService.getPlaylist());

        if (audioService.isStopped() ||
            (audioService.isPaused() && !sameAs)) {
          playTrackAt(0);
        }

        needsInitialLoad = false;
      }
    }
  }

  void expandPlaylist() {
    Intent pintent = new Intent(
        "com.syrefen.burung.merpati.dara.Audio270335.PlaylistManager.action.EXPAND", null, getApplicationContext(),
        Audio270335_PlaylistManager.class);

    // The manager is seeded with a playlist that has only the id, modes and class name. The four
    // array resource ids travel in the intent, so the manager fills in the tracks.
    PlaylistExpander expander = new PlaylistExpander(this);
    expander.playlistId = "Audio270335/playlist_753552_672437_270335";
    expander.source = PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.className = this.getClass().getName();

    Audio270335_PlaylistManager.setCurrentPlaylist(expander.build());

    pintent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILES_RES_ID", R.array.Audio270335_track_files);
    pintent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio270335_track_titles);
    pintent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio270335_track_descriptions);
    pintent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio270335_track_types);

    pintent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", "Audio270335_playlist.json");
    // Asks the manager to write the expanded playlist to the JSON file, so PLAYLIST_EXPANDED needs
    // no save of its own.
    pintent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(pintent);

    // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
    startRefreshAnimation();
  }

  private void playTrackAt(int position) {
    if (playlist != null) {
      // The local index moves even when no service is available, so the list highlight follows the
      // tap.
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    // An item is looked up through the adapter, so an out-of-range position plays nothing.
    AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;

    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        Intent audioServiceIntent =
            new Intent(audioService.getPlayAction(), null, Audio270335.this, audioService.getClass());

        audioServiceIntent.putExtra("com.syrefen.burung.merpati.dara.extra.TRACK_INDEX", position);

        startService(audioServiceIntent);

        // Cleared so the next updateSeekBar sets the title from the service's now-playing text.
        trackTitleView = null;

        // Playing before the service is bound also binds with the same intent, so the screen
        // receives updates once it connects.
        if (!serviceBound) {
          serviceBindRequested = true;

          bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
          updateSeekBar();
        }
      }
    }
  }

  /**
   * True when the service holds the same playlist as this screen, whether or not anything is
   * playing.
   */
  private boolean isPlayingCurrentPlaylist() {
    boolean isSame = audioService != null && playlist != null &&
        playlist.isSamePlaylist(audioService.getPlaylist());

    return isSame;
  }

  private void updateSeekBar() {
    // Looked up again on each call because onStop clears the field.
    seekBar = (SeekBar)findViewById(R.id.seekbar);

    if (seekBar != null) {

      // The bar is enabled only while the service holds this playlist, and disabled otherwise so
      // dragging cannot seek a track from another list.
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
          // The bar's range is the track duration, so progress and seekTo share the service's
          // position units.
          seekBar.setMax(audioService.getDuration());

          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int p = audioService.getPosition();
          if (p != -1) {
            seekBar.setProgress(p);
            setCurrentTimeText(TimeFormatter.format(p));
          }
          else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }

          p = audioService.getDuration();
          if (p != -1) {
            setTotalTimeText(TimeFormatter.format(p));
          }
          else {
            setTotalTimeText("0:00");
          }

          // Starts the one-second polling loop; seekUpdater keeps posting itself while playing.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(seekUpdater, 1000);
          }
        }
        else {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onProgressChanged(
              SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek the player, and only for the active playlist; progress changes
            // made in code do not seek.
            if (fromUser && audioService != null) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }

              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }
        });

        updatePlayPauseVisibility(audioService.isPlaying());
      }
      else {
        seekBar.setEnabled(false);
      }
    }
  }

  private void updatePlayPauseVisibility(boolean isPlaying) {
    // The pause button shows only when the player is playing this playlist; in every other case
    // the play button shows.
    if (isPlaying && isPlayingCurrentPlaylist()) {
      isPlaying = true;
    }
    else {
      isPlaying = false;
    }

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }

    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void setTrackTitle(String title) {
    // Records the text as statusText even when the view is missing, so it can be saved and shown
    // later.
    statusText = title;

    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Looks up the current-time view lazily and keeps it, so the blink runnable and the seek updates
   * share one view.
   */
  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  private void setPlaylistMode(ShuffleMode mode, String showMessage) {
    if (playlist != null) {
      playlist.shuffleMode = mode;

      // The local playlist is shuffled each time SHUFFLE is chosen. Choosing SEQUENTIAL only
      // changes the mode; it does not reorder here.
      if (mode == ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist serverPlaylist = null;
    if (audioService != null) {
      serverPlaylist = audioService.getPlaylist();
    }

    // The service's playlist is shuffled only when hasSameOrder says it differs from the local
    // order; with no local playlist it is always shuffled.
    if (serverPlaylist != null) {
      serverPlaylist.shuffleMode = mode;

      if (mode == ShuffleMode.SHUFFLE) {
        boolean shuffle = false;
        if (playlist != null) {
          if (!serverPlaylist.hasSameOrder(playlist)) {
            shuffle = true;
          }
        }
        else {
          shuffle = true;
        }

        if (shuffle) {
          serverPlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(mode);

    // The mode name is stored in the shared file read by getShuffleMode, so the next read returns
    // the new mode.
    SharedPreferences prefs = getSharedPreferences("com.syrefen.burung.merpati.dara.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (showMessage != null && showMessage.length() > 0) {
      showToast(showMessage);
    }
  }

  private void updateShuffleIndicator(ShuffleMode shuffleMode) {
    ImageButton shuffleIndicator =
        (ImageButton)findViewById(R.id.indicator_shuffle);

    if (shuffleIndicator != null) {
      switch (shuffleMode) {
      case SEQUENTIAL:
        shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;

      // SHUFFLE keeps the current drawable and only switches to the active color.
      case SHUFFLE:
        shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;

      default:
        shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  private ShuffleMode getShuffleMode() {
    // Reads the stored name, defaulting to SEQUENTIAL; valueOf throws for a name that is not a
    // ShuffleMode. The fallbacks to the playlist, the service and SEQUENTIAL are reached only if
    // no preferences object is returned.
    ShuffleMode mode = null;
    SharedPreferences prefs =
        getSharedPreferences("com.syrefen.burung.merpati.dara.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      String modeName =
          prefs.getString("PLAYLIST_MODE",
          ShuffleMode.SEQUENTIAL.name());
      mode = ShuffleMode.valueOf(modeName);
    }

    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        mode = audioService.getShuffleMode();
      }
      else {
        mode = ShuffleMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  private void setRepeatMode(RepeatMode mode, String showMessage) {
    // The service, the local playlist, the indicator and the stored value are all updated
    // together, so each later read agrees.
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    updateRepeatIndicator(mode);

    SharedPreferences prefs =
        getSharedPreferences("com.syrefen.burung.merpati.dara.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (showMessage != null && showMessage.length() > 0) {
      showToast(showMessage);
    }
  }

  private RepeatMode getRepeatMode() {
    // The same lookup as getShuffleMode, defaulting to OFF.
    RepeatMode mode = null;
    SharedPreferences prefs =
        getSharedPreferences("com.syrefen.burung.merpati.dara.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      String modeName =
          prefs.getString("REPEAT_MODE",
          RepeatMode.OFF.name());
      mode = RepeatMode.valueOf(modeName);
    }

    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      }
      else if (audioService != null) {
        mode = audioService.getRepeatMode();
      }
      else {
        mode = RepeatMode.OFF;
      }
    }

    return mode;
  }

  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      // The toast is made once with empty text and reused; later messages replace its text and
      // show it again.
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
   * The first argument is a playlist position. The sound is set only with external storage
   * mounted, a valid non-live item and, for TYPE_RINGTONE, a phone device. The work happens in
   * SetRingtoneService, which gets the item, the playlist folder and the type.
   */
  private void setRingtoneFromItem(int position, int ringtoneType) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }

        if (item != null) {
          if (item.type.isLive()) {
            // A live stream cannot be set as a sound, and the message names the sound type.
            String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          }
          else {
            boolean phoneDevice = isPhoneDevice();
            if (phoneDevice || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
              String audioFolder = playlist.folder;

              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.syrefen.burung.merpati.dara.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.syrefen.burung.merpati.dara.SetRingtoneService.AUDIO_FOLDER", audioFolder);
              intent.putExtra("com.syrefen.burung.merpati.dara.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

              startService(intent);
            }
            else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Builds the "listening to" text: the title, then in parentheses whichever of artist, album and
   * year exist, joined by ", ", then the URL for a stream. For example, title "Song", artist "A"
   * and album "B" give "Song (A, B)". A missing title falls back to the URL alone, with no
   * parentheses or stream part. A non-empty result passes through R.string.listening_to.
   */
  private String buildNowPlayingText(AudioItem item) {
    // For example, title "Song" with artist "A" and year "1999" gives "Song (A, 1999)".
    String title = "";
    if (item != null) {
      title = item.title;
      if (title == null || title.length() <= 0) {
        if (item.url != null && item.url.length() > 0) {
          title = item.url;
        }
        else {
          title = "";
        }
      }
      else {
        boolean haveArtist = false;
        if (item.artist != null) {
          if (item.artist.length() > 0) {
            haveArtist = true;
          }
        }

        boolean haveAlbum = false;
        if (item.album != null) {
          if (item.album.length() > 0) {
            haveAlbum = true;
          }
        }

        boolean haveYear = false;
        if (item.year != null) {
          if (item.year.length() > 0) {
            haveYear = true;
          }
        }

        if (haveArtist || haveAlbum || haveYear) {
          title += " (";
          if (haveArtist) {
            title += item.artist;

            if (haveAlbum) {
              title += ", " + item.album;
            }

            if (haveYear) {
              title += ", " + item.year;
            }
          }
          else if (haveAlbum) {
            title += item.album;

            if (haveYear) {
              title += ", " + item.year;
            }
          }
          else if (haveYear) {
            title += item.year;
          }

          title += ")";
        }

        // A remote item adds its URL after a space.
        if (item.isRemote()) {
          if (title.length() > 0) {
            title += " ";
          }

          title += item.url;
        }
      }
    }

    return title.length() == 0 ? "" : getString(R.string.listening_to, title);
  }

  private String getRingtoneTypeName(int ringtoneType) {
    String name;
    // Only the three RingtoneManager types used by setRingtoneFromItem have names; any other value
    // throws IllegalArgumentException.
    switch (ringtoneType) {
    case RingtoneManager.TYPE_RINGTONE:
      name = getString(R.string.ringtone);
      break;

    case RingtoneManager.TYPE_NOTIFICATION:
      name = getString(R.string.notification_sound);
      break;

    case RingtoneManager.TYPE_ALARM:
      name = getString(R.string.alarm_sound);
      break;

    default:
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return name;
  }

  /**
   * True only when the cache service is bound, the URL is non-empty and a file exists at the path
   * the service gives for that URL.
   */
  private boolean hasCachedFile(String url) {
    return podcastService != null && url != null && url.length() > 0 &&
        new File(podcastService.getFilePath(url)).exists();
  }

  // Brings the cache states of the playlist items in line with the player

  final class CacheSyncTask extends
      AsyncTask<Object, Object, Object> {

    @Override
    protected void onCancelled() {
    }

    @Override
    protected Object doInBackground(Object... params) {

      boolean dirty = false;
      boolean active = false;

      // With no playlist or no cache service there is nothing to compare, so it reports no change.
      if (playlist == null || podcastService == null) {
        return new Boolean(dirty);
      }

      boolean deleteUnvisited =
          CacheSettings.isCacheEnabled();
      boolean autoDownload =
          CacheSettings.isAutoDownloadEnabled();

      if (audioService != null) {
        active = playlist.isSamePlaylist(audioService.getPlaylist());
        // When the service holds another playlist, each item is compared with AudioItem.empty()
        // instead of the service's current item.
        AudioItem audioItem = active ?
            audioService.getCurrentItem() : AudioItem.empty();

        int n = playlist.size();
        for (int i = 0; i < n; ++i) {
          if (isCancelled()) {
            break;
          }

          AudioItem item = playlist.getItem(i);
          if (item != null) {
            String key = item.url;
            boolean matches = item.matches(audioItem);

            boolean contains = podcastService.hasItem(key);
            if (contains) {
              CacheItem podcastItem =
                  podcastService.getItem(key);

              // A saved flag is cleared unless the cache setting is on and a cached file exists
              // for the URL.
              if (podcastItem.saved && !(deleteUnvisited && hasCachedFile(key))) {
                podcastService.setSaved(key, false);
                dirty = true;
              }

              CacheState status = podcastItem.status;

              // With auto-download on, a QUEUED item that is downloadable and not live is sent to
              // download. Otherwise a PLAYING or STREAMING status on an item that is not the
              // current one is reset to STOPPED.
              if (autoDownload && status == CacheState.QUEUED) {
                if (item.isDownloadable() && !item.type.isLive()) {
                  podcastService.download(item.url, false, false);
                }
              }
              else {
                if (status == CacheState.PLAYING ||
                    status == CacheState.STREAMING) {
                  if (!active || !matches) {
                    podcastService.setStatus(
                        key, CacheState.STOPPED);

                    dirty = true;
                  }
                }
              }
            }

            // The current item gets STREAMING or PLAYING while playing, or PAUSED while paused; a
            // stopped player leaves its status alone.
            if (active && matches) {
              if (audioService.isPlaying()) {
                if (audioService.isStreaming()) {
                  podcastService.setStatus(key, CacheState.STREAMING);
                  dirty = true;
                }
                else {
                  podcastService.setStatus(key, CacheState.PLAYING);
                  dirty = true;
                }
              }
              else if (audioService.isPaused()) {
                podcastService.setStatus(key, CacheState.PAUSED);
                dirty = true;
              }
            }
          }
        }
      }
      else {
        // Without a service, only the saved-flag pass runs.
        int n = playlist.size();
        for (int i = 0; i < n; ++i) {
          if (isCancelled()) {
            break;
          }

          AudioItem item = playlist.getItem(i);
          if (item != null) {
            String key = item.url;
            boolean contains = podcastService.hasItem(key);
            if (contains) {
              CacheItem podcastItem = podcastService.getItem(key);

              if (podcastItem.saved && !(deleteUnvisited && hasCachedFile(key))) {
                podcastService.setSaved(key, false);
                dirty = true;
              }
            }
          }
        }
      }

      return new Boolean(dirty);
    }

    @Override
    protected void onPostExecute(Object result) {
      Boolean dirty = (Boolean)result;
      // The list is redrawn only when something changed and the task was not cancelled, as onStop
      // does.
      if (!isCancelled()) {
        if (dirty) {
          if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }
  }

  private void updateRepeatIndicator(RepeatMode repeatMode) {
    ImageView repeatIndicator =
        (ImageView)findViewById(R.id.indicator_repeat);

    if (repeatIndicator != null) {
      // OFF and ALL_TRACKS share the plain repeat icon and differ only in color; ONE_TRACK uses
      // the repeat-one icon. Any other value is drawn as off.
      switch (repeatMode) {
      case OFF:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;

      case ONE_TRACK:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;

      case ALL_TRACKS:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

        int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
        repeatIndicator.setColorFilter(color);

        // The SRC_IN filter with activeColor is applied last, so ALL_TRACKS ends up drawn in the
        // active color.
        repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;

      default:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  private void loadPlaylistFile(long maxAgeMillisecs) {
    // The result comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
    // receiver start an expansion.
    Intent intent = new Intent("com.syrefen.burung.merpati.dara.Audio270335.PlaylistManager.action.LOAD", null,
        this, Audio270335_PlaylistManager.class);
    intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", "Audio270335_playlist.json");
    intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(intent);
  }

  // Hands a newly loaded playlist to the audio service, keeping the
  // current track if the service is already playing the same playlist.
  private void syncWithServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist serverPlaylist = audioService.getPlaylist();
      if (serverPlaylist != null) {
        Playlist.prepare();
        // At both call sites the field already refers to newPlaylist. A service list that is a
        // different playlist is left untouched. For the same playlist, the new copy takes over the
        // service's current track.
        if (!serverPlaylist.isEqualTo(playlist)) {
          if (!serverPlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }

          // The service's index is trusted only when it points at the service's current item.
          // Otherwise the item is found in the new list, first by item and then by URL, and -1
          // means none.
          int index = serverPlaylist.getCurrentIndex();
          if (index == -1 ||
              !AudioItem.areSame(serverPlaylist.getItem(index),
              audioService.getCurrentItem())) {
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
              index = newPlaylist.indexOf(audioItem);
              if (index == -1) {
                index = newPlaylist.indexOfUrl(audioItem.url);
              }
            }
            else {
              index = -1;
            }
          }

          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copies the service's player state, then gives the service the new list with start index
        // 0.
        newPlaylist.playerState = audioService.getState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  // Receivers

  // Receiver for broadcasts sent from AudioService.

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts about another playlist are ignored, so this screen's controls never show that
      // player.
      if (!isPlayingCurrentPlaylist()) {
        return;
      }

      if ("com.syrefen.burung.merpati.dara.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.STATE");
        intent.getIntExtra("com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE", 0);

        // The state arrives as an enum name; any state without a case below only redraws the list.
        PlayerState playerState = PlayerState.valueOf(stateName);
        switch (playerState) {
        case Preparing: {
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          // Preparing already shows the pause button and a zero time, before playback has started.
          updatePlayPauseVisibility(true);

          if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
          }

          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTimeText("0:00");
          break;
        }

        case Playing: {
          // A full refresh sets the range, title and position and restarts the polling loop.
          updateSeekBar();

          updatePlayPauseVisibility(true);

          if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
          }
          break;
        }

        case Paused: {
          updatePlayPauseVisibility(false);

          if (blinkTask != null) {
            blinkTask.start();
          }
          break;
        }

        case Stopped: {
          if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
          }

          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTimeText("0:00");

          updatePlayPauseVisibility(false);

          if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
          }

          // Stopping clears the title unless it already shows the no_track string.
          if (statusText != null &&
              !statusText.equals(getString(R.string.no_track))) {
            setTrackTitle("");
          }

          break;
        }
        }

        // Rows show each track's state, so every state change redraws the list.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.syrefen.burung.merpati.dara.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int p = intent.getIntExtra("com.syrefen.burung.merpati.dara.extra.SEEK_POSITION", 0);

          seekBar.setProgress(p);
          setCurrentTimeText(TimeFormatter.format(p));
        }
      }
      else if ("com.syrefen.burung.merpati.dara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.NOW_PLAYING_TEXT");
        // An empty text shows the no_track string. A non-empty text that arrives while stopped
        // blanks the title, unless the title already reads no_track.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        }
        else if (audioService != null && audioService.getState() == PlayerState.Stopped &&
            statusText != null && !statusText.equals(getString(R.string.no_track))) {
          text = "";
        }

        setTrackTitle(text);
      }
      else if ("com.syrefen.burung.merpati.dara.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do.
      }
      else if ("com.syrefen.burung.merpati.dara.broadcast.ERROR".equals(action)) {
        // An error message replaces the title, and a missing message leaves the title as it was.
        String error = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.ERROR_MESSAGE");
        if (error != null) {
          setTrackTitle(error);
        }
      }
    }
  }

  // Receiver for broadcasts sent from SetRingtoneService.

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Both broadcasts are received but not acted on.
      if (!"com.syrefen.burung.merpati.dara.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.syrefen.burung.merpati.dara.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  // Receiver for broadcasts sent from PlaylistManager.

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.syrefen.burung.merpati.dara.Audio270335.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Worked out before the field is replaced: the service takes the new list only when it
        // exists and holds no playlist or the same playlist as the old local one.
        boolean updateService = true;
        if (audioService == null ||
            audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          updateService = false;
        }

        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();

        Playlist managerPlaylist = Audio270335_PlaylistManager.getCurrentPlaylist();
        if (managerPlaylist != null) {
          // The manager's list becomes the local one, with modes overwritten from preferences so
          // stored settings win over the file.
          playlist = managerPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncWithServicePlaylist(playlist);

          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // The loaded list is written back at once, with the current modes.
          savePlaylist();

          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          updateSeekBar();

          // Resumes blinking when the reloaded list is the one the paused service holds.
          if (audioService != null &&
              isPlayingCurrentPlaylist() &&
              audioService.getState() == PlayerState.Paused) {
            if (blinkTask != null) {
              blinkTask.start();
            }
          }
        }
      }
      else if ("com.syrefen.burung.merpati.dara.Audio270335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A failed or missing load starts an expansion from the resource arrays.
        expandPlaylist();
      }
      else if ("com.syrefen.burung.merpati.dara.Audio270335.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean updateService = true;
        // The same adoption as for a load, without a save, since the expansion was asked to save
        // itself; the spinner stops even when no playlist came back.
        if (audioService == null ||
            audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          updateService = false;
        }

        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();

        Playlist managerPlaylist = Audio270335_PlaylistManager.getCurrentPlaylist();
        if (managerPlaylist != null) {
          playlist = managerPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncWithServicePlaylist(playlist);

          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        stopRefreshAnimation();
      }
      else if ("com.syrefen.burung.merpati.dara.Audio270335.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do.
      }
      else if ("com.syrefen.burung.merpati.dara.Audio270335.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // valueOf throws for an unknown status name; only ERROR_EXPANDING is handled, and it
          // stops the spinner.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
          case ERROR_EXPANDING:
            stopRefreshAnimation();
            break;
          }
        }
      }
    }
  }

  // Receiver for broadcasts sent from AudioCacheService.

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * "Audio" lowercased plus "_event" gives "audio_event".
   */
  private static String getAnalyticsEventName() {
    String eventName = "Audio".toLowerCase();
    eventName += "_event";
    return eventName;
  }
}
