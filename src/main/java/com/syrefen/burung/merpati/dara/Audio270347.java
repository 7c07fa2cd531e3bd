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
 * An activity that shows a playlist of audio tracks and controls their playback.
 */
public class Audio270347 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextMenuListener {
    /**
     * Name of the playlist file. loadPlaylist, expandPlaylist and savePlaylist all pass it as the
     * FILENAME extra, so all three manager operations work on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio270347_playlist.json";
    /**
     * Context menu group ids. onCreateTrackContextMenu adds each entry with one of these as its
     * group and the track's playlist index as its item id, and onContextItemSelected switches on
     * the group and reads the index back from getItemId.
     */
    private static final int CONTEXTMENU_GROUP_RINGTONE = 1;
    private static final int CONTEXTMENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXTMENU_GROUP_ALARM = 3;
    private static final int CONTEXTMENU_GROUP_SHARE = 4;
    private static final int CONTEXTMENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXTMENU_GROUP_PLAY_NOW = 14;
    private static final int CONTEXTMENU_GROUP_PLAY_NEXT = 15;
    private static final int CONTEXTMENU_GROUP_PAUSE = 16;
    private static final int CONTEXTMENU_GROUP_STOP_PLAYING = 17;
    private static final int CONTEXTMENU_GROUP_REWIND = 18;
    private static final int CONTEXTMENU_GROUP_CACHE_WITH_AUTOPLAY = 11;
    private static final int CONTEXTMENU_GROUP_CACHE = 12;
    private static final int CONTEXTMENU_GROUP_DELETE_CACHE = 13;
    private static final int CONTEXTMENU_GROUP_CLEAR_CACHE = 19;
    /**
     * Request codes for the storage permission, also used as pendingRingtoneType values. They must
     * be mapped before reaching setAsSound because they differ from RingtoneManager types: 1 maps
     * to TYPE_RINGTONE (1), 2 to TYPE_NOTIFICATION (2), and 3 to TYPE_ALARM, whose own value is 4.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult reacts to this code alone.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Ids of the two managed dialogs. onCreateDialog builds each one, and onPrepareDialog refills
     * it every time showDialog is called with that id.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;
    /**
     * Keys under PREFS_NAME that hold ShuffleMode and RepeatMode constant names. getShuffleMode
     * and getRepeatMode turn them back with valueOf, so a stored name that no longer matches a
     * constant makes valueOf throw IllegalArgumentException.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFS_NAME = "com.syrefen.burung.merpati.dara.AudioActivity";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so a recreated
     * activity keeps the track info dialog contents, the refresh progress state and the title
     * text.
     */
    private static final String SAVE_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String SAVE_TRACK_INFO_SHOWING = "ShowingTrackInfo";
    private static final String SAVE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String SAVE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVE_LAST_BAD_HTML = "LastBad7Html";
    private static final String SAVE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String SAVE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVE_STATUS_TEXT = "StatusText";
    private static boolean isFirstLaunch = true;
    /**
     * Static, so every instance of this activity shares it; isParentReachable asks it whether the
     * parent can be reached under the "material" key.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private CacheHandle cacheState;
    private CacheSyncTask cacheSyncTask;
    private int toolbarBackground;
    /**
     * Last text passed to setTrackTitle, recorded even when the title view is missing. It is saved
     * in the bundle and compared with the no_track string before a stopped player clears the
     * title.
     */
    private String statusText;
    private boolean retainingInstance;
    /**
     * Set when showRefreshAction runs before the options menu exists. onCreateOptionsMenu sees it
     * and replays the progress display once refreshMenuItem has been found.
     */
    private boolean startProgressPending;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand. It
     * gates the reload in onRestart and the save in onStop.
     */
    private boolean playlistIsExpandable;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up. The dialog's OK and cancel handlers clear it, and
     * onPrepareDialog fills no views unless it is set.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState captures it,
     * onPrepareDialog restores it with a posted scrollTo, and showTrackInfo resets it to 0 for new
     * content.
     */
    int trackInfoScrollY;
    /**
     * -1 means not resolved yet. onCreate fills it from AppNameUtils, and the share fallbacks pass
     * it to getAppName.
     */
    int themeColor = -1;
    /**
     * Both stay -1 while no sound-setting request is in flight. Each path that ends the permission
     * chain, whether by grant, refusal or cancel, sets them back to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    private PlayerType playbackType = PlayerType.STREAM;
    /**
     * Created lazily and reused, so repeated messages update one Toast object instead of creating
     * a new one each time.
     */
    private Toast toast = null;
    /**
     * Both start as white at alpha 0xdf (223 of 255, about 87% opaque) until applyThemeColors
     * replaces them with theme-derived colours.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound turns true in onServiceConnected. serviceBindRequested marks a bindService call
     * still waiting for that callback, so onStart and playTrackAt do not bind twice, and onStop
     * unbinds in either case.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Switches for the sound, share and share-action features. They are checked when the menus are
     * built and again when an item is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    /**
     * Phase of the blinking current-time label, flipped on every blink tick.
     */
    private boolean blinkVisible = false;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refresh item from the last options menu, or null when the menu has not been built or the
     * item was removed. showRefreshAction and hideRefreshAction expand or collapse its action
     * view.
     */
    private MenuItem refreshMenuItem;
    private View trackInfoView;
    /**
     * Contents of the track info dialog. showTrackInfo fills them, onSaveInstanceState writes them
     * to the bundle, and onPrepareDialog reads them, hiding a whole section when its value is null
     * or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. When it is non-null, the getting-info dialog starts a task
     * for it, and it is saved to the bundle so a recreated activity resumes the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info task. The progress dialog's cancel handler and onDestroy cancel it, and
     * showTrackInfo sets it to null once results arrive.
     */
    TrackInfoTask trackInfoTask;
    volatile String lastBadHtml; // stream URL checked by isNewErrorHtml()
    private final Handler handler = new Handler(); // posts dialog updates to the UI thread
    /**
     * The playlist shown by this activity.
     */
    private Playlist playlist;
    /**
     * The display rotation when the activity was created.
     */
    private int displayRotation = -1;
    /**
     * The RecyclerView that shows the list of tracks.
     */
    protected RecyclerView recyclerView;
    /**
     * The layout manager for the RecyclerView.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Whether the activity was created without a saved state.
     */
    private boolean freshLaunch;

    /**
     * Builds the "listening to" text for an audio item.
     */
    private String getNowPlayingText(AudioItem audio) {
        // Builds the share text: the title, then any of artist, album and year in parentheses,
        // then the URL for remote items. For example, title "Song", artist "A" and year "1999"
        // give "Song (A, 1999)", while only an album "B" gives "Song (B)". A missing title falls
        // back to the URL, then to "". A non-empty result is wrapped in the listening_to string.
        String result = "";
        if (audio != null) {
            String title = audio.title;
            if (title != null && title.length() > 0) {
                String artist = audio.artist;
                String album = audio.album;
                String year = audio.year;
                // A part counts only when it is non-null and non-empty, so an empty artist string
                // is skipped exactly like a missing one.
                boolean hasArtist = (artist != null && artist.length() > 0) ? true : false;
                boolean hasAlbum = (album != null && album.length() > 0) ? true : false;
                boolean hasYear = (year != null && year.length() > 0) ? true : false;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audio.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audio.url;
                }
            } else {
                // With no title, the URL is used on its own, with no parenthesised details, even
                // when artist or album are set.
                String url = audio.url;
                if (url != null && url.length() > 0) {
                    title = audio.url;
                } else {
                    title = "";
                }
            }
            result = title;
        }
        // An empty result stays "" instead of being wrapped, so callers can test its length and
        // fall back to the app name, as the share context menu does.
        return result.length() == 0 ? "" : getString(R.string.listening_to, result);
    }

    /**
     * Second step of the sound-setting chain, reached once write-settings access exists.
     * ringtoneType is a PERMISSION_REQUEST_* code, not a RingtoneManager type. It is stored with
     * the index because the permission result arrives later in onRequestPermissionsResult carrying
     * only the request code.
     */
    private void requestRingtoneWithPermission(final int ringtoneType, final int index) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The platform asks for a rationale after an earlier refusal, so the confirm dialog
            // explains the need before the system prompt is raised again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type is used as the request code, so
                                // onRequestPermissionsResult knows which kind of sound to set.
                                ActivityCompat.requestPermissions(Audio270347.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining leaves nothing pending, so a later activity or
                                // permission result will not act on this track.
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system prompt is raised directly with the type as
                // the request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // The permission is already granted, so the request code is mapped to its
            // RingtoneManager type and acted on now. A code outside 1 to 3 sets nothing, but the
            // pending pair is still cleared.
            switch (ringtoneType) {
                case PERMISSION_REQUEST_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Starts the playlist manager with LOAD for PLAYLIST_FILENAME and the given MAX_AGE_MILLISECS.
     * onCreate passes one day (24*60*60*1000 = 86,400,000 ms), or 0 while the track info dialog is
     * being restored; onRestart passes one day. PlaylistManagerReceiver handles the
     * PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts, installing the list or falling back to
     * expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        Intent i = new Intent("com.syrefen.burung.merpati.dara.Audio270347.PlaylistManager.action.LOAD", null, this, Audio270347_PlaylistManager.class);
        i.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        i.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    /**
     * Final step of a track info request. onPrepareDialog also calls it directly with
     * TrackMetadata.empty() for a live stream whose URL matches lastBadHtml. Clearing
     * trackInfoTask and pendingTrackInfoItem first means the progress dialog's cancel handler
     * finds no task, and a later saved state does not restart the fetch. The dialog work is posted
     * through handler so it runs on the UI thread, whichever thread makes the call.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog drops the managed progress dialog instead of just hiding it, so
                    // it is neither kept nor restored after a configuration change.
                    removeDialog(DIALOG_GETTING_INFO);
                    String lineSeparator = System.getProperty("line.separator");
                    // Null metadata, or the instance returned by TrackMetadata.empty() (compared
                    // by reference), shows only the item's own title and leaves the server text
                    // empty, which makes onPrepareDialog hide that section.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A song title goes below the item title after two line separators. For
                        // example, item "Radio One" with song "Tune" gives "Radio One", a blank
                        // line, then "Tune".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Server info is five parts joined by the platform line separator: status,
                        // current and unique listeners, peak, maximum and bitrate. A nonzero
                        // status reads as online.
                        String status = getString(((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)) + lineSeparator;
                        String listeners = getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + lineSeparator;
                        String peak = getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + lineSeparator;
                        String max = getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + lineSeparator;
                        String bitRate = getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
                        trackInfoShoutcast = status + listeners + peak + max + bitRate;
                    }
                    // Artist, album and year are cleared, so the dialog hides those sections; info
                    // gathered here shows only the title, server text and description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New content starts at the top of the scroll view; onSaveInstanceState
                    // records a different offset later when the user has scrolled.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog because onPrepareDialog fills
                    // nothing while it is false.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewErrorHtml(item.url);
                }
            });
        }

    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, then
     * updates the indicator, stores the mode name under PREF_PLAYLIST_MODE and toasts messageText
     * when it is non-empty. Menu items pass null, and the indicator button passes a message.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode playlistMode, final String messageText) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == ShuffleMode.SHUFFLE) {
                // The service playlist is shuffled only when there is no local playlist or
                // hasSameOrder reports a different order. When both fields refer to one object, as
                // after onServiceConnected adopts the service's playlist, the local shuffle
                // already covered it.
                if (playlist == null ? true : !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playlistMode);
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, playlistMode.name());
                // commit writes before returning; getShuffleMode reads this value back, and it
                // overrides the playlist's own mode from then on.
                editor.commit();
            }
        }
        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it with activeColor. SEQUENTIAL and any
     * other value reset the shuffle drawable and tint it with inactiveColor.
     */
    private void updateShuffleIndicator(final ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                } break;
                case SHUFFLE: {
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                } break;
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                } break;
            }
        }
    }

    /**
     * Repeat state shows through both the icon and the tint. ONE_TRACK swaps in the repeat-one
     * drawable with activeColor, ALL_TRACKS uses the plain repeat drawable with activeColor, and
     * OFF or any other value uses the plain drawable with inactiveColor.
     */
    private void updateRepeatIndicator(final RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                } break;
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                } break;
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                } break;
                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                } break;
            }
        }
    }

    /**
     * The repeat counterpart of setPlaylistMode: the service gets the mode through its setter and
     * the local playlist through its field, then the indicator, the REPEAT_MODE preference and the
     * optional toast follow. With neither a service nor a playlist, only the indicator and the
     * preference change.
     */
    private void setRepeatMode(final RepeatMode repeatMode, final String messageText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument. The separate
     * cancel listener covers dismissal by back press or other cancel paths, which do not reach the
     * click listener.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * When both buttons exist, exactly one is visible. Pause shows only when isPlaying is true and
     * the service holds this activity's playlist, so a service busy with another playlist still
     * shows play here. Both buttons are looked up on first use and cached.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean showPause = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * Returns true when the text is non-null and differs from lastBadHtml; null always gives
     * false. For example, with lastBadHtml null, URL "x" gives true, while a URL equal to
     * lastBadHtml gives false. onPrepareDialog uses the result to choose between fetching a live
     * stream's status page and showing empty metadata right away.
     */
    private boolean isNewErrorHtml(final String messageText) {
        return (messageText == null ? false : !messageText.equals(lastBadHtml));
    }

    /**
     * Null or empty text is ignored. The toast is first created with empty text and then updated
     * with setText, so every call reuses the same Toast.
     */
    private void showToast(final String messageText) {
        if (messageText == null || messageText.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(messageText);
            toast.show();
        }
    }

    /**
     * First step of the sound-setting chain, reached only when canWriteSettings is false, which
     * happens from API 23 on; there, permission to modify system settings is granted on a system
     * screen rather than through a runtime prompt. OK opens ACTION_MANAGE_WRITE_SETTINGS for this
     * package with REQUEST_WRITE_SETTINGS. The pending pair must survive until onActivityResult,
     * which re-enters requestRingtoneWithPermission when access was granted.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int index) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:com.syrefen.burung.merpati.dara"));
                        startActivityForResult(permissionIntent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        });

    }

    /**
     * Hands newPlaylist to the service while carrying over the service's current track and player
     * state. Callers assign the new list to the playlist field before calling, so the isEqualTo
     * test compares the service's list with the new one. When the service holds an unrelated
     * playlist, the method returns without touching the service; when it holds none, it is simply
     * given the new list.
     */
    private void syncPlaylistWithService(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (servicePlaylist.isEqualTo(playlist)) {
                    // the current item is kept
                } else if (servicePlaylist.isSamePlaylist(newPlaylist)) {
                    // For the same playlist, the service's current index is kept when its item is
                    // still the one the service plays, and is reused as is in the new list.
                    // Otherwise, the played item is searched for in the new list, first with
                    // indexOf and then by URL. For example, if the service's index 2 holds X but
                    // the service plays Y, and Y sits at 5 in the new list, i becomes 5.
                    int i = servicePlaylist.getCurrentIndex();
                    if (i == -1 || !AudioItem.areSame(servicePlaylist.getItem(i), audioService.getCurrentItem())) {
                        AudioItem player = audioService.getCurrentItem();
                        if (player != null) {
                            i = newPlaylist.indexOf(player);
                            if (i == -1) {
                                i = newPlaylist.indexOfUrl(player.url); // match by URL
                            }
                        } else {
                            i = -1;
                        }
                    }
                    // An index that is not valid in the new list, including -1 when the item was
                    // not found, leaves newPlaylist's current index untouched.
                    if (newPlaylist.isValidIndex(i)) {
                        newPlaylist.setCurrentIndex(i);
                    }
                } else {
                    return;
                }
                newPlaylist.playerState = audioService.getState(); // always update player state
            }
            // startIndex goes back to 0 whenever the service's playlist is swapped, here and
            // at every other setPlaylist call in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The total-time view is looked up once and cached; if the layout lacks it, the text is
     * dropped.
     */
    private void setTotalTimeText(final String messageText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(messageText);
        }
    }

    /**
     * -1 means no explicit colour: activeColor then comes from the text colour of the theme named
     * by the toolbar_theme attribute, and stays unchanged when that attribute resolves to 0. Any
     * other value, such as the swatch title colour from onToolbarSwatchReady, is used directly.
     */
    private void applyThemeColors(final int toolbarThemeColor) {
        if (toolbarThemeColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = toolbarThemeColor;
        }
        // inactiveColor starts equal to activeColor and is dimmed through getInactiveColor only
        // when a toolbar theme exists.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators are reset to the inactive tint here. updateShuffleIndicator and
        // updateRepeatIndicator recolour them with the real modes, as onServiceConnected does
        // after binding.
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Third step of the sound-setting chain; here ringtoneType is a RingtoneManager type. Checks
     * run in order: external storage mounted, a playlist present, a valid index, an item that is
     * not a live stream, and, for TYPE_RINGTONE only, a device with telephony. Each failure shows
     * its own toast. When all pass, the item, the playlist's folder and the type are sent to
     * SetRingtoneService.
     */
    private void setAsSound(final int selectedItem, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem audio = ((playlist.isValidIndex(selectedItem)) ? playlist.getItem(selectedItem) : null);
                if (audio != null) {
                    if (audio.type.isLive()) {
                        // getRingtoneTypeName accepts this value because every caller of
                        // setAsSound passes one of the three RingtoneManager types it maps.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.syrefen.burung.merpati.dara.SetRingtoneService.AUDIO_ITEM", audio);
                        intent.putExtra("com.syrefen.burung.merpati.dara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.syrefen.burung.merpati.dara.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(final String messageText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(messageText);
        }
    }

    /**
     * Starts playback at position through the service. The adapter's item only confirms that the
     * row exists; the service receives the whole playlist and the index as TRACK_INDEX. The
     * service is started with startService rather than only bound, and a bind follows when the
     * activity is not bound yet.
     */
    private void playTrackAt(final int position) {
        if (playlist != null) {
            // The local index moves even when no service is available, so the list's current row
            // changes either way.
            playlist.setCurrentIndex(position);
        }
        AudioItem audio = null;
        PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
        if (adapter != null) {
            audio = (AudioItem)adapter.getItem(position);
        }
        if (audio != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.syrefen.burung.merpati.dara.extra.TRACK_INDEX", position);
            startService(intent);
            // Nulling trackTitleView makes the next updateSeekBar call set the title from the
            // service's now-playing text, since it does that only while the cached view is null.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                // The play intent is reused for binding, and onServiceConnected later refreshes
                // the seek bar. serviceBindRequested is set first, so onStart does not bind a
                // second time.
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Returns "audio_event": the lower-cased type name followed by "_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM (1, 2 and 4) to display
     * strings; any other value, such as 3, throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        String ringtoneTypeName;
        switch (ringtoneType) {
            case (RingtoneManager.TYPE_RINGTONE): {
                ringtoneTypeName = getString(R.string.ringtone);
            } break;
            case (RingtoneManager.TYPE_NOTIFICATION): {
                ringtoneTypeName = getString(R.string.notification_sound);
            } break;
            case (RingtoneManager.TYPE_ALARM): {
                ringtoneTypeName = getString(R.string.alarm_sound);
            } break;
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return ringtoneTypeName;
    }

    /**
     * statusText is updated before the view lookup, so onSaveInstanceState and the stopped-state
     * checks see the latest title even when the view is absent.
     */
    private void setTrackTitle(final String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from four resource arrays: files, titles,
     * descriptions and track types. The builder's playlist goes into the manager's static slot
     * before startService, along with SAVE_AFTER_EXPANDING and PLAYLIST_FILENAME.
     * PlaylistManagerReceiver installs the result on PLAYLIST_EXPANDED, and on an ERROR_EXPANDING
     * status it hides the progress shown here.
     */
    void expandPlaylist() {
        Intent expandService = new Intent("com.syrefen.burung.merpati.dara.Audio270347.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio270347_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.playlistId = "Audio270347/playlist_753552_672437_270347";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.className = this.getClass().getName();
        Audio270347_PlaylistManager.setPlaylist(playlistBuilder.build());
        expandService.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILES_RES_ID", R.array.Audio270347_track_files);
        expandService.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio270347_track_titles);
        expandService.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio270347_track_descriptions);
        expandService.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio270347_track_types);
        expandService.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandService.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandService);
        showRefreshAction();
    }

    /**
     * Points the list at the current playlist. On first use it creates the adapter, with this
     * activity as the click and context menu listener; later it swaps the playlist into the
     * existing adapter. It then scrolls to the position saved by savePlaybackState, or to 0 when
     * none was saved.
     */
    void refreshPlaylistView() {
        if (recyclerView != null) {
            PlaylistAdapter adapter;
            if (recyclerView.getAdapter() == null) {
                adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio270347);
                recyclerView.setAdapter(adapter);
            } else {
                adapter = ((PlaylistAdapter)recyclerView.getAdapter());
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // getPreferences opens this activity's own preference file, separate from the
            // PREFS_NAME file that holds the modes.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                final int index = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // on a fresh launch, start the first track unless the service is already busy with this playlist
            if (freshLaunch && playlist != null && audioService != null) {
                final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play happens when the service is stopped, or is paused on another playlist;
                // a service paused on this playlist stays paused. Without a bound service,
                // freshLaunch stays true, so onServiceConnected makes the same decision later.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
                freshLaunch = false;
            }
        }
    }

    /**
     * The stored preference wins. OFF is the default when nothing is stored, so the playlist and
     * service fallbacks are reached only if getSharedPreferences returns null. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode result = null;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            result = RepeatMode.valueOf(settings.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same scheme as getRepeatMode, with PREF_PLAYLIST_MODE as the key and SEQUENTIAL as the
     * default.
     */
    private ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode itemsMenuId = null;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            itemsMenuId = Playlist.ShuffleMode.valueOf(settings.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (itemsMenuId == null) {
            if (playlist != null) {
                itemsMenuId = playlist.shuffleMode;
            } else if (audioService != null) {
                itemsMenuId = audioService.getShuffleMode();
            } else {
                itemsMenuId = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return itemsMenuId;
    }

    /**
     * Writes the list scroll position, the player state name and the current track index to the
     * activity's preferences; refreshPlaylistView reads listIndex back. Nothing is saved before
     * onCreate has set layoutManager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // get the adapter position of the first completely visible item
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition gives NO_POSITION (-1) when no row is fully
            // visible, for example with an empty list or a single row taller than the screen, so 0
            // is stored instead.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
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

    private boolean isCurrentPlaylistPlaying() {
        // Compares by content through isSamePlaylist; a null playlist or service gives false.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Settings.System.canWrite exists only from API 23; earlier versions have no such check, so
     * true is returned there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true);
    }

    /**
     * A device without a voice radio, such as a Wi-Fi-only tablet, reports PHONE_TYPE_NONE, which
     * gives false and both hides and blocks the ringtone option. A missing TelephonyManager counts
     * as telephony present.
     */
    private boolean hasTelephony() {
        boolean hasSim = false;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasSim = true;
        }
        return hasSim;
    }

    /**
     * Expands the refresh item's action view to show progress. Before the menu exists, it sets
     * startProgressPending instead, so onCreateOptionsMenu can do it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Also clears the pending flag, so a progress request made before the menu existed is dropped.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Refreshes the seek bar, time labels, title and buttons from the service. The bar stays
     * disabled when there is no service or the service plays another playlist. A position or
     * duration of -1 shows "0:00"; otherwise TimeFormatter formats it. The bar's maximum is the
     * duration, so progress and time share the service's units.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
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
                    // While the service plays, progressUpdater runs one second later and keeps
                    // requeueing itself for as long as playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only changes made by the user seek the service, and only when it holds this
                // playlist; calls to setProgress from code arrive with fromUser false and are
                // ignored. The time label follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Puts the current playlist into the manager's static slot before starting SAVE for
     * PLAYLIST_FILENAME; onStop calls this only for expandable playlists when no save is already
     * running.
     */
    private void savePlaylist() {
        Intent saveService = new Intent("com.syrefen.burung.merpati.dara.Audio270347.PlaylistManager.action.SAVE", null, this, Audio270347_PlaylistManager.class);
        saveService.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio270347_PlaylistManager.setPlaylist(playlist);
        startService(saveService);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onTrackClick(final int position) {
        if (position >= 0) {
            playTrackAt(position);
            String event = getAnalyticsEventName();
            String activity = getActivityTitleForAnalytics();
        }
    }

    /**
     * Every entry carries itemIndex as its item id and its action as the group id, which
     * onContextItemSelected decodes. An invalid index produces an empty menu. A null item still
     * gets the sound and share entries under the generic title, but no track info entry.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem audio = playlist.getItem(itemIndex);
            if (audio != null) {
                menu.setHeaderTitle(audio.title);
                menu.add(CONTEXTMENU_GROUP_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(CONTEXTMENU_GROUP_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXTMENU_GROUP_NOTIFICATION, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXTMENU_GROUP_ALARM, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXTMENU_GROUP_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio270347_activity_title);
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

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Runs on return from the system write-settings screen. If access is now granted and a
        // request is pending, the chain moves on to the storage permission step; otherwise the
        // pending pair is dropped. Only canWriteSettings is consulted, not resultCode.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    requestRingtoneWithPermission(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View v) {
        if (v != null) {
            switch (v.getId()) {
                // Play hands the local playlist to the service again and plays from its current
                // index, or from 0 without a playlist. PLAYER_TYPE 0 matches the extra on
                // onStart's bind intent.
                case (R.id.play): {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        i.putExtra("com.syrefen.burung.merpati.dara.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
                        i.putExtra("com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE", 0);
                        startService(i);
                        String event = getAnalyticsEventName();
                        String activity = getActivityTitleForAnalytics();
                    }
                } break;
                case (R.id.pause): {
                    if (audioService != null) {
                        Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                } break;
                case (R.id.stop): {
                    if (audioService != null) {
                        Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                } break;
                case (R.id.prev): {
                    // When the service holds this playlist, prev and next are sent to it as
                    // actions. Otherwise only the local current index moves and the list is
                    // redrawn to show the new row; no playback starts.
                    if (isCurrentPlaylistPlaying()) {
                        Intent i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(i);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } break;
                case (R.id.next): {
                    if (isCurrentPlaylistPlaying()) {
                        Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(i);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } break;
                case (R.id.indicator_shuffle): {
                    // Shuffle toggles between its two modes, based on the stored mode rather than
                    // on the playlist's field.
                    if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                } break;
                case (R.id.indicator_repeat): {
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each
                    // new state.
                    RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF: {
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        } break;
                        case ONE_TRACK: {
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        } break;
                        case ALL_TRACKS: {
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        } break;
                        default: {
                            // nothing to do here
                        } break;
                    }
                } break;
                default: {
                    // nothing to do here
                } break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean result = false;
        // The item id is the playlist index set by onCreateTrackContextMenu. An id of -1, or a
        // group not listed here, goes to the superclass. Every listed group returns true, even
        // when its action did nothing.
        final int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case (CONTEXTMENU_GROUP_RINGTONE): {
                    if (ringtoneMenuEnabled) {
                        // Setting a sound is a chain: write-settings access first
                        // (requestWriteSettingsPermission, resumed in onActivityResult), then
                        // storage (requestRingtoneWithPermission, resumed in
                        // onRequestPermissionsResult), and finally setAsSound.
                        if (canWriteSettings()) {
                            requestRingtoneWithPermission(PERMISSION_REQUEST_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
                        }
                    }
                    result = true;
                } break;
                case (CONTEXTMENU_GROUP_NOTIFICATION): {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneWithPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, index);
                        }
                    }
                    result = true;
                } break;
                case (CONTEXTMENU_GROUP_ALARM): {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneWithPermission(PERMISSION_REQUEST_ALARM_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, index);
                        }
                    }
                    result = true;
                } break;
                case (CONTEXTMENU_GROUP_SHARE): {
                    if (shareMenuEnabled) {
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem audio = playlist.getItem(index);
                            if (audio != null) {
                                // Example: title "Song" with artist "A" gives the listening_to
                                // text around "Song (A)". An item with neither title nor URL gives
                                // "", which is replaced by the app-name text.
                                String shareSubject = getNowPlayingText(audio);
                                if (shareSubject.length() == 0) {
                                    shareSubject = getString(R.string.listening_to, AppNameUtils.getAppName(this, themeColor));
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, shareSubject);
                            } else {
                                Toast.makeText(Audio270347.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio270347.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    result = true;
                } break;
                case (CONTEXTMENU_GROUP_TRACK_INFO): {
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(index);
                        if (audio != null) {
                            boolean isLiveStream = audio.type.isLive();
                            // Only the item is recorded here; showDialog runs onPrepareDialog for
                            // DIALOG_GETTING_INFO, which starts the matching fetch task.
                            pendingTrackInfoItem = audio;
                            showDialog(DIALOG_GETTING_INFO);
                        }
                    }
                    result = true;
                } break;
                case (CONTEXTMENU_GROUP_CACHE_WITH_AUTOPLAY): {
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(index);
                        // Caching is offered only for downloadable items that are not live. A
                        // bound cache service gets the call directly; otherwise an intent starts
                        // AudioCacheService with the URL and an AUTOPLAY flag that matches the
                        // third download argument.
                        if (audio != null && audio.isDownloadable() && !audio.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audio.url, false, true);
                            } else {
                                Intent i = new Intent("com.syrefen.burung.merpati.dara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI", audio.url);
                                i.putExtra("com.syrefen.burung.merpati.dara.extra.AUTOPLAY", true);
                                startService(i);
                            }
                            String event = getAnalyticsEventName();
                            String activity = getActivityTitleForAnalytics();
                        }
                    }
                    result = true;
                } break;
                case (CONTEXTMENU_GROUP_CACHE): {
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(index);
                        if (audio != null && audio.isDownloadable() && !audio.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audio.url, false, false);
                            } else {
                                Intent i = new Intent("com.syrefen.burung.merpati.dara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI", audio.url);
                                i.putExtra("com.syrefen.burung.merpati.dara.extra.AUTOPLAY", false);
                                startService(i);
                            }
                        }
                    }
                    result = true;
                } break;
                case (CONTEXTMENU_GROUP_DELETE_CACHE): {
                    // Cancelling a download needs a bound cache service; without one, nothing
                    // happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem audio = playlist.getItem(index);
                        if (audio != null) {
                            cacheService.cancelDownload(audio.url);
                        }
                    }
                    result = true;
                } break;
                case (CONTEXTMENU_GROUP_PLAY_NOW): {
                    playTrackAt(index);
                    String event = getAnalyticsEventName();
                    String activity = getActivityTitleForAnalytics();
                    result = true;
                } break;
                case (CONTEXTMENU_GROUP_PLAY_NEXT): {
                    playTrackAt(index);
                    String event = getAnalyticsEventName();
                    String activity = getActivityTitleForAnalytics();
                    result = true;
                } break;
                case (CONTEXTMENU_GROUP_PAUSE): {
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only on the track the service is currently on in this
                        // same playlist, and both reset startIndex and autoplay before sending the
                        // action.
                        final boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    result = true;
                } break;
                case (CONTEXTMENU_GROUP_STOP_PLAYING): {
                    if (audioService != null && playlist != null) {
                        final boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    result = true;
                } break;
                case (CONTEXTMENU_GROUP_REWIND): {
                    if (audioService != null && playlist != null) {
                        boolean rewound;
                        // Rewind seeks the current track to 0 and resets its stored cache
                        // progress. For any other track, only the cache progress is reset, which
                        // needs a bound cache service. The list redraws when either case happened.
                        final boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            rewound = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            rewound = true;
                        } else {
                            rewound = false;
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                } break;
                case (CONTEXTMENU_GROUP_CLEAR_CACHE): {
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(index);
                        if (audio != null) {
                            // Deleting a cached file works with or without a bound cache service,
                            // falling back to the DELETE intent.
                            if (cacheService != null) {
                                cacheService.deleteFile(audio.url);
                            } else {
                                Intent i = new Intent("com.syrefen.burung.merpati.dara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI", audio.url);
                                startService(i);
                            }
                        }
                    }
                    result = true;
                } break;
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Builds the controls and the list, restores the dialog and progress state, and prepares
        // the playlist, either built synchronously from resource arrays or requested from the
        // playlist manager, whose answer arrives later by broadcast. The audio service is bound
        // later, in onStart.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio270347_activity_title);
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout; if inflate
            // returns null, the stub is hidden.
            controls.setInflatedId(-1);
            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            // The six control views found here all route to onClick, which dispatches on the view
            // id.
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = AppNameUtils.getThemeColor(this);
        }
        boolean showTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVE_TRACK_INFO_SHOWING);
            lastBadHtml = savedInstanceState.getString(SAVE_LAST_BAD_HTML);
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable(SAVE_TRACK_INFO_ITEM);
            // A saved pending item means a fetch was under way. Together with a showing dialog, it
            // makes maxAgeMillis 0 below.
            showTrackInfo = (pendingTrackInfoItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(SAVE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVE_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(SAVE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean(SAVE_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(SAVE_NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(SAVE_PLAYLIST_IS_EXPANDABLE);
        }
        // Only a start without saved state counts as fresh, so a recreated activity never triggers
        // the first-track auto-play.
        freshLaunch = (savedInstanceState == null);
        // While the manager is already loading, no new request is sent. The expandable flags are
        // set only on a fresh start, and progress is shown when an expansion is running.
        if (!Audio270347_PlaylistManager.isLoading(this)) {
            // start loading the playlist, if necessary
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio270347_track_types, R.array.Audio270347_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; 0 is passed instead while the
                // track info dialog or its fetch is being restored.
                final long maxAgeMillis = ((!showingTrackInfo && !showTrackInfo) ? (24 * 60 * 60 * 1000) : 0);
                loadPlaylist(maxAgeMillis);
            } else {
                // create playlist from static resources
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.playlistId = "Audio270347/playlist_753552_672437_270347";
                // The static path is built immediately and shown by refreshPlaylistView; no
                // manager broadcast follows it.
                Playlist.PlaylistExpander loadedBuilder = playlistBuilder.fromResources(this, R.array.Audio270347_track_files, R.array.Audio270347_track_titles, R.array.Audio270347_track_descriptions, R.array.Audio270347_track_types);
                loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedBuilder.shuffleMode = getShuffleMode();
                loadedBuilder.repeatMode = getRepeatMode();
                loadedBuilder.className = this.getClass().getName();
                playlist = loadedBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio270347_track_types, R.array.Audio270347_track_files); // set save-state variable for first time, if necessary
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio270347_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.setup(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks for colours from the toolbar theme; onToolbarSwatchReady calls this again once a
        // swatch colour is known.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Called once per managed dialog id until removeDialog. Later showDialog calls reuse the
        // instance and only rerun onPrepareDialog, which is why the contents are filled there.
        Dialog dialog;
        switch (id) {
            case (DIALOG_TRACK_INFO): {
                final LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        // OK and cancel both mark the dialog as closed, so a later save does not
                        // restore it.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            } break;
            case (DIALOG_GETTING_INFO): {
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // Cancelling stops the fetch task and drops the pending item, so it is
                        // neither saved nor restarted, and removeDialog discards the dialog
                        // instance. With no task running, nothing beyond the cancel happens.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
            } break;
            default: {
                dialog = super.onCreateDialog(id);
            } break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The share action is pinned to the toolbar with its icon, or removed entirely. The
        // refresh item is kept only when needRefreshAction is true, and a progress display
        // requested earlier is replayed once the item is found.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareAction.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Cancels an unfinished info task and drops the references it used. audioService is
        // cleared here because the binding itself ends in onStop.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case (R.id.refresh): {
                // Scroll position and player state are saved before the list is rebuilt, so
                // refreshPlaylistView can scroll back to the same place when the expanded list
                // arrives.
                savePlaybackState();
                expandPlaylist();
                String event = getAnalyticsEventName();
                String activity = getActivityTitleForAnalytics();
                result = true;
            } break;
            case (R.id.goto_current_track): {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
            } break;
            case (R.id.share): {
                String shareSubject = "";
                // Share prefers the service's now-playing text unless it is empty or equals
                // no_track, then appends the current item's URL for remote items. Example: text
                // "Song" on a remote item gives the listening_to text around "Song", a space, then
                // the URL; with no usable text, it is the URL alone.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareSubject = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareSubject.length() > 0) {
                            shareSubject += " ";
                        }
                        shareSubject += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareSubject = getNowPlayingText(playlist.getCurrentItem());
                }
                if (shareSubject.length() == 0) {
                    shareSubject = getString(R.string.listening_to, AppNameUtils.getAppName(this, themeColor));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareSubject);
                startActivity(share);
                result = true;
            } break;
            case (R.id.stop): {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                result = true;
            } break;
            case (R.id.shuffle_mode_on): {
                // The shuffle items leave result false, so super.onOptionsItemSelected also
                // receives them.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            } break;
            case (R.id.shuffle_mode_off): {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            } break;
            case (R.id.repeat_mode_off): {
                // The repeat items change nothing without a playlist, and then also fall through
                // to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
            } break;
            case (R.id.repeat_mode_all): {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
            } break;
            case (R.id.repeat_mode_single): {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
            } break;
            default: {
                // nothing to do
            } break;
        }
        return (result || super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll and player state are saved on every pause, not only when the activity finishes.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // For DIALOG_TRACK_INFO, fills the dialog from the trackInfo fields. For
        // DIALOG_GETTING_INFO, starts the fetch for pendingTrackInfoItem; the task's listener
        // later leads to showTrackInfo.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case (DIALOG_TRACK_INFO): {
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // The title never hides; an empty one shows the track_has_no_title text.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(trackInfoTitle);
                    }
                }
                // Each optional section (artist, album, year, server text and description) has a
                // heading, a divider line and a text view. All three are hidden together when the
                // value is null or empty, and shown with the text otherwise.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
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
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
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
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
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
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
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
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new description has been
                            // laid out; the scroll offset is restored only when a description is
                            // present.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            } break;
            case (DIALOG_GETTING_INFO): {
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // A live stream's status page is fetched through MetadataFetchTask with
                    // Audio270347_StatusPageListener, unless its URL matches lastBadHtml, in which
                    // case empty metadata is shown at once.
                    if (item.type.isLive()) {
                        if (isNewErrorHtml(item.url)) {
                            pendingTrackInfoItem = item;
                            MetadataFetchTask shoutcastInfoTask = new MetadataFetchTask(new Audio270347_StatusPageListener(this, item));
                            trackInfoTask = shoutcastInfoTask;
                            shoutcastInfoTask.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        Audio270347_TrackInfoCallback listener = new Audio270347_TrackInfoCallback(this, item);
                        if (item.isAsset()) { // file in the app's assets
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String assetPath = item.url;
                                // Assets are opened relative to the playlist folder. For example,
                                // folder "audio" and URL "a.mp3" open "audio/a.mp3"; a null or
                                // empty folder uses the URL as is.
                                final String folderName = (playlist != null) ? playlist.folder : null;
                                if (folderName != null && !"".equals(folderName)) {
                                    assetPath = folderName + "/" + assetPath;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(assetPath);
                                assetInfoTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (final IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio270347_AssetOpenFailedRunnable(this, item));
                                }
                            }
                        } else { // URL
                            // Remote items that are not live go to StreamMetadataTask, with the
                            // same callback used for assets.
                            StreamMetadataTask metadataTask = new StreamMetadataTask(listener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.url});
                        }
                    }
                } else if (handler != null) {
                    // With no pending item, Audio270347_NoTrackInfoRunnable is posted instead of
                    // starting a task.
                    handler.post(new Audio270347_NoTrackInfoRunnable(this));
                }
            } break;
            default: {
                // nothing to do here
            } break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Before each display, checks the submenu entries that match the stored modes. Any shuffle
        // mode other than SEQUENTIAL checks shuffle_mode_on, and a repeat mode not listed checks
        // repeat_mode_off.
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleModeSubMenu = shuffleMode.getSubMenu();
            if (shuffleModeSubMenu != null) {
                ShuffleMode playlistMode = getShuffleMode();
                int itemsMenuId;
                itemsMenuId = (playlistMode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeOff = shuffleModeSubMenu.findItem(itemsMenuId);
                if (shuffleModeOff != null) {
                    shuffleModeOff.setChecked(true);
                }
            }
        }
        MenuItem gotoMode = menu.findItem(R.id.repeat_mode);
        if (gotoMode != null) {
            SubMenu gotoModeSubMenu = gotoMode.getSubMenu();
            if (gotoModeSubMenu != null) {
                int itemsMenuId;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        itemsMenuId = R.id.repeat_mode_off;
                    } break;
                    case ONE_TRACK: {
                        itemsMenuId = R.id.repeat_mode_single;
                    } break;
                    case ALL_TRACKS: {
                        itemsMenuId = R.id.repeat_mode_all;
                    } break;
                    default: {
                        itemsMenuId = R.id.repeat_mode_off;
                    } break;
                }
                MenuItem repeatModeMenuItem = gotoModeSubMenu.findItem(itemsMenuId);
                if (repeatModeMenuItem != null) {
                    repeatModeMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // The request code is the PERMISSION_REQUEST_* value from requestRingtoneWithPermission,
        // and the index comes from pendingItemIndex because this callback carries no track. Only
        // the first grant result is checked, since one permission is requested. The pending pair
        // is cleared after every code.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case PERMISSION_REQUEST_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case PERMISSION_REQUEST_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
            } break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Runs only for an expandable playlist. An EXPANDED status runs the expansion again, SAVED
        // reloads from file with a one-day maximum age (86,400,000 ms), and any other status does
        // nothing.
        if (this.playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio270347_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            } else {
                // nothing to do here
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that an instance is being retained across a configuration change; onPause sets the
        // flag back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is stored only when non-null, so getParcelable in onCreate returns null
        // otherwise.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(SAVE_TRACK_INFO_ITEM, pendingTrackInfoItem);
        }
        outState.putString(SAVE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SAVE_TRACK_INFO_SHOWING, showingTrackInfo);
        // The scroll offset is read live from the dialog's scroll view. When the dialog is not
        // showing, no offset is stored and onCreate reads back 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(SAVE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SAVE_START_PROGRESS, startProgressPending);
        outState.putBoolean(SAVE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SAVE_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        outState.putString(SAVE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playbackType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action unless the activity is already bound or a bind is still
        // pending; PLAYER_TYPE 0 matches the play intents.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent i = new Intent("com.syrefen.burung.merpati.dara.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE", 0);
            bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once per start cycle and set back to null in
        // onStop, so a second onStart without an onStop in between does not register it twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.syrefen.burung.merpati.dara.broadcast.STATE_CHANGED");
            filter.addAction("com.syrefen.burung.merpati.dara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.syrefen.burung.merpati.dara.broadcast.POSITION_CHANGED");
            filter.addAction("com.syrefen.burung.merpati.dara.broadcast.TRACK_CHANGED");
            filter.addAction("com.syrefen.burung.merpati.dara.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Passing AudioService.BROADCAST_PERMISSION limits delivery to senders that hold
                // that permission.
                registerReceiver(audioServiceReceiver, filter, AudioService.BROADCAST_PERMISSION, null);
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
            IntentFilter intentFilter = new IntentFilter("com.syrefen.burung.merpati.dara.Audio270347.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.syrefen.burung.merpati.dara.Audio270347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.syrefen.burung.merpati.dara.Audio270347.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.syrefen.burung.merpati.dara.Audio270347.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.syrefen.burung.merpati.dara.Audio270347.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // The service is usually not connected yet at this point, so the bar stays disabled until
        // onServiceConnected calls updateSeekBar again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only when it is expandable and no save is already running.
        if (this.playlistIsExpandable && !Audio270347_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService is also called for a bind that was requested but has not connected yet,
        // releasing that request.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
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

        // Cached views are dropped so they are looked up again on the next start;
        // hideRefreshAction also discards any pending progress request.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int swatchTitleTextColor) {
        // -1 means no swatch colour, and the controls bar keeps its background. applyThemeColors
        // still runs with the title colour, which may itself be -1 and then falls back to the
        // toolbar theme.
        if (swatchColor != -1) {
            toolbarBackground = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarBackground);
            }
        }
        applyThemeColors(swatchTitleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that brings cache entries in line with the playlist and the player. It
     * clears saved flags whose files are gone, starts queued downloads when auto-download is on,
     * and moves the PLAYING, STREAMING and PAUSED statuses to the track the service is on.
     * doInBackground returns whether anything changed, and onPostExecute redraws the list only in
     * that case. The activity is reached through the activity field.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio270347 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean hasCacheChanges = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean isCacheEnabled = CacheSettings.isCacheEnabled();
                boolean isAutoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For a playlist the service is not playing, AudioItem.empty() stands in as the
                    // player item, so isPlayerItem is false for every track.
                    AudioItem player = (isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    for (int count = activity.playlist.size(), index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audio = activity.playlist.getItem(index);
                        if (audio != null) {
                            String url = audio.url;
                            boolean isPlayerItem = audio.matches(player);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cache = activity.cacheService.getItem(url);
                                // drop the cached flag when the cached file is gone or caching is off
                                if (cache.saved && !(isCacheEnabled && activity.cacheService != null && url != null && url.length() > 0 && new File(activity.cacheService.getFilePath(url)).exists())) {
                                    activity.cacheService.setSaved(url, false);
                                    hasCacheChanges = true;
                                }
                                CacheItem.CacheState cacheState = cache.status;
                                // With auto-download on, a QUEUED item that is downloadable and
                                // not live starts downloading; this does not count as a change
                                // here.
                                if (isAutoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audio.isDownloadable() && !audio.type.isLive()) {
                                        activity.cacheService.download(audio.url, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // PLAYING or STREAMING on an item that is not the service's
                                    // current item in this playlist becomes STOPPED, so a single
                                    // row at most shows as active.
                                    if (!isServicePlaylist || !isPlayerItem) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        hasCacheChanges = true;
                                    }
                                }
                            }
                            // The service's current item takes STREAMING or PLAYING while the
                            // service plays, and PAUSED while it is paused; a stopped service
                            // leaves the status alone.
                            if (isServicePlaylist && isPlayerItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        hasCacheChanges = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        hasCacheChanges = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    hasCacheChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the saved-file check runs.
                    for (int count = activity.playlist.size(), index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audio = activity.playlist.getItem(index);
                        if (audio != null) {
                            String url = audio.url;
                            if (activity.cacheService.hasItem(url)) {
                                if (activity.cacheService.getItem(url).saved && !(isCacheEnabled && activity.cacheService != null && url != null && url.length() > 0 && new File(activity.cacheService.getFilePath(url)).exists())) {
                                    activity.cacheService.setSaved(url, false);
                                    hasCacheChanges = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(hasCacheChanges);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // onPostExecute runs on the UI thread, which is why the adapter is touched here and
            // not in doInBackground.
            final boolean hasCacheChanges = (Boolean)result;
            if (!isCancelled()) {
                if (hasCacheChanges && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.syrefen.burung.merpati.dara.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing
            } else if ("com.syrefen.burung.merpati.dara.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Installs the playlist the manager finished loading or expanding, starts an expansion
            // when loading failed, and hides progress on an expansion error.
            final String action = intent.getAction();
            if ("com.syrefen.burung.merpati.dara.Audio270347.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced: true when the service has no
                // playlist or holds the one being replaced. It can be true only with a bound
                // service, so the later setPlaylist call has a service to call.
                boolean wasExpandable = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        wasExpandable = true;
                    }
                }
                // The stored modes override whatever modes the loaded file carried.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio270347_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved back under PLAYLIST_FILENAME right away.
                    savePlaylist();
                    // Even when syncPlaylistWithService returned early, a service that had no
                    // playlist or held the old one receives the new list here.
                    if (wasExpandable) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null) {
                        // A paused player on this playlist blinks its time label again after the
                        // reload.
                        if (isCurrentPlaylistPlaying() && audioService.getState() == PlayerState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            } else if ("com.syrefen.burung.merpati.dara.Audio270347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, the list is rebuilt from resources; the result
                // comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.syrefen.burung.merpati.dara.Audio270347.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a load, but without the save, since expandPlaylist already set
                // SAVE_AFTER_EXPANDING, and with progress hidden at the end.
                boolean wasExpandable = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        wasExpandable = true;
                    }
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio270347_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (wasExpandable) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.syrefen.burung.merpati.dara.Audio270347.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.syrefen.burung.merpati.dara.Audio270347.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // STATUS carries a PlaylistStatus name. Only ERROR_EXPANDING hides the refresh
                    // progress; other error states leave it as it is.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                        } break;
                        default: {
                            // Do nothing
                        } break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this activity's playlist, so a
            // service playing another playlist does not change this screen.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.syrefen.burung.merpati.dara.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.STATE");
                final int playerType = intent.getIntExtra("com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE", 0);
                // STATE must hold a PlayerState constant name; valueOf throws for any other
                // string.
                final PlayerState currentState = PlayerState.valueOf(playerState);
                switch (currentState) {
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        // A blinking current-time label marks the Paused state. Playing, Preparing
                        // and Stopped stop the blink and leave the label visible.
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    } break;
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    } break;
                    // Preparing shows the new title and a zeroed position before the track starts.
                    case Preparing: {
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
                    } break;
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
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
                        // Stopped clears the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    } break;
                    default: {
                        // Do nothing
                    } break;
                }
                // The list is redrawn so each row reflects the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.syrefen.burung.merpati.dara.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position updates move the bar only once updateSeekBar has found it.
                    int progress = intent.getIntExtra("com.syrefen.burung.merpati.dara.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.syrefen.burung.merpati.dara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    // a stopped player clears the title unless it already shows "no track"
                    if (audioService != null && audioService.getState() == PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.syrefen.burung.merpati.dara.broadcast.TRACK_CHANGED".equals(action)) {
                // Do nothing
            } else if ("com.syrefen.burung.merpati.dara.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text; a null message changes nothing.
                String errorText = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            } else {
                // Do nothing
            }
        }
    }

    /**
     * Defines callbacks for interaction with the audio service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // The service comes from the binder's serviceReference. After marking the binding, the
            // seek bar is refreshed, and a paused player starts the blinking time label.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == PlayerState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives the local playlist with
                // autoplay off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // For the same playlist, the activity adopts the service's instance, so both
                    // work on one object and the list shows the service's current track.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Play the first track on a fresh launch unless the service is already busy with this playlist
                if (freshLaunch) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrackAt(0);
                    }
                    freshLaunch = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Defines callbacks for interaction with the cache service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // Stores the cache service once bound and hands it the cache data file name for this
            // activity.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.queueFile("Audio270347_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            cacheServiceBound = false;
            // Clears the bound flag and the cached state together.
            cacheState = null;
        }
    };

    /**
     * Each run flips the current-time label between visible and invisible. BlinkController,
     * started for Paused and stopped for the other states, decides when it runs.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public final void run() {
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
     * Polls the service position once a second while it plays, and stops requeueing when playback
     * ends or the seek bar is gone. A position of -1 goes to setProgress, which clamps it to 0,
     * and "0:00" is shown.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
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
}
