/*
 * Robolectric tests of AudioService playback on a three-track playlist: a bundled asset, a remote
 * file and a live stream. Each track is registered with ShadowMediaPlayer, so preparing succeeds
 * without real media and each lasts 1000 ms. setUp builds the playlist through PlaylistExpander,
 * binds to get the service through its ServiceBinder, and hands it the playlist with auto-play
 * off. Tests send play, pause, stop, next and previous commands straight to onStartCommand. They
 * then read the broadcasts the app recorded and advance the main looper so that preparing, a
 * track's end or a scheduled error happens.
 */
package com.syrefen.burung.merpati.dara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PREFIX = "com.syrefen.burung.merpati.dara.";
    private static final String ASSET_SOURCE = "asset Audio270302/morning.wav";
    /**
     * No real connection is made: the shadow player answers from the media info registered for
     * these URLs.
     */
    private static final String FILE_URL = "http://127.0.0.1:9/two.mp3";
    private static final String STREAM_URL = "http://127.0.0.1:9/live";
    /**
     * The length in ms of every registered track; playToEnd advances the looper by exactly this.
     */
    private static final int DURATION = 1000;

    private Application app;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The asset is opened as a file descriptor; every descriptor stands for the one bundled track used here
        DataSource.setFileDescriptorTransform((fd, offset) -> ASSET_SOURCE);
        for (String source : new String[] {ASSET_SOURCE, FILE_URL, STREAM_URL}) {
            // MediaInfo(DURATION, 0) means 1000 ms long with no preparation delay, so one idle
            // completes the prepare.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        }
        // Parallel arrays give one row per track: url, title, description and type code. The
        // remote file's title is empty.
        playlist = new Playlist.PlaylistExpander("Audio270302/list", "Test")
                .expand(new String[] {"morning.wav", FILE_URL, STREAM_URL}, new String[] {"One", "", "Live"},
                        new String[] {"", "", ""}, new String[] {"asset", "file", "stream"})
                .build();
        Intent bind = new Intent(PREFIX + "audio.action.START", null, app, AudioService.class);
        AudioService created = Robolectric.buildService(AudioService.class, bind).create().get();
        // onBind returns a ServiceBinder, and the test drives the instance it refers to.
        service = (AudioService) ((ServiceBinder) created.onBind(bind)).serviceReference.get();
        service.setPlaylist(playlist);
        service.startIndex = 0;
        service.setAutoPlay(false);
    }

    private void command(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
        // Calls onStartCommand directly with start id 1; the index extra selects the track for
        // play.
        service.onStartCommand(intent, 0, 1);
    }

    private List<Intent> broadcasts() {
        // Returns every broadcast since the last call and clears the record, so each check sees
        // only what the latest step sent.
        List<Intent> sent = new ArrayList<>(shadowOf(app).getBroadcastIntents());
        shadowOf(app).clearBroadcastIntents();
        return sent;
    }

    private static List<String> states(List<Intent> sent) {
        List<String> states = new ArrayList<>();
        for (Intent intent : sent) {
            if ((PREFIX + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                // Every STATE_CHANGED must carry CATEGORY_DEFAULT; states are kept in the order
                // they were sent.
                assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
                states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
            }
        }
        return states;
    }

    private static Intent find(List<Intent> sent, String broadcast) {
        for (Intent intent : sent) {
            if ((PREFIX + "broadcast." + broadcast).equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void playToEnd() {
        // Advances the main looper by one track length, which takes a playing track to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
    }

    @Test
    public void bundledTrackAndUrlEachGoPreparingThenPlaying() {
        command(service.getPlayAction(), 0);
        List<Intent> sent = broadcasts();
        assertNotNull(find(sent, "TRACK_CHANGED"));
        assertEquals("One", find(sent, "NOW_PLAYING_TEXT_CHANGED").getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT"));
        Intent preparing = find(sent, "STATE_CHANGED");
        // Play sends Preparing first, with player type 0 and the item attached; Playing follows
        // only after the looper runs the prepare.
        assertEquals("Preparing", preparing.getStringExtra(PREFIX + "extra.STATE"));
        assertEquals(0, preparing.getIntExtra(PREFIX + "extra.PLAYER_TYPE", -1));
        assertEquals("morning.wav", ((AudioItem) preparing.getParcelableExtra(PREFIX + "extra.CURRENT_ITEM")).url);
        idle();
        assertEquals(Arrays.asList("Playing"), states(broadcasts()));
        assertTrue(service.isPlaying());
        assertEquals(DURATION, service.getDuration());
        assertSame(AudioService.PlayerState.Playing, playlist.playerState);

        // A remote file without a title shows its URL
        command(service.getPlayAction(), 1);
        sent = broadcasts();
        assertEquals(Arrays.asList("Preparing"), states(sent));
        // With an empty title, the now-playing text is the URL.
        assertEquals(FILE_URL, find(sent, "NOW_PLAYING_TEXT_CHANGED").getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT"));
        assertEquals(FILE_URL, ((AudioItem) find(sent, "STATE_CHANGED").getParcelableExtra(PREFIX + "extra.CURRENT_ITEM")).url);
        assertEquals(1, playlist.getCurrentIndex());
        idle();
        assertEquals(Arrays.asList("Playing"), states(broadcasts()));
        assertSame(playlist.getItem(1), service.getCurrentItem());
    }

    @Test
    public void pauseResumesWhereItWasAndStopUnloadsTheTrack() {
        command(service.getPlayAction(), 0);
        idle();
        broadcasts();

        command(service.getPauseAction(), 0);
        List<Intent> sent = broadcasts();
        assertEquals(Arrays.asList("Paused"), states(sent));
        assertEquals("morning.wav", ((AudioItem) find(sent, "STATE_CHANGED").getParcelableExtra(PREFIX + "extra.CURRENT_ITEM")).url);
        service.seekTo(300);
        idle();
        assertEquals(300, find(broadcasts(), "POSITION_CHANGED").getIntExtra(PREFIX + "extra.SEEK_POSITION", -1));

        // Play on the paused track resumes it without preparing it again
        command(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Playing"), states(broadcasts()));
        // The paused position of 300 is kept through the resume.
        assertEquals(300, service.getPosition());

        command(service.getStopAction(), 0);
        assertEquals(Arrays.asList("Stopped"), states(broadcasts()));
        assertFalse(service.hasTrack());
        // After stop there is no track: the position is -1 and the text is the no_track string.
        assertEquals(-1, service.getPosition());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist() {
        command(service.getPlayAction(), 0);
        idle();
        command(service.getNextAction(), 0);
        assertEquals(1, playlist.getCurrentIndex());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        command(service.getNextAction(), 0);
        idle();
        // The third track is the live stream.
        assertTrue(service.isStreaming());
        // Previous from the stream goes back to the remote file, which plays after the prepare.
        command(service.getPrevAction(), 0);
        idle();
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        command(service.getPlayAction(), 1);
        idle();
        // With repeat OFF, the end of track 1 moves on to track 2, which then plays.
        playToEnd();
        idle();
        assertEquals("OFF moves on", 2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        broadcasts();
        playToEnd();
        assertEquals("OFF stops after the last", Arrays.asList("Stopped"), states(broadcasts()));

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        command(service.getPlayAction(), 1);
        idle();
        broadcasts();
        playToEnd();
        idle();
        // ONE_TRACK prepares the same track again.
        assertEquals(Arrays.asList("Preparing", "Playing"), states(broadcasts()));
        assertEquals(1, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        command(service.getPlayAction(), 2);
        idle();
        playToEnd();
        idle();
        // ALL_TRACKS wraps from the last track to the first.
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // Shuffled, the end of a track moves on in the play order, then stops after its last
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        command(service.getPlayAction(), 1);
        idle();
        List<Integer> played = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            playToEnd();
            idle();
            played.add(playlist.getCurrentIndex());
        }
        // Starting from track 1, the next two track ends reach tracks 0 and 2 in some order; the
        // third end stops playback.
        assertEquals(new HashSet<>(Arrays.asList(0, 2)), new HashSet<>(played));
        assertTrue(service.isPlaying());
        playToEnd();
        assertTrue(service.isStopped());
    }

    @Test
    public void failingDataSourceOrPlayerReportsAnErrorAndStops() {
        // The file's data source throws, so play fails at once. ERROR names the track by its URL
        // because it has no title, and the states are Preparing then Stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource(FILE_URL), new IOException("unreachable"));
        command(service.getPlayAction(), 1);
        List<Intent> sent = broadcasts();
        assertEquals(app.getString(R.string.unable_to_play_track, FILE_URL),
                find(sent, "ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        assertEquals(Arrays.asList("Preparing", "Stopped"), states(sent));
        assertTrue(service.isStopped());

        // An error the player reports while playing
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
        // An error is scheduled 500 ms into the stream; advancing the looper by 500 ms triggers
        // it, and the message names the stream by its title, Live.
        info.scheduleErrorAtOffset(500, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM_URL), info);
        command(service.getPlayAction(), 2);
        idle();
        broadcasts();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        sent = broadcasts();
        assertEquals(app.getString(R.string.unable_to_play_track, "Live"),
                find(sent, "ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        assertEquals(Arrays.asList("Stopped"), states(sent));
    }

    @Test
    public void autoPlayStartsAtStartIndexWhenThePlaylistIsHandedOver() {
        // With auto-play off, handing over the playlist leaves the service stopped.
        service.setPlaylist(playlist);
        assertTrue(service.isStopped());

        service.setAutoPlay(true);
        service.startIndex = 1;
        // With auto-play on, handing over the playlist starts the track at startIndex once the
        // looper runs the prepare.
        service.setPlaylist(playlist);
        idle();
        assertTrue(service.isPlaying());
        assertSame(playlist.getItem(1), service.getCurrentItem());
    }
}
