/*
 * Runs the screen for one fixed playlist: it builds or loads the track list, binds to the playback
 * service, and keeps the music controls and list rows in step with playback. Track data starts as
 * resource arrays. They are either built into a playlist here or sent to the playlist manager
 * service, whose broadcasts replace the playlist field and are pushed into the playback service
 * through syncServicePlaylist. Playback broadcasts drive the seek bar, time labels, title and
 * play/pause buttons. Shuffle and repeat choices live in shared preferences and are copied onto
 * both the activity's and the service's playlist. Receivers and the service binding are set up in
 * onStart and released in onStop.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import java.lang.ref.WeakReference;

/**
 * Acts as click listener for its own control buttons and as the row-tap and row-long-press
 * listener that refreshPlaylistView hands to the PlaylistAdapter, so all user input on this screen
 * funnels into methods of this class.
 */
public class Audio270306 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextMenuListener {

    /**
     * Group ids passed to ContextMenu.add. onContextItemSelected switches on getGroupId while the
     * item id carries the row position, so every value here must be distinct; two equal values
     * would send different menu entries into the same case.
     */
    private class PlaylistMenuGroup {
        public static final int RINGTONE_GROUP_ID =            1;
        public static final int NOTIFICATION_SOUND_GROUP_ID =  2;
        public static final int ALARM_SOUND_GROUP_ID =         3;
        public static final int SHARE_TRACK_GROUP_ID =         4;
        public static final int PLAYLIST_ITEM_GROUP_ID =       6;
        public static final int DOWNLOADABLE_GROUP_ID =       11;
        public static final int MUST_PLAY_TO_CACHE_GROUP_ID = 12;
        public static final int CANCEL_DOWNLOAD_MENU_ID =     13;
        public static final int PLAYLIST_ITEM_ID =            14;
        public static final int PLAYLIST_ITEM_STATUS_ID =     15;
        public static final int PAUSE_MENU_ID =               16;
        public static final int STOP_MENU_ID =                17;
        public static final int RESTART_MENU_ID =             18;
        public static final int DELETE_MENU_ID =              19;
    }

    /**
     * Every context entry is added with order 0, so entries appear in the order
     * onCreateTrackContextMenu adds them.
     */
    private class PlaylistMenuItemOrder {
        public static final int GROUP_NONE =                0;
    }

    /**
     * The first three codes double as the kind of sound to set: setRingtoneWithPermission passes
     * them to requestPermissions, and onRequestPermissionsResult maps them back to RingtoneManager
     * types. WRITE_SETTINGS_REQUEST_CODE stands apart so onActivityResult can recognise the return
     * from the system settings screen.
     */
    private class RequestCode {
        public static final int RINGTONE_REQUEST_CODE =    1;
        public static final int NOTIFICATION_SOUND_REQUEST_CODE =    2;
        public static final int ALARM_SOUND_REQUEST_CODE = 3;
        public static final int WRITE_SETTINGS_REQUEST_CODE =    50;
    }

    /**
     * Turns playback service broadcasts into UI updates. Every action is ignored unless the
     * service is playing this activity's playlist, so playback started from another playlist never
     * moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.syrefen.burung.merpati.dara.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.STATE");
                    intent.getIntExtra("com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a name that is not a PlayerState constant, and a missing
                    // state extra gives a null name that also throws, so the service must always
                    // send a valid state.
                    PlayerState state = PlayerState.valueOf(stateName);
                    switch (state) {
                        // updateProgressUi restarts the one-second progress polling and shows the
                        // pause button. The blink is stopped and the label forced visible, because
                        // a stop may land on the invisible phase.
                        case Playing:
                            updateProgressUi();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // The current-time label blinks only while paused; the Playing, Stopped
                        // and Preparing branches all stop it again.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        case Stopped:
                            // seekBar is cleared in onStop, so it is looked up again before being
                            // reset to zero.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // After a stop the title is blanked, unless it already shows the
                            // no-track placeholder, which is left in place.
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playback is about to start, so the service's now-playing text and the
                        // pause button appear at once, and position and label are reset to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        default:
                            break;
                    }
                    @SuppressWarnings("rawtypes")
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.syrefen.burung.merpati.dara.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0 and shows 0:00.
                        int seekPosition = intent.getIntExtra("com.syrefen.burung.merpati.dara.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.syrefen.burung.merpati.dara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text shows the no-track string. A stopped player blanks any
                    // other text unless the title is already the placeholder: stopped with title
                    // "Intro" and new text "Outro" gives an empty title, not "Outro".
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    } else {
                        if ((audioService != null) && (audioService.getState() == PlayerState.Stopped)) {
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.syrefen.burung.merpati.dara.broadcast.TRACK_CHANGED".equals(action)) {
                    // A track change needs no update here.
                } else if ("com.syrefen.burung.merpati.dara.broadcast.ERROR".equals(action)) {
                    String errorMessage =
                            intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.ERROR_MESSAGE");
                    // Errors reuse the title line; an error broadcast without a message leaves the
                    // title unchanged.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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

    /**
     * Handles the playlist manager's replies to the LOAD, EXPAND and SAVE requests sent by
     * loadPlaylistFile, expandPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syrefen.burung.merpati.dara.Audio270306.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // matches is true when a service exists and either holds no playlist or holds one
                // that isSamePlaylist finds equal to the current field. It is computed before the
                // field is replaced, so it compares against the old list.
                boolean matches = false;
                if (audioService != null) {
                    matches = true;
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if ((audioServicePlaylist != null) && !audioServicePlaylist.isSamePlaylist(playlist)) {
                        matches = false;
                    }
                } else {
                    matches = false;
                }

                // The user's saved modes are read before the swap and then override whatever modes
                // the loaded playlist carries.
                RepeatMode savedRepeatMode = getRepeatMode();
                ShuffleMode savedShuffleMode = getShuffleMode();

                // The loaded playlist comes through the manager's static holder rather than the
                // intent; a null result leaves the current playlist and view untouched.
                Playlist loadedPlaylist = Audio270306_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // Must follow the field assignment, because syncServicePlaylist compares the
                    // service playlist against the playlist field, which now holds the loaded
                    // list.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the full (expanded) playlist.
                    savePlaylist();

                    // A service that held this playlist or none is handed the new instance and
                    // restarts from startIndex 0.
                    if (matches) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateProgressUi();

                    // After a reload a paused player on this playlist gets its time-label blink
                    // back; the blink is otherwise started only by a Paused broadcast or on
                    // binding.
                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == PlayerState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }

            } else if ("com.syrefen.burung.merpati.dara.Audio270306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources and expanded by
                // the manager; a PLAYLIST_EXPANDED or ERROR broadcast follows later.
                expandPlaylist();

            } else if ("com.syrefen.burung.merpati.dara.Audio270306.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as PLAYLIST_LOADED, without savePlaylist: expandPlaylist
                // already asks the manager to save after expanding.
                boolean matches = false;
                if (audioService != null) {
                    matches = true;
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if ((audioServicePlaylist != null) && !audioServicePlaylist.isSamePlaylist(playlist)) {
                        matches = false;
                    }
                } else {
                    matches = false;
                }

                RepeatMode savedRepeatMode = getRepeatMode();
                ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio270306_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (matches) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh spinner stops whether or not a playlist came back.
                stopRefreshAnimation();

            } else if ("com.syrefen.burung.merpati.dara.Audio270306.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Saving needs no UI change.

            } else if ("com.syrefen.burung.merpati.dara.Audio270306.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name goes through valueOf, which throws for an unknown name. Only
                // ERROR_EXPANDING has a visible effect: it stops the spinner started by
                // expandPlaylist.
                String stringValue = intent.getStringExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.STATUS");
                if (stringValue != null) {
                    PlaylistStatus playlistStatus =
                            PlaylistStatus.valueOf(stringValue);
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
     * Registered in onStart for the ringtone service's two result actions; both are accepted
     * without any change on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean handled = true;
            if ("com.syrefen.burung.merpati.dara.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing
            } else if ("com.syrefen.burung.merpati.dara.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing
            } else {
                handled = false;
            }
        }
    }

    /**
     * Walks the playlist on a background thread and brings each cache entry's flags in line with
     * the cache settings and the playback service. It returns true when any entry changed, so
     * onPostExecute redraws the list. The activity field must be assigned before execute, since
     * every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio270306 activity;

        @Override
        protected final Object doInBackground(final Object[] parameters) {

            boolean result = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {

                // deleteEnabled follows the cache-enabled setting and requeueEnabled the
                // auto-download setting; both are read once per run.
                boolean deleteEnabled = CacheSettings.isCacheEnabled();
                boolean requeueEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // current stays the empty item unless the service plays this playlist, so
                    // matches(current) finds no row in that case.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = AudioItem.empty();
                    if (isCurrentPlaylist) {
                        current = activity.audioService.getCurrentItem();
                    }

                    int playlistSize = activity.playlist.size();
                    for (int i = 0; (i < playlistSize) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isablePlayedItem = item.matches(current);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A saved entry keeps its saved flag only while caching is enabled
                                // and its file exists. Example: caching off with the file present
                                // leaves isInDeleteList false, so setSaved(uri, false) runs and
                                // the row is marked changed.
                                boolean isCachedItem = cacheItem.saved;
                                if (isCachedItem) {
                                    boolean isInDeleteList = false;
                                    if (deleteEnabled) {
                                        if ((activity.audioCacheService != null) && (uri != null) && (uri.length() > 0)) {
                                            String fullPath = activity.audioCacheService.getFilePath(uri);
                                            if (new File(fullPath).exists()) {
                                                isInDeleteList = true;
                                            }
                                        }
                                    }
                                    if (!isInDeleteList) {
                                        activity.audioCacheService.setSaved(uri, false);
                                        result = true;
                                    }
                                }
                                CacheState state = cacheItem.status;
                                // A QUEUED entry is sent for download again when auto-download is
                                // on, provided the item is downloadable and not live.
                                if (requeueEnabled && (state == CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.url, false, false);
                                    }
                                } else if ((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) {
                                    if (!isCurrentPlaylist || !isablePlayedItem) {
                                        activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current row then receives the live state: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped player leaves whatever
                            // the earlier steps set.
                            if (isCurrentPlaylist) {
                                if (isablePlayedItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(uri, CacheState.STREAMING);
                                            result = true;
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheState.PLAYING);
                                            result = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(uri, CacheState.PAUSED);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the saved flags are checked; playing marks
                    // are left as they are.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; (i < playlistSize) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                boolean isCachedItem = cacheItem.saved;
                                if (isCachedItem) {
                                    boolean isInDeleteList = false;
                                    if (deleteEnabled) {
                                        if ((activity.audioCacheService != null) && (uri != null) && (uri.length() > 0)) {
                                            String fullPath = activity.audioCacheService.getFilePath(uri);
                                            if (new File(fullPath).exists()) {
                                                isInDeleteList = true;
                                            }
                                        }
                                    }
                                    if (!isInDeleteList) {
                                        activity.audioCacheService.setSaved(uri, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            Boolean finalResult = new Boolean(result);

            return finalResult;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean finalResult = (Boolean) result;

            // A cancelled task never touches the list. Otherwise the adapter is redrawn only when
            // some entry changed.
            if (!isCancelled()) {
                if ((finalResult.booleanValue()) && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * swatchColor is set only when onToolbarSwatchReady receives a real color and then paints the
     * control bar background.
     */
    private int swatchColor;
    /**
     * Both colors start equal; applyThemeColors replaces them. The shuffle and repeat icons use
     * inactiveColor when off and activeColor when on.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * serviceBindRequested blocks a second bindService between the request and onServiceConnected.
     * onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;

    /**
     * Each flag gates one context-menu entry in onCreateTrackContextMenu and its handler in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed.
     */
    private boolean shareActionEnabled = true;

    private Toast toast = null;

    /**
     * Track-info dialog contents are kept in fields so onSaveInstanceState can carry them across a
     * rotation and onPrepareDialog can fill the view on each show.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info fetch is pending. It is non-null from the menu choice until
     * showTrackInfo, a cancel or a failed asset open clears it, and a saved non-null value marks
     * the restart as resuming.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml compares a live item's url against this value; it is volatile so a value written
     * on another thread is seen on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * progressPending records a spinner request made before the refresh menu item existed.
     * refreshActionPending keeps the refresh action in the menu and is true only for expandable
     * playlists.
     */
    private boolean progressPending;
    private boolean refreshActionPending;

    private View trackInfoView;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    @Override
    public void onTrackClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    contextMenu.setHeaderTitle(audioItem.title);
                    contextMenu.add(
                            PlaylistMenuGroup.PLAYLIST_ITEM_GROUP_ID,
                            position,
                            PlaylistMenuItemOrder.GROUP_NONE,
                            R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry appears only on devices that report a phone radio;
                // startSetRingtone checks the same condition again.
                if (ringtoneMenuEnabled && hasPhoneService()) {
                    contextMenu.add(
                            PlaylistMenuGroup.RINGTONE_GROUP_ID,
                            position,
                            PlaylistMenuItemOrder.GROUP_NONE,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    contextMenu.add(
                            PlaylistMenuGroup.NOTIFICATION_SOUND_GROUP_ID,
                            position,
                            PlaylistMenuItemOrder.GROUP_NONE,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    contextMenu.add(
                            PlaylistMenuGroup.ALARM_SOUND_GROUP_ID,
                            position,
                            PlaylistMenuItemOrder.GROUP_NONE,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    contextMenu.add(PlaylistMenuGroup.SHARE_TRACK_GROUP_ID,
                            position,
                            PlaylistMenuItemOrder.GROUP_NONE,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    private MenuItem refreshMenuItem;

    // Dialog state
    final static private int TRACK_INFO_DIALOG_ID =    2;
    /**
     * Ids for the activity's managed dialogs: onCreateDialog builds each dialog once per id, and
     * onPrepareDialog refills it on every showDialog.
     */
    final static private int TRACK_INFO_PROGRESS_DIALOG_ID =    3;

    /**
     * -1 means no pending request. pendingRingtoneType holds a RequestCode value, not a
     * RingtoneManager type. Both values are stored while a permission dialog or the settings
     * screen is open, and every outcome resets them to -1.
     */
    final static private int INITIAL_RINGTONE_TYPE = -1;
    private int pendingRingtoneType = INITIAL_RINGTONE_TYPE;
    final static private int INITIAL_TRACK_POSITION = -1;
    private int pendingTrackPosition = INITIAL_TRACK_POSITION;

    /**
     * The last text passed to setTrackTitle. It is compared against the no-track string by the
     * receivers and saved across rotation.
     */
    private String statusText;

    /**
     * playlistExpandable decides whether the playlist goes through the manager service and file.
     * needsPlaylistSync is true only on a fresh start; the first of onServiceConnected and
     * refreshPlaylistView that sees both a playlist and a service may start track 0, then clears
     * it.
     */
    private boolean playlistExpandable;
    private boolean needsPlaylistSync;

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE_NAME;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = "";
        title = getString(R.string.Audio270306_activity_title);
        return title;
    }

    /**
     * Asks the manager service to read the saved playlist file and passes the age limit along. The
     * reply arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistFile(long maxAgeMillisecs) {
        Intent intent =
                new Intent(
                        "com.syrefen.burung.merpati.dara.Audio270306.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio270306_PlaylistManager.class);
        intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * The SAVE intent carries only the file name, so the playlist is published through the
     * manager's static holder before the service is started.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent(
                        "com.syrefen.burung.merpati.dara.Audio270306.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio270306_PlaylistManager.class);
        intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Audio270306_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Settings.System.canWrite exists from API 23. Earlier versions need no runtime grant for
     * system settings, so they return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone; only a reported PHONE_TYPE_NONE, as on
     * a tablet without a radio, gives false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean phoneService = (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return phoneService;
    }

    /**
     * Preferences are read first with OFF as the default, so the fallbacks below run only when
     * getSharedPreferences returns null. valueOf throws if the stored name matches no RepeatMode
     * constant.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;

        SharedPreferences settings = getSharedPreferences(
                SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (settings != null) {
            String repeatModeText = settings.getString(
                    "REPEAT_MODE",
                    RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatModeText);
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
     * Same order as getRepeatMode, with the key PLAYLIST_MODE and SEQUENTIAL as the default when
     * nothing is stored yet.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;

        SharedPreferences settings = getSharedPreferences(
                SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (settings != null) {
            String playlistModeText = settings.getString(
                    "PLAYLIST_MODE",
                    ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(playlistModeText);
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
     * With ACTIVITY_TYPE_NAME "Audio" this gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return ACTIVITY_TYPE_NAME.toLowerCase() + "_event";
    }

    /**
     * False whenever either side is missing; otherwise isSamePlaylist decides. Receivers,
     * prev/next and the seek bar all use it to decide whether to act on the service.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isSamePlaylist = false;
        if ((audioService != null) && (playlist != null)) {
            isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return isSamePlaylist;
    }

    /**
     * One Toast is reused, so rapid taps replace the message on screen instead of queueing several
     * toasts. Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, updates the icon,
     * then stores the mode. Menu-driven calls pass null text, so only button taps show a toast.
     */
    private void setShuffleMode(ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            // The service list is shuffled on its own only when there is no activity playlist or
            // its order differs from the activity's freshly shuffled one.
            if ((mode == ShuffleMode.SHUFFLE)
                    && ((playlist == null) || !audioServicePlaylist.hasSameOrder(playlist))) {
                audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences preferences = getSharedPreferences(
                SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(
                        "PLAYLIST_MODE",
                        mode.name());
                // commit writes synchronously, so a getShuffleMode call right after this sees the
                // new value.
                editor.commit();
            }
        }

        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * The service gets the mode through its setter, the activity playlist by direct assignment;
     * both must change or the icon and playback would disagree.
     */
    private void setRepeatMode(RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences preferences = getSharedPreferences(
                SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(
                        "REPEAT_MODE",
                        mode.name());
                editor.commit();
            }
        }

        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * color -1 means use the toolbar theme's text color; if that theme attribute is missing,
     * activeColor keeps its previous value. inactiveColor is derived from activeColor when the
     * toolbar theme exists and equals it otherwise. Play, pause, prev, next and the time labels
     * get the active color.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            // Get the toolbar theme-specfic color.
            int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                activeColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;

        int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeResId),
                    activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive color; updateShuffleIcon and updateRepeatIcon
        // switch them to active when the mode is on.
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Builds share text. Example: title "Intro", artist "X", album "Y" and no year give "Intro (X,
     * Y)", followed by a space and the uri when the item has a source URL. A non-empty result is
     * wrapped in the listening_to string. Without a title, only the uri is used and the metadata is
     * skipped.
     */
    private String describeItem(AudioItem item) {
        String description = "";

        if (item != null) {
            description = item.title;
            if ((description == null) || (description.length() <= 0)) {
                String uri = item.url;
                if ((uri != null) && (uri.length() > 0)) {
                    description = item.url;
                } else {
                    description = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // The first present field opens the list without a comma: album "Y" alone gives
                // "Intro (Y)", and a following year is joined with ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    description = description + " (";
                    if (hasArtist) {
                        description = description + artist;
                        if (hasAlbum) {
                            description = description + ", " + album;
                        }
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasAlbum) {
                        description = description + album;
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasYear) {
                        description = description + year;
                    }
                    description = description + ")";
                }
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description = description + item.url;
                }
            }
        }

        if (description.length() > 0) {
            description = getString(R.string.listening_to, description);
        }

        return description;
    }


    //---------------------------------------------------------------------------
    // Android UI creation and update
    //---------------------------------------------------------------------------

    private void setTrackTitle(String text) {
        // statusText is updated even when no view is found. The view is looked up lazily because
        // onStop and playTrackAt clear the cached reference.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looked up lazily and cached; the blink runnable and the receivers share this same reference.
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
     * SHUFFLE only recolors, keeping whatever drawable the layout or an earlier SEQUENTIAL call
     * set; the other branches also reset the drawable.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    Drawable enabledDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(enabledDrawable);
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    Drawable defaultDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(defaultDrawable);
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable in the active color. ALL_TRACKS uses the plain
     * repeat drawable, and the second setColorFilter leaves it in the active color. OFF and
     * unknown modes use the plain drawable in the inactive color.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (repeatMode) {
                case OFF:
                    Drawable enabledDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    button.setImageDrawable(enabledDrawable);
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    Drawable repeatOneDrawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    button.setImageDrawable(repeatOneDrawable);
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    Drawable repeatAllDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    button.setImageDrawable(repeatAllDrawable);
                    int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    button.setColorFilter(color);
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    Drawable defaultDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    button.setImageDrawable(defaultDrawable);
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * Shows the pause button only when isPlaying is true and the service plays this playlist; in
     * every case exactly one of the two buttons is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = false;
        if (isPlaying && isPlayingCurrentPlaylist()) {
            showPauseButton = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null url that differs from lastBadHtml. A null url counts as not new, so
     * onPrepareDialog shows empty metadata instead of fetching.
     */
    private boolean isNewHtml(String html) {
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * Re-reads the seek bar on every call. The bar is enabled only when the service plays this
     * playlist. Its max is the track duration, and a position or duration of -1 shows 0:00. A new
     * listener is attached on each call, replacing the previous one.
     */
    private void updateProgressUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The setTrackTitle method sets the trackTitleView variable.
                    if (trackTitleView == null) {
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
                        // progressUpdater then reposts itself every second until the player stops
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // The audio service exists, but it's not active, so
                    // set the progress to zero.
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when this playlist is the one playing;
                        // the time label follows the drag whenever a service exists.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Button state follows the service's real playing flag, not the broadcast that
                // triggered the update.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Polls the service position once a second. The chain ends on the first run that finds the
     * player not playing or seekBar null, which onStop causes by clearing seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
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
     * Expands the refresh item's action view as the spinner. Before the options menu exists the
     * request is kept in progressPending, and onCreateOptionsMenu starts it once the item is
     * found.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Also clears progressPending, so a stop before the menu exists cancels a spinner that was
     * only pending.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * One helper shared by all instances of this activity.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        // The names come from the activity_000_classes string array resource.
        String[] namesArray = resources.getStringArray(R.array.activity_000_classes);
        return namesArray;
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The shuffle and repeat modes use this named preferences file. Scroll index, player state and
     * current track go to getPreferences, the activity's own file, so the two sets never mix.
     */
    private static final String SHARED_PREFS_NAME = "com.syrefen.burung.merpati.dara.AudioActivity";
    private static final String ACTIVITY_TYPE_NAME = "Audio";
    private static final String PLAYLIST_FILE_NAME = "Audio270306_playlist.json";
    /**
     * Given to every PlaylistExpander built here, so the playlists from onCreate and
     * expandPlaylist share one id and isSamePlaylist can match them.
     */
    private static final String PLAYLIST_ID = "Audio270306/playlist_753552_672437_270306";

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Each tick flips the time label between visible and invisible; BlinkController sets the tick
     * timing. Every stop is followed by forcing the label VISIBLE, because a stop may land on the
     * invisible phase.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private Playlist playlist;
    private boolean retainingConfig;
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int displayRotation = -1;

    private static boolean autoStart = true;

    /**
     * Created with the activity on the UI thread, so posted runnables run there; showTrackInfo and
     * onPrepareDialog post their dialog work through it.
     */
    private Handler handler = new Handler();

    /**
     * -1 means not read yet; onCreate fills it once and the share actions pass it to
     * AppNameUtils.getAppName.
     */
    int themeId = -1;
    /**
     * Holds the activity weakly, so a post that runs after the activity is gone does nothing. When
     * run, it closes the progress dialog and opens the track-info dialog with the item's title and
     * a could-not-find-metadata message.
     */
    private class AssetOpenFailedRunnable implements Runnable {

        private WeakReference<Audio270306> refActivity;
        private AudioItem pendingAssetInfoItem;

        public AssetOpenFailedRunnable(Audio270306 activity,
                                       final AudioItem item) {

            this.refActivity = new WeakReference<>(activity);
            this.pendingAssetInfoItem = item;
        }
        public void run() {
            if (refActivity == null) {
                return;
            }
            final Audio270306 activity = refActivity.get();
            if (activity != null) {
                activity.removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                if (pendingAssetInfoItem != null) {
                    activity.trackInfoTitle = pendingAssetInfoItem.title;
                    if (activity.trackInfoTitle == null) {
                        activity.trackInfoTitle = "";
                    }
                    activity.trackInfoArtist = "";
                    activity.trackInfoAlbum = "";
                    activity.trackInfoYear = "";
                    // The message names the file and its asset folder, so activity.playlist must
                    // be set when this runs.
                    activity.trackInfoDescription =
                            activity.getString(R.string.could_not_find_metadata_in_folder,
                                    pendingAssetInfoItem.url,
                                    "assets/" + activity.playlist.folder);
                    activity.trackInfoScrollY = 0;
                    activity.showingTrackInfo = true;
                    activity.showDialog(TRACK_INFO_DIALOG_ID);
                }
            }
        }
    }

    /**
     * Only closes the progress dialog; used when the progress dialog is shown with no pending
     * item.
     */
    private class NoTrackInfoRunnable implements Runnable {

        private WeakReference<Audio270306> refActivity;

        public NoTrackInfoRunnable(Audio270306 activity) {

            this.refActivity = new WeakReference<>(activity);
        }
        public void run() {
            if (refActivity == null) {
                return;
            }
            final Audio270306 activity = refActivity.get();
            if (activity != null) {
                activity.removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio270306_activity_title);

        //---------------------------------------------------------------------------
        // Music Controls UI setup
        //---------------------------------------------------------------------------

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            // NO_ID lets the inflated root keep the id from its own layout instead of taking the
            // stub's id.
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View view = musicControlsStub.inflate();
            if (view == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its contents, so adapter changes do not trigger a
        // full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppNameUtils.getThemeColor(this);
        }

        boolean resuming = false;
        if (savedInstanceState != null) {

            // Every key read here must match the key written in onSaveInstanceState exactly,
            // including "LastBad7Html".
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch marks this start as resuming, which makes loadPlaylistFile below run
            // with age 0.
            if (pendingTrackInfoItem != null) {
                resuming = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh start, with no saved state, may start track 0 automatically once playlist
        // and service are both present.
        needsPlaylistSync = (savedInstanceState == null) ? true : false;
        // If isLoadingOrExpanding is false, an expandable playlist is requested from the saved file, and any
        // other playlist is built synchronously from resources. In the managed case the flags
        // already come from saved state after a rotation, so they are recomputed only on a fresh
        // start.
        if (!Audio270306_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio270306_track_types,
                    R.array.Audio270306_track_files);
            if (playlistExpandable) {
                refreshActionPending = true;

                // 86400000 ms is 24 × 60 × 60 × 1000, one day. Age 0 is passed when the track-info
                // dialog was open or a fetch was pending.
                long age = (showingTrackInfo || resuming) ? 0 : 86400000;
                loadPlaylistFile(age);
            } else {
                // Non-expandable playlists are built at once from the four resource arrays, with
                // the saved modes and this class name, then shown.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.playlistId = PLAYLIST_ID;
                PlaylistExpander resourceExpander = expander.fromResources(
                        this,
                        R.array.Audio270306_track_files,
                        R.array.Audio270306_track_titles,
                        R.array.Audio270306_track_descriptions,
                        R.array.Audio270306_track_types);
                resourceExpander.source = PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is busy, so on a fresh start only the flags are computed; its coming
            // broadcast supplies the playlist.
            if (savedInstanceState == null) {
                boolean playlistHasExpandableItem = Playlist.isExpandable(
                        this,
                        R.array.Audio270306_track_types,
                        R.array.Audio270306_track_files);
                refreshActionPending = playlistHasExpandableItem;
                playlistExpandable = playlistHasExpandableItem;
            }
            boolean refreshNeeded = Audio270306_PlaylistManager.isExpanding(this);
            // An expansion still running from a previous instance gets its spinner back, or a
            // pending one until the menu exists.
            if (refreshNeeded) {
                startRefreshAnimation();
            }
        }

        // Ensure that volume adjustment affects correct audio stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setup(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 uses the toolbar text color until onToolbarSwatchReady supplies a theme color.
        applyThemeColors(-1);
    }

    /**
     * Adopts the bound service. The seek bar and the blink are synced first; then the activity's
     * and the service's playlists are reconciled.
     */
    private ServiceConnection playServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateProgressUi();

            if (audioService.getState() == PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // An empty service takes this playlist without autoplay, so binding alone never
                // starts playback.
                if (audioServicePlaylist == null || (audioServicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // On a fresh start, track 0 begins once the service connects, unless playback is
                // already under way. Clearing the flag keeps refreshPlaylistView from starting it
                // a second time.
                if (needsPlaylistSync) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Example: a player paused on another playlist gets track 0 of this one; a
                    // player paused on this playlist is left alone.
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(0);
                    }
                    needsPlaylistSync = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Keeps the cache service reference and hands it this screen's cache data file name.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.queueFile("Audio270306_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    private CacheHandle playlistLoader;

    // Carries the current index and player state of the audio service over to the loaded playlist.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                // When the service playlist already equals the activity's, index mapping is
                // skipped and only the player state is copied. A playlist that isSamePlaylist
                // rejects aborts the whole sync, leaving the service untouched.
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is kept only while the item there is still the service's
                    // current item. Otherwise the current item is looked up in the new list, first
                    // by item and then by url: if it moved from index 3 to 5, indexOf finds 5. If
                    // nothing matches, the index stays -1 and the new list's own index is kept.
                    int index = audioServicePlaylist.getCurrentIndex();
                    if ((index == -1) ||
                            !AudioItem.areSame(
                                    audioServicePlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        index = -1;
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = loadedPlaylist.indexOf(item);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUrl(item.url);
                            }
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }

                loadedPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service held no playlist, so a freshly loaded list always
            // reaches a bound service.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Stores the first fully visible row (0 when none), the player state name and the current
     * index in the activity's own preferences; refreshPlaylistView reads listIndex back to restore
     * the scroll. Nothing is written while layoutManager is null.
     */
    private void savePlaybackState() {
        int firstVisible = 0;
        if (layoutManager != null) {
            firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
    protected void onPause() {

        super.onPause();

        // Saved on every pause, so a restart or refresh restores the same scroll position.
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Replaces the STREAM default with the stored player type on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed; the flag keeps a second
        // onStart from binding again before the connection arrives.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent(
                    "com.syrefen.burung.merpati.dara.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE", 0);
            bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop nulls it after
        // unregistering, so every start registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new
                    IntentFilter("com.syrefen.burung.merpati.dara.broadcast.STATE_CHANGED");
            filter.addAction("com.syrefen.burung.merpati.dara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.syrefen.burung.merpati.dara.broadcast.POSITION_CHANGED");
            filter.addAction("com.syrefen.burung.merpati.dara.broadcast.TRACK_CHANGED");
            filter.addAction("com.syrefen.burung.merpati.dara.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio270306.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Only senders holding AudioService.BROADCAST_PERMISSION can reach this receiver.
                registerReceiver(audioServiceReceiver, filter, AudioService.BROADCAST_PERMISSION, null);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new
                    IntentFilter("com.syrefen.burung.merpati.dara.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.syrefen.burung.merpati.dara.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio270306.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new
                    IntentFilter("com.syrefen.burung.merpati.dara.Audio270306.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.syrefen.burung.merpati.dara.Audio270306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.syrefen.burung.merpati.dara.Audio270306.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.syrefen.burung.merpati.dara.Audio270306.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.syrefen.burung.merpati.dara.Audio270306.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio270306.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls straight away in case the service is already connected; otherwise
        // onServiceConnected refreshes them.
        updateProgressUi();
    }

    /**
     * Builds a playlist without resource arrays and publishes it through the manager's static
     * holder. It then sends the resource ids so the manager expands them in the background and
     * saves the result. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    void expandPlaylist() {
        Intent intent =
                new Intent(
                        "com.syrefen.burung.merpati.dara.Audio270306.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio270306_PlaylistManager.class);

        PlaylistExpander expander = new PlaylistExpander(this);
        expander.playlistId = PLAYLIST_ID;
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Playlist playlist = expander.build();

        Audio270306_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra(
                "com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio270306_track_files);
        intent.putExtra(
                "com.syrefen.burung.merpati.dara.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio270306_track_titles);
        intent.putExtra(
                "com.syrefen.burung.merpati.dara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio270306_track_descriptions);
        intent.putExtra(
                "com.syrefen.burung.merpati.dara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio270306_track_types);
        intent.putExtra(
                "com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra(
                "com.syrefen.burung.merpati.dara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter once, with this activity as all three listeners; later calls only swap
     * in the current playlist. It then scrolls to the saved listIndex.
     */
    void refreshPlaylistView() {

        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(
                                this,
                                this,
                                this,
                                playlist,
                                R.layout.audio_list_row_audio270306));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            int index = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // Mirrors the check in onServiceConnected; whichever runs first with both a playlist
            // and a service may start track 0.
            if (needsPlaylistSync && (playlist != null) && (audioService != null)) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                needsPlaylistSync = false;
            }
        }
    }

    @Override
    protected void onStop() {

        super.onStop();

        // An expandable playlist is written on every stop, unless the manager is already saving or
        // expanding; an expansion saves its own result.
        if (playlistExpandable && !Audio270306_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling the cache task keeps onPostExecute from touching the list after the activity
        // stops.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(playServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // Cached views are dropped so the next start looks them up again; seekBar null also ends
        // the progressUpdater chain.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int normalColor, int themeColor) {
        // -1 means no swatch, leaving the control bar background unchanged; the theme color is
        // applied either way, with -1 falling back to the toolbar text color.
        if (normalColor != -1) {
            swatchColor = normalColor;

            LinearLayout theLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (theLayout != null) {
                theLayout.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is left out and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshActionPending);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {

        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {

                // Play hands the service this playlist and starts it at the playlist's current
                // index, with player type 0.
                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent startService = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int initialTrackIndex = 0;
                    if (playlist != null) {
                        initialTrackIndex = playlist.getCurrentIndex();
                    }
                    startService.putExtra(
                            "com.syrefen.burung.merpati.dara.extra.TRACK_INDEX",
                            initialTrackIndex);
                    startService.putExtra(
                            "com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE",
                            0);
                    startService(startService);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {

                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }

            } else if (id == R.id.stop) {

                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }

            } else if (id == R.id.prev) {

                // With the service on this playlist, prev goes through it; otherwise only the
                // playlist's own index moves and the rows redraw, and nothing plays.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(
                            audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(prevIntent);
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

            } else if (id == R.id.next) {

                // Same split as prev: the service advances when it plays this playlist, otherwise
                // the playlist advances with reason MANUAL.
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(nextIntent);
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

            } else if (id == R.id.indicator_shuffle) {

                ShuffleMode mode = getShuffleMode();
                // The button toggles only between SEQUENTIAL and SHUFFLE, with a toast naming the
                // new mode.
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {

                RepeatMode mode = getRepeatMode();
                // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch (mode) {
                    case OFF:
                        setRepeatMode(
                                RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled, the share action is pinned to the toolbar with its icon; otherwise
        // it is removed from the menu.
        if (shareActionEnabled) {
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

        // The refresh item exists only for expandable playlists. A spinner requested before the
        // menu existed is started now that the item can be found.
        if (refreshActionPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Clears the pending fetch at once, then does the dialog work through the handler on the UI
     * thread. With metadata, a non-empty song title is appended after two line breaks, e.g.
     * "Radio" plus song "Intro" gives "Radio", a blank line, then "Intro".
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {

        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);

                    String LINE_SEPARATOR = System.getProperty("line.separator");

                    // Without metadata the stream section text is empty, so onPrepareDialog hides
                    // that section.
                    if ((metadata == null) || (metadata == TrackMetadata.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title +
                                    LINE_SEPARATOR + LINE_SEPARATOR +
                                    metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The stream section lines are: online or offline status (a non-zero
                        // status value means online), current and unique listeners, peak, maximum
                        // and bitrate, one per line.
                        String shoutcastText =
                                (metadata.status != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)
                                ) +
                                        LINE_SEPARATOR +

                                        getString(
                                                R.string.metadata_current_listeners,
                                                metadata.currentListeners, metadata.uniqueListeners
                                        ) +
                                        LINE_SEPARATOR +

                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                        LINE_SEPARATOR +

                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                        LINE_SEPARATOR +

                                        getString(R.string.metadata_bitrate, metadata.bitrate);

                        trackInfoShoutcast = shoutcastText;
                    }
                    // Artist, album and year are cleared, so those sections are hidden; only
                    // title, stream status and description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    isNewHtml(item.url);
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear showingTrackInfo, so saved state no
                                // longer records the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;

            // An indeterminate spinner while the info is fetched. removeDialog is used to close
            // it, so each new show builds a fresh dialog and onPrepareDialog starts a fresh fetch.
            case TRACK_INFO_PROGRESS_DIALOG_ID:
                dialog = new ProgressDialog(this);

                ((ProgressDialog) dialog).setMessage(getString(
                        R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancel stops the running fetch and forgets the pending item; with no
                        // task running, the tap has no effect here.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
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

        if (id == TRACK_INFO_DIALOG_ID) {
            // Each section (heading, separator line and text) is hidden when its field is null or
            // empty and shown otherwise; an empty title shows the track_has_no_title string
            // instead.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) {
                        titleView.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleView.setText(trackInfoTitle);
                    }
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is restored after layout through post, and only when a
                            // description is shown.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                    }
                }
            }

        } else if (id == TRACK_INFO_PROGRESS_DIALOG_ID) {

            // Each show of the progress dialog starts one fetch for the pending item. Live items
            // fetch their status page unless the url equals lastBadHtml, in which case empty
            // metadata is shown at once.
            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (isNewHtml(item.url)) {
                        pendingTrackInfoItem = item;
                        MetadataFetchTask htmlTask = new MetadataFetchTask(new Audio270306_StatusPageListener(this, item));
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[]{ item.url });
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    // Asset items are opened from the assets folder, with the playlist folder as
                    // prefix: folder "music" and url "a.mp3" open "music/a.mp3". An open failure
                    // clears the pending fetch and posts a runnable that shows a fallback dialog.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(new Audio270306_TrackInfoCallback(this, item));
                        trackInfoTask = assetTask;
                        try {
                            String name = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && !"".equals(folder)) {
                                name = folder + "/" + name;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(name) });
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio270306_AssetOpenFailedRunnable(this, item));
                            }
                        }
                    } else {
                        // Other items have their stream metadata fetched from the url; the
                        // callback receives the activity and the item.
                        StreamMetadataTask streamTask = new StreamMetadataTask(new Audio270306_TrackInfoCallback(this, item));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{ item.url });
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Audio270306_NoTrackInfoRunnable(this));
                }
            }
        }
    }

    /**
     * The playlist's index is set first, then the adapter confirms an item exists there. A null
     * adapter or item sends nothing to the service.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        boolean validTrack = true;
        PlaylistAdapter  adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item == null) {
            validTrack = false;
        }

        if (validTrack) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent startServiceIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                // The play intent carries the track index; autoplay is switched off on the service
                // before the intent is sent.
                startServiceIntent.putExtra("com.syrefen.burung.merpati.dara.extra.TRACK_INDEX", index);
                startService(startServiceIntent);

                // Cleared so that updateProgressUi sets the track title again.
                trackTitleView = null;

                // Unbound, the same intent is used to bind and serviceBindRequested is set so
                // onStart does not bind again. Bound, the controls refresh at once.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(startServiceIntent, playServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateProgressUi();
                }
            }
        }
    }

    /**
     * Checks the radio item matching the stored modes each time the menu opens; an unknown repeat
     * mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // ONE - SHUFFLE SUBMENU
        MenuItem shuffleSubmenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleSubmenuItem != null) {
            SubMenu submenu = shuffleSubmenuItem.getSubMenu();
            if (submenu != null) {

                // SHUFFLE SUBMENU
                ShuffleMode shuffleMode = getShuffleMode();
                int checkedItemId = R.id.shuffle_mode_off;
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    checkedItemId = R.id.shuffle_mode_off;
                } else {
                    checkedItemId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleModeItem = submenu.findItem(checkedItemId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        // TWO - REPEAT SUBMENU
        MenuItem repeatSubmenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatSubmenuItem != null) {
            SubMenu submenu = repeatSubmenuItem.getSubMenu();
            if (submenu != null) {

                // REPEAT SUBMENU
                RepeatMode repeatMode = getRepeatMode();
                int checkedItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        checkedItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedItemId = R.id.repeat_mode_off;
                }
                MenuItem repeatModeItem = submenu.findItem(checkedItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String description;

        boolean handled = true;

        // The item id is the row position set in onCreateTrackContextMenu; -1 marks an entry that
        // does not come from a row, so it goes to the base class.
        int index = item.getItemId();
        if (index == -1) {
            handled = super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                case PlaylistMenuGroup.RINGTONE_GROUP_ID:
                    if (ringtoneMenuEnabled) {
                        // Setting a sound needs the system-settings grant first, then the storage
                        // permission; requestWriteSettingsAndSet covers the first step and
                        // setRingtoneWithPermission the second.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(
                                    RequestCode.RINGTONE_REQUEST_CODE, index);
                        } else {
                            requestWriteSettingsAndSet(
                                    RequestCode.RINGTONE_REQUEST_CODE, index);
                        }
                    }
                    break;

                case PlaylistMenuGroup.NOTIFICATION_SOUND_GROUP_ID:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(
                                    RequestCode.NOTIFICATION_SOUND_REQUEST_CODE, index);
                        } else {
                            requestWriteSettingsAndSet(
                                    RequestCode.NOTIFICATION_SOUND_REQUEST_CODE, index);
                        }
                    }
                    break;

                case PlaylistMenuGroup.ALARM_SOUND_GROUP_ID:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(
                                    RequestCode.ALARM_SOUND_REQUEST_CODE, index);
                        } else {
                            requestWriteSettingsAndSet(
                                    RequestCode.ALARM_SOUND_REQUEST_CODE, index);
                        }
                    }
                    break;

                case PlaylistMenuGroup.SHARE_TRACK_GROUP_ID:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                description = describeItem(audioItem);
                                // A track with neither title nor url gives an empty description,
                                // so the share text falls back to the app name.
                                if (description.length() == 0) {
                                    String appName = AppNameUtils.getAppName(this, themeId);
                                    description = getString(R.string.listening_to, appName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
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

                case PlaylistMenuGroup.DOWNLOADABLE_GROUP_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Downloads from this group pass autoplay true, both to the bound
                            // cache service and in the start intent; the MUST_PLAY_TO_CACHE group
                            // below passes false.
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLive()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(
                                                audioItem.url,
                                                false,
                                                true);
                                    } else {
                                        Intent startServiceIntent = new Intent(
                                                "com.syrefen.burung.merpati.dara.AudioCache.action.DOWNLOAD",
                                                null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class);
                                        startServiceIntent.putExtra(
                                                "com.syrefen.burung.merpati.dara.extra.FROM_URI",
                                                audioItem.url);
                                        startServiceIntent.putExtra(
                                                "com.syrefen.burung.merpati.dara.extra.AUTOPLAY",
                                                true);
                                        startService(startServiceIntent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;

                case PlaylistMenuGroup.MUST_PLAY_TO_CACHE_GROUP_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLive()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(
                                                audioItem.url,
                                                false,
                                                false);
                                    } else {
                                        Intent startServiceIntent = new Intent(
                                                "com.syrefen.burung.merpati.dara.AudioCache.action.DOWNLOAD",
                                                null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class);
                                        startServiceIntent.putExtra(
                                                "com.syrefen.burung.merpati.dara.extra.FROM_URI",
                                                audioItem.url);
                                        startServiceIntent.putExtra(
                                                "com.syrefen.burung.merpati.dara.extra.AUTOPLAY",
                                                false);
                                        startService(startServiceIntent);
                                    }
                                }
                            }
                        }
                    }
                    break;

                case PlaylistMenuGroup.PLAYLIST_ITEM_GROUP_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLive();

                            // The pending item must be set before showDialog, because
                            // onPrepareDialog reads it to start the fetch.
                            pendingTrackInfoItem = audioItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                    break;

                case PlaylistMenuGroup.PLAYLIST_ITEM_ID:
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case PlaylistMenuGroup.PLAYLIST_ITEM_STATUS_ID:
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case PlaylistMenuGroup.PAUSE_MENU_ID:
                    boolean validIndex = false;
                    // Pause and stop act only when the service plays this playlist and the row is
                    // its current index; any other row is ignored.
                    if (audioService != null && (playlist != null)) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                validIndex = true;
                            }
                        }
                    }
                    if (validIndex) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case PlaylistMenuGroup.STOP_MENU_ID:
                    validIndex = false;
                    if (audioService != null && (playlist != null)) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                validIndex = true;
                            }
                        }
                    }
                    if (validIndex) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case PlaylistMenuGroup.RESTART_MENU_ID:
                    if (audioService != null && (playlist != null)) {
                        boolean updatePending = false;
                        // On the current row, restart seeks to 0 and clears the cached progress.
                        // On other rows only the cached progress is cleared, so the next play
                        // starts from the beginning.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            updatePending = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            updatePending = true;
                        }
                        if (updatePending) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case PlaylistMenuGroup.CANCEL_DOWNLOAD_MENU_ID:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.url);
                            }
                        }
                    }
                    break;

                case PlaylistMenuGroup.DELETE_MENU_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.url);
                            } else {
                                Intent startServiceIntent = new Intent(
                                        "com.syrefen.burung.merpati.dara.AudioCache.action.DELETE",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                startServiceIntent.putExtra(
                                        "com.syrefen.burung.merpati.dara.extra.FROM_URI",
                                        audioItem.url);
                                startService(startServiceIntent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }

        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.refresh:
                // Scroll and state are saved before expanding so refreshPlaylistView restores the
                // same scroll afterwards.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(
                        ShuffleMode.SHUFFLE,
                        null);
                // Shuffle choices report unhandled, so the base class also sees them through the
                // final super call.
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(
                        ShuffleMode.SEQUENTIAL,
                        null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat choices need a playlist; without one they fall through to the base class.
                if (playlist != null) {
                    setRepeatMode(
                            RepeatMode.OFF,
                            null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(
                            RepeatMode.ALL_TRACKS,
                            null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(
                            RepeatMode.ONE_TRACK,
                            null);
                } else {
                    handled = false;
                }
                break;

            case R.id.share:

                String description = "";

                // The service's now-playing text is preferred and the url is appended after the
                // listening_to text. Example: "Intro" on remote url u gives the formatted "Intro"
                // text, a space, then u. Without a service track, describeItem of the current row
                // is used; with nothing at all, the app name.
                if ((audioService != null) && audioService.hasTrack()) {

                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0)) {
                        String noTrackTitle = getString(R.string.no_track);
                        if (!trackTitle.equals(noTrackTitle)) {
                            description = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        boolean hasUri = audioItem.isRemote();

                        if (hasUri) {
                            if (description.length() > 0) {
                                description += " ";
                            }
                            description += audioItem.url;
                        }
                    }
                } else {
                    if (playlist != null) {
                        int position = playlist.getCurrentIndex();

                        if (position != -1) {
                             description = describeItem(playlist.getCurrentItem());
                        }
                    }
                }

                if (description.length() == 0) {
                    String appName = AppNameUtils.getAppName(this, themeId);
                    description = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);

                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // The request code is the RequestCode value stored by setRingtoneWithPermission and is
        // mapped here to the RingtoneManager type. A denial does nothing, and the pending values
        // are reset afterwards for every code.
        switch (requestCode) {
            case RequestCode.RINGTONE_REQUEST_CODE: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case RequestCode.NOTIFICATION_SOUND_REQUEST_CODE: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case RequestCode.ALARM_SOUND_REQUEST_CODE: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = INITIAL_RINGTONE_TYPE;
        pendingTrackPosition = INITIAL_TRACK_POSITION;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The return from the system write-settings screen. The decision rests on
        // canWriteSettings, not on resultCode; granted with a request pending continues to the
        // storage-permission step, otherwise the request is dropped.
        if (requestCode == RequestCode.WRITE_SETTINGS_REQUEST_CODE) {

            if (canWriteSettings()) {

                if ((pendingRingtoneType != INITIAL_RINGTONE_TYPE) &&
                        (pendingTrackPosition != INITIAL_TRACK_POSITION)) {

                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackPosition);
                }
            } else {
                pendingRingtoneType = INITIAL_RINGTONE_TYPE;
                pendingTrackPosition = INITIAL_TRACK_POSITION;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists: status EXPANDED expands again, SAVED reloads the file with the
        // one-day limit, and any other status leaves the playlist as it is.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio270306_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillisecs = 86400000;
                loadPlaylistFile(maxAgeMillisecs);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * ringtoneType here is a RequestCode value, not a RingtoneManager type: RINGTONE_REQUEST_CODE
     * leads to TYPE_RINGTONE. Without storage permission the same value becomes the permission
     * request code, and onRequestPermissionsResult finishes the job.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackPosition) {
        pendingRingtoneType = ringtoneType;
        pendingTrackPosition = trackPosition;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(Audio270306.this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            boolean showMessage = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
            if (showMessage) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRingtoneType is read when the button is tapped;
                                        // it still holds the value stored at the top of this
                                        // method.
                                        ActivityCompat.requestPermissions(Audio270306.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRingtoneType
                                        );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = INITIAL_RINGTONE_TYPE;
                                        pendingTrackPosition = INITIAL_TRACK_POSITION;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface  dialog) {
                                pendingRingtoneType = INITIAL_RINGTONE_TYPE;
                                pendingTrackPosition = INITIAL_TRACK_POSITION;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType
                );
            }
        } else {
            // Permission is already granted, so the sound is set at once and the pending values
            // are cleared.
            switch (ringtoneType) {
                case RequestCode.RINGTONE_REQUEST_CODE:
                    startSetRingtone(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RequestCode.NOTIFICATION_SOUND_REQUEST_CODE:
                    startSetRingtone(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RequestCode.ALARM_SOUND_REQUEST_CODE:
                    startSetRingtone(trackPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = INITIAL_RINGTONE_TYPE;
            pendingTrackPosition = INITIAL_TRACK_POSITION;
        }
    }

    /**
     * Stores the request and, after confirmation, opens the system write-settings screen for this
     * package. The result arrives in onActivityResult with WRITE_SETTINGS_REQUEST_CODE.
     */
    private void requestWriteSettingsAndSet(int ringtoneType, int trackPosition) {
        pendingRingtoneType = ringtoneType;
        pendingTrackPosition = trackPosition;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface  dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.syrefen.burung.merpati.dara"));
                                startActivityForResult(intent, RequestCode.WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = INITIAL_RINGTONE_TYPE;
                                pendingTrackPosition = INITIAL_TRACK_POSITION;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface  dialog) {
                        pendingRingtoneType = INITIAL_RINGTONE_TYPE;
                        pendingTrackPosition = INITIAL_TRACK_POSITION;
                    }
                });
    }

    /**
     * One listener handles both OK and Cancel and switches on which; back or outside taps go to
     * cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }


    /**
     * Callers pass only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name = "";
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
     * External storage must be mounted. Live items are refused, and the ringtone type is refused
     * on devices without a phone radio, though notification and alarm sounds are still allowed.
     * The service receives the item, the playlist folder and the type, and reports back through
     * SetRingtoneReceiver.
     */
    private void startSetRingtone(int trackPosition, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String message = getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackPosition)) {
                    item = playlist.getItem(trackPosition);
                }
                if (item != null) {
                    if (!item.type.isLive()) {
                        if (hasPhoneService() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.syrefen.burung.merpati.dara.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.syrefen.burung.merpati.dara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.syrefen.burung.merpati.dara.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String message = getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Starts as STREAM; onStart replaces it with the stored preference.
     */
    private PlayerType playerType = PlayerType.STREAM;
}
