/*
 * Robolectric tests that run SetRingtoneService with the same extras the screens send, then check
 * the result three ways: the broadcasts a receiver registered before each test collects, the
 * default sound RingtoneManager reports for the type, and the MediaStore row and bytes behind that
 * default URI. setSound runs the intent synchronously and then idles the main looper, so the
 * service's broadcasts have arrived before any assertion runs. The cases cover a bundled asset set
 * as each of the three sound types, a file downloaded from a local HTTP server, and a missing
 * asset that must produce only an error.
 */
package com.syrefen.burung.merpati.dara;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Every extra name and action is namespaced with this prefix. If it does not match the
	 * service's, the service gets no item and the receiver hears nothing.
	 */
	private static final String PREFIX = "com.syrefen.burung.merpati.dara.SetRingtoneService.";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds action names in the order they arrive. Tests read it by position, so each setSound
	 * call adds to it in sequence.
	 */
	private final List<String> broadcasts = new ArrayList<>();

	@Before
	public void listen() {
		// One filter covers both outcomes, so every test can assert exactly which of the two
		// actions was sent and how many times.
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction());
			}
		}, filter);
	}

	private void setSound(AudioItem item, int type) {
		// The intent as the screens build it (Audio270302.setAsRingtoneOrSound)
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(PREFIX + "AUDIO_ITEM", item);
		intent.putExtra(PREFIX + "AUDIO_FOLDER", "Audio270302");
		intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
		// handleIntent runs the service's work on the test thread, so the copy or download is
		// complete when this returns.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		// Receivers are dispatched through the main looper. Without this idle, broadcasts would
		// still be empty when the assertions run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Checks that the default sound of this type is a MediaStore entry of that type in its folder, holding these bytes. */
	private void assertDefaultIs(int type, String folder, String flag, String name, byte[] content) throws IOException {
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		Cursor cursor = app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.RELATIVE_PATH,
				MediaStore.MediaColumns.DISPLAY_NAME, flag}, null, null, null);
		assertTrue(cursor.moveToFirst());
		// RELATIVE_PATH comes back with a trailing slash, e.g. "Ringtones/". Stripping slashes
		// makes it comparable with Environment.DIRECTORY_RINGTONES.
		assertEquals(folder, cursor.getString(0).replace("/", ""));
		assertEquals(name, cursor.getString(1));
		// The type's flag column must be 1, meaning the row is marked as a sound of that type.
		assertEquals(1, cursor.getInt(2));
		cursor.close();
		assertArrayEquals(content, read(app.getContentResolver().openInputStream(uri)));
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) != -1)
			out.write(buffer, 0, count);
		in.close();
		return out.toByteArray();
	}

	@Test
	public void bundledTrackBecomesTheDefaultRingtoneNotificationAndAlarmSound() throws Exception {
		// The expected bytes are read straight from the bundled asset, so the stored copy must
		// match it byte for byte.
		byte[] asset = read(app.getAssets().open("Audio270302/morning.wav"));
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_ALARM};
		// The three arrays are parallel: index 0 is ringtone, 1 notification, 2 alarm. Each pass
		// adds exactly one broadcast, so broadcasts.get(i) is this pass's.
		for (int i = 0; i < types.length; i++) {
			setSound(new AudioItem("morning.wav", "Morning Coo", "", AudioItem.TrackType.ASSET), types[i]);

			assertDefaultIs(types[i], dirs[i], flags[i], "morning.wav", asset);
			assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(i));
		}
		assertEquals(3, broadcasts.size());
	}

	@Test
	public void remoteFileIsDownloadedIntoTheSharedFolder() throws Exception {
		final byte[] body = "ID3 remote tone".getBytes("US-ASCII");
		// Port 0 lets the OS choose a free port, which is read back when the URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tones/remote.mp3", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tones/remote.mp3";
			// A FILE item carries the URL as its first field. The assertion below expects the
			// stored display name to be the URL's last path segment, "remote.mp3".
			setSound(new AudioItem(url, "", "", AudioItem.TrackType.FILE), RingtoneManager.TYPE_NOTIFICATION);
		} finally {
			// Stopping the server here is safe for the download because handleIntent is
			// synchronous. finally frees the port even when the service throws.
			server.stop(0);
		}

		assertDefaultIs(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
				MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "remote.mp3", body);
		assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(0));
	}

	@Test
	public void missingAssetBroadcastsErrorAndLeavesTheDefaultAlone() {
		setSound(new AudioItem("missing.mp3", "Missing", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE);

		assertEquals(1, broadcasts.size());
		assertEquals(PREFIX + "ERROR", broadcasts.get(0));
		// Null shows that no default ringtone was written at all, since each test starts from a
		// fresh environment.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		Cursor cursor = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		// Besides the default being untouched, no partial MediaStore entry may be left behind.
		assertEquals(0, cursor.getCount());
		cursor.close();
	}
}
