/*
 * Shows a playlist of audio tracks and drives playback through a bound AudioService, with
 * per-track actions to set a track as ringtone, notification or alarm sound, share it, show its
 * info or manage its download. onCreate either builds the playlist from resource arrays or asks
 * Audio270303_PlaylistManager to load or expand it. The manager replies with broadcasts, and
 * PlaylistManagerReceiver then replaces `playlist` and hands it to the service. onStart binds the
 * service and registers the receivers, and onStop undoes both, so service callbacks and broadcasts
 * arrive only between those two calls. Most UI decisions compare the activity's playlist with the
 * service's playlist through isSamePlaylist. Repeat and shuffle modes persist in a named
 * SharedPreferences file.
 */
package com.syrefen.burung.merpati.dara;

import android.annotation.TargetApi;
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
 * The audio main activity
 */
public class Audio270303 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextMenuListener
{
	//
	// Constants
	//

	public final static String PLAYLIST_ID = "Audio270303/playlist_753552_672437_270303";

	/**
	 * The cache file name is queued with AudioCacheService as soon as that service connects. The
	 * playlist file name is sent with every load, save and expand intent to the playlist manager,
	 * so all three operations work on the same stored list.
	 */
	private static final String CACHE_FILENAME = "Audio270303_cache.dat";
	private static final String PLAYLIST_FILENAME = "Audio270303_playlist.json";
	/**
	 * Named preferences file that holds the repeat and shuffle modes as enum names. It is separate
	 * from getPreferences(MODE_PRIVATE), which savePlaybackState and refreshPlaylistView use for
	 * the list scroll position.
	 */
	private static final String PREFERENCES_NAME = "com.syrefen.burung.merpati.dara.AudioActivity";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	/**
	 * The stored value is parsed back with Playlist.ShuffleMode.valueOf, so anything written under
	 * this key must be an exact ShuffleMode name.
	 */
	private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
	/**
	 * These three keys are written to the activity's own preferences by savePlaybackState.
	 * LIST_INDEX_KEY is read back in refreshPlaylistView to restore the scroll position.
	 */
	private static final String LIST_INDEX_KEY = "listIndex";
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String PENDING_SONG_KEY = "currentTrack";
	/**
	 * The keys from here down to GETTING_TRACK_INFO_KEY are used in the instance-state Bundle.
	 * They are written in onSaveInstanceState and read in onCreate, so the refresh action, the
	 * status text and an open or pending track-info dialog survive recreation.
	 */
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
	private static final String STATUS_TEXT_KEY = "StatusText";
	private static final String TRACK_INFO_DESC_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_SCROLL_KEY = "TrackInfoScrollY";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";

	/**
	 * Dialog IDs for the managed-dialog calls. Showing PROGRESS_DIALOG makes onPrepareDialog start
	 * a track-info fetch, and the fetch result ends in ALERT_DIALOG_2, which displays the gathered
	 * fields.
	 */
	private static final int ALERT_DIALOG_2 = 2;
	private static final int PROGRESS_DIALOG = 3;

	/**
	 * Request code for the write-settings screen started with startActivityForResult.
	 * onActivityResult matches it to resume a pending sound request.
	 */
	private static final int ACTIVITY_WRITE_SETTINGS = 50;

	/**
	 * These three values are passed as requestPermissions request codes and are also stored in
	 * pendingRingtoneType. onRequestPermissionsResult and setRingtoneWithPermission map each one
	 * back to a RingtoneManager sound type.
	 */
	private static final int WRITE_RINGTONE_PERMISSION = 1;
	private static final int WRITE_NOTIFICATION_SOUND_PERMISSION = 2;
	private static final int WRITE_ALARM_PERMISSION = 3;

	/**
	 * Context menu group IDs. Each item's ID holds the track position, so onContextItemSelected
	 * reads the track from getItemId and the action from getGroupId. onCreateTrackContextMenu adds
	 * only the ringtone, notification, alarm, share and track-info groups, while
	 * onContextItemSelected handles every group listed here.
	 */
	private static final int RINGTONE_GROUP_ID = 1;
	private static final int NOTIFICATION_GROUP_ID = 2;
	private static final int ALARM_GROUP_ID = 3;
	private static final int SHARE_GROUP_ID = 4;
	private static final int TRACK_INFO_GROUP_ID = 6;
	private static final int START_DOWNLOAD_GROUP_ID = 11;
	private static final int QUEUE_GROUP_ID = 12;
	private static final int CANCEL_DOWNLOAD_GROUP_ID = 13;
	private static final int PLAY_GROUP_ID = 14;
	private static final int PLAY_NEXT_GROUP_ID = 15;
	private static final int PAUSE_GROUP_ID = 16;
	private static final int STOP_GROUP_ID = 17;
	private static final int BEGIN_GROUP_ID = 18;
	private static final int DELETE_GROUP_ID = 19;

	//
	// Private Members
	//
	/**
	 * The theme ID
	 */
	int themeResId = -1;

	private static boolean defaultEnabled = true;
	/**
	 * Static, so one helper is shared by every instance of this activity. isParentReachable passes
	 * it this activity and the "material" tag.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	private int toolbarColor;
	/**
	 * Holds a sound request while a permission dialog or the settings screen is open, because the
	 * later callbacks receive no track index of their own. -1 means nothing is pending, and each
	 * outcome path resets both fields to -1.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Mirrors the text last passed to setTrackTitle, even when the title view is missing. It is
	 * saved in the Bundle and compared with the no_track string to decide whether to blank the
	 * title.
	 */
	private String statusText;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set and cleared by cacheConnection. audioCacheService stays null until that connection is
	 * made, and the context-menu actions fall back to service intents when it is null.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and cleared in onStop so a background cache pass does not outlive the visible
	 * activity.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated in onCreateDialog for ALERT_DIALOG_2. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The track-info fields are filled by showTrackInfo, saved in the Bundle and rendered by
	 * onPrepareDialog. A null or empty field hides that section of the dialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. When it is non-null in the saved state, onCreate
	 * treats a fetch as still in progress. showTrackInfo, the progress-dialog cancel and the
	 * asset-open failure all clear it.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile so that a write made on one thread is seen by reads on another. It is restored from
	 * the Bundle and compared by isNewErrorHtml.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a list that can be expanded. It gates the playlist
	 * save in onStop and the reload in onRestart, and it is kept across recreation in the Bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * True only after a fresh create with no saved state. refreshPlaylistView and
	 * onServiceConnected each play track 0 under the same rule and clear this flag, so whichever
	 * first has both a playlist and a service starts playback once.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * A single Toast is reused so that a new message replaces the text of the current one instead
	 * of queuing another toast.
	 */
	private Toast toast = null;
	/**
	 * Set in onCreateOptionsMenu only when the refresh action is kept. While it is null, refresh
	 * animation requests are remembered in startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh-animation request made before the menu item existed. onCreateOptionsMenu
	 * replays it, and it is kept in the Bundle so an expansion still in progress shows its
	 * indicator after recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh item. onCreate sets it when
	 * the playlist can be expanded.
	 */
	private boolean needRefreshAction;
	/**
	 * True from the moment showTrackInfo shows the info dialog until the user presses OK or
	 * cancels it. onCreate also uses it to pass a zero max age to the playlist load.
	 */
	boolean showingTrackInfo;

	/**
	 * A playlist object containing AudioItem objects
	 */
	private Playlist playlist;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheHandle cacheListener;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Starting value for both tints until applyThemeColors runs, at the end of onCreate and again
	 * from onToolbarSwatchReady.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * Returns the name of the analytics event
	 */
	private static String getEventName()
	{
		// "Audio".toLowerCase() is "audio", so the result is "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	//
	// Private booleans
	//

	private boolean serviceBound = false;
	/**
	 * Set just before bindService so that onStart does not issue a second bind while the first is
	 * still connecting. onStop unbinds when either flag is set and clears both.
	 */
	private boolean serviceBinding = false;

	/**
	 * Enables the ringtone menu on the context menu
	 */
	private boolean ringtoneMenuEnabled = true;

	/**
	 * Enables the notification menu on the context menu
	 */
	private boolean notificationMenuEnabled = true;

	/**
	 * Enables the alarm menu on the context menu
	 */
	private boolean alarmMenuEnabled = true;

	/**
	 * Enables the share menu on the context menu
	 */
	private boolean shareMenuEnabled = true;

	/**
	 * Enables the share action on the ActionBar
	 */
	private boolean showShareAction = true;

	//
	// Private booleans
	//

	private boolean blinkOn = false;

	//
	// Private Handler
	//

	private final Handler handler = new Handler();

	//
	// Private int
	//

	private int lastRotation = -1;

	//
	// Private ServiceConnections
	//

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		/**
		 * Called when the AudioService service is connected.
		 * 
		 * @param className The component name of the service.
		 * @param rawBinder The IBinder of the service's communication channel.
		 */
		@Override
		public final void onServiceConnected(ComponentName className, IBinder rawBinder)
		{
			// Get a reference to the service.
			ServiceBinder binder = (ServiceBinder) rawBinder;
			// The binder exposes the service through serviceReference. The cast assumes the bound
			// service hands out a ServiceBinder.
			audioService = (AudioService) binder.serviceReference.get();
			// serviceBound is set before updateSeekBar because the seek bar logic reads
			// audioService and the playlist comparison.
			serviceBound = true;
			updateSeekBar();

			// If player is paused, start blinking the time display.
			if (audioService.getState() == AudioService.PlayerState.Paused)
			{
				// Blinking starts right away for a paused service, because no STATE_CHANGED
				// broadcast will arrive to start it.
				blinkTimer.start();
			}

			// There are three cases. If the service has no playlist, it receives this one. If it
			// holds the same playlist, the activity adopts the service's object so both sides
			// share one instance. Otherwise the service keeps its own list and the controls stay
			// inactive for this activity.
			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{
					// Set the service's playlist to the current playlist.
					audioService.setPlaylist(playlist);
					// startIndex 0 and autoplay off, so handing over the list does not by itself
					// start playback.
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					// Set the current playlist to the service's playlist - don't replace the
					// current playlist with a duplicate copy.
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					// The adapter is switched to the service's object so the rows show that
					// object's current index and states.
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// This is the first connection after a fresh start. The first track starts once,
				// under the same rule as in refreshPlaylistView, and the flag is cleared, so a
				// later rebind does not replay it.
				if (autoPlayPending)
				{
					// Track 0 plays when the service is stopped, or when it is paused on a
					// different playlist. A service paused on this same list is left paused.
					if (audioService.isStopped() ||
						((audioService.isPaused()) && (!playlist.isSamePlaylist(servicePlaylist))))
					{
						playTrackAt(0);
					}

					autoPlayPending = false;
				}
			}

			// Both indicators are refreshed from the persisted modes after every connection.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		/**
		 * Called when the AudioService service is disconnected.
		 * 
		 * @param className The component name of the service.
		 */
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the bound flag is cleared here. The audioService reference is set to null in
			// onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		/**
		 * Called when the AudioCacheService service is connected.
		 * 
		 * @param className The component name of the service.
		 * @param rawBinder The IBinder of the service's communication channel.
		 */
		@Override
		public final void onServiceConnected(ComponentName className, IBinder rawBinder)
		{
			// Get a reference to the service.
			ServiceBinder binder = (ServiceBinder) rawBinder;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;
			// On each connection the cache service is asked to queue the cache file.
			audioCacheService.queueFile(CACHE_FILENAME);
		}

		/**
		 * Called when the AudioCacheService service is disconnected.
		 *
		 * @param className The component name of the service.
		 */
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// The listener is dropped together with the bound flag, because it belonged to the
			// service instance that just disconnected.
			cacheServiceBound = false;
			cacheListener = null;
		}
	};

	//
	// Private BlinkController objects
	//

	private BlinkController blinkTimer = new BlinkController(new Runnable()
	{
		/**
		 * Toggles whether the current time indicator is visible in order to make it blink.
		 */
		@Override
		public final void run()
		{
			// Each tick flips blinkOn, so the time text alternates between visible and invisible.
			// How often it ticks depends on BlinkController. If the view has not been looked up
			// yet, the tick does nothing.
			if (currentTimeView != null)
			{
				if (blinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}
	});

	//
	// Private Runnables
	//

	/**
	 * This class updates the seek bar as the Media player plays the tracks
	 */
	private Runnable progressUpdater = new Runnable()
	{
		/**
		 * Update the progress
		 */
		@Override
		public final void run()
		{
			// Reschedules itself every 1000 ms only while the service reports it is playing, so
			// the chain ends on its own after a pause or stop. It needs both the service and the
			// seek bar, and onStop sets the seek bar to null.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getPosition();

					// -1 means the service has no position, so the time text shows "0:00".
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}

					//
					// Continue updating the progress indicator every second
					//

					if (audioService.isPlaying())
					{
						// postDelayed on the seek bar queues the next run on the UI thread that
						// owns the view.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Returns a description of an AudioItem that can be displayed to the user
	 *
	 * @param audioItem The audio item
	 * @return The description
	 */
	private String describeTrack(@Nullable AudioItem audioItem)
	{
		// Builds "Title (Artist, Album, Year)" from only the parts that are present, then appends
		// the URL for remote items. When the title is empty it falls back to the URL alone, and it
		// returns "" when nothing is known. For example, title "Song", empty artist, album "Best"
		// and year "1999" give "Song (Best, 1999)", which is then wrapped in the listening_to
		// string.
		String trackTitle = "";

		if (audioItem != null)
		{
			if ((audioItem.title != null) && (audioItem.title.length() > 0))
			{
				trackTitle = audioItem.title;
				String trackArtist = audioItem.artist;
				String trackAlbum = audioItem.album;
				String trackYear = audioItem.year;

				boolean haveTrackArtist =
					((trackArtist != null) && (trackArtist.length() > 0));

				boolean haveTrackAlbum =
					((trackAlbum != null) && (trackAlbum.length() > 0));

				boolean haveTrackYear =
					((trackYear != null) && (trackYear.length() > 0));

				if (haveTrackArtist || haveTrackAlbum || haveTrackYear)
				{
					trackTitle += " (";

					if (haveTrackArtist)
					{
						trackTitle += trackArtist;

						if (haveTrackAlbum)
						{
							trackTitle += ", " + trackAlbum;
						}

						if (haveTrackYear)
						{
							trackTitle += ", " + trackYear;
						}
					}
					else if (haveTrackAlbum)
					{
						trackTitle += trackAlbum;

						if (haveTrackYear)
						{
							trackTitle += ", " + trackYear;
						}
					}
					else if (haveTrackYear)
					{
						trackTitle += trackYear;
					}

					trackTitle += ")";
				}

				if (audioItem.isRemote())
				{
					if (trackTitle.length() > 0)
					{
						trackTitle += " ";
					}

					trackTitle += audioItem.url;
				}
			}
			else if ((audioItem.url != null) && (audioItem.url.length() > 0))
			{
				// With no title there are no artist, album or year details, only the URL.
				trackTitle = audioItem.url;
			}
		}

		// An empty result stays "" so callers can test its length and substitute the app name.
		return trackTitle.length() == 0 ? "" : getString(R.string.listening_to, trackTitle);
	}

	/**
	 * Sets a track as a sound once the storage permission is granted
	 * 
	 * @param ringtoneType the permission request code for the sound type
	 * @param trackIndex the index of the track
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void setRingtoneWithPermission(int ringtoneType, int trackIndex)
	{
		// The pending fields are stored before any check because the dialog, permission and
		// settings callbacks read them and do not get the arguments.
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		// If storage permission is missing, the code either shows a rationale dialog or requests
		// the permission directly. The result then arrives in onRequestPermissionsResult with
		// ringtoneType as the request code.
		if (ContextCompat.checkSelfPermission(
			this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// The OK button requests the permission with the pending type as the request code.
				// Cancel, any other button, or dismissing the dialog clears the pending request.
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio270303.this,
									new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRingtoneType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				// The request code identifies the sound type, so onRequestPermissionsResult can
				// choose the matching RingtoneManager type.
				ActivityCompat.requestPermissions(this,
					new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
					ringtoneType);
			}
		}
		else
		{
			// Permission is already granted, so the request code is mapped to a sound type and the
			// work happens at once. An unknown code does nothing.
			switch (ringtoneType)
			{
				case WRITE_RINGTONE_PERMISSION:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case WRITE_NOTIFICATION_SOUND_PERMISSION:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case WRITE_ALARM_PERMISSION:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			// Cleared because the request was completed synchronously.
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Loads the playlist (starts the service)
	 */
	private void startPlaylistLoad(long maxAgeMillisecs)
	{
		// Sends a LOAD action to the playlist manager service with the stored file name and a
		// maximum age. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
		// broadcast, which PlaylistManagerReceiver handles.
		Intent manageIntent = new Intent("com.syrefen.burung.merpati.dara.Audio270303.PlaylistManager.action.LOAD",
			null, this, Audio270303_PlaylistManager.class);
		manageIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		manageIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillisecs);
		startService(manageIntent);
	}

	/**
	 * Fills in the track info fields and shows the track info dialog
	 *
	 * @param trackItem The track
	 * @param metaData The stream metadata, if any
	 */
	void showTrackInfo(@Nullable final AudioItem trackItem,
		@Nullable final TrackMetadata metaData)
	{
		// Clears the fetch state first, so that if the activity is recreated after this point
		// onCreate no longer sees a fetch in progress.
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null)
		{
			// All dialog work is posted to the handler, which was created with the activity, so it
			// runs on the main thread whatever thread called this method.
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// The progress dialog is removed before the info dialog is shown, so the two
					// never appear together.
					removeDialog(PROGRESS_DIALOG);

					// Compared by reference with TrackMetadata.empty(). A null or empty metadata
					// object takes the plain-title branch.
					if ((metaData != null) && (metaData != TrackMetadata.empty()))
					{
						String eol = System.getProperty("line.separator");

						// The song title goes below the item title after two line separators. For
						// example, "Radio One" and "Tune" give "Radio One", a blank line, then
						// "Tune".
						if (metaData.getSongTitle().length() > 0)
						{
							trackInfoTitle = trackItem.title + eol + eol +
								metaData.getSongTitle();
						}
						else
						{
							trackInfoTitle = trackItem.title;
						}

						// A non-zero status selects the online string. Lines for current and
						// unique listeners, peak, maximum and bitrate follow, each on its own
						// line.
						trackInfoShoutcast =
							((metaData.status != 0) ?
							getString(R.string.metadata_status_online) :
							getString(R.string.metadata_status_offline)) +
							eol + getString(
							R.string.metadata_current_listeners,
							metaData.currentListeners, metaData.uniqueListeners) + eol +
							getString(R.string.metadata_peak_listeners,
							metaData.peakListeners) + eol +
							getString(R.string.metadata_max_listeners,
							metaData.maxListeners) + eol +
							getString(R.string.metadata_bitrate,
							metaData.bitrate);
					}
					else
					{
						// trackItem is dereferenced on both branches, so callers must pass a
						// non-null item.
						trackInfoTitle = trackItem.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are cleared so onPrepareDialog hides those sections
					// for this fetch.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;
					// The scroll offset is reset for a new dialog. onSaveInstanceState overwrites
					// it from the live view while the dialog is showing.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(ALERT_DIALOG_2);
					isNewErrorHtml(trackItem.url);
				}
			});
		}
	}

	/**
	 * Sets the shuffle mode
	 *
	 * @param shuffleMode The new shuffle mode
	 * @param message The message to display in a toast
	 */
	private void setShuffleMode(@NonNull Playlist.ShuffleMode shuffleMode, @Nullable String message)
	{
		// Applies the mode to the activity's list, then to the service's list, then updates the
		// icon, persists the choice and shows the optional message. Shuffle reorders the list, and
		// sequential only changes the flag.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = ((audioService != null) ? audioService.getPlaylist() : null);

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;

			// The service list is reshuffled only when its order differs from the activity list.
			// When both are the same object, which onServiceConnected can arrange, this stops the
			// list from being shuffled a second time.
			if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && (((playlist != null) ?
				!servicePlaylist.hasSameOrder(playlist) : true)))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);
		SharedPreferences sharedPrefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

		if (sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();

			if (editor != null)
			{
				editor.putString(SHUFFLE_MODE_KEY, shuffleMode.name());
				// commit writes synchronously, so getShuffleMode reads the new value immediately
				// afterwards.
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * Updates the shuffle icon
	 * 
	 * @param shuffleMode The new shuffle mode
	 */
	private void updateShuffleIndicator(@NonNull Playlist.ShuffleMode shuffleMode)
	{
		// SEQUENTIAL and unknown modes reset the shuffle drawable with the inactive tint. SHUFFLE
		// keeps the current drawable and only switches to the active tint.
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					imageButton.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageButton.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Updates the repeat icon
	 * 
	 * @param repeatMode The new repeat mode
	 */
	private void updateRepeatIndicator(@NonNull Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			// OFF shows the repeat icon inactive, ONE_TRACK shows the repeat-one icon active, and
			// ALL_TRACKS shows the repeat icon active.
			switch (repeatMode)
			{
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
	 * Sets the repeat mode
	 *
	 * @param repeatMode The new repeat mode
	 * @param message The message to display in a toast
	 */
	private void setRepeatMode(@NonNull Playlist.RepeatMode repeatMode, @Nullable String message)
	{
		// The service receives the mode through its setter, and the activity's playlist field is
		// assigned directly. Both are updated so either list plays with the new mode.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);
		SharedPreferences sharedPrefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

		if (sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();

			if (editor != null)
			{
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * Uses the default back handling
	 */
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Shows a permission required dialog with OK and Cancel buttons
	 *
	 * @param message the message to display
	 * @param okListener handlers the OK button
	 * @param cancelListener the cancel listener
	 */
	private void showPermissionDialog(@NonNull String message,
		@NonNull DialogInterface.OnClickListener okListener,
		@NonNull DialogInterface.OnCancelListener cancelListener)
	{
		// The same OK listener receives both the positive and the negative button, and callers
		// tell them apart by the `which` argument.
		android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this).
			setMessage(message).setPositiveButton(android.R.string.ok, okListener).
			setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create();
		dialog.show();
	}

	/**
	 * Update the play and pause buttons
	 * 
	 * @param isPlaying True of the player is playing
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause is shown and play hidden only when the service is playing and the list it is
		// playing is this activity's playlist. Otherwise play is shown.
		boolean doesPlayCurrentPlaylist = (isPlaying && isPlayingCurrentPlaylist());

		// Looked up lazily and cached, because the controls come from a ViewStub inflated in
		// onCreate.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (doesPlayCurrentPlaylist)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (doesPlayCurrentPlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Is this a new bad HTML string?
	 *
	 * @param html The HTML string
	 * @return true if the HTML string is considered to be a new bad HTML string
	 */
	private boolean isNewErrorHtml(@Nullable String html)
	{
		boolean isNewBadHtml = (html != null) && (!html.equals(lastBadHtml));
		return isNewBadHtml;
	}

	/**
	 * Request the WRITE_SETTING permission
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex)
	{
		// Stores the request, then asks for consent. OK opens the system write-settings screen for
		// this package with ACTIVITY_WRITE_SETTINGS, and onActivityResult resumes from there. Any
		// other choice clears the request.
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent manageIntent =
							new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI limits the settings screen to this app's own
						// write-settings toggle.
						manageIntent.setData(Uri.parse("package:com.syrefen.burung.merpati.dara"));
						startActivityForResult(manageIntent, ACTIVITY_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Display a message in a Toast
	 *
	 * @param message The message to display
	 */
	private void showToast(@NonNull String message)
	{
		// Empty messages are skipped. The lazily created toast is reused and only its text
		// changes.
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Sets the total time text
	 * 
	 * @param textTime The time in HH:MM:SS format
	 */
	private void setTotalTimeText(@Nullable String textTime)
	{
		// Set the total time
		if (totalTimeView == null)
		{
			// Looked up lazily and cached until the activity is destroyed.
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(textTime);
		}
	}

	/**
	 * Applies the theme colors
	 *
	 * @param color The theme color
	 */
	private void applyThemeColors(final int color)
	{
		// -1 asks for the toolbar theme's text color. If the toolbar_theme attribute resolves to
		// 0, activeColor keeps its current value.
		if (color == -1)
		{
			// Set the icon color
			int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0)
			{
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
			}
		}
		else
		{
			activeColor = color;
		}

		// The inactive color is derived from the active color through the toolbar theme. Without a
		// toolbar theme it equals the active color.
		inactiveColor = activeColor;
		int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), activeColor);
		}

		// Play, pause, title, time, previous and next take the active tint. Shuffle and repeat
		// start with the inactive tint, and their indicator updates switch them to active.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Sets a ringtone
	 * 
	 * @param trackIndex the index of the AudioItem to set as the ringtone
	 * @param soundType the ringtone, notification or alarm
	 */
	private void setAsSound(int trackIndex, int soundType)
	{
		// Checks run in this order: external storage is mounted, a playlist exists, the index is
		// valid, the track is not live, and a ringtone needs a phone. Only then does it start
		// SetRingtoneService with the item, the folder and the sound type. Each failed check shows
		// its own long toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem trackItem =
					(playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;

				if (trackItem != null)
				{
					if (trackItem.type.isLive())
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
							Toast.LENGTH_LONG).show();
					}
					else if (!isCellularAvailable() && (soundType == RingtoneManager.TYPE_RINGTONE))
					{
						// Ringtones are refused when isCellularAvailable is false, which matches
						// the menu leaving the ringtone item out on such devices.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent setRingtoneServiceIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneServiceIntent.putExtra(
							"com.syrefen.burung.merpati.dara.SetRingtoneService.AUDIO_ITEM", trackItem);
						setRingtoneServiceIntent.putExtra(
							"com.syrefen.burung.merpati.dara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneServiceIntent.putExtra(
							"com.syrefen.burung.merpati.dara.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(setRingtoneServiceIntent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// getSoundTypeName throws for an unknown type, so soundType must be one of the three
			// RingtoneManager types.
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sets the current time text
	 * 
	 * @param textTime The time in HH:MM:SS format
	 */
	private void setCurrentTimeText(@Nullable String textTime)
	{
		// Set the current time
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(textTime);
		}
	}

	/**
	 * Start playing the AudioItem at the selected position
	 * 
	 * @param position the position of the AudioItem in the playlist
	 */
	private void playTrackAt(int position)
	{
		// The activity list's current index is set first, and the item is taken from the adapter
		// at the same position. If the adapter, the item or the service is missing, only that
		// index changes and nothing plays.
		AudioItem audioItem = null;

		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		audioItem = ((adapter != null) ? (AudioItem) adapter.getItem(position) : null);

		if ((audioItem != null) && (audioService != null))
		{
			// The service is handed this activity's list on every play, so tapping a row switches
			// the service from whatever list it had.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			// Send an intent to the service so that it starts playing audio in the background.
			Intent serviceIntent = new Intent(audioService.getPlayAction(),
				null, this, audioService.getClass());
			serviceIntent.putExtra("com.syrefen.burung.merpati.dara.extra.TRACK_INDEX", position);
			startService(serviceIntent);
			// Clearing the cached view makes the next updateSeekBar fetch and set the now-playing
			// title again, because it sets the title only while this field is null.
			trackTitleView = null;

			// If not already bound to the service, bind to the service so we can tell it what
			// to do.
			if (!serviceBound)
			{
				// The bind uses the same play intent. onServiceConnected then refreshes the seek
				// bar.
				serviceBinding = true;
				bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
			}
			else
			{
				// Play
				updateSeekBar();
			}
		}
	}

	/**
	 * Returns the name of a sound type
	 * 
	 * @param ringtoneType the ringtone type, which may be RingtoneManager.TYPE_RINGTONE,
	 *            RingtoneManager.TYPE_NOTIFICATION or RingtoneManager.TYPE_ALARM
	 */
	@NonNull
	private String getSoundTypeName(int ringtoneType)
	{
		// Maps the three RingtoneManager types to their strings. Any other value leaves null,
		// which is turned into an IllegalArgumentException.
		String name =
			(ringtoneType == RingtoneManager.TYPE_RINGTONE) ? getString(R.string.ringtone) :
			((ringtoneType == RingtoneManager.TYPE_NOTIFICATION) ?
			getString(R.string.notification_sound) :
			((ringtoneType == RingtoneManager.TYPE_ALARM) ?
			getString(R.string.alarm_sound) : null));

		if (name == null)
		{
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return name;
	}

	/**
	 * Sets the track title caption
	 * 
	 * @param title The title to set
	 */
	private void setTrackTitle(@Nullable String title)
	{
		// statusText is updated even when the view is missing, so the saved state and the no_track
		// comparisons still see the latest text.
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Expands the playlist
	 */
	void expandPlaylist()
	{
		// Puts an expander-built playlist, with the current modes and without fromResources, into
		// the manager through its static setter. It then sends EXPAND with the four resource array
		// IDs and the file name, and asks for a save afterwards. The result arrives as
		// PLAYLIST_EXPANDED.
		Intent expandIntent = new Intent("com.syrefen.burung.merpati.dara.Audio270303.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio270303_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.playlistId = PLAYLIST_ID;
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.className = getClass().getName();
		Audio270303_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
		expandIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio270303_track_files);
		expandIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio270303_track_titles);
		expandIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio270303_track_descriptions);
		expandIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio270303_track_types);
		expandIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// The refresh indicator runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops
		// it.
		startRefreshAnimation();
	}

	/**
	 * Call this method to refresh the playlist view
	 */
	void refreshPlaylistView()
	{
		// The first call creates the adapter around the current playlist, and later calls swap the
		// playlist into the existing adapter. The saved scroll position is then restored, and the
		// pending auto-play rule runs.
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio270303);
				recyclerView.setAdapter(adapter);
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			// getPreferences is the activity's own file, which is different from the
			// PREFERENCES_NAME file that holds the modes.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				int listIndex = preferences.getInt(LIST_INDEX_KEY, 0);

				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// Needs both a playlist and a service. If the service is not bound yet,
			// onServiceConnected applies the same rule later.
			if (autoPlayPending && (playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean haveSamePlaylist = playlist.isSamePlaylist(servicePlaylist);

				if (audioService.isStopped() ||
					((audioService.isPaused()) && (!haveSamePlaylist)))
				{
					playTrackAt(0);
				}

				autoPlayPending = false;
			}
		}
	}

	/**
	 * Returns the repeat mode
	 *
	 * @return The repeat mode
	 */
	@NonNull
	private Playlist.RepeatMode getRepeatMode()
	{
		// Enum valueOf throws on unknown text and never returns null, so the playlist and service
		// fallbacks are reached only when getSharedPreferences returns null. A missing key yields
		// OFF.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences sharedPrefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

		if (sharedPrefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(sharedPrefs.getString(
				REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null)
		{
			repeatMode = ((playlist != null) ? playlist.repeatMode :
				((audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF));
		}

		return repeatMode;
	}

	/**
	 * Returns the shuffle mode
	 *
	 * @return The shuffle mode
	 */
	@NonNull
	private Playlist.ShuffleMode getShuffleMode()
	{
		// Same lookup as the repeat mode. A missing key yields SEQUENTIAL, and the stored text
		// must be an exact ShuffleMode name.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences sharedPrefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

		if (sharedPrefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(sharedPrefs.getString(
				SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null)
		{
			shuffleMode = ((playlist != null) ? playlist.shuffleMode :
				((audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL));
		}

		return shuffleMode;
	}

	/**
	 * Saves the playback state
	 */
	private void savePlaybackState()
	{
		// Saves the first fully visible row, using 0 when none is fully visible, together with the
		// playlist's player state and current index. Nothing is saved before the layout manager
		// exists.
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);

			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null)
				{
					editor.putInt(LIST_INDEX_KEY, listIndex);

					if (playlist != null)
					{
						editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
						editor.putInt(PENDING_SONG_KEY, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Are we playing the current playlist?
	 *
	 * @return true if we are playing the current playlist; otherwise false
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		// False when either the service or the playlist is missing. Otherwise it compares the two
		// lists with isSamePlaylist.
		boolean playingCurrentPlaylist = false;

		if ((audioService != null) && (playlist != null))
		{
			playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
		}

		return playingCurrentPlaylist;
	}

	@TargetApi(Build.VERSION_CODES.M)
	private boolean canWriteSettings()
	{
		// Before API 23 there is no runtime grant for system settings, so writing counts as
		// allowed.
		boolean result =
			(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) ?
			Settings.System.canWrite(this) : true;
		return result;
	}

	private boolean isCellularAvailable()
	{
		// A missing TelephonyManager counts as available. Otherwise any phone type except
		// PHONE_TYPE_NONE does, so a device reporting PHONE_TYPE_NONE gets false.
		boolean isAvailable = false;
		TelephonyManager telephonyManager =
			(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		isAvailable = ((telephonyManager == null) ||
			(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
		return isAvailable;
	}

	/**
	 * Starts the refresh animation
	 */
	private void startRefreshAnimation()
	{
		// With the menu item present, its action view is expanded at once. Otherwise the request
		// is remembered for onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Stop the refresh animation
	 */
	void stopRefreshAnimation()
	{
		// The flag is cleared even without a menu item, so a request that was never shown is not
		// replayed later.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Updates the seek bar
	 */
	private void updateSeekBar()
	{
		// The view is looked up on every call because onStop sets it to null. The bar is enabled
		// only while the service plays this list. It then gets the track duration as its maximum,
		// the position, both time texts and a one-second update, and a listener is installed.
		// Otherwise it is disabled.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if ((audioService != null) && (isPlayingCurrentPlaylist()))
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					// Get the track duration
					seekBar.setMax(audioService.getDuration());

					// Update the track title caption
					if (trackTitleView == null)
					{
						// The title is fetched only while no title view is cached. playTrackAt and
						// onStop clear that cache to force a refresh.
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Update the progress indicator
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					// Set the total time
					int duration = audioService.getDuration();
					// A duration of -1 shows "0:00" as the total time.
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					// Update the progress again after 1 second
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int value, boolean fromTouch)
					{
						// Only user drags seek the service, so setProgress calls made by the
						// updater and the broadcasts do not loop back into seekTo.
						if (fromTouch && (audioService != null))
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(value);
							}

							setCurrentTimeText(TimeFormatter.format(value));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Saves the current playlist
	 */
	private void savePlaylist()
	{
		// The playlist object reaches the manager through its static setter, not through the
		// intent. The manager answers with PLAYLIST_SAVED.
		Intent manageIntent = new Intent("com.syrefen.burung.merpati.dara.Audio270303.PlaylistManager.action.SAVE",
			null, this, Audio270303_PlaylistManager.class);
		manageIntent.putExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio270303_PlaylistManager.setLoadedPlaylist(playlist);
		startService(manageIntent);
	}

	/**
	 * Hands a new playlist to the AudioService, keeping the service's current track if it
	 * is on the new playlist
	 *
	 * @param newPlaylist The new playlist
	 */
	private void syncServicePlaylist(@Nullable Playlist newPlaylist)
	{
		// If the service holds a different object for the same playlist, the service's current
		// track is found in newPlaylist and made current there. The service's state is copied
		// over, and then newPlaylist is handed to the service. When the service's list is a
		// different playlist, the method returns without changing the service.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.prepare();

				// If this playlist object isn't the same one
				// used by AudioService, then need to sync
				// current track.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// The service's index is reused unchanged when it still points at the item the
					// service is playing. For example, index 3 holding the playing item gives
					// index 3 in newPlaylist. Otherwise the item is searched for, first by item
					// and then by URL.
					int index = servicePlaylist.getCurrentIndex();

					// If same item is no longer the current item,
					// then search for a matching code or URL.
					if ((index == -1) || (!AudioItem.areSame(
						servicePlaylist.getItem(index),
						audioService.getCurrentItem())))
					{
						AudioItem currentTrack =
							audioService.getCurrentItem();

						if (currentTrack != null)
						{
							index = newPlaylist.indexOf(currentTrack);

							// Make one more attempt using the URL in
							// case the code was not found.
							if (index == -1)
							{
								index = newPlaylist.indexOfUrl(
									currentTrack.url);
							}
						}
						else
						{
							index = -1;
						}
					}

					// Make the matching track (if any) the current track.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				newPlaylist.playerState =
					audioService.getState();
			}

			// Set the service's playlist to the current playlist.
			audioService.setPlaylist(newPlaylist);
			// startIndex is reset whenever a list is handed to the service, as every other
			// hand-over in this class does.
			audioService.startIndex = 0;
		}
	}

	/**
	 * Start a playing the AudioItem at the selected position
	 *
	 * @param position the position of the AudioItem in the playlist
	 */
	@Override
	public final void onTrackClick(int position)
	{
		// Negative positions are ignored.
		if (position >= 0)
		{
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Creates a context menu for a track
	 *
	 * @param menu The menu
	 */
	@Override
	public final void onCreateTrackContextMenu(@NonNull ContextMenu menu, int position)
	{
		// Create the context menu items
		if ((playlist != null) && (playlist.isValidIndex(position)))
		{
			// The header uses the track title, and the track-info item is added only for a
			// non-null item. The sound and share items are added even when the item is null.
			AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(TRACK_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtones are only offered on devices with a phone
			if (ringtoneMenuEnabled && isCellularAvailable())
			{
				// Ringtone is offered only when the menu flag is on and the device reports a
				// phone.
				menu.add(RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled)
			{
				menu.add(NOTIFICATION_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled)
			{
				menu.add(ALARM_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled)
			{
				menu.add(SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio270303_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// The base class asks this through the shared static helper.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Continues a pending sound request after the WRITE_SETTINGS screen returns
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Back from the write-settings screen: if writing is now allowed and a request is pending,
		// the flow continues with the storage-permission step. Otherwise the request is dropped.
		// super is called in every case.
		if (requestCode == ACTIVITY_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1))
				{
					setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Handles the result from a requestPermissions call
	 *
	 * @param requestCode the request code
	 * @param permissions the permissions that were granted
	 * @param grantResults the user's decisions on the permissions
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
		@NonNull int[] grantResults)
	{
		// The request code identifies the sound type, and the stored index identifies the track. A
		// grant in the first result starts setAsSound. Every path, including codes passed to
		// super, ends by clearing the pending request.
		switch (requestCode)
		{
			case WRITE_RINGTONE_PERMISSION:
				if (grantResults.length > 0)
				{
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					}
				}
				break;

			case WRITE_NOTIFICATION_SOUND_PERMISSION:
				if (grantResults.length > 0)
				{
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				break;

			case WRITE_ALARM_PERMISSION:
				if (grantResults.length > 0)
				{
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					}
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Called when the activity is first created.
	 *
	 * @param savedInstanceState Saved instance state
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The toolbar title must be set after super.onCreate, which installs the content view
		// through setContentView().
		setToolbarTitle(R.string.Audio270303_activity_title);

		// Inflate the view stub and bind button handlers to the player control buttons
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

		if (viewStub != null)
		{
			View inflated = null;
			// The stub inflates the music controls layout. With NO_ID as the inflated ID, the
			// inflated root keeps the ID declared in that layout.
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);

			inflated = viewStub.inflate();

			if (inflated == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		// The play, pause, previous, next, shuffle and repeat buttons all route to onClick, which
		// dispatches on the view ID.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.prev);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// Get the recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// recyclerView is dereferenced without a check, so the content layout must contain
		// R.id.recycler.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// An already assigned theme ID is kept, and -1 means it is looked up.
		themeResId = ((themeResId != -1) ? themeResId : AppNameUtils.getThemeColor(this));

		// Restore instance state
		boolean haveGettingTrackInfo = false;

		// haveGettingTrackInfo is true when the info dialog was showing or a fetch was still in
		// progress. It later selects a zero max age for the playlist load.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
			trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			haveGettingTrackInfo = showingTrackInfo;

			if (trackInfoItem != null)
			{
				haveGettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESC_KEY);
			trackInfoScrollY =
				savedInstanceState.getInt(TRACK_INFO_SCROLL_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);

			if (statusText != null)
			{
				// The saved title is shown at once, before the service reports anything.
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		}

		// Only a fresh start with no saved state asks for auto-play.
		autoPlayPending = (savedInstanceState == null);
		boolean havePlaylistToExpand = false;

		// When the manager is idle, an expandable list is loaded, normally with 86400000L as the
		// maximum age and with 0L when a track-info dialog or fetch is being restored. A list that
		// cannot be expanded is built directly from the resource arrays and shown at once.
		if (!Audio270303_PlaylistManager.isLoading(this))
		{
			// Check here to see if we need to expand the playlist
			havePlaylistToExpand =
				Playlist.isExpandable(this,
				R.array.Audio270303_track_types, R.array.Audio270303_track_files);

			playlistExpandable = havePlaylistToExpand;

			if (havePlaylistToExpand)
			{
				needRefreshAction = true;
				boolean maxAgeNeeded = ((!showingTrackInfo) && (!haveGettingTrackInfo));

				startPlaylistLoad((maxAgeNeeded) ? 86400000L : 0L);
			}
			else
			{
				// Create the playlist explicitly
				Playlist.PlaylistExpander playlistExpander =
					new Playlist.PlaylistExpander(this);
				playlistExpander.playlistId = PLAYLIST_ID;
				playlistExpander = playlistExpander.fromResources(this,
					R.array.Audio270303_track_files, R.array.Audio270303_track_titles,
					R.array.Audio270303_track_descriptions, R.array.Audio270303_track_types);
				playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;

				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.className = getClass().getName();
				playlist = playlistExpander.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// While the manager is busy, the flags are recomputed only on a fresh start, because
			// restored state already holds them. The indicator starts if the manager is expanding.
			if (savedInstanceState == null)
			{
				havePlaylistToExpand =
					Playlist.isExpandable(this,
					R.array.Audio270303_track_types, R.array.Audio270303_track_files);

				playlistExpandable = havePlaylistToExpand;
				needRefreshAction = havePlaylistToExpand;
			}

			if (Audio270303_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// The hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout =
			(LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.setup(this, adLayout);

		// Get the rotation state
		Display display = ((WindowManager) getSystemService(
			WINDOW_SERVICE)).getDefaultDisplay();
		// -1 records that no display was available.
		lastRotation = ((display != null) ? display.getRotation() : -1);
		// -1 makes applyThemeColors derive the tint from the toolbar theme. onToolbarSwatchReady
		// applies the theme color later.
		applyThemeColors(-1);
	}

	/**
	 * Prepare a new dialog
	 * 
	 * @param id The dialog type
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		android.support.v7.app.AlertDialog.Builder builder = null;
		Dialog dialog = null;

		switch (id)
		{
			case ALERT_DIALOG_2:
				// The view is stored so onPrepareDialog can fill it each time the dialog is shown.
				// Both OK and cancel clear showingTrackInfo, so the dialog is not restored after
				// the user closes it.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.audio_context_menu_track_info);
				builder.setView(trackInfoView);

				// Add event handlers
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				});

				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});

				// Create the alert dialog
				dialog = builder.create();
				break;

			case PROGRESS_DIALOG:
				// Indeterminate progress while a fetch runs. Cancelling it cancels the task with
				// interruption, clears the fetch state and removes the dialog, so a later show
				// builds it again and starts a new fetch.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(PROGRESS_DIALOG);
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
	 * Create the options menu
	 * 
	 * @param menu The menu to populate
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The share item is shown as an always-visible action with its icon, or removed. The
		// refresh item is kept only when a refresh action is needed, and an animation requested
		// earlier starts as soon as the item exists.
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Called if the Activity is being destroyed
	 */
	@Override
	protected void onDestroy()
	{
		// A running fetch is cancelled and the item and service references are dropped. The unbind
		// itself happens in onStop.
		super.onDestroy();

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;
	}

	/**
	 * Responds to menu selections
	 * 
	 * @param item the menu item that was selected
	 */
	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item)
	{
		// Only some branches set handled. The shuffle cases leave it false, so
		// super.onOptionsItemSelected also runs for them.
		boolean handled = false;
		int itemId = item.getItemId();

		switch (itemId)
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// The scroll position is saved before expanding, so refreshPlaylistView can scroll
				// back once the expanded list arrives.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;

				break;

			// The repeat choices apply only when a playlist exists. Otherwise the item falls
			// through to super.
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}

				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}

				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}

				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(serviceIntent);
				}

				handled = true;
				break;

			case R.id.share:
				String description = "";

				// The description is built in this order: the service's now-playing text, then the
				// playlist's current item through describeTrack, then the app name.
				if ((audioService != null) && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();

					// The no_track placeholder is not treated as a real title.
					if ((trackTitle != null) && (trackTitle.length() > 0) &&
						(!trackTitle.equals(getString(R.string.no_track))))
					{
						description = getString(R.string.listening_to, trackTitle);
					}

					AudioItem audioItem = audioService.getCurrentItem();

					// A remote item's URL is appended after a space, or stands alone when there is
					// no title.
					if ((audioItem != null) && (audioItem.isRemote()))
					{
						if (description.length() > 0)
						{
							description += " ";
						}

						description += audioItem.url;
					}
				}
				else if ((playlist != null) &&
					(playlist.getCurrentIndex() != -1))
				{
					description = describeTrack(playlist.getCurrentItem());
				}

				if (description.length() == 0)
				{
					// A final fallback so the shared text is never empty.
					description = getString(R.string.listening_to, AppNameUtils.getAppName(this, themeResId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(shareIntent);

				handled = true;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			default:
				break;
		}

		return (handled || super.onOptionsItemSelected(item));
	}

	/**
	 * Called when this Activity must release resources
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		// The scroll position and player state are saved every time the activity leaves the
		// foreground.
		savePlaybackState();
		retainingConfig = false;
	}

	/**
	 * Prepare a dialog before you show it
	 * 
	 * @param id The dialog type
	 * @param dialog The dialog to prepare
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// For ALERT_DIALOG_2, each section (title, artist, album, year, status and description) is
		// filled from its field, and its heading, line and text are hidden when the field is
		// empty. For PROGRESS_DIALOG, the fetch that fills those fields is started.
		super.onPrepareDialog(id, dialog);

		if (id == ALERT_DIALOG_2)
		{
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (textView != null)
				{
					// An empty title shows the track_has_no_title string instead of a blank line.
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
					{
						textView.setText(trackInfoTitle);
					}
					else
					{
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				// Artist, album, year, status and description use the same pattern: all three
				// views are shown with the text, or all three are hidden.
				View headingView =
					(View) trackInfoView.findViewById(R.id.artist_heading);
				View lineView =
					(View) trackInfoView.findViewById(R.id.artist_line);
				textView =
					(TextView) trackInfoView.findViewById(R.id.artist_text);

				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				headingView =
					(View) trackInfoView.findViewById(R.id.album_heading);
				lineView =
					(View) trackInfoView.findViewById(R.id.album_line);
				textView =
					(TextView) trackInfoView.findViewById(R.id.album_text);

				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				headingView =
					(View) trackInfoView.findViewById(R.id.year_heading);
				lineView =
					(View) trackInfoView.findViewById(R.id.year_line);
				textView =
					(TextView) trackInfoView.findViewById(R.id.year_text);

				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				headingView =
					(View) trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView =
					(View) trackInfoView.findViewById(R.id.shoutcast_line);
				textView =
					(TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				headingView =
					(View) trackInfoView.findViewById(R.id.description_heading);
				lineView =
					(View) trackInfoView.findViewById(R.id.description_line);
				textView =
					(TextView) trackInfoView.findViewById(R.id.description_text);

				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Need to wait for all of the views to become visible and
						// get laid out. When they do, then scroll the scroll view.
						final ScrollView scrollView =
							(ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
						{
							// The scroll position comes from trackInfoScrollY, which is restored
							// from the Bundle or reset to 0 by showTrackInfo.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == PROGRESS_DIALOG)
		{
			// Start fetching the track info
			final AudioItem trackItem = trackInfoItem;

			// There are three fetch paths. Live items fetch stream metadata unless the URL matches
			// the last failed one. Asset items read tags from an asset file descriptor. Other
			// items read metadata from the URL. Each task is stored in trackInfoTask so the cancel
			// listener can cancel it. A null item shows the no-info runnable.
			if (trackItem != null)
			{
				if (trackItem.type.isLive())
				{
					// Only fetch the stream metadata if this URL hasn't failed before
					if (isNewErrorHtml(trackItem.url))
					{
						// The item and task are recorded before execute, so a cancel or recreation
						// during the fetch sees them.
						trackInfoItem = trackItem;

						MetadataFetchTask metadataFetchTask =
							new MetadataFetchTask(new Audio270303_StatusPageListener(this, trackItem));
						trackInfoTask = metadataFetchTask;
						metadataFetchTask.execute(trackItem.url);
					}
					else
					{
						// Show the track info without stream metadata
						showTrackInfo(trackItem, TrackMetadata.empty());
					}
				}
				else
				{
					trackInfoItem = trackItem;
					if (trackItem.isAsset())
					{
						AssetInfoTask assetInfoTask =
							new AssetInfoTask(new Audio270303_TrackInfoCallback(this, trackItem));
						trackInfoTask = assetInfoTask;

						try
						{
							String trackUri = trackItem.url;
							String audioFolder = playlist != null ? playlist.folder : null;

							if ((audioFolder != null) && (!"".equals(audioFolder)))
							{
								// The playlist folder is prefixed. For example, folder "audio" and
								// URL "a.mp3" give "audio/a.mp3", and an empty or null folder
								// leaves the URL unchanged.
								trackUri = audioFolder + "/" + trackUri;
							}

							// openFd throws IOException when the asset is missing or cannot be
							// opened as a file descriptor. The catch shows the track info
							// without tags.
							assetInfoTask.execute(getAssets().openFd(trackUri));
						}
						catch (IOException e)
						{
							// The fetch state is cleared so onCreate and the cancel listener do
							// not treat the failed fetch as pending.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null)
							{
								handler.post(new Audio270303_AssetOpenFailedRunnable(this, trackItem));
							}
						}
					}
					else
					{
						StreamMetadataTask urlInfoTask =
							new StreamMetadataTask(new Audio270303_TrackInfoCallback(this, trackItem));
						trackInfoTask = urlInfoTask;
						urlInfoTask.execute(trackItem.url);
					}
				}
			}
			else
			{
				if (handler != null)
				{
					handler.post(new Audio270303_NoTrackInfoRunnable(this));
				}
			}
		}
	}

	/**
	 * Called by the Android framework just before the menu is displayed.
	 * This method is called to allows you to set menu item states dynamically.
	 * 
	 * @param menu Populate this object with OptionsMenu items
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu items that match the persisted shuffle and repeat modes, with unknown
		// repeat modes falling back to off.
		MenuItem item = menu.findItem(R.id.shuffle_mode);

		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();

			if (subMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				int id = ((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
					R.id.shuffle_mode_off :
					R.id.shuffle_mode_on);
				MenuItem shuffleMenuItem = subMenu.findItem(id);

				if (shuffleMenuItem != null)
				{
					shuffleMenuItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();

			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = 0;

				switch (repeatMode)
				{
					case OFF:
						id = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					default:
						id = R.id.repeat_mode_off;
						break;
				}

				MenuItem repeatMenuItem = subMenu.findItem(id);

				if (repeatMenuItem != null)
				{
					repeatMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Called when this Activity is restarted after being stopped
	 */
	@Override
	protected void onRestart()
	{
		// Runs only for an expandable list. EXPANDED expands again and SAVED reloads with
		// 86400000L as the maximum age, while other statuses do nothing.
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio270303_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(86400000L);
			}
		}
	}

	/**
	 * Called to restore all UI instance state to savedInstanceState
	 * 
	 * @param savedInstanceState a Bundle containing the instance state to restore
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Called when this Activity must resume to interact with the user
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Saves the AndromoActivity instance not in a Bundle
	 * 
	 * @return Returns the AndromoActivity object to save
	 */
	@Nullable
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set while the base class returns its retained object, and cleared again in onPause.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Save the Activity instance state
	 * 
	 * @param outState the Bundle to save to
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// A pending fetch item is saved so onCreate can tell that a fetch was in progress.
		if (trackInfoItem != null)
		{
			outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
		}

		outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

		// The offset is read from the live view only while the dialog is showing. Otherwise no
		// scroll key is written, and onCreate falls back to 0.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_KEY, trackInfoScrollY);
			}
		}

		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESC_KEY, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_KEY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	/**
	 * Called when the Activity becomes visible.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type is read from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Connect to the player service
		if ((!serviceBound) && (!serviceBinding))
		{
			// The flag is set before binding so a repeated onStart does not bind twice. The intent
			// carries the START action and player type 0.
			serviceBinding = true;
			Intent playIntent = new Intent("com.syrefen.burung.merpati.dara.audio.action.START", null, this,
				AudioService.class);
			playIntent.putExtra("com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE", 0);
			bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			// Registered with AudioService.BROADCAST_PERMISSION, so only senders holding that
			// permission reach this receiver.
			IntentFilter filter = new IntentFilter(
				"com.syrefen.burung.merpati.dara.broadcast.STATE_CHANGED");
			filter.addAction("com.syrefen.burung.merpati.dara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.syrefen.burung.merpati.dara.broadcast.POSITION_CHANGED");
			filter.addAction("com.syrefen.burung.merpati.dara.broadcast.TRACK_CHANGED");
			filter.addAction("com.syrefen.burung.merpati.dara.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter, AudioService.BROADCAST_PERMISSION, null);
			}
		}

		// Each receiver is created only when its field is null, and onStop unregisters it and sets
		// the field to null, so each registration is paired with one unregistration.
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.syrefen.burung.merpati.dara.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.syrefen.burung.merpati.dara.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			// Listens for the load, not-loaded, saved, expanded and error broadcasts from the
			// playlist manager.
			IntentFilter filter = new IntentFilter(
				"com.syrefen.burung.merpati.dara.Audio270303.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.syrefen.burung.merpati.dara.Audio270303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.syrefen.burung.merpati.dara.Audio270303.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.syrefen.burung.merpati.dara.Audio270303.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.syrefen.burung.merpati.dara.Audio270303.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Update the seek bar
		updateSeekBar();
	}

	/**
	 * Called when the Activity is no longer visible.
	 */
	@Override
	protected void onStop()
	{
		// The list is saved first while `playlist` is still current. Then the cache task is
		// cancelled, the service is unbound and the receivers are unregistered. Finally the cached
		// views are dropped and the refresh indicator is stopped.
		super.onStop();

		// Save the playlist
		if (playlistExpandable)
		{
			// The list is saved unless the manager is saving or expanding it right now, so a save
			// in progress is not started twice.
			if (!Audio270303_PlaylistManager.isSaving(this))
			{
				savePlaylist();
			}
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Disconnect from the player service
		if (serviceBound || serviceBinding)
		{
			// The service is unbound once a bind was requested, and both flags are reset so the
			// next onStart binds again.
			unbindService(audioConnection);
			// Both flags are cleared so the next onStart binds again.
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Both views are looked up again after restart. A null trackTitleView also makes
		// updateSeekBar set the title again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int themeColor)
	{
		// -1 means no swatch, which leaves the controls background unchanged. The theme color is
		// applied in either case.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null)
			{
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}
		
		applyThemeColors(themeColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		// Supplies the layout that the base class installs during onCreate.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Called when the button is tapped
	 */
	@Override
	public void onClick(@Nullable View v)
	{
		if (v != null)
		{
			int id = v.getId();

			if (id == R.id.play)
			{
				// Play hands this list to the service and starts at the list's current index, or
				// at 0 when there is no playlist.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
					int position = ((playlist != null) ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.syrefen.burung.merpati.dara.extra.TRACK_INDEX", position);
					serviceIntent.putExtra("com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// isPlayingCurrentPlaylist returns true only when audioService is non-null, so the
				// service branch can call it. Without the service, previous and next only move the
				// activity list's current index and redraw the rows.
				if (isPlayingCurrentPlaylist())
				{
					Intent serviceIntent = new Intent(audioService.getPrevAction(),
						null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent serviceIntent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between sequential and shuffle and shows a toast naming the new
				// state.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
				// OFF, with a toast for each.
				switch (repeatMode)
				{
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

	/**
	 * Called by the Android framework to handle the selected track menu
	 * 
	 * @return true if the selection is fully handled; false to invoke the default
	 *         handling logic instead.
	 */
	@Override
	public boolean onContextItemSelected(@NonNull MenuItem item)
	{
		// The item ID is the track position, and -1 goes straight to super. Unknown groups return
		// super's answer, and every known group reports the item as handled once its case ends.
		boolean handled = false;

		// Get the selected track index
		int trackIndex = item.getItemId();

		if (trackIndex != -1)
		{
			switch (item.getGroupId())
			{
				case NOTIFICATION_GROUP_ID:
					if (notificationMenuEnabled)
					{
						// Writing system settings is checked first, then storage permission inside
						// setRingtoneWithPermission. Either missing permission parks the request
						// in the pending fields.
						if (canWriteSettings())
						{
							setRingtoneWithPermission(WRITE_NOTIFICATION_SOUND_PERMISSION, trackIndex);
						}
						else
						{
							requestWriteSettingsPermission(WRITE_NOTIFICATION_SOUND_PERMISSION, trackIndex);
						}
					}
					break;

				case RINGTONE_GROUP_ID:
					if (ringtoneMenuEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(WRITE_RINGTONE_PERMISSION, trackIndex);
						}
						else
						{
							requestWriteSettingsPermission(WRITE_RINGTONE_PERMISSION, trackIndex);
						}
					}
					break;

				case ALARM_GROUP_ID:
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(WRITE_ALARM_PERMISSION, trackIndex);
						}
						else
						{
							requestWriteSettingsPermission(WRITE_ALARM_PERMISSION, trackIndex);
						}
					}
					break;

				case PLAY_GROUP_ID:
					// Play and play-next both start the chosen track at once.
					playTrackAt(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case PLAY_NEXT_GROUP_ID:
					playTrackAt(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case SHARE_GROUP_ID:
					if (shareMenuEnabled)
					{
						String description = "";
						Intent shareIntent = null;

						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(trackIndex);

							if (audioItem != null)
							{
								// The row's own description is shared, with the app name used when
								// it is empty.
								description = describeTrack(audioItem);

								if (description.length() == 0)
								{
									description = getString(R.string.listening_to,
										AppNameUtils.getAppName(this, themeResId));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, description);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						// Start the share activity
						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;

				case TRACK_INFO_GROUP_ID:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							audioItem.type.isLive();

							// Allow the user to view the track info
							trackInfoItem = audioItem;
							showDialog(PROGRESS_DIALOG);
						}
					}
					break;

				case START_DOWNLOAD_GROUP_ID:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if ((audioItem != null) && (audioItem.isDownloadable()) &&
							(!audioItem.type.isLive()))
						{
							// The third argument is true here and false when queuing, matching the
							// AUTOPLAY extra sent when the cache service is not bound.
							if (audioCacheService != null)
							{
								// Download and Play
								audioCacheService.download(audioItem.url, false, true);
							}
							else
							{
								// The cache service is not bound, so the download is requested
								// through an intent instead.
								Intent serviceIntent = new Intent(
									"com.syrefen.burung.merpati.dara.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI", audioItem.url);
								serviceIntent.putExtra("com.syrefen.burung.merpati.dara.extra.AUTOPLAY", true);
								startService(serviceIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;

				case QUEUE_GROUP_ID:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if ((audioItem != null) && (audioItem.isDownloadable()) &&
							(!audioItem.type.isLive()))
						{
							if (audioCacheService != null)
							{
								// Download without playing
								audioCacheService.download(audioItem.url, false, false);
							}
							else
							{
								Intent serviceIntent = new Intent(
									"com.syrefen.burung.merpati.dara.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI", audioItem.url);
								serviceIntent.putExtra("com.syrefen.burung.merpati.dara.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
						}
					}
					break;

				case CANCEL_DOWNLOAD_GROUP_ID:
					if ((playlist != null) && (audioCacheService != null))
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.url);
						}
					}
					break;

				case DELETE_GROUP_ID:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteFile(audioItem.url);
							}
							else
							{
								Intent serviceIntent = new Intent(
									"com.syrefen.burung.merpati.dara.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI", audioItem.url);
								startService(serviceIntent);
							}
						}
					}
					break;

				case PAUSE_GROUP_ID:
					if ((audioService != null) && (playlist != null))
					{
						// Pause, stop and restart act only on the row the service is currently
						// playing from this same playlist.
						boolean isPlayingTrack =
							(playlist.isSamePlaylist(audioService.getPlaylist()) &&
							(playlist.isCurrentIndex(trackIndex)));

						if (isPlayingTrack)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent serviceIntent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
					break;

				case STOP_GROUP_ID:
					if ((audioService != null) && (playlist != null))
					{
						boolean isPlayingTrack =
							(playlist.isSamePlaylist(audioService.getPlaylist()) &&
							(playlist.isCurrentIndex(trackIndex)));

						if (isPlayingTrack)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent serviceIntent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
					break;

				case BEGIN_GROUP_ID:
					if ((audioService != null) && (playlist != null))
					{
						boolean isPlayingTrack =
							(playlist.isSamePlaylist(audioService.getPlaylist()) &&
							(playlist.isCurrentIndex(trackIndex)));

						if (isPlayingTrack)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							// The playing track restarts from 0, and its saved progress in the
							// cache is reset too.
							audioService.seekTo(0);

							if (audioCacheService != null)
							{
								String audioUrl = playlist.getUri(trackIndex);
								audioCacheService.setProgress(audioUrl, 0);
							}

							handled = true;
						}
						else if (audioCacheService != null)
						{
							String audioUrl = playlist.getUri(trackIndex);
							audioCacheService.setProgress(audioUrl, 0);
							handled = true;
						}

						if (handled)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}

			handled = true;
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}


	//
	// Private classes
	//

	/**
	 * This class receives broadcast intents from the AudioService
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Receives a broadcast intent
		 *
		 * @param context The Application context
		 * @param intent The Intent
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Broadcasts are ignored unless the service is playing this activity's list, so
			// another list's playback never changes these controls.
			String action = intent.getAction();

			if (isPlayingCurrentPlaylist())
			{
				if ("com.syrefen.burung.merpati.dara.broadcast.STATE_CHANGED".equals(action))
				{
					// valueOf throws if the state extra is missing or not a PlayerState name.
					AudioService.PlayerState state =
						AudioService.PlayerState.valueOf(intent.getStringExtra(
						"com.syrefen.burung.merpati.dara.extra.STATE"));
					intent.getIntExtra("com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE", 0);

					switch (state)
					{
						// Preparing shows the new title and the pause button, stops blinking and
						// resets the position to 0.
						case Preparing:
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}

							updatePlayPauseButtons(true);

							if ((blinkTimer != null) &&
								(currentTimeView != null))
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}

							setCurrentTimeText("0:00");
							break;

						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);

							if ((blinkTimer != null) &&
								(currentTimeView != null))
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							break;

						// Stopped resets the position, shows play, stops blinking, and blanks the
						// title unless it is already the no_track placeholder.
						case Stopped:
							if (seekBar == null)
							{
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}

							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);

							if ((blinkTimer != null) &&
								(currentTimeView != null))
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if ((statusText != null) &&
								(!statusText.equals(getString(R.string.no_track))))
							{
								setTrackTitle("");
							}

							break;

						// Paused starts the blinking time display.
						case Paused:
							updatePlayPauseButtons(false);

							if (blinkTimer != null)
							{
								blinkTimer.start();
							}

							break;

						default:
							break;
					}

					// The rows are redrawn after every state change so per-track indicators follow
					// the service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.syrefen.burung.merpati.dara.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int position = intent.getIntExtra("com.syrefen.burung.merpati.dara.extra.SEEK_POSITION", 0);

						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.syrefen.burung.merpati.dara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlayingText = intent.getStringExtra(
						"com.syrefen.burung.merpati.dara.extra.NOW_PLAYING_TEXT");

					// Empty text becomes the no_track placeholder. Non-empty text is blanked when
					// the service has stopped and a real title is showing.
					if ((nowPlayingText != null) && (nowPlayingText.length() != 0))
					{
						if ((audioService != null) &&
							(audioService.getState() == AudioService.PlayerState.Stopped) &&
							(statusText != null) &&
							(!statusText.equals(getString(R.string.no_track))))
						{
							nowPlayingText = "";
						}
					}
					else
					{
						nowPlayingText = getString(R.string.no_track);
					}

					setTrackTitle(nowPlayingText);
				}
				else if ("com.syrefen.burung.merpati.dara.broadcast.ERROR".equals(action))
				{
					String errorMessage =
						intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.ERROR_MESSAGE");

					// An error message replaces the track title, and a missing message leaves it
					// as it is.
					if (errorMessage != null)
					{
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * This class receives broadcast intents from the AudioCacheService
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Receives a broadcast intent
		 * 
		 * @param context The Android context
		 * @param intent The Intent
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * This class receives broadcast intents from SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		/**
		 * Receives a broadcast intent
		 * 
		 * @param context The Context
		 * @param intent The Intent object
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.syrefen.burung.merpati.dara.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.syrefen.burung.merpati.dara.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * This class receives broadcast intents from PlaylistManager
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Receives a broadcast intent
		 *
		 * @param context The Application context
		 * @param intent The Intent
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.syrefen.burung.merpati.dara.Audio270303.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action))
			{
				// Computed before `playlist` is replaced: true when the service has no list or
				// holds the same list as the old activity playlist.
				boolean startService = ((audioService != null) &&
					((audioService.getPlaylist() == null) ||
					(audioService.getPlaylist().isSamePlaylist(playlist))));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist =
					Audio270303_PlaylistManager.getLoadedPlaylist();

				if (newPlaylist != null)
				{
					// Save the playlist we were initially shown
					playlist = newPlaylist;
					// The persisted modes override whatever modes the loaded list carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Syncing comes before refreshPlaylistView so that any auto-play and the row
					// display use the service's current track.
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Save the playlist
					savePlaylist();

					if (startService)
					{
						// Set the service's playlist from the updated playlist.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Update the seek bar. This is necessary because after the playlist is refreshed,
					// the audio service might not be playing anymore (no more unplayed tracks).
					updateSeekBar();

					// The blinking restarts because updateSeekBar does not restore it when the
					// service is paused.
					if ((audioService != null) && (isPlayingCurrentPlaylist()) &&
						(audioService.getState() == AudioService.PlayerState.Paused))
					{
						// Start blinking again since we are paused again
						blinkTimer.start();
					}
				}
			}
			else if ("com.syrefen.burung.merpati.dara.Audio270303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action))
			{
				// A failed load falls back to a full expansion.
				expandPlaylist();
			}
			else if ("com.syrefen.burung.merpati.dara.Audio270303.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action))
			{
				// Handled like a load, except that no save is sent, because the expand intent
				// already asked for one. The refresh indicator stops whether or not a list
				// arrived.
				boolean startService = ((audioService != null) &&
					((audioService.getPlaylist() == null) ||
					(audioService.getPlaylist().isSamePlaylist(playlist))));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist =
					Audio270303_PlaylistManager.getLoadedPlaylist();

				if (newPlaylist != null)
				{
					// Save the playlist we were initially shown
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (startService)
					{
						// Set the service's playlist from the updated playlist.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Stop the progress indicator
				stopRefreshAnimation();
			}
			else if ("com.syrefen.burung.merpati.dara.Audio270303.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusText = intent.getStringExtra("com.syrefen.burung.merpati.dara.PlaylistManager.extra.STATUS");

				if (statusText != null)
				{
					// valueOf throws for text that is not a PlaylistStatus name. Only
					// ERROR_EXPANDING acts, by stopping the indicator.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);

					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							// Stop the progress indicator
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
	 * This class synchronizes the download state with the cancel, pause and play state.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute, because doInBackground dereferences it without a check.
		 */
		Audio270303 activity;

		/**
		 * Run this task in the background
		 *
		 * @param args The parameters - we don't use them.
		 * @return The results
		 */
		@SuppressWarnings("deprecation")
		@Nullable
		@Override
		protected final Object doInBackground(@Nullable Object[] args)
		{
			// Needs both the playlist and the cache service. For each cached item, a saved entry
			// is kept only when caching is enabled and its file exists. Queued items are
			// downloaded when auto-download is on. Stale PLAYING or STREAMING marks become
			// STOPPED, and the service's current track is marked PLAYING, STREAMING or PAUSED.
			boolean needToRefresh = false;

			if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
				boolean doClearCache = CacheSettings.isCacheEnabled();
				boolean doAutoDownload = CacheSettings.isAutoDownloadEnabled();
				boolean isPlaying = false;
				AudioItem playlistAudioItem = null;

				if (activity.audioService != null)
				{
					isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					playlistAudioItem =
						(isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int maxItems = activity.playlist.size();
					for (int i = 0; (i < maxItems) && (!isCancelled()); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null)
						{
							String url = audioItem.url;
							boolean isSameAsPlaylistTrack =
								(audioItem.matches(playlistAudioItem));

							if (activity.audioCacheService.hasItem(url))
							{
								CacheItem cacheItem =
									activity.audioCacheService.getItem(url);

								if (cacheItem.saved)
								{
									// With caching disabled, validatedFile stays false, so the
									// saved mark is removed from every saved item. With caching
									// enabled, the mark stays only if the file at getFilePath
									// exists.
									boolean validatedFile = (doClearCache);

									if (validatedFile)
									{
										// If the saved file isn't found, then remove the saved file entry.
										validatedFile = ((activity.audioCacheService != null) &&
											(url != null) && (url.length() > 0) &&
											(new File(activity.audioCacheService.getFilePath(url))).exists());
									}

									if (!validatedFile)
									{
										activity.audioCacheService.setSaved(
											url, false);
										needToRefresh = true;
									}
								}

								CacheItem.CacheState cacheState =
									cacheItem.status;

								if ((doAutoDownload) && (cacheState == CacheItem.CacheState.QUEUED))
								{
									// Start the download if the track is not a live stream
									if ((audioItem.isDownloadable()) &&
										(!audioItem.type.isLive()))
									{
										activity.audioCacheService.download(
											audioItem.url, false, false);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING) ||
									(cacheState == CacheItem.CacheState.STREAMING))
								{
									// A PLAYING or STREAMING mark is cleared unless this item is
									// the service's current track in this playlist.
									if ((!isPlaying) || (!isSameAsPlaylistTrack))
									{
										activity.audioCacheService.setStatus(
											url, CacheItem.CacheState.STOPPED);
										needToRefresh = true;
									}
								}
							}

							if ((isPlaying) && (isSameAsPlaylistTrack))
							{
								// Playing items become STREAMING or PLAYING depending on
								// isStreaming, and paused items become PAUSED.
								if (activity.audioService.isPlaying())
								{
									if (!activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(
											url, CacheItem.CacheState.PLAYING);
										needToRefresh = true;
									}
									else
									{
										activity.audioCacheService.setStatus(
											url, CacheItem.CacheState.STREAMING);
										needToRefresh = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(
										url, CacheItem.CacheState.PAUSED);
									needToRefresh = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the service only the saved-file check runs. No playing marks change.
					int maxItems = activity.playlist.size();
					for (int i = 0; (i < maxItems) && (!isCancelled()); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null)
						{
							String url = audioItem.url;

							if (activity.audioCacheService.hasItem(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(url);

								if (cacheItem.saved)
								{
									boolean validatedFile = (doClearCache);

									if (validatedFile)
									{
										// If the saved file isn't found, then remove the saved file entry.
										validatedFile = ((activity.audioCacheService != null) &&
											(url != null) && (url.length() > 0) &&
											(new File(activity.audioCacheService.getFilePath(url))).exists());
									}

									if (!validatedFile)
									{
										activity.audioCacheService.setSaved(
											url, false);
										needToRefresh = true;
									}
								}
							}
						}
					}
				}
			}

			// Boxed so onPostExecute can unbox it. The loops end early when the task is cancelled.
			return new Boolean(needToRefresh);
		}

		/**
		 * Handle this task's cancellation
		 */
		@TargetApi(11)
		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Called when the task is finished executing itself in the main thread.
		 *
		 * @param result The value returned from its doInBackground method.
		 */
		@TargetApi(11)
		@Override
		protected final void onPostExecute(@Nullable Object result)
		{
			Boolean needToRefreshBoolean = ((Boolean) result);

			// The rows are redrawn only when the pass changed something and was not cancelled.
			if ((!isCancelled()) && (needToRefreshBoolean) && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
