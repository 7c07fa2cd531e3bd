/*
 * Runs an audio playlist screen. It loads or builds a playlist, shows it in a RecyclerView, and
 * drives a bound AudioService for playback and an AudioCacheService for downloads. Loading and
 * expansion run in Audio270317_PlaylistManager, which returns its result through a static current
 * playlist and broadcasts handled by PlaylistManagerReceiver. Player state comes back through
 * AudioServiceReceiver broadcasts and a once-a-second seek bar poll. The local `playlist` field
 * and the service's playlist are handed back and forth so both point at the same list when they
 * describe the same playlist. Shuffle and repeat modes are stored in SharedPreferences and
 * override the values a loaded playlist carries. onStart binds the service and registers
 * receivers, and onStop undoes both.
 */
package com.syrefen.burung.merpati.dara;

import android.Manifest;
import android.annotation.SuppressLint;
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

public class Audio270317 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextMenuListener {
	/**
	 * These three values are joined with PLAYLIST_RESOURCE_FOLDER into the playlist id in both
	 * expandPlaylist and onCreate, giving "Audio270317/playlist_753552_672437_270317". Both places
	 * must build the same id so that isSamePlaylist checks match across the two code paths.
	 */
	private final static String ALBUM = "672437";
	private final static String SIZE = "753552";
	private final static String DATE = "270317";
	
	/**
	 * One file name is passed to the PlaylistManager for the load, expand and save actions, so all
	 * three work on the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio270317_playlist.json";
	private static final String PLAYLIST_RESOURCE_FOLDER = "Audio270317";
    
    /**
     * Request codes 1 to 3 go to ActivityCompat.requestPermissions and are also kept in
     * pendingRequestCode. ensureStoragePermissionThenSet and onRequestPermissionsResult map them
     * to a RingtoneManager type. Code 50 is only used for the system write-settings screen, so
     * onActivityResult can tell that result apart from the permission codes.
     */
    final static int REQUEST_CODE_SAVE_RINGTONE = 1;
    final static int REQUEST_CODE_SAVE_NOTIFICATION = 2;
    final static int REQUEST_CODE_SAVE_ALARM = 3;
    final static int REQUEST_CODE_WRITE_SETTINGS = 50;
    
    /**
     * Ids passed to showDialog. onCreateDialog builds the dialog for each id, and onPrepareDialog
     * fills it every time it is shown.
     */
    private final static int DIALOG_TRACK_INFO_ID = 2;
    private final static int DIALOG_GETTING_TRACK_INFO_ID = 3;

    /**
     * Group ids for context menu entries. Each entry's item id is the playlist position of its
     * row, and onContextItemSelected switches on the group to decide the action for that position.
     */
    private final static int MENU_GROUP_RINGTONE = 1;
    private final static int MENU_GROUP_NOTIFICATION = 2;
    private final static int MENU_GROUP_ALARM = 3;
    private final static int MENU_GROUP_SHARE = 4;
    private final static int MENU_GROUP_TRACK_INFO = 6;
    private final static int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private final static int MENU_GROUP_SAVE_AS = 12;
    private final static int MENU_GROUP_STOP_DOWNLOADING = 13;
    private final static int MENU_GROUP_PLAY = 14;
    private final static int MENU_GROUP_PLAY_ONLY = 15;
    private final static int MENU_GROUP_PLAY_PAUSE = 16;
    private final static int MENU_GROUP_PLAY_STOP = 17;
    private final static int MENU_GROUP_PLAY_REWIND = 18;
    private final static int MENU_GROUP_DELETE_SAVED = 19;

    /**
     * Shuffle and repeat modes are stored under PREFS_NAME. The list index, player state and
     * current track go to getPreferences instead, which is a separate file private to this
     * activity.
     */
    private final static String PREFS_NAME = "com.syrefen.burung.merpati.dara.AudioActivity";
	private final static String PREF_LIST_INDEX = "listIndex";
	private final static String PREF_PLAYER_STATE = "playerState";
	private final static String PREF_CURRENT_TRACK = "currentTrack";
	private final static String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private final static String PREF_REPEAT_MODE = "REPEAT_MODE";
	
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate. Together they restore
	 * the track info dialog, the status line and the refresh flags after a configuration change.
	 */
	private final static String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private final static String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private final static String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private final static String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private final static String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private final static String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private final static String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private final static String KEY_LAST_BAD_HTML = "LastBad7Html";
	private final static String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private final static String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private final static String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private final static String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private final static String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private final static String KEY_STATUS_TEXT = "StatusText";

    /**
     * Actions SetRingtoneReceiver is registered for in onStart. They report the outcome of the
     * SetRingtoneService started by setRingtoneOfType.
     */
    private final static String BROADCAST_RINGTONE_SET = "com.syrefen.burung.merpati.dara.SetRingtoneService.RINGTONE_SET";
    private final static String BROADCAST_ERROR = "com.syrefen.burung.merpati.dara.SetRingtoneService.ERROR";
    
	/**
	 * Text for the track info dialog. showTrackInfo fills these fields, onSaveInstanceState keeps
	 * them, and onPrepareDialog hides any section whose value is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * isNewHtml compares a track URL against this value. It is restored from the bundle in
	 * onCreate and saved again in onSaveInstanceState.
	 */
	volatile String lastBadHtml;

    /**
     * A value of -1 means nothing is pending. Both fields are set before a permission dialog or
     * request and are reset to -1 on every outcome: grant, denial, cancel or negative button.
     * pendingRingtoneType receives the context menu item id, which is a playlist position. The
     * RingtoneManager type is chosen later from pendingRequestCode.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Stays -1 until onCreate reads the theme color. It is passed to AppNameUtils.getAppName when
     * building share text.
     */
    int themeColor = -1;
    private int toolbarColor;
    private String statusText;
	
	private View trackInfoView;

	private SeekBar seekBar;
	private TextView totalTimeText;
	private TextView currentTimeText;
	private TextView trackTitleText;
	private Playlist playlist;
	private CacheHandle playlistHelper;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
	private Toast toast = null;
	/**
	 * Both tints start out equal. applyThemeColors replaces them from the toolbar theme or a
	 * palette color, and the shuffle and repeat indicators switch between them.
	 */
	private int activeTint = 0xdfffffff;
	private int inactiveTint = 0xdfffffff;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item. startRefreshAnimation treats null as
	 * "menu not ready yet" and sets startProgressWhenReady so the spinner starts once the menu
	 * exists.
	 */
	private MenuItem refreshMenuItem;
	int trackInfoScrollY;
	boolean showingTrackInfo;
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private static boolean firstRun = true;
	private boolean blinkVisible = false;
	/**
	 * A Handler created with no looper argument binds to the looper of the creating thread, which
	 * is the main thread for an activity. showTrackInfo and onPrepareDialog post through it so UI
	 * changes run there even when a background fetch calls in.
	 */
	private final Handler mainHandler = new Handler();
	private int lastRotation = -1;

	/**
	 * True when the track resources describe a playlist that the PlaylistManager must expand. It
	 * decides between asynchronous loading in onCreate and a direct build from resources, and it
	 * gates the refresh work in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only when onCreate runs without a saved bundle. setupTrackList or onServiceConnected,
	 * whichever has both a playlist and a service first, may then auto-start track 0 once and
	 * clear the flag.
	 */
	private boolean needsInitialLoad;
	private boolean retainingConfiguration;
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    private AudioService audioService;
	/**
	 * serviceBound becomes true in onServiceConnected. bindRequested becomes true as soon as
	 * bindService is called. onStop checks both, so it unbinds even if the connection has not
	 * arrived yet, and onStart checks both so it never binds twice.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
    private PlayerType playerType = PlayerType.STREAM;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Always yields "audio_event".
	 */
	private static String buildEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Below API 23 the write-settings permission is granted at install, so only API 23 and later
	 * ask Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}
	
	/**
	 * Returns true when no TelephonyManager is available or when the phone type is anything other
	 * than PHONE_TYPE_NONE. The ringtone context entry and setRingtoneOfType both depend on this
	 * result.
	 */
	private boolean isNoCellularPhone() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * A single Toast is created once and reused, so a new message replaces the text of the one on
	 * screen instead of queueing behind it. Null or empty messages show nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Returns false for a null URL or for one equal to lastBadHtml. onPrepareDialog uses this to
	 * skip a live-stream metadata fetch for that URL.
	 */
	private boolean isNewHtml(String html) {
		return html != null && ! html.equals(lastBadHtml);
	}

	/**
	 * Needs a bound cache service and a non-empty URI. Presence is decided by checking the path
	 * that getFilePath maps the URI to on disk.
	 */
	private boolean isSavedFilePresent(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
			&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Maps the three RingtoneManager types to their display strings. Any other value throws
	 * IllegalArgumentException, so callers must pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
	 * TYPE_ALARM.
	 */
	private String getRingtoneTypeName(int type) {
		String ringtoneTypeName;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return ringtoneTypeName;
	}

	/**
	 * Stores the pending request, then asks the user to open the system write-settings screen for
	 * this package. The screen's result arrives in onActivityResult with
	 * REQUEST_CODE_WRITE_SETTINGS, which continues with the stored values. A negative button, back
	 * or outside tap clears them so a later result does nothing.
	 */
	private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// The package URI opens the write-settings page for this app directly
						// rather than a general list.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.syrefen.burung.merpati.dara"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		};
		// One listener serves both buttons and tells them apart by the `which` argument. A
		// separate cancel listener covers dismissal without a button.
		showChoiceDialog(
			getString(R.string.write_settings_permission_request),
			dialogOnClickListener,
			onCancelListener);
	}

	private void showChoiceDialog(String message, DialogInterface.OnClickListener dialogOnClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, dialogOnClickListener)
			.setNegativeButton(android.R.string.cancel, dialogOnClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	/**
	 * The TextView is looked up lazily because onStop clears the cached views. A layout without
	 * R.id.time_current leaves the field null, and the call does nothing.
	 */
	private void setCurrentTimeText(String s) {
		if (currentTimeText == null) currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null) currentTimeText.setText(s);
	}

	private void setTotalTimeText(String s) {
		if (totalTimeText == null) totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null) totalTimeText.setText(s);
	}

	/**
	 * The title is also recorded in statusText. onSaveInstanceState stores it so the status line
	 * survives rotation, and the receiver compares it against the no_track text when the player
	 * stops.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleText == null) trackTitleText = (TextView)findViewById(R.id.track_title);
		if (trackTitleText != null) trackTitleText.setText(title);
	}

	/**
	 * If storage permission is already granted, the request code is mapped straight to a
	 * RingtoneManager type. For example, REQUEST_CODE_SAVE_ALARM (3) with position 5 calls
	 * setRingtoneOfType(5, TYPE_ALARM), and then the pending fields are cleared. Otherwise the
	 * system permission request is sent, after a rationale dialog when the platform asks for one.
	 * Its answer arrives in onRequestPermissionsResult under the same request code, with the
	 * position still held in pendingRingtoneType.
	 */
	private void ensureStoragePermissionThenSet(int requestCode, final int ringtoneType) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is read from the field at click time, so
								// onRequestPermissionsResult receives the code that was stored
								// when the dialog was opened.
								ActivityCompat.requestPermissions(
									Audio270317.this,
									new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				};
				showChoiceDialog(
					getString(R.string.file_save_permission_request),
					dialogOnClickListener,
					onCancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
					new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			}
		} else { // we already have permission
			// An unknown request code matches no case. Nothing is set, but the pending fields are
			// still cleared.
			switch (requestCode) {
				case REQUEST_CODE_SAVE_RINGTONE:
					setRingtoneOfType(ringtoneType, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_CODE_SAVE_NOTIFICATION:
					setRingtoneOfType(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_CODE_SAVE_ALARM:
					setRingtoneOfType(ringtoneType, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

    /**
     * The mode is applied to both the local playlist and the service's playlist, and the local one
     * is reshuffled first. The service list is then shuffled only if its order differs from the
     * local list. When both fields refer to the same list, that shuffle has already happened and
     * it keeps the order it just got. Finally the indicator is redrawn, the mode is stored, and a
     * non-empty message is toasted.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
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
				// commit writes synchronously, so getPlaylistMode, which reads the stored value,
				// sees the new mode right after this returns.
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

    /**
     * The service, the local playlist, the indicator and the stored preference all receive the new
     * repeat mode. onPrepareOptionsMenu and onClick read it back through getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
		if (playlist != null) playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * The stored name takes priority, and OFF is the default when nothing is stored. Enum.valueOf
	 * throws IllegalArgumentException if the stored string is not a RepeatMode name.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			repeatMode = Playlist.RepeatMode.valueOf(settings.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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
	 * Works like getRepeatMode. The stored name wins, with SEQUENTIAL as the default, and an
	 * unknown stored name makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			playlistMode = Playlist.ShuffleMode.valueOf(settings.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

    /**
     * Pause is shown and play hidden only when `show` is true and the service holds this playlist.
     * Every other case shows play. For example, show true while the service plays another playlist
     * leaves play visible. The button views are looked up lazily, as for the time texts.
     */
    private void savePlayPauseButtonVisibility(boolean show) {
        boolean playing = show && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }
    
	/**
	 * `position` indexes the local playlist and `type` is a RingtoneManager type. The request is
	 * refused, each time with a long toast, when storage is not mounted, there is no playlist, the
	 * position is invalid or the track is live. Otherwise SetRingtoneService receives the item,
	 * the playlist folder and the type. It runs apart from this activity, and its outcome returns
	 * as broadcasts.
	 */
	private void setRingtoneOfType(final int position, final int type) {
		final String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) { // media is present and mounted at its location with read/write access
			if (playlist != null) {
				final AudioItem item = playlist.isValidIndex(position)?
					playlist.getItem(position) :
	                null;
				if (item != null) {
	                if (item.type.isLive()) {
	                    Toast.makeText(
	                        Audio270317.this,
	                        getString(
	                            R.string.unable_to_set_live_stream,
	                            getRingtoneTypeName(type)
	                        ),
	                        Toast.LENGTH_LONG
	                    ).show();
	                } else {
	                    // A TYPE_RINGTONE request goes ahead only when isNoCellularPhone() is
	                    // true. Notification and alarm sounds are never blocked by this check.
	                    if (isNoCellularPhone() || type != RingtoneManager.TYPE_RINGTONE) {
	                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
	                        setRingtoneIntent.putExtra("com.syrefen.burung.merpati.dara.SetRingtoneService.AUDIO_ITEM", item);
	                        setRingtoneIntent.putExtra("com.syrefen.burung.merpati.dara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	                        setRingtoneIntent.putExtra("com.syrefen.burung.merpati.dara.SetRingtoneService.RINGTONE_TYPE", type);
	                        startService(setRingtoneIntent);
	                    } else {
	                        Toast.makeText(
	                            Audio270317.this,
	                            R.string.unable_to_set_ringtone_on_wifi,
	                            Toast.LENGTH_LONG
	                        ).show();
	                    }
	                }
				} else {
					Toast.makeText(
	                    Audio270317.this,
	                    R.string.error_could_not_get_selected_item,
	                    Toast.LENGTH_LONG
	                ).show();
				}
			} else {
				Toast.makeText(
                    Audio270317.this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
                ).show();
			}
		} else {
			Toast.makeText(
                Audio270317.this,
                getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)
                ),
                Toast.LENGTH_LONG
            ).show();
		}
	}

    /**
     * If the options menu does not exist yet, the flag is raised instead. onCreateOptionsMenu
     * calls this method again once refreshMenuItem is set.
     */
    private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clearing the flag as well prevents a menu recreated later from restarting a spinner that has
	 * already been stopped.
	 */
	void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

    /**
     * maxAge is in milliseconds and is passed through unchanged. Callers here pass 86400000 (24
     * hours) or 0. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
     * PlaylistManagerReceiver turns NOT_LOADED into expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
		Intent loadIntent = new Intent("com.syrefen.burung.merpati.dara.Audio270317.PlaylistManager.action.LOAD", null, Audio270317.this, Audio270317_PlaylistManager.class);
		loadIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

    /**
     * Builds a playlist template with the id, the current stored modes and this class name, then
     * publishes it as the manager's static current playlist. Next it starts the EXPAND action with
     * the four track resource arrays and asks the manager to save afterwards. The answer comes
     * back as PLAYLIST_EXPANDED or ERROR, and both stop the spinner started here.
     */
    void expandPlaylist() {
		Intent expandIntent = new Intent("com.syrefen.burung.merpati.dara.Audio270317.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio270317_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.playlistId = PLAYLIST_RESOURCE_FOLDER + "/playlist_" + SIZE + '_' + ALBUM + '_' + DATE;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		// The template must be published before startService, because the manager reads the static
		// current playlist and not an intent extra.
		Audio270317_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILES_RES_ID", R.array.Audio270317_track_files);
		expandIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio270317_track_titles);
		expandIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio270317_track_descriptions);
		expandIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio270317_track_types);
		expandIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

    /**
     * The local playlist is handed over through the static current playlist, then the SAVE action
     * is started with the shared file name.
     */
    private void savePlaylist() {
		Intent saveIntent = new Intent("com.syrefen.burung.merpati.dara.Audio270317.PlaylistManager.action.SAVE", null, Audio270317.this, Audio270317_PlaylistManager.class);
		saveIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio270317_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Creates the adapter on the first call and only swaps its playlist on later calls, so row
	 * views are reused. The scroll position saved by savePlaybackState is restored. On a fresh
	 * start with both a playlist and a service, track 0 is started if the service is stopped, or
	 * paused on a different playlist. The flag is then cleared so this happens once. Without a
	 * service yet, onServiceConnected runs the same check.
	 */
	void setupTrackList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio270317));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) adapter.setPlaylist(playlist);
			}
		
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				int listIndex = settings.getInt(PREF_LIST_INDEX, 0);
				if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
			}
			if (needsInitialLoad && playlist != null && audioService != null) {
				boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! matchingPlaylist)) {
                    playTrackAt(0);
				}
				needsInitialLoad = false;
			}
		}
	}

	/**
	 * The local current index moves even when playback cannot start. Playback needs both an
	 * adapter row at `position` and a service. The play intent goes through startService so the
	 * service keeps running on its own, not only while bound. If the service is not yet bound, the
	 * same intent is used to bind it, and the seek bar is refreshed later by onServiceConnected.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem)adapter.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.syrefen.burung.merpati.dara.extra.TRACK_INDEX", position);
			startService(playIntent);
			// Clearing the cached title view makes the next updateSeekBar call setTrackTitle with
			// the service's now-playing text.
			trackTitleText = null;
			if (! serviceBound) {
				bindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	// Hands the freshly loaded playlist to the service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			// If the service has no playlist yet, the lookup below is skipped and the new list is
			// simply handed over.
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (! servicePlaylist.isEqualTo((Object)playlist)) {
					// The service is playing a different playlist, so it keeps its own list and
					// current track, and nothing is handed over.
					if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept if it still points at the service's current
					// item. Otherwise the item is searched for in the new list, first by identity
					// and then by URL, with -1 when absent. For example, if the playing item sits
					// at index 4 in the old list and at 2 in the new one, indexOf returns 2.
					int servicePos = servicePlaylist.getCurrentIndex();
					if (servicePos == -1 || ! AudioItem.areSame(servicePlaylist.getItem(servicePos), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							servicePos = newPlaylist.indexOf(item);
							if (servicePos == -1) {
								servicePos = newPlaylist.indexOfUrl(item.url);
							}
						} else {
							servicePos = -1;
						}
					}
					if (newPlaylist.isValidIndex(servicePos)) {
						newPlaylist.setCurrentIndex(servicePos);
					}
				}
				// Copying the service's state makes the list's playerState, which
				// savePlaybackState later stores, match the real player.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

    /**
     * ONE_TRACK shows the repeat-one icon in the active tint. ALL_TRACKS shows the repeat icon in
     * the active tint. OFF and anything else show the repeat icon in the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator;
		
		indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * SHUFFLE only changes the tint and keeps whatever drawable is set. Both other branches reset
	 * the shuffle icon and use the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator;
		indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
    }

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible (NO_POSITION). For
	 * example, a single row taller than the screen stores 0. The player state and current index
	 * are stored only when a playlist exists. setupTrackList reads the row index back from the
	 * same activity preferences.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			final int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			final int listIndex = firstPos != RecyclerView.NO_POSITION ? firstPos: 0;
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, listIndex);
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
	 * True whenever a service is connected and holds the same playlist, whether it is playing,
	 * paused or stopped. Most UI updates from the service are gated on this check.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

    /**
     * On connection the service object is taken from the binder and the seek bar is refreshed. The
     * time text starts blinking if the service is paused. Then the playlists are reconciled: if
     * the service holds this playlist, the activity adopts the service's object so both share one
     * current index. If the service's list is empty, the local list is handed to it. Finally the
     * one-time initial play check runs and both indicators are redrawn from the stored modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkHandler != null) blinkHandler.start();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // After this assignment the adapter and the service point to the same
                        // Playlist instance, so index changes made by the service show in the
                        // list.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                if (needsInitialLoad) {
                    boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && ! matchingPlaylist)) {
                        playTrackAt(0);
                    }
                    needsInitialLoad = false;
                }
            }
			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
        }

		// The platform calls this only when the connection is lost unexpectedly, not on
		// unbindService, so onStop resets serviceBound itself.
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Once connected, the service reference is kept for cache queries and downloads, and this
	 * screen's cache data file is queued.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.queueFile("Audio270317_cache.dat");
		}

        @Override
        public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			playlistHelper = null;
		}
	};

	/**
	 * Broadcasts are ignored unless the service holds this activity's playlist, so another
	 * screen's player cannot change these controls. STATE_CHANGED updates the buttons, seek bar,
	 * time text and blinking, and then redraws the list rows. POSITION_CHANGED moves the seek bar.
	 * NOW_PLAYING_TEXT_CHANGED and ERROR set the status line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (isPlayingCurrentPlaylist()) {
					if ("com.syrefen.burung.merpati.dara.broadcast.STATE_CHANGED".equals(action)) {
						String stateKey = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.STATE");
						intent.getIntExtra("com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE", 0);
						// A missing or unknown STATE extra makes valueOf throw, because the name
						// is passed straight to the enum.
						AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateKey);
						switch (state) {
							case Paused:
								savePlayPauseButtonVisibility(false);
								if (blinkHandler != null) blinkHandler.start();
								break;
							case Preparing:
								if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
								savePlayPauseButtonVisibility(true);
								// The blink may have left the time text INVISIBLE, so it is made
								// visible again whenever blinking stops.
								if (blinkHandler != null && currentTimeText != null) {
									blinkHandler.stop();
									currentTimeText.setVisibility(View.VISIBLE);
								}
								if (seekBar != null) seekBar.setProgress(0);
								setCurrentTimeText("0:00");
								break;
							case Stopped:
								if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
								if (seekBar != null) seekBar.setProgress(0);
								setCurrentTimeText("0:00");
								savePlayPauseButtonVisibility(false);
								if (blinkHandler != null && currentTimeText != null) {
									blinkHandler.stop();
									currentTimeText.setVisibility(View.VISIBLE);
								}
								// The title is blanked after a stop unless it already shows the
								// no_track text.
								if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
									setTrackTitle("");
								}
								break;
							case Playing:
								updateSeekBar();
								savePlayPauseButtonVisibility(true);
								if (blinkHandler != null && currentTimeText != null) {
									blinkHandler.stop();
									currentTimeText.setVisibility(View.VISIBLE);
								}
								break;
							default:
								break;
						}
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else if ("com.syrefen.burung.merpati.dara.broadcast.POSITION_CHANGED".equals(action)) {
						if (seekBar != null) {
							// The position is used both as seek bar progress and as the time text,
							// so it must use the same unit as the max set from getDuration in
							// updateSeekBar.
							int position = intent.getIntExtra("com.syrefen.burung.merpati.dara.extra.SEEK_POSITION", 0);
							seekBar.setProgress(position);
							setCurrentTimeText(TimeFormatter.format(position));
						}
					} else if ("com.syrefen.burung.merpati.dara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
						String newText = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.NOW_PLAYING_TEXT");
						// An empty or missing text shows no_track. A non-empty text is blanked
						// while the player is stopped and the status line does not show no_track,
						// which keeps the line empty after a stop.
						if (newText != null && newText.length() != 0) {
							if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
								statusText != null && ! statusText.equals(getString(R.string.no_track))) 
							{
								newText = "";
							}
						} else {
							newText = getString(R.string.no_track);
						}
						setTrackTitle(newText);
					} else if ("com.syrefen.burung.merpati.dara.broadcast.TRACK_CHANGED".equals(action)) {
					} else if ("com.syrefen.burung.merpati.dara.broadcast.ERROR".equals(action)) {
						String msg = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.ERROR_MESSAGE");
						if (msg != null)
							setTrackTitle(msg);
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
     * `activity` must be assigned before execute, because every step reads through it. The
     * background pass walks the playlist until it ends or the task is cancelled, and corrects the
     * cache records of tracks the cache service knows about. The result reports whether any record
     * changed, and onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio270317 activity;

        @Override
        protected final Boolean doInBackground(Void... args) {
			boolean anyChanges = false;
			
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Both settings are read once per run, so a change made during the walk takes
				// effect only on the next run.
				boolean removeDeletedSaved = CacheSettings.isCacheEnabled();
				boolean resumeQueuedStreams = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean matchingService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (matchingService) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						// This item only takes part in checks combined with matchingService, which
						// is false on this branch, so no track counts as current here.
						currentItem = AudioItem.empty();
					}
					int trackCount = activity.playlist.size();
					for (int index = 0; index < trackCount && ! isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String baseUri = item.url;
							boolean matchingItem = item.matches(currentItem);
							if (activity.audioCacheService.hasItem(baseUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(baseUri);
								// The saved flag is cleared when the file is missing from disk,
								// and also whenever caching is disabled, because then the file
								// check is skipped entirely.
								if (cacheItem.saved && ! (removeDeletedSaved && activity.isSavedFilePresent(baseUri))) {
									// The cache item should be marked as unsaved, as it doesn't exist in the file system
									activity.audioCacheService.setSaved(baseUri, false);
									anyChanges = true;
								}
								CacheItem.CacheState state = cacheItem.status;
								// With auto-download on, queued tracks that are downloadable and
								// not live restart their download without autoplay.
								if (resumeQueuedStreams && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && ! item.type.isLive()) {
										activity.audioCacheService.download(item.url, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING ||
											state == CacheItem.CacheState.STREAMING)
									&& ! (matchingService && matchingItem))
								{
									activity.audioCacheService.setStatus(baseUri, CacheItem.CacheState.STOPPED);
									anyChanges = true;
								}
							}
							// The current track's record is rewritten from the live player.
							// Streaming playback becomes STREAMING, local playback becomes
							// PLAYING, and a paused player becomes PAUSED. A stopped player leaves
							// the record as it is.
							if (matchingService && matchingItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(baseUri, CacheItem.CacheState.STREAMING);
										anyChanges = true;
									} else {
										activity.audioCacheService.setStatus(baseUri, CacheItem.CacheState.PLAYING);
										anyChanges = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(baseUri, CacheItem.CacheState.PAUSED);
									anyChanges = true;
								}
							}
						}
					}
				} else { // activity.audioService == null
					// Without a service only the saved-flag correction runs. Playback states are
					// left as they are because there is nothing to compare them against.
					int trackCount = activity.playlist.size();
					for (int index = 0; index < trackCount && ! isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String baseUri = item.url;
							if (activity.audioCacheService.hasItem(baseUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(baseUri);
								if (cacheItem.saved && ! (removeDeletedSaved && activity.isSavedFilePresent(baseUri))) {
									// The cache item should be marked as unsaved, as it doesn't exist in the file system
									activity.audioCacheService.setSaved(baseUri, false);
									anyChanges = true;
								}
							}
						}
					}
				}
			}
			return anyChanges;
		}
		
		@Override
		protected final void onPostExecute(Boolean anyChanges) {
            // A cancelled task does not touch the list. onStop cancels the task and drops the
            // reference.
            if (! isCancelled() && anyChanges && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
		}

		@Override
		protected final void onCancelled() {
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (BROADCAST_RINGTONE_SET.equals(action)) {
				} else if (BROADCAST_ERROR.equals(action)) {
				}
			}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's static current playlist, apply the stored modes
	 * to it, sync it to the service, rebind the adapter and redraw the indicators. LOADED also
	 * saves the list again, refreshes the seek bar and restarts blinking for a paused player.
	 * NOT_LOADED falls back to expandPlaylist. EXPANDED and an ERROR with ERROR_EXPANDING stop the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.syrefen.burung.merpati.dara.Audio270317.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before `playlist` is replaced, so it compares the service's list with
				// the previous local list. It is also true when the service has no playlist at
				// all.
				boolean matchingService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				Playlist currentPlaylist = Audio270317_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					// The stored modes are written onto the loaded list, so the user's last choice
					// overrides the modes saved with the playlist.
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncServicePlaylist(playlist);
					setupTrackList();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (matchingService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinkHandler != null) blinkHandler.start();
					}
				}
			} else if ("com.syrefen.burung.merpati.dara.Audio270317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.syrefen.burung.merpati.dara.Audio270317.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean matchingService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				Playlist currentPlaylist = Audio270317_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncServicePlaylist(playlist);
					setupTrackList();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					if (matchingService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Runs even when the manager published no playlist, so the spinner never stays on
				// after an expansion broadcast.
				stopRefreshAnimation();
			} else if ("com.syrefen.burung.merpati.dara.Audio270317.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.syrefen.burung.merpati.dara.Audio270317.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusKey = intent.getStringExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.STATUS");
				if (statusKey != null) {
					// An unknown status name makes valueOf throw. A missing STATUS extra is
					// skipped by the null check above.
					PlaylistStatus status = PlaylistStatus.valueOf(statusKey);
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

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio270317_activity_title);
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
		// The static helper is shared by every instance and checks reachability under the
		// "material" key.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Example: title "A", artist "B", year "C" gives "A (B, C)", then " " and the uri for a
	 * remote item. Without a title the uri alone is used. A non-empty result is wrapped in
	 * listening_to, and an empty one is returned as it is.
	 */
	private String describeTrack(AudioItem item) {
		String trackDescription = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			String artist = item.artist;
			String album = item.album;
			String genre = item.year;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasGenre = genre != null && genre.length() > 0;
			trackDescription = item.title;
			if (hasArtist || hasAlbum || hasGenre) {
				trackDescription += " (";
				if (hasArtist) {
					trackDescription += artist;
					if (hasAlbum) {
						trackDescription += ", " + album;
					}
					if (hasGenre) {
						trackDescription += ", " + genre;
					}
				} else if (hasAlbum) {
					trackDescription += album;
					if (hasGenre) {
						trackDescription += ", " + genre;
					}
				} else if (hasGenre) {
					trackDescription += genre;
				}
				trackDescription += ")";
			}
			// The URL is added after the bracketed details only for remote items. Local items show
			// just title and details.
			if (item.isRemote()) {
				if (trackDescription.length() > 0) trackDescription += " ";
				trackDescription += item.url;
			}
		} else if (item != null && item.url != null && item.url.length() > 0) {
			trackDescription = item.url;
		}
		// A null item, or one with neither title nor URL, gives "". The share handlers then fall
		// back to the app name.
		return trackDescription.length() == 0 ? "" : getString(R.string.listening_to, trackDescription);
	}

	@Override
	public final void onTrackClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1) from a row that is being
		// removed, are ignored.
		if (position >= 0) { 
			playTrackAt(position);
			buildEventName();
			getActivityTitleForAnalytics();
		}
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the write-settings screen is handled here. If the permission is now granted, the
		// flow continues to the storage check with the stored request and position. Otherwise the
		// pending fields are cleared. Every result is still passed to super.
		switch (requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingRingtoneType != -1)
						ensureStoragePermissionThenSet(pendingRequestCode, pendingRingtoneType);
				} else {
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		int groupId = item.getGroupId();
		Intent cacheIntent;
		// The item id is the row position set in onCreateTrackContextMenu. An id of -1 and unknown
		// groups go to super, and every handled group returns true even when its checks stop it
		// from acting.
		if (id != -1) {
            switch (groupId) {
                case MENU_GROUP_RINGTONE:
					if (ringtoneMenuEnabled) {
                        // Setting a system sound needs write-settings access first (API 23 and
                        // later) and then storage permission. Each step resumes the next from its
                        // own callback.
                        if (canWriteSettings()) {
                            ensureStoragePermissionThenSet(REQUEST_CODE_SAVE_RINGTONE, id);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SAVE_RINGTONE, id);
                        }
                    }
                    break;
                case MENU_GROUP_NOTIFICATION:
					if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermissionThenSet(REQUEST_CODE_SAVE_NOTIFICATION, id);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SAVE_NOTIFICATION, id);
                        }
                    }
                    break;
				case MENU_GROUP_ALARM:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermissionThenSet(REQUEST_CODE_SAVE_ALARM, id);
						} else {
							requestWriteSettingsPermission(REQUEST_CODE_SAVE_ALARM, id);
						}
					}
					break;
				case MENU_GROUP_SHARE:
					if (shareMenuEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null) {
								String trackDescription = describeTrack(audioItem);
								// describeTrack returns "" for an item with no title or URL, so
								// the share text falls back to the app name.
								if (trackDescription.length() == 0) {
									trackDescription = getString(R.string.listening_to, AppNameUtils.getAppName(this, themeColor));
								}
								intent = new Intent(android.content.Intent.ACTION_SEND);  
								intent.setType("text/plain");  
								intent.putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);  
							} else {
								Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG
                                ).show();
							}
						} else {
							Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG
                            ).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case MENU_GROUP_TRACK_INFO:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							audioItem.type.isLive();
							gettingTrackInfoItem = audioItem;
							// Showing the progress dialog is what starts the fetch.
							// onPrepareDialog reads gettingTrackInfoItem and launches the task
							// that fits the track kind.
							showDialog(DIALOG_GETTING_TRACK_INFO_ID);
						}
					}
                    break;
				case MENU_GROUP_DOWNLOAD_AND_PLAY:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						// Live streams and non-downloadable items are skipped. A bound cache
						// service takes the request directly. Otherwise the cache service is
						// started with a DOWNLOAD intent that has AUTOPLAY set to true.
						if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.url, false, true);
							} else {
								cacheIntent = new Intent("com.syrefen.burung.merpati.dara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI", audioItem.url);
								cacheIntent.putExtra("com.syrefen.burung.merpati.dara.extra.AUTOPLAY", true);
								startService(cacheIntent);
							}
							buildEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case MENU_GROUP_SAVE_AS:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						// This uses the same path as download-and-play, but with AUTOPLAY false in
						// the intent branch and false as the third download argument.
						if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.url, false, false);
							} else {
								cacheIntent = new Intent("com.syrefen.burung.merpati.dara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI", audioItem.url);
								cacheIntent.putExtra("com.syrefen.burung.merpati.dara.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}						
					}
                    break;
                case MENU_GROUP_DELETE_SAVED:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteFile(audioItem.url);
							} else {
								// Without a bound cache service, deletion goes through a DELETE
								// intent carrying the track URL.
								cacheIntent = new Intent("com.syrefen.burung.merpati.dara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI", audioItem.url);
								startService(cacheIntent);
							}
                        }						
                    }
                    break;
				case MENU_GROUP_STOP_DOWNLOADING:
                    // Cancelling needs a bound cache service. Without one this entry does nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.url);
                        }						
                    }
                    break;
				case MENU_GROUP_PLAY:
		    		playTrackAt(id);
					buildEventName();
					getActivityTitleForAnalytics();
					break;
				case MENU_GROUP_PLAY_ONLY:
					playTrackAt(id);
					buildEventName();
					getActivityTitleForAnalytics();
					break;
				case MENU_GROUP_PLAY_PAUSE:
					if (audioService != null && playlist != null) {
						// Pause and stop act only when the service holds this playlist and the
						// chosen row is its current track. Otherwise the entry does nothing.
						boolean matchingService = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
						if (matchingService) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							cacheIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(cacheIntent);
						}
					}
					break;
				case MENU_GROUP_PLAY_STOP:
					if (audioService != null && playlist != null) {
						boolean matchingService = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
						if (matchingService) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							cacheIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(cacheIntent);
						}
					}
					break;
				case MENU_GROUP_PLAY_REWIND:
					if (audioService != null && playlist != null) {
						boolean matchingService = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
						boolean returnValue = false;
						if (matchingService) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							// Rewind also resets the stored cache position, keyed by
							// playlist.getUri(id). For a row that is not playing, only that stored
							// position is reset.
							if (audioCacheService != null) audioCacheService.setProgress(playlist.getUri(id), 0);
							returnValue = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(id), 0);
							returnValue = true;
						}
						// Rows are redrawn only when a position was actually reset, so the
						// progress they show matches the cache.
						if (returnValue) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
					break;
                default:
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * May be called from a fetch callback off the main thread. The task and item are cleared at
	 * once, and the UI work is posted to mainHandler. With metadata, the title gets the song title
	 * on its own lines, so "Radio" plus song "Song" becomes "Radio", a blank line, then "Song". A
	 * status section lists listener counts and bitrate. A null metadata or the
	 * TrackMetadata.empty() instance, compared by reference, gives only the item title.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) { // update UI on main thread
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					Audio270317.this.removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String nl = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A non-zero status is shown as online and zero as offline.
						trackInfoShoutcast =
							(metadata.status != 0? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + nl +
							getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + nl +
							getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + nl +
							getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + nl +
							getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are cleared every time, so onPrepareDialog hides
					// those sections. Scroll is reset to the top for the new content.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_ID);
					isNewHtml(item.url);
				}
			});
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Every entry uses the row position as its item id, which onContextItemSelected reads
		// back. The info entry is added only when the row has an item. The ringtone entry also
		// requires isNoCellularPhone() to be true.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && isNoCellularPhone()) {
				menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
			if (alarmMenuEnabled) {
				menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands the local list to the service and starts its current index, or 0 without
			// a playlist. Pause and stop send the service's own actions whatever playlist it
			// holds.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					startIntent.putExtra("com.syrefen.burung.merpati.dara.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE", 0);
					startService(startIntent);
					buildEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist, it moves the track itself. Otherwise only
				// the local current index moves and the rows are redrawn, and playback does not
				// change.
				if (isPlayingCurrentPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
                    playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE. Any other mode turns
				// shuffle off.
				Playlist.ShuffleMode mode = getPlaylistMode();
				switch (mode) {
					case SEQUENTIAL:
						setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
						break;
					case SHUFFLE:
					default:
						setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
						break;
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a
				// toast for each step.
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
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setToolbarTitle(R.string.Audio270317_activity_title);
		// The music controls layout is inflated into the stub. NO_ID lets the inflated root keep
		// the id given in its own layout, so later findViewById calls reach the buttons inside it.
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null) musicControlsStub.setVisibility(View.GONE);
		}
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);
		// recyclerView is used without a null check here and in several handlers, so the layout
		// must contain R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeColor == -1) themeColor = AppNameUtils.getThemeColor(this);
		boolean restoringTrackInfo;
		if (bundle != null) {
			boolean wasShowingTrackInfo = showingTrackInfo = bundle.getBoolean(KEY_SHOWING_TRACK_INFO);
			lastBadHtml = bundle.getString(KEY_LAST_BAD_HTML);
			gettingTrackInfoItem = (AudioItem)bundle.getParcelable(KEY_GETTING_TRACK_INFO);
			// The track info dialog is being restored if a fetch was in progress or the dialog was
			// open.
			restoringTrackInfo = gettingTrackInfoItem != null ? true : wasShowingTrackInfo;
			trackInfoTitle = bundle.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = bundle.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = bundle.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = bundle.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = bundle.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = bundle.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = bundle.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = bundle.getString(KEY_STATUS_TEXT);
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady = bundle.getBoolean(KEY_START_PROGRESS_WHEN_READY);
			needRefreshAction = bundle.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = bundle.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		} else {
			restoringTrackInfo = false;
		}
		// Only a fresh start, with no saved bundle, may auto-play track 0.
		needsInitialLoad = bundle == null;
		// If the manager is idle, an expandable playlist is loaded asynchronously. The max age is
		// 86400000 ms (24 hours), or 0 when the track info dialog is shown or being restored. A
		// fixed playlist is built from resources right here and the list is set up at once. If the
		// manager is busy, the pending broadcast will deliver the list, and only the spinner is
		// restarted for an expansion in progress.
		if (! Audio270317_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio270317_track_types, R.array.Audio270317_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylistWithMaxAge(! showingTrackInfo && ! restoringTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.playlistId = PLAYLIST_RESOURCE_FOLDER + "/playlist_" + SIZE + '_' + ALBUM + '_' + DATE;
				Playlist.PlaylistExpander loadedBuilder = builder.fromResources(this,
					R.array.Audio270317_track_files,
					R.array.Audio270317_track_titles,
					R.array.Audio270317_track_descriptions,
					R.array.Audio270317_track_types);
				loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				loadedBuilder.shuffleMode = getPlaylistMode();
				loadedBuilder.repeatMode = getRepeatMode();
				loadedBuilder.className = getClass().getName();
				playlist = loadedBuilder.build();
				setupTrackList();
			}
		} else {
			if (bundle == null) {
				// After a restore, playlistExpandable and needRefreshAction already come from the
				// bundle. Only a fresh start computes them here.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio270317_track_types, R.array.Audio270317_track_files);
			}
			if (Audio270317_PlaylistManager.isExpanding(this)) startRefreshAnimation();
		}
		// The hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.setup(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) lastRotation = defaultDisplay.getRotation();
		applyThemeColors(-1);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on return. EXPANDED status re-expands, SAVED
		// reloads with a 24-hour max age, and any other status waits for its pending broadcast.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio270317_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(86400000L);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfiguration = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// The item being fetched is stored so onCreate can tell that a fetch was running and
		// restore the progress dialog state.
		if (gettingTrackInfoItem != null) {
			bundle.putParcelable(KEY_GETTING_TRACK_INFO, gettingTrackInfoItem);
		}
		
		bundle.putString(KEY_LAST_BAD_HTML, lastBadHtml);
		bundle.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog view only while it is showing. Otherwise
		// the last stored trackInfoScrollY stays unsaved and the restore uses 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		bundle.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		bundle.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		bundle.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		bundle.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		bundle.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		bundle.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		bundle.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		bundle.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		bundle.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		bundle.putString(KEY_STATUS_TEXT, statusText);
	}

	@SuppressLint("InflateParams")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		ProgressDialog progressDialog;
		switch (id) {
				// The inflated view is kept in trackInfoView so that onPrepareDialog can fill its
				// sections and onSaveInstanceState can read its scroll offset. OK and cancel both
				// clear showingTrackInfo.
				case DIALOG_TRACK_INFO_ID:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
					dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
					   .setView(trackInfoView)
					   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						   @Override
						   public final void onClick(DialogInterface dialog, int which) {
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
// @formatter:off
				case DIALOG_GETTING_TRACK_INFO_ID: progressDialog = new ProgressDialog(this); dialog = progressDialog;
			                                       progressDialog.setMessage(getString(R.string.getting_track_info)); 
			                                       progressDialog.setIndeterminate(true); 
			                                       progressDialog.setOnCancelListener(
			                                      	new DialogInterface.OnCancelListener() { 
			                                       	@Override
			                                       	public final void onCancel(DialogInterface dialog) { 
			                                       		// Cancelling stops the running fetch and removes the
			                                       		// dialog, so the next showDialog builds a new one.
			                                       		// Without a task, the cancel leaves the fields as
			                                       		// they are.
			                                       		if (trackInfoTask != null) {
			                                       			trackInfoTask.cancel(true); 
															trackInfoTask = null;
															gettingTrackInfoItem = null;
															Audio270317.this.removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
														}
			                                       	}
			                                       }); break;
// @formatter:on
				default: dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

    /**
     * Runs on each showDialog. For the track info dialog it fills each section and hides heading,
     * line and text when the value is null or empty. For the progress dialog it starts the fetch
     * that matches the track kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO_ID) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView layoutTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (layoutTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						layoutTextView.setText(trackInfoTitle);
					} else {
						layoutTextView.setText(getString(R.string.track_has_no_title));
					}
				}
				boolean hasTrackInfoArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;
				View view = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				layoutTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (! hasTrackInfoArtist) {
					if (view != null) view.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (layoutTextView != null) layoutTextView.setVisibility(View.GONE);
				} else {
					if (view != null) view.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (layoutTextView != null) {
						layoutTextView.setText(trackInfoArtist);
						layoutTextView.setVisibility(View.VISIBLE);
					}
				}
				boolean hasTrackInfoAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
				view = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				layoutTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (! hasTrackInfoAlbum) {
					if (view != null) view.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (layoutTextView != null) layoutTextView.setVisibility(View.GONE);
				} else {
					if (view != null) view.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (layoutTextView != null) {
						layoutTextView.setText(trackInfoAlbum);
						layoutTextView.setVisibility(View.VISIBLE);
					}
				}
				boolean hasTrackInfoYear = trackInfoYear != null && trackInfoYear.length() > 0;
				view = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				layoutTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (! hasTrackInfoYear) {
					if (view != null) view.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (layoutTextView != null) layoutTextView.setVisibility(View.GONE);
				} else {
					if (view != null) view.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (layoutTextView != null) {
						layoutTextView.setText(trackInfoYear);
						layoutTextView.setVisibility(View.VISIBLE);
					}
				}

				boolean hasTrackInfoComment = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				layoutTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (! hasTrackInfoComment) {
					if (view != null) view.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (layoutTextView != null) layoutTextView.setVisibility(View.GONE);
				} else {
					if (view != null) view.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (layoutTextView != null) {
						layoutTextView.setText(trackInfoShoutcast);
						layoutTextView.setVisibility(View.VISIBLE);
					}
				}
				boolean hasTrackInfoDescription = trackInfoDescription != null && trackInfoDescription.length() > 0;
				view = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				layoutTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (! hasTrackInfoDescription) {
					if (view != null) view.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (layoutTextView != null) layoutTextView.setVisibility(View.GONE);
				} else {
					if (view != null) view.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (layoutTextView != null) {
						layoutTextView.setText(trackInfoDescription);
						layoutTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after the dialog has been laid out.
						// Scrolling before layout would have no content height to move through.
						if (scrollView != null)
							scrollView.post(() -> scrollView.scrollTo(0, trackInfoScrollY));
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO_ID) {
			final AudioItem item = gettingTrackInfoItem;
			if (item != null) {
				// A live stream's metadata is fetched only when its URL differs from lastBadHtml.
				// A matching URL skips the network and shows the dialog with empty metadata.
				if (item.type.isLive()) {
					if (isNewHtml(item.url)) {
						gettingTrackInfoItem = item;
						MetadataFetchTask task = new MetadataFetchTask(new Audio270317_StatusPageListener(this, item));
						trackInfoTask = task;
						task.execute(new String[]{ item.url });
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					gettingTrackInfoItem = item;
					// An asset path is the playlist folder plus "/" plus the track's URL when the
					// folder is non-empty. For example, folder "f" and "t.mp3" give "f/t.mp3". An
					// openFd failure clears the fetch state and posts a failure notice instead of
					// leaving the progress dialog waiting.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(new Audio270317_TrackInfoCallback(this, item));
						trackInfoTask = task;
						try {
							String assetStr = item.url;
							String folder = playlist != null ? playlist.folder : null;
							String assetPath = folder != null && ! "".equals(folder) ? folder + "/" + assetStr : assetStr;
							task.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetPath) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Audio270317_AssetOpenFailedRunnable(this, item));
							}
						}
					} else {
						StreamMetadataTask task = new StreamMetadataTask(new Audio270317_TrackInfoCallback(this, item));
						trackInfoTask = task;
						task.execute(new String[]{ item.url });
					}
				}
			} else {
				// With no item to describe, a runnable is posted to the main thread to report that
				// there is no track info.
				if (mainHandler != null) mainHandler.post(new Audio270317_NoTrackInfoRunnable(this));
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The service is bound once per start and never twice, because both flags are checked. The
        // START action and player type 0 travel with the binding intent.
        if (! serviceBound && ! bindRequested) {
            bindRequested = true;
            Intent playerServiceIntent = new Intent("com.syrefen.burung.merpati.dara.audio.action.START", null, Audio270317.this, AudioService.class);
            playerServiceIntent.putExtra("com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE", 0);
            bindService(playerServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
		// Each receiver is registered only while its field is null, and onStop clears the fields,
		// so repeated starts never register twice. The player receiver requires
		// AudioService.BROADCAST_PERMISSION, so only senders holding that permission reach it.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.syrefen.burung.merpati.dara.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.syrefen.burung.merpati.dara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.syrefen.burung.merpati.dara.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.syrefen.burung.merpati.dara.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.syrefen.burung.merpati.dara.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, intentFilter, AudioService.BROADCAST_PERMISSION, null);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(BROADCAST_RINGTONE_SET);
            intentFilter.addAction(BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, intentFilter);
        }
		
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.syrefen.burung.merpati.dara.Audio270317.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.syrefen.burung.merpati.dara.Audio270317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.syrefen.burung.merpati.dara.Audio270317.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.syrefen.burung.merpati.dara.Audio270317.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.syrefen.burung.merpati.dara.Audio270317.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, intentFilter);
        }
		
		// The seek bar is refreshed here because the state may have changed while the activity was
		// stopped and unregistered.
		updateSeekBar();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * While the service plays, this reposts itself on the seek bar every 1000 ms. It stops when
	 * the service is no longer playing or the seek bar is gone. A position of -1 sets progress -1,
	 * which SeekBar clamps to its minimum, and shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			int position;
			if (audioService != null) {
				if (seekBar != null) {
					position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * The seek bar is enabled only while the service holds this playlist. Its max becomes the
	 * track duration, position and total time are shown with -1 treated as "0:00", and polling
	 * starts if playing. User drags seek the service only for this playlist, though the time text
	 * follows the drag either way. Any other state disables the bar.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			int position, duration;
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when the cached title view was
					// cleared, for example by playTrackAt or onStop.
					if (trackTitleText == null) setTrackTitle(audioService.getNowPlayingText());
					position = audioService.getPosition(); 
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					duration = audioService.getDuration();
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
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					@Override public final void onStartTrackingTouch(SeekBar seekBar) {}
					@Override public final void onStopTrackingTouch(SeekBar seekBar) {}
				});
				savePlayPauseButtonVisibility(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved on stop unless the manager is already saving or expanding, since
		// those operations save it themselves.
		if (playlistExpandable && ! Audio270317_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding is done whenever a bind was requested, even one still waiting to connect, and
		// both flags are reset so the next onStart binds again.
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
		// Cached views are dropped so they are looked up again after a restart, and the spinner is
		// stopped because the receiver that would stop it is now unregistered.
		trackTitleText = null;
		seekBar = null;
		stopRefreshAnimation();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Scroll row, player state and current index are stored on every pause, so setupTrackList
		// can restore them even if the process is killed while stopped.
		savePlaybackState();
		retainingConfiguration = false;
	}
	
    @Override
	protected void onDestroy() {
		super.onDestroy();
		// A running metadata fetch is cancelled so it cannot post into a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
	}
	
	/**
	 * A color of -1 takes the active tint from the toolbar theme's text color. Any other value is
	 * used directly. The inactive tint is derived from the active one. Playback controls and time
	 * texts get the active tint, and the shuffle and repeat indicators start inactive until
	 * updateShuffleIndicator and updateRepeatIndicator repaint them.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			activeTint = color;
		}
		inactiveTint = activeTint;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeTint);
		}
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		TextView titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null) titleText.setTextColor(activeTint);
		titleText = (TextView)findViewById(R.id.time_current);
		if (titleText != null) titleText.setTextColor(activeTint);
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		titleText = (TextView)findViewById(R.id.time_total);
		if (titleText != null) titleText.setTextColor(activeTint);
	}

	/**
     * Fills out the ActionBar menu
     */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem shareItem;
		// The share action is forced onto the toolbar with its own icon when enabled, and removed
		// from the menu otherwise.
		if (shareActionEnabled) {
			shareItem = menu.findItem(R.id.share);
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
		// The reference is reset first so a recreated menu never keeps a stale item. A spinner
		// requested before the menu existed is started now.
		refreshMenuItem = null;
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) startRefreshAnimation();
		} else {
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
			SubMenu submenu;
			// The checked submenu entries are updated from the stored modes every time the menu
			// opens, so they follow toggles made with the buttons.
			MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
			if (menuItem != null) {
				submenu = menuItem.getSubMenu();
				if (submenu != null) {
					menuItem = submenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
					if (menuItem != null) menuItem.setChecked(true);
				}
			}
			menuItem = menu.findItem(R.id.repeat_mode);
			if (menuItem != null) {
				submenu = menuItem.getSubMenu();
				if (submenu != null) {
					Playlist.RepeatMode repeatMode = getRepeatMode();
					int id;
					switch (repeatMode) {
						case ALL_TRACKS:
							id = R.id.repeat_mode_all;
							break;
						case ONE_TRACK:
							id = R.id.repeat_mode_single;
							break;
						case OFF:
						default:
							id = R.id.repeat_mode_off;
							break;
					}
					menuItem = submenu.findItem(id);
					if (menuItem != null) menuItem.setChecked(true);
				}
			}
			return super.onPrepareOptionsMenu(menu);
    }

    // Handle action button clicks
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
			boolean handled = false;
			switch (item.getItemId()) {
				// This always shows the no_current_track toast.
				case R.id.goto_current_track:
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
						handled = true;
					break;
				case R.id.refresh:
					// The visible row and player state are saved before re-expansion replaces the
					// list.
					savePlaybackState();
                    expandPlaylist();
					buildEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				case R.id.shuffle_mode_off:
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
					break;
                case R.id.shuffle_mode_on:
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
					break;
				case R.id.repeat_mode_off:
					if (playlist != null) {
						setRepeatMode(Playlist.RepeatMode.OFF, null);
						handled = true;
					}
                    // The repeat entries count as handled only when a playlist exists. Without one
                    // they fall through to super.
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
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					handled = true;
					break;
				case R.id.share:
					// The share text prefers the service's now-playing text, skipping no_track,
					// plus the URL for a remote item. Without a service track it describes the
					// local current item. An empty result falls back to the app name.
					String descriptionAtTime = "";
					if (audioService != null && audioService.hasTrack()) {
						String description = audioService.getNowPlayingText();
						if (description != null && description.length() > 0 && ! description.equals(getString(R.string.no_track))) {
							descriptionAtTime = getString(R.string.listening_to, description);
						}
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null && audioItem.isRemote()) {
							if (descriptionAtTime.length() > 0) descriptionAtTime += " ";
							descriptionAtTime += audioItem.url;
						}
					} else if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						descriptionAtTime = describeTrack(audioItem);
					}
					if (descriptionAtTime.length() == 0) {
						descriptionAtTime = getString(R.string.listening_to, AppNameUtils.getAppName(this, themeColor));
					}
					Intent intent = new Intent(android.content.Intent.ACTION_SEND);  
					intent.setType("text/plain");  
					intent.putExtra(android.content.Intent.EXTRA_TEXT, descriptionAtTime);
					startActivity(intent);
					handled = true;
					break;
				default:
					break;
			}
			return handled || super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// On a grant, pendingRingtoneType, which holds the row position, is used with the type
		// that matches the request code. A denial sets nothing. In every case the pending fields
		// are cleared afterwards.
		switch (requestCode) {
            case REQUEST_CODE_SAVE_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneOfType(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_CODE_SAVE_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneOfType(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_CODE_SAVE_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneOfType(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
        pendingRingtoneType = -1;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchHsv, int swatchRgb) {
		// A value of -1 means no swatch color is available, and the controls' background is then
		// left as it is. The tints are still reapplied, and a swatchRgb of -1 falls back to the
		// toolbar theme.
		if (swatchHsv != -1) {
			this.toolbarColor = swatchHsv;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(swatchRgb);
	}

	@Override
	protected void onUserLeaveHint() {
    }
	
	/**
	 * Each run flips the current time text between visible and invisible. The BlinkController
	 * repeats it while the player is paused, and the receiver stops it and restores visibility on
	 * every other state.
	 */
	private BlinkController blinkHandler = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
