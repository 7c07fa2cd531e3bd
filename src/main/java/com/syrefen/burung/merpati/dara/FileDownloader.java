/*
 * An IntentService worker that fetches FROM_URI over HTTP into TO_PATH and reports each outcome as
 * a broadcast carrying FROM_URI. Start requests run one at a time in onHandleIntent on the
 * service's worker thread. onStartCommand runs on the main thread, and its only effect on a
 * running job is to set the volatile cancelled flag when a CANCEL names the uri held in
 * downloadingUri. The copy loop checks that flag between buffers. A job that fetches sends
 * DOWNLOADING first and then ends in a DOWNLOADED, CANCELLED or ERROR broadcast.
 */
package com.syrefen.burung.merpati.dara;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH, one file at a time, and reports it with the
 * FileDownloader.broadcast.DOWNLOADING/DOWNLOADED/CANCELLED/ERROR broadcasts.
 */
public class FileDownloader extends IntentService {

	private static final String ACTION_CANCEL = "com.syrefen.burung.merpati.dara.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.syrefen.burung.merpati.dara.FileDownloader.broadcast.";
	private static final String EXTRA = "com.syrefen.burung.merpati.dara.extra.";
	private static final int TIMEOUT_MS = 30000;

	/**
	 * Set only while a fetch runs, so a CANCEL for a uri that is still queued matches nothing and
	 * that download later goes ahead.
	 */
	private volatile String downloadingUri;
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * A CANCEL for the running download takes effect here, at once; it is still queued, as a
	 * no-op, so that IntentService stops itself after the last job.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
			if (uri != null && uri.equals(downloadingUri)) {
				cancelled = true;
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
		final String path = intent.getStringExtra(EXTRA + "TO_PATH");
		final boolean autoplay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
		final File file = new File(path);
		// Without OVERWRITE a file already at the path is kept and counts as downloaded.
		if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
			sendDownloaded(uri, path, autoplay);
			return;
		}
		// The download goes to a part file first, so the path only ever holds a whole file.
		final File part = new File(path + ".part");
		// Reset for each job, so a cancel meant for an earlier download cannot stop this one.
		cancelled = false;
		downloadingUri = uri;
		HttpURLConnection connection = null;
		try {
			final Intent downloading = broadcast("DOWNLOADING", uri);
			downloading.putExtra(EXTRA + "TO_PATH", path);
			sendBroadcast(downloading);
			connection = (HttpURLConnection) new URL(uri).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			final int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				sendError(uri, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			final String type = connection.getContentType();
			final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (type != null && unacceptable != null
					&& unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
				sendError(uri, "Unacceptable content type " + type + ": " + uri);
				return;
			}
			final InputStream in = connection.getInputStream();
			final OutputStream out = new FileOutputStream(part);
			try {
				final byte[] buffer = new byte[8192];
				int count;
				// The flag is tested before each read, so a cancel takes effect only once the read
				// in progress returns or times out.
				while (!cancelled && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
				in.close();
			}
			// A cancel that lands after the last read still discards the finished part file.
			if (cancelled) {
				part.delete();
				sendBroadcast(broadcast("CANCELLED", uri));
			} else if (part.renameTo(file)) {
				sendDownloaded(uri, path, autoplay);
			} else {
				part.delete();
				sendError(uri, "Unable to write " + path);
			}
		} catch (IOException e) {
			part.delete();
			sendError(uri, e.toString());
		} finally {
			// Cleared in every outcome, so a later CANCEL for this uri is ignored.
			downloadingUri = null;
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Every broadcast carries the uri so receivers can match it to their item, and each has
	 * CATEGORY_DEFAULT added.
	 */
	private Intent broadcast(String name, String uri) {
		final Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "FROM_URI", uri);
		return intent;
	}

	private void sendDownloaded(String uri, String path, boolean autoplay) {
		final Intent intent = broadcast("DOWNLOADED", uri);
		intent.putExtra(EXTRA + "TO_PATH", path);
		intent.putExtra(EXTRA + "AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}

	private void sendError(String uri, String message) {
		final Intent intent = broadcast("ERROR", uri);
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}
}
