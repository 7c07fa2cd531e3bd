/*
 * Shows an audio playlist with playback controls, a seek bar and per-track actions, while playback
 * runs in AudioService, which is bound in onStart and unbound in onStop. The playlist is built
 * from resource arrays or, when Playlist.isExpandable says so, loaded or expanded by
 * Audio270330_PlaylistManager. That result arrives as a broadcast to PlaylistManagerReceiver and
 * is handed on to the audio service. AudioServiceReceiver turns playback broadcasts into UI
 * updates, but only while the service plays this playlist. Shuffle and repeat modes persist in one
 * preferences file. Setting a track as a system sound needs write-settings and storage permission
 * before SetRingtoneService starts.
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
 * Besides the control buttons' click listener, it takes the adapter's row tap and row context menu
 * callbacks, so the adapter reports positions back here. onTrackClick plays a row and
 * onCreateTrackContextMenu builds that row's menu.
 */
public class Audio270330 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextMenuListener {
  /**
   * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
   * under the "material" key.
   */
  private static AndromoActivity.ActivityHelper sNavigationHelper = new AndromoActivity.ActivityHelper();
  private static boolean sInitialized = true;
  /**
   * -1 until onCreate resolves it through AppNameUtils.getThemeColor.
   */
  int themeId = -1;
  /**
   * Both pending fields stay -1 while no sound request is open. pendingPermissionCode holds the
   * request kind 1, 2 or 3 (ringtone, notification, alarm), and pendingPermissionType holds the
   * track position, despite its name. They outlive the settings screen and the permission dialog
   * so the request can resume, and every outcome resets them to -1.
   */
  private int pendingPermissionCode = -1;
  private int pendingPermissionType = -1;
  /**
   * Reloaded from PodcastPreferences on each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Created on first use by showToast and then reused, so a new message replaces the text of the
   * toast already on screen instead of queueing another one.
   */
  private Toast toast = null;
  /**
   * Both colours are overwritten by applyTheme, which onCreate calls. Shuffle and repeat
   * indicators use accentColor for their inactive look and themeColor when active.
   */
  private int themeColor = -536870913;
  private int accentColor = -536870913;
  /**
   * Set from onToolbarSwatchReady only when it receives a colour other than -1, and painted behind
   * the music controls.
   */
  private int toolbarColor;

  /* Service binding */
  private boolean serviceBound = false;
  /**
   * Set before bindService so that a second onStart before the connection arrives does not bind
   * again. onStop unbinds when either this flag or serviceBound is set, and then clears both.
   */
  private boolean serviceBindRequested = false;
  /**
   * These flags gate the ringtone, notification, alarm and share entries of the context menu and
   * the share action of the options menu; each starts true.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuVisible = true;
  /**
   * Null until the first connection. onServiceDisconnected clears only serviceBound, so this field
   * keeps the last service reference after a disconnect.
   */
  private AudioService audioService;
  /**
   * On connect, the activity and the service settle on one playlist. If the service already holds
   * a non-empty list that isSamePlaylist ours, the activity adopts the service's instance so both see
   * the same current index and state. Otherwise the service is given the activity's list. Autoplay
   * is switched off in both cases so the handover itself does not start playback.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder is expected to be a ServiceBinder whose serviceReference yields the
      // AudioService; any other binder fails the cast.
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      serviceBound = true;
      // Refreshes seek bar, times and buttons now that the service can be queried; the bar stays
      // disabled when the service plays another list.
      updateSeekBar();
      // A service that is already paused gets the blinking time display at once, the same effect a
      // Paused broadcast would have.
      if (audioService.getState() == AudioService.PlayerState.Paused) {
        if (blinkRunnable != null) {
          blinkRunnable.start();
        }
      }
      // When the playlist has not arrived yet, nothing is handed over here;
      // PlaylistManagerReceiver syncs it with the service once it loads.
      if (playlist != null && audioService != null) {
        Playlist svcList = audioService.getPlaylist();
        if (svcList != null && svcList.size() != 0) {
          if (playlist.isSamePlaylist(svcList)) {
            playlist = svcList;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // The adapter switches to the service's instance as well, so the rows reflect the
            // current index as the service moves it.
            PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
            if (a != null) {
              a.setPlaylist(svcList);
            }
          }
        } else {
          // The service had no list or an empty one, so it takes the activity's list without
          // starting playback.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        // pendingInitialLoad is true only after a start without saved state. As in setupTrackList,
        // track 0 is played only if the service is stopped, or paused on a different list.
        // Clearing it on the first connect keeps a later reconnect from restarting track 0.
        if (pendingInitialLoad) {
          boolean isSamePlaylist = playlist.isSamePlaylist(svcList);
          if (audioService.isStopped()) {
            playTrackAt(0);
          } else if (audioService.isPaused() && !isSamePlaylist) {
            playTrackAt(0);
          }
          pendingInitialLoad = false;
        }
      }
      // Indicators are read from the stored preferences, since those are what setShuffleMode and
      // setRepeatMode write, not from the service.
      updateShuffleIndicator(loadShuffleMode());
      updateRepeatIndicator(loadRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; audioService keeps its last value.
      serviceBound = false;
    }
  };

  /* Receive messages about state changes in the audio service */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;

  private PlaylistManagerReceiver playlistReceiver;
  /* Audio cache service binding */
  private AudioCacheService cacheService;

  private boolean cacheBound;
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // Same binder pattern as the audio connection. Once bound, the cache file named after this
      // activity is queued with the cache service.
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheBound = true;
      cacheService.queueFile("Audio270330_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      cacheCallback = null;
    }
  };
  private CacheHandle cacheCallback;
  private CacheUpdateTask cacheUpdateTask;
  /* UI components */
  private TextView trackTitleView;
  /* Track info dialog */
  private View trackInfoView;
  /**
   * Track info dialog content. onPrepareDialog shows these fields, onSaveInstanceState stores all
   * of them and onCreate reads them back, so the dialog can be rebuilt after recreation.
   * trackInfoScrollY keeps the scroll offset of the description.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched, non-null while the progress dialog 3 is open. It is
   * saved in the bundle, and when onCreate finds it there the playlist is loaded with a max age of
   * 0.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * The running info task. Cancelling dialog 3 cancels it, and showTrackInfoDialog clears it once
   * results arrive.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Compared by isNewTrackInfoUrl to decide whether a live stream's status page must be fetched
   * again. It is volatile, so a value written on one thread is seen by reads on another. It is
   * saved under the "LastBad7Html" key.
   */
  volatile String lastTrackInfoUrl;
  /**
   * Chooses the whole playlist route: loading or expanding through the manager, the refresh menu
   * action, saving in onStop and reloading in onRestart. onCreate recomputes it when no manager
   * job is running or on a fresh start; otherwise the value comes from the bundle.
   */
  private boolean playlistExpandable;
  /**
   * True only when onCreate got no saved state. It is cleared by setupTrackList or by
   * onServiceConnected, whichever first finds both a playlist and a service, so track 0 autoplays
   * at most once.
   */
  private boolean pendingInitialLoad;
  /* Transient state */
  private boolean configChanging;
  /* Playlist components */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh action item, or null while the menu does not exist yet or the playlist is not
   * expandable.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers that the refresh animation was requested before refreshMenuItem existed;
   * onCreateOptionsMenu starts it later, and the bundle carries it over recreation.
   */
  private boolean progressPending;
  /**
   * Whether the options menu keeps its refresh item; it is true only for expandable playlists.
   */
  private boolean needRefreshAction;
  /* Playlist */
  private Playlist playlist;
  /**
   * Last text passed to setTrackTitle, kept even when the view is missing. It is saved in the
   * bundle and compared with no_track before the title is cleared.
   */
  private String statusText;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Phase of the blink: a run shows the time when this is true and hides it when false, then flips
   * it.
   */
  private boolean blinkVisible = false;
  private final Handler handler = new Handler();
  /**
   * Read once in onCreate from the default display.
   */
  private int displayRotation = -1;
  /**
   * True while dialog 2 shows track info. Both dialog buttons clear it, and it is saved in the
   * bundle.
   */
  boolean showingTrackInfo;
  /**
   * Each run flips the visibility of the current time, so repeated runs make it blink while
   * paused. Playing, Preparing and Stopped broadcasts stop it and force the time visible again.
   */
  private BlinkController blinkRunnable = new BlinkController(new Runnable() {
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
   * Polls the service once a second and reposts itself only while the service is playing, so the
   * loop ends on its own after a pause or stop. A position of -1 shows 0:00.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int currentPosition = audioService.getPosition();
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText(TimeFormatter.format(currentPosition));
          } else {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
      }
    }
  };

  /**
   * Lower-cases "Audio" and appends "_event", so the result is always "audio_event".
   */
  private static String getAnalyticsEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Builds the share text for one item. Metadata goes in parentheses in the order album, artist,
   * year, skipping empty parts: title "Song", artist "X" and year "1999" give "Song (X, 1999)". A
   * remote item with a title gets its URI appended after a space. Without a title the URI is used
   * alone. A non-empty result is wrapped in listening_to, and an empty one is returned as it is.
   */
  private String getListeningToText(AudioItem item) {
    String msg = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // Other cases through these branches: album "A" and year "2000" without an artist give
        // "Song (A, 2000)", and a year alone gives "Song (2000)".
        if (hasAlbum || hasArtist || hasYear) {
          String metadata = title + " (";
          if (hasAlbum) {
            metadata = metadata + album;
            if (hasArtist) {
              metadata = metadata + ", " + artist;
            }
            if (hasYear) {
              metadata = metadata + ", " + year;
            }
          } else if (hasArtist) {
            metadata = metadata + artist;
            if (hasYear) {
              metadata = metadata + ", " + year;
            }
          } else if (hasYear) {
            metadata = metadata + year;
          }
          title = metadata + ")";
        }
        // The remote URI follows the metadata. An untitled item never reaches this point, because
        // the else branch below uses the URI alone.
        if (item.isRemote()) {
          if (title.length() > 0) {
            title = title + " ";
          }
          title = title + item.url;
        }
      } else {
        String fileName = item.url;
        if (fileName != null && fileName.length() > 0) {
          title = item.url;
        } else {
          title = "";
        }
      }
      msg = title;
    }
    return msg.length() == 0 ? "" : getString(R.string.listening_to, msg);
  }

  /**
   * Stores the request first, because the rationale dialog and onRequestPermissionsResult read it
   * later. The kind doubles as the permission request code, so results return with requestCode 1,
   * 2 or 3. If the permission is already held, the work runs at once with the kind mapped to a
   * sound type: 1 to 1, 2 to 2 and 3 to 4.
   */
  private void ensureStoragePermission(int type, int which) {
    pendingPermissionCode = type;
    pendingPermissionType = which;

    // Check if we have permission
    int permission = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permission != PackageManager.PERMISSION_GRANTED) {
      // We don't have permission
      // Asynchronously request the required permission
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Display a dialog with rationale
        showPermissionDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                      case DialogInterface.BUTTON_POSITIVE:
                        // The request code is read from the field, which still holds the kind
                        // stored above.
                        ActivityCompat.requestPermissions(Audio270330.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingPermissionCode);
                        break;
                      case DialogInterface.BUTTON_NEGATIVE:
                      default:
                        // Declining in the rationale dialog ends the request without asking the
                        // system.
                        pendingPermissionCode = -1;
                        pendingPermissionType = -1;
                        break;
                    }
                  }
                },
                new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    pendingPermissionCode = -1;
                    pendingPermissionType = -1;
                  }
                }
        );
      } else {
        // No rationale is needed, so the system is asked directly with the kind as the request
        // code.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                type);
      }
    } else {
      // We have permission
      switch (type) {
        case 1:
          setAsSound(which, 1);
          break;
        case 2:
          setAsSound(which, 2);
          break;
        case 3:
          setAsSound(which, 4);
          break;
      }
      pendingPermissionCode = -1;
      pendingPermissionType = -1;
    }
  }

  /**
   * Asks the playlist manager to read the saved JSON playlist if it is younger than maxAge
   * milliseconds. onCreate passes 0 when track info was showing or pending, and a day otherwise.
   * The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
   * expandPlaylist.
   */
  private void loadPlaylist(long maxAge) {
    Intent i = new Intent("com.syrefen.burung.merpati.dara.Audio270330.PlaylistManager.action.LOAD", null, this,
            Audio270330_PlaylistManager.class);
    i.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", "Audio270330_playlist.json");
    i.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(i);
  }

  /**
   * Each entry uses the row position as its item id and the action kind as its group id, which
   * onContextItemSelected decodes. Track info (group 6) is offered only for a real item, and the
   * ringtone entry only when hasTelephony holds. Example: long-pressing row 4 with every flag on
   * and telephony present adds items with id 4 in groups 6, 1, 2, 3 and 4.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6,
                position, 0,
                R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1,
                position, 0,
                R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2,
                position, 0,
                R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3,
                position, 0,
                R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4,
                position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Static so that CacheUpdateTask can call it with its activity. It is true only when the cache
   * service is bound, the name is non-empty and the file at getFilePath exists.
   */
  private static boolean isCachedFileAvailable(Audio270330 activity, String fileName) {
    boolean fileAvailable = false;
    AudioCacheService cacheService = activity.cacheService;
    if (cacheService != null) {
      if (fileName != null && fileName.length() > 0) {
        File cacheFile = new File(cacheService.getFilePath(fileName));
        if (cacheFile.exists()) {
          fileAvailable = true;
        }
      }
    }
    return fileAvailable;
  }

  /**
   * Null is never new; any other URL is new unless it equals lastTrackInfoUrl. This method only
   * compares and stores nothing, so its answer changes only when lastTrackInfoUrl changes.
   */
  private boolean isNewTrackInfoUrl(String fileName) {
    boolean newUrl = false;
    if (fileName != null && !fileName.equals(lastTrackInfoUrl)) {
      newUrl = true;
    }
    return newUrl;
  }

  /**
   * Stores the request, then offers the system screen where the user can let this package modify
   * system settings. onActivityResult with request code 50 picks the request up again and
   * continues with ensureStoragePermission; declining or cancelling the dialog drops it.
   */
  private void requestWriteSettingsPermission(int pendingCode, int pendingType) {
    pendingPermissionCode = pendingCode;
    pendingPermissionType = pendingType;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.syrefen.burung.merpati.dara"));
                    startActivityForResult(intent, 50);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingPermissionCode = -1;
                    pendingPermissionType = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingPermissionType = -1;
              }
            });
  }

  /**
   * Both buttons share one listener, so the listener tells them apart by its which argument.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                    DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Null or empty messages show nothing.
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
   * SHUFFLE keeps whatever drawable the button has and only tints it with themeColor. SEQUENTIAL
   * and any other mode reset the shuffle icon and tint it with accentColor.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      switch (mode) {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies a mode to the activity's list, to the service's list and to the preferences, then
   * updates the icon and optionally shows a toast. Switching to SHUFFLE reshuffles the activity's
   * list; SEQUENTIAL only sets the field on both lists.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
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
      servicePlaylist.shuffleMode = mode;
      // Avoid shuffling the same playlist twice
      if (mode == Playlist.ShuffleMode.SHUFFLE
              && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    // Same preferences file as loadShuffleMode and loadRepeatMode. commit writes synchronously on
    // the calling thread.
    SharedPreferences prefs =
            getSharedPreferences("com.syrefen.burung.merpati.dara.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        ed.putString("PLAYLIST_MODE", mode.name());
        ed.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * OFF and unknown modes show the plain repeat icon in accentColor. ONE_TRACK shows the
   * repeat-one icon and ALL_TRACKS the plain icon, both in themeColor.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      switch (mode) {
        case OFF:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          repeatView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Unlike setShuffleMode, the service learns the mode through audioService.setRepeatMode rather
   * than through its playlist's field. Then come the activity's list, the icon, the preferences
   * and the optional toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences prefs =
            getSharedPreferences("com.syrefen.burung.merpati.dara.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        ed.putString("REPEAT_MODE", mode.name());
        ed.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Shows exactly one of play and pause: pause only when playing is true and the service plays
   * this playlist, otherwise play. Each button is looked up while its field is still null.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean showPause = playing && isPlayingThisPlaylist();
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
   * Codes 1 to 3 come from ensureStoragePermission. A grant resumes setAsSound with the stored
   * track position and the kind mapped to sound type 1, 2 or 4. Example: an alarm request for row
   * 5 returns with code 3 and runs setAsSound(5, 4). The pending fields are cleared after every
   * result, granted or not.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
    switch (requestCode) {
      case 1:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionType, 1);
        }
        break;
      case 2:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionType, 2);
        }
        break;
      case 3:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionType, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermissionCode = -1;
    pendingPermissionType = -1;
  }

  /**
   * color -1 means the colour is read from the toolbar theme; if that attribute is missing too,
   * themeColor keeps its previous value. accentColor starts as themeColor and is replaced by
   * ThemeUtils.getInactiveColor when the toolbar theme attribute exists.
   */
  private void applyTheme(int color) {
    if (color == -1) {
      // No color given, so take it from the toolbar theme attribute
      int toolbarColorAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarColorAttr != 0) {
        // Read the color from the theme
        themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarColorAttr));
      }
    } else {
      themeColor = color;
    }
    accentColor = themeColor;
    int accentColorAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (accentColorAttr != 0) {
      accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, accentColorAttr), themeColor);
    }
    // Play, pause, previous, next, the title and both time labels take themeColor. Shuffle and
    // repeat take accentColor, the inactive look that updateShuffleIndicator and
    // updateRepeatIndicator later replace for an active mode.
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setTextColor(themeColor);
    }
    TextView currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setTextColor(themeColor);
    }
    ImageView prevView = (ImageView) findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView) findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null) {
      totalTimeView.setTextColor(themeColor);
    }
  }

  /**
   * position is a playlist index and type a sound type 1, 2 or 4. The checks run in order:
   * external storage mounted, playlist loaded, valid item, not a live stream, and telephony
   * present for a ringtone; each failure shows a long toast. When all pass, SetRingtoneService
   * gets the item, the playlist folder and the type.
   */
  private void setAsSound(int position, int type) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }
        if (item != null) {
          if (item.type.isLive()) {
            // A live stream cannot be set as a sound
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
          } else if (!hasTelephony() && type == 1) {
            // Cannot set a ringtone if the device has no telephony
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
          } else {
            Intent i = new Intent(this, SetRingtoneService.class);
            i.putExtra("com.syrefen.burung.merpati.dara.SetRingtoneService.AUDIO_ITEM", item);
            i.putExtra("com.syrefen.burung.merpati.dara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            i.putExtra("com.syrefen.burung.merpati.dara.SetRingtoneService.RINGTONE_TYPE", type);
            startService(i);
          }
        } else {
          Toast.makeText(this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
              getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
              Toast.LENGTH_LONG).show();
    }
  }

  private void setTotalTimeText(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * Sets the activity's current index and takes the item from the adapter, so the list must
   * already have one. It then hands the whole list to the service and sends a play intent with the
   * index. Without a service reference nothing plays. Clearing trackTitleView makes updateSeekBar
   * look the view up again and refresh the title from the service's now-playing text. When not yet
   * bound, the play intent also serves to bind.
   */
  private void playTrackAt(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem) ((PlaylistAdapter) adapter).getItem(position);
    }
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        i.putExtra("com.syrefen.burung.merpati.dara.extra.TRACK_INDEX", position);
        startService(i);
        trackTitleView = null;
        if (!serviceBound) {
          serviceBindRequested = true;
          bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
          updateSeekBar();
        }
      }
    }
  }

  private void setCurrentTimeText(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  /**
   * Accepts sound types 1, 2 and 4 only, so context-menu kind 3 must be mapped to 4 before it
   * arrives here; any other value throws IllegalArgumentException.
   */
  private String getSoundTypeName(int type) {
    String name;
    switch (type) {
      case 1:
        name = getString(R.string.ringtone);
        break;
      case 2:
        name = getString(R.string.notification_sound);
        break;
      case 4:
        name = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return name;
  }

  /**
   * statusText is updated even when the view cannot be found.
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
   * Hands the manager a playlist carrying only its id, source, modes and class name. The intent
   * holds the resource arrays that list track files, titles, descriptions and types, and asks the
   * manager to save after expanding. The refresh animation runs until PLAYLIST_EXPANDED arrives or
   * an ERROR broadcast reports ERROR_EXPANDING.
   */
  void expandPlaylist() {
    Intent i = new Intent("com.syrefen.burung.merpati.dara.Audio270330.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio270330_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.playlistId = "Audio270330/playlist_753552_672437_270330";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = loadShuffleMode();
    expander.repeatMode = loadRepeatMode();
    expander.className = this.getClass().getName();
    Audio270330_PlaylistManager.setCurrentPlaylist(expander.build());
    i.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio270330_track_files);
    i.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio270330_track_titles);
    i.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio270330_track_descriptions);
    i.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio270330_track_types);
    i.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", "Audio270330_playlist.json");
    i.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(i);
    startRefreshAnimation();
  }

  /**
   * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls to
   * the row that savePlaybackPosition stored as listIndex. The initial autoplay runs only when
   * both a playlist and a service are present; otherwise pendingInitialLoad stays set and
   * onServiceConnected handles it.
   */
  void setupTrackList() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this,
                this, this, playlist,
                R.layout.audio_list_row_audio270330));
      } else {
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
          playlistAdapter.setPlaylist(playlist);
        }
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        // Restore the list position
        int position = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(position);
        }
      }
      if (pendingInitialLoad) {
        if (playlist != null && audioService != null) {
          boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped()) {
            playTrackAt(0);
          } else if (audioService.isPaused() && !isSamePlaylist) {
            playTrackAt(0);
          }
          pendingInitialLoad = false;
        }
      }
    }
  }

  /**
   * Whenever a preferences object is returned, the stored name or the default OFF is used, and
   * Enum.valueOf throws IllegalArgumentException for an unknown stored name. The playlist, service
   * and OFF fallbacks apply only when no preferences object is returned.
   */
  private Playlist.RepeatMode loadRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs =
            getSharedPreferences("com.syrefen.burung.merpati.dara.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      String modeName =
              prefs.getString("REPEAT_MODE",
                      Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(modeName);
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * Same lookup as loadRepeatMode under the PLAYLIST_MODE key, with SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode loadShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs =
            getSharedPreferences("com.syrefen.burung.merpati.dara.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      String modeName =
              prefs.getString("PLAYLIST_MODE",
                      Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(modeName);
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Stores the first fully visible row as listIndex for setupTrackList, plus the player state and
   * current index. These go to the activity's own preferences, not to the file that holds the
   * modes.
   */
  private void savePlaybackPosition() {
    if (layoutManager != null) {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        // No item is completely visible, so fall back to the top of the list
        position = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor ed = prefs.edit();
        if (ed != null) {
          ed.putInt("listIndex", position);
          if (playlist != null) {
            ed.putString("playerState", playlist.playerState.name());
            ed.putInt("currentTrack", playlist.getCurrentIndex());
          }
          ed.commit();
        }
      }
    }
  }

  /**
   * The playlist object reaches the manager through its static setCurrentPlaylist rather than
   * through the intent, so it is set before the service is started. PlaylistManagerReceiver takes
   * no action on the PLAYLIST_SAVED reply.
   */
  private void savePlaylist() {
    Intent i = new Intent("com.syrefen.burung.merpati.dara.Audio270330.PlaylistManager.action.SAVE", null,
            this, Audio270330_PlaylistManager.class);
    i.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", "Audio270330_playlist.json");
    Audio270330_PlaylistManager.setCurrentPlaylist(playlist);
    startService(i);
  }

  /**
   * Hands newPlaylist to the audio service, first carrying over the service's current track and
   * player state. The method returns early, leaving the service on its own list, when the service
   * plays a list that is neither the activity's present playlist (isEqualTo) nor the same list as
   * newPlaylist (isSamePlaylist). When the service has no playlist, newPlaylist is handed over without
   * any index change.
   */
  private void syncWithServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // Example: the service list is at index 2, but its item at 2 is not the service's
          // current item. The current item is then looked up in newPlaylist with indexOf and,
          // failing that, by URL. Found at 5, newPlaylist moves to 5. Not found, the index stays
          // -1, isValidIndex rejects it and newPlaylist keeps its own index.
          int serviceTrackNumber = servicePlaylist.getCurrentIndex();
          if (serviceTrackNumber == -1
                  || !AudioItem.areSame(servicePlaylist.getItem(serviceTrackNumber), audioService.getCurrentItem())) {
            AudioItem serviceCurrentItem = audioService.getCurrentItem();
            if (serviceCurrentItem != null) {
              serviceTrackNumber = newPlaylist.indexOf(serviceCurrentItem);
              if (serviceTrackNumber == -1) {
                serviceTrackNumber = newPlaylist.indexOfUrl(serviceCurrentItem.url);
              }
            } else {
              serviceTrackNumber = -1;
            }
          }
          if (newPlaylist.isValidIndex(serviceTrackNumber)) {
            newPlaylist.setCurrentIndex(serviceTrackNumber);
          }
        }
        // The service's state is copied even when servicePlaylist equals the activity's list, so
        // the new list reports the real play state.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Expands the refresh action view when the menu item exists; otherwise the request is recorded
   * in progressPending for onCreateOptionsMenu.
   */
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(
              refreshMenuItem);
      progressPending = false;
    } else {
      progressPending = true;
    }
  }

  /**
   * Always clears progressPending, so a request made before the menu existed is dropped as well.
   */
  void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(
              refreshMenuItem);
    }
    progressPending = false;
  }

  /**
   * False while the service is unbound or the playlist is not loaded. Otherwise isSamePlaylist decides,
   * not reference identity.
   */
  private boolean isPlayingThisPlaylist() {
    boolean playing = false;
    if (audioService != null && playlist != null) {
      playing = playlist.isSamePlaylist(audioService.getPlaylist());
    }
    return playing;
  }

  /**
   * Before API level M there is no runtime check for modifying system settings, so the answer is
   * true.
   */
  private boolean canWriteSettings() {
    boolean canWriteSettings = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWriteSettings = Settings.System.canWrite(this);
    }
    return canWriteSettings;
  }

  /**
   * Defaults to true when no TelephonyManager is returned; it is false only for PHONE_TYPE_NONE.
   */
  private boolean hasTelephony() {
    boolean hasTelephony = true;
    TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager != null) {
      int phoneType = telephonyManager.getPhoneType();
      if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
        hasTelephony = false;
      }
    }
    return hasTelephony;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio270330_activity_title);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Looks the seek bar up on every call, because onStop nulls it. The bar is enabled only while
   * the service plays this playlist. Then its max is the track duration, both times are filled,
   * the once-a-second progress loop starts if playing, and a drag seeks the service. The title is
   * refreshed only when trackTitleView is null, which playTrackAt and onStop arrange.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingThisPlaylist()) {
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
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int totalTime = audioService.getDuration();
          if (totalTime != -1) {
            setTotalTimeText(TimeFormatter.format(totalTime));
          } else {
            setTotalTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                  @Override
                  public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
                    // Only user drags act here; setProgress calls from the progress loop and from
                    // broadcasts arrive with fromUser false.
                    if (fromUser && audioService != null) {
                      if (isPlayingThisPlaylist()) {
                        audioService.seekTo(value);
                      }
                      setCurrentTimeText(TimeFormatter.format(value));
                    }
                  }

                  @Override
                  public void onStartTrackingTouch(SeekBar bar) {
                  }

                  @Override
                  public void onStopTrackingTouch(SeekBar bar) {
                  }
                });
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  @Override
  protected void setContentView() {
    this.setContentView(R.layout.audio_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Initialize toolbar
    setToolbarTitle(R.string.Audio270330_activity_title);
    // Attach the music controls
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // With -1 the inflated root keeps the id from its own layout instead of taking a new one.
      stub.setInflatedId(-1);
      View view = stub.inflate();
      if (view == null) {
        stub.setVisibility(View.GONE);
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
    // Get the reference to the list
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Improve performance if we know that changes in content do not change the
    // layout size of the RecyclerView
    recyclerView.setHasFixedSize(true);
    // Use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    boolean requestRefresh = false;
    // Resolved once and later used to look up the app name for share text.
    if (this.themeId == -1) {
      this.themeId = AppNameUtils.getThemeColor(this);
    }
    // See if there is any data from the last running instance of this
    // activity
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastTrackInfoUrl = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null) {
        // A fetch interrupted by recreation makes the playlist load below with a max age of 0.
        requestRefresh = true;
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
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    // Only a fresh start plays track 0 automatically; a recreated activity leaves the service
    // doing what it was doing.
    pendingInitialLoad = savedInstanceState == null;
    // If the manager is already loading or expanding, its broadcast will deliver the playlist, so
    // no second request is made.
    if (!Audio270330_PlaylistManager.isLoadingOrExpanding(this)) {
      // Load or build the playlist only if no load or expand operation is pending
      playlistExpandable = Playlist.isExpandable(this,
              R.array.Audio270330_track_types,
              R.array.Audio270330_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Reload the saved playlist when it is older than a day
        long maxAge = (86400000);
        if (showingTrackInfo || requestRefresh) {
          // Load the playlist immediately
          maxAge = 0;
        }
        loadPlaylist(maxAge);
      } else {
        // Build the playlist from the resources
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio270330/playlist_753552_672437_270330";
        expander = expander.fromResources(this,
          R.array.Audio270330_track_files,
          R.array.Audio270330_track_titles,
          R.array.Audio270330_track_descriptions,
          R.array.Audio270330_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = this.getClass().getName();
        // A playlist built from resources skips the manager and is shown at once.
        playlist = expander.build();
        setupTrackList();
      }
    } else {
      // After recreation the flags were restored from the bundle; only a fresh start recomputes
      // them here.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio270330_track_types,
                R.array.Audio270330_track_files);
        needRefreshAction = playlistExpandable;
      }
      // Resumes the spinner for an expansion that is still running from the previous instance.
      if (Audio270330_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // Let the volume controls adjust the music stream
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // Add the ads
    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.setup(this, contentAdLayout);
    // Remember the display rotation
    WindowManager windowManager =
            (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // -1 takes the colours from the toolbar theme until onToolbarSwatchReady supplies one.
    applyTheme(-1);
  }

  /**
   * Dialog 2 shows track info, and dialog 3 shows progress while the info is fetched. Cancelling
   * the progress dialog cancels the task, forgets the pending item and removes the dialog, so a
   * later showDialog(3) builds a new one.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    LayoutInflater li = LayoutInflater.from(this);
    switch (id) {
      case 2:
        // trackInfoView is kept so that onPrepareDialog and onSaveInstanceState can reach its
        // child views.
        trackInfoView = li.inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
          .setTitle(R.string.audio_context_menu_track_info)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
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
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        dialog = progressDialog;
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * Runs each time a dialog is shown. For dialog 2, each section is shown only when its text is
   * non-empty. For dialog 3, it starts the fetch for pendingTrackInfoItem, and the listener
   * replaces the dialog.
   */
  @Override
  protected void onPrepareDialog(int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2:
        // Fields are filled only while showingTrackInfo is set. An empty title shows
        // track_has_no_title. The artist, album, year, status and description sections each hide
        // their heading, line and text together when their text is empty.
        if (showingTrackInfo && trackInfoView != null) {
          TextView trackInfoTitleView;
          TextView trackInfoTextView;
          trackInfoTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (trackInfoTitleView != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              trackInfoTitleView.setText(trackInfoTitle);
            } else {
              trackInfoTitleView.setText(getString(R.string.track_has_no_title));
            }
          }
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (trackInfoTextView != null) {
              trackInfoTextView.setText(trackInfoArtist);
              trackInfoTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (trackInfoTextView != null) {
              trackInfoTextView.setVisibility(View.GONE);
            }
          }
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (trackInfoTextView != null) {
              trackInfoTextView.setText(trackInfoAlbum);
              trackInfoTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (trackInfoTextView != null) {
              trackInfoTextView.setVisibility(View.GONE);
            }
          }
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (trackInfoTextView != null) {
              trackInfoTextView.setText(trackInfoYear);
              trackInfoTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (trackInfoTextView != null) {
              trackInfoTextView.setVisibility(View.GONE);
            }
          }
          View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
          trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (scHeading != null) {
              scHeading.setVisibility(View.VISIBLE);
            }
            if (scLine != null) {
              scLine.setVisibility(View.VISIBLE);
            }
            if (trackInfoTextView != null) {
              trackInfoTextView.setText(trackInfoShoutcast);
              trackInfoTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (scHeading != null) {
              scHeading.setVisibility(View.GONE);
            }
            if (scLine != null) {
              scLine.setVisibility(View.GONE);
            }
            if (trackInfoTextView != null) {
              trackInfoTextView.setVisibility(View.GONE);
            }
          }
          View descHeading = trackInfoView.findViewById(R.id.description_heading);
          View descLine = trackInfoView.findViewById(R.id.description_line);
          trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descHeading != null) {
              descHeading.setVisibility(View.VISIBLE);
            }
            if (descLine != null) {
              descLine.setVisibility(View.VISIBLE);
            }
            if (trackInfoTextView != null) {
              trackInfoTextView.setText(trackInfoDescription);
              trackInfoTextView.setVisibility(View.VISIBLE);
              final ScrollView scrollView =
                      (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posted so the scroll runs after layout, which restores the offset saved in
                // onSaveInstanceState.
                scrollView.post(new Runnable() {
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descHeading != null) {
              descHeading.setVisibility(View.GONE);
            }
            if (descLine != null) {
              descLine.setVisibility(View.GONE);
            }
            if (trackInfoTextView != null) {
              trackInfoTextView.setVisibility(View.GONE);
            }
          }
        }
        break;
      case 3:
        final AudioItem item = pendingTrackInfoItem;
        if (item != null) {
          if (item.type.isLive()) {
            // A live stream's status page is fetched only when its URL differs from
            // lastTrackInfoUrl. Otherwise the dialog opens at once with empty metadata, showing
            // only the title and description.
            if (isNewTrackInfoUrl(item.url)) {
              pendingTrackInfoItem = item;
              MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio270330_StatusPageListener(this, item));
              trackInfoTask = fetchTask;
              fetchTask.execute(new String[]{item.url});
            } else {
              showTrackInfoDialog(item, TrackMetadata.empty());
            }
          } else {
            pendingTrackInfoItem = item;
            // Bundled assets are opened through the asset manager; every other non-live item goes
            // to StreamMetadataTask with its URL.
            if (item.isAsset()) {
              AssetInfoTask assetTask = new AssetInfoTask(new Audio270330_TrackInfoCallback(this, item));
              trackInfoTask = assetTask;
              try {
                String filePath = item.url;
                String playlistFolder = playlist != null ? playlist.folder : null;
                // Example: folder "music" and url "a.mp3" open "music/a.mp3"; a null or empty
                // folder leaves the url unchanged.
                if (playlistFolder != null && !"".equals(playlistFolder)) {
                  filePath = playlistFolder + "/" + filePath;
                }
                AssetFileDescriptor afd = getAssets().openFd(filePath);
                assetTask.execute(new AssetFileDescriptor[]{afd});
              } catch (IOException e) {
                e.printStackTrace();
                // Task and item are cleared before the failure runnable is posted, so no fetch
                // counts as pending afterwards.
                trackInfoTask = null;
                pendingTrackInfoItem = null;
                if (handler != null) {
                  handler.post(new Audio270330_AssetOpenFailedRunnable(this, item));
                }
              }
            } else {
              StreamMetadataTask metadataTask = new StreamMetadataTask(new Audio270330_TrackInfoCallback(this, item));
              trackInfoTask = metadataTask;
              metadataTask.execute(new String[]{item.url});
            }
          }
        } else if (handler != null) {
          // Without a pending item a no-info runnable is still posted, so the request gets a
          // response.
          handler.post(new Audio270330_NoTrackInfoRunnable(this));
        }
        break;
    }
  }

  /**
   * Inflates the options menu. The share item is kept as an always-visible action when
   * shareMenuVisible is set, and the refresh item only for expandable playlists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate our menu from the resources by using the menu inflater.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareMenuVisible) {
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
    // The refresh item exists only from here on, so an animation requested earlier through
    // progressPending starts now.
    if (needRefreshAction) {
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
   * Checks the submenu entry that matches the stored shuffle and repeat modes each time the menu
   * opens, so it follows changes made with the indicator buttons.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
        int selected;
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          selected = R.id.shuffle_mode_off;
        } else {
          selected = R.id.shuffle_mode_on;
        }
        MenuItem selectedItem = submenu.findItem(selected);
        if (selectedItem != null) {
          selectedItem.setChecked(true);
        }
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
        int selected;
        Playlist.RepeatMode mode = loadRepeatMode();
        switch (mode) {
          case ONE_TRACK:
            selected = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            selected = R.id.repeat_mode_all;
            break;
          case OFF:
          default:
            selected = R.id.repeat_mode_off;
            break;
        }
        MenuItem selectedItem = submenu.findItem(selected);
        if (selectedItem != null) {
          selectedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean consumed = false;
    switch (item.getItemId()) {
      // The scroll position is saved before expansion because the new playlist replaces the rows
      // and setupTrackList scrolls back to listIndex.
      case R.id.refresh: {
        // Save the playback position and state
        savePlaybackPosition();
        // Expand the current playlist
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        consumed = true;
        break;
      }
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        consumed = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent i = new Intent(audioService.getStopAction(), null, this,
                  audioService.getClass());
          startService(i);
        }
        consumed = true;
        break;
      case R.id.share:
        // Share text prefers the service's now-playing text unless it equals no_track, adding the
        // URL of a remote item. Next comes the activity's current item through getListeningToText,
        // and finally listening_to with the app name, so the shared text is never empty.
        String listeningToText = "";
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            listeningToText = getString(R.string.listening_to, title);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isRemote()) {
            if (listeningToText.length() > 0) {
              listeningToText = listeningToText + " ";
            }
            listeningToText = listeningToText + audioItem.url;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          listeningToText = getListeningToText(playlist.getCurrentItem());
        }
        if (listeningToText.length() == 0) {
          listeningToText = getString(R.string.listening_to, AppNameUtils.getAppName(this, themeId));
        }
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
        startActivity(sharingIntent);
        consumed = true;
        break;
      // The shuffle entries leave consumed false, so the item is also passed to super; the repeat
      // entries count as consumed only when a playlist exists.
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          consumed = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          consumed = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          consumed = true;
        }
        break;
      default:
        break;
    }
    return consumed || super.onOptionsItemSelected(item);
  }

  /**
   * Negative positions are ignored; any other one is played through playTrackAt.
   */
  @Override
  public void onTrackClick(int which) {
    if (which >= 0) {
      playTrackAt(which);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      // Play hands this list to the service first and resumes from the list's current index, so it
      // always targets this playlist. Player type 0 matches the value sent when binding in
      // onStart.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent i = new Intent(audioService.getPlayAction(), null, this,
                  audioService.getClass());
          int playTrackIndex = 0;
          if (playlist != null) {
            playTrackIndex = playlist.getCurrentIndex();
          }
          i.putExtra("com.syrefen.burung.merpati.dara.extra.TRACK_INDEX", playTrackIndex);
          i.putExtra("com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE", 0);
          startService(i);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent i = new Intent(audioService.getPauseAction(), null, this,
                  audioService.getClass());
          startService(i);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent i = new Intent(audioService.getStopAction(), null, this,
                  audioService.getClass());
          startService(i);
        }
      } else if (id == R.id.prev) {
        // While the service plays another list, previous and next only move this list's current
        // index and redraw the rows, without starting playback.
        if (isPlayingThisPlaylist()) {
          Intent i = new Intent(audioService.getPrevAction(), null, this,
                  audioService.getClass());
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
      } else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent i = new Intent(audioService.getNextAction(), null, this,
                  audioService.getClass());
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
      } else if (id == R.id.indicator_shuffle) {
        // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a toast naming the
        // new state.
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                  getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                  getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
        // the new mode. Example: a stored OFF becomes ONE_TRACK and shows repeating_current_song.
        Playlist.RepeatMode mode = loadRepeatMode();
        switch (mode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                    getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                    getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF,
                    getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Find out which item in the playlist was selected.
    boolean consumed = false;
    // The item id is the row position and the group id the action, as set by
    // onCreateTrackContextMenu. An id of -1 skips the switch and goes to super.
    int position = item.getItemId();
    if (position != -1) {
      AudioItem audioItem;
      Intent i;
      switch (item.getGroupId()) {
        // Sound kinds 1 to 3 first need permission to write system settings. With it, the storage
        // check in ensureStoragePermission follows; without it, the settings dialog is offered and
        // onActivityResult resumes the request.
        case 1: // Ringtone
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              ensureStoragePermission(1, position);
            } else {
              requestWriteSettingsPermission(1, position);
            }
          }
          consumed = true;
          break;
        case 2: // Notification sound
          if (notificationEnabled) {
            if (canWriteSettings()) {
              ensureStoragePermission(2, position);
            } else {
              requestWriteSettingsPermission(2,
                      position);
            }
          }
          consumed = true;
          break;
        case 3: // Alarm sound
          if (alarmEnabled) {
            if (canWriteSettings()) {
              ensureStoragePermission(3, position);
            } else {
              requestWriteSettingsPermission(3, position);
            }
          }
          consumed = true;
          break;
        case 4: // Share
          if (shareEnabled) {
            Intent intent = null;
            if (playlist != null) {
              audioItem = playlist.getItem(position);
              if (audioItem != null) {
                String listeningToText = getListeningToText(audioItem);
                if (listeningToText.length() == 0) {
                  listeningToText = getString(R.string.listening_to, AppNameUtils.getAppName(this, themeId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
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
          consumed = true;
          break;
        // onPrepareDialog for dialog 3 starts the fetch for the item stored here.
        case 6: // Track info
          if (playlist != null) {
            audioItem = playlist.getItem(position);
            if (audioItem != null) {
              audioItem.type.isLive();
              pendingTrackInfoItem = audioItem;
              showDialog(3);
            }
          }
          consumed = true;
          break;
        case 11: // Download and play
          if (playlist != null) {
            AudioItem playItem = playlist.getItem(position);
            if (playItem != null) {
              // Live streams and items that are not downloadable are skipped. With the cache
              // service bound, the download is requested directly. Otherwise the cache service is
              // started with a DOWNLOAD intent, with AUTOPLAY true here and false for a plain
              // download.
              if (playItem.isDownloadable()) {
                if (!playItem.type.isLive()) {
                  if (cacheService != null) {
                    cacheService.download(playItem.url, false, true);
                  } else {
                    i = new Intent("com.syrefen.burung.merpati.dara.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI", playItem.url);
                    i.putExtra("com.syrefen.burung.merpati.dara.extra.AUTOPLAY", true);
                    startService(i);
                  }
                  getAnalyticsEventName();
                  getActivityTitleForAnalytics();
                }
              }
            }
          }
          consumed = true;
          break;
        case 12: // Download
          if (playlist != null) {
            AudioItem downloadedItem = playlist.getItem(position);
            if (downloadedItem != null) {
              if (downloadedItem.isDownloadable()) {
                if (!downloadedItem.type.isLive()) {
                  if (cacheService != null) {
                    cacheService.download(downloadedItem.url, false, false);
                  } else {
                    i = new Intent("com.syrefen.burung.merpati.dara.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI", downloadedItem.url);
                    i.putExtra("com.syrefen.burung.merpati.dara.extra.AUTOPLAY", false);
                    startService(i);
                  }
                }
              }
            }
          }
          consumed = true;
          break;
        case 13: // Cancel download
          // Cancelling needs the bound cache service; nothing is sent otherwise.
          if (playlist != null && cacheService != null) {
            AudioItem cancelItem = playlist.getItem(position);
            if (cancelItem != null) {
              cacheService.cancelDownload(cancelItem.url);
            }
          }
          consumed = true;
          break;
        case 14: // Resume
          playTrackAt(position);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          consumed = true;
          break;
        case 15: // Play
          playTrackAt(position);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          consumed = true;
          break;
        case 16: // Pause
          // Pause and stop act only on the row that is the current track of a playlist the service
          // is playing.
          if (audioService != null &&
                  playlist != null) {
            boolean pauseItem = playlist.isSamePlaylist(audioService.getPlaylist());
            if (pauseItem) {
              if (playlist.isCurrentIndex(position)) {
                if (pauseItem) {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  Intent pauseIntent =
                          new Intent(audioService.getPauseAction(), null, this,
                                  audioService.getClass());
                  startService(pauseIntent);
                }
              }
            }
          }
          consumed = true;
          break;
        case 17: // Stop
          if (audioService != null &&
                  playlist != null) {
            boolean stopItem = playlist.isSamePlaylist(audioService.getPlaylist());
            if (stopItem && playlist.isCurrentIndex(position)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              Intent stopIntent =
                      new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(stopIntent);
            }
          }
          consumed = true;
          break;
        // Example: resetting the current row of the playing list seeks the service to 0 and zeroes
        // its cached progress. Any other row only has its cached progress zeroed, and only when
        // the cache service is bound. The rows are redrawn when something changed.
        case 18: // Reset progress
          if (audioService != null &&
                  playlist != null) {
            boolean changed = false;
            boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (isPlayingThisPlaylist && playlist.isCurrentIndex(position)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setProgress(playlist.getUri(position), 0);
              }
              changed = true;
            } else {
              if (cacheService != null) {
                cacheService.setProgress(playlist.getUri(position), 0);
                changed = true;
              }
            }
            if (changed) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          consumed = true;
          break;
        case 19: // Delete
          if (playlist != null) {
            AudioItem deleteItem = playlist.getItem(position);
            if (deleteItem != null) {
              // A bound cache service deletes the file directly; otherwise the service is started
              // with a DELETE intent.
              if (cacheService != null) {
                cacheService.deleteFile(deleteItem.url);
              } else {
                i = new Intent("com.syrefen.burung.merpati.dara.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                i.putExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI", deleteItem.url);
                startService(i);
              }
            }
          }
          consumed = true;
          break;
        default:
          // Unknown groups return the result of super directly.
          return super.onContextItemSelected(item);
      }
    }
    return consumed || super.onContextItemSelected(item);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Marks a configuration change in progress; onPause clears the flag again.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * On return to a stopped activity the ads are refreshed and an expandable playlist is brought up
   * to date: an EXPANDED status expands again, and a SAVED one is reloaded through loadPlaylist.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio270330_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        // Reload the saved playlist when it is older than a day
        loadPlaylist(86400000);
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Stores the scroll row and playback index each time the activity leaves the foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaybackPosition();
    configChanging = false;
  }

  /**
   * The task and pending item are cleared at once. The dialog work is posted to the handler, so it
   * runs on the thread that created the activity. Null metadata, or the very instance
   * TrackMetadata.empty() returns, yields only the title and description. Otherwise a song title
   * follows after a blank line: "Radio" and "Song" give "Radio", two line separators, then "Song".
   * The status block lists online state, listeners and bitrate.
   */
  void showTrackInfoDialog(AudioItem item, TrackMetadata trackMetadata) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (handler != null) {
      Runnable showDialog = new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          String newLine = System.getProperty("line.separator");
          if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
            if (trackMetadata.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + newLine + newLine + trackMetadata.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            // Any nonzero status counts as online.
            boolean onLine = trackMetadata.status != 0;
            String onLineString = getString(onLine ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String currentListeners = getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners, trackMetadata.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, trackMetadata.bitrate);
            trackInfoShoutcast = onLineString + newLine + currentListeners + newLine + peakListeners + newLine + maxListeners + newLine + bitrate;
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year are not collected here, so they are blanked and their sections
          // hide.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewTrackInfoUrl(item.url);
        }
      };
      handler.post(showDialog);
    }
  }

  /**
   * Binds with BIND_AUTO_CREATE so the service is created if needed, then registers the three
   * receivers that are not already registered. The audio receiver accepts only senders that hold
   * AudioService.BROADCAST_PERMISSION. updateSeekBar then shows what it can before the connection
   * arrives.
   */
  @Override
  protected void onStart() {
    super.onStart();
    // Get the user's playback preference
    playerType = PodcastPreferences.getPlayerType(this);
    // Connect with the audio service
    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;
      Intent audioIntent = new Intent("com.syrefen.burung.merpati.dara.audio.action.START", null,
              this, AudioService.class);
      audioIntent.putExtra("com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE", 0);
      bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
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
      IntentFilter filter = new IntentFilter("com.syrefen.burung.merpati.dara.Audio270330.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.syrefen.burung.merpati.dara.Audio270330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.syrefen.burung.merpati.dara.Audio270330.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.syrefen.burung.merpati.dara.Audio270330.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.syrefen.burung.merpati.dara.Audio270330.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, filter);
      }
    }
    updateSeekBar();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
   * the cache task, unbinds and unregisters the receivers. Cached views are nulled and fields
   * reset so the next onStart binds and registers again.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable) {
      if (!Audio270330_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }
    if (cacheUpdateTask != null) {
      cacheUpdateTask.cancel(true);
      cacheUpdateTask = null;
    }
    // Unbinds even when only a request is pending, since onStart calls bindService whenever
    // neither flag is set.
    if (serviceBound || serviceBindRequested) {
      unbindService(serviceConnection);
      serviceBindRequested = false;
      serviceBound = false;
    }
    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // The views are dropped so updateSeekBar and setTrackTitle look them up again.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  /**
   * The keys match the reads in onCreate. The description's scroll offset is read from the view
   * only while the dialog is showing; otherwise the key is absent and onCreate uses 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    outState.putString("LastBad7Html", lastTrackInfoUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * The themeColor parameter hides the field of the same name and goes to applyTheme, where -1
   * means the colour is read from the toolbar theme.
   */
  @Override
  protected void onToolbarSwatchReady(int statusBarColor, int themeColor) {
    if (statusBarColor != -1) {
      toolbarColor = statusBarColor;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyTheme(themeColor);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return sNavigationHelper.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Request code 50 marks the return from the write-settings screen. If the user allowed it and a
   * request is pending, the storage step continues; otherwise the request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 50:
        if (canWriteSettings()) {
          if (pendingPermissionCode != -1 && pendingPermissionType != -1) {
            ensureStoragePermission(pendingPermissionCode, pendingPermissionType);
          }
        } else {
          pendingPermissionCode = -1;
          pendingPermissionType = -1;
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
   * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
   * unregistered in onStop.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if (!"com.syrefen.burung.merpati.dara.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.syrefen.burung.merpati.dara.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Receives the manager's replies. LOADED and EXPANDED install the new playlist, and LOADED also
   * saves it back. NOT_LOADED starts an expansion, and an ERROR with ERROR_EXPANDING stops the
   * refresh animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      boolean goToLastTrack = false;
      final String action = intent.getAction();
      if ("com.syrefen.burung.merpati.dara.Audio270330.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Checked against the old playlist before it is replaced: the service takes the new list
        // here only when it has none or is on the same one.
        if (audioService != null &&
                (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist))) {
          goToLastTrack = true;
        }
        // Restore soft settings
        Playlist.RepeatMode savedRepeatMode = loadRepeatMode();
        Playlist.ShuffleMode savedShuffleMode = loadShuffleMode();
        // Get the managed playlist
        Playlist newPlaylist = Audio270330_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          // The stored modes replace those carried by the loaded list, so the user's latest choice
          // applies.
          playlist = newPlaylist;
          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedShuffleMode;
          // Copies the service's current index and state into the new list before the rows are
          // rebuilt.
          syncWithServicePlaylist(playlist);
          // Refresh the list
          setupTrackList();
          // Recover some state from saved preferences
          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());
          // Save the playlist to persistent storage
          savePlaylist();
          // Update the audio service
          if (goToLastTrack) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          // Update the seek bar
          updateSeekBar();
          if (audioService != null &&
                  isPlayingThisPlaylist()) {
            if (audioService.getState() ==
                    AudioService.PlayerState.Paused) {
              if (blinkRunnable != null) {
                blinkRunnable.start();
              }
            }
          }
        }
      } else if ("com.syrefen.burung.merpati.dara.Audio270330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("com.syrefen.burung.merpati.dara.Audio270330.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (audioService != null &&
                (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist))) {
          goToLastTrack = true;
        }
        // Restore soft settings from persistent storage
        Playlist.RepeatMode savedRepeatMode = loadRepeatMode();
        Playlist.ShuffleMode savedShuffleMode = loadShuffleMode();
        // Get the managed playlist
        Playlist newPlaylist = Audio270330_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedShuffleMode;
          syncWithServicePlaylist(playlist);
          // Refresh the list
          setupTrackList();

          // Recover some state from saved preferences
          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());
          // Update the audio service
          if (goToLastTrack) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // Stop the refresh animation
        stopRefreshAnimation();
      } else if (!"com.syrefen.burung.merpati.dara.Audio270330.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
              && "com.syrefen.burung.merpati.dara.Audio270330.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.STATUS");
        if (status != null) {
          // valueOf throws IllegalArgumentException for a status name that is not a
          // PlaylistStatus.
          switch (PlaylistStatus.valueOf(status)) {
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
   * Every broadcast is ignored while the service plays another playlist, so those events never
   * touch this screen.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if (isPlayingThisPlaylist()) {
        if ("com.syrefen.burung.merpati.dara.broadcast.STATE_CHANGED".equals(action)) {
          // Get the state
          String stateName =
                  intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.STATE");
          intent.getIntExtra("com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE", 0);
          // Enum.valueOf throws when the state extra is null or not a PlayerState name.
          AudioService.PlayerState state =
                  AudioService.PlayerState.valueOf(stateName);
          // Preparing shows the new title, the pause button and a zeroed time. Stopped zeroes the
          // time, shows play and blanks the title unless it is no_track. Playing restarts the seek
          // bar loop, and Paused starts the blink. Every state change redraws the rows.
          switch (state) {
            case Stopped:
            case Preparing:
              if (state == AudioService.PlayerState.Preparing) {
                if (audioService != null) {
                  setTrackTitle(audioService.getNowPlayingText());
                }
                updatePlayPauseButtons(true);
                if (blinkRunnable != null && currentTimeView != null) {
                  blinkRunnable.stop();
                  currentTimeView.setVisibility(View.VISIBLE);
                }
                if (seekBar != null) {
                  seekBar.setProgress(0);
                }
                setCurrentTimeText("0:00");
              } else if (state == AudioService.PlayerState.Stopped) {
                if (seekBar == null) {
                  seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                  seekBar.setProgress(0);
                }
                setCurrentTimeText("0:00");
                updatePlayPauseButtons(false);
                if (blinkRunnable != null && currentTimeView != null) {
                  blinkRunnable.stop();
                  currentTimeView.setVisibility(View.VISIBLE);
                }
                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  // Clear the status text unless it shows the no-track text
                  setTrackTitle("");
                }
              }
              break;
            case Playing:
              updateSeekBar();
              updatePlayPauseButtons(true);
              if (blinkRunnable != null && currentTimeView != null) {
                blinkRunnable.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              break;
            case Paused:
              updatePlayPauseButtons(false);
              if (blinkRunnable != null) {
                blinkRunnable.start();
              }
              break;
          }
          RecyclerView.Adapter listAdapter =
                  recyclerView.getAdapter();
          if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
          }
        } else if ("com.syrefen.burung.merpati.dara.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            int seekPosition =
                    intent
                            .getIntExtra("com.syrefen.burung.merpati.dara.extra.SEEK_POSITION",
                                    0);
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          }
        } else if ("com.syrefen.burung.merpati.dara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String text = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.NOW_PLAYING_TEXT");
          // Empty text shows no_track. While the service is stopped, any other text becomes an
          // empty title unless the current title is already no_track.
          if (text == null || text.length() == 0) {
            text = getString(R.string.no_track);
          } else {
            if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                text = "";
              }
            }
          }
          setTrackTitle(text);
        } else if (!"com.syrefen.burung.merpati.dara.broadcast.TRACK_CHANGED".equals(action)
                && "com.syrefen.burung.merpati.dara.broadcast.ERROR".equals(action)) {
          String errorText = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.ERROR_MESSAGE");
          if (errorText != null) {
            setTrackTitle(errorText);
          }
        }
      }
    }
  }

  /**
   * Walks the playlist off the main thread and brings cache entries in line with playback. It
   * clears stale saved flags, starts queued downloads in auto-download mode and moves PLAYING,
   * STREAMING or PAUSED marks to the current track. The activity field must be set before execute.
   * The result tells whether any entry changed.
   */
  final class CacheUpdateTask extends AsyncTask {
    Audio270330 activity;

    @Override
    protected Object doInBackground(Object[] params) {
      boolean changes = false;
      if (activity.playlist != null && activity.cacheService != null) {
        boolean cacheDownloads = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          // Current audio item
          boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service plays another list, AudioItem.empty() is used as the current item,
          // and the isPlayingThisPlaylist tests below rule out any current-track marking.
          AudioItem currentItem = isPlayingThisPlaylist
                  ? activity.audioService.getCurrentItem() : AudioItem.empty();
          // Loop over all the tracks
          int itemCount = activity.playlist.size();
          int k = 0;
          while (k < itemCount && !isCancelled()) {
            AudioItem audioItem =
                    activity.playlist.getItem(k);
            if (audioItem != null) {
              String file = audioItem.url;
              boolean isCurrent = audioItem.matches(currentItem);
              if (activity.cacheService.hasItem(file)) {
                CacheItem cacheItem =
                        activity.cacheService.getItem(file);
                // Clear the saved flag of files that are gone or no longer cached
                if (cacheItem.saved && (!cacheDownloads || !Audio270330.isCachedFileAvailable(activity, file))) {
                  activity.cacheService.setSaved(file,
                          false);
                  changes = true;
                }
                CacheItem.CacheState state = cacheItem.status;
                // Example: with auto-download on, a queued, downloadable, non-live track starts
                // downloading. A PLAYING or STREAMING mark on a row that is not the current track
                // of this list becomes STOPPED.
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  // Start queued downloads in auto-download mode
                  if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                    activity.cacheService
                            .download(audioItem.url, false, false);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING ||
                        state == CacheItem.CacheState.STREAMING)
                        && (!isPlayingThisPlaylist || !isCurrent)) {
                  activity.cacheService.setStatus(file, CacheItem.CacheState.STOPPED);
                  changes = true;
                }
              }
              // Cache status of the current track
              if (isPlayingThisPlaylist && isCurrent) {
                if (activity.audioService.isPlaying()) {
                  AudioService service = activity.audioService;
                  if (service.isStreaming()) {
                    activity.cacheService
                            .setStatus(file, CacheItem.CacheState.STREAMING);
                    changes = true;
                  } else {
                    activity.cacheService
                            .setStatus(file,
                                    CacheItem.CacheState.PLAYING);
                    changes = true;
                  }
                } else {
                  AudioService service = activity.audioService;
                  if (service.isPaused()) {
                    activity.cacheService
                            .setStatus(file,
                                    CacheItem.CacheState.PAUSED);
                    changes = true;
                  }
                }
              }
            }
            k++;
          }
        } else {
          // Without the audio service only the saved flags are checked
          int itemCount = activity.playlist.size();
          int k = 0;
          while (k < itemCount && !isCancelled()) {
            AudioItem audioItem = activity.playlist.getItem(k);
            if (audioItem != null) {
              String file = audioItem.url;
              if (activity.cacheService.hasItem(file)
                      && activity.cacheService.getItem(file).saved
                      && (!cacheDownloads || !Audio270330.isCachedFileAvailable(activity, file))) {
                activity.cacheService.setSaved(file,
                        false);
                changes = true;
              }
            }
            k++;
          }
        }
      }
      return Boolean.valueOf(changes);
    }

    @Override
    protected void onPostExecute(Object result) {
      Boolean changes = (Boolean) result;
      // The rows are redrawn only when the task was not cancelled and changed something.
      if (!isCancelled()) {
        if (changes) {
          if (activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }

    @Override
    protected void onCancelled() {
    }
  }
}
