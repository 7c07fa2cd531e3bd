/*
 * Drives each audio screen named in screens() through what a user does, under Robolectric, with
 * one test instance per screen name. Before every test a fresh ScreenRun opens the screen from the
 * start list and idles it; after it, the run shuts its server and tears the screen down. Helpers
 * press the toolbar menu, buttons and row context menus and then call run.idle(), so any service
 * the screen starts is either run or kept in run.started before the asserts read run.audio, the
 * views, toasts, dialogs or broadcasts. Positions come from the screen's own track arrays, and
 * index() finds the entry of a given type.
 */
package com.syrefen.burung.merpati.dara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of each audio screen, run as the app joins them (see ScreenRun). A screen's track arrays
 * hold, in this order, bundled tracks, one remote file, one live stream and last one M3U playlist.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
	/**
	 * Package prefix, with its trailing dot, for the playlist manager's action, broadcast and
	 * extra names. Actions and broadcasts add the screen name, for example prefix +
	 * "Audio270302.PlaylistManager.action.LOAD", while extra keys such as
	 * "PlaylistManager.extra.STATUS" go straight after the prefix.
	 */
	private static final String MANAGER = "com.syrefen.burung.merpati.dara.";
	/** The screens in the build: each screen adds its line. */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		// Each one-element row becomes one constructor call, and the "{0}" pattern in the
		// annotation names the test run after that screen.
		return Arrays.asList(new Object[][] {
				{"Audio270302"},
				{"Audio270303"},
				{"Audio270304"},
				{"Audio270305"},
				{"Audio270306"},
				{"Audio270317"},
				{"Audio270326"},
				{"Audio270327"},
				{"Audio270330"},
				{"Audio270331"},
				{"Audio270334"},
				{"Audio270335"},
				{"Audio270336"},
				{"Audio270337"},
				{"Audio270345"},
				{"Audio270346"},
				{"Audio270347"},
				{"Audio270348"},
				{"Audio270354"},
				{"Audio270355"},
		});
	}

	/**
	 * Screen name, which is both the class the start must open and the prefix of its string and
	 * array resources.
	 */
	private final String name;
	/**
	 * Replaced before each test, so no state from the server, the pages or the started services
	 * carries over between tests.
	 */
	private ScreenRun run;
	private String title;
	/**
	 * Tests that reopen the screen assign the new activity here, because the helpers read menus
	 * and strings from this field.
	 */
	private AndromoActivity screen;

	public ScreenTest(String name) {
		this.name = name;
	}

	@Before
	public void open() throws Exception {
		run = new ScreenRun(name);
		// The start list shows this string, read from the "<name>_activity_title" resource, and
		// open() clicks the row that has it.
		title = run.app.getString(run.app.getResources().getIdentifier(name + "_activity_title", "string", run.app.getPackageName()));
		// Opened fresh, the screen starts playing its first track
		screen = run.open(title);
	}

	@After
	public void close() {
		run.close();
	}

	/**
	 * Position of the first track of this type, or -1 if there is none. Row positions only match
	 * array positions up to the M3U entry, which is last in the arrays, so "file" and "stream" can
	 * be used as row positions.
	 */
	private int index(String type) {
		return Arrays.asList(run.types).indexOf(type);
	}

	/**
	 * Goes through the toolbar's menu the way a tap does, then idles so the service commands the
	 * action sends are carried out before any assert.
	 */
	private void menu(int id) throws Exception {
		((Toolbar) run.view(R.id.action_bar)).getMenu().performIdentifierAction(id, 0);
		run.idle();
	}

	private void click(int id) throws Exception {
		run.view(id).performClick();
		run.idle();
	}

	/** Picks the item of the row's context menu that has this title. */
	private void contextMenu(int position, int titleId) throws Exception {
		// Each call uses a new builder, so items from an earlier context menu are not matched
		// again.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// row() lays out the list first, so the row at this position exists when its context menu
		// is built.
		run.row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			// Items are matched by their shown title, not by ID, so this follows whatever IDs the
			// screen assigns to the items.
			if (menu.getItem(i).getTitle().equals(screen.getString(titleId))) {
				screen.onContextItemSelected(menu.getItem(i));
				run.idle();
				return;
			}
		}
		throw new AssertionError("no " + screen.getString(titleId) + " in the context menu");
	}

	/** A text of the track info dialog, "-" when it is hidden. */
	private static String info(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-";
	}

	/**
	 * The OK button dismisses the dialog, and the looper is idled so the dismissal is finished
	 * before the next dialog is opened.
	 */
	private void closeTrackInfo() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric's showDialog prepares a dialog only when it creates it; Android prepares it on every show
		screen.removeDialog(2);
	}

	@Test
	public void startListsAndOpensTheScreen() {
		// A second start activity is built on its own here, so the check does not depend on the
		// start that open() already used.
		assertTrue(ScreenRun.listed(ScreenRun.start().get()).contains(title));
		assertEquals(name, screen.getClass().getSimpleName());
		assertEquals(title, screen.getTitle());
	}

	@Test
	public void listShowsTheTracksWithTheM3uExpanded() {
		List<String> rows = new ArrayList<String>();
		// Each array entry gives one row, except the M3U entry, which is replaced by the two
		// entries of the page ScreenRun serves for it. With n array entries the list therefore has
		// n + 1 rows.
		for (int i = 0; i < run.titles.length; i++) {
			if (run.types[i].equals("playlist")) {
				rows.addAll(Arrays.asList("Extra One", "Extra Two"));
			} else {
				rows.add(run.titles[i]);
			}
		}
		// A screen opened fresh plays its first track, so only row 0 has the now-playing mark.
		rows.set(0, rows.get(0) + " *");
		assertEquals(rows, run.rows());
	}

	@Test
	public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
		run.row(1).performClick();
		run.idle();

		assertEquals(run.files[1], run.audio.getCurrentItem().url);
		assertEquals(run.titles[1] + " *", run.rows().get(1));
		// DURATION is 60000 ms, so the total shows 1:00. The seek bar part is cut out because its
		// progress may already have moved past zero.
		assertEquals("title=" + run.titles[1] + " time=0:00/1:00 button=pause", run.controls().replaceAll(" seekbar=\\S+", ""));
		// Five seconds of looper time advance both the position and the text: "0:05", and a
		// progress of 5000-odd ms, which becomes 5 after dividing by 1000.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		SeekBar seekBar = (SeekBar) run.view(R.id.seekbar);
		assertEquals("0:05", run.text(R.id.time_current));
		assertEquals(ScreenRun.DURATION, seekBar.getMax());
		assertEquals(5, seekBar.getProgress() / 1000);

		// Another app's broadcasts reach no screen
		Context other = ScreenRun.otherApp();
		other.sendBroadcast(new Intent("com.syrefen.burung.merpati.dara.broadcast.NOW_PLAYING_TEXT_CHANGED")
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.syrefen.burung.merpati.dara.extra.NOW_PLAYING_TEXT", "Other"));
		other.sendBroadcast(new Intent("com.syrefen.burung.merpati.dara.broadcast.STATE_CHANGED").addCategory(Intent.CATEGORY_DEFAULT));
		run.idle();
		assertEquals(run.titles[1], run.text(R.id.track_title));

		// Opened afresh while it plays, the screen leaves the playing track alone, also when the
		// service connects after the list is shown
		run.controller.pause().stop().destroy();
		// Binding to the start action is declared unbindable, so the reopened screen does not get
		// the service on its own. The test then hands the service to the newest recorded
		// connection only after the screen has idled, which reproduces a late connection.
		shadowOf(run.app).declareActionUnbindable("com.syrefen.burung.merpati.dara.audio.action.START");
		screen = run.open(title);
		List<ServiceConnection> connections = shadowOf(run.app).getBoundServiceConnections();
		// The binder is taken from a plain Intent because the bind intent is not needed to get the
		// same AudioService instance.
		connections.get(connections.size() - 1).onServiceConnected(new ComponentName(run.app, AudioService.class), run.audio.onBind(new Intent()));
		run.idle();
		assertEquals(run.files[1], run.audio.getCurrentItem().url);
		assertEquals(AudioService.PlayerState.Playing, run.audio.getState());
	}

	@Test
	public void pausePlayNextPreviousAndStop() throws Exception {
		click(R.id.pause);
		assertEquals(AudioService.PlayerState.Paused, run.audio.getState());
		assertTrue(run.controls().endsWith("button=play"));

		click(R.id.play);
		assertEquals(AudioService.PlayerState.Playing, run.audio.getState());
		assertEquals(run.files[0], run.audio.getCurrentItem().url);
		assertTrue(run.controls().endsWith("button=pause"));

		click(R.id.next);
		assertEquals(run.files[1], run.audio.getCurrentItem().url);
		assertTrue(run.controls().startsWith("title=" + run.titles[1] + " "));

		click(R.id.prev);
		assertEquals(run.files[0], run.audio.getCurrentItem().url);

		menu(R.id.stop);
		assertEquals(AudioService.PlayerState.Stopped, run.audio.getState());
		// After stop the title is empty, the time and seek bar are back at zero out of one minute,
		// the seek bar stays enabled and the play button shows.
		assertEquals("title= time=0:00/1:00 seekbar=0/60000 button=play", run.controls());
	}

	@Test
	public void draggingTheSeekBarSeeks() throws Exception {
		SeekBar seekBar = (SeekBar) run.view(R.id.seekbar);
		// The listener is called directly with fromUser set to true, which is what a drag does.
		// The value 30000 ms becomes 30 s in the service and "0:30" on screen.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		run.idle();

		assertEquals(30, run.audio.getPosition() / 1000);
		assertEquals("0:30", run.text(R.id.time_current));
		assertEquals(30000, seekBar.getProgress());
	}

	@Test
	public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKeptAcrossARestart() throws Exception {
		ImageView shuffle = (ImageView) run.view(R.id.indicator_shuffle);
		ImageView repeat = (ImageView) run.view(R.id.indicator_repeat);
		// Color filters are compared as opaque objects: the filter before any change stands for
		// off, and the one after the first shuffle tap stands for on.
		Object inactive = shuffle.getColorFilter();
		List<String> rows = run.rows();

		click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, run.audio.getShuffleMode());
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		Object active = shuffle.getColorFilter();
		assertNotEquals(inactive, active);
		// Shuffle changes the play order only: the rows stay, and a row acts on its own track
		assertEquals(rows, run.rows());
		contextMenu(1, R.string.audio_context_menu_track_info);
		assertEquals(run.titles[1], info(ShadowDialog.getLatestDialog(), R.id.title_text));
		closeTrackInfo();
		run.row(1).performClick();
		run.idle();
		assertEquals(run.files[1], run.audio.getCurrentItem().url);
		// Next plays each other track once before the tapped one comes back
		Set<String> played = new HashSet<String>();
		// With R rows, Next is pressed R - 1 times. The URLs collected must be R - 1 different
		// ones, and none may be the tapped track, so every other track comes once before the
		// tapped one repeats.
		for (int i = 1; i < rows.size(); i++) {
			click(R.id.next);
			played.add(run.audio.getCurrentItem().url);
		}
		assertEquals(rows.size() - 1, played.size());
		assertFalse(played.contains(run.files[1]));
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, run.audio.getShuffleMode());
		assertEquals(inactive, shuffle.getColorFilter());

		// The repeat button goes round OFF, ONE_TRACK, ALL_TRACKS
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, run.audio.getRepeatMode());
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(active, repeat.getColorFilter());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, run.audio.getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.OFF, run.audio.getRepeatMode());
		assertEquals(inactive, repeat.getColorFilter());

		menu(R.id.shuffle_mode_on);
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, run.audio.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, run.audio.getRepeatMode());

		// The modes are chosen from the menu before a full teardown and reopen. The reopened
		// screen must check both menu items and show both indicators as on, so the modes have to
		// survive the restart.
		run.controller.pause().stop().destroy();
		screen = run.open(title);
		Menu menu = ((Toolbar) run.view(R.id.action_bar)).getMenu();
		// The menu is prepared by hand so that the checked state reflects the modes the reopened
		// screen reads.
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertEquals(active, ((ImageView) run.view(R.id.indicator_shuffle)).getColorFilter());
		assertEquals(active, ((ImageView) run.view(R.id.indicator_repeat)).getColorFilter());
	}

	@Test
	public void shareFromTheMenuAndFromTheContextMenu() throws Exception {
		menu(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The menu shares the current track, which is track 0 on a fresh screen, with only its
		// title in the text.
		assertEquals("Listening to " + run.titles[0], share.getStringExtra(Intent.EXTRA_TEXT));

		// A remote file is shared with its address
		int file = index("file");
		contextMenu(file, R.string.audio_context_menu_share);
		share = shadowOf(screen).getNextStartedActivity();
		assertEquals("Listening to " + run.titles[file] + " " + run.files[file], share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoOfABundledTrackShowsItsTags() throws Exception {
		contextMenu(0, R.string.audio_context_menu_track_info);

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(run.titles[0], info(dialog, R.id.title_text));
		assertEquals("Artist 0", info(dialog, R.id.artist_text));
		assertEquals("-", info(dialog, R.id.album_text));
		assertEquals("2024", info(dialog, R.id.year_text));
		assertEquals("-", info(dialog, R.id.shoutcast_text));
		assertEquals(run.app.getResources().getStringArray(run.app.getResources().getIdentifier(
				name + "_track_descriptions", "array", run.app.getPackageName()))[0], info(dialog, R.id.description_text));
	}

	@Test
	public void aShownTrackInfoIsNotSavedAsPendingForARotation() throws Exception {
		contextMenu(0, R.string.audio_context_menu_track_info);

		Bundle state = new Bundle();
		run.controller.saveInstanceState(state);
		// The saved state is read right after the dialog shows, when the track info has already
		// arrived; it must not hold the "GettingTrackInfo" key.
		assertFalse(state.containsKey("GettingTrackInfo"));
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatusPageAndRemembersAFailingOne() throws Exception {
		int live = index("stream");
		// The status page is a comma-separated line. The asserts below show how it is read: 3
		// listeners, 10 peak, 100 allowed, 5 unique, 128 kbit/s, and "Coo FM" added to the title.
		run.pages.put("/7.html", "<html><body>3,1,10,100,5,128,Coo FM</body></html>");
		contextMenu(live, R.string.audio_context_menu_track_info);

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(run.titles[live] + "\n\nCoo FM", info(dialog, R.id.title_text));
		assertEquals("The stream is online\nListeners: 3 (5 unique)\nPeak listeners: 10\nMost listeners allowed: 100\n"
				+ "Bitrate: 128 kbit/s", info(dialog, R.id.shoutcast_text));
		closeTrackInfo();

		run.pages.remove("/7.html");
		// With the page gone the server answers 404. The first failing open asks for the page
		// once, and the second does not ask again, so the total over the whole test is two
		// requests: one that succeeded and one that failed.
		for (int i = 0; i < 2; i++) {
			contextMenu(live, R.string.audio_context_menu_track_info);
			dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			assertEquals(run.titles[live], info(dialog, R.id.title_text));
			assertEquals("-", info(dialog, R.id.shoutcast_text));
			closeTrackInfo();
		}
		assertEquals(2, Collections.frequency(run.requests, "/7.html"));
	}

	@Test
	public void ringtoneNotificationAndAlarmGoThroughTheWriteSettingsAndPermissionDialogs() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = (AppOpsManager) run.app.getSystemService(Context.APP_OPS_SERVICE);
		// Write settings starts out refused, so the ringtone item first shows the dialog that
		// leads to the system settings screen.
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), run.app.getPackageName(), AppOpsManager.MODE_ERRORED);

		contextMenu(0, R.string.audio_context_menu_ringtone);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), run.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// The op is allowed before the result is delivered, so the screen finds the permission
		// granted and moves on to ask for storage.
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);

		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
		shadowOf(run.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		run.idle();

		// Now allowed, the other two are set at once
		contextMenu(0, R.string.audio_context_menu_notification_sound);
		contextMenu(0, R.string.audio_context_menu_alarm_sound);
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		// Only the ringtone call had to go through the dialogs. SetRingtoneService is neither
		// AudioService nor a playlist manager, so idle() keeps its three start intents in
		// run.started, in the order of the taps: ringtone, notification, alarm.
		assertEquals(3, run.started.size());
		for (int i = 0; i < types.length; i++) {
			Intent intent = run.started.get(i);
			assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
			assertEquals(types[i], intent.getIntExtra("com.syrefen.burung.merpati.dara.SetRingtoneService.RINGTONE_TYPE", 0));
			// Each intent is run by hand, and each must leave a default sound URI for its own
			// type.
			Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(run.app, types[i]));
		}
	}

	@Test
	public void refreshExpandsTheM3uEntryAgain() throws Exception {
		String m3u = run.files[index("playlist")];
		// The new page has one entry instead of two, so after the refresh the list has exactly as
		// many rows as the arrays have entries, with "Extra Three" last.
		run.pages.put(ScreenRun.path(m3u), "#EXTM3U\n#EXTINF:30,Extra Three\nextra3.wav\n");
		MenuItem refresh = ((Toolbar) run.view(R.id.action_bar)).getMenu().findItem(R.id.refresh);

		screen.onOptionsItemSelected(refresh);
		// The refresh item shows its action view while the expand is pending and collapses it once
		// idle() has run the manager and its result has arrived.
		assertTrue(refresh.isActionViewExpanded());
		run.idle();

		assertFalse(refresh.isActionViewExpanded());
		List<String> rows = run.rows();
		assertEquals("Extra Three", rows.get(rows.size() - 1));
		assertEquals(run.titles.length, rows.size());
	}

	/** The manager's broadcasts of this kind since the last call, and the status each carries. */
	private List<String> broadcasts(String kind) {
		List<String> statuses = new ArrayList<String>();
		for (Intent intent : shadowOf(run.app).getBroadcastIntents()) {
			if (intent.getAction().equals(MANAGER + name + ".PlaylistManager.broadcast." + kind)) {
				statuses.add(intent.getStringExtra(MANAGER + "PlaylistManager.extra.STATUS"));
			}
		}
		// Clearing after each read is what limits every call to the broadcasts sent since the
		// previous one.
		shadowOf(run.app).clearBroadcastIntents();
		return statuses;
	}

	@SuppressWarnings("unchecked")
	@Test
	public void theManagerReportsACancelledExpandOnceAndAnUnreadableSavedListAsAnError() throws Exception {
		screen.onOptionsItemSelected(((Toolbar) run.view(R.id.action_bar)).getMenu().findItem(R.id.refresh));
		// The expand intent is taken from the queue before any idle, so idle() never runs it and
		// the test controls when it is handled.
		Intent expand = shadowOf(run.app).getNextStartedService();
		Class<IntentService> manager = (Class<IntentService>) Class.forName(expand.getComponent().getClassName());
		IntentServiceController<IntentService> service = Robolectric.buildIntentService(manager, expand).create();
		// The cancel command reaches the service through onStartCommand before the queued expand
		// is handled. The earlier broadcasts are then cleared, so the list read afterwards holds
		// only what handling the expand produced: one CANCELLED_EXPANDING.
		service.get().onStartCommand(new Intent(MANAGER + name + ".PlaylistManager.action.CANCEL"), 0, 1);
		broadcasts("ERROR");
		service.handleIntent();
		assertEquals(Arrays.asList("CANCELLED_EXPANDING"), broadcasts("ERROR"));

		// An empty private file under this name is what the LOAD action is given, and it must be
		// reported as PLAYLIST_NOT_LOADED with ERROR_LOADING.
		run.app.openFileOutput("unreadable", Context.MODE_PRIVATE).close();
		Intent load = new Intent(MANAGER + name + ".PlaylistManager.action.LOAD")
				.putExtra(MANAGER + "PlaylistManager.extra.FILENAME", "unreadable");
		Robolectric.buildIntentService(manager, load).create().handleIntent();
		assertEquals(Arrays.asList("ERROR_LOADING"), broadcasts("PLAYLIST_NOT_LOADED"));
	}

	@Test
	public void goToCurrentTrackSaysThereIsNone() throws Exception {
		menu(R.id.goto_current_track);
		// The asserted toast is no_current_track, even though the screen was opened playing its
		// first track.
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void upGoesBackToTheStart() {
		ActionBar actionBar = ((AppCompatActivity) screen).getSupportActionBar();
		assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

		shadowOf(screen).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(StartActivity.class.getName(), up.getComponent().getClassName());
		// Up starts the start activity with CLEAR_TOP set and finishes this screen.
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void downloadMenuGroupsReachTheAudioCache() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		int file = index("file");
		// Groups 11 (download and play) and 12 (download), which no screen adds to its menu
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		for (int group : new int[] {11, 12}) {
			// The item ID carries the row position, so both group items act on the remote file.
			screen.onContextItemSelected(menu.add(group, file, 0, "download"));
			run.idle();
		}

		assertEquals(2, run.started.size());
		for (int i = 0; i < 2; i++) {
			Intent intent = run.started.get(i);
			assertEquals(AudioCacheService.class.getName(), intent.getComponent().getClassName());
			// Each AudioCacheService command is run on its own, and the FileDownloader intent it
			// starts is taken straight from the queue. That intent carries the file's address, and
			// AUTOPLAY is true only for group 11.
			Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
			Intent download = shadowOf(run.app).getNextStartedService();
			assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
			assertEquals(run.files[file], download.getStringExtra("com.syrefen.burung.merpati.dara.extra.FROM_URI"));
			assertEquals(i == 0, download.getBooleanExtra("com.syrefen.burung.merpati.dara.extra.AUTOPLAY", false));
		}
	}
}
