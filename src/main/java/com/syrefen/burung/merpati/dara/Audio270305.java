/*
 * Runs the audio player screen. It shows a playlist in a RecyclerView, mirrors the bound
 * AudioService's playback in a control bar, and forwards user actions to services through Intents
 * or direct calls. Playback state comes in through AudioServiceReceiver broadcasts and the service
 * connection. Playlist loads and expansions run in Audio270305_PlaylistManager, which passes
 * results back through its static loaded-playlist slot and PlaylistManagerReceiver broadcasts.
 * Shuffle and repeat modes are stored in shared preferences and copied onto both the activity's
 * and the service's playlists. Receivers and the service binding are set up in onStart and
 * released in onStop.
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
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener for the control-bar buttons, and it is also the adapter's
 * track-click and context-menu listener. refreshAdapter passes it to PlaylistAdapter, which then
 * calls onTrackClick and onCreateTrackContextMenu on this instance.
 */
public class Audio270305 extends AndromoActivity implements android.view.View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextMenuListener {

    private static boolean sFirstLaunch = true;

    /**
     * onStart registers this receiver with AudioService.BROADCAST_PERMISSION, so only senders that
     * hold that permission reach it. Its handlers change the control bar, the seek bar and the
     * list on the UI thread.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Every action is dropped unless the service currently holds the same playlist as this
            // screen. Broadcasts about a playlist started from elsewhere therefore leave these
            // controls untouched.
            if (isPlaylistPlaying()) {
                if (("com.syrefen.burung.merpati.dara.broadcast.STATE_CHANGED".equals(action))) {
                    String playbackStateName = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.STATE");
                    intent.getIntExtra("com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be the name of a PlayerState constant. valueOf throws
                    // NullPointerException when it is missing and IllegalArgumentException when
                    // the name is unknown.
                    switch (AudioService.PlayerState.valueOf(playbackStateName)) {
                        // A new track is loading. The title comes from the service, the pause
                        // button is shown, any blinking left from a pause is stopped with the time
                        // made visible, and progress resets to zero.
                        case Preparing:
                            if (Audio270305.this.audioService != null) {
                                setTrackTitle(Audio270305.this.audioService.getNowPlayingText());
                            }
                            // Passing true shows the pause button here, because the outer
                            // isPlaylistPlaying check has already passed.
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // onStop clears seekBar, so it may be null here. It is looked up again
                        // before being reset.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            // The title is blanked only when a status is set and it is not the
                            // no-track message. A stop therefore leaves the screen showing either
                            // that message or nothing.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // updateSeekBar reloads the duration and position from the service and
                        // starts the one-second progress updates while the service reports
                        // playing.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // While paused, the play button comes back and blinkTimer flashes the
                        // current-time text until a later state stops it.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // After any state change the whole list is redrawn so that row indicators
                    // follow the player. recyclerView is assumed to be set, which onCreate does.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.syrefen.burung.merpati.dara.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek bar and the time text move to the position carried in the extra.
                    // When the extra is missing, position 0 is used.
                    if (seekBar != null) {
                        int currentPosition = intent.getIntExtra("com.syrefen.burung.merpati.dara.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                }
                else if ("com.syrefen.burung.merpati.dara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text is replaced by the no-track string. While the
                    // service is stopped, any real text is blanked unless the current status is
                    // missing or already the no-track message. Example: stopped, status "Song",
                    // new text "Song 2" → the title becomes "".
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if (Audio270305.this.audioService != null && Audio270305.this.audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);

                }
                else if ("com.syrefen.burung.merpati.dara.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to update
                }
                else if ("com.syrefen.burung.merpati.dara.broadcast.ERROR".equals(action)) {
                    // Error text replaces the title. A broadcast without a message leaves the
                    // title unchanged.
                    String errorMessage = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.ERROR_MESSAGE");
                    if (errorMessage != null) setTrackTitle(errorMessage);
                }
            }
        }
    }
    private AudioServiceReceiver audioServiceReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Walks the playlist off the main thread and brings each track's cache record into line with
     * the cache settings, the files on disk and the player state. It returns whether any record
     * changed, so onPostExecute redraws the list only when needed. The activity field must be set
     * before execute, because doInBackground reads it without a null check.
     */
    final class CacheRefreshTask extends AsyncTask {

        Audio270305 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean updateNeeded = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Both settings are read once per run. A change made while the loop runs takes
                // effect only on the next run.
                boolean keepFiles = CacheSettings.isCacheEnabled();
                boolean resumeDownloads = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the activity shows a different playlist from the service,
                    // AudioItem.empty() is used as the comparison item instead of the service's
                    // current track.
                    boolean matchesService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Only need service's current track
                    AudioItem currentItem = matchesService ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Checking isCancelled on each item lets onStop's cancel(true) end a long
                        // walk part-way. Records already updated stay changed.
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.url;
                        boolean isCurrentItem = item.matches(currentItem);
                        // Compare track cache status to cache state (downloading)
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem ci = activity.cacheService.getItem(uri);
                            // A record marked saved loses the flag when caching is off or its file
                            // is no longer at the cache path. Example: with caching disabled,
                            // every saved record is reset and updateNeeded becomes true.
                            if (ci.saved) {
                                if (!keepFiles || !activity.isCached(uri)) {
                                    activity.cacheService.setSaved(uri, false);
                                    updateNeeded = true;
                                }
                            }
                            CacheItem.CacheState state = ci.status;
                            // Queued downloads restart only when auto-download is on and the item
                            // is downloadable and not live. Live streams are never queued for
                            // download here.
                            if (resumeDownloads && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable()) {
                                    if (!item.type.isLive()) {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) {
                                if (!matchesService || !isCurrentItem) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updateNeeded = true;
                                }
                            }
                        }

                        // Compare track cache player status to player status
                        if (matchesService) {
                            // This pass runs after the cache pass, so the player's live state
                            // overrides whatever the record held. updateNeeded is set even when
                            // the status was already the same, so any run that finds the current
                            // track playing or paused reports a change.
                            if (isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        updateNeeded = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        updateNeeded = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updateNeeded = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // With no bound player service, only the saved flags are checked. Playing and
                    // streaming states are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.url;
                        // Only compare track cache status to cache state (downloading)
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem ci = activity.cacheService.getItem(uri);
                            if (ci.saved) {
                                if (!keepFiles || !activity.isCached(uri)) {
                                    activity.cacheService.setSaved(uri, false);
                                    updateNeeded = true;
                                }
                            }
                        }
                    }
                }
            }
            // The flag is boxed because this untyped AsyncTask passes its result as an Object.
            return new Boolean(updateNeeded);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The cast expects the Boolean from doInBackground. A cancelled task drops its result,
            // and the list is redrawn only when something changed.
            boolean updateNeeded = ((Boolean) result).booleanValue();
            if (!isCancelled()) {
                if (updateNeeded && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * The task is cancelled and cleared in onStop.
     */
    private CacheRefreshTask cacheRefreshTask;

    /**
     * Receives the results of the playlist manager's load, expand, save and error broadcasts, and
     * applies a loaded playlist to the list, the indicators and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.syrefen.burung.merpati.dara.Audio270305.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced. It is true when the service has no
                // playlist or holds the same playlist as the one being replaced. Checking after
                // the swap would compare against the new list instead.
                boolean syncService = Audio270305.this.audioService != null &&
                        (Audio270305.this.audioService.getPlaylist() == null || Audio270305.this.audioService.getPlaylist().isSamePlaylist(Audio270305.this.playlist));
                // The modes are read from preferences before the swap and written onto the loaded
                // playlist, so the user's shuffle and repeat choices survive a reload.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes its result through this static slot. When the slot is empty,
                // nothing on screen changes.
                Playlist loadedPlaylist = Audio270305_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio270305.this.playlist = loadedPlaylist;
                    Audio270305.this.playlist.repeatMode = repeatMode;
                    Audio270305.this.playlist.shuffleMode = shuffleMode;
                    // Lines up the service's current track with the loaded list before the adapter
                    // redraws, so the highlighted row matches what is playing.
                    syncServicePlaylist(Audio270305.this.playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the load path saves here. The expand path relies on the
                    // SAVE_AFTER_EXPANDING extra that expandPlaylist sends to the manager.
                    savePlaylist();
                    if (syncService) {
                        Audio270305.this.audioService.setPlaylist(Audio270305.this.playlist);
                        // startIndex is reset to 0 each time the service is handed a playlist, as
                        // in every other place that calls setPlaylist.
                        Audio270305.this.audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A reload while the service is paused on this playlist restarts the blinking
                    // time, which the swap would otherwise leave still.
                    if (Audio270305.this.audioService != null && isPlaylistPlaying()
                            && Audio270305.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
            }
            else if ("com.syrefen.burung.merpati.dara.Audio270305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, a fresh one is built by expansion, and
                // its result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.syrefen.burung.merpati.dara.Audio270305.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Uses the same service check as the loaded case, taken before the swap.
                boolean syncService = Audio270305.this.audioService != null &&
                        (Audio270305.this.audioService.getPlaylist() == null || Audio270305.this.audioService.getPlaylist().isSamePlaylist(Audio270305.this.playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio270305_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio270305.this.playlist = loadedPlaylist;
                    Audio270305.this.playlist.repeatMode = repeatMode;
                    Audio270305.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio270305.this.playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (syncService) {
                        Audio270305.this.audioService.setPlaylist(Audio270305.this.playlist);
                        Audio270305.this.audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the slot was empty, so a failed expansion does
                // not leave the refresh action spinning.
                hideRefreshItem();
            }
            else if ("com.syrefen.burung.merpati.dara.Audio270305.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Ignore for now
            }
            else if ("com.syrefen.burung.merpati.dara.Audio270305.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws on a name that is not a PlaylistStatus. Of the statuses, only
                // ERROR_EXPANDING changes the screen, by stopping the refresh spinner.
                String playlistStatusName = intent.getStringExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.STATUS");
                if (playlistStatusName != null) {
                    switch (PlaylistStatus.valueOf(playlistStatusName)) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    private PlaylistManagerReceiver playlistManagerReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.syrefen.burung.merpati.dara.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.syrefen.burung.merpati.dara.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * One helper is shared by every instance. isParentReachable asks it whether a parent screen
     * exists under the "material" style.
     */
    private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();

    /**
     * Set only in serviceConnection.onServiceConnected and cleared in onDestroy. Binding is
     * asynchronous, so most callers check it for null first.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection when the cache service connects. isCached and the cache menu actions
     * fall back or do nothing while it is null.
     */
    private AudioCacheService cacheService;
    private CacheHandle cacheObserver;

    /**
     * This reference is replaced by loads, expansions and, on connect, by the service's own
     * playlist object. After that the activity and the service may share one instance, so index
     * changes on one are seen by the other.
     */
    private Playlist playlist;
    /**
     * Holds the last title passed to setTrackTitle. It is saved across recreation and compared
     * against the no-track string to decide whether a stop blanks the title.
     */
    private String statusText;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * Holds 1, 2 or 3 for ringtone, notification or alarm while a permission step is in progress,
     * and -1 when nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist index of the chosen track, which setAsSound receives as its trackIndex.
     * Example: "ringtone" on row 4 stores 1 and 4, and a grant calls setAsSound(4, TYPE_RINGTONE).
     */
    private int pendingRingtoneType = -1;

    private boolean cacheBound;
    /**
     * serviceBinding is true between bindService and the connection callback. onStop unbinds when
     * either flag is set, so a bind that has not yet connected is still released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * The track-info dialog's contents and scroll offset are kept in these fields. They are
     * written to the saved-state bundle and read back in onCreate, so a recreated dialog shows the
     * same text.
     */
    boolean showingTrackInfo;
    View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;
    /**
     * True when the track list comes from the playlist manager service, which loads, expands and
     * saves it. When false, onCreate builds the list directly from resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * True only after a create without saved state. Whichever of refreshAdapter and
     * onServiceConnected first sees both a playlist and a service may start track 0, and then
     * clears the flag.
     */
    private boolean initialLoad;
    /**
     * Records that the refresh spinner should show once the menu item exists. showRefreshItem sets
     * it while refreshMenuItem is null, and onCreateOptionsMenu acts on it.
     */
    private boolean refreshSpinning;
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and survives recreation through the bundle.
     */
    private boolean needRefreshAction;
    /**
     * Set when the framework asks for a non-configuration instance and cleared in onPause.
     */
    private boolean stateRetained;
    /**
     * Flipped on every blink tick. It starts false, so the first tick hides the time text.
     */
    private boolean blinkVisible = false;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Toast toast = null;

    /**
     * -1 means the colour has not been resolved yet. onCreate fills it from the theme.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * Both colours start as translucent white and are replaced in applyThemeColors, which runs
     * from onCreate and again when the toolbar swatch is ready.
     */
    private int themeTextColor = 0xdfffffff;
    private int themeIconColor = 0xdfffffff;

    /**
     * Created during construction on the UI thread, so runnables posted from fetch callbacks run
     * on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick toggles the current-time text between visible and invisible. It is started when
     * playback pauses and stopped on Preparing, Playing and Stopped, each of which also forces the
     * text visible.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {

        @Override
        public void run() {

            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The display rotation read in onCreate. It stays -1 when no window manager or display is
     * available.
     */
    private int lastRotation = -1;

    /**
     * Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)". A public uri is
     * appended after a space. With no title, the uri is used whatever kind it is. A non-empty
     * result is wrapped in listening_to, and an empty one is returned as it is.
     */
    private String describeItem(AudioItem item) {

        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasArtistInfo = item.artist != null && item.artist.length() > 0;
                boolean hasAlbumInfo = item.album != null && item.album.length() > 0;
                boolean hasYearInfo = item.year != null && item.year.length() > 0;
                // The parenthesised part appears only when at least one of artist, album or year
                // is present, and later parts follow with ", ". Example: no artist, album "B",
                // year "2001" gives "Song (B, 2001)", while only year "2001" gives "Song (2001)".
                if (hasArtistInfo || hasAlbumInfo || hasYearInfo) {
                    title += " (";
                    if (hasArtistInfo) {
                        title += item.artist;
                        if (hasAlbumInfo) {
                            title += ", " + item.album;
                        }
                        if (hasYearInfo) {
                            title += ", " + item.year;
                        }
                    }
                    else if (hasAlbumInfo) {
                        title += item.album;
                        if (hasYearInfo) {
                            title += ", " + item.year;
                        }
                    }
                    else if (hasYearInfo) {
                        title += item.year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) title = title + " ";
                    title = title + item.url;
                }
            }
            else {
                String perma = item.url;
                if (perma != null && perma.length() > 0) {
                    title = item.url;
                }
                else {
                    title = "";
                }
            }
        }
        return title.length() == 0 ? "" : getString(R.string.listening_to, title);
    }

    /**
     * Lower-cases "Audio" and adds "_event", giving "audio_event".
     */
    private static String makeEventName() {

        String shortName = "Audio".toLowerCase();
        String eventName = shortName + "_event";
        return eventName;
    }

    /**
     * PlaylistAdapter calls this to build a long-press menu. Every entry uses the track position
     * as its item id and an action as its group, which onContextItemSelected reads back. An
     * invalid position gives an empty menu, and a null item gives a generic header with no
     * track-info entry.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices that report telephony. setAsSound checks
            // this again before acting.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_SAVE_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_SAVE_AS_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_SAVE_AS_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected final String getActivityTitleForAnalytics() {

        return getString(R.string.Audio270305_activity_title);
    }

    @Override
    protected final String getActivityTypeForAnalytics() {

        return "Audio";
    }

    @Override
    protected final boolean getHandleCustomWindowColor() {

        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {

        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean isDetailActivity() {

        return false;
    }

    /**
     * Asks the shared helper whether the parent screen can be reached, using the "material" style
     * name.
     */
    @Override
    protected final boolean isParentReachable() {

        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected final boolean isToolbarEnabled() {

        return true;
    }

    /**
     * True for a non-null string that differs from lastMetadataHtml. A null argument never counts
     * as new.
     */
    private boolean isNewMetadata(String html) {
        return html != null && !html.equals(lastMetadataHtml);
    }

    /**
     * Ids passed to showDialog. onCreateDialog builds each dialog once, and onPrepareDialog
     * refills it every time it is shown.
     */
    private static final int DIALOG_TRACKINFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The item whose information is being fetched. It is set before DIALOG_GETTING_TRACK_INFO is
     * shown, parcelled into the saved state, and cleared when the fetch finishes, fails or is
     * cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running fetch. It is cancelled with interruption when the progress dialog is cancelled
     * and in onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * Marked volatile because it is read from methods that fetch callbacks may reach off the UI
     * thread. It is saved and restored with the instance state.
     */
    volatile String lastMetadataHtml;

    /**
     * Group ids for context-menu entries. The item id of each entry carries the track position, so
     * one group value plus an index identifies both the action and the track.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;

    private static final int MENU_GROUP_SAVE_AS_RINGTONE = 1;
    private static final int MENU_GROUP_SAVE_AS_NOTIFICATION = 2;
    private static final int MENU_GROUP_SAVE_AS_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 50: // MANAGE_WRITE_SETTINGS
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                        requestStoragePermission(pendingRequestCode, pendingRingtoneType);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control-bar buttons, matched by view id. Play, pause and stop go to the service
     * as start intents, while prev and next either drive the service or only move the activity's
     * selection.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands the activity's playlist to the service every time, then sends the
                // play action with the selected index. Without a playlist, index 0 is sent.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.syrefen.burung.merpati.dara.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    makeEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service is on this playlist, the service changes track. Otherwise only
                // the activity's selection moves and the list redraws, and no playback starts.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes. A toast confirms the new
                // state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each with its own
                // toast.
                switch (mode) {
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
     * Applies the mode to the activity's playlist, then to the service's, persists it, and shows
     * the optional toast. Turning shuffle on reorders the activity's list first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String prefsToast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when its order differs from the activity's.
            // When both fields point to the same object, after the connection shared it, the
            // earlier shuffle already applies, so the list is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // commit writes synchronously, so getShuffleMode sees the new value straight away. Menu
        // callers pass a null toast, so they show none.
        SharedPreferences prefs = getSharedPreferences("com.syrefen.burung.merpati.dara.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (prefsToast != null && prefsToast.length() > 0) {
            showToast(prefsToast);
        }
    }

    /**
     * The item id is the track position set in onCreateTrackContextMenu. An id of -1 goes straight
     * to super. Every group handled here returns true, even when its conditions stop it from
     * acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean result = true;

        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // The three sound groups first need the write-settings permission. The request
                // codes 1, 2 and 3 passed on here match the cases in onRequestPermissionsResult.
                case MENU_GROUP_SAVE_AS_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case MENU_GROUP_SAVE_AS_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                        }
                        else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case MENU_GROUP_SAVE_AS_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                        }
                        else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case MENU_GROUP_SHARE:
                    // When describeItem yields nothing, the share text falls back to the app name
                    // inside the listening_to string.
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                String shareBody = describeItem(selectedItem);
                                if (shareBody.length() == 0) {
                                    shareBody = getString(R.string.listening_to, AppNameUtils.getAppName(this, accentColor));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                            }
                            else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case MENU_GROUP_TRACK_INFO:
                    // Only the pending item is stored here. onPrepareDialog for
                    // DIALOG_GETTING_TRACK_INFO picks it up and starts the fetch.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Groups 11 and 12 queue a download, with and without autoplay respectively. They
                // use the bound cache service, or a start intent when it is not bound. Live and
                // non-downloadable items are ignored.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.syrefen.burung.merpati.dara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.syrefen.burung.merpati.dara.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            makeEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.syrefen.burung.merpati.dara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.syrefen.burung.merpati.dara.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service. Without it the entry does nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case 14:
                    playTrackAt(index);
                    makeEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(index);
                    makeEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // The player is paused only when this row is the service's current track in
                    // the same playlist. Autoplay is turned off first so the service does not move
                    // on by itself.
                    if (audioService != null && playlist != null) {
                        boolean trackPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (trackPlaying) {
                            // Currently playing
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean trackPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (trackPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 18:
                    // Restarting from zero seeks the player when the row is current and resets the
                    // cached progress in both cases. The list is redrawn only when something was
                    // reset.
                    if (audioService != null && playlist != null) {
                        boolean trackPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        boolean refresh = false;
                        if (trackPlaying) {
                            // Currently playing
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            // Reset cache
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            refresh = true;
                        }
                        else {
                            // Not playing
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                                refresh = true;
                            }
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    // Deletes the cached file through the bound service, or through a DELETE
                    // intent when the cache service is not bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.url);
                            }
                            else {
                                Intent intent = new Intent("com.syrefen.burung.merpati.dara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        else result = super.onContextItemSelected(item);

        return result;
    }

    /**
     * Sets up the control bar and the list, restores the saved dialog and menu state, and then
     * either asks the playlist manager to load or builds the playlist at once. The order matters:
     * the stub must be inflated before the buttons can be found.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio270305_activity_title);

        // The music controls live in a ViewStub. NO_ID leaves the inflated root with the id from
        // its own layout, which onToolbarSwatchReady later looks up.
        final ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);
            View inflatedView = vs.inflate();
            if (inflatedView == null) vs.setVisibility(View.GONE);
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        // The layout must contain R.id.recycler. A missing view would make the next call throw.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) accentColor = AppNameUtils.getThemeColor(this);

        // Restores the dialog, title and refresh-menu state written by onSaveInstanceState. The
        // title is pushed to the view at once when one was saved.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastMetadataHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        initialLoad = savedInstanceState == null;

        // When the manager is not busy, an expandable playlist is loaded from its saved file. The
        // maximum age is 0 when a track-info dialog was open or pending, and otherwise 86400000
        // ms, which is 24 hours.
        if (!Audio270305_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio270305_track_types, R.array.Audio270305_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || pendingItem != null ? 0 : 86400000);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays with
                // the stored modes, and is shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio270305/playlist_753552_672437_270305";
                builder = builder.fromResources(this, R.array.Audio270305_track_files, R.array.Audio270305_track_titles, R.array.Audio270305_track_descriptions, R.array.Audio270305_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // The manager is already working, for example across a rotation. The flags are
            // recomputed only on a fresh start, and the spinner is restored if it is expanding.
            // The result arrives later through PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio270305_track_types, R.array.Audio270305_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio270305_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout li = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setup(this, li);

        // Find orientation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                lastRotation = display.getRotation();
            }
        }

        // -1 makes applyThemeColors take the text colour from the toolbar theme. The swatch
        // callback can replace it later.
        applyThemeColors(-1);
    }

    /**
     * Builds the two dialogs once each. Cancelling the progress dialog stops the fetch and removes
     * the dialog, so the next showDialog builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        ProgressDialog progressDialog = null;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The cancel handler acts only while a fetch is running. With no task, the
                        // dialog is dismissed but stays cached.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            Audio270305.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACKINFO:
                // The track-info view is inflated once and kept in trackInfoView, so
                // onPrepareDialog and onSaveInstanceState can reach its fields and scroll offset.
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info);
                dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing the dialog by either route clears showingTrackInfo, so a later
                        // recreation does not reopen it.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Inflates the options menu. Share is pinned to the action bar or removed, and the refresh
     * item is kept only when needRefreshAction is set. A spin requested before the menu existed is
     * started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInActionBar) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) showRefreshItem();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running fetch and drops the service reference. Unbinding has already been done
     * in onStop.
     */
    @Override
    protected final void onDestroy() {

        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * The shuffle items leave handled false, so they also reach super, whose result is returned.
     * The repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the refresh, so refreshAdapter can scroll
                // back to it when the expanded list arrives.
                savePlaylistPosition();
                expandPlaylist();
                makeEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String shareBody = "";
                // The share text prefers the service's now-playing text plus the URL of a remote
                // item. Next comes the activity's selected track, and last the app name. Example:
                // now playing "Song" with a remote item gives the listening_to text for "Song", a
                // space, then the URL.
                if (audioService != null && audioService.hasTrack()) {
                    String status = audioService.getNowPlayingText();
                    if (status != null && status.length() > 0 &&
                            !status.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, status);
                        if (status != null && status.length() > 0) shareBody = status;
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareBody.length() > 0) shareBody = shareBody + " ";
                        shareBody = shareBody + audioItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    String status = describeItem(playlist.getCurrentItem());
                    if (status != null && status.length() > 0) shareBody = status;
                }
                if (shareBody.length() == 0) shareBody = getString(R.string.listening_to, AppNameUtils.getAppName(this, accentColor));
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT,shareBody);
                startActivity(shareIntent);
                handled = true;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Saves the scroll position and selection on every pause, so they survive leaving the screen.
     * It also clears stateRetained.
     */
    @Override
    protected final void onPause() {

        super.onPause();

        savePlaylistPosition();
        stateRetained = false;
    }

    /**
     * Runs on every showDialog. For track info it fills each section and hides empty ones. For the
     * progress dialog it starts the fetch that matches the item's source.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACKINFO:
                // Each optional section hides its heading, underline and text together when its
                // value is null or empty, so no empty headings are left.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        }
                        else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View underlineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null) headerView.setVisibility(View.VISIBLE);
                        if (underlineView != null) underlineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) headerView.setVisibility(View.GONE);
                        if (underlineView != null) underlineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    underlineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null) headerView.setVisibility(View.VISIBLE);
                        if (underlineView != null) underlineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) headerView.setVisibility(View.GONE);
                        if (underlineView != null) underlineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    underlineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null) headerView.setVisibility(View.VISIBLE);
                        if (underlineView != null) underlineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) headerView.setVisibility(View.GONE);
                        if (underlineView != null) underlineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    underlineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null) headerView.setVisibility(View.VISIBLE);
                        if (underlineView != null) underlineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) headerView.setVisibility(View.GONE);
                        if (underlineView != null) underlineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    underlineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null) headerView.setVisibility(View.VISIBLE);
                        if (underlineView != null) underlineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The saved scroll offset is applied in a posted runnable, after
                                // the text has been laid out. Scrolling earlier could be clamped
                                // to the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null) headerView.setVisibility(View.GONE);
                        if (underlineView != null) underlineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // Live items fetch status metadata from their URL, unless isNewMetadata
                    // reports it as not new, in which case empty metadata is shown at once.
                    if (item.type.isLive()) {
                        if (isNewMetadata(item.url)) {
                            pendingItem = item;
                            MetadataFetchTask task = new MetadataFetchTask(new Audio270305_StatusPageListener(this, item));
                            metadataTask = task;
                            task.execute(new String[]{item.url});
                        }
                        else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        // Asset tracks are opened from the app's assets, prefixed by the playlist
                        // folder when one is set. Example: folder "music" and url "a.mp3" open
                        // "music/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(new Audio270305_TrackInfoCallback(this, item));
                            metadataTask = task;
                            boolean ok = false;
                            try {
                                String assetName = item.url;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetName = assetFolder + "/" + assetName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetName);
                                task.execute(new AssetFileDescriptor[]{afd});
                                ok = true;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // If the asset cannot be opened, the fetch state is cleared and a
                            // failure runnable is posted instead of starting the task.
                            if (!ok) {
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio270305_AssetOpenFailedRunnable(this, item));
                                }
                            }
                        }
                        else {
                            // Any other track has its tags read from its URL by a stream task. The
                            // same callback class as for assets receives the result.
                            StreamMetadataTask task = new StreamMetadataTask(new Audio270305_TrackInfoCallback(this, item));
                            metadataTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                }
                else {
                    // With no pending item, as after a recreation that lost it, a runnable is
                    // posted that handles the missing information.
                    if (handler != null) {
                        handler.post(new Audio270305_NoTrackInfoRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Called from the fetch callbacks. The fetch state is cleared at once, and the dialog swap is
     * posted to the handler so it runs on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Empty metadata is compared by identity with TrackMetadata.empty(). In that
                    // case the title is the item's own and the stats section is blanked, which
                    // onPrepareDialog hides.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // The song title goes two line breaks below the item title, and the stats
                        // block gives one line each for status, listeners, peak, maximum and
                        // bitrate.
                        String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast =
                            (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are blanked so their sections are hidden, and the
                    // scroll offset is reset for a fresh dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACKINFO);
                    isNewMetadata(item.url);
                }
            });
        }
    }

    /**
     * Ticks the shuffle and repeat radio items to match the stored modes each time the menu is
     * prepared. An unknown repeat mode ticks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int resId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = shuffleMenu.findItem(resId);
                if (shuffleModeItem != null) shuffleModeItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = 0;
                switch (repeatMode) {
                    case OFF: id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK: id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS: id = R.id.repeat_mode_all;
                        break;
                    default: id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatModeItem = repeatMenu.findItem(id);
                if (repeatModeItem != null) repeatModeItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A granted request runs setAsSound with the stored track index and the sound type for that
     * code. The pending values are cleared for every request code, including ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: // Set as ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // Set as notification
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // Set as alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * For expandable playlists, the manager's saved status decides what happens on return.
     * EXPANDED triggers a new expansion and SAVED a reload with a 24-hour maximum age. Any other
     * status does nothing.
     */
    @Override
    protected final void onRestart() {

        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio270305_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected final void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores the first fully visible row, or 0 when none is, together with the player state name
     * and selected index, in this activity's own preferences. refreshAdapter reads listIndex back.
     * name() needs a non-null playerState.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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

    @Override
    protected final void onResume() {

        super.onResume();
    }

    /**
     * Marks that state is being carried across a configuration change. onPause clears the mark
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        stateRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save activity data into a bundle when the activity is killed after
     * the app is sent to the background or when the orientation changes.
     * This will not be called when when the user leaves current activity
     * to start a new activity. (for example, click app on home screen
     * to launch activity)
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastMetadataHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // no offset is written, and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Refreshes the player type, binds to the player service once, and registers the three
     * receivers, each only when not already registered. onStop unregisters them and clears the
     * fields. updateSeekBar runs last, once the receivers are in place.
     */
    @Override
    protected final void onStart() {

        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before bindService, so a second onStart before the connection
        // arrives does not bind again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.syrefen.burung.merpati.dara.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            // Bound in service connection
        }

        if (audioServiceReceiver == null) {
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
            IntentFilter filter = new IntentFilter("com.syrefen.burung.merpati.dara.Audio270305.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.syrefen.burung.merpati.dara.Audio270305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.syrefen.burung.merpati.dara.Audio270305.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.syrefen.burung.merpati.dara.Audio270305.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.syrefen.burung.merpati.dara.Audio270305.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
     * unbinds, and unregisters every receiver. Clearing trackTitleView makes the next
     * updateSeekBar refresh the title from the service.
     */
    @Override
    protected final void onStop() {

        super.onStop();

        if (playlistExpandable) {
            boolean managerSaving = Audio270305_PlaylistManager.isSaving(this);
            if (!managerSaving) savePlaylist();
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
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

        hideRefreshItem();
    }

    /**
     * -1 means no toolbar colour was picked, and then only the text colour is applied. Otherwise
     * the control bar's background takes the toolbar colour.
     */
    @Override
    protected final void onToolbarSwatchReady(int chosenColor, int textColor) {

        if (chosenColor != -1) {
            toolbarColor = chosenColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected final void onUserLeaveHint() {
    }

    /**
     * The adapter reports a row tap. Negative indices are ignored.
     */
    @Override
    public void onTrackClick(int trackIndex) {
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
            makeEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected final void setContentView() {

        setContentView(R.layout.audio_main);
    }

    /*** PRIVATE METHODS ***/

    private void applyThemeColors(int toolbarTextColor) {

        // -1 means the text colour is taken from the toolbar theme attribute, when it resolves.
        // The shuffle and repeat icons use an inactive variant of that colour, and the other
        // controls and time texts use the full colour.
        if (toolbarTextColor == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                themeTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else themeTextColor = toolbarTextColor;
        themeIconColor = themeTextColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            themeIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), themeTextColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeTextColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeTextColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeTextColor);
        }
    }

    /**
     * Writing system settings needs a runtime grant only from API 23 on. Older versions report
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A playlist carrying only the id, source, modes and class name, without track arrays, is put
     * in the manager's static slot first. The intent then names the resource arrays and the save
     * file. The result arrives as PLAYLIST_EXPANDED, and the spinner starts at once.
     */
    void expandPlaylist() {

        Intent intent = new Intent("com.syrefen.burung.merpati.dara.Audio270305.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio270305_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio270305/playlist_753552_672437_270305";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        final Playlist expandingPlaylist = builder.build();
        Audio270305_PlaylistManager.setLoadedPlaylist(expandingPlaylist);

        intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILES_RES_ID", R.array.Audio270305_track_files);
        intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio270305_track_titles);
        intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio270305_track_descriptions);
        intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio270305_track_types);
        intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", "Audio270305_playlist.json");
        intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. valueOf throws on a stored name that RepeatMode does
     * not contain. The playlist and service fallbacks apply only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.syrefen.burung.merpati.dara.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else {
                repeatMode = audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL. It behaves like getRepeatMode, including the
     * exception on an unknown stored name.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.syrefen.burung.merpati.dara.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else {
                shuffleMode = audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * A missing telephony manager counts as telephony. Only a phone type of NONE reports false.
     */
    private boolean hasTelephony() {

        boolean hasTelephony = false;
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) hasTelephony = true;
        return hasTelephony;
    }

    /**
     * Collapses the refresh action view when the menu item exists, and always cancels a deferred
     * spin request.
     */
    void hideRefreshItem() {

        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and a file exists at the
     * cache path for it.
     */
    private boolean isCached(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * True whenever the service holds the same playlist as this screen, whether playing, paused or
     * stopped. Most of the broadcast and control logic depends on it.
     */
    private boolean isPlaylistPlaying() {

        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Asks the manager to read the saved playlist file. A file older than the given age is not
     * used, and the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long expirationMillisecs) {
        Intent intent = new Intent("com.syrefen.burung.merpati.dara.Audio270305.PlaylistManager.action.LOAD", null, this, Audio270305_PlaylistManager.class);
        intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", "Audio270305_playlist.json");
        intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillisecs);
        startService(intent);
    }

    /**
     * Selects the track, fetches it from the adapter, and asks the service to play it from this
     * playlist with autoplay off. Nothing is sent when the adapter, the item or the service is
     * missing. The selection change still stands.
     */
    private void playTrackAt(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null) ? (AudioItem) ((PlaylistAdapter) adapter).getItem(trackIndex) : null;

        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.syrefen.burung.merpati.dara.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // The title view reference is cleared so the next updateSeekBar loads the new
                // title. If the service is not bound yet, it is bound with the same play intent.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * The adapter is created once and later only gets the new playlist. The saved scroll row is
     * then restored.
     */
    void refreshAdapter() {

        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio270305));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int position = prefs.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(position);
            }

            if (initialLoad && playlist != null && audioService != null) {
                boolean matchesService = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts at track 0 when the service is
                // stopped, or when it is paused on another playlist. Paused on this playlist, or
                // already playing, it is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !matchesService) {
                    playTrackAt(0);
                }
                initialLoad = false;
            }
        }
    }

    /**
     * Records the pending choice, then acts at once if storage writing is already allowed.
     * Otherwise it asks for the permission, directly or after a rationale dialog. The answer
     * returns through onRequestPermissionsResult, keyed by the same request code.
     */
    private void requestStoragePermission(final int requestCode, final int ringtoneType) {

        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        boolean allowed = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!allowed) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean requested = false;
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending fields are used here, not the parameters, and they
                                // still hold the same values because nothing else runs while the
                                // dialog is up.
                                ActivityCompat.requestPermissions(Audio270305.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                requested = true;
                                break;
                        }
                        if (!requested) {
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
                showChoiceDialog(message, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Records the pending choice and offers to open the system write-settings screen for this
     * package. The outcome returns to onActivityResult with code 50. Declining or cancelling
     * clears the pending choice.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int ringtoneType) {

        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean requested = false;
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.syrefen.burung.merpati.dara"));
                        startActivityForResult(intent, 50);
                        requested = true;
                        break;
                }
                if (!requested) {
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
        showChoiceDialog(message, listener, cancelListener);
    }

    /**
     * The manager reads the playlist to save from its static slot, so the slot is filled before
     * the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.syrefen.burung.merpati.dara.Audio270305.PlaylistManager.action.SAVE", null, this, Audio270305_PlaylistManager.class);
        intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", "Audio270305_playlist.json");
        Audio270305_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Needs mounted external storage, a valid index and a non-live item. A ringtone additionally
     * needs telephony. Each failed check shows a toast instead. getRingtoneTypeName throws for any
     * type other than ringtone, notification or alarm.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {

        // Check availability of external storage for writing
        if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.syrefen.burung.merpati.dara.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.syrefen.burung.merpati.dara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.syrefen.burung.merpati.dara.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else Toast.makeText(this,  getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up lazily and cached. While the layout lacks it, the text is dropped.
     */
    private void setCurrentTimeText(String timeAsString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeAsString);
        }
    }

    /**
     * Pushes the mode to the service directly and to the activity's playlist, updates the
     * indicator, and persists the mode with a synchronous commit. A toast is shown only for a
     * non-empty message.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String prefsToast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.syrefen.burung.merpati.dara.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (prefsToast != null && prefsToast.length() > 0) {
            showToast(prefsToast);
        }
    }

    /**
     * Hands the loaded playlist to the audio service, keeping the service's current track selected
     * when the service is already playing an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // The caller has already stored the loaded list in playlist, so isEqualTo compares the
        // service's list with it. An equal list skips index repair, and a different playlist
        // returns without touching the service.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is recomputed when it is -1 or no longer points at its
                    // current item. The item is searched in the loaded list first as an item and
                    // then by URL. Example: the current track moved from index 3 to 5, so 5 is
                    // selected.
                    if (serviceTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceTrackIndex = loadedPlaylist.indexOf(serviceItem);
                            if (serviceTrackIndex == -1) {
                                serviceTrackIndex = loadedPlaylist.indexOfUrl(serviceItem.url);
                            }
                        }
                        else {
                            serviceTrackIndex = -1;
                        }
                    }
                    // An index not found in the loaded list leaves that list's own selection as it
                    // was.
                    if (loadedPlaylist.isValidIndex(serviceTrackIndex)) loadedPlaylist.setCurrentIndex(serviceTrackIndex);
                }
                loadedPlaylist.playerState = audioService.getState();
            }
            // This also runs when the service had no playlist, so a fresh load always reaches it.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {

        String typeName = "";

        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * On connect, takes the service from the binder's reference, starts blinking if paused, and
     * then settles which playlist both sides use. When the service holds a non-empty copy of the
     * same playlist, the activity adopts that object. When it holds nothing or an empty list, it
     * gets the activity's.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            // We've bound to LocalService, cast the IBinder and get LocalService instance
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updateSeekBar();
            AudioService.PlayerState playbackState = audioService.getState();
            if (playbackState == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) blinkTimer.start();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist for a different playlist is left alone, so the
                // service keeps playing it while the screen shows its own list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // First start only: begins playback at track 0 once, under the same rule as
                // refreshAdapter.
                if (initialLoad) {
                    boolean matchesService = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !matchesService) {
                        playTrackAt(0);
                    }
                    initialLoad = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared. audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {

            serviceBound = false;
        }
    };

    /**
     * On connect, keeps the cache service and passes it this screen's cache data file name.
     * Disconnecting clears the flag and the observer.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            // We've bound to LocalService, cast the IBinder and get LocalService instance
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.queueFile("Audio270305_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Refreshes the position once a second. It reschedules itself only while the service reports
     * playing, so a pause ends the loop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));

                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The view is looked up lazily and cached, like the current-time view.
     */
    private void setTotalTimeText(String timeAsString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeAsString);
        }
    }

    /**
     * The text is stored even when the view is missing, so it can still be saved in the bundle and
     * restored.
     */
    private void setTrackTitle(String title) {

        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Without a menu item yet, the request is remembered in refreshSpinning. onCreateOptionsMenu
     * later calls this again and the spinner starts then.
     */
    private void showRefreshItem() {

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }

    /**
     * One Toast is reused, so quick repeated toggles replace its text instead of queueing several
     * messages.
     */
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
     * The same listener handles both buttons and tells them apart by the which argument.
     * Dismissing with back goes to the cancel listener.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when isActive is true and the
     * service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean isActive) {

        boolean playing = isActive && isPlaylistPlaying();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing) playButton.setVisibility(View.GONE); else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) pauseButton.setVisibility(View.VISIBLE); else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * OFF uses the plain repeat icon in the dimmed colour, and ONE_TRACK uses the repeat-one icon.
     * ALL_TRACKS uses the plain icon in the full text colour, so it differs from OFF only by
     * colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Turning shuffle on changes only the tint and keeps whatever drawable is already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Looks up the seek bar again each call. It is enabled only when the service holds this
     * playlist. Then the duration and position are loaded, shown as 0:00 when -1, and progress
     * updates start while playing. A new change listener is installed on every call.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));

                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // Only user drags are acted on. The service seeks only when it holds this
                        // playlist, but the time text follows the drag either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }
}
