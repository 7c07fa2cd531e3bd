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
 * The activity is the click listener for every control button wired in onCreate and the
 * PlaylistAdapter's item and context-menu listener, so list taps arrive at onTrackClick and menu
 * creation at onCreateTrackContextMenu. Most state lives in instance fields shared by the
 * lifecycle callbacks, the two ServiceConnections and the registered receivers, which all run on
 * the main thread; only PlaylistCacheTask.doInBackground reads these fields from a worker thread.
 */
public class Audio270348 extends AndromoActivity implements View.OnClickListener,
   PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextMenuListener {
   private static boolean sFirstLaunch = true;
   // Checks whether the parent activity can be reached.
   private static AndromoActivity.ActivityHelper sParentChecker = new AndromoActivity.ActivityHelper();

   // Set to true if the toolbar needs the refresh action.
   private boolean needRefreshAction;
   // Set when the refresh progress should be shown once the menu item exists.
   private boolean refreshSpinnerPending;
   private boolean retainingInstance;
   // True if no saved instance state was passed to onCreate().
   private boolean freshStart;
   // The RecyclerView that displays the contents of the playlist.
   protected RecyclerView recyclerView;
   /**
    * Kept so savePlaybackPosition can read the first fully visible row and refreshPlaylistAdapter
    * can scroll back to it from the saved listIndex.
    */
   protected LinearLayoutManager layoutManager;
   // The playlist whose contents are displayed in the RecyclerView.
   private Playlist playlist;
   private CacheHandle cacheHandle;
   // If true, the playlist is expandable.
   private boolean playlistExpandable;
   // Color for the music controls and active indicators.
   private int primaryColor = -536870913;
   // Color for the inactive indicators.
   private int secondaryColor = -536870913;
   // The Now Playing text in the music controls toolbar.
   private String statusText;
   // Background color of the music controls.
   private int toolbarColor;
   /**
    * Created while the activity is constructed, so it posts to the main thread's queue;
    * showTrackInfo and the failure runnables in onPrepareDialog go through it so dialog changes
    * happen on the UI thread and after the current dialog callback has returned.
    */
   private final Handler handler = new Handler();

   // The refresh menu item in the toolbar.
   private MenuItem refreshMenuItem;

   // Track info dialog state
   private View trackInfoView;
   /**
    * Vertical scroll offset of the track info dialog's ScrollView. onSaveInstanceState reads it
    * from the live view, onCreate restores it and onPrepareDialog scrolls back to it;
    * showTrackInfo resets it to 0 so a new track's info starts at the top.
    */
   int scrollY;
   /**
    * The trackInfo strings are the contents of dialog 2 and are saved and restored across
    * recreation so a rotated dialog shows the same text. showTrackInfo sets artist, album and year
    * to empty strings, which makes onPrepareDialog hide those three sections; a null or empty
    * string hides any section.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Track whose info is being fetched while progress dialog 3 is up. It is saved as
    * "GettingTrackInfo", and a restored non-null value makes onCreate treat track info as showing;
    * showTrackInfo, the progress dialog's cancel listener and onDestroy clear it.
    */
   AudioItem trackInfoItem;
   /**
    * The running fetch, cancelled with interruption by the progress dialog's cancel listener and
    * by onDestroy; showTrackInfo drops the reference once a result arrives.
    */
   TrackInfoTask trackInfoTask;
   // Last stream URL for which no metadata could be read.
   volatile String lastBadHtml;
   /**
    * True from the moment showTrackInfo schedules dialog 2 until its OK button or a cancel;
    * onPrepareDialog fills the dialog only while it is set, and it is saved so a recreated
    * activity knows the dialog is open.
    */
   boolean showingTrackInfo;

   /**
    * Taken from the binder in playerConnection and cleared in onDestroy. It stays set after
    * onServiceDisconnected, so code tests it for null rather than serviceBound, and nearly every
    * use is guarded because it is null until the first connection.
    */
   private AudioService audioService;
   /**
    * Set only by cacheConnection. While it is null, the download and delete menu actions fall back
    * to starting AudioCacheService with an Intent, while cancel-download needs it and does nothing
    * without it.
    */
   private AudioCacheService audioCacheService;
   private PlayerType playerType = PlayerType.STREAM;
   // True if the player service is bound to this activity.
   private boolean serviceBound;
   private boolean cacheServiceBound;
   // True if service binding has been requested.
   private boolean serviceBindRequested;
   // Last known display rotation.
   private int lastRotation = -1;

   /**
    * Cache status task; onStop cancels it and drops the reference, and its onPostExecute skips the
    * list redraw once cancelled.
    */
   private PlaylistCacheTask cacheTask;
   /**
    * Each receiver is created and registered in onStart only while its field is null, and onStop
    * unregisters it and nulls the field, so each is registered at most once between a start and
    * the matching stop.
    */
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;

   /**
    * Each flag decides both whether onCreateTrackContextMenu adds its entry and whether
    * onContextItemSelected acts on it, so clearing one disables the action on both sides. The
    * ringtone entry also needs hasPhoneRadio().
    */
   private boolean allowRingtone = true;
   private boolean allowNotificationSound = true;
   private boolean allowAlarmSound = true;
   private boolean allowShare = true;

   /**
    * Read in onCreateOptionsMenu: when true the share item is forced into the toolbar with its
    * icon, otherwise it is removed from the menu.
    */
   private boolean showShareAction = true;

   // For blinking the current time view. If true, the view is shown on the next tick.
   private boolean blinkVisible = false;
   // For blinking while paused
   private BlinkController blinkRunnable = new BlinkController(new Runnable() {
      @Override
      public final void run() {
         // Each call flips the current time view between visible and invisible, with blinkVisible
         // choosing the state for the next call, so two calls make one on-off cycle. Nothing
         // happens until setCurrentTimeText has looked the view up. A stop can leave the view
         // invisible, which is why every caller that stops blinking also sets it VISIBLE.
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

   // Used for updating the seeker position
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         // Runs on the seek bar's queue and reposts itself one second later only while the service
         // reports playing, so the loop ends by itself on pause or stop; updateSeekBar starts it
         // again. When the service has no position, the time text reads "0:00".
         if (audioService != null) {
            if (seekBar != null) {
               // Will be -1 if there's no position available
               int position = audioService.getPosition();
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               }
               else {
                  seekBar.setProgress(position);
                  setCurrentTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  // Post again after a second
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
         }
      }
   };

   // Used in updateSeekBar().
   private SeekBar seekBar;
   /**
    * Views cached by the setters below and looked up on first use. onStop nulls trackTitleView and
    * seekBar so they are found again after a restart, and playTrackAt nulls trackTitleView so the
    * next updateSeekBar replaces the title with the service's now-playing text.
    */
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   /**
    * Play and pause share one place in the controls; updatePlayPauseButtons keeps exactly one of
    * them visible.
    */
   private ImageButton playButton;
   private ImageButton pauseButton;

   // Used for the permission requests for setting sounds.
   private int pendingPermissionRequest = -1;
   /**
    * Request code and track index of the sound-setting request in progress, -1 when none. Codes 1,
    * 2 and 3 mean ringtone, notification and alarm and equal the context menu group ids. They
    * survive the trip through the write-settings screen and the permission dialog, and every
    * ending of that flow, granted, refused or cancelled, resets both to -1.
    */
   private int pendingTrackIndex = -1;

   /**
    * Starts at -1 and is replaced in onCreate with AppNameUtils.getThemeColor; it is passed to
    * AppNameUtils.getAppName when the share text falls back to the app name.
    */
   int fallbackTitleColor = -1;

   // Builds the "listening to" text for sharing
   private String formatNowPlaying(AudioItem audioItem) {
      // Builds the title, then whichever of artist, album and year are present in parentheses,
      // joined by ", ", then for remote items a space and the URL. Example: title "Song", artist
      // "Band", no album, year "1999" gives "Song (Band, 1999)". Without a title the URL alone is
      // used, remote or not. An empty result returns "" instead of a formatted string, so callers
      // can substitute their own fallback.
      String any = "";
      if (audioItem != null){
         String title = audioItem.title;
         if (title != null && title.length() > 0) {
            any = title;
            // Add some metadata if available
            String performers = audioItem.artist;
            String albumTitle = audioItem.album;
            String trackNumber = audioItem.year;
            boolean havePerformers = (performers != null && performers.length() > 0);
            boolean haveAlbum = (albumTitle != null && albumTitle.length() > 0);
            boolean haveTrackNumber = (trackNumber != null && trackNumber.length() > 0);
            // Only parts that are present are joined, so no leading or doubled ", " appears; with
            // album "Album" and year "1999" only, the bracket reads "(Album, 1999)".
            if (havePerformers || haveAlbum || haveTrackNumber) {
               any += " (";
               if (havePerformers) {
                  any += performers;
                  if (haveAlbum) {
                     any += ", " + albumTitle;
                  }
                  if (haveTrackNumber) {
                     any += ", " + trackNumber;
                  }
               }
               else if (haveAlbum) {
                  any += albumTitle;
                  if (haveTrackNumber) {
                     any += ", " + trackNumber;
                  }
               }
               else if (haveTrackNumber) {
                  any += trackNumber;
               }
               any += ")";
            }
            if (audioItem.isRemote()) {
               if (any.length() > 0) {
                  any += " ";
               }
               any += audioItem.url;
            }
         }
         else {
            String uri = audioItem.url;
            if (uri != null && uri.length() > 0) {
               any = audioItem.url;
            }
         }
      }
      // The built text is the only argument of listening_to.
      return any.length() == 0 ? "" : getString(R.string.listening_to, any);
   }

   //
   // Permissions
   //
   private void requestStoragePermissionFor(int requestCode, int index) {
      // The code and index are stored first because the answer may come later, through the
      // rationale dialog or onRequestPermissionsResult, and those read the fields rather than
      // these arguments.
      pendingPermissionRequest = requestCode;
      pendingTrackIndex = index;
      // WRITE_EXTERNAL_STORAGE must be held before SetRingtoneService is asked to act. Three paths
      // follow: explain first when the system says a rationale is due, request directly otherwise,
      // or act at once when the permission is already held.
      if (ContextCompat.checkSelfPermission(this,
         "android.permission.WRITE_EXTERNAL_STORAGE") !=
         PackageManager.PERMISSION_GRANTED) {

         // Should we show an explanation?
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            "android.permission.WRITE_EXTERNAL_STORAGE")) {
            showConfirmDialog(getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     switch(which) {
                        case DialogInterface.BUTTON_POSITIVE:
                           // The request code comes from the field at click time, which is the
                           // code stored when the dialog opened.
                           ActivityCompat.requestPermissions(Audio270348.this,
                              new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                              pendingPermissionRequest);
                           break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                           // The negative button, and any other value, ends the flow so a later
                           // permission result can't act on a stale track index.
                           pendingPermissionRequest = -1;
                           pendingTrackIndex = -1;
                           break;
                     }
                  }
               },
               new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     // Back presses and touches outside the dialog fire neither button, so the
                     // cancel listener has to end the flow the same way.
                     pendingPermissionRequest = -1;
                     pendingTrackIndex = -1;
                  }
               }
            );
         }
         else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
               new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
               requestCode);
         }
      }
      else {
         // Permission was granted. No callback will be generated.
         switch (requestCode) {
            // Codes outside 1 to 3 set nothing, but the pending fields are still cleared below.
            case 1: {
               setAsSound(index, RingtoneManager.TYPE_RINGTONE);
               break;
            }
            case 2: {
               setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
               break;
            }
            case 3: {
               setAsSound(index, RingtoneManager.TYPE_ALARM);
               break;
            }
         }
         pendingPermissionRequest = -1;
         pendingTrackIndex = -1;
      }
   }

   //
   // Playlist manager
   //
   // Asks the playlist manager to load the saved playlist if it isn't older than maxAge.
   private void loadPlaylistWithMaxAge(long timeMax) {
      // Asks Audio270348_PlaylistManager, through an explicit service Intent, to read the playlist
      // saved in Audio270348_playlist.json if it is no older than timeMax milliseconds. The answer
      // comes back as a broadcast to PlaylistManagerReceiver, which is registered only between
      // onStart and onStop.
      Intent loadIntent = new Intent("com.syrefen.burung.merpati.dara.Audio270348.PlaylistManager.action.LOAD", null,
         this, Audio270348_PlaylistManager.class);
      loadIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", "Audio270348_playlist.json");
      loadIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.MAX_AGE_MILLISECS", timeMax);
      startService(loadIntent);
   }

   // Fills in the track info fields and shows the track info dialog.
   void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
      // Both are cleared first so onSaveInstanceState stops saving "GettingTrackInfo"; a
      // recreation after this point reopens the finished dialog from the saved strings instead of
      // fetching again.
      trackInfoTask = null;
      trackInfoItem = null;
      if (handler != null) {
         // Posted so it runs on the main thread after the caller returns; it removes progress
         // dialog 3, fills the fields and shows dialog 2, whose views onPrepareDialog fills from
         // those fields.
         handler.post(new Runnable() {
            @Override
            public final void run() {
               removeDialog(3);
               String ln = System.getProperty("line.separator");
               // The comparison with TrackMetadata.empty() is by reference, so the shared empty
               // instance, as passed when an earlier fetch for the URL failed, shows only the
               // item's title and no stream section.
               if (metadata == null || metadata == TrackMetadata.empty()) {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }
               else {
                  if (metadata.getSongTitle().length() > 0) {
                     // The stream's song title goes under the item title after one blank line,
                     // using the platform line separator.
                     trackInfoTitle = item.title + ln + ln + metadata.getSongTitle();
                  }
                  else {
                     trackInfoTitle = item.title;
                  }
                  // Online or offline follows from a non-zero status; listener counts, peak,
                  // maximum and bitrate follow one per line, each formatted by its string
                  // resource.
                  trackInfoShoutcast =
                     (metadata.status != 0 ? getString(R.string.metadata_status_online) :
                        getString(R.string.metadata_status_offline)) + ln +
                        getString(R.string.metadata_current_listeners, metadata.currentListeners,
                           metadata.uniqueListeners) + ln +
                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + ln +
                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + ln +
                        getString(R.string.metadata_bitrate, metadata.bitrate);
               }
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               scrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               isDifferentFromLastBadHtml(item.url);
            }
         });
      }
   }

   // Highlights the shuffle indicator when shuffling.
   private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
      // SHUFFLE only tints the current image with the active color; SEQUENTIAL, and any other
      // mode, also resets the drawable and uses the inactive color set by applyToolbarTheme.
      ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null) {
         switch (mode) {
            case SHUFFLE:
               shuffleIndicator.setColorFilter(primaryColor,
                  android.graphics.PorterDuff.Mode.SRC_IN);
               break;

            case SEQUENTIAL:
            default:
               shuffleIndicator.setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_shuffle_black_24dp));
               shuffleIndicator.setColorFilter(secondaryColor,
                  android.graphics.PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   //
   // Preferences
   //
   // Applies the shuffle mode to the playlist held here and the service's playlist,
   // and saves it.
   private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
      // The local list is reshuffled on every switch to SHUFFLE. The service's list is reshuffled
      // only if it exists and either there is no local list or hasSameOrder reports a different
      // order, so the two lists are not shuffled twice when they already agree.
      if (playlist != null) {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }
      Playlist svcPlaylist = audioService!= null ? audioService.getPlaylist() : null;
      if (svcPlaylist != null) {
         svcPlaylist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            boolean reshuffle = playlist != null ? !svcPlaylist.hasSameOrder(playlist) : true;
            if (reshuffle) {
               svcPlaylist.shuffle();
            }
         }
      }
      updateShuffleIndicator(mode);
      // Save it as the default mode for the next time the app runs
      SharedPreferences appPreferences =
         getSharedPreferences("com.syrefen.burung.merpati.dara.AudioActivity", Context.MODE_PRIVATE);
      // Stored as the enum constant's name under PLAYLIST_MODE and read back with valueOf by
      // loadShuffleMode. commit() writes at once, and onClick's shuffle toggle flips from this
      // stored value, not from the playlist field.
      if (appPreferences != null) {
         SharedPreferences.Editor editor = appPreferences.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }
      // Confirm the change to the user.
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   // Shows the repeat mode on the repeat indicator.
   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      // OFF and unknown modes show the plain repeat icon in the inactive color; ONE_TRACK switches
      // to the repeat-one icon and ALL_TRACKS back to the plain one, both in the active color.
      ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null) {
         switch (mode) {
            default:
            case OFF:
               repeatIndicator.setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(secondaryColor,
                  android.graphics.PorterDuff.Mode.SRC_IN);
               break;

            case ONE_TRACK:
               repeatIndicator.setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_repeat_one_black_24dp));
               repeatIndicator.setColorFilter(primaryColor,
                  android.graphics.PorterDuff.Mode.SRC_IN);
               break;

            case ALL_TRACKS:
               repeatIndicator.setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this,
                  R.attr.colorPrimary));
               repeatIndicator.setColorFilter(primaryColor,
                  android.graphics.PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   // Applies the repeat mode to the service and the playlist held here, and saves it.
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      // The service's mode and the local playlist's mode are set separately and either may be
      // absent; the indicator and the REPEAT_MODE preference are updated regardless.
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.repeatMode = mode;
      }
      updateRepeatIndicator(mode);
      // Save it as the default mode for the next time the app runs
      SharedPreferences appPreferences =
         getSharedPreferences("com.syrefen.burung.merpati.dara.AudioActivity", Context.MODE_PRIVATE);
      if (appPreferences != null) {
         SharedPreferences.Editor editor = appPreferences.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }
      // Confirm the change to the user.
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   // Loads the saved repeat mode.
   private Playlist.RepeatMode loadRepeatMode() {
      // A missing key yields OFF. Enum.valueOf never returns null and throws
      // IllegalArgumentException for a stored name that is no constant, so the fallback chain
      // below runs only if getSharedPreferences returns null.
      Playlist.RepeatMode mode = null;
      SharedPreferences appPreferences =
         getSharedPreferences("com.syrefen.burung.merpati.dara.AudioActivity", Context.MODE_PRIVATE);
      if (appPreferences != null) {
         mode = Playlist.RepeatMode.valueOf(
            appPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }
      if (mode == null) {
         if (playlist != null) {
            mode = playlist.repeatMode;
         }
         else if (audioService != null) {
            mode = audioService.getRepeatMode();
         }
         else {
            mode = Playlist.RepeatMode.OFF;
         }
      }
      return mode;
   }

   // Loads the saved shuffle mode.
   private Playlist.ShuffleMode loadShuffleMode() {
      // Same rules as loadRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as the default.
      Playlist.ShuffleMode mode = null;
      SharedPreferences appPreferences =
         getSharedPreferences("com.syrefen.burung.merpati.dara.AudioActivity", Context.MODE_PRIVATE);
      if (appPreferences != null) {
         mode = Playlist.ShuffleMode.valueOf(
            appPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }
      if (mode == null) {
         if (playlist != null) {
            mode = playlist.shuffleMode;
         }
         else if (audioService != null) {
            mode = audioService.getShuffleMode();
         }
         else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return mode;
   }

   //
   // Music controls toolbar
   //

   // Convenience method
   private void showConfirmDialog(String text,
                                  DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
      // One listener serves both buttons and tells them apart by its which argument; the cancel
      // listener covers back presses and touches outside, which fire neither button.
      new android.support.v7.app.AlertDialog.Builder(this).
         setMessage(text).
         setPositiveButton(android.R.string.ok, listener).
         setNegativeButton(android.R.string.cancel, listener).
         setOnCancelListener(cancelListener).
         create().
         show();
   }

   private void updatePlayPauseButtons(boolean playing) {
      // Pause appears only when the service is playing and holds this activity's playlist;
      // otherwise play shows. Example: if the service is playing another screen's playlist, this
      // screen still shows play.
      boolean showPauseButton = playing && isCurrentPlaylistPlaying();
      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         if (showPauseButton) {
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
         if (showPauseButton) {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   private boolean isDifferentFromLastBadHtml(final String url) {
      // False for a null URL or for the URL whose metadata read failed last, so onPrepareDialog
      // skips the network fetch in both cases.
      return url != null && !url.equals(lastBadHtml);
   }

   private void requestWriteSettingsFor(int requestCode, int index) {
      // Used only when canWriteSettings is false. OK opens the system write-settings screen for
      // this package with request code 50; onActivityResult then rechecks and moves on to the
      // storage permission step with the stored code and index.
      pendingPermissionRequest = requestCode;
      pendingTrackIndex = index;
      showConfirmDialog(getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               switch(which) {
                  case DialogInterface.BUTTON_POSITIVE:
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     intent.setData(Uri.parse("package:com.syrefen.burung.merpati.dara"));
                     startActivityForResult(intent, 50);
                     break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                     pendingPermissionRequest = -1;
                     pendingTrackIndex = -1;
                     break;
               }
            }
         },
         new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
               pendingPermissionRequest = -1;
               pendingTrackIndex = -1;
            }
         }
      );
   }

   // Gives the service the new playlist, keeping the current track selected if it is in it.
   private void syncServicePlaylist(Playlist newPlaylist) {
      // Hands newPlaylist to the service while keeping its current track. When the service's list
      // is not equal to the playlist field but isSamePlaylist with newPlaylist, the current index
      // is carried over; a service holding another playlist is left untouched by the early return.
      // The receivers set the field to newPlaylist before calling, so isEqualTo compares against
      // the new list.
      if (audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.prepare();
            if (!servicePlaylist.isEqualTo(playlist)) {
               if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }
               // The service's index is used only if its item matches the service's current item;
               // otherwise that item is looked up in the new list, first as an item and then by
               // URL. Example: if the playing item sits at index 5 of the expanded list, index
               // becomes 5. No current item gives -1, which isValidIndex rejects.
               int index = servicePlaylist.getCurrentIndex();
               if (index == -1 ||
                  !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if (index == -1) {
                        index = newPlaylist.indexOfUrl(currentItem.url);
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
            // The new list takes over the service's player state so its playing or paused view
            // stays as it was.
            newPlaylist.playerState = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         // startIndex is reset to 0 everywhere this activity hands a playlist to the service.
         audioService.startIndex = 0;
      }
   }

   // For the Toast version of the setting confirmation messages
   private Toast toast = null;
   /**
    * One Toast is reused, so quick taps on the shuffle or repeat indicator replace the message
    * instead of queueing a toast per tap.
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

   // Sets the colors of the music controls.
   private void applyToolbarTheme(int color) {
      // -1 means no explicit color: the text color of the toolbar_theme attribute's theme is used,
      // and primaryColor keeps its earlier value when the attribute is missing. The inactive color
      // is derived from the primary through ThemeUtils.getInactiveColor, or equals it without that
      // theme. onCreate calls this with -1 and onToolbarSwatchReady with the swatch's title color.
      if (color == -1) {
         int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
         if (themeRes != 0) {
            primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
         }
      }
      else {
         primaryColor = color;
      }
      secondaryColor = primaryColor;
      int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (themeRes != 0) {
         secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeRes), primaryColor);
      }
      ImageView play = (ImageView)findViewById(R.id.play);
      if (play != null) {
         play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pause = (ImageView)findViewById(R.id.pause);
      if (pause != null) {
         pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      TextView title = (TextView)findViewById(R.id.track_title);
      if (title != null) {
         title.setTextColor(primaryColor);
      }
      TextView currentTime = (TextView)findViewById(R.id.time_current);
      if (currentTime != null) {
         currentTime.setTextColor(primaryColor);
      }
      ImageView prev = (ImageView)findViewById(R.id.prev);
      if (prev != null) {
         prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView next = (ImageView)findViewById(R.id.next);
      if (next != null) {
         next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
      if (shuffle != null) {
         // Both indicators start in the inactive color; updateShuffleIndicator and
         // updateRepeatIndicator turn the active ones to primaryColor once the service connects.
         shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
      if (repeat != null) {
         repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      TextView totalTime = (TextView)findViewById(R.id.time_total);
      if (totalTime != null) {
         totalTime.setTextColor(primaryColor);
      }
   }

   // Selects the track and asks the service to play it.
   private void playTrackAt(int index) {
      // The selection is set locally even when nothing is played. Playback needs a non-null
      // adapter item at the index and a connected service; then the service gets the whole
      // playlist with auto-play off and a play Intent carrying the index.
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if ((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setAutoPlay(false);
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.syrefen.burung.merpati.dara.extra.TRACK_INDEX", index);
         startService(intent);
         trackTitleView = null;
         // When the service is not marked bound, a bind is requested and onServiceConnected calls
         // updateSeekBar; otherwise the controls are refreshed at once.
         if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
         }
         else {
            updateSeekBar();
         }
      }
   }

   private void setCurrentTimeText(String text) {
      // Looked up on first use; blinkRunnable does nothing until this has set currentTimeView.
      if (currentTimeView == null) {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(text);
      }
   }

   private static String getAnalyticsEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   private void setTrackTitle(String text) {
      // statusText keeps the text even when the view is missing; it is saved in
      // onSaveInstanceState and compared with the no_track string by AudioServiceReceiver when the
      // player stops.
      statusText = text;
      if (trackTitleView == null) {
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(text);
      }
   }

   // Asks the playlist manager to expand the playlist.
   void expandPlaylist() {
      // Registers a new playlist shell as the manager's static current playlist before starting
      // EXPAND, and PlaylistManagerReceiver later takes the result from getCurrentPlaylist. The
      // Intent carries the resource ids of the four parallel track arrays, the file to write and a
      // request to save once expanded. The id matches the list onCreate builds from resources, and
      // the spinner shown here is hidden by PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
      Intent intent = new Intent("com.syrefen.burung.merpati.dara.Audio270348.PlaylistManager.action.EXPAND", null,
         getApplicationContext(), Audio270348_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.playlistId = "Audio270348/playlist_753552_672437_270348";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = loadShuffleMode();
      expander.repeatMode = loadRepeatMode();
      expander.className = getClass().getName();
      Audio270348_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILES_RES_ID",
         R.array.Audio270348_track_files);
      intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.TITLES_RES_ID",
         R.array.Audio270348_track_titles);
      intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
         R.array.Audio270348_track_descriptions);
      intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
         R.array.Audio270348_track_types);
      intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", "Audio270348_playlist.json");
      intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      showRefreshIcon();
   }

   // Shows the playlist in the RecyclerView.
   void refreshPlaylistAdapter() {
      // The first call creates the adapter with the row layout; later calls give the existing
      // adapter the current playlist object, which changes whenever the manager delivers a list or
      // the service's instance is adopted.
      if (recyclerView != null) {
         if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
               R.layout.audio_list_row_audio270348));
         }
         else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
               adapter.setPlaylist(playlist);
            }
         }
         SharedPreferences preferences = getPreferences(MODE_PRIVATE);
         if (preferences != null) {
            // getPreferences(MODE_PRIVATE) is this activity's private file; listIndex is written by
            // savePlaybackPosition().
            int index = preferences.getInt("listIndex", 0);
            // Restores the row saved by savePlaybackPosition, or row 0 when nothing was saved.
            if (layoutManager != null) {
               layoutManager.scrollToPosition(index);
            }
         }
         // && binds tighter than ||, so a service paused on this same playlist keeps its place.
         // The same check runs in onServiceConnected; whichever runs first with both a playlist
         // and a service clears freshStart, so the auto-play happens at most once per creation.
         if (freshStart && playlist != null && audioService != null) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
               playTrackAt(0);
            }
            freshStart = false;
         }
      }
   }

   // Saves the list position and the playback state.
   private void savePlaybackPosition() {
      // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
      // example with an empty list, so 0 is stored instead. The player state and current track
      // index are stored beside it only when a playlist exists.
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

   // True if the service is playing the playlist shown here.
   private boolean isCurrentPlaylistPlaying() {
      // Despite the name, true whenever the service holds the same playlist as this screen,
      // whatever its playback state; a service stopped or paused on this playlist also counts.
      return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   private boolean canWriteSettings() {
      // Before API 23 there is no separate write-settings grant, so writing is treated as allowed.
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
   }

   private boolean hasPhoneRadio() {
      TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      // Devices whose phone type is PHONE_TYPE_NONE lose the ringtone option; a missing
      // TelephonyManager is treated as having a radio.
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   private void showRefreshIcon() {
      // Until onCreateOptionsMenu has found the refresh item, the request is only remembered in
      // refreshSpinnerPending, which onCreateOptionsMenu checks and onSaveInstanceState keeps.
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         refreshSpinnerPending = false;
      }
      else {
         refreshSpinnerPending = true;
      }
   }

   void hideRefreshIcon() {
      // The pending flag is cleared even without a menu item, so a later menu creation does not
      // start the spinner again.
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      refreshSpinnerPending = false;
   }

   // Updates the seek bar, the times and the play/pause buttons from the service.
   private void updateSeekBar() {
      // Looked up on every call because onStop drops the reference. The bar is enabled only while
      // the service holds this playlist; with a track, its maximum is the duration, progress and
      // both time texts come from the service with "0:00" for -1, and the one-second updater
      // starts when playing.
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (audioService != null && isCurrentPlaylistPlaying()) {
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
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
            else {
               seekBar.setProgress(0);
            }
            // Only user drags seek, and only while the service holds this playlist; the current
            // time text follows the thumb either way. setProgress calls from code report fromUser
            // false and are ignored.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                  if (fromUser && audioService != null) {
                     if (isCurrentPlaylistPlaying()) {
                        audioService.seekTo(progress);
                     }
                     setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar bar) {}

               @Override
               public final void onStopTrackingTouch(SeekBar bar) {}
            });
            // Reached only with a connected service holding this playlist, so audioService is not
            // null here.
            updatePlayPauseButtons(audioService.isPlaying());
         }
         else {
            seekBar.setEnabled(false);
         }
      }
   }

   // Asks the playlist manager to save the playlist.
   private void savePlaylistToFile() {
      // The playlist goes into the manager's static slot before SAVE is sent, since the Intent
      // carries only the file name.
      Intent intent = new Intent("com.syrefen.burung.merpati.dara.Audio270348.PlaylistManager.action.SAVE", null,
         this, Audio270348_PlaylistManager.class);
      intent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", "Audio270348_playlist.json");
      Audio270348_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   // Called when a track in the list is clicked.
   @Override
   public final void onTrackClick(int index) {
      // A negative index, such as -1 for no position, is ignored.
      if (index >= 0) {
         playTrackAt(index);
         getAnalyticsEventName();
         getActivityTitleForAnalytics();
      }
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio270348_activity_title);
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
      // Class names of possible parent activities come from the activity_000_classes array.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      return sParentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   // Returns from the write settings screen.
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // 50 is the request code used by requestWriteSettingsFor. The result code is not consulted;
      // canWriteSettings decides. With access granted, the flow continues to the storage
      // permission step with the stored code and index; without it, the pending request is
      // dropped.
      if (requestCode == 50) {
         if (canWriteSettings()) {
            if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
               requestStoragePermissionFor(pendingPermissionRequest, pendingTrackIndex);
            }
         }
         else {
            pendingPermissionRequest = -1;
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
      // Play hands this playlist to the service and sends a play Intent for its current index, or
      // 0 without a playlist; pause and stop only send their action to the service class. All
      // three need a connected service.
      if (view != null) {
         int id = view.getId();
         if (id == R.id.play) {
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               Intent intent = new Intent(audioService.getPlayAction(), null,
                  this, audioService.getClass());
               intent.putExtra("com.syrefen.burung.merpati.dara.extra.TRACK_INDEX",
                  playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE", 0);
               startService(intent);
               getAnalyticsEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if (id == R.id.pause) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getPauseAction(), null,
                  this, audioService.getClass());
               startService(intent);
            }
         }
         else if (id == R.id.stop) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null,
                  this, audioService.getClass());
               startService(intent);
            }
         }
         else if (id == R.id.prev) {
            // When the service holds this playlist, previous and next go to the service; otherwise
            // only the local selection moves and the list is redrawn, with no playback started.
            if (isCurrentPlaylistPlaying()) {
               Intent intent = new Intent(audioService.getPrevAction(), null,
                  this, audioService.getClass());
               startService(intent);
            }
            else if (playlist != null) {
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
         else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
               Intent intent = new Intent(audioService.getNextAction(), null,
                  this, audioService.getClass());
               startService(intent);
            }
            else if (playlist != null) {
               playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.indicator_shuffle) {
            // Flip it.
            Playlist.ShuffleMode mode = loadShuffleMode();
            // The toggle flips the saved preference value, and setShuffleMode updates the
            // playlists, the indicator and the preference together.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                  getString(R.string.audio_shuffle_is_on));
            }
            else {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                  getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id == R.id.indicator_repeat) {
            // Cycle it.
            Playlist.RepeatMode mode = loadRepeatMode();
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, confirming each step with a
            // toast.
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

               default:
                  break;
            }
         }
      }
   }

   // Builds the context menu for a track.
   @Override
   public final void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
      // Each entry's group id names the action and its item id carries the track index, which
      // onContextItemSelected reads back. Entries are added only for a valid index; the track info
      // entry also needs a non-null item, and the header falls back to a generic title without
      // one.
      if (playlist != null && playlist.isValidIndex(itemIndex)) {
         AudioItem item = playlist.getItem(itemIndex);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
         }
         else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // The ringtone entry is offered only on devices with a phone radio; setAsSound checks
         // this again.
         if (allowRingtone && hasPhoneRadio()) {
           menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
         }
         if (allowNotificationSound) {
           menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
         }
         if (allowAlarmSound) {
           menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (allowShare) {
           menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // The track index travels as the item id and the action as the group id. An unknown group
      // goes to the superclass, and every handled group returns true whether or not it did
      // anything.
      boolean rc;
      // The item id is the index of the track.
      int itemIndex = item.getItemId();
      if (itemIndex != -1) {
         switch (item.getGroupId()) {
            case 1:
               // Ringtone
               if (allowRingtone) {
                  // The sound actions run in order: write-settings access, needed only from API
                  // 23, then the storage permission, then setAsSound; each step stores the code
                  // and index so the next can continue.
                  if (canWriteSettings()) {
                     requestStoragePermissionFor(1, itemIndex);
                  }
                  else {
                     requestWriteSettingsFor(1, itemIndex);
                  }
               }
               break;

            case 2:
               // Notification sound
               if (allowNotificationSound) {
                  if (canWriteSettings()) {
                     requestStoragePermissionFor(2, itemIndex);
                  }
                  else {
                     requestWriteSettingsFor(2, itemIndex);
                  }
               }
               break;

            case 3:
               // Alarm sound
               if (allowAlarmSound) {
                  if (canWriteSettings()) {
                     requestStoragePermissionFor(3, itemIndex);
                  }
                  else {
                     requestWriteSettingsFor(3, itemIndex);
                  }
               }
               break;

            case 4:
               // Share
               if (allowShare) {
                  Intent intent = null;
                  if (playlist != null) {
                     AudioItem audioItem = playlist.getItem(itemIndex);
                     if (audioItem != null) {
                        String text = formatNowPlaying(audioItem);
                        // formatNowPlaying returns "" for an item with neither title nor URL, and
                        // the text then falls back to listening_to with the app name.
                        if (text.length() == 0) {
                           text = getString(R.string.listening_to, AppNameUtils.getAppName(this, fallbackTitleColor));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                     }
                     else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
                     }
                  }
                  else {
                     Toast.makeText(this, R.string.error_no_playlist,Toast.LENGTH_LONG).show();
                  }
                  if (intent != null) {
                     startActivity(intent);
                  }
               }
               break;

            case 6:
               // Track info
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(itemIndex);
                  if (audioItem != null) {
                     audioItem.type.isLive();
                     // trackInfoItem must be set before showDialog(3), because onPrepareDialog for
                     // dialog 3 reads it to start the fetch and posts
                     // Audio270348_NoTrackInfoRunnable when it is null.
                     trackInfoItem = audioItem;
                     showDialog(3);
                  }
               }
               break;

            case 11:
               // Download and play
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(itemIndex);
                  // Live streams and items that are not downloadable are skipped. A bound
                  // AudioCacheService is called directly; otherwise a DOWNLOAD Intent starts it
                  // with the URL and the AUTOPLAY flag, true here for download-and-play.
                  if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                     if (audioCacheService != null) {
                        audioCacheService.download(audioItem.url, false, true);
                     }
                     else {
                        Intent intent = new Intent("com.syrefen.burung.merpati.dara.AudioCache.action.DOWNLOAD",
                           null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI", audioItem.url);
                        intent.putExtra("com.syrefen.burung.merpati.dara.extra.AUTOPLAY", true);
                        startService(intent);
                     }
                     getAnalyticsEventName();
                     getActivityTitleForAnalytics();
                  }
               }
               break;

            case 12:
               // Download
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(itemIndex);
                  // Same as download-and-play, with auto-play off.
                  if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                     if (audioCacheService != null) {
                        audioCacheService.download(audioItem.url, false, false);
                     }
                     else {
                        Intent intent = new Intent("com.syrefen.burung.merpati.dara.AudioCache.action.DOWNLOAD",
                           null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI", audioItem.url);
                        intent.putExtra("com.syrefen.burung.merpati.dara.extra.AUTOPLAY", false);
                        startService(intent);
                     }
                  }
               }
               break;

            case 13:
               // Cancel download
               if (playlist != null && audioCacheService != null) {
                  AudioItem audioItem = playlist.getItem(itemIndex);
                  if (audioItem != null) {
                     audioCacheService.cancelDownload(audioItem.url);
                  }
               }
               break;

            case 14:
            case 15:
               // Play
               playTrackAt(itemIndex);
               getAnalyticsEventName();
               getActivityTitleForAnalytics();
               break;

            case 16:
               // Pause
               if (audioService != null && playlist != null &&
                  playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                  // Pause and stop act only when the service holds this playlist and the chosen
                  // row is its current track, so the menu cannot pause or stop a track other than
                  // the current one.
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                     this, audioService.getClass());
                  startService(serviceIntent);
               }
               break;

            case 17:
               // Stop
               if (audioService != null && playlist != null &&
                  playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                     this, audioService.getClass());
                  startService(serviceIntent);
               }
               break;

            case 18:
               // Rewind to the start
               if (audioService != null && playlist != null) {
                  boolean changed;
                  // For the current track the player seeks to 0 and the cache's saved progress for
                  // the URI is reset; for other tracks only the cache progress is reset, which
                  // needs the bound cache service. The list is redrawn only when something
                  // changed.
                  if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);
                     audioService.seekTo(0);
                     if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                     }
                     changed = true;
                  }
                  else if (audioCacheService != null) {
                     audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                     changed = true;
                  }
                  else {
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

            case 19:
               // Delete the downloaded file
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(itemIndex);
                  if (audioItem != null) {
                     // Deleting goes to the bound cache service or, without it, starts
                     // AudioCacheService with a DELETE Intent carrying the URL.
                     if (audioCacheService != null) {
                        audioCacheService.deleteFile(audioItem.url);
                     }
                     else {
                        Intent intent = new Intent("com.syrefen.burung.merpati.dara.AudioCache.action.DELETE", null,
                           getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI", audioItem.url);
                        startService(intent);
                     }
                  }
               }
               break;

            default:
               return super.onContextItemSelected(item);
         }
         rc = true;
      }
      else {
         rc = super.onContextItemSelected(item);
      }
      return rc;
   }

   // Called when the activity is first created.
   @Override
   public void onCreate(Bundle savedInstanceState) {
      // The order of steps matters: the controls are inflated before any button or view lookup,
      // the saved state is read before the playlist decision because track info being shown
      // shortens the accepted playlist age, and applyToolbarTheme runs last once every control
      // exists.
      super.onCreate(savedInstanceState);
      setToolbarTitle(R.string.Audio270348_activity_title);
      // Inflate the music controls.
      ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
      if (controlsStub != null) {
         controlsStub.setLayoutResource(R.layout.music_controls);
         // With NO_ID the inflated root keeps the id from its own layout instead of taking the
         // stub's.
         controlsStub.setInflatedId(View.NO_ID);
         if (controlsStub.inflate() == null) {
            controlsStub.setVisibility(View.GONE);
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
      // Create the list items.
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      // Rows do not change the RecyclerView's own size, so it need not relayout itself when the
      // adapter content changes.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (fallbackTitleColor == -1) {
         fallbackTitleColor = AppNameUtils.getThemeColor(this);
      }
      boolean showingInfo = false;
      if (savedInstanceState != null) {
         // Restores what onSaveInstanceState wrote; the keys, including the "LastBad7Html"
         // spelling, must match the ones used there.
         showingInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         // A restored trackInfoItem means a fetch was still running, which counts as showing track
         // info.
         if (trackInfoItem != null) {
            showingInfo = true;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      // freshStart decides whether the first track is auto-played once both a playlist and the
      // service are available.
      freshStart = savedInstanceState == null;
      // While the manager is already loading or expanding, its broadcast will deliver the
      // playlist, so no new request is sent.
      if (!Audio270348_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio270348_track_types,
            R.array.Audio270348_track_files);
         // An expandable list is fetched from the manager, and the refresh action is kept in the
         // menu for it.
         if (playlistExpandable) {
            needRefreshAction = true;
            // Accept a saved playlist up to a day old, unless track info is being restored.
            long timeMax = 0;
            if (!showingTrackInfo && !showingInfo) {
               timeMax = 86400000L;
            }
            // The activity receives PLAYLIST_NOT_LOADED if nothing could be loaded,
            // and will respond with expandPlaylist().
            loadPlaylistWithMaxAge(timeMax);
         }
         else {
            // The list isn't expandable, so it is built from the resources.
            Playlist.PlaylistExpander expander =
               new Playlist.PlaylistExpander(this);
            // Same playlist id as expandPlaylist. The four resource arrays are parallel: files,
            // titles, descriptions and types.
            expander.playlistId = "Audio270348/playlist_753552_672437_270348";
            Playlist.PlaylistExpander withTracks = expander.fromResources(this,
               R.array.Audio270348_track_files,
               R.array.Audio270348_track_titles,
               R.array.Audio270348_track_descriptions,
               R.array.Audio270348_track_types);
            withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
            withTracks.shuffleMode = loadShuffleMode();
            withTracks.repeatMode = loadRepeatMode();
            withTracks.className = getClass().getName();
            playlist = withTracks.build();
            refreshPlaylistAdapter();
         }
      }
      else {
         if (savedInstanceState == null) {
            playlistExpandable =
               Playlist.isExpandable(this, R.array.Audio270348_track_types, R.array.Audio270348_track_files);
            // Only a first start recomputes these; a recreation keeps the restored values.
            needRefreshAction = playlistExpandable;
         }
         // The spinner is shown if an expansion is still under way; PLAYLIST_EXPANDED hides it.
         if (Audio270348_PlaylistManager.isExpanding(this)) {
            showRefreshIcon();
         }
      }
      // Target media volume, not ringer volume.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.setup(this,
         (LinearLayout)findViewById(R.id.contentAdLayout));
      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).
         getDefaultDisplay();
      if (display != null) {
         lastRotation = display.getRotation();
      }
      // Called with -1 so the theme's colors are used until onToolbarSwatchReady supplies others.
      applyToolbarTheme(-1);
   }

   // Dialog handling: 2 is the track info dialog, 3 the progress dialog.
   @Override
   protected Dialog onCreateDialog(int id) {
      // These are managed dialogs: the activity creates each id once, reuses it until
      // removeDialog, and calls onPrepareDialog before each showing. Dialog 2's view is kept in
      // trackInfoView so onPrepareDialog can fill it.
      Dialog dialog = null;
      switch (id) {
         case 2:
            trackInfoView = LayoutInflater.from(this).
               inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).
               setTitle(R.string.audio_context_menu_track_info).
               setView(trackInfoView).
               setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int whichButton) {
                     // OK and cancel both clear showingTrackInfo, so onPrepareDialog and
                     // onSaveInstanceState treat the dialog as closed.
                     showingTrackInfo = false;
                  }
               }).
               setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     showingTrackInfo = false;
                  }
               }).
               create();
            break;

         case 3:
            // The indeterminate progress dialog stays up while the info is fetched; showTrackInfo
            // removes it with removeDialog(3), so the next request builds a new one.
            ProgressDialog pdialog = new ProgressDialog(this);
            dialog = pdialog;
            pdialog.setMessage(getString(R.string.getting_track_info));
            pdialog.setIndeterminate(true);
            pdialog.setOnCancelListener(new Dialog.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling stops the fetch and clears its item so onSaveInstanceState no
                    // longer records a pending fetch; the dialog is removed only while a task
                    // exists.
                    if(trackInfoTask != null) {
                      trackInfoTask.cancel(true);
                      trackInfoTask = null;
                      trackInfoItem = null;
                      removeDialog(3);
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
       }
       else {
           menu.removeItem(R.id.share);
       }
       // needRefreshAction decides whether the refresh item is kept; when kept, a spinner
       // requested before the menu existed is started now.
       if (needRefreshAction) {
          refreshMenuItem = menu.findItem(R.id.refresh);
          if (refreshSpinnerPending) {
             showRefreshIcon();
          }
       }
       else {
          refreshMenuItem = null;
          menu.removeItem(R.id.refresh);
       }
       return super.onCreateOptionsMenu(inflater, menu, false);
    }

   @Override
   protected void onDestroy() {
      // The service connection was released in onStop; here the pending fetch is cancelled and the
      // remaining references dropped.
      super.onDestroy();
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      trackInfoItem = null;
      audioService = null;
   }

   // Called when user selects a menu item.
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      switch (item.getItemId()) {
         case R.id.refresh: {
            // The list position is saved before the expansion replaces the playlist, so
            // refreshPlaylistAdapter can scroll back to it.
            savePlaybackPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
         }

         case R.id.share:
         {
            String text = "";
            // The service's now-playing text is preferred unless it is the no_track placeholder,
            // with the URL added for remote items. Without a track in the service, the playlist's
            // current item is formatted instead, and an empty result falls back to the app name.
            if (audioService != null && audioService.hasTrack()) {
               String titleText = audioService.getNowPlayingText();
               if (titleText != null && titleText.length() > 0 &&
                  !titleText.equals(getString(R.string.no_track))) {
                  text = getString(R.string.listening_to, titleText);
               }
               AudioItem audioItem = audioService.getCurrentItem();
               if (audioItem != null && audioItem.isRemote()) {
                  if (text.length() > 0) {
                     text += " ";
                  }
                  // Add the URI
                  text += audioItem.url;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
               AudioItem audioItem = playlist.getCurrentItem();
               text = formatNowPlaying(audioItem);
            }
            if (text.length() == 0) {
               text = getString(R.string.listening_to, AppNameUtils.getAppName(this, fallbackTitleColor));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            handled = true;
            break;
         }

         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

         case R.id.repeat_mode_off:
            // The repeat items act only when a playlist exists and are marked handled only then.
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
               Intent intent = new Intent(audioService.getStopAction(), null,
                  this, audioService.getClass());
               startService(intent);
            }
            handled = true;
            break;

         case R.id.goto_current_track:
            // This item always reports that there is no current track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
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
      // The list row and player state are saved each time the screen leaves the foreground.
      savePlaybackPosition();
      retainingInstance = false;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      // For dialog 2, each section's heading, divider and text are shown or hidden together,
      // depending on whether its string is non-empty; the title falls back to track_has_no_title.
      if (id == 2) {
         if (showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
               if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                  titleText.setText(trackInfoTitle);
               }
               else {
                  titleText.setText(getString(R.string.track_has_no_title));
               }
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
            }
            else {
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
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
            }
            else {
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
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
            }
            else {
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
            View ssHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View ssLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView ssText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (ssHeading != null) {
                  ssHeading.setVisibility(View.VISIBLE);
               }
               if (ssLine != null) {
                  ssLine.setVisibility(View.VISIBLE);
               }
               if (ssText != null) {
                  ssText.setText(trackInfoShoutcast);
                  ssText.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (ssHeading != null) {
                  ssHeading.setVisibility(View.GONE);
               }
               if (ssLine != null) {
                  ssLine.setVisibility(View.GONE);
               }
               if (ssText != null) {
                  ssText.setVisibility(View.GONE);
               }
            }
            View descHeading = trackInfoView.findViewById(R.id.description_heading);
            View descLine = trackInfoView.findViewById(R.id.description_line);
            TextView descText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (descHeading != null) {
                  descHeading.setVisibility(View.VISIBLE);
               }
               if (descLine != null) {
                  descLine.setVisibility(View.VISIBLE);
               }
               if (descText != null) {
                  descText.setText(trackInfoDescription);
                  descText.setVisibility(View.VISIBLE);
                  // Scroll to the saved location
                  final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if (scrollview != null) {
                     // Posted so the scroll runs after the dialog's views are laid out; the saved
                     // offset is restored only when a description is shown.
                     scrollview.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollview.scrollTo(0, scrollY);
                        }
                     });
                  }
               }
            }
            else {
               if (descHeading != null) {
                  descHeading.setVisibility(View.GONE);
               }
               if (descLine != null) {
                  descLine.setVisibility(View.GONE);
               }
               if (descText != null) {
                  descText.setVisibility(View.GONE);
               }
            }
         }
      }
      else if (id == 3) {
         // Start the background task that reads the track info.
         final AudioItem audioItem = trackInfoItem;
         // Dialog 3 starts the fetch matching the item: a status-page metadata fetch for live
         // streams, an asset read for bundled files, and a stream metadata read for other URLs.
         // Each task is kept in trackInfoTask so the dialog's cancel listener can stop it.
         if (audioItem != null) {
            // For live streams, the network fetch is skipped when this URI failed last time.
            // onError() records the URI in lastBadHtml, which is kept across recreation.
            if (audioItem.type.isLive()) {
               if (isDifferentFromLastBadHtml(audioItem.url)) {
                  trackInfoItem = audioItem;
                  MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio270348_StatusPageListener(this, audioItem));
                  trackInfoTask = metadataTask;
                  metadataTask.execute(new String[]{audioItem.url});
               }
               else {
                  // Reading the metadata failed before.
                  showTrackInfo(audioItem, TrackMetadata.empty());
               }
            }
            else {
               trackInfoItem = audioItem;
               if (audioItem.isAsset()) {
                  AssetInfoTask task = new AssetInfoTask(new Audio270348_TrackInfoCallback(this, audioItem));
                  trackInfoTask = task;
                  try {
                     // Asset paths are relative to the playlist's folder when it has one; folder
                     // "audio" and url "a.mp3" open "audio/a.mp3".
                     String path = audioItem.url;
                     String rootPath = playlist != null ? playlist.folder : null;
                     if (rootPath != null && !"".equals(rootPath)) {
                        path = rootPath + "/" + path;
                     }
                     AssetFileDescriptor fd = getAssets().openFd(path);
                     task.execute(new AssetFileDescriptor[]{fd});
                  }
                  catch (IOException e) {
                     // After a failed open nothing is running, so both fields are cleared before
                     // the failure is reported.
                     e.printStackTrace();
                     trackInfoTask = null;
                     trackInfoItem = null;
                     // Posted so the progress dialog is up before Audio270348_AssetOpenFailedRunnable removes it.
                     if (handler != null) {
                        handler.post(new Audio270348_AssetOpenFailedRunnable(this, audioItem));
                     }
                  }
               }
               else {
                  StreamMetadataTask task = new StreamMetadataTask(new Audio270348_TrackInfoCallback(this, audioItem));
                  trackInfoTask = task;
                  task.execute(new String[]{audioItem.url});
               }
            }
         }
         else if (handler != null) {
            // Nothing to fetch, so the progress dialog is removed with a toast. This is posted
            // because the dialog is still being prepared at this point.
            handler.post(new Audio270348_NoTrackInfoRunnable(this));
         }
      }
   }

   // Checks the current shuffle and repeat modes in the submenus.
   @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
      // Checks the saved shuffle and repeat modes each time the menu is shown, so the submenus
      // follow changes made with the indicators.
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleItem != null) {
         SubMenu shuffleMenu = shuffleItem.getSubMenu();
         if (shuffleMenu != null) {
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            MenuItem modeMenuItem =
               shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                  R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (modeMenuItem != null) {
               modeMenuItem.setChecked(true);
            }
         }
      }
      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null) {
         SubMenu repeatMenu = repeatItem.getSubMenu();
         if (repeatMenu != null) {
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            int modeId;
            switch (repeatMode) {
               default:
               case OFF:
                  modeId = R.id.repeat_mode_off;
                  break;

               case ONE_TRACK:
                  modeId = R.id.repeat_mode_single;
                  break;

               case ALL_TRACKS:
                  modeId = R.id.repeat_mode_all;
                  break;
            }
            MenuItem modeMenuItem = repeatMenu.findItem(modeId);
            if (modeMenuItem != null) {
               modeMenuItem.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   // Permission request results
   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String[] permissions, int[] grantResults) {
      // The grant applies to the track in pendingTrackIndex, not to anything in the result. An
      // empty grantResults, as when the request is interrupted, sets nothing; the pending fields
      // are cleared for every code, including codes passed to the superclass.
      switch (requestCode) {
         case 1: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }
         case 2: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }
         case 3: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         }

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      pendingPermissionRequest = -1;
      pendingTrackIndex = -1;
   }

   @Override
    protected void onRestart() {
      // After a stop, the manager's last status decides how an expandable list is refreshed:
      // EXPANDED starts a new expansion and SAVED reloads the file with a one-day limit; other
      // statuses leave the list as it is.
      super.onRestart();
      if (playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus status = Audio270348_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED) {
            loadPlaylistWithMaxAge(86400000L);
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
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // onCreate reads these keys back. The pending track is saved only while a fetch runs, and
      // the dialog scroll offset is taken from the live view only while dialog 2 is showing.
      if (trackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", trackInfoItem);
      }
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null) {
         View scrollview = trackInfoView.findViewById(R.id.scrollview);
         if (scrollview != null) {
            scrollY = scrollview.getScrollY();
            outState.putInt("TrackInfoScrollY", scrollY);
         }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   // Binds to the audio service and registers the receivers.
   @Override
    protected void onStart() {
      super.onStart();
      playerType = PodcastPreferences.getPlayerType(this);
      // serviceBindRequested prevents a second bindService call while the first connection is
      // still pending; playTrackAt sets it too.
      if (!serviceBound && !serviceBindRequested) {
         serviceBindRequested = true;
         Intent intent = new Intent("com.syrefen.burung.merpati.dara.audio.action.START", null,
            this, AudioService.class);
         intent.putExtra("com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE", 0);
         bindService(intent, playerConnection, BIND_AUTO_CREATE);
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
            // Registered with AudioService.BROADCAST_PERMISSION, so only broadcasters holding that
            // permission reach this receiver.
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
         IntentFilter pfilter = new IntentFilter(
            "com.syrefen.burung.merpati.dara.Audio270348.PlaylistManager.broadcast.PLAYLIST_LOADED");
         pfilter.addAction("com.syrefen.burung.merpati.dara.Audio270348.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         pfilter.addAction("com.syrefen.burung.merpati.dara.Audio270348.PlaylistManager.broadcast.PLAYLIST_SAVED");
         pfilter.addAction("com.syrefen.burung.merpati.dara.Audio270348.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         pfilter.addAction("com.syrefen.burung.merpati.dara.Audio270348.PlaylistManager.broadcast.ERROR");
         pfilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            registerReceiver(playlistManagerReceiver, pfilter);
         }
      }
      // Update the seeker state
      updateSeekBar();
    }

   // Saves the playlist if needed, unbinds from the service and unregisters the receivers.
   @Override
   protected void onStop() {
      super.onStop();
      // An expandable playlist is saved unless the manager is already saving or expanding.
      if (playlistExpandable) {
         if (!Audio270348_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
         }
      }
      if (cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
      }
      // unbindService is also called when the bind was only requested, since a pending bind holds
      // the connection too; clearing both flags lets onStart bind again.
      if (serviceBound || serviceBindRequested) {
         unbindService(playerConnection);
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
      // Cached views are dropped and the spinner hidden; onStart and onRestart look them up and
      // request work again.
      trackTitleView = null;
      seekBar = null;
      hideRefreshIcon();
   }

   @Override
   protected void onToolbarSwatchReady(int selectionColor, int titleColor) {
      // -1 means the swatch has no selection color and the controls' background stays as it was;
      // the title color is applied either way, with -1 meaning the theme's color.
      if (selectionColor != -1) {
         toolbarColor = selectionColor;
         LinearLayout controlsContainer = (LinearLayout)findViewById(R.id.music_controls);
         if (controlsContainer != null) {
            controlsContainer.setBackgroundColor(toolbarColor);
         }
      }
      applyToolbarTheme(titleColor);
   }

   @Override
   protected void onUserLeaveHint() { }

   @Override
   protected void setContentView() {
      // The layout must provide the ids used here, including recycler, music_controls and
      // contentAdLayout; onCreate uses the RecyclerView without a null check.
      setContentView(R.layout.audio_main);
   }

   private String getSoundTypeName(int type) {
      // Only the three RingtoneManager types have names; any other value throws
      // IllegalArgumentException. The callers here pass only those three.
      String s = null;
      switch (type) {
         case RingtoneManager.TYPE_RINGTONE: {
            s = getString(R.string.ringtone);
            break;
         }
         case RingtoneManager.TYPE_NOTIFICATION: {
            s = getString(R.string.notification_sound);
            break;
         }
         case RingtoneManager.TYPE_ALARM: {
            s = getString(R.string.alarm_sound);
            break;
         }
         default: {
            throw new IllegalArgumentException("Invalid type: " + type);
         }
      }
      return s;
   }

   // Asks the ringtone service to set the track as the given sound type.
   private void setAsSound(int itemIndex, int type) {
      // Checks run in order: external storage mounted, a playlist, a valid index, a track that is
      // not a live stream, and a phone radio when the type is ringtone. Each failure shows its own
      // toast; success passes the item, the playlist folder and the type to SetRingtoneService.
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(itemIndex) ?
                  playlist.getItem(itemIndex) : null;
            if (audioItem != null) {
               if (!audioItem.type.isLive()) {
                  if (hasPhoneRadio() || type != RingtoneManager.TYPE_RINGTONE) {
                     Intent intent =
                        new Intent(this, SetRingtoneService.class);
                     intent.putExtra("com.syrefen.burung.merpati.dara.SetRingtoneService.AUDIO_ITEM", audioItem);
                     intent.putExtra("com.syrefen.burung.merpati.dara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra("com.syrefen.burung.merpati.dara.SetRingtoneService.RINGTONE_TYPE", type);
                     startService(intent);
                  } else {
                     Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this,
                     getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                     Toast.LENGTH_LONG).show();
               }
            }
            else {
               Toast.makeText(this,
                     R.string.error_could_not_get_selected_item,
                     Toast.LENGTH_LONG).show();
            }
         }
         else {
            Toast.makeText(this,
               R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else {
         Toast.makeText(this,
            getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
            Toast.LENGTH_LONG).show();
      }
   }

   private void setTotalTimeText(String text) {
      // Same lazy lookup as setCurrentTimeText.
      if (totalTimeView == null) {
         totalTimeView = (TextView)findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(text);
      }
   }

   // Connection to the AudioService.
   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
         // Once connected, the controls are refreshed and blinking starts if the service is
         // paused. A non-empty service playlist that isSamePlaylist with this one replaces the
         // local instance, so the service and the list share one object; a null or empty service
         // playlist is replaced by the local one, and a different non-empty one is kept.
         ServiceBinder binder = (ServiceBinder)service;
         audioService = (AudioService)binder.serviceReference.get();
         serviceBound = true;
         updateSeekBar();

         // Start blinking if paused
         if (audioService.getState() == AudioService.PlayerState.Paused) {
            if (blinkRunnable != null) {
               blinkRunnable.start();
            }
         }
         if (playlist != null) {
            if (audioService != null) {
               Playlist servicePlaylist = audioService.getPlaylist();
               if (servicePlaylist != null && servicePlaylist.size() != 0) {
                  if (playlist.isSamePlaylist(servicePlaylist)) {
                     // Use the service's instance of the playlist.
                     playlist = servicePlaylist;
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);
                     PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                     }
                  }
               }
               else {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
               }
               // On a fresh start, the first track plays when the service is stopped, or paused on
               // another playlist.
               if (freshStart) {
                  boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                  if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                     playTrackAt(0);
                  }
                  freshStart = false;
               }
            }
         }
         // The indicators are redrawn from the saved modes once the service is available.
         updateShuffleIndicator(loadShuffleMode());
         updateRepeatIndicator(loadRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
         serviceBound = false;
      }
   };

   // Connection to the AudioCacheService.
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
         // On connection the cache service is given the file name Audio270348_cache.dat through
         // queueFile.
         ServiceBinder binder = (ServiceBinder)service;
         audioCacheService = (AudioCacheService)binder.serviceReference.get();
         cacheServiceBound = true;
         audioCacheService.queueFile("Audio270348_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         cacheServiceBound = false;
         cacheHandle = null;
      }
   };

   // Receives the results of the ringtone service.
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!"com.syrefen.burung.merpati.dara.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.syrefen.burung.merpati.dara.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   // Receives the broadcasts of the Audio service.
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
         public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // Only process events associated with the current playlist
         if (isCurrentPlaylistPlaying()) {
            if ("com.syrefen.burung.merpati.dara.broadcast.STATE_CHANGED".equals(action)) {
               String stateName = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.STATE");
               intent.getIntExtra("com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE", 0);
               // The STATE extra must be a PlayerState constant name; valueOf throws for anything
               // else, including null. Every state, handled or not, ends with the list redraw
               // below.
               AudioService.PlayerState playbackState = AudioService.PlayerState.valueOf(stateName);
               switch (playbackState) {
                  case Preparing: {
                     // Preparing shows the pause button and resets the time to 0:00 before the new
                     // track's position is known.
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
                     break;
                  }
                  case Playing: {
                     // Playing restarts the one-second updater through updateSeekBar.
                     updateSeekBar();
                     updatePlayPauseButtons(true);
                     // Stop blinking
                     if (blinkRunnable != null && currentTimeView != null) {
                        blinkRunnable.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }
                     break;
                  }
                  case Paused: {
                     updatePlayPauseButtons(false);
                     if (blinkRunnable != null) {
                        blinkRunnable.start();
                     }
                     break;
                  }
                  case Stopped: {
                     // Stopping resets the bar and time and clears the title unless it already
                     // shows the no_track text.
                     if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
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
                     if (statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                     }
                     break;
                  }
                  default:
                     break;
               }
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else if ("com.syrefen.burung.merpati.dara.broadcast.POSITION_CHANGED".equals(action)) {
               if (seekBar != null) {
                  // The position extra defaults to 0 when missing.
                  int currentPosition = intent.getIntExtra("com.syrefen.burung.merpati.dara.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(currentPosition);
                  setCurrentTimeText(TimeFormatter.format(currentPosition));
               }
            }
            else if ("com.syrefen.burung.merpati.dara.broadcast.TRACK_CHANGED".equals(action)) {
               // Nothing to do; the Now Playing text change follows.
            }
            else if ("com.syrefen.burung.merpati.dara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               String text = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.NOW_PLAYING_TEXT");
               // Empty text becomes the no_track string; while the player is stopped, any other
               // text is blanked unless the title already shows no_track.
               if (text == null || text.length() == 0) {
                  text = getString(R.string.no_track);
               }
               else if (audioService != null &&
                        audioService.getState() == AudioService.PlayerState.Stopped) {
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     text = "";
                  }
               }
               setTrackTitle(text);
            }
            else if ("com.syrefen.burung.merpati.dara.broadcast.ERROR".equals(action)) {
               String message = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.ERROR_MESSAGE");
               // An error message replaces the track title; a missing message leaves it unchanged.
               if (message != null) {
                  setTrackTitle(message);
               }
            }
         }
      }
   }

   // Receives the broadcasts of the AudioCache service.
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   // Receives the broadcasts of the Playlist Manager service.
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
         public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.syrefen.burung.merpati.dara.Audio270348.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // refreshEntireList is worked out before the playlist field is replaced, so it
            // compares the service with the old list: false when there is no service or it holds
            // another playlist, true when it has none or the same one. When true, the new instance
            // is also handed straight to the service below.
            boolean refreshEntireList = true;
            if (audioService == null ||
               (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
               refreshEntireList = false;
            }
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            // The result is taken from the manager's static current playlist and gets the saved
            // modes before it is synced to the service and shown.
            Playlist expandedPlaylist = Audio270348_PlaylistManager.getCurrentPlaylist();
            if (expandedPlaylist != null) {
               playlist = expandedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshPlaylistAdapter();
               updateShuffleIndicator(loadShuffleMode());
               updateRepeatIndicator(loadRepeatMode());
               // A loaded list is written back to the file; the EXPANDED branch does not save
               // because the EXPAND Intent already asked for saving after expanding.
               savePlaylistToFile();
               if (refreshEntireList) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
               // Update the seeker state
               updateSeekBar();
               if (audioService != null && isCurrentPlaylistPlaying() &&
                   (audioService.getState() == AudioService.PlayerState.Paused)) {
                  if (blinkRunnable != null) {
                     blinkRunnable.start();
                  }
               }
            }
         }
         else if ("com.syrefen.burung.merpati.dara.Audio270348.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
            .equals(action)) {
            // A failed load falls back to expanding from the resources, which also saves the
            // result.
            expandPlaylist();
         }
         else if ("com.syrefen.burung.merpati.dara.Audio270348.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
            .equals(action)) {
            boolean refreshEntireList = true;
            if (audioService == null ||
               (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
               refreshEntireList = false;
            }
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            Playlist expandedPlaylist = Audio270348_PlaylistManager.getCurrentPlaylist();
            if (expandedPlaylist != null) {
               playlist = expandedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshPlaylistAdapter();
               updateShuffleIndicator(loadShuffleMode());
               updateRepeatIndicator(loadRepeatMode());
               if (refreshEntireList) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }
            hideRefreshIcon();
         }
         else if ("com.syrefen.burung.merpati.dara.Audio270348.PlaylistManager.broadcast.PLAYLIST_SAVED"
            .equals(action)) {
         }
         else if ("com.syrefen.burung.merpati.dara.Audio270348.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The STATUS extra is a PlaylistStatus name; only ERROR_EXPANDING has an effect,
            // hiding the spinner that expandPlaylist started.
            String stateName = intent.getStringExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.STATUS");
            if (stateName != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(stateName);
               switch (status) {
                  case ERROR_EXPANDING:
                     hideRefreshIcon();
                     break;

                  default:
                     break;
               }
            }
         }
      }
   }

   // Brings the cache states of the playlist's tracks up to date.
   final class PlaylistCacheTask extends AsyncTask {
      /**
       * The owning activity, read from the worker thread; it must be assigned before execute
       * because doInBackground dereferences it.
       */
      Audio270348 activity;

      @Override
         protected final Object doInBackground(Object[] params) {
         // Walks every track of the activity's playlist off the main thread, stopping early once
         // cancelled, and returns whether any cache entry changed. With a service it also starts
         // automatic downloads, clears playing and streaming marks from tracks that are not
         // current, and marks the current track as streaming, playing or paused; without one, only
         // the saved flags are checked.
         boolean changed = false;
         if (activity.playlist != null && activity.audioCacheService != null) {
            // When CacheSettings.isCacheEnabled() is false, the file check below is never made, so
            // every saved item is marked unsaved.
            final boolean deleteIfUnsaved = CacheSettings.isCacheEnabled();
            final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            if (activity.audioService != null) {
               boolean curPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               // When the service holds another playlist, currentItem is AudioItem.empty(); every
               // use of forCurrent below is also guarded by curPlaylist.
               AudioItem currentItem = curPlaylist ? activity.audioService.getCurrentItem() :
                  AudioItem.empty();
               int size = activity.playlist.size();
               for (int n = 0; n < size && !isCancelled(); ++n) {
                  AudioItem audioItem = activity.playlist.getItem(n);
                  if (audioItem != null) {
                     String fileUri = audioItem.url;
                     boolean forCurrent = audioItem.matches(currentItem);
                     if (activity.audioCacheService.hasItem(fileUri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(fileUri);
                        // A saved item whose file can't be found is no longer saved.
                        if (cacheItem.saved &&
                            !(deleteIfUnsaved && activity.audioCacheService != null && fileUri != null &&
                              fileUri.length() > 0 && new File(activity.audioCacheService.getFilePath(fileUri)).exists())) {
                           activity.audioCacheService.setSaved(fileUri, false);
                           changed = true;
                        }
                        // Manage downloading.
                        CacheItem.CacheState state = cacheItem.status;
                        // Automatic download starts only for queued items that are downloadable
                        // and not live; the call does not count as a change.
                        if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                           if (audioItem.isDownloadable()) {
                              if (!audioItem.type.isLive()) {
                                 activity.audioCacheService.download(audioItem.url, false, false);
                              }
                           }
                        }
                        else {
                           // Turn off the player indicators for tracks that aren't playing.
                           if ((state == CacheItem.CacheState.PLAYING  ||
                                state == CacheItem.CacheState.STREAMING)) {
                              if (!curPlaylist || !forCurrent) {
                                 activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.STOPPED);
                                 changed = true;
                              }
                           }
                        }
                     }
                     // Set the status of the current track.
                     if (curPlaylist && forCurrent) {
                        // Only a playing or paused current track gets a status here; a stopped
                        // current track keeps whatever the cache holds.
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.STREAMING);
                              changed = true;
                           }
                           else {
                              activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.PLAYING);
                              changed = true;
                           }
                        }
                        else if (activity.audioService.isPaused()) {
                           activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            }
            else {
               int size = activity.playlist.size();
               for (int n = 0; n < size && !isCancelled(); ++n) {
                  AudioItem audioItem = activity.playlist.getItem(n);
                  if (audioItem != null) {
                     String fileUri = audioItem.url;
                     if (activity.audioCacheService.hasItem(fileUri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(fileUri);
                        // A saved item whose file can't be found is no longer saved.
                        if (cacheItem.saved &&
                            !(deleteIfUnsaved && activity.audioCacheService != null && fileUri != null &&
                              fileUri.length() > 0 && new File(activity.audioCacheService.getFilePath(fileUri)).exists())) {
                           activity.audioCacheService.setSaved(fileUri, false);
                           changed = true;
                        }
                     }
                  }
               }
            }
         }
         else {
            if (activity.playlist != null) {
               AudioCacheService audioCacheService = activity.audioCacheService;
            }
         }
         return new Boolean(changed);
      }

      @Override
         protected final void onCancelled() { }

      @Override
         protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean)result;
         // The list is redrawn only for a result that changed something and a task that was not
         // cancelled.
         if (!isCancelled() && changed && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

}
