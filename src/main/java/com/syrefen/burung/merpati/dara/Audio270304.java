/*
 * Shows a list of audio tracks with playback controls and keeps the list, seek bar, time labels
 * and play/pause buttons in step with a bound AudioService. The playlist is either built at once
 * from resource arrays or, when expandable, loaded or expanded by the Audio270304_PlaylistManager
 * service, which hands the result back through a static current-playlist slot and a broadcast; the
 * receiver then swaps it in and passes it to the audio service. Shuffle and repeat modes live in
 * shared preferences, and each change is pushed to both the local and the service playlist.
 * Context-menu actions set ringtones after a write-settings step and then a storage-permission
 * step, share text, fetch track info into dialogs and drive AudioCacheService downloads. Service
 * binding and receiver registration happen in onStart and are undone in onStop.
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
import com.syrefen.burung.merpati.dara.Playlist.RepeatMode;
import com.syrefen.burung.merpati.dara.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the PlaylistAdapter's item-click and
 * context-menu listener, which is why refreshList passes this to the adapter's constructor.
 */
public class Audio270304 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextMenuListener {

    /**
     * Dialog ids for showDialog. GETTING_TRACK_INFO_DIALOG is a progress dialog whose
     * onPrepareDialog starts the metadata fetch, and TRACK_INFO_DIALOG shows the fetched fields
     * once showTrackInfo has stored them.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * START_APP_SETTINGS_REQUEST is matched in onActivityResult after the write-settings screen
     * returns. UPDATE_PROGRESS_DELAY is the milliseconds between seek-bar polls while a track
     * plays.
     */
    private static final int START_APP_SETTINGS_REQUEST = 50;
    private static final int UPDATE_PROGRESS_DELAY = 1000;
    /**
     * 86,400,000 ms = 24 × 60 × 60 × 1000, the maximum age passed to loadPlaylist on a normal
     * launch and on onRestart.
     */
    private static final long ONE_DAY = 86400000L;

    /**
     * Context-menu group ids. onContextItemSelected switches on the group id, while the item id
     * carries the track index. onCreateTrackContextMenu adds the track-info, ringtone,
     * notification, alarm and share groups; onContextItemSelected also handles the download, play,
     * pause, stop, reset and delete groups.
     */
    private static final int RINGTONE_GROUP = 1;
    private static final int NOTIFICATION_SOUND_GROUP = 2;
    private static final int ALARM_SOUND_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int TRACK_INFO_GROUP = 6;
    private static final int PAUSE_AFTER_GROUP = 16;
    private static final int STOP_AFTER_GROUP = 17;
    private static final int RESET_POSITION_GROUP = 18;
    private static final int DELETE_GROUP = 19;
    private static final int DOWNLOAD_GROUP = 11;
    private static final int DOWNLOAD_NO_AUTOPLAY_GROUP = 12;
    private static final int PLAY_NOW_GROUP = 14;
    private static final int PLAY_NEXT_GROUP = 15;
    private static final int CANCEL_START_DOWNLOAD_GROUP = 13;

    /**
     * Shared-preferences file for the shuffle and repeat modes. It is separate from
     * getPreferences(MODE_PRIVATE), which holds the list scroll index, the player state and the
     * current track.
     */
    private static final String PREFS_FILE = "com.syrefen.burung.merpati.dara.AudioActivity";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. Renaming a key makes a
     * bundle saved under the old name read as absent, so the value falls back to null, false or
     * zero.
     */
    private static final String LAST_STATUS_HTML_STATE = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_STATE = "ShowingTrackInfo";
    private static final String PENDING_TRACK_INFO_STATE = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_STATE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_STATE = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_STATE = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_STATE = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_STATE = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_STATE = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_STATE = "TrackInfoScrollY";
    private static final String STATUS_TEXT_STATE = "StatusText";
    private static final String REFRESH_ANIM_STATE = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_STATE = "NeedRefreshAction";
    private static final String EXPANDABLE_STATE = "PlaylistIsExpandable";

    private static boolean autoShowTitle = true;
    /**
     * Shared helper that isParentReachable asks whether a parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper sharedDefaults = new AndromoActivity.ActivityHelper();

    private int toolbarColor;
    /**
     * The text last passed to setTitleText. It is kept even when the title view is missing, saved
     * across recreation and compared against the no_track string before the title is cleared.
     */
    private String statusText;
    /**
     * Null until onServiceConnected and again after onDestroy. Most callers check for null before
     * using it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Receivers are created and registered in onStart only when null, and are unregistered and
     * nulled in onStop, so each registration is matched by one unregistration.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop so a background pass does not outlive the visible activity.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Inflated in onCreateDialog for TRACK_INFO_DIALOG. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Contents of the track-info dialog, filled by showTrackInfo and saved and restored so the
     * dialog can be redrawn after recreation. trackInfoScrollY is the ScrollView offset restored
     * with a posted scrollTo.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before showDialog(GETTING_TRACK_INFO_DIALOG)
     * and cleared when the fetch finishes, fails or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Restored from saved state and compared with an item URL in isNewStatusText to decide whether
     * a live item's status page must be fetched again.
     */
    volatile String lastStatusHtml;
    /**
     * True when Playlist.isExpandable reports that the resource arrays must go through the
     * playlist manager. It gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only when onCreate ran without saved state. It is consumed once by refreshList or
     * onServiceConnected, whichever sees it first with a service and a playlist.
     */
    private boolean refreshPending;
    private boolean pausedForConfigChange;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The refresh item exists only after onCreateOptionsMenu. refreshAnimating records a spinner
     * request made before then, and onCreateOptionsMenu replays it.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    /**
     * When false, the refresh item is removed from the options menu.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible. It is cleared by the dialog's OK
     * and cancel handlers and saved so the dialog state survives recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheHandle cacheListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet read. onCreate fills it once from AppNameUtils.getThemeColor, and it is
     * then passed to AppNameUtils.getAppName for share text.
     */
    int defaultColor = -1;
    /**
     * Hold the ringtone kind (1 ringtone, 2 notification, 3 alarm) and the track index across
     * permission dialogs and the settings screen. -1 means nothing is pending, and every end of
     * the permission flow resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and reused, so each new message replaces the text of one toast
     * instead of stacking several.
     */
    private Toast toast = null;

    /**
     * Replaced by applyThemeColors. primaryColor tints active controls and accentColor tints the
     * shuffle and repeat indicators when they are off.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Gate which context-menu entries are offered and acted on; they start as true and no shown
     * code changes them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;

    /**
     * Toggled by the blink runnable so each run shows or hides the current-time label in turn.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so posted runnables run on that thread's looper;
     * showTrackInfo and the fetch failure paths use it to do their dialog work there.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Reconciles AudioCacheService entries with the playlist in the background and returns a
     * Boolean telling whether anything changed. The activity field must be assigned before
     * execute, because doInBackground dereferences it for the playlist and both services.
     */
    final class CacheStatusTask extends AsyncTask {

        Audio270304 activity;

        @Override
        protected final Object doInBackground(Object[] parameters) {
            // Set to true on any setSaved or setStatus call, so onPostExecute redraws the list
            // only when cache state was touched.
            boolean result = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // The saved flag survives only when this setting is on; with it off, fileExists
                // below is false and every saved entry is cleared.
                boolean autoDeleteFileAfterPlaying = CacheSettings.isCacheEnabled();
                boolean autoDownloadAdded = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service is on another playlist, AudioItem.empty() is used as the
                    // current item, so no row matches it. Every PLAYING or STREAMING entry then
                    // falls to STOPPED below.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // isCancelled is checked on each pass, so cancel(true) in onStop stops the
                    // loop between items instead of finishing the whole playlist.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean sameTrack = item.matches(currentItem);

                            // if the song has been added
                            // to the cache
                            if (activity.audioCacheService.hasItem(url)) {
                                // A saved entry keeps its flag only if the cache is enabled, the
                                // URL is non-empty and a file exists at getFilePath(url). Example:
                                // cache enabled but the file was removed, so exists() is false and
                                // setSaved(url, false) runs.
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.saved) {
                                    boolean deleteSetting = autoDeleteFileAfterPlaying;
                                    boolean fileExists = deleteSetting
                                            && activity.audioCacheService != null
                                            && url != null
                                            && url.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(url)).exists();

                                    if (!fileExists) {
                                        activity.audioCacheService.setSaved(url, false);
                                        result = true;
                                    }
                                }
                                // if the song has been queued
                                CacheItem.CacheState status = cacheItem.status;
                                // Queued entries are downloaded only when auto-download is on, and
                                // never for items that are not downloadable or whose type is live.
                                if (autoDownloadAdded && status == CacheItem.CacheState.QUEUED) {
                                    // start its download
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        // Same arguments that the no-autoplay download menu action
                                        // passes when the cache service is connected.
                                        activity.audioCacheService.download(item.url, false, false);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // change it to stopped if it is no longer playing
                                    if (!samePlaylist || !sameTrack) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // make sure the current item shows its
                            // playing, streaming or paused state
                            if (samePlaylist && sameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service connected, only the saved flags are reconciled;
                    // statuses are left as they are.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;

                            boolean saved = activity.audioCacheService.hasItem(url) && activity.audioCacheService.getItem(url).saved;
                            if (saved) {
                                boolean deleteSetting = autoDeleteFileAfterPlaying;
                                boolean fileExists = deleteSetting
                                        && activity.audioCacheService != null
                                        && url != null
                                        && url.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(url)).exists();

                                if (!fileExists) {
                                    activity.audioCacheService.setSaved(url, false);
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask passes its result to onPostExecute as Object.
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            if (!isCancelled()) {
                // Redraws every row once, after the whole pass, only when doInBackground reported
                // a change.
                if (((Boolean) result).booleanValue()) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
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

    /**
     * Reacts to the playlist manager's broadcasts. LOADED and EXPANDED swap in the manager's
     * current playlist, NOT_LOADED falls back to expanding, and an ERROR with ERROR_EXPANDING
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syrefen.burung.merpati.dara.Audio270304.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so it compares the service's playlist
                // with the old local one. It is also true when the service holds no playlist, and
                // false when there is no service.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The manager leaves its result in a static slot shared with this activity, and
                // the broadcast only signals it; a null slot leaves the current list untouched.
                Playlist newPlaylist = Audio270304_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio270304.this.playlist = newPlaylist;
                    // The modes read from preferences overwrite whatever the loaded playlist
                    // carried, so the user's last choice wins.
                    Audio270304.this.playlist.repeatMode = repeatMode;
                    Audio270304.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current track into the new
                    // playlist. When samePlaylist held, setPlaylist below then hands the service
                    // the same object again and resets startIndex.
                    syncServicePlaylist(Audio270304.this.playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded playlist back through the manager's SAVE action.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(Audio270304.this.playlist);
                        audioService.startIndex = 0;
                    }
                    updateProgress();
                    // If the service is paused on this playlist, the blinking time label resumes,
                    // as it does when the service first connects.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlayerState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.syrefen.burung.merpati.dara.Audio270304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Building from the resource arrays is the fallback when the manager reports that
                // no playlist was loaded.
                expandPlaylist();
            } else if ("com.syrefen.burung.merpati.dara.Audio270304.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for PLAYLIST_LOADED, but there is no save here, because
                // expandPlaylist asks the manager to save after expanding, and no progress or
                // blink update. The spinner stops whether or not a playlist arrived.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio270304_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio270304.this.playlist = newPlaylist;
                    Audio270304.this.playlist.repeatMode = repeatMode;
                    Audio270304.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio270304.this.playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(Audio270304.this.playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.syrefen.burung.merpati.dara.Audio270304.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.syrefen.burung.merpati.dara.Audio270304.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is parsed with PlaylistStatus.valueOf, which throws
                // IllegalArgumentException for a name that is not a constant. Only ERROR_EXPANDING
                // changes the screen.
                String statusString = intent.getStringExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    switch (PlaylistStatus.valueOf(statusString)) {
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
     * Updates the controls from audio-service broadcasts, but only while the service holds a
     * playlist that isSamePlaylist matches with this activity's playlist; every other broadcast is
     * ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.syrefen.burung.merpati.dara.broadcast.STATE_CHANGED".equals(action)) {
                    // Enum.valueOf throws NullPointerException when the STATE extra is missing.
                    PlayerState playerState = PlayerState.valueOf(intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.STATE"));
                    intent.getIntExtra("com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE", 0);
                    switch (playerState) {
                        // Preparing shows the new track's title and the pause button and resets
                        // the seek bar and time to zero. The blink is stopped and the label forced
                        // visible in case the player was paused.
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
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
                            // seekBar is nulled in onStop, so it is looked up again here before
                            // being reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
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
                            // After a stop the title is cleared unless it already shows the
                            // no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;
                        case Playing:
                            // updateProgress reads the duration and position again and, while
                            // playing, starts the once-a-second poll.
                            updateProgress();
                            updatePlayPauseButtons(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows the play button and starts blinking the current time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // recyclerView comes from onCreate without a null check. The list is redrawn
                    // after every state change so each row can show its new play state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.syrefen.burung.merpati.dara.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position is in the same unit as the seek-bar maximum, which
                        // updateProgress sets from getDuration, and TimeFormatter turns it into
                        // the time label.
                        int position = intent.getIntExtra("com.syrefen.burung.merpati.dara.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.syrefen.burung.merpati.dara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String content = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. Otherwise, when the service is Stopped and
                    // the current title is non-null and not no_track, the title is cleared
                    // instead. Example: stopped, title "Song A", incoming "Song B" gives "".
                    if (content == null || content.length() == 0) {
                        content = getString(R.string.no_track);
                    } else if (!(audioService == null || audioService.getState() != PlayerState.Stopped || statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        content = "";
                    }
                    setTitleText(content);
                } else if (!"com.syrefen.burung.merpati.dara.broadcast.TRACK_CHANGED".equals(action)
                        && "com.syrefen.burung.merpati.dara.broadcast.ERROR".equals(action)) {
                    // Error broadcasts put their message in the title line; TRACK_CHANGED
                    // broadcasts are accepted by the filter but change nothing here.
                    String message = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTitleText(message);
                    }
                }
            }
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object itself, so later calls go
            // straight to AudioService methods instead of through intents.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateProgress();
            if (audioService.getState() == PlayerState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            // Reconciles playlists on connect. If the service holds a non-empty playlist that
            // isSamePlaylist matches, the activity adopts that object so both share one current
            // index and state. If the service's playlist is null or empty, it gets the local one.
            // A different non-empty playlist is left playing.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // refreshPending is true only on a fresh launch with no saved state. Whichever of
                // this callback and refreshList sees it first clears it, starting track 0 unless
                // the service is playing or is paused on this playlist, so recreations do not
                // autoplay.
                if (refreshPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    refreshPending = false;
                }
            }

            // The indicators are drawn from the stored preferences, not from the service's
            // playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder pattern as the audio service connection: the binder carries the service
            // object, which is then used directly.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.queueFile("Audio270304_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The connection-lost callback clears the bound flag and the cache listener;
            // audioCacheService itself is not cleared here.
            cacheListener = null;
        }
    };

    // toggles the current time view while playback is paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag flips after each run, so successive runs alternate; since it starts
                // false, the first run hides the label.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position into the seek bar and time label, reposting itself through the
     * seek bar every UPDATE_PROGRESS_DELAY ms only while the service reports isPlaying, so the
     * loop ends on pause or stop.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();

                    // -1 means the service has no position yet. The label then shows 0:00, and the
                    // -1 passed to setProgress is clamped by the progress bar to its minimum.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, UPDATE_PROGRESS_DELAY);
                    }
                }
            }
        }
    };

    /**
     * Sets up the controls and the list, restores saved state, then either builds the playlist at
     * once or asks the playlist manager for it. Playback itself starts later, from refreshList or
     * onServiceConnected, once refreshPending is true and the service is bound.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio270304_activity_title);

        // Inflates the music controls into their stub. NO_ID keeps whatever id the music_controls
        // layout gives its root, and onToolbarSwatchReady later looks that view up by
        // R.id.music_controls and casts it to LinearLayout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
        // the other buttons are only given this activity as their click listener.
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

        // audio_main must contain R.id.recycler, since it is used without a null check. The
        // adapter is attached later by refreshList.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppNameUtils.getThemeColor(this);
        }

        boolean loadOnRestart;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_STATE);
            lastStatusHtml = savedInstanceState.getString(LAST_STATUS_HTML_STATE);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(PENDING_TRACK_INFO_STATE);
            // A restored track-info dialog, shown or still pending, makes the expandable branch
            // below pass maxAge 0 instead of ONE_DAY.
            loadOnRestart = showingTrackInfo || pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_STATE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_STATE);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_STATE);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_STATE);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_STATE);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_STATE);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_STATE, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_STATE);
            if (statusText != null) {
                setTitleText(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean(REFRESH_ANIM_STATE);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_STATE);
            playlistExpandable = savedInstanceState.getBoolean(EXPANDABLE_STATE);
        } else {
            loadOnRestart = false;
        }

        refreshPending = savedInstanceState == null;

        // When isLoadingOrExpanding(this) returns false, the playlist is loaded or built here. Otherwise the
        // flags are set up and isExpanding(this) decides whether the spinner starts.
        if (!Audio270304_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio270304_track_types, R.array.Audio270304_track_files);
            if (playlistExpandable) {
                // reload the playlist if it's over a day old
                needRefreshAction = true;
                long maxAge;
                if (showingTrackInfo || loadOnRestart) {
                    maxAge = 0;
                } else {
                    maxAge = ONE_DAY;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same playlist id and source are used by expandPlaylist, so both ways of
                // building the list describe one playlist.
                expander.playlistId = "Audio270304/playlist_753552_672437_270304";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio270304_track_files,
                        R.array.Audio270304_track_titles, R.array.Audio270304_track_descriptions,
                        R.array.Audio270304_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                // The resource playlist is ready at once, and refreshList attaches the adapter and
                // may start track 0 if the service is already bound.
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // Manager busy: on a fresh launch the flags are worked out here because no bundle
            // supplied them. The spinner starts only for an expansion, not for a load or save.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio270304_track_types, R.array.Audio270304_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio270304_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setup(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take its colours from the toolbar theme until a swatch
        // arrives.
        applyThemeColors(-1);
    }

    /**
     * Tints the controls. A color of -1 means use the toolbar theme's text colour; accentColor is
     * ThemeUtils' inactive variant of primaryColor, and stays equal to primaryColor when the theme
     * attribute resolves to 0. Play, pause, prev, next and the time and title labels use
     * primaryColor, and the two mode indicators use accentColor.
     */
    private void applyThemeColors(int color) {
        View view;
        TextView textView;

        if (color == -1) {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            primaryColor = color;
        }
        accentColor = primaryColor;
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
        }

        view = findViewById(R.id.play);
        if (view != null) {
            ((ImageView) view).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.pause);
        if (view != null) {
            ((ImageView) view).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        view = findViewById(R.id.prev);
        if (view != null) {
            ((ImageView) view).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.next);
        if (view != null) {
            ((ImageView) view).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            ((ImageView) view).setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            ((ImageView) view).setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int i) {
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(i);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key.
        return sharedDefaults.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screens' class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(PENDING_TRACK_INFO_STATE, pendingTrackInfoItem);
        }
        outState.putString(LAST_STATUS_HTML_STATE, lastStatusHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_STATE, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_STATE, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_STATE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_STATE, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_STATE, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_STATE, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_STATE, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_STATE, trackInfoDescription);
        outState.putBoolean(REFRESH_ANIM_STATE, refreshAnimating);
        outState.putBoolean(NEED_REFRESH_STATE, needRefreshAction);
        outState.putBoolean(EXPANDABLE_STATE, playlistExpandable);
        outState.putString(STATUS_TEXT_STATE, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        pausedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the radio entries in the shuffle and repeat submenus from the stored modes each time
     * the menu opens. An unknown repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int menuId;
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    menuId = R.id.shuffle_mode_off;
                } else {
                    menuId = R.id.shuffle_mode_on;
                }
                menuItem = subMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int menuId = 0;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                menuItem = subMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        switch (item.getItemId()) {
            // Only a toast is shown for this item.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            case R.id.refresh:
                // Saves the scroll position, then asks the manager to rebuild the playlist from
                // resources; the result comes back as PLAYLIST_EXPANDED.
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;

            case R.id.share:
                // The share text prefers the service's track title (unless it is the no_track
                // text), plus its URL when isRemote is true. It then falls back to the
                // playlist's current item, and finally to "listening to" the app name.
                String shareString = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareString.length() > 0) {
                            shareString += " ";
                        }
                        shareString += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareString = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to, AppNameUtils.getAppName(this, defaultColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(shareIntent);
                processed = true;
                break;

            // Stopping goes through an intent with the service's own stop action, so the service
            // handles it as a started command.
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;

            // The shuffle items leave processed false, so super.onOptionsItemSelected also sees
            // them. The repeat items are marked processed only when a playlist exists.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
        }
        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles the control buttons. Prev and next move playback through the service only when it
     * holds this playlist; otherwise they only move the local current index and redraw the
     * highlight, without playing anything.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            // Hands the local playlist to the service and starts it at the playlist's current
            // index, or at 0 when there is no playlist; with no service, the tap does nothing.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.syrefen.burung.merpati.dara.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE, and the toast text names
            // the new state.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
            case R.id.indicator_repeat:
                RepeatMode repeatMode = this.getRepeatMode();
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
                    default:
                        break;
                }
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.syrefen.burung.merpati.dara.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.syrefen.burung.merpati.dara.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.syrefen.burung.merpati.dara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.syrefen.burung.merpati.dara.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.syrefen.burung.merpati.dara.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.syrefen.burung.merpati.dara.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // With a permission argument, only senders holding
                // AudioService.BROADCAST_PERMISSION reach this receiver; the other two receivers
                // accept any sender.
                registerReceiver(audioServiceReceiver, intentFilter, AudioService.BROADCAST_PERMISSION, null);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.syrefen.burung.merpati.dara.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.syrefen.burung.merpati.dara.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.syrefen.burung.merpati.dara.Audio270304.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.syrefen.burung.merpati.dara.Audio270304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.syrefen.burung.merpati.dara.Audio270304.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.syrefen.burung.merpati.dara.Audio270304.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.syrefen.burung.merpati.dara.Audio270304.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateProgress();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Saves the scroll position, the player state and the current track each time the screen
        // loses focus.
        super.onPause();
        savePreferences();
        pausedForConfigChange = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The expanded playlist is written back unless isSavingOrExpanding(this) is true.
        if (playlistExpandable && !Audio270304_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // unbind the audio service
        if (serviceBound || serviceBinding) {
            // Only once a bind was requested, since unbinding a connection that was never bound
            // throws IllegalArgumentException.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // unregister for audio service broadcasts
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // unregister for ringtone broadcasts
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // unregister for playlist manager broadcasts
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // get rid of any UI-related references
        trackTitleView = null;
        seekBar = null;

        // Also clears refreshAnimating, so a spinner is not replayed by the next
        // onCreateOptionsMenu.
        stopRefreshAnimation();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio270304_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the two track-info dialogs. The result dialog clears showingTrackInfo on OK or
     * cancel. Cancelling the progress dialog cancels the fetch task, forgets the pending item and
     * removes the cached dialog, but only while a task is recorded.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Audio270304.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio270304.this.showingTrackInfo = false;
                            }
                        }).create();
            case GETTING_TRACK_INFO_DIALOG:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Audio270304.this.trackInfoTask != null) {
                            Audio270304.this.trackInfoTask.cancel(true);
                            Audio270304.this.trackInfoTask = null;
                            Audio270304.this.pendingTrackInfoItem = null;
                            Audio270304.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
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

        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each optional field hides its heading, divider line and text when empty and
                // shows all three when set; artist, album, year, shoutcast and description follow
                // the same pattern.
                View titleView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (titleView != null) {
                        titleView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                titleView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (titleView != null) {
                        titleView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                titleView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (titleView != null) {
                        titleView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                titleView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (titleView != null) {
                        titleView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                titleView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (titleView != null) {
                        titleView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out its
                        // content, when there is height to scroll into.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio270304.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Live items fetch their status page only when the URL differs from lastStatusHtml,
            // and otherwise show with empty metadata. Other items read an asset's info through
            // AssetInfoTask, or a stream's metadata through StreamMetadataTask.
            final AudioItem pendingItem = this.pendingTrackInfoItem;
            if (pendingItem != null) {
                boolean isLive = pendingItem.type.isLive();
                if (isLive) {
                    boolean newStatusText = isNewStatusText(pendingItem.url);
                    if (newStatusText) {
                        this.pendingTrackInfoItem = pendingItem;
                        MetadataFetchTask htmlFetchTask = new MetadataFetchTask(new Audio270304_StatusPageListener(this, pendingItem));
                        trackInfoTask = htmlFetchTask;

                        htmlFetchTask.execute(new String[]{pendingItem.url});
                    } else {
                        showTrackInfo(pendingItem, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = pendingItem;

                    if (pendingItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(new Audio270304_TrackInfoCallback(this, pendingItem));
                        trackInfoTask = assetInfoTask;

                        try {
                            // Asset names are joined with the playlist folder when one is set.
                            // Example: folder "music" and url "a.mp3" open "music/a.mp3".
                            String filename = pendingItem.url;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException ioException) {
                            ioException.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio270304_AssetOpenFailedRunnable(this, pendingItem));
                            }
                        }
                    } else {
                        StreamMetadataTask streamMetadataTask = new StreamMetadataTask(new Audio270304_TrackInfoCallback(this, pendingItem));
                        trackInfoTask = streamMetadataTask;
                        streamMetadataTask.execute(new String[]{pendingItem.url});
                    }
                }
            } else if (handler != null) {
                // With no pending item, nothing can be fetched, so a runnable is posted to report
                // that instead.
                handler.post(new Audio270304_NoTrackInfoRunnable(this));
            }
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(TRACK_INFO_GROUP, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isNotGsmDevice()) {
                menu.add(RINGTONE_GROUP, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(NOTIFICATION_SOUND_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(ALARM_SOUND_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(SHARE_GROUP, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = false;
        int index = item.getItemId();
        if (index != -1) {
            AudioItem audioItem;
            Intent shareIntent = null;
            switch (item.getGroupId()) {

                // Setting a sound takes two steps. Without write-settings access the settings
                // screen is requested first, and onActivityResult continues with the storage
                // check. The first argument, 1, 2 or 3, is the kind, and it is also the permission
                // request code.
                case RINGTONE_GROUP:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                            break;
                        }
                    }
                    break;
                case NOTIFICATION_SOUND_GROUP:
                    if (this.notificationAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                            break;
                        }
                    }
                    break;
                case ALARM_SOUND_GROUP:
                    if (this.alarmAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                            break;
                        }
                    }
                    break;
                case SHARE_GROUP:
                    if (this.shareAllowed) {
                        // Shares the item's now-playing text, or "listening to" plus the app name
                        // when that text is empty.
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                final String nowPlaying = buildNowPlayingText(selectedItem);
                                String s = nowPlaying.length() == 0 ?
                                        (getString(R.string.listening_to, AppNameUtils.getAppName(this, this.defaultColor))) : nowPlaying;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, s);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case TRACK_INFO_GROUP:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            boolean isLive = audioItem.type.isLive();
                            // Records the item and shows the progress dialog; onPrepareDialog
                            // starts the fetch.
                            pendingTrackInfoItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                case DOWNLOAD_GROUP:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            // Calls the cache service directly when connected. Otherwise a
                            // DOWNLOAD intent starts it, and its AUTOPLAY extra matches the third
                            // argument of the direct call: true here and false for the no-autoplay
                            // group.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true);
                            } else {
                                Intent intent = new Intent("com.syrefen.burung.merpati.dara.AudioCache.action.DOWNLOAD"
                                        , null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.syrefen.burung.merpati.dara.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case DOWNLOAD_NO_AUTOPLAY_GROUP:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, false);
                            } else {
                                Intent intent = new Intent("com.syrefen.burung.merpati.dara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.syrefen.burung.merpati.dara.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                case CANCEL_START_DOWNLOAD_GROUP:
                    if (this.playlist != null && audioCacheService != null) {
                        audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                // Both play groups start the chosen track at once through playTrack.
                case PLAY_NOW_GROUP:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case PLAY_NEXT_GROUP:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case PAUSE_AFTER_GROUP:
                    // Acts only when the chosen index is the current track of the playlist the
                    // service is playing; pausing goes through the service's pause action.
                    if (audioService != null && playlist != null) {
                        boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isSelectable = isSame && playlist.isCurrentIndex(index);

                        if (isSame && isSelectable) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case STOP_AFTER_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isSelectable = isSame && playlist.isCurrentIndex(index);

                        if (isSame && isSelectable) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case RESET_POSITION_GROUP:
                    // For the service's current track, playback seeks to 0 and the stored progress
                    // is cleared. For any other track, only the stored progress is cleared, and
                    // only when the cache service is connected.
                    if (audioService != null && playlist != null) {
                        boolean updateList = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            updateList = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            updateList = true;
                        }

                        if (updateList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case DELETE_GROUP:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                // Deletion uses the cache service directly when connected, or a
                                // DELETE intent otherwise.
                                this.audioCacheService.deleteFile(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.syrefen.burung.merpati.dara.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI", audioItem.url);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            processed = true;
        } else {
            processed = super.onContextItemSelected(item);
        }
        return processed;
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions are ignored, so a click without a position does nothing.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Moves the local current index first, then, only when the adapter yields an item and a
     * service is connected, hands the playlist to the service and starts the track through the
     * play action. Without a service only the index changes.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.syrefen.burung.merpati.dara.extra.TRACK_INDEX", index);
            startService(intent);

            // clear the title so it gets reset
            trackTitleView = null;

            // If the service is not bound yet, it binds with the same play intent; otherwise the
            // seek bar is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateProgress();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    private static String getEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to load the saved playlist file; the answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED. maxAge is passed through in milliseconds.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.syrefen.burung.merpati.dara.Audio270304.PlaylistManager.action.LOAD", null,
                this, Audio270304_PlaylistManager.class);
        intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", "Audio270304_playlist.json");
        intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Expects RingtoneManager type values: 1 ringtone, 2 notification and 4 alarm. Any other value
     * throws IllegalArgumentException.
     */
    private String getTypeName(int type) {
        String typeName;
        switch (type) {
            case 1:
                typeName = getString(R.string.ringtone);
                break;
            case 2:
                typeName = getString(R.string.notification_sound);
                break;
            case 4:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Sets a track as a sound through SetRingtoneService, but only with external storage mounted,
     * a playlist and a valid item. Live streams are refused, and a ringtone is refused when
     * isNotGsmDevice returns false. Example: a notification sound (type 2) is allowed on a device
     * without telephony.
     */
    private void setAsRingtoneOrSound(int index, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        String typeString = getTypeName(type);
                        String msg = getString(R.string.unable_to_set_live_stream, typeString);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (isNotGsmDevice() || type != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.syrefen.burung.merpati.dara.SetRingtoneService.AUDIO_ITEM", audioItem);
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
            String typeString = getTypeName(type);
            String msg = getString(R.string.unable_to_set_no_external_storage, typeString);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The second parameter carries the track index even though it is named type. The kind and
     * index are stored first so a later permission result can finish the job. With permission
     * already granted, the sound is set at once and both values are reset.
     */
    private void checkStoragePermissionAndSet(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRequestType = type;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When Android advises a rationale, the request is made only after the user accepts
            // the explanation; declining or cancelling clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showPermissionDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio270304.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsRingtoneOrSound(type, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtoneOrSound(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtoneOrSound(type, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    private void showPermissionDialog(String msg, DialogInterface.OnClickListener buttonHandler,
                                      DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, buttonHandler).setNegativeButton(android.R.string.cancel, buttonHandler).setOnCancelListener(cancelHandler).create().show();
    }

    /**
     * Settings.System.canWrite exists only from API 23.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            // can always write settings on older devices
            result = true;
        }
        return result;
    }

    /**
     * Explains why write-settings access is needed, then opens the system screen for this package;
     * the answer comes back in onActivityResult with START_APP_SETTINGS_REQUEST.
     */
    private void requestWriteSettingsPermission(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRequestType = type;

        String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.syrefen.burung.merpati.dara"));
                                Audio270304.this.startActivityForResult(intent, START_APP_SETTINGS_REQUEST);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int request, int response, Intent data) {
        if (request == START_APP_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    checkStoragePermissionAndSet(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(request, response, data);
    }

    /**
     * True when there is no TelephonyManager or when its phone type is anything other than
     * PHONE_TYPE_NONE.
     */
    private boolean isNotGsmDevice() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only for a non-null value that differs from lastStatusHtml; null gives false.
     */
    private boolean isNewStatusText(String status) {
        boolean newStatusText;
        if (status != null && !status.equals(lastStatusHtml)) {
            newStatusText = true;
        } else {
            newStatusText = false;
        }

        return newStatusText;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request for onCreateOptionsMenu to replay.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Puts a playlist built without fromResources into the manager's slot, then sends the resource
     * array ids and the file name so the manager can expand and save them. The answer arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    void expandPlaylist() {
        Intent intent = new Intent("com.syrefen.burung.merpati.dara.Audio270304.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio270304_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio270304/playlist_753552_672437_270304";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        Audio270304_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILES_RES_ID", R.array.Audio270304_track_files);
        intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio270304_track_titles);
        intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio270304_track_descriptions);
        intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio270304_track_types);
        intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", "Audio270304_playlist.json");
        intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The stored name is parsed with valueOf, defaulting to SEQUENTIAL when unset. The playlist,
     * service and default fallbacks apply only when that lookup yields null.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (null != preferences) {
            shuffleMode = ShuffleMode.valueOf(preferences.getString(PREF_SHUFFLE_MODE, ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same lookup as getShuffleMode for repeat mode, defaulting to OFF.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (null != preferences) {
            repeatMode = RepeatMode.valueOf(preferences.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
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

    /**
     * Off is shown with accentColor and on with primaryColor; SHUFFLE keeps whatever drawable is
     * already set.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS use primaryColor, while
     * OFF and unknown modes use accentColor.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the local playlist, reshuffling it when turned on, then on the service's
     * playlist. The mode is stored with commit, which writes before returning, and a non-empty
     * message is shown as a toast.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String msg) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The service's playlist is reshuffled only when there is no local playlist, or
                // when hasSameOrder reports different tracks.
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void setRepeatMode(RepeatMode repeatMode, String msg) {
        // The service is told through setRepeatMode and the local playlist through its field; the
        // new mode is then drawn, stored and announced like shuffle.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Empty or null messages show nothing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Attaches a PlaylistAdapter on first use or gives the existing one the current playlist, then
     * scrolls to the stored first visible row. On a fresh launch it may start track 0: when the
     * service is stopped, or paused on a different playlist.
     */
    void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio270304));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (refreshPending && playlist != null && audioService != null) {
            boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
            // Example: fresh launch, service paused on this same playlist, so nothing starts and
            // the paused track stays current.
            if (audioService.isStopped()) {
                playTrack(0);
            } else if (audioService.isPaused()) {
                if (!isSame) {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    // hands the given playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds the activity's own playlist object (isEqualTo), the
                // index fix-up below is skipped and newPlaylist replaces it directly. When it
                // holds a playlist that is neither that object nor the same playlist as
                // newPlaylist, the method returns without touching the service, so a different
                // playlist keeps playing.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes on the service's player state so rows can show it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void savePreferences() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, so 0
            // is stored instead, and refreshList scrolls back there.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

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
     * Looks the seek bar up again each call, since onStop nulls it. The bar is enabled only while
     * the service plays this playlist. With a track, its maximum is the duration and it shows the
     * position and total time; the poll starts only while playing. Otherwise the bar is disabled.
     */
    private void updateProgress() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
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
                        seekBar.postDelayed(progressUpdater, UPDATE_PROGRESS_DELAY);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call. Only user drags seek, and only
                // when the service is on this playlist; the time label follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && Audio270304.this.audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * These setters find their view once and reuse it, and do nothing when the layout lacks the
     * view.
     */
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setTitleText(String text) {
        // The text is stored before the view lookup, so it is saved and compared even while no
        // title view exists.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean show) {
        // The pause button shows only when show is true and the service holds this playlist.
        // Example: show is true but the service plays another playlist, so play stays visible.
        boolean isPlayingCurrentPlaylist = show && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        boolean result;

        // False with no service, no local playlist, or a service playlist that isSamePlaylist does
        // not match.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Puts the local playlist into the manager's slot and asks it to write the file; the
     * PLAYLIST_SAVED broadcast that follows changes nothing here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.syrefen.burung.merpati.dara.Audio270304.PlaylistManager.action.SAVE", null,
                this, Audio270304_PlaylistManager.class);
        intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", "Audio270304_playlist.json");
        Audio270304_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private String buildNowPlayingText(AudioItem item) {
        String npText;

        if (item != null) {
            npText = item.title;
            if (npText != null && npText.length() > 0) {
                String otherText;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showAlbum = album != null && album.length() > 0;
                // More examples: artist "A" and year "Y" without an album give "T (A, Y)"; an
                // empty title with a URL gives just the URL.
                boolean showYear = year != null && year.length() > 0;
                // Example: title "T", artist "A", album "B" gives "T (A, B)". With only a year "Y"
                // it gives "T (Y)". A URL, when shown, follows after a space. A non-empty result is
                // passed through R.string.listening_to.
                if (showArtist || showAlbum || showYear) {
                    otherText = npText + " (";
                    if (showArtist) {
                        otherText += artist;
                        if (showAlbum) {
                            otherText += ", " + album;
                        }
                        if (showYear) {
                            otherText += ", " + year;
                        }
                    } else if (showAlbum) {
                        otherText += album;
                        if (showYear) {
                            otherText += ", " + year;
                        }
                    } else if (showYear) {
                        otherText += year;
                    }
                    npText = otherText + ")";
                }
                if (item.isRemote()) {
                    if (npText.length() > 0) {
                        npText += " ";
                    }
                    npText += item.url;
                }
            } else {
                // if the title is empty but there's a URL,
                // show it
                String url = item.url;
                if (url != null && url.length() > 0) {
                    npText = item.url;
                } else {
                    npText = "";
                }
            }
        } else {
            npText = "";
        }
        return npText.length() == 0 ? "" : getString(R.string.listening_to, npText);
    }

    /**
     * Stores a track's info and shows it. The task and pending item are cleared at once, and the
     * dialog work is posted to the handler's thread. Metadata with a song title adds it after a
     * blank line, e.g. "T", blank line, "S", and its status fields fill the shoutcast section.
     * Artist, album and year are cleared, so their sections are hidden.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    String lb = System.getProperty("line.separator");
                    // Null metadata or the shared empty instance leaves just the item title and an
                    // empty shoutcast section.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lb + lb + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = (metadata.status != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline))
                                + lb +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + lb +

                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lb +

                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lb +

                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    Audio270304.this.trackInfoArtist = "";
                    Audio270304.this.trackInfoAlbum = "";
                    Audio270304.this.trackInfoYear = "";
                    Audio270304.this.trackInfoDescription = item.description;
                    Audio270304.this.trackInfoScrollY = 0;
                    Audio270304.this.showingTrackInfo = true;
                    Audio270304.this.showDialog(TRACK_INFO_DIALOG);
                    isNewStatusText(item.url);
                }
            });
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio270304_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY);
            }
        }
    }
}
