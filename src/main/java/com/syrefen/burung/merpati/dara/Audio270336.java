/*
 * Shows an audio playlist in a RecyclerView with play, pause, seek, shuffle and repeat controls.
 * The controls drive a bound AudioService through start intents, and the service's broadcasts
 * update them in turn. The playlist is either built at once from resource arrays or, when
 * Playlist.isExpandable says so, loaded, expanded and saved by Audio270336_PlaylistManager, whose
 * broadcasts PlaylistManagerReceiver turns into a new playlist that syncServicePlaylist reconciles
 * with the one the service holds. onStart binds the service and registers the receivers, and
 * onStop undoes both; code that uses audioService checks it for null because it stays null until
 * onServiceConnected runs. Per-track context menu entries, told apart by group id, set sounds
 * through a chain of write-settings and storage permission steps carried by pendingRequestCode and
 * pendingTrackIndex, share text, fetch track info into a dialog, or drive AudioCacheService.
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

public class Audio270336 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextMenuListener
{
    /**
     * Request codes for the storage permission request. onRequestPermissionsResult and the granted
     * branch of requestStoragePermission map 1, 2 and 3 to RingtoneManager.TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM. The same numbers are the context menu group ids for those
     * actions, but onContextItemSelected passes these constants by name rather than forwarding the
     * group id.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;

    @SuppressWarnings("unused")
    private static boolean enabled = true;
    /**
     * Shared by all instances of this activity; only isParentReachable consults it.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    /**
     * Passed to startActivityForResult when the system write-settings screen is opened, so
     * onActivityResult can recognise that return and resume the pending sound action.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs of showDialog. DIALOG_GETTING_TRACK_INFO is shown first, and its
     * onPrepareDialog starts the fetch; showTrackInfo later removes it and shows DIALOG_TRACK_INFO
     * with the result. These ids share numbers with the permission codes, but dialog ids and
     * request codes are separate id spaces.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Stays -1 until onCreate resolves it through AppNameUtils.getThemeColor. It is handed to
     * AppNameUtils.getAppName to build the fallback share text.
     */
    int themeId = -1;
    /**
     * Hold the sound action, one of the PERMISSION_REQUEST_ codes, and the track index while they
     * wait for permissions. They survive the trip through the write-settings screen, the rationale
     * dialog and the permission prompt, and are reset to -1 once the chain ends, whether the user
     * grants, declines or cancels. onActivityResult continues only when both differ from -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Reused by showToast, so quick repeated mode changes replace the visible text instead of
     * queueing one toast per change.
     */
    private Toast toast = null;
    /**
     * Tint for the main controls and for shuffle or repeat indicators that are on;
     * applyThemeColors overwrites it from the toolbar theme or the swatch color. secondaryColor
     * holds the dimmed tint for indicators that are off.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int swatchColor;
    /**
     * Last text passed to showTrackTitle. It is saved and restored across recreation, and compared
     * with the no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated anew each time onCreateDialog builds DIALOG_TRACK_INFO. onPrepareDialog fills it
     * from the trackInfo fields, and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description in the track info dialog. It is saved with the instance
     * state and reapplied by a post in onPrepareDialog, so a recreated dialog returns to the same
     * place; showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * Text sections of the track info dialog. setTrackInfo computes them and onSaveInstanceState
     * saves them, so the dialog can be refilled after recreation. In onPrepareDialog an empty or
     * null section hides its heading, divider line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. Context menu group 6 sets it before showing
     * DIALOG_GETTING_TRACK_INFO, and onPrepareDialog reads it to pick a fetcher. It is cleared by
     * showTrackInfo, by a failed asset open, by cancelling the progress dialog while a task runs,
     * and by onDestroy. It is saved as a Parcelable only when non-null, so on restore its presence
     * tells onCreate that a fetch was under way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata fetch. It is cancelled with interruption when the progress dialog is
     * cancelled and in onDestroy, and showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A url checked by differsFromLastBadHtml: a live track whose url equals it skips the network
     * fetch and gets TrackMetadata.empty() instead. It is saved and restored under the key
     * LastBad7Html. Because it is volatile, a value written on another thread is visible on the
     * main thread.
     */
    volatile String lastBadHtml;

    /**
     * Decides where the playlist comes from. When true, Audio270336_PlaylistManager loads it from
     * Audio270336_playlist.json or expands it, onStop saves it again, onRestart renews it, and the
     * refresh menu item is offered. When false, onCreate builds it directly from the resource
     * arrays.
     */
    private boolean playlistExpandable;
    /**
     * True only when onCreate ran without saved state. The first of onServiceConnected and
     * refreshList that finds both a playlist and a service decides whether to start track 0, then
     * clears the flag, so the check happens once per fresh launch whichever event comes first.
     */
    private boolean needsInitialRefresh;
    /**
     * Set to true by onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh item whose action view is expanded to show progress while an expansion runs. It
     * is null before onCreateOptionsMenu and when the menu drops the refresh item.
     * startProgressWhenReady records a progress request made while the item was null, so
     * onCreateOptionsMenu can honour it later, and needRefreshAction decides whether the item
     * stays in the menu. Both flags are saved with the instance state.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. Its OK button and cancelling it
     * clear the flag, and it is saved so a recreated activity knows to refill the dialog.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private CacheHandle cacheSync;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;
    private TextView currentTimeView, totalTimeView, titleView;
    /**
     * serviceBinding is set when bindService is called, and serviceBound once onServiceConnected
     * runs. onStart skips binding while either is set, and onStop unbinds when either is set, so a
     * bind that is still in flight is undone too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the context menu entries and the share option. They start true, and no
     * code in this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean cacheServiceBound;
    /**
     * Visibility that the next blink step applies to the current time text; each step flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it,
     * such as fetch results, run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display when onCreate ran, or -1 if no display was available.
     */
    private int displayRotation = -1;

    /**
     * Connection to AudioService. On connect it adopts or supplies a playlist, wires up the
     * controls and may start the first track. On disconnect it only drops the bound flag and
     * leaves audioService pointing at the old instance.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder, whose serviceReference yields the AudioService
            // instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Runs as soon as the service is known, because bindPlayerControls leaves the seek bar
            // disabled while audioService is null.
            bindPlayerControls();

            // A service that is already paused when the activity attaches gets the blinking time
            // display at once, just as a Paused broadcast would give it.
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                startTimeBlink();
            }

            // Reconciles the two playlists. If the service holds a non-empty playlist with the
            // same identity, the activity adopts the service's instance so its current index and
            // state are shown. If the service holds none or an empty one, it receives this
            // playlist. A non-empty but different playlist in the service is left alone, and the
            // service keeps playing it.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Both branches reset startIndex to 0 and turn autoplay off, so attaching
                        // alone starts no playback; only the needsInitialRefresh step below may
                        // start it.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                if (needsInitialRefresh) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // && binds tighter than ||, so this reads as stopped, or paused on another
                    // playlist. A stopped service starts track 0. A service paused on this same
                    // playlist stays paused at its position, and a playing service keeps playing.
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(0);
                    }

                    needsInitialRefresh = false;
                }
            }

            // The indicators read the modes from SharedPreferences first, so they are right even
            // before a playlist exists.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it queues the cache data file
     * Audio270336_cache.dat; on disconnect it clears the bound flag and cacheSync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.queueFile("Audio270336_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheSync = null;
        }
    };

    // Toggles the current time display to make it blink while paused
    private BlinkController blinkToggle = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each run flips the time text between visible and hidden: it applies blinkVisible,
            // then inverts it. Nothing happens until setCurrentTime has looked up currentTimeView.
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and the time text from the service position. It reschedules itself
     * one second later only while the service is playing, so pausing or stopping ends the loop,
     * and bindPlayerControls starts it again. It also stops once onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentMilliseconds = audioService.getPosition();
                    // A position of -1 is treated as unknown, and the time text then shows 0:00.
                    if (currentMilliseconds != -1) {
                        seekBar.setProgress(currentMilliseconds);
                        setCurrentTime(formatTime(currentMilliseconds));
                    } else {
                        seekBar.setProgress(currentMilliseconds);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public final void onTrackClick(int itemIndex) {
        // Negative indexes are ignored.
        if (itemIndex >= 0) {
            playTrack(itemIndex);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio270336_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The shared ActivityHelper decides, for the material style, whether the parent screen can
        // be reached.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the return from the system write-settings screen. The result code is ignored and
        // the permission is checked again directly. If it was granted, the saved action moves on
        // to the storage permission step; otherwise the pending action is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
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

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist and is asked to play the current track, or
                    // track 0 when there is no playlist. Every intent in this class passes 0 as
                    // PLAYER_TYPE.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.syrefen.burung.merpati.dara.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE", 0);

                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // When the service is playing another playlist or none, prev only moves this
                // playlist's current index and redraws the rows, so the highlight moves and
                // nothing starts playing.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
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
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and announces the new
                // mode in a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and
                // announces each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int itemIndex = item.getItemId();

        if (itemIndex != -1) {
            int itemGroup = item.getGroupId();
            switch (itemGroup) {
                case 1:
                    // Sound actions need WRITE_SETTINGS before the storage permission. With it,
                    // the chain starts at the storage request. Without it, the user is first sent
                    // to the system screen, and onActivityResult resumes from there.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_REQUEST_RINGTONE, itemIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, itemIndex);
                        }
                    }
                    break;

                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_REQUEST_NOTIFICATION, itemIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, itemIndex);
                        }
                    }
                    break;

                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_REQUEST_ALARM, itemIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, itemIndex);
                        }
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        // The share text comes from describeItem. A track with neither title nor
                        // url gives an empty string, which falls back to a listening_to line with
                        // the app name.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemIndex);
                            if (track != null) {
                                String shareText = describeItem(track);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppNameUtils.getAppName(this, themeId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemIndex);
                        if (track != null) {
                            track.type.isLive();

                            // The fetch itself starts in onPrepareDialog, which reads
                            // pendingTrackInfoItem when the progress dialog is shown.
                            pendingTrackInfoItem = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemIndex);
                        if (track != null) {
                            // Downloads start only for downloadable items that are not live
                            // streams. With the cache service bound the call goes straight to it,
                            // passing true as its last argument. Otherwise a DOWNLOAD intent
                            // starts the service with the url and AUTOPLAY set to true.
                            if (track.isDownloadable() && !track.type.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(track.url, false, true);
                                } else {
                                    Intent intent = new Intent("com.syrefen.burung.merpati.dara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI", track.url);
                                    intent.putExtra("com.syrefen.burung.merpati.dara.extra.AUTOPLAY", true);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemIndex);
                        if (track != null) {
                            // BEWARE: If we're odd enough to have a cacheable live stream,
                            // then don't try to download it
                            if (track.isDownloadable() && !track.type.isLive()) {
                                // Same path as group 11, but with false for the last argument of
                                // download and for the AUTOPLAY extra.
                                if (audioCacheService != null) {
                                    audioCacheService.download(track.url, false, false);
                                } else {
                                    Intent intent = new Intent("com.syrefen.burung.merpati.dara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI", track.url);
                                    intent.putExtra("com.syrefen.burung.merpati.dara.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; unlike downloads and deletes, it has
                    // no intent path.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(itemIndex);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.url);
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both play the chosen track.
                    this.playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService == null || playlist == null) {
                        break;
                    }
                    // Acts only when the chosen row is the service's current track in this same
                    // playlist; otherwise no intent is sent.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    if (audioService == null || playlist == null) {
                        break;
                    }

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case 18:
                    if (audioService == null || playlist == null) {
                        break;
                    }

                    // Resets a track's saved playback position. For the service's current track it
                    // also seeks to 0. For any other track only the cache service's stored
                    // progress is reset, which needs the cache service to be bound. The rows are
                    // redrawn only if one of the resets happened.
                    boolean progressRemoved = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                        }

                        progressRemoved = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemIndex), 0);

                            progressRemoved = true;
                        }
                    }

                    if (progressRemoved) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    // Deleting a cached file goes straight to the bound cache service, or else
                    // starts the service with a DELETE intent carrying the url.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemIndex);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(track.url);
                            } else {
                                Intent intent = new Intent("com.syrefen.burung.merpati.dara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI", track.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the base result directly and skip the handled = true
                    // below.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio270336_activity_title);

        // The control bar is inflated from a stub. setInflatedId(View.NO_ID) leaves the inflated
        // root with the id from its own layout instead of giving it a new one.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);

            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields for updatePlayPauseButtons; the other buttons only
        // need their listener.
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

        // The layout must contain the recycler view, because it is used here and later without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppNameUtils.getThemeColor(this);
        }

        boolean gettingTrackInfo = false;
        Bundle extras = null;
        // Restores what onSaveInstanceState wrote. A restored pending track info item marks a
        // fetch that was under way, which changes the playlist max age below. A restored status
        // text is shown at once.
        if (savedInstanceState != null) {
            extras = savedInstanceState;

            showingTrackInfo = extras.getBoolean("ShowingTrackInfo");
            lastBadHtml = extras.getString("LastBad7Html");
            pendingTrackInfoItem = extras.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = extras.getString("TrackInfoTitle");
            trackInfoAlbum = extras.getString("TrackInfoAlbum");
            trackInfoArtist = extras.getString("TrackInfoArtist");
            trackInfoYear = extras.getString("TrackInfoYear");
            trackInfoShoutcast = extras.getString("TrackInfoShoutcast");
            trackInfoDescription = extras.getString("TrackInfoDescription");
            trackInfoScrollY = extras.getInt("TrackInfoScrollY", 0);

            statusText = extras.getString("StatusText");
            if (statusText != null) {
                showTrackTitle(statusText);
            }

            startProgressWhenReady = extras.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = extras.getBoolean("NeedRefreshAction");

            playlistExpandable = extras.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh launch may start track 0 on its own.
        needsInitialRefresh = savedInstanceState == null;

        // If the manager is not already loading, an expandable playlist is requested from it with
        // a max age of 86400000 ms, that is 24 hours, or 0 while track info is being restored; the
        // result comes back as a broadcast. A playlist that is not expandable is built here from
        // the resource arrays and shown at once.
        if (!Audio270336_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio270336_track_types, R.array.Audio270336_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio270336/playlist_753552_672437_270336";
                expander = expander.fromResources(this, R.array.Audio270336_track_files, R.array.Audio270336_track_titles, R.array.Audio270336_track_descriptions, R.array.Audio270336_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        } else {
            // A load already in progress is not requested again. A fresh launch only recomputes
            // the flags, and a running expansion shows the refresh progress, which showRefreshItem
            // defers until the menu exists if it has to.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio270336_track_types, R.array.Audio270336_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio270336_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setup(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColors derive the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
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

                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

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
     * Builds "title (artist, album, year)" from the non-empty parts. For example, title "T",
     * artist "A", album "B" and no year give "T (A, B)". The parentheses are left out when all
     * three are empty. A shown uri follows after a space. Without a title, the uri alone is used.
     * A non-empty result is wrapped in listening_to, and an empty one is returned as it is.
     */
    private String describeItem(AudioItem data) {
        String description;

        if (data != null && data.title != null && data.title.length() > 0) {
            String artist = data.artist;
            String album = data.album;
            String year = data.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            description = data.title;

            if (hasArtist || hasAlbum || hasYear) {
                description += " (";
                if (hasArtist) {
                    description += artist;

                    if (hasAlbum) {
                        description += ", " + album;
                    }

                    if (hasYear) {
                        description += ", " + year;
                    }
                } else if (hasAlbum) {
                    description += album;

                    if (hasYear) {
                        description += ", " + year;
                    }
                } else if (hasYear) {
                    description += year;
                }

                description += ")";
            }

            if (data.isRemote()) {
                if (description.length() > 0) {
                    description += " ";
                }

                description += data.url;
            }
        } else {
            String fallback = data != null ? data.url : null;
            if (fallback != null && fallback.length() > 0) {
                description = data.url;
            } else {
                description = "";
            }
        }

        return description.length() == 0 ? "" : getString(R.string.listening_to, description);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                savePosition();

                expandPlaylist();
                handled = true;

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.share:
                // Share text prefers what the service is playing: its now-playing text, unless
                // that is empty or the no_track placeholder, followed by the url of a remote item.
                // When the service has no track, it describes the playlist's current item, and
                // with nothing at all it falls back to listening_to with the app name.
                String description = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (description.length() > 0) {
                            description += " ";
                        }

                        description += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeItem(playlist.getCurrentItem());
                }

                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppNameUtils.getAppName(this, themeId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(shareIntent);

                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text has been laid out and
                        // the saved offset can be reached.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Picks a fetcher for the pending track. Live tracks query the stream's metadata
            // unless the url matches lastBadHtml, in which case empty metadata is shown at once.
            // Assets are read through an AssetFileDescriptor, and other tracks use
            // StreamMetadataTask. When no item is pending, a runnable is posted to report that no
            // info is available.
            final AudioItem track = this.pendingTrackInfoItem;
            if (track != null) {
                if (track.type.isLive()) {
                    if (differsFromLastBadHtml(track.url)) {
                        this.pendingTrackInfoItem = track;
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(new Audio270336_StatusPageListener(this, track));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { track.url });
                    } else {
                        showTrackInfo(track, TrackMetadata.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = track;
                    if (track.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(new Audio270336_TrackInfoCallback(this, track));
                        trackInfoTask = assetTask;
                        try {
                            String uri = track.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is prefixed with the playlist folder when there is
                            // one: folder music and url a.mp3 open music/a.mp3, while a null or
                            // empty folder opens a.mp3.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio270336_AssetOpenFailedRunnable(this, track));
                            }
                        }
                    } else {
                        StreamMetadataTask remoteTask = new StreamMetadataTask(new Audio270336_TrackInfoCallback(this, track));
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { track.url });
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio270336_NoTrackInfoRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
            if (shuffleSubmenu != null) {
                int shuffleMenuId = this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem item = shuffleSubmenu.findItem(shuffleMenuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {
                int itemId;
                switch (this.getRepeatMode()) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio270336_PlaylistManager.getStatus(this);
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

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        this.playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;

                // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE
                // creates the service if it is not running.
                Intent playIntent = new Intent("com.syrefen.burung.merpati.dara.audio.action.START", null, this, AudioService.class);
                playIntent.putExtra("com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE", 0);

                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.syrefen.burung.merpati.dara.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.syrefen.burung.merpati.dara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.syrefen.burung.merpati.dara.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.syrefen.burung.merpati.dara.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.syrefen.burung.merpati.dara.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Registered with a broadcast permission, so only senders holding
                // AudioService.BROADCAST_PERMISSION reach this receiver.
                registerReceiver(audioServiceReceiver, intentFilter, AudioService.BROADCAST_PERMISSION, null);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.syrefen.burung.merpati.dara.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.syrefen.burung.merpati.dara.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.syrefen.burung.merpati.dara.Audio270336.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.syrefen.burung.merpati.dara.Audio270336.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.syrefen.burung.merpati.dara.Audio270336.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.syrefen.burung.merpati.dara.Audio270336.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.syrefen.burung.merpati.dara.Audio270336.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes the controls from a service that is already connected; without one the seek
        // bar stays disabled until onServiceConnected.
        bindPlayerControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable && !Audio270336_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        titleView = null;
        this.seekBar = null;

        hideRefreshItem();
    }

    /**
     * Maps the three RingtoneManager types to display names for error toasts. Any other type
     * throws IllegalArgumentException, so callers must pass one of these three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;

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
     * Looks the view up on first use and keeps it; in a layout without it the call has no effect.
     */
    private void setTotalTime(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    private void setCurrentTime(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /**
     * Expanding the refresh item's action view shows progress. Before the menu exists, the request
     * is stored in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress view and drops any stored request, so a menu created later does not
     * show progress.
     */
    void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to load Audio270336_playlist.json, passing age as MAX_AGE_MILLISECS. The
     * outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long age) {
        Intent intent = new Intent("com.syrefen.burung.merpati.dara.Audio270336.PlaylistManager.action.LOAD", null, this, Audio270336_PlaylistManager.class);
        intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", "Audio270336_playlist.json");
        intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(intent);
    }

    /**
     * The playlist travels to the manager through the static setCurrentPlaylist, which is set
     * before the service starts so the save finds it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.syrefen.burung.merpati.dara.Audio270336.PlaylistManager.action.SAVE", null, this, Audio270336_PlaylistManager.class);
        intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", "Audio270336_playlist.json");
        Audio270336_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with a playlist built without the resource arrays but carrying this
     * playlist's id, modes and class name, and sends the resource array ids in the intent.
     * SAVE_AFTER_EXPANDING asks the manager to write Audio270336_playlist.json as well. Progress
     * shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    void expandPlaylist() {
        Intent intent = new Intent("com.syrefen.burung.merpati.dara.Audio270336.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio270336_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio270336/playlist_753552_672437_270336";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio270336_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILES_RES_ID", R.array.Audio270336_track_files);
        intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio270336_track_titles);
        intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio270336_track_descriptions);
        intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio270336_track_types);
        intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", "Audio270336_playlist.json");
        intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        this.showRefreshItem();
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the track is not live and, for ringtones, that the device has telephony; each
     * failure shows its own toast. On success SetRingtoneService receives the item, the playlist
     * folder and the type.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (!item.type.isLive()) {
                        if (this.isPhoneDevice() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.syrefen.burung.merpati.dara.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.syrefen.burung.merpati.dara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.syrefen.burung.merpati.dara.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            this.startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String ringtoneName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneName), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the local current index first, so the list highlight follows even without a service.
     * The item is taken from the adapter, so nothing plays until refreshList has installed one.
     * With a service, the service gets this playlist and a play intent for the index, and
     * titleView is cleared so the next bindPlayerControls reads the title from the service again.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        RecyclerView view = recyclerView;
        PlaylistAdapter adapter = (PlaylistAdapter)view.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.syrefen.burung.merpati.dara.extra.TRACK_INDEX", trackIndex);

                startService(playIntent);
                titleView = null;

                // When the service is not bound, for example after onStop unbound it, the play
                // intent is reused to bind again, and the connection callback then refreshes the
                // controls.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    bindPlayerControls();
                }
            }
        }
    }

    /**
     * Remembers the text for onSaveInstanceState and shows it in the track title view, which is
     * looked up on first use.
     */
    private void showTrackTitle(String title) {
        statusText = title;

        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if(this.titleView !=null) {
            this.titleView.setText(title);
        }
    }

    private void setTrackInfo(AudioItem item, TrackMetadata info) {
        // info is compared by reference with TrackMetadata.empty(). That object, like null, gets the
        // plain item title and no shoutcast text. With a current song, the title is the item
        // title, a blank line, then the song.
        if (info != null && info != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // The status line reads online when info.status is non-zero and offline otherwise. The
            // remaining lines give current and unique listeners, peak and maximum listeners, and
            // the bitrate, each on its own line.
            trackInfoShoutcast = new StringBuilder()
                    .append(info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // This path always leaves artist, album and year blank, so onPrepareDialog hides those
        // sections; the description comes from the playlist item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called with a fetch result or with empty metadata. The fetch state is cleared at once, and
     * the dialog work is posted to the handler so it runs on the UI thread whichever thread calls
     * this. There the progress dialog is removed, the text is computed, the scroll is reset and
     * the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBadHtml(item.url);
                }
            });
        }
    }

    /**
     * True only for a non-null url that differs from lastBadHtml. A null url therefore gets empty
     * metadata rather than a fetch.
     */
    private boolean differsFromLastBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * True when the cache service is bound, the url is non-empty and a file exists at the path the
     * cache service gives for it.
     */
    private boolean cacheFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Formatting is left to TimeFormatter; the values passed here are milliseconds.
     */
    private static String formatTime(int milliseconds) {
        return TimeFormatter.format(milliseconds);
    }

    /**
     * Looks the seek bar up again on each call, since onStop clears it. The bar is enabled only
     * while the service is playing this playlist. In that case its maximum is the track duration,
     * the position and time texts come from the service, the updater starts if the service is
     * playing, and user drags seek the service. Otherwise the bar is disabled.
     */
    private void bindPlayerControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is read from the service only when titleView has been cleared, as
                    // playTrack and onStop do, so a title set by a broadcast is not overwritten on
                    // every call.
                    if (titleView == null) {
                        showTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentMilliseconds = audioService.getPosition();
                    if (currentMilliseconds != -1) {
                        seekBar.setProgress(currentMilliseconds);
                        setCurrentTime(formatTime(currentMilliseconds));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalMilliseconds = audioService.getDuration();
                    if (totalMilliseconds != -1) {
                        setTotalTime(formatTime(totalMilliseconds));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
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
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean byUser) {
                        // Only user drags seek; the setProgress calls made by the updater and by
                        // broadcasts report byUser as false and are ignored here.
                        if (byUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(formatTime(progress));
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
     * Sets the bar and the current time back to zero, looking the bar up again if onStop cleared
     * it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    private void startTimeBlink() {
        if (blinkToggle != null) {
            blinkToggle.start();
        }
    }

    /**
     * Stopping makes the text visible again, so a blink halted mid-cycle does not leave it hidden.
     */
    private void stopTimeBlink() {
        if (blinkToggle != null && currentTimeView != null) {
            blinkToggle.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pause shows only while the service is playing this playlist; in every other case, including
     * playback of another playlist, play shows instead.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = isPlaying && this.isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * With -1, the primary color becomes the text color of the toolbar theme, and when that theme
     * attribute resolves to 0 the previous primary color is kept; any other value is used as the
     * tint directly. The secondary color is the theme's inactive variant of the primary, or the
     * primary itself without a theme. Main controls and time texts get the primary color and the
     * shuffle and repeat indicators the secondary; the indicator updaters switch indicators that
     * are on to the primary.
     */
    private void applyThemeColors(int tintColor) {
        if (tintColor == -1) {
            int attribId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attribId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attribId));
            }
        } else {
            primaryColor = tintColor;
        }

        secondaryColor = primaryColor;

        int attribId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (attribId != 0) {
            int androidThemeColor = primaryColor;
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attribId), androidThemeColor);
        }

        ImageView imageView;

        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Reads REPEAT_MODE from the shared AudioActivity preferences, defaulting to OFF when it is
     * unset. valueOf throws IllegalArgumentException for a stored name that is not a constant. The
     * playlist, the service and OFF are consulted only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences sharedPreferences = getSharedPreferences("com.syrefen.burung.merpati.dara.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE from the same preferences, defaulting to SEQUENTIAL, with the same
     * valueOf rule and the same null fallback chain as getRepeatMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences sharedPreferences = getSharedPreferences("com.syrefen.burung.merpati.dara.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, along with the
     * playlist's player state and current index, in this activity's private preferences.
     * refreshList scrolls back to listIndex, and commit writes synchronously.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Installs the playlist in the adapter, creating the adapter on the first call, and scrolls to
     * the position savePosition stored. If the service is already connected, it then makes the
     * one-time initial start, using the same rule as onServiceConnected.
     */
    void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio270336));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (needsInitialRefresh && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                needsInitialRefresh = false;
            }
        }
    }

    // Hands the loaded playlist to the service, keeping the track that is currently playing
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            // When the service has no playlist, the new one is simply handed over.
            if (oldPlaylist != null) {
                Playlist.prepare();
                // When the service's playlist is not equal to the activity's, which the callers
                // set to newPlaylist just before, the current track is carried over. An old
                // playlist with a different identity ends the method, and the service keeps it.
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The old current index is kept if it still points at the item the service is
                    // playing; otherwise the service's item is looked up in the new playlist by
                    // item, then by url. For example, if the service plays item X, the old index
                    // points elsewhere and the reloaded list has X at 5, the new list's current
                    // index becomes 5. With no match the index is -1 and is not applied.
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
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

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The player state is copied so the list shows the service's state, and each
                // hand-over resets startIndex.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Records the pending action first. Without the storage permission, a rationale dialog is
     * shown when the system asks for one, and otherwise the system prompt appears directly; the
     * answer arrives in onRequestPermissionsResult. With the permission, the sound is set at once
     * and the pending pair is cleared; for example, ringtone on track 2 calls setAsSound(2,
     * TYPE_RINGTONE).
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK requests the permission using pendingRequestCode; any other
                                // button, and cancelling, drop the pending action.
                                ActivityCompat.requestPermissions(Audio270336.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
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
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            switch (requestCode) {
                case PERMISSION_REQUEST_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains why the permission is needed, then opens the system write-settings screen for this
     * package; onActivityResult continues with REQUEST_WRITE_SETTINGS. Declining or cancelling
     * clears the pending action.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.syrefen.burung.merpati.dara"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * True only when there is a service and a playlist, and the service holds the same playlist by
     * isSamePlaylist. AudioServiceReceiver ignores every broadcast while it is false.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * SHUFFLE only switches the tint to the primary color; the other modes reset the drawable and
     * use the dimmed color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable. ONE_TRACK and ALL_TRACKS end with the primary tint,
     * and OFF with the dimmed one.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist, shuffling it, and to the service's playlist. The
     * service's playlist is shuffled only when there is no local playlist or its order differs
     * from the local one. The mode is saved under PLAYLIST_MODE, and a non-empty announcement
     * shows a toast; menu selections pass null and show nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String announcement) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(shuffleMode);

        SharedPreferences sharedPreferences = this.getSharedPreferences("com.syrefen.burung.merpati.dara.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (announcement != null && announcement.length() > 0) {
            this.showToast(announcement);
        }
    }

    /**
     * Sets the mode on the service, the playlist and the indicator, and saves it under
     * REPEAT_MODE, which getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String announcement) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences sharedPreferences = this.getSharedPreferences("com.syrefen.burung.merpati.dara.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (announcement != null && announcement.length() > 0) {
            this.showToast(announcement);
        }
    }

    /**
     * Empty or null messages are ignored. The single toast is created once, and later calls
     * replace its text.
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
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * without a button calls the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Before API 23 no runtime grant is needed to write system settings, so this returns true
     * there; from API 23 on, the system is asked.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * Counts as a phone when the telephony service reports a phone type other than none; without a
     * TelephonyManager it assumes a phone.
     */
    private boolean isPhoneDevice() {
        boolean phoneDevice = true;
        TelephonyManager telephonyManager =  (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            phoneDevice = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return phoneDevice;
    }

    /**
     * Returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A toolbar color of -1 leaves the control bar background unchanged. The action mode color is
     * then applied as the tint, and -1 there makes applyThemeColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int actionModeColor) {
        if (toolbarColor != -1) {
            this.swatchColor = toolbarColor;

            LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(swatchColor);
            }
        }

        this.applyThemeColors(actionModeColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Shows AudioService broadcasts in the controls, but only while the service is playing this
     * activity's playlist; broadcasts about another playlist are dropped. The STATE extra must
     * name a PlayerState constant for valueOf.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.syrefen.burung.merpati.dara.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.STATE");
                    intent.getIntExtra("com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE", 0);
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

                    // Preparing shows the new title, the pause button and zero progress. Stopped
                    // resets progress, shows play and blanks a real title. Playing rebinds the
                    // controls, which also restarts the progress updater, and Paused shows play
                    // and starts the blink. After every state change the rows are redrawn.
                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                showTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            stopTimeBlink();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            break;
                        case Stopped:
                            resetProgress();

                            updatePlayPauseButtons(false);
                            stopTimeBlink();

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                showTrackTitle("");
                            }
                            break;
                        case Playing:
                            bindPlayerControls();

                            updatePlayPauseButtons(true);
                            stopTimeBlink();

                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startTimeBlink();

                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.syrefen.burung.merpati.dara.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.syrefen.burung.merpati.dara.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(formatTime(seekPosition));
                    }
                } else if ("com.syrefen.burung.merpati.dara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or null text becomes no_track. A non-empty text that arrives while
                    // the service is stopped and a real title is showing is replaced by an empty
                    // string.
                    String pendingText = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.NOW_PLAYING_TEXT");
                    if (pendingText != null && pendingText.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            pendingText = "";
                        }
                    } else {
                        pendingText = getString(R.string.no_track);
                    }

                    showTrackTitle(pendingText);
                } else if ("com.syrefen.burung.merpati.dara.broadcast.TRACK_CHANGED".equals(action)) {
                    // Intentionally blank
                } else if ("com.syrefen.burung.merpati.dara.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title text; a null message leaves the title
                    // unchanged.
                    String errorMessage = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        showTrackTitle(errorMessage);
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
     * Reconciles the cache service's records with the playlist and the playback state on a
     * background thread; activity must be set before execute. The result tells whether anything
     * changed, and onPostExecute then redraws the rows unless the task was cancelled. onStop
     * cancels it, and the loops check isCancelled before each item.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio270336 activity;

        @Override
        protected final void onCancelled() {
        }

        private boolean sync() {
            boolean changed = false;

            // Needs a playlist and a bound cache service; without them it reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean deleteUnsaved = CacheSettings.isCacheEnabled();
                boolean resumeQueue = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean sameAsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is playing another playlist, the current item is
                    // AudioItem.empty(), and the sameAsCurrent checks below keep any item from
                    // being treated as current.
                    AudioItem currentItem = sameAsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrentTrack = item.matches(currentItem);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A saved flag is cleared unless deleteUnsaved is true and the
                                // file exists; with deleteUnsaved false, every saved item loses
                                // the flag.
                                if (cacheItem.saved && !(deleteUnsaved && activity.cacheFileExists(uri))) {
                                    activity.audioCacheService.setSaved(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.status;
                                // Queued items are restarted when auto-download is on. Items
                                // marked PLAYING or STREAMING that are not the service's current
                                // track in this playlist are marked STOPPED.
                                if (resumeQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.url, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!sameAsCurrent || !isCurrentTrack)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED to
                            // match the service; a stopped service leaves its status as it is.
                            if (sameAsCurrent && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the saved flags are reconciled, by the same rule as
                    // above.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.audioCacheService.hasItem(uri)
                                    && activity.audioCacheService.getItem(uri).saved
                                    && !(deleteUnsaved && activity.cacheFileExists(uri))) {
                                activity.audioCacheService.setSaved(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            return Boolean.valueOf(this.sync());
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean changedObject = (Boolean)o;
            // The Boolean result is unboxed here; the redraw is skipped after cancellation or when
            // there is no list.
            if (!this.isCancelled() && changedObject && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results. PLAYLIST_SAVED is registered in onStart but has no
     * branch here, so it changes nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean restartLater;
            String action = intent.getAction();
            Playlist newPlaylist;
            if ("com.syrefen.burung.merpati.dara.Audio270336.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: it is true when the service holds no
                // playlist or the same one as the old local playlist. So the service is handed the
                // new playlist only when it was not busy with a different one.
                restartLater = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                newPlaylist = Audio270336_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();

                    // The loaded playlist is written back right away through savePlaylist.
                    savePlaylist();

                    if (restartLater) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    bindPlayerControls();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.syrefen.burung.merpati.dara.Audio270336.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from the resource arrays.
                expandPlaylist();
            } else if ("com.syrefen.burung.merpati.dara.Audio270336.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Works like the load branch, except that the manager has already saved the result
                // through SAVE_AFTER_EXPANDING and the controls are not rebound. The progress item
                // is hidden even when no playlist came back.
                restartLater = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                newPlaylist = Audio270336_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();

                    if (restartLater) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshItem();
            } else if ("com.syrefen.burung.merpati.dara.Audio270336.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus. Only ERROR_EXPANDING hides the
                // progress item; other errors change nothing.
                String statusMessage = intent.getStringExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.STATUS");

                if (statusMessage != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
                    switch (status) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Neither result is acted upon here
            if (!"com.syrefen.burung.merpati.dara.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.syrefen.burung.merpati.dara.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
