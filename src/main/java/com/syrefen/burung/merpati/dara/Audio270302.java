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
 * Audio player activity that shows the track list and the music controls.
 */
public class Audio270302 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener,
        PlaylistAdapter.PlaylistContextMenuListener {

    /*
     * Constants
     */

    private static final String PLAYLIST_FILENAME = "Audio270302_playlist.json";
    /**
     * Set as playlistId on both playlists this class builds: the one handed to the manager for
     * expansion and the one built straight from the resource arrays.
     */
    private static final String PLAYLIST_STORAGE_NAME = "Audio270302/playlist_753552_672437_270302";
    /**
     * Queued with the cache service in cacheConnection as soon as that connection reports the
     * service.
     */
    private static final String CACHE_FILENAME = "Audio270302_cache.dat";

    // State constants
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Each of these Bundle keys is written in onSaveInstanceState and read back in onCreate, so a
     * key renamed on only one side silently loses that piece of state after rotation or process
     * restore.
     */
    private static final String STATE_LAST_BAD7HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    // Preference constants
    private static final String PREFS_FILE = "com.syrefen.burung.merpati.dara.AudioActivity";
    /**
     * The two mode keys live in PREFS_FILE and hold enum names parsed back with valueOf; the list
     * index, current track and player state keys go to getPreferences, the activity's own
     * preference file, not to PREFS_FILE.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";

    // Audio service intents
    private static final String ACTION_AUDIO_START = "com.syrefen.burung.merpati.dara.audio.action.START";
    /**
     * Extras attached to intents for the audio service; the track index tells the play action
     * which entry of the handed-over playlist to start.
     */
    private static final String EXTRA_TRACK_INDEX = "com.syrefen.burung.merpati.dara.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = "com.syrefen.burung.merpati.dara.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.syrefen.burung.merpati.dara.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.syrefen.burung.merpati.dara.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.syrefen.burung.merpati.dara.extra.ERROR_MESSAGE";
    /**
     * The actions AudioServiceReceiver is registered for in onStart; that registration also
     * requires senders to hold AudioService.BROADCAST_PERMISSION.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.syrefen.burung.merpati.dara.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.syrefen.burung.merpati.dara.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.syrefen.burung.merpati.dara.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.syrefen.burung.merpati.dara.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.syrefen.burung.merpati.dara.broadcast.ERROR";

    // Audio cache intents
    private static final String ACTION_CACHE_DOWNLOAD = "com.syrefen.burung.merpati.dara.AudioCache.action.DOWNLOAD";
    /**
     * Sent to AudioCacheService by intent only when no connected cache service is at hand;
     * FROM_URI carries the item's url and AUTOPLAY separates download-and-play from a plain
     * download.
     */
    private static final String ACTION_CACHE_DELETE = "com.syrefen.burung.merpati.dara.AudioCache.action.DELETE";
    private static final String EXTRA_FROM_URI = "com.syrefen.burung.merpati.dara.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.syrefen.burung.merpati.dara.extra.AUTOPLAY";

    // Playlist manager intents
    private static final String PLAYLIST_ACTION_LOAD =
            "com.syrefen.burung.merpati.dara.Audio270302.PlaylistManager.action.LOAD";
    /**
     * LOAD reads the saved playlist file subject to a maximum age, EXPAND rebuilds the list from
     * the resource arrays, and SAVE writes the current list; the Playlist object itself travels
     * through Audio270302_PlaylistManager.setCurrentPlaylist and getCurrentPlaylist, while the
     * intent carries only file name, ages and resource ids.
     */
    private static final String PLAYLIST_ACTION_EXPAND =
            "com.syrefen.burung.merpati.dara.Audio270302.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_ACTION_SAVE =
            "com.syrefen.burung.merpati.dara.Audio270302.PlaylistManager.action.SAVE";
    private static final String PLAYLIST_EXTRA_FILENAME = "com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_EXTRA_MAX_AGE_MILLISECS =
            "com.syrefen.burung.merpati.dara.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_EXTRA_FILES_RES_ID =
            "com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_EXTRA_TITLES_RES_ID =
            "com.syrefen.burung.merpati.dara.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID =
            "com.syrefen.burung.merpati.dara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_EXTRA_TRACK_TYPES_RES_ID =
            "com.syrefen.burung.merpati.dara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING =
            "com.syrefen.burung.merpati.dara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_EXTRA_STATUS = "com.syrefen.burung.merpati.dara.PlaylistManager.extra.STATUS";
    /**
     * Results of the manager's work, all handled in PlaylistManagerReceiver: LOADED and EXPANDED
     * swap in the new list, NOT_LOADED triggers an expansion, and ERROR carries a PlaylistStatus
     * name in PLAYLIST_EXTRA_STATUS.
     */
    private static final String PLAYLIST_BROADCAST_LOADED =
            "com.syrefen.burung.merpati.dara.Audio270302.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_BROADCAST_NOT_LOADED =
            "com.syrefen.burung.merpati.dara.Audio270302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_BROADCAST_SAVED =
            "com.syrefen.burung.merpati.dara.Audio270302.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_BROADCAST_EXPANDED =
            "com.syrefen.burung.merpati.dara.Audio270302.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_BROADCAST_ERROR =
            "com.syrefen.burung.merpati.dara.Audio270302.PlaylistManager.broadcast.ERROR";

    // Ringtone service intents
    private static final String RINGTONE_EXTRA_AUDIO_ITEM = "com.syrefen.burung.merpati.dara.SetRingtoneService.AUDIO_ITEM";
    /**
     * Extras for SetRingtoneService: the Parcelable item, the playlist's folder and one of the
     * RingtoneManager type constants.
     */
    private static final String RINGTONE_EXTRA_AUDIO_FOLDER =
            "com.syrefen.burung.merpati.dara.SetRingtoneService.AUDIO_FOLDER";
    private static final String RINGTONE_EXTRA_RINGTONE_TYPE =
            "com.syrefen.burung.merpati.dara.SetRingtoneService.RINGTONE_TYPE";
    private static final String RINGTONE_BROADCAST_SET = "com.syrefen.burung.merpati.dara.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_BROADCAST_ERROR = "com.syrefen.burung.merpati.dara.SetRingtoneService.ERROR";

    // Dialog IDs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids for showDialog: the first shows the collected details, the second is the
     * spinner shown while a background task fetches them.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;

    // Context menu groups
    private static final int GROUP_RINGTONE = 1;
    /**
     * The group id carries the action and the item id carries the track index.
     * onCreateTrackContextMenu adds only the ringtone, notification, alarm, share and track info
     * groups; onContextItemSelected handles all of these groups.
     */
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_RESUME = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESTART = 18;
    private static final int GROUP_DELETE_CACHED = 19;

    // Permission request codes
    private static final int REQUEST_CODE_RINGTONE_STORAGE = 1;
    /**
     * The three storage codes are both requestPermissions codes and values of pendingRequestCode,
     * mapping to ringtone, notification and alarm; 50 is the startActivityForResult code for the
     * write-settings screen, kept apart so onActivityResult can recognise it.
     */
    private static final int REQUEST_CODE_NOTIFICATION_STORAGE = 2;
    private static final int REQUEST_CODE_ALARM_STORAGE = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    private static boolean enabledFlag = true;

    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /*
     * Fields
     */

    private int swatchColor;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved in the Bundle and compared with the no_track string.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy; it stays set after
     * onServiceDisconnected, so serviceBound, not this field, tells whether the connection is
     * live.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // Track info
    private View trackInfoView;
    /**
     * The track info fields are filled by showTrackInfo, read by onPrepareDialog to fill the info
     * dialog, and saved and restored through the Bundle so an open dialog survives rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched; non-null means the spinner dialog has work
     * pending, and it is saved as a Parcelable so a restore can restart the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch, kept so cancelling the spinner or destroying the activity can cancel it
     * with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live item whose url equals this value skips the network fetch in onPrepareDialog and shows
     * empty metadata straight away; volatile so writes from another thread are seen by the main
     * thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays must be expanded by the playlist manager; it decides between
     * loading and building in onCreate, whether onStop saves, and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * True only after a fresh create; whichever of onServiceConnected or updateListAdapter first
     * sees both a playlist and a service may start track 0, and then clears it so auto start
     * happens at most once.
     */
    private boolean refreshPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu runs, and null when the refresh item was removed from the
     * menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh progress that arrived before the menu existed;
     * onCreateOptionsMenu acts on it, and it is saved across rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; set whenever the playlist turns out to
     * be expandable.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheHandle cacheHelper;

    // Music control toolbar and player UI
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet resolved; onCreate fills it from the theme, and it is passed to
     * AppNameUtils.getAppName for the share fallback text.
     */
    int defaultColor = -1;
    /**
     * -1 in both means no ringtone request is in flight; they carry the request code and track
     * index across the rationale dialog, the write-settings screen and the permission prompt, and
     * every exit path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int activeColor = 0xDFFFFFFF; // colored normally
    private int inactiveColor = 0xDFFFFFFF; // colored when not active
    /**
     * bindRequested is set before bindService returns, so a second onStart before the connection
     * arrives does not bind twice; onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Read and flipped on each blink tick: true makes the next tick show the time view, false
     * makes it hide it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the thread that builds the activity, the main thread, so runnables posted
     * through it can touch views.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /*
     * Interface with the audio service
     */

    private ServiceConnection audioConnection = new ServiceConnection() {
        // Called when the bind to AudioService completes. It stores the service, refreshes the
        // seek bar and blinking, then reconciles playlists: adopts the service's copy when it
        // already runs this list, otherwise hands ours over if the service has none, and finally
        // may start track 0 for a fresh launch before refreshing the mode icons.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cast assumes the service's onBind returns a ServiceBinder whose serviceReference
            // yields the AudioService instance.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Needs audioService, so it comes after the assignment; it enables the bar only when
            // the service runs this activity's list.
            setupSeekBar();

            // If the player is paused, blink the current time
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            // Without a local playlist nothing is handed over or started here; the list arriving
            // later through PlaylistManagerReceiver does that work instead.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // This branch runs only when the service's list is non-empty. If that list is not
                // isSamePlaylist ours, nothing is handed over and the service keeps playing its own
                // list. The else hands ours over only when the service has no list or an empty
                // one.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The service already runs this playlist, so use its copy
                        playlist = servicePlaylist;
                        // Every hand-over in this class pairs setting or adopting a playlist with
                        // startIndex = 0 and setAutoPlay(false). Keep them together when
                        // adding a new hand-over.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Update the playlist adapter to contain the new playlist.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The audio service does not have a playlist, so just set it
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // See if we were waiting until the service got here
                if (refreshPending) {
                    // && binds tighter than ||, so track 0 starts when the player is stopped, or
                    // when it is paused on a list that isSamePlaylist does not match ours; a
                    // playing player, or one paused on this list, is left alone. The check uses
                    // whatever the service holds after the hand-over above.
                    if (audioService.isStopped() || audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrackAt(0);
                    }
                    // Cleared whether or not playback started, so a later connection or list
                    // update never auto-starts again.
                    refreshPending = false;
                }
            }

            // Update the shuffle and repeat button icons
            updateModeIcons();
        }

        // Only the flag changes; audioService keeps its old reference and bindRequested is
        // untouched, so onStop still calls unbindService.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.queueFile(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    // Toggles the current time on and off while blinking
    private BlinkController blinker = new BlinkController(new Runnable() {
        // Each tick shows the time view when blinkVisible is true and hides it otherwise, then
        // flips the flag; starting from false, the first tick hides the time.
        @Override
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

    /**
     * Reposts itself every second only while the service reports playing, so the chain ends on its
     * own once playback pauses or stops; a position of -1 means the player has none and shows
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Update the progress bar from the player position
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

                    // Repeat while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * False without a cache service or with a null or empty url; otherwise true only when the path
     * the cache service derives for the url exists on disk.
     */
    private boolean cacheFileExists(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * The seek bar is looked up again when missing because onStop sets the field to null.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Forces the time view visible after stopping, so it is not left hidden halfway through a
     * blink.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Both modes come from preferences first, so the icons follow the saved choice even before a
     * playlist exists.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getPlaylistMode());
        updateRepeatIcon(getRepeatMode());
    }

    // Hands the new playlist to the audio service, keeping the track it is playing current
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign the field before calling, so playlist here is the same object as
        // newPlaylist. When the service holds a different list that isSamePlaylist still matches,
        // the current index is moved onto the new list; when it holds an unrelated list, nothing
        // is handed over at all.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the old list's current index is 3 and that entry is the item the
                    // player has, so 3 is kept. If the old index were -1, and the playing item sat
                    // at position 5 of the new list, lookup by item and then by url gives 5.
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Find what is currently playing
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
                    // Make it the current track
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied onto the new list whenever the service had a list,
                // even when the index was left untouched.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no list, or after the index was carried over;
            // startIndex is reset as in every other hand-over.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Builds the "listening to" text. For example, title "Song", album "A", artist "B" and no
     * year give "Song (A, B)". A remote item then appends a space and its URL. An item with no
     * title falls back to its URL, or to "".
     */
    private String buildNowPlayingText(AudioItem item) {
        // Get basic title
        String title;
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                // The year is appended last, after album and artist; e.g. title "Song", no album,
                // artist "B", year "1999" gives "Song (B, 1999)".
                String genre = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                if (hasAlbum || hasArtist || hasGenre) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasGenre) {
                            title += ", " + genre;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasGenre) {
                            title += ", " + genre;
                        }
                    } else if (hasGenre) {
                        title += genre;
                    }
                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    title = item.url;
                } else {
                    title = "";
                }
            }
        } else {
            title = "";
        }

        // An empty result stays empty instead of being formatted, which lets both share paths
        // detect it and fall back to the app name.
        return title.length() == 0 ? "" : getString(R.string.listening_to, title);
    }

    /**
     * Stores the request first because the rationale dialog callbacks and
     * onRequestPermissionsResult run later and read the fields. With the permission granted it
     * acts at once; otherwise it either explains then asks, or asks directly, and
     * onRequestPermissionsResult finishes the job using pendingTrackIndex.
     */
    private void checkStoragePermissionAndSet(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission if the user agrees
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the field rather than the parameter because the
                                        // listener runs after this method has returned; the values
                                        // are the same unless another request replaced them.
                                        ActivityCompat.requestPermissions(Audio270302.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    // default falls through into BUTTON_NEGATIVE, so any button
                                    // other than OK drops the pending request.
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                // Show "grant permission" dialog
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // We have permissions already
            switch (requestCode) {
                case REQUEST_CODE_RINGTONE_STORAGE:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_CODE_NOTIFICATION_STORAGE:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_CODE_ALARM_STORAGE:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // Cleared after acting, including for an unknown request code, so a later permission
            // result cannot reuse these values.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asynchronous; the outcome arrives at PlaylistManagerReceiver, where LOADED adopts the list
     * and NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent(PLAYLIST_ACTION_LOAD, null, this, Audio270302_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);

        // Define how fresh the file has to be (0 means always fetch it)
        intent.putExtra(PLAYLIST_EXTRA_MAX_AGE_MILLISECS, maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Package-private so the fetch callbacks can deliver results. The pending state is cleared at
     * once so onSaveInstanceState stops saving the item, and the dialog work is posted to handler
     * so it runs on the main thread whichever thread calls.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Clean up the pending item
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            // Removing the spinner before showing the info dialog keeps the two dialogs from
            // stacking.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Get rid of the wait
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    // TrackMetadata.empty() is compared by identity, so only that exact object, or
                    // null, takes the plain branch.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // Example: item title "Radio" and song title "Tune" give "Radio", a
                            // blank line, then "Tune"; an empty song title leaves just "Radio".
                            trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Stream status and listener statistics
                        trackInfoShoutcast = new StringBuilder()
                                .append(metadata.status != 0 ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline)).append(separator)
                                .append(getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(metadata.currentListeners),
                                        Integer.valueOf(metadata.uniqueListeners))).append(separator)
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

                    // Always blanked here, so the artist, album and year sections are hidden when
                    // the dialog is prepared.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Reset the scroller
                    trackInfoScrollY = 0;

                    // Show the dialog - will call onPrepareDialog()
                    showingTrackInfo = true;
                    // Setting showingTrackInfo first matters: onPrepareDialog fills the views only
                    // while it is true.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other value reset the drawable and use the inactive tint; SHUFFLE keeps
     * the current drawable and switches to the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (mode) {
                default:
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the local list and the service's list, then the icon, the saved preference and an
     * optional toast. Choosing SEQUENTIAL only changes the mode field and leaves the existing
     * order as it is.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        } else {
            audioPlaylist = null;
        }
        // The service's list is changed in place; the null checks cover the service not being
        // connected yet.
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            // Skips a second shuffle when hasSameOrder reports the service list already matches
            // the freshly shuffled local order, so both stay aligned.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !audioPlaylist.hasSameOrder(playlist))) {
                audioPlaylist.shuffle();
            }
        }

        // This changes the "shuffle" icon
        updateShuffleIcon(mode);

        // Save so if the user closes the activity, everything gets preserved
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name and parsed with valueOf in getPlaylistMode, so renaming
                // a ShuffleMode constant makes a previously saved value throw
                // IllegalArgumentException.
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF and unknown values use the plain repeat drawable with the inactive tint; ONE_TRACK
     * switches to the repeat-one drawable, and ALL_TRACKS keeps the plain drawable but with the
     * active tint, so the tint is what tells ALL_TRACKS from OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A null or empty toastMessage applies the mode silently, which the options menu path relies
     * on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // Update the player (makes the change instantly active if it's running)
        if (audioService != null) {
            // The service is told first so a running player uses the new mode at once; the local
            // list is updated too so a later hand-over carries it.
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // This changes the "repeat" icon (all, current, none)
        updateRepeatIcon(mode);

        // Save so if the user closes the activity, everything gets preserved
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The same listener serves both buttons, so it must switch on the button id; back or an
     * outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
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
     * Exactly one of play and pause ends up visible; pause shows only while playing this
     * activity's list, so a player busy with another list still offers play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The player might be running a different playlist, so only show "pause" if this
        // is the list we are running.
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null url other than lastBadHtml; a null url gives false, so a live item
     * without a url goes straight to empty metadata.
     */
    private boolean isNewHtml(String currentHtml) {
        return currentHtml != null && !currentHtml.equals(lastBadHtml);
    }

    /**
     * Used on API 23 and above when the app cannot write system settings. OK opens the system
     * write-settings screen for this app; the result comes back to onActivityResult, which
     * continues with the storage check using the pending values.
     */
    private void checkWriteSettingsAndSet(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package in this uri must match the application id, or the
                                // settings screen opens for another app or none.
                                intent.setData(Uri.parse("package:com.syrefen.burung.merpati.dara"));
                                Audio270302.this.startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Reuses one Toast, so a quick series of messages replaces the text shown instead of queueing
     * separate toasts.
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
     * -1 means take the text color of the toolbar theme; if that theme attribute is missing,
     * activeColor keeps its previous value. The inactive color is derived from the active one
     * through the same theme, or equals it without a theme.
     */
    private void applyToolbarColors(int color) {
        // If no color specified, take it from the toolbar theme
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            activeColor = color;
        }

        // Compute inactive color
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        // Tint the player controls
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat always get the inactive tint here; updateShuffleIcon and
        // updateRepeatIcon apply the mode-specific tint the next time they run.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /*
     * Handler to set the alarm sound, ringtone, or notification sound
     */

    private void setAsRingtoneOrSound(int index, int ringtoneType) {
        // Checks run in order, each failure ending in a long toast: external storage mounted, a
        // playlist present, a valid index with an item, not a live stream, and telephony when a
        // ringtone is wanted. Only then is SetRingtoneService started.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    // A live stream has no file, so it cannot become a ringtone, notification or
                    // alarm sound.
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // A device without a phone can't use a ringtone
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                    } else {
                        // Start service and indicate what needs to be set
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The folder goes along with the item so the service can resolve the
                        // item's file relative to it.
                        intent.putExtra(RINGTONE_EXTRA_AUDIO_ITEM, audioItem);
                        intent.putExtra(RINGTONE_EXTRA_AUDIO_FOLDER, playlist.folder);
                        intent.putExtra(RINGTONE_EXTRA_RINGTONE_TYPE, ringtoneType);
                        startService(intent);
                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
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
     * Moves the local cursor, then plays the adapter's item at that index through the service.
     * Needs recyclerView from onCreate; without a connected service nothing plays.
     */
    private void playTrackAt(int nextTrack) {
        if (playlist != null) {
            // Set before the hand-over so the service receives the list already pointing at the
            // chosen track.
            playlist.setCurrentIndex(nextTrack);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, not the playlist, so an index the adapter cannot
        // resolve gives null and nothing is started.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(nextTrack) : null;

        if (audioItem != null && audioService != null) {
            // Give the audio service our playlist and reset its index
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, nextTrack);
            startService(intent);

            // Dropping the cached view makes setupSeekBar fetch the now-playing text again, since
            // it sets the title only when this field is null.
            trackTitleView = null;

            // Bind if we are not connected yet
            if (!serviceBound) {
                // The play intent doubles as the bind intent; setupSeekBar then runs from
                // onServiceConnected instead of here.
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                setupSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts; any other type throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        String s;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                s = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                s = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                s = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return s;
    }

    /**
     * statusText is recorded before the view lookup so the text is saved and compared even when
     * the title view is not available.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts a resource-based expansion in the playlist manager and shows the refresh progress;
     * the EXPANDED or ERROR broadcast later stops it.
     */
    void expandPlaylist() {
        Intent intent = new Intent(PLAYLIST_ACTION_EXPAND, null, getApplicationContext(),
                Audio270302_PlaylistManager.class);

        // The builder seeds the manager's current playlist with id, saved modes and this class
        // name before the service runs, since the service reads that static slot rather than the
        // intent.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = PLAYLIST_STORAGE_NAME;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio270302_PlaylistManager.setCurrentPlaylist(builder.build());

        // Use resource IDs to expand
        intent.putExtra(PLAYLIST_EXTRA_FILES_RES_ID, R.array.Audio270302_track_files);
        // The four arrays give files, titles, descriptions and track types per entry; the manager
        // is asked to save the result under the same file name that loadPlaylist reads.
        intent.putExtra(PLAYLIST_EXTRA_TITLES_RES_ID, R.array.Audio270302_track_titles);
        intent.putExtra(PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio270302_track_descriptions);
        intent.putExtra(PLAYLIST_EXTRA_TRACK_TYPES_RES_ID, R.array.Audio270302_track_types);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);

        // Start the progress indicator
        startRefreshAnimation();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the
     * position saveListPosition stored, and finally may start track 0 for a fresh launch.
     */
    void updateListAdapter() {
        if (recyclerView != null) {
            // If we don't already have one, create it.  If we do, just replace the playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this, this, playlist, R.layout.audio_list_row_audio270302));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the last scroll position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Reads the same listIndex that saveListPosition writes, so pressing refresh keeps
                // the list near where the user was.
                int ndx = prefs.getInt(PREF_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(ndx);
                }
            }

            // See if we were waiting for the playlist before starting playback
            if (refreshPending && playlist != null && audioService != null) {
                // Same rule as in onServiceConnected: stopped, or paused on a different list,
                // starts track 0; the flag is cleared either way.
                boolean currentListChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && currentListChanged) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Enum.valueOf never returns null, so the fallback chain runs only when prefs is null; a saved
     * name that no longer matches a RepeatMode constant throws IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;

        // First, see if we have anything saved
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same lookup as getRepeatMode: the saved name wins, with SEQUENTIAL as the default when
     * nothing is saved.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;

        // First, see if we have anything saved
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Called from onPause and before a refresh. It stores the first fully visible row, plus the
     * playlist's player state and current index when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Save position of the first fully visible item
            int ndx = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 comes back when no row is fully visible, for example with an empty list or a row
            // taller than the view; 0 is stored instead.
            if (ndx == -1) {
                ndx = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, ndx);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False when either side is missing; isSamePlaylist decides, and this check gates the
     * receiver, the seek bar and the prev/next buttons.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime grant for system settings, so writing is treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on
        // devices without a phone, means none.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /*
     * Action bar refresh icon control
     */

    private void startRefreshAnimation() {
        // Expanding the refresh action view shows the progress; before the menu exists the request
        // is recorded and onCreateOptionsMenu starts it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the pending flag too, so a menu rebuilt later does not start the progress again.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void setupSeekBar() {
        // Looked up afresh every time because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Enabled only while the service runs this activity's list; otherwise the bar is
            // disabled and keeps its last values.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The bar's range is the track duration, so progress values are the same units
                    // as getPosition and seekTo.
                    seekBar.setMax(audioService.getDuration());

                    // Make sure the track name is showing
                    if (trackTitleView == null) {
                        // Only when trackTitleView is null, which playTrackAt and onStop arrange
                        // so a new track's title is fetched once.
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
                    // -1 means the player has no duration yet; 0:00 is shown in that case.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Start the progress bar update timer if we are playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call, so only one is ever attached.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only react to changes made by the user
                        if (fromUser && audioService != null) {
                            // Seeking is sent only while this list is playing; the time text still
                            // follows the user's drag.
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                // The buttons follow the player's current state each time the bar is set up.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Always sets the static playlist before starting the SAVE intent, because the manager takes
     * the list from that slot, not from the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent(PLAYLIST_ACTION_SAVE, null, this, Audio270302_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        Audio270302_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /*
     * Playlist adapter callbacks
     */

    @Override
    public final void onTrackClick(int index) {
        // Negative indexes, such as RecyclerView's -1 for no position, are ignored.
        if (index >= 0) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The item id of each entry is the track index, which onContextItemSelected reads back.
     * Ringtone is offered only with telephony; without an item only the generic header is set and
     * no track info entry is added.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The overrides in this block return fixed values or resources to AndromoActivity for titles,
     * analytics and navigation.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio270302_activity_title);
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
     * The parent classes come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings screen's result is handled here: if writing is now allowed and a
     * request is pending, it continues to the storage check; otherwise the pending request is
     * dropped. super always receives the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            // See if we got the write settings permission
            if (canWriteSettings()) {
                // Both values must be set; a request cleared in the meantime is not resumed.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the music control buttons wired up in onCreate.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    // Without a connected service the press does nothing; with one, this list is
                    // handed over and its current index played, or index 0 when there is no
                    // playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // When the service runs this list it moves the player; otherwise only the local
                // cursor moves and the rows are redrawn to show it, without starting playback.
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getPrevAction(), null, this,
                                audioService.getClass()));

                    } else if (playlist != null) {
                        // Move to the previous item without touching the player
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // Mirrors prev: the player advances when it runs this list, otherwise only the
                // local cursor moves, with a MANUAL advance reason.
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));

                    } else if (playlist != null) {
                        // Move to the next item without touching the player
                        playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    // The toggle reads the saved mode, not the icon, so it flips whatever was last
                    // persisted.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Advance to the next repeat mode
                    Playlist.RepeatMode ndx = getRepeatMode();
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                    // step.
                    switch (ndx) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The menu item id is the track index and the group id is the action, as set up in
        // onCreateTrackContextMenu.
        int index = menuItem.getItemId();
        boolean result;
        // -1 is not a track index, so such items go to super.
        if (index != -1) {
            switch (menuItem.getGroupId()) {
                case GROUP_RINGTONE:
                    // The chain for ringtone, notification and alarm: on API 23+ without
                    // write-settings permission the settings screen comes first, then the storage
                    // permission, then setAsRingtoneOrSound; each stage resumes from
                    // pendingRequestCode and pendingTrackIndex.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(REQUEST_CODE_RINGTONE_STORAGE, index);
                        } else {
                            checkWriteSettingsAndSet(REQUEST_CODE_RINGTONE_STORAGE, index);
                        }
                    }
                    break;

                case GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(REQUEST_CODE_NOTIFICATION_STORAGE, index);
                        } else {
                            checkWriteSettingsAndSet(REQUEST_CODE_NOTIFICATION_STORAGE, index);
                        }
                    }
                    break;

                case GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(REQUEST_CODE_ALARM_STORAGE, index);
                        } else {
                            checkWriteSettingsAndSet(REQUEST_CODE_ALARM_STORAGE, index);
                        }
                    }
                    break;

                // Shares the built listening-to text for the chosen track via a plain-text
                // ACTION_SEND.
                case GROUP_SHARE:
                    if (shareEnabled) {
                        Intent shareIntent;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                String shareText = buildNowPlayingText(item);
                                // An item with no title and no url gives empty text, so the app
                                // name is used in its place.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppNameUtils.getAppName(this, defaultColor));
                                }

                                // Share what we're listening to
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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

                // Only records the item and shows the spinner; onPrepareDialog for the spinner
                // picks the fetch task and starts it.
                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            item.type.isLive();
                            pendingTrackInfoItem = item;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;

                // Uses the connected cache service directly when present, otherwise starts
                // AudioCacheService with an intent; either way with autoplay on, and only for
                // downloadable items that are not live.
                case GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(item.url, false, true);
                            } else {
                                // Use the intent to asynchronously start the service
                                Intent intent = new Intent(ACTION_CACHE_DOWNLOAD,
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, item.url);
                                intent.putExtra(EXTRA_AUTOPLAY, true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Same as download-and-play but with autoplay off; the break leaves the switch at
                // once after the direct call, skipping the intent.
                case GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(item.url, false, false);
                                // Leaves the switch here, so result is still set to true after it.
                                break;
                            }
                            // Use the intent to asynchronously start the service
                            Intent intent = new Intent(ACTION_CACHE_DOWNLOAD,
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, item.url);
                            intent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(intent);
                        }
                    }
                    break;

                // Needs the connected cache service; there is no intent path for cancelling.
                case GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            cacheService.cancelDownload(item.url);
                        }
                    }
                    break;

                // Play and resume both restart through playTrackAt, which hands the list over and
                // plays that index.
                case GROUP_PLAY:
                case GROUP_RESUME:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the service runs this list and the chosen row is
                // its current track.
                case GROUP_PAUSE:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case GROUP_STOP:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // For the current track of this list the player seeks to 0 and the cached position
                // is reset; for any other track only the cached position is reset, which needs the
                // cache service. Rows are redrawn only when something changed.
                case GROUP_RESTART:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            // Reset the cached position as well
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case GROUP_DELETE_CACHED:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(item.url);
                                break;
                            }
                            // Use the intent to asynchronously start the service
                            Intent intent = new Intent(ACTION_CACHE_DELETE,
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, item.url);
                            startService(intent);
                        }
                    }
                    break;

                // Unknown groups return super's answer directly instead of the true set below.
                default:
                    return super.onContextItemSelected(menuItem);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(menuItem);
        }
        return result;
    }

    /**
     * Sets up the controls, the list and restored state, then picks the playlist source: a load or
     * expansion through the manager, or an immediate build from resources. Binding and receivers
     * come later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set screen title
        setToolbarTitle(R.string.Audio270302_activity_title);

        // The music controls are inflated into their stub and hidden when inflation yields no
        // view.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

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
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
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

        // Set up list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView the adapter's changes do not alter its own size, so it need not
        // relayout itself for them.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Keeps a value already resolved, and resolves it from the theme only while it is still
        // -1.
        if (defaultColor == -1) {
            defaultColor = AppNameUtils.getThemeColor(this);
        }

        // Restore state
        boolean restoredTrackInfo;
        // A non-null Bundle means rotation or a restore, so the track info and refresh state are
        // read back from the keys onSaveInstanceState wrote.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            // True when a fetch was in progress or the info dialog was open before the restart.
            restoredTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            // Restore the status text
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // The restored title is shown at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Status of refresh button
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        } else {
            restoredTrackInfo = false;
        }

        // Start playing once everything is ready, but only on a fresh start
        refreshPending = savedInstanceState == null;

        // When the manager is already loading, for example after a rotation, no new load is
        // started and the list arrives through PlaylistManagerReceiver once it is registered in
        // onStart.
        if (!Audio270302_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio270302_track_types,
                    R.array.Audio270302_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Force a fresh load while track info is involved
                long age = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || restoredTrackInfo) {
                    age = 0;
                }

                loadPlaylist(age);
            } else {
                // Build the playlist using the static data in the resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Built synchronously from the resource arrays with the same id and saved modes,
                // so no manager round trip is needed.
                builder.playlistId = PLAYLIST_STORAGE_NAME;
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Audio270302_track_files,
                        R.array.Audio270302_track_titles,
                        R.array.Audio270302_track_descriptions,
                        R.array.Audio270302_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();

                updateListAdapter();
            }
        } else {
            // On a restore these flags were already read from the Bundle; only a fresh start
            // recomputes them.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio270302_track_types, R.array.Audio270302_track_files);
            }
            // The refresh progress is restarted if the manager is still expanding when the
            // activity is recreated.
            if (Audio270302_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setup(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember current orientation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes the controls use theme colors until onToolbarSwatchReady supplies a swatch
        // color.
        applyToolbarColors(-1);
    }

    /**
     * Builds each managed dialog once; onPrepareDialog fills it on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // An indeterminate spinner; cancelling it with back cancels the running fetch.
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                // Configure as a spinning circle
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        // Cancel the active task
                        if (trackInfoTask != null) {
                            // Cancelling with interruption, and clearing the pending item, stops
                            // onSaveInstanceState from saving it and a restore from restarting the
                            // fetch.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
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
     * Share is always shown as an action with its own icon when enabled; refresh exists only when
     * needRefreshAction is set, and a progress request recorded earlier is started now that the
     * item is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
        // The menu item is kept so startRefreshAnimation and stopRefreshAnimation can expand and
        // collapse it later.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any fetch and drops the pending item and the service reference, so later code that
     * runs for this instance finds no service.
     */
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

    /**
     * Handles the options menu; repeat items need a playlist and otherwise fall through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The list position is saved first because updateListAdapter scrolls back to it when
            // the expanded list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            // Builds the share text from the player when it has a track, otherwise from the local
            // current item, and falls back to the app name.
            case R.id.share:
                String shareText = "";

                // Get current playing item from the player
                if (audioService != null && audioService.hasTrack()) {
                    // The no_track placeholder is not shared; e.g. now-playing "Song" on a remote
                    // item with url U gives the listening-to text for "Song" followed by a space
                    // and U.
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    // For a remote item the url is appended, even when the title part is empty.
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Fall back to the app name
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppNameUtils.getAppName(this, defaultColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Stop is forwarded to the service whenever one is connected, whichever list it is
            // playing.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // Unhandled items, and those left with handled false, also go to super.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Runs after super, while the layout manager still holds the current scroll state.
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * For the info dialog, fills each of five sections or hides its heading, divider and text when
     * empty. For the spinner, starts the fetch suited to the pending item, or posts a closing
     * runnable when nothing is pending.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Filling happens only while showingTrackInfo is true, so a dialog restored
                // without that flag keeps its previous contents.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // If there's artist info, show it
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section follows the same rule: a null or empty value hides the heading,
                    // the divider line and the text together.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // If there's album info, show it
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    // Album uses the same show-or-hide rule as artist.
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // If there's year info, show it
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    // Year uses the same show-or-hide rule.
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // If there's SHOUTcast info, show it
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    // The stream status text built in showTrackInfo shows here; it is empty for
                    // non-stream items.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // If there's description info, show it
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    // Description uses the same rule, and only this section restores the scroll
                    // position.
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // Posted so the scroll happens after the dialog has laid out its
                            // content; trackInfoScrollY is 0 for a new item and the saved value
                            // after rotation.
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
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // The spinner is prepared on each showDialog call, so every show starts a new fetch
            // for the pending item.
            case DIALOG_GET_TRACK_INFO:
                if (pendingTrackInfoItem != null) {
                    final AudioItem item = pendingTrackInfoItem;
                    // Live items get stream metadata from their url; others read tags from a
                    // bundled asset or from the stream.
                    if (item.type.isLive()) {
                        // Only fetch the stream info if this URL has not failed before
                        if (isNewHtml(item.url)) {
                            pendingTrackInfoItem = item;
                            // The task and its listener receive the item, so results can be
                            // matched to it; the task is stored so cancel can reach it.
                            MetadataFetchTask task = new MetadataFetchTask(new Audio270302_StatusPageListener(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{item.url});

                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        // Assets are opened from the APK, prefixed by the playlist's folder when
                        // it has one.
                        if (item.isAsset()) {
                            // Read the info from the bundled asset file
                            AssetInfoTask task = new AssetInfoTask(new Audio270302_TrackInfoCallback(this, item));
                            trackInfoTask = task;
                            try {
                                String fileName = item.url;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "audio" and url "a.mp3" open "audio/a.mp3"; a
                                // null or empty folder uses the url as it stands.
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                // openFd throws an IOException when the asset cannot be opened,
                                // which lands in the catch below.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});

                            } catch (IOException e) {
                                e.printStackTrace();

                                // Clean up the pending item
                                trackInfoTask = null;
                                // Cleared so onSaveInstanceState does not save an item whose fetch
                                // never started.
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Audio270302_AssetOpenFailedRunnable(this, item));
                                }
                            }

                        } else {
                            // Anything neither live nor an asset is read as a stream by url.
                            StreamMetadataTask task = new StreamMetadataTask(new Audio270302_TrackInfoCallback(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                } else if (handler != null) {
                    // With nothing pending, for example when the spinner is re-shown after its
                    // task already finished, it is closed with a toast.
                    handler.post(new Audio270302_NoTrackInfoRunnable(this));
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Make sure menu items reflect the current modes
        MenuItem settingsItem = menu.findItem(R.id.shuffle_mode);
        if (settingsItem != null) {
            SubMenu submenu = settingsItem.getSubMenu();
            if (submenu != null) {
                MenuItem theItem = submenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (theItem != null) {
                    theItem.setChecked(true);
                }
            }
        }
        settingsItem = menu.findItem(R.id.repeat_mode);
        if (settingsItem != null) {
            SubMenu submenu = settingsItem.getSubMenu();
            if (submenu != null) {
                // Any mode not listed checks the off entry, like OFF.
                Playlist.RepeatMode ndx = getRepeatMode();
                int resId;
                switch (ndx) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem theItem = submenu.findItem(resId);
                if (theItem != null) {
                    theItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Acts on the index stored when the request was made; an empty grantResults, as when the
     * prompt is interrupted, counts as denied. The pending values are cleared after every result,
     * including unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_CODE_NOTIFICATION_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_ALARM_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after the switch so neither a grant nor a denial leaves a request pending.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists refresh on return: EXPANDED reruns the expansion, SAVED reloads
     * the file with a one day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            // The status is read from the manager, so it reflects work finished while the activity
            // was stopped.
            PlaylistStatus status = Audio270302_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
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
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info, refresh flags and status text under the keys onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored only when non-null; on restore getParcelable then returns null and no fetch
        // restarts.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(STATE_LAST_BAD7HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        // Save the scroll position of the track info dialog
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll position is read from the live dialog only while it shows; otherwise
            // nothing is stored and onCreate falls back to 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Save status of the progress bar
        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service once, registers the three receivers, and refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Reread on every start so a change made in settings takes effect when returning.
        playerType = PodcastPreferences.getPlayerType(this);
        // The bind intent carries the START action and player type 0; the connection then runs
        // onServiceConnected.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(ACTION_AUDIO_START, null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only when its field is null; onStop clears the fields, so each
        // start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Only senders holding AudioService.BROADCAST_PERMISSION can deliver these
                // broadcasts to this receiver.
                registerReceiver(audioServiceReceiver, filter, AudioService.BROADCAST_PERMISSION, null);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_BROADCAST_SET);
            filter.addAction(RINGTONE_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_BROADCAST_LOADED);
            filter.addAction(PLAYLIST_BROADCAST_NOT_LOADED);
            filter.addAction(PLAYLIST_BROADCAST_SAVED);
            filter.addAction(PLAYLIST_BROADCAST_EXPANDED);
            filter.addAction(PLAYLIST_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Until the service connects this just disables the bar, since audioService may still be
        // null here.
        setupSeekBar();
    }

    /**
     * Saves an expandable playlist, cancels the cache sync, unbinds, unregisters every receiver
     * and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is already saving, so two saves are not started at once.
        if (playlistExpandable && !Audio270302_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding happens whenever a bind was requested or the service is connected.
        if (serviceBound || bindRequested) {
            // Unbinding also when only a bind was requested covers a connection that had not
            // arrived yet.
            unbindService(audioConnection);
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
        // Both views are looked up again on the next use, after a restart may have changed the
        // layout.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A toolbar swatch of -1 leaves the controls' background as it is; the song swatch goes to
     * applyToolbarColors, which falls back to theme colors for -1.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int songSwatchColor) {
        // Use the swatch color to tint the lower controls
        if (toolbarSwatchColor != -1) {
            swatchColor = toolbarSwatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColors(songSwatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The activity's layout is audio_main.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /*
     * Broadcast receivers
     */

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing is done for either result
            String action = intent.getAction();
            if (RINGTONE_BROADCAST_SET.equals(action)) {
            } else if (RINGTONE_BROADCAST_ERROR.equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results and swaps in a new list with the saved modes,
     * keeping the service and the UI in step.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The check for the old list runs before playlist is replaced, so it compares the
            // service against the list this activity held until now.
            String action = intent.getAction();

            if (PLAYLIST_BROADCAST_LOADED.equals(action)) {
                // See if the service is playing from this playlist
                boolean serviceUsesPlaylist = true;
                // serviceUsesPlaylist ends up true only when a service exists and it either holds
                // no list or holds one that isSamePlaylist the old one. A null service always gives
                // false, so the later audioService calls under this flag cannot see null.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    serviceUsesPlaylist = false;
                }

                // Save shuffle/repeat modes, which may be reset
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Retrieve loaded playlist and replace the one we have with it
                Playlist newPlaylist = Audio270302_PlaylistManager.getCurrentPlaylist();
                // A null list from the manager leaves everything unchanged.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Hands the new list to the service when it matches what the service plays,
                    // carrying the current track over.
                    syncServicePlaylist(playlist);

                    updateListAdapter();
                    updateModeIcons();
                    // The freshly loaded list is handed back to the manager for saving.
                    savePlaylist();

                    // Also runs when syncServicePlaylist returned early because the service's list
                    // did not match the new one: if the service was on this activity's previous
                    // list, it is switched to the new list anyway.
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Refreshes the bar and the blinking time, since the service may already be
                    // paused on this list.
                    setupSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }

            } else if (PLAYLIST_BROADCAST_NOT_LOADED.equals(action)) {
                // Expand the playlist using the service
                expandPlaylist();

            } else if (PLAYLIST_BROADCAST_EXPANDED.equals(action)) {
                // See if the service is playing from this playlist
                boolean serviceUsesPlaylist = true;
                // Same old-list check as for LOADED.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    serviceUsesPlaylist = false;
                }

                // Save shuffle/repeat modes, which may be reset
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Retrieve expanded playlist and replace the one we have with it
                Playlist newPlaylist = Audio270302_PlaylistManager.getCurrentPlaylist();
                // Same swap as for LOADED, but without the save, the seek bar refresh or the
                // blinking.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    updateListAdapter();
                    updateModeIcons();

                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when no list came back, so the refresh progress always ends after an
                // expansion.
                stopRefreshAnimation();

            } else if (PLAYLIST_BROADCAST_SAVED.equals(action)) {
                // Nothing to do once saved
            } else if (PLAYLIST_BROADCAST_ERROR.equals(action)) {
                // Only ERROR_EXPANDING stops the refresh progress; other error statuses are
                // ignored.
                String s = intent.getStringExtra(PLAYLIST_EXTRA_STATUS);
                if (s != null) {
                    // The status name must be a PlaylistStatus constant, or valueOf throws
                    // IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the title, seek bar, buttons, blinking and rows from player broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action decides which of the four branches below runs.
            String action = intent.getAction();

            // Only react while the player is running this playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // EXTRA_STATE must hold a PlayerState name; valueOf throws on a missing or unknown
            // name.
            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String s = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                switch (AudioService.PlayerState.valueOf(s)) {
                    // A new track is being prepared: its title is shown, pause is offered and the
                    // old progress is cleared.
                    case Preparing:
                        // Show new title if available
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        // Clear old progress indicators
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // The title is blanked unless it already shows the no_track text, which is
                    // kept.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // setupSeekBar reads the new duration and starts the once-a-second progress
                    // updates.
                    case Playing:
                        setupSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // The time blinks while paused to mark the paused state.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Update playlist icons
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws the rows so their icons follow the player.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    // A missing position counts as 0.
                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // Example: empty text becomes the no_track string; when the player is stopped and
                // the title is not already that string, the text is blanked instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);

            } else if (BROADCAST_ERROR.equals(action)) {
                // Player errors are shown in the title area; a null message leaves the title
                // unchanged.
                String text = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /*
     * Brings the cache states of the playlist items in line with the player
     */

    final class CacheSyncTask extends AsyncTask {
        /**
         * Walks the activity's playlist in the background, aligning each item's cache entry with
         * the files on disk and the player state, and returns whether anything changed.
         * Cancellation is checked before each item, so a cancel stops the walk early.
         */
        Audio270302 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed;
            // Without a playlist or a cache service there is nothing to check and the result is
            // false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCorrectPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the player runs another list, AudioItem.empty() is matched against, and
                    // isCorrectPlaylist also blocks the marking step below.
                    AudioItem currentItem = isCorrectPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The count is read once before the loop.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean sameItem = audioItem.matches(currentItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                // Drop the downloaded flag when the file can't be used
                                if (cacheItem.saved && !(cacheEnabled && activity.cacheFileExists(url))) {
                                    // Example: a saved entry whose file is gone, or any saved
                                    // entry while caching is off, loses its downloaded flag.
                                    activity.cacheService.setSaved(url, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.status;
                                // Auto-download starts queued entries that are downloadable and
                                // not live; other queued entries are left waiting.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        activity.cacheService.download(audioItem.url, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isCorrectPlaylist || !sameItem)) {
                                    // A PLAYING or STREAMING mark on anything but the player's
                                    // current item of this list is reset to STOPPED.
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Mark the current item with the player state
                            if (isCorrectPlaylist && sameItem) {
                                // The player's current item is then marked STREAMING, PLAYING or
                                // PAUSED; a stopped player leaves its mark alone.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    // Paused is checked only after playing, so an item is never
                                    // given both marks.
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Same check without the player service
                    int count = activity.playlist.size();
                    // Without the player only the downloaded flags are checked; play marks are
                    // left as they are.
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            // hasItem is checked first so getItem is only asked for urls the cache
                            // knows.
                            if (activity.cacheService.hasItem(url) && activity.cacheService.getItem(url).saved
                                    && !(cacheEnabled && activity.cacheFileExists(url))) {
                                activity.cacheService.setSaved(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                changed = false;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread, so it can redraw the rows; they are redrawn only when the walk
         * changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean needNotify = (Boolean) result;
            // The Boolean from doInBackground is unboxed for the check.
            if (!isCancelled() && needNotify && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
