package com.syrefen.burung.merpati.dara;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * AudioService
 * plays the playlist the activities hand over (by reference) with a MediaPlayer:
 * bundled tracks from the assets, remote files and live streams by their URL,
 * and reports what it does through broadcasts
 */
public class AudioService extends android.app.Service {

	public enum PlayerState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION_PLAY = "com.syrefen.burung.merpati.dara.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.syrefen.burung.merpati.dara.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.syrefen.burung.merpati.dara.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.syrefen.burung.merpati.dara.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "com.syrefen.burung.merpati.dara.audio.action.NEXT";
	private static final String EXTRA_TRACK_INDEX = "com.syrefen.burung.merpati.dara.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.syrefen.burung.merpati.dara.extra.PLAYER_TYPE";
	private static final String EXTRA_STATE = "com.syrefen.burung.merpati.dara.extra.STATE";
	private static final String EXTRA_CURRENT_ITEM = "com.syrefen.burung.merpati.dara.extra.CURRENT_ITEM";
	private static final String EXTRA_SEEK_POSITION = "com.syrefen.burung.merpati.dara.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.syrefen.burung.merpati.dara.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.syrefen.burung.merpati.dara.extra.ERROR_MESSAGE";
	private static final String BROADCAST_STATE_CHANGED = "com.syrefen.burung.merpati.dara.broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.syrefen.burung.merpati.dara.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
			"com.syrefen.burung.merpati.dara.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.syrefen.burung.merpati.dara.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.syrefen.burung.merpati.dara.broadcast.ERROR";
	/** Receivers of these broadcasts take them only from holders of this permission: this app. */
	static final String BROADCAST_PERMISSION = "com.syrefen.burung.merpati.dara.permission.AUDIO_BROADCAST";

	/**
	 * Receives the player's events
	 */
	private class PlayerListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
			MediaPlayer.OnErrorListener {
		@Override
		public void onPrepared(MediaPlayer mp) {
			mp.start();
			setState(PlayerState.Playing);
		}

		/**
		 * Moves on in the play order by the repeat mode: ONE_TRACK plays the track again,
		 * ALL_TRACKS wraps to the first, OFF stops after the last.
		 */
		@Override
		public void onCompletion(MediaPlayer mp) {
			int index = playlist.getCurrentIndex();
			Playlist.RepeatMode mode = getRepeatMode();
			if (mode != Playlist.RepeatMode.ONE_TRACK) {
				playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL);
				// With repeat off, the last track does not move on: -1 stops
				index = mode == Playlist.RepeatMode.OFF && playlist.getCurrentIndex() == index ? -1 : playlist.getCurrentIndex();
			}
			play(index);
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			fail();
			return true;
		}
	}

	/**
	 * Index the service starts from when it plays by itself (see setAutoPlay)
	 */
	public int startIndex;

	private boolean autoPlay;
	private Playlist playlist;
	/**
	 * Null while stopped; a track is loaded (preparing, playing or paused) otherwise
	 */
	private MediaPlayer player;
	private final PlayerListener playerListener = new PlayerListener();
	private AudioItem currentItem;
	private PlayerState state = PlayerState.Stopped;
	/**
	 * Sent back in every state broadcast; 0 = PlayerType.STREAM
	 */
	private int playerType;

	@Override
	public IBinder onBind(Intent intent) {
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int startFlags, int startId) {
		String action = intent.getAction();
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		// START only starts the service
		if (ACTION_PLAY.equals(action)) {
			// No selected track (-1) plays the first one
			int index = Math.max(intent.getIntExtra(EXTRA_TRACK_INDEX, 0), 0);
			// The paused track resumes where it was
			if (state == PlayerState.Paused && playlist != null && AudioItem.areSame(playlist.getItem(index), currentItem)) {
				player.start();
				setState(PlayerState.Playing);
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			if (state == PlayerState.Playing) {
				player.pause();
				setState(PlayerState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
			playlist.previous();
			play(playlist.getCurrentIndex());
		} else if (ACTION_NEXT.equals(action) && playlist != null) {
			playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL);
			play(playlist.getCurrentIndex());
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		super.onDestroy();
	}

	/**
	 * Loads the track at index of the playlist and starts preparing it; an index without a track
	 * stops the player.
	 */
	private void play(int index) {
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null) {
			stop();
			return;
		}
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = item;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(playerListener);
		player.setOnCompletionListener(playerListener);
		player.setOnErrorListener(playerListener);

		send(new Intent(BROADCAST_TRACK_CHANGED));
		setState(PlayerState.Preparing);
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
		send(intent);

		try {
			if (item.isAsset()) {
				AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.url);
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					afd.close();
				}
			} else {
				player.setDataSource(item.url);
			}
			player.prepareAsync();
		} catch (IOException e) {
			fail();
		}
	}

	private void fail() {
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, getNowPlayingText()));
		send(intent);
		stop();
	}

	private void stop() {
		releasePlayer();
		currentItem = null;
		setState(PlayerState.Stopped);
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlayerState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
		send(intent);
	}

	private void send(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * The list is shared with the activity; with auto play on, playing starts at startIndex.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (autoPlay) {
			play(startIndex);
		}
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlayerState getState() {
		return state;
	}

	public boolean hasTrack() {
		return player != null;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	public boolean isStreaming() {
		return currentItem != null && currentItem.type.isLive();
	}

	/**
	 * In ms; -1 while no track is prepared
	 */
	public int getPosition() {
		return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
	}

	/**
	 * In ms; -1 while no track is prepared
	 */
	public int getDuration() {
		return isPlaying() || isPaused() ? player.getDuration() : -1;
	}

	public void seekTo(int ms) {
		if (isPlaying() || isPaused()) {
			player.seekTo(ms);
			Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, ms);
			send(intent);
		}
	}

	public String getNowPlayingText() {
		if (currentItem == null) {
			return getString(R.string.no_track);
		}
		return currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
