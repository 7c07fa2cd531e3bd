/*
 * Sets a track as a system sound on the IntentService worker thread. onHandleIntent reads the
 * item, the asset folder and the sound type, and setSound copies the bytes, registers them with
 * MediaStore and makes that entry the default. The outcome goes out as a broadcast. On Android 10
 * and later the bytes are written through the new MediaStore entry; before that they are written
 * into the public folder first and then registered by path.
 */
package com.syrefen.burung.merpati.dara;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies the bundled or remote file into
 * the shared folder for that kind of sound, adds it to MediaStore as that kind and makes it the
 * default. Broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
	private static final String EXTRA_AUDIO_ITEM = "com.syrefen.burung.merpati.dara.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.syrefen.burung.merpati.dara.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.syrefen.burung.merpati.dara.SetRingtoneService.RINGTONE_TYPE";
	private static final String BROADCAST_RINGTONE_SET = "com.syrefen.burung.merpati.dara.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_ERROR = "com.syrefen.burung.merpati.dara.SetRingtoneService.ERROR";
	private static final String EXTRA_ERROR_MESSAGE = "com.syrefen.burung.merpati.dara.extra.ERROR_MESSAGE";

	/**
	 * Used for both connecting and reading, so a stalled server ends in an IOException and an
	 * ERROR broadcast.
	 */
	private static final int TIMEOUT_MS = 15000;

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type means ringtone; getDirectory also sends any unknown type to the ringtones
		// folder.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		Intent result;
		try {
			setSound(item, folder, type);
			result = new Intent(BROADCAST_RINGTONE_SET);
		} catch (IOException | SecurityException e) {
			result = new Intent(BROADCAST_ERROR);
			result.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
		}
		// Receivers must list CATEGORY_DEFAULT in their filter to match these broadcasts.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(result);
	}

	private void setSound(AudioItem item, String folder, int type) throws IOException {
		String dir = getDirectory(type);
		String name = new File(item.isAsset() ? item.url : Uri.parse(item.url).getPath()).getName();
		// Once opened, the stream is closed in the finally below on every path.
		InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.url) : openRemote(item.url);
		try {
			// The MediaStore entry of this kind of sound
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
			// An unknown extension leaves MIME_TYPE unset.
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
			if (mimeType != null)
				values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
			// Exactly one flag is true for each of the three known types; any other type gets
			// none.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

			Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// MediaStore places the file in the shared folder; the copy is written through it
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
				uri = getContentResolver().insert(table, values);
				if (uri != null) {
					try {
						copy(in, getContentResolver().openOutputStream(uri));
					} catch (IOException e) {
						// A failed write deletes the half-made entry before the exception goes on.
						getContentResolver().delete(uri, null, null);
						throw e;
					}
				}
			} else {
				// The copy goes into the shared folder and MediaStore takes its path, in place of an
				// earlier entry for it
				File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
				file.getParentFile().mkdirs();
				copy(in, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				// Removing any old row with this path first avoids two entries for the overwritten
				// file.
				getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
				uri = getContentResolver().insert(table, values);
			}
			// A failed insert on either branch becomes an IOException, so ERROR is broadcast and
			// no default is set.
			if (uri == null)
				throw new IOException("MediaStore did not take " + name);

			// Make it the default sound of this kind
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} finally {
			in.close();
		}
	}

	/**
	 * Closes only the output; setSound owns and closes the input.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
		} finally {
			out.close();
		}
	}

	/**
	 * The folder name serves as RELATIVE_PATH on Android 10 and later, and as the public directory
	 * name before.
	 */
	private static String getDirectory(int type) {
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}

	private static InputStream openRemote(String url) throws IOException {
		URLConnection connection = new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		return connection.getInputStream();
	}
}
