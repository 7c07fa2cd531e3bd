/*
 * Activity that lists audio tracks with a control bar (play, pause, previous, next, shuffle,
 * repeat, seek bar) and drives playback by binding to AudioService and sending it action intents.
 * The playlist is either built at once from resource arrays or obtained through
 * Audio270334_PlaylistManager, a service that loads, expands and saves a JSON file and replies
 * with broadcasts; PlaylistManagerReceiver adopts the result and hands it to the audio service.
 * Player state comes back through the service connection and through AudioServiceReceiver
 * broadcasts, which update the title, the seek bar, the play/pause buttons and the list. Per-track
 * context menu actions set sounds through SetRingtoneService after permission steps, share text,
 * fill a track info dialog from background tasks, or talk to the cache service. Binding and
 * receiver registration happen in onStart and are undone in onStop.
 */
package com.syrefen.burung.merpati.dara;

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

import com.syrefen.burung.merpati.dara.AudioService.PlayerState;
import com.syrefen.burung.merpati.dara.CacheItem.CacheState;
import com.syrefen.burung.merpati.dara.Playlist.PlaylistAdvanceReason;
import com.syrefen.burung.merpati.dara.Playlist.PlaylistSource;
import com.syrefen.burung.merpati.dara.Playlist.RepeatMode;
import com.syrefen.burung.merpati.dara.Playlist.ShuffleMode;
import com.syrefen.burung.merpati.dara.PlaylistAdapter.PlaylistContextMenuListener;
import com.syrefen.burung.merpati.dara.PlaylistAdapter.PlaylistItemListener;

import java.io.File;
import java.io.IOException;

public class Audio270334  extends AndromoActivity implements View.OnClickListener,
PlaylistItemListener, PlaylistContextMenuListener {

	/**
	 * Theme color for the app name in share text; -1 means not yet resolved, and onCreate then
	 * fills it from AppNameUtils.getThemeColor.
	 */
	int themeColor = -1;
	private static boolean enabled = true;

	/**
	 * Together with pendingItemId, carries a sound type (1 ringtone, 2 notification, 3 alarm) and
	 * a playlist index across the rationale dialog, the runtime permission request and the
	 * write-settings screen. -1 in both means nothing is pending, and each path that finishes or
	 * abandons the request resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemId = -1;
	/**
	 * Background color of the music controls, taken from onToolbarSwatchReady when that callback
	 * passes a value other than -1.
	 */
	private int controlsColor;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item; it stays null until onCreateOptionsMenu runs with needsRefresh set, so
	 * the refresh animation can't be shown before then.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation requested before the menu existed, so onCreateOptionsMenu can
	 * start it later; saved across recreation.
	 */
	private boolean refreshPending;
	/**
	 * Whether the resource track list has to be expanded through the playlist manager; it decides
	 * the load, save and restart paths in onCreate, onStop and onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Whether the options menu keeps its refresh item; only set true for expandable playlists.
	 */
	private boolean needsRefresh;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retaining;
	/**
	 * True only when the activity was created without saved state. The first point where both a
	 * playlist and a bound service exist may auto-play track 0, and then this is cleared so that
	 * happens at most once.
	 */
	private boolean firstLaunch;

	/**
	 * Local playlist shown in the list; after binding it may be replaced by the service's instance
	 * when both describe the same playlist.
	 */
	private Playlist playlist;

	private CacheHandle cacheSyncTask;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheRefreshTask refreshTask;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Set from the binder in onServiceConnected and set to null in onDestroy; nearly every use
	 * checks it for null because clicks and broadcasts can arrive before binding completes.
	 */
	private AudioService audioService;
	/**
	 * Cache service reference; where it is null, download and delete actions fall back to sending
	 * intents to AudioCacheService.
	 */
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Created once and reused, so a new message replaces the shown one rather than queueing behind
	 * it.
	 */
	private Toast toast = null;
	/**
	 * Both colors start as ARGB white with alpha 0xDF; applyToolbarColors replaces them from the
	 * toolbar theme or a swatch.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives. onStart binds only when both are false and onStop unbinds when either is true,
	 * clearing both, which keeps bind and unbind calls paired.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;

	/**
	 * These flags gate both which context menu entries are added and whether their selection is
	 * acted on.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	/**
	 * Current phase of the blinking elapsed-time text while paused.
	 */
	private boolean blinkOn = false;

	/**
	 * Main-thread handler used to post dialog work from track info callbacks.
	 */
	private final Handler handler = new Handler();

	private int rotationValue = -1;

	/**
	 * showingTrackInfo and the trackInfo fields hold the contents of the track info dialog (id 2).
	 * They are written to the saved state and restored in onCreate so onPrepareDialog can fill the
	 * dialog again after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Inflated content of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState
	 * can read its scroll offset.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched for the progress dialog (id 3); it survives recreation as
	 * the parcelable "GettingTrackInfo", and onPrepareDialog reads it to choose the fetch.
	 */
	AudioItem pendingInfoItem;
	/**
	 * Running info fetch; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * Compared with a live stream URL by hasNewHtml; volatile so a write from another thread is
	 * seen by the main thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Last title text set, kept even when the title view is missing so it can be saved and
	 * restored, and compared with no_track when playback stops.
	 */
	private String statusText;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Each run flips the elapsed-time text between visible and invisible. Paused state starts the
	 * blinker, and Preparing, Playing and Stopped stop it and force the text visible again.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Refreshes the seek bar and elapsed time from the service, then re-posts itself one second
	 * later only while the service reports playing, so the loop ends on its own after pause or
	 * stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// The service reports -1 when it has no position; the text then shows "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio270334.this.progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text. For example, title "T", artist "A", album "B" and year "Y" give "T
	 * (A, B, Y)". A remote track adds " " and its URL. With no title, only the URL is used, and it
	 * is not appended a second time. A non-empty result goes through the listening_to string, and
	 * an empty one, as for a null track, is returned as it is.
	 */
	private String describeTrack(AudioItem track) {
		String trackString = "";
		if (track != null) {
			String title = track.title;
			if (title == null || title.length() <= 0) {
				if (track.url != null && track.url.length() > 0) {
					trackString = track.url;
				}
			} else {
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				trackString = title;
				if (haveArtist || haveAlbum || haveYear) {
					trackString += " (";
					if (haveArtist) {
						trackString += artist;
						if (haveAlbum) {
							trackString += ", " + album;
						}
						if (haveYear) {
							trackString += ", " + year;
						}
					} else if (haveAlbum) {
						trackString += album;
						if (haveYear) {
							trackString += ", " + year;
						}
					} else if (haveYear) {
						trackString += year;
					}
					trackString += ")" ;
				}
				if (track.isRemote()) {
					if (trackString.length() > 0) {
						trackString += " ";
					}
					trackString += track.url;
				}
			}
		}
		return trackString.length() == 0 ? "" : getString(R.string.listening_to, trackString);
	}

	/**
	 * Stores type and itemId in the pending fields first, because the rationale dialog and the
	 * asynchronous permission result both read them later. When the storage permission is already
	 * held, the track is set at once; for example type 2 with item 5 calls setTrackAs(5,
	 * TYPE_NOTIFICATION) and clears both fields.
	 */
	private void requestStoragePermissionAndSet(final int type, int itemId) {
		pendingRequestCode = type;
		pendingItemId = itemId;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The rationale path asks the user first and only requests the permission on OK;
			// Cancel or dismissal drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The pending request code equals the type, so
							// onRequestPermissionsResult can map the answer back to a sound type.
							ActivityCompat.requestPermissions(Audio270334.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingItemId = -1;
							break;
						default:
							pendingRequestCode = -1;
							pendingItemId = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemId = -1;
					}
				});
			} else {
				// The request code is the type itself (1 to 3), matching the cases in
				// onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// A type outside 1 to 3 sets nothing, but the pending fields are still cleared.
			switch (type) {
			case 1:
				setTrackAs(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setTrackAs(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setTrackAs(pendingItemId, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the playlist JSON file, passing maxAge in
	 * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
	 * the second makes PlaylistManagerReceiver expand the playlist from resources. Callers pass
	 * 86400000, which is 24 * 60 * 60 * 1000, or 0.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.syrefen.burung.merpati.dara.Audio270334.PlaylistManager.action.LOAD", null, this,
				Audio270334_PlaylistManager.class);
		intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", "Audio270334_playlist.json");
		intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fills the track info fields and shows dialog 2; the work is posted to the main-thread
	 * handler so callers running elsewhere can use it. infoTask and pendingInfoItem are cleared
	 * first so a later save no longer records a fetch in progress.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		infoTask = null;
		pendingInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override public final void run() {
					// Removes the progress dialog so the info dialog replaces it.
					removeDialog(3);
					String format = System.getProperty("line.separator");
					// The empty metadata is matched by reference to TrackMetadata.empty(); in that
					// case only the item title is shown and the stream status section is left
					// blank, which hides it.
					if (metadata == null || metadata == TrackMetadata.empty()) {
						trackInfoTitle = item.title;
						Audio270334.this.trackInfoShoutcast = "";
					} else {
						// With a song title, the dialog title is the item title, two line
						// separators, then the song; for example "Radio" and "Song" give "Radio",
						// a blank line, "Song".
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + format + format + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A nonzero status reads as online; the section then lists current and
						// unique listeners, peak, maximum and bitrate, one per line.
						Audio270334.this.trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ format + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
								+ format + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
								+ format + getString(R.string.metadata_max_listeners, metadata.maxListeners)
								+ format + getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// those rows for this path.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * True for a non-null URL that differs from lastBadHtml; onPrepareDialog uses it to decide
	 * whether a live stream's status page is fetched or the dialog is shown at once with empty
	 * metadata.
	 */
	private boolean hasNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the button code; back or an
	 * outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Shows exactly one of play and pause, looking the buttons up lazily.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Playback of another playlist in the service counts as not playing here, so this screen
		// then offers play.
		final boolean playing = isPlaying && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Stores the pending request, then on OK opens the system screen for this package's
	 * write-settings permission with request code 50. onActivityResult continues to the storage
	 * step from the pending fields; Cancel or dismissal clears them.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemId) {
		pendingRequestCode = requestCode;
		pendingItemId = itemId;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.syrefen.burung.merpati.dara"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingItemId = -1;
					break;
				default:
					pendingRequestCode = -1;
					pendingItemId = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		});
	}

	/**
	 * Null or empty text is ignored; otherwise the shared toast's text is replaced and it is shown
	 * again.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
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
	 * Resolves activeColor and inactiveColor and tints the control bar. Play, pause, previous,
	 * next and both time texts use the active color; the shuffle and repeat indicators start
	 * inactive and are recolored per mode by their update methods.
	 */
	private void applyToolbarColors(int defaultColor) {
		// -1 asks for the toolbar theme's text color; without that theme attribute activeColor
		// keeps its previous value.
		if (defaultColor == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			activeColor = defaultColor;
		}
		// The inactive color falls back to the active one when ThemeUtils has no toolbar theme to
		// derive it from.
		inactiveColor = activeColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
		}
		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(activeColor);
		}
		ImageView prevImage = (ImageView)findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImage = (ImageView)findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(activeColor);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid and
	 * gives an item, the item isn't live, and the ringtone telephony condition; each failure shows
	 * its own long toast. Only when all pass is SetRingtoneService started, and its outcome
	 * arrives as a broadcast to SetRingtoneReceiver.
	 */
	private void setTrackAs(int itemId, int type) {
		boolean externalWriteable = "mounted".equals(Environment.getExternalStorageState());
		if (externalWriteable) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(itemId)) {
					item = playlist.getItem(itemId);
				}
				if (item != null) {
					// Live streams are refused before the ringtone check, with a message naming
					// the sound type.
					if (item.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if ((!isNoTelephony() && type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// The service gets the item, the playlist's asset folder and the
						// RingtoneManager type.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.syrefen.burung.merpati.dara.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.syrefen.burung.merpati.dara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.syrefen.burung.merpati.dara.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String str) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(str);
		}
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException, so callers pass only the three types used here.
	 */
	private String getSoundTypeName(int type) {
		String typeName;
		switch (type) {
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
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/**
	 * statusText is updated even when the title view can't be found, so the text can still be
	 * saved and restored.
	 */
	private void setTitleText(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Starts a rebuild of the playlist from the resource arrays by the playlist manager service. A
	 * shell playlist carrying the id, stored modes and class name is handed over through the
	 * manager's static setLoadedPlaylist before the EXPAND intent, which names the four resource
	 * arrays and asks for the result to be saved to the JSON file.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.syrefen.burung.merpati.dara.Audio270334.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Audio270334_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// The same id string that onCreate uses for its resource playlist.
		expander.playlistId = "Audio270334/playlist_753552_672437_270334";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.className = getClass().getName();
		Audio270334_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio270334_track_files);
		intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio270334_track_titles);
		intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio270334_track_descriptions);
		intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio270334_track_types);
		intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", "Audio270334_playlist.json");
		intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The animation is stopped when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives,
		// and in onStop.
		startRefreshAnimation();
	}

	/**
	 * Binds the playlist to the list, creating the adapter on the first call and swapping its
	 * playlist afterwards, then scrolls to the row saved by saveListPosition under "listIndex", 0
	 * by default.
	 */
	void setupList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
						playlist, R.layout.audio_list_row_audio270334));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences sp = getPreferences(MODE_PRIVATE);
			if (sp != null) {
				int index = sp.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			// First-launch autoplay, shared with onServiceConnected: whichever first runs with
			// both a playlist and a service plays track 0 when the service is stopped, or paused
			// on another playlist, then clears firstLaunch.
			if (firstLaunch && playlist != null && audioService != null) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrack(0);
				}
				firstLaunch = false;
			}
		}
	}

	/**
	 * Reads the repeat mode from the shared preferences file also written by setRepeatMode, key
	 * REPEAT_MODE, defaulting to OFF. A stored string that isn't a constant name makes valueOf
	 * throw.
	 */
	private RepeatMode loadRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences sp = getSharedPreferences("com.syrefen.burung.merpati.dara.AudioActivity", MODE_PRIVATE);
		if (sp != null) {
			String key = "REPEAT_MODE";
			String def = RepeatMode.OFF.name();
			repeatMode = RepeatMode.valueOf(sp.getString(key, def));
		}
		// Fallback order when no preferences object is available: the local playlist, then the
		// service, then OFF.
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
	 * Same scheme as loadRepeatMode, using key PLAYLIST_MODE and defaulting to SEQUENTIAL.
	 */
	private ShuffleMode loadShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences sp = getSharedPreferences("com.syrefen.burung.merpati.dara.AudioActivity", MODE_PRIVATE);
		if (sp != null) {
			String key = "PLAYLIST_MODE";
			String def = ShuffleMode.SEQUENTIAL.name();
			shuffleMode = ShuffleMode.valueOf(sp.getString(key, def));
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
	 * Saves to the activity's private preferences the first fully visible row (0 when none is
	 * fully visible) and, with a playlist, its player state name and current index. It runs on
	 * pause and before a refresh.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences sp = getPreferences(MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor ed = sp.edit();
				if (ed != null) {
					ed.putInt("listIndex", index);
					if (playlist != null) {
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before the call
					// returns.
					ed.commit();
				}
			}
		}
	}

	/**
	 * Central gate: most control updates and all AudioServiceReceiver handling apply only while
	 * the service holds the same playlist as this screen.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Below API 23 (M) there is no runtime write-settings permission, so this is always true
	 * there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	private boolean isNoTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh action view, or defers by setting refreshPending when the menu item
	 * doesn't exist yet.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	/**
	 * refreshPending is cleared even without a menu item, so a stopped refresh isn't replayed
	 * later.
	 */
	void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshPending = false;
	}

	/**
	 * Refreshes the seek bar and times from the service. The bar is looked up again on each call,
	 * because onStop clears the cached reference, and it is enabled only while the playlist is
	 * active.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The seek bar's maximum is the service duration, so progress and seekTo use the same
			// units as getPosition.
			if (audioService != null && isPlaylistActive()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The title is taken from the service only when titleView was cleared, as
					// playTrack and onStop do.
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTitleText(audioService.getNowPlayingText());
					}
					int pos = audioService.getPosition();
					// -1 means no position or duration; both are shown as "0:00".
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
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
					// Restarts the one-second progress loop only while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user-driven changes seek, so the updater's own setProgress calls don't feed
				// back into seekTo. A drag while another playlist is active still moves the time
				// text but does not seek.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlaylistActive()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					@Override public final void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				// Runs only in the active branch; with another playlist active the buttons are
				// left unchanged here.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Hands the current playlist to the manager through its static field, then sends SAVE with the
	 * file name; the manager saves whichever playlist was set last.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.syrefen.burung.merpati.dara.Audio270334.PlaylistManager.action.SAVE", null, this,
				Audio270334_PlaylistManager.class);
		intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", "Audio270334_playlist.json");
		Audio270334_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Applies the mode to both the local and the service playlist, updates the indicator, persists
	 * it under PLAYLIST_MODE, and shows the message only when it is non-empty (menu paths pass
	 * null).
	 */
	private void setShuffleMode(ShuffleMode mode, String showMessage) {
		Playlist audioServicePlaylist = null;
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				// The service playlist is reshuffled only when there is no local playlist or
				// hasSameOrder says their orders differ.
				if (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true) {
					audioServicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences sp = getSharedPreferences("com.syrefen.burung.merpati.dara.AudioActivity", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}
		if (showMessage != null && showMessage.length() > 0) {
			showToast(showMessage);
		}
	}

	/**
	 * SHUFFLE only retints the current icon with the active color; every other mode resets the
	 * shuffle icon and uses the inactive color.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The service gets the mode through its setter and the local playlist by field; the choice is
	 * persisted under REPEAT_MODE for loadRepeatMode.
	 */
	private void setRepeatMode(RepeatMode mode, String showMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences sp = getSharedPreferences("com.syrefen.burung.merpati.dara.AudioActivity", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		if (showMessage != null && showMessage.length() > 0) {
			showToast(showMessage);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
	 * active color, and ALL_TRACKS the plain icon in the active color.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (mode) {
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void setTotalTimeText(String str) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(str);
		}
	}

	/**
	 * Negative indexes are ignored; others start playback at that row.
	 */
	@Override public final void onTrackClick(int index) {
		if (index >= 0) {
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's group id names the action and its item id carries the track index, which
	 * onContextItemSelected reads back. An invalid index leaves the menu empty; a null track gets
	 * a generic header and no info entry.
	 */
	@Override public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		AudioItem track = null;
		if (playlist != null && playlist.isValidIndex(index)) {
			track = playlist.getItem(index);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also depends on isNoTelephony, matching the ringtone check in
			// setTrackAs.
			if (ringtoneEnabled && isNoTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio270334_activity_title);
	}

	@Override protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * One helper instance shared by every instance of this activity.
	 */
	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper(); 
	@Override protected boolean isDetailActivity() {
		return false;
	}

	@Override protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the write-settings screen. When the permission is now held and both
	 * pending values are set, the flow continues to the storage permission step; otherwise the
	 * pending request is dropped.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemId != -1) {
					requestStoragePermissionAndSet(pendingRequestCode, pendingItemId);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the control bar buttons. Play hands this playlist to the service and plays from
	 * the current index (0 without a playlist); pause and stop just send the service's action
	 * intents.
	 */
	@Override public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra("com.syrefen.burung.merpati.dara.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// With the playlist active, previous and next go to the service; otherwise only
				// the local cursor moves and the list is refreshed so its highlight follows,
				// without starting playback.
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter<?> baseAdpater = recyclerView.getAdapter();
						if (baseAdpater != null) {
							baseAdpater.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(PlaylistAdvanceReason.MANUAL);
						RecyclerView.Adapter<?> baseAdpater = recyclerView.getAdapter();
						if (baseAdpater != null) {
							baseAdpater.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, reading the current state from
				// preferences.
				ShuffleMode shuffleMode = loadShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
				RepeatMode repeatMode = loadRepeatMode();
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

	/**
	 * Item id -1 marks an item not built from a track, so it goes to the superclass. Every known
	 * group returns true after its work; an unknown group returns the superclass's answer.
	 */
	@Override public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		AudioItem track = null;
		final int id = item.getItemId();
		if (id != -1) {
			switch (item.getGroupId()) {
			// Groups 1 to 3 need write-settings first and then storage; without write-settings the
			// flow goes through requestWriteSettingsPermission and onActivityResult before the
			// storage step.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(1, id);
					} else {
						requestWriteSettingsPermission(1, id);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(2, id);
					} else {
						requestWriteSettingsPermission(2, id);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(3, id);
					} else {
						requestWriteSettingsPermission(3, id);
					}
				}
				break;
			case 4:
				if (shareEnabled) {				
					Intent shareIntent = null;
					if (playlist != null) {
						track = playlist.getItem(id);
						if (track != null) {
							String trackString = describeTrack(track);
							// An empty description, such as for a track with neither title nor
							// URL, falls back to "listening to" plus the app name.
							if (trackString.length() == 0) {
								trackString = getString(R.string.listening_to, AppNameUtils.getAppName(this, themeColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, trackString);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Stores the track and shows the progress dialog; onPrepareDialog for id 3 starts the
			// matching fetch.
			case 6:
				if (playlist != null) {
					track = playlist.getItem(id);
					if (track != null) {
						track.type.isLive();
						pendingInfoItem = track;
						showDialog(3);
					}
				}
				break;
			// Groups 11 and 12 download a downloadable, non-live track, with autoplay and without
			// it respectively; without a cache service the request is sent as an intent to
			// AudioCacheService.
			case 11:
				if (playlist != null) {
					track = playlist.getItem(id);
					if (track != null && track.isDownloadable() && !track.type.isLive()) {
						if (cacheService != null) {
							cacheService.download(track.url, false, true);
						} else {
							Intent intent = new Intent("com.syrefen.burung.merpati.dara.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI", track.url);
							intent.putExtra("com.syrefen.burung.merpati.dara.extra.AUTOPLAY", true);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				if (playlist != null) {
					track = playlist.getItem(id);
					if (track != null && track.isDownloadable() && !track.type.isLive()) {
						if (cacheService != null) {
							cacheService.download(track.url, false, false);
						} else {
							Intent intent = new Intent("com.syrefen.burung.merpati.dara.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI", track.url);
							intent.putExtra("com.syrefen.burung.merpati.dara.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			// Cancelling needs a held cache service; without one nothing happens.
			case 13:
				if (playlist != null && cacheService != null) {
					track = playlist.getItem(id);
					if (track != null) {
						cacheService.cancelDownload(track.url);
					}
				}
				break;
			// Groups 14 and 15 both just play the chosen row.
			case 14:
				playTrack(id);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrack(id);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause (16) and stop (17) act only when the row is the current track of the service's
			// playlist, and autoplay is turned off first.
			case 16:
				if (audioService != null && playlist != null &&
				(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				if (audioService != null && playlist != null &&
				(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					boolean dirty = false;
					// Rewinding the playing track also seeks the service to 0; for any other row
					// only the cache's saved progress is reset. The list is refreshed only when
					// something changed.
					if (((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)))) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(id), 0);
						}
						dirty = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(id), 0);
						dirty = true;
					}
					if (dirty) {
						RecyclerView.Adapter<?> baseAdpater = recyclerView.getAdapter();
						if (baseAdpater != null) {
							baseAdpater.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					track = playlist.getItem(id);
					if (track != null) {
						if (cacheService != null) {
							cacheService.deleteFile(track.url);
						} else {
							Intent intent = new Intent("com.syrefen.burung.merpati.dara.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI", track.url);
							startService(intent);
						}
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(item);
				return handled;
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Sets up the control bar and list, restores dialog and refresh state, then obtains the
	 * playlist either asynchronously through the playlist manager or synchronously from resource
	 * arrays.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio270334_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated control bar keep the id from its own layout, so later
			// lookups by R.id.music_controls find it.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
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
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The layout must contain R.id.recycler; it is used here without a null check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeColor == -1) {
			themeColor = AppNameUtils.getThemeColor(this);
		}
		boolean gettingTrackInfo = false;
		// Keys read here must match those written in onSaveInstanceState; an info fetch in
		// progress counts like a visible info dialog for the load age below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null) {
				gettingTrackInfo = true;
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
				setTitleText(statusText);
			}
			refreshPending =  savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Set before the playlist branches so setupList in the resource path can use it.
		firstLaunch = savedInstanceState == null;
		// When the manager is already loading or expanding, for example after a rotation, no new
		// request is sent and its broadcast will deliver the playlist. Only a fresh start
		// recomputes expandability, and the refresh animation resumes only for an expansion.
		if (Audio270334_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio270334_track_types,
						R.array.Audio270334_track_files);
				needsRefresh = playlistExpandable;
			}
			if (Audio270334_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio270334_track_types,
					R.array.Audio270334_track_files);
			// An expandable list is loaded asynchronously from the JSON file; a plain list is
			// built right away from the four resource arrays.
			if (playlistExpandable) {
				needsRefresh = true;
				// Normally 86400000 (24 hours); 0 when the info dialog was shown or being fetched.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000 : 0);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio270334/playlist_753552_672437_270334";
				expander = expander.fromResources(this, R.array.Audio270334_track_files,
						R.array.Audio270334_track_titles,
						R.array.Audio270334_track_descriptions,
						R.array.Audio270334_track_types);
				expander.source = PlaylistSource.AUTOMATIC;
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				expander.className = getClass().getName();
				// The built playlist carries the stored shuffle and repeat modes, so the
				// indicators match once the service connects.
				playlist = expander.build();
				setupList();
			}
		}
		// Hardware volume keys then adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.setup(this, adContainer);
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotationValue = display.getRotation();
		}
		// -1 makes the control colors come from the toolbar theme until a swatch arrives.
		applyToolbarColors(-1);
	}

	/**
	 * Dialog 2 is the track info view, kept in trackInfoView; its OK button or a cancel clears
	 * showingTrackInfo so it isn't shown again after recreation. Dialog 3 is an indeterminate
	 * progress dialog while info is fetched.
	 */
	@Override protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		case 3:
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			// Cancelling aborts the running fetch and discards the cached dialog, so the next
			// showDialog(3) builds a fresh one.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override public final void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingInfoItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = pd;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * The share item is always shown as an action with its icon, or removed when sharing is
	 * hidden. The refresh item is kept only when needsRefresh is set, and a refresh requested
	 * earlier is replayed now that the item exists.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Only the info fetch is cleaned up here; unbinding and receivers are handled in onStop.
	 */
	@Override protected void onDestroy() {
		super.onDestroy();
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
	}

	/**
	 * Handled items return true without the superclass; the shuffle cases report false even after
	 * changing the mode, so the superclass also sees them.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		boolean handled = true;
		switch (id) {
		// The list position is saved before expanding so setupList can scroll back to it when the
		// new playlist arrives.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.share:
			// Share text prefers the service's now-playing text, skipping the no_track
			// placeholder, plus the URL of a remote current item. Without a service track it uses
			// describeTrack on the playlist's current item, and if still empty the app name.
			String extra = "";
			boolean serviceValid = false;
			if (audioService != null && audioService.hasTrack()) {
				serviceValid = true;
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					extra = getString(R.string.listening_to, title);
				}
				AudioItem track = audioService.getCurrentItem();
				if (track != null && track.isRemote()) {
					if (extra.length() > 0) {
						extra += " ";
					}
					extra += track.url;
				}
			}
			if (!serviceValid) {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					extra = describeTrack(playlist.getCurrentItem());
				}
			}
			if (extra.length() == 0) {
				extra = getString(R.string.listening_to, AppNameUtils.getAppName(this, themeColor));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, extra);
			startActivity(shareIntent);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		// Repeat items count as handled only with a playlist.
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			break;
		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position on every pause.
	 */
	@Override protected void onPause() {
		super.onPause();
		saveListPosition();
		retaining = false;
	}

	/**
	 * Dialog 2 is refilled from the trackInfo fields each time it is shown; every empty section
	 * hides its heading, separator line and text. Dialog 3 picks and starts the info fetch for
	 * pendingInfoItem.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleView.setText(trackInfoTitle);
						} else {
							titleView.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistSeparator != null) {
							artistSeparator.setVisibility(View.VISIBLE);
						}
						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistSeparator != null) {
							artistSeparator.setVisibility(View.GONE);
						}
						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumSeparator = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumSeparator != null) {
							albumSeparator.setVisibility(View.VISIBLE);
						}
						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumSeparator != null) {
							albumSeparator.setVisibility(View.GONE);
						}
						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearSeparator = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearSeparator != null) {
							yearSeparator.setVisibility(View.VISIBLE);
						}
						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearSeparator != null) {
							yearSeparator.setVisibility(View.GONE);
						}
						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastSeparator != null) {
							shoutcastSeparator.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastSeparator != null) {
							shoutcastSeparator.setVisibility(View.GONE);
						}
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionSeparator != null) {
							descriptionSeparator.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							// The restored scroll offset is posted to the scroll view's queue so
							// it runs after the newly set text is laid out.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionSeparator != null) {
							descriptionSeparator.setVisibility(View.GONE);
						}
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			// Live streams fetch their status page only when hasNewHtml allows it, otherwise the
			// dialog opens at once with empty metadata; assets read the file in the APK; other
			// tracks read stream metadata from the URL. Results go to the listener and callback
			// objects built here.
			final AudioItem track = pendingInfoItem;
			if (track != null) {
				if (track.type.isLive()) {
					if (hasNewHtml(track.url)) {
						pendingInfoItem = track;
						MetadataFetchTask htmlTask = new MetadataFetchTask(new Audio270334_StatusPageListener(this, track));
						infoTask = htmlTask;
						htmlTask.execute(new String[] { track.url });
					} else {
						showTrackInfo(track, TrackMetadata.empty());
					}
				} else {
					pendingInfoItem = track;
					if (track.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(new Audio270334_TrackInfoCallback(this, track));
						infoTask = assetTask;
						try {
							String filename = track.url;
							// A non-empty playlist folder prefixes the asset path; for example
							// folder "audio" and URL "a.mp3" open "audio/a.mp3".
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingInfoItem = null;
							// When the asset can't be opened, the fetch state is cleared and a
							// failure runnable is posted for the track.
							if (handler != null) {
								handler.post(new Audio270334_AssetOpenFailedRunnable(this, track));
							}
						}
					} else {
						StreamMetadataTask metadataTask = new StreamMetadataTask(new Audio270334_TrackInfoCallback(this, track));
						infoTask = metadataTask;
						metadataTask.execute(new String[] { track.url });
					}
				}
			} else if (handler != null) {
				// Without a pending track, a no-info runnable is posted.
				handler.post(new Audio270334_NoTrackInfoRunnable(this));
			}
		}
	}

	/**
	 * Checks the shuffle and repeat submenu items that match the modes stored in preferences; an
	 * unknown repeat mode checks "off".
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				ShuffleMode shuffleMode = loadShuffleMode();
				MenuItem item = shuffleMenu.findItem(
						shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				RepeatMode repeatMode = loadRepeatMode();
				int resId;
				switch (repeatMode) {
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
				MenuItem item = repeatMenu.findItem(resId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the sound types used by requestStoragePermissionAndSet. A grant
	 * sets the pending track; a denial does nothing, and the pending fields are cleared in all
	 * cases, including codes passed to the superclass.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAs(pendingItemId, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAs(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAs(pendingItemId, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	/**
	 * For expandable playlists, when returning to this screen, an EXPANDED status triggers another
	 * expansion and SAVED a reload with a 24-hour max age; other statuses change nothing.
	 */
	@Override protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio270334_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
			}
		}
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override protected void onResume() {
		super.onResume();
	}

	@Override public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys written here are read back in onCreate; the dialog's scroll offset is taken from the
	 * live view only while the info dialog is showing.
	 */
	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Refreshes the player type, binds the audio service unless a bind is already active or
	 * pending, and registers the three receivers once each; onStop undoes all of these.
	 */
	@Override protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.syrefen.burung.merpati.dara.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if needed; the connection arrives later in
			// serviceConnection.onServiceConnected.
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.syrefen.burung.merpati.dara.broadcast.STATE_CHANGED");
			filter.addAction("com.syrefen.burung.merpati.dara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.syrefen.burung.merpati.dara.broadcast.POSITION_CHANGED");
			filter.addAction("com.syrefen.burung.merpati.dara.broadcast.TRACK_CHANGED");
			filter.addAction("com.syrefen.burung.merpati.dara.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				// Audio broadcasts are accepted only from senders holding
				// AudioService.BROADCAST_PERMISSION.
				registerReceiver(audioReceiver, filter, AudioService.BROADCAST_PERMISSION, null);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.syrefen.burung.merpati.dara.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.syrefen.burung.merpati.dara.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.syrefen.burung.merpati.dara.Audio270334.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.syrefen.burung.merpati.dara.Audio270334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.syrefen.burung.merpati.dara.Audio270334.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.syrefen.burung.merpati.dara.Audio270334.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.syrefen.burung.merpati.dara.Audio270334.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		// Without an active playlist this only disables the seek bar; the full refresh runs again
		// once the service connects.
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache refresh task, unbinds, unregisters the receivers and stops the refresh animation.
	 */
	@Override protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio270334_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (refreshTask != null) {
			refreshTask.cancel(true);
			refreshTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Clearing the cached views makes setTitleText and updateSeekBar look them up again after
		// restart.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A value other than -1 in the first argument is used as the control bar's background color;
	 * the swatch color then recolors the controls through applyToolbarColors.
	 */
	@Override protected void onToolbarSwatchReady(int alpha, int swatchColor) {
		if (alpha != -1) {
			controlsColor = alpha;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(controlsColor);
			}
		}
		applyToolbarColors(swatchColor);
	}

	@Override protected void onUserLeaveHint() {
	}

	@Override protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receives player broadcasts and ignores them all unless this screen's playlist is the one
	 * playing. After any state change the list is refreshed so rows reflect the new state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlaylistActive()) {
				if ("com.syrefen.burung.merpati.dara.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.STATE");
					intent.getIntExtra("com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE", 0);
					// valueOf throws for a missing or unknown state name.
					PlayerState playerState = PlayerState.valueOf(stateString);
					switch (playerState) {
					// Preparing shows the pause button, stops blinking and resets progress to
					// "0:00" before playback starts.
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Playing re-reads duration and position and restarts the progress loop
					// through updateSeekBar.
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					// Paused starts the blinking elapsed time.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					// Stopped resets progress and stops blinking; the title is blanked unless it
					// already shows no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					}
					RecyclerView.Adapter<?> baseAdpater = recyclerView.getAdapter();
					if (baseAdpater != null) {
						baseAdpater.notifyDataSetChanged();
					}
				} else if ("com.syrefen.burung.merpati.dara.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.syrefen.burung.merpati.dara.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.syrefen.burung.merpati.dara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Empty text becomes the no_track string; while stopped, a real title is
					// blanked unless no_track is already shown.
					String nowPlayingText = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.NOW_PLAYING_TEXT");
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == PlayerState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
					setTitleText(nowPlayingText);
				} else if ("com.syrefen.burung.merpati.dara.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.syrefen.burung.merpati.dara.broadcast.ERROR".equals(action)) {
					// An error message replaces the title; a missing message leaves it unchanged.
					String errorMessage = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTitleText(errorMessage);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.syrefen.burung.merpati.dara.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.syrefen.burung.merpati.dara.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Background reconciliation of cache entries with the playlist. The activity field must be set
	 * before execute, since both doInBackground and onPostExecute dereference it. The result is a
	 * Boolean telling whether any entry changed.
	 */
	final class CacheRefreshTask extends AsyncTask<Object, Void, Object> {
		Audio270334 activity;

		@Override protected final Object doInBackground(Object... params) {
			boolean result = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// With caching enabled and the file present, a saved entry stays saved; otherwise
				// its saved flag is cleared. For example caching enabled but a missing file gives
				// setSaved(url, false) and updated = true.
				boolean deleteUnused = CacheSettings.isCacheEnabled();
				boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean sameTracks = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// With another playlist in the service, the current item is the empty item, so
					// no track counts as current and any PLAYING or STREAMING entry is set to
					// STOPPED.
					AudioItem currentItem = sameTracks ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					boolean updated = false;
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String url = track.url;
							boolean currentTrack = track.matches(currentItem);
							if (activity.cacheService.hasItem(url)) {
								CacheItem item = activity.cacheService.getItem(url);
								if (item.saved) {
									boolean fileExists = activity.cacheService != null && url != null && url.length() > 0 &&
									new File(activity.cacheService.getFilePath(url)).exists();
									if (!(deleteUnused && fileExists)) {
										activity.cacheService.setSaved(url, false);
										updated = true;
									}
								}
								CacheState state = item.status;
								// Queued entries are downloaded only with auto-download on and
								// only for downloadable, non-live tracks.
								if (downloadQueued && state == CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isLive()) {
										activity.cacheService.download(track.url, false, false);
									}
								} else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
									if (!sameTracks || !currentTrack) {
										activity.cacheService.setStatus(url, CacheState.STOPPED);
										updated = true;
									}
								}
							}
							// The service's current track then gets STREAMING, PLAYING or PAUSED
							// from the service state; a stopped service leaves it as it was.
							if (sameTracks && currentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheState.STREAMING);
										updated = true;
									} else {
										activity.cacheService.setStatus(url, CacheState.PLAYING);
										updated = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
					result = updated;
				} else {
					// Without a service, only the saved flags are checked.
					boolean updated = false;
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String url = track.url;
							if (activity.cacheService.hasItem(url) && activity.cacheService.getItem(url).saved) {
								boolean fileExists = activity.cacheService != null && url != null && url.length() > 0 &&
								new File(activity.cacheService.getFilePath(url)).exists();
								if (!(deleteUnused && fileExists)) {
									activity.cacheService.setSaved(url, false);
									updated = true;
								}
							}
						}
					}
					result = updated;
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return new Boolean(result);
		}

		@Override protected final void onCancelled() {
		}

		/**
		 * The list is refreshed only when the task wasn't cancelled and something changed.
		 */
		@Override protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean)result;
			if (!isCancelled()) {
				if (updated.booleanValue()) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter<?> baseAdpater = activity.recyclerView.getAdapter();
						if (baseAdpater != null) {
							baseAdpater.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * On connection, refreshes the seek bar and blinking, then reconciles playlists: an empty or
	 * missing service playlist receives this one without autoplay, and a matching one replaces the
	 * local instance so both sides share one object and cursor. Then first-launch autoplay runs
	 * and both indicators are set from preferences.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getState() == PlayerState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter baseAdpater = (PlaylistAdapter)recyclerView.getAdapter();
						if (baseAdpater != null) {
							baseAdpater.setPlaylist(playlist);
						}
					}
				}
				if (firstLaunch) {
					boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
						playTrack(0);
					}
					firstLaunch = false;
				}
			}
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		// Only the bound flag is cleared; audioService keeps its last reference.
		@Override public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Moves the cursor, takes the item from the adapter at the same index, and plays it through a
	 * service intent carrying the index. It needs the list adapter and a service; without either
	 * nothing plays.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = null;
		PlaylistAdapter baseAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (baseAdapter != null) {
			item = (AudioItem)baseAdapter.getItem(index);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.syrefen.burung.merpati.dara.extra.TRACK_INDEX", index);
				startService(intent);
				// Cleared so updateSeekBar re-reads the now-playing title.
				titleView = null;
				// When not bound, the play intent is reused to bind; otherwise the seek bar is
				// refreshed at once.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override public final void onServiceConnected(ComponentName className,
				IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			// Queues the cache data file for this screen as soon as the cache service connects.
			cacheService.queueFile("Audio270334_cache.dat");
		}

		@Override public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheSyncTask = null;
		}
	};

	// Hands a freshly loaded playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Needs both a service and a new playlist; otherwise nothing is handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service playlist differs from the old local one and also isn't the same
				// playlist as the new one, the method returns without handing anything over.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own cursor is kept when it points at the item the service is
					// playing; otherwise that item is looked up in the new playlist, first as an
					// item and then by URL. For example, if the playing item's URL is at index 3
					// of the new list, index 3 becomes current.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							index = newPlaylist.indexOf(currentTrack);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(currentTrack.url);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's cursor unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied so rows show the service's state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Handles the playlist manager's replies. LOADED and EXPANDED adopt the manager's static
	 * playlist with the stored modes, sync it into the service and rebuild the list; LOADED also
	 * saves it and refreshes the seek bar and blinking. NOT_LOADED falls back to expanding from
	 * resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.syrefen.burung.merpati.dara.Audio270334.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the local playlist is replaced, so it compares the service with
				// the previous playlist.
				boolean setServicePlaylist = audioService != null &&
				(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = loadRepeatMode();
				ShuffleMode shuffleMode = loadShuffleMode();
				Playlist newPlaylist = Audio270334_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					// Saving after a load rewrites the JSON file with the stored modes applied.
					savePlaylist();
					if (setServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlaylistActive()) {
						if (audioService.getState() == PlayerState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.syrefen.burung.merpati.dara.Audio270334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.syrefen.burung.merpati.dara.Audio270334.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean setServicePlaylist = audioService != null &&
				(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = loadRepeatMode();
				ShuffleMode shuffleMode = loadShuffleMode();
				Playlist newPlaylist = Audio270334_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					if (setServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The refresh animation stops even when no playlist was delivered.
				stopRefreshAnimation();
			} else if ("com.syrefen.burung.merpati.dara.Audio270334.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.syrefen.burung.merpati.dara.Audio270334.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws for an unknown status; only ERROR_EXPANDING is acted on, by
					// stopping the animation.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					}
				}
			}
		}
	}

}
