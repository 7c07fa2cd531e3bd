package com.syrefen.burung.merpati.dara;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's server status page (SHOUTcast v1 http://host:port/7.html). On failure the
 * listener gets onError(url, code), then onLoaded(TrackMetadata.empty()).
 */
public class MetadataFetchTask extends TrackInfoTask<String> {
	/** HTTP error or not a status page. */
	public static final int ERROR_NO_STATUS_PAGE = -1;
	/** Timeout or IO error: may work next time. */
	public static final int ERROR_NETWORK = -2;
	/** Status page fetched but unparsable. */
	public static final int ERROR_PARSE = -3;

	public interface LoadListener {
		void onLoaded(TrackMetadata metadata);

		void onError(String url, int code);
	}

	// A SHOUTcast server sends the stream itself, not the page, to a client that is not a browser
	private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36";
	private static final int TIMEOUT_MILLIS = 10000;
	// The page is short; reading stops here should the server send something endless
	private static final int MAX_PAGE_CHARS = 16384;
	// The body is one line: currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle
	private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private final LoadListener listener;
	private String url;
	private int error;

	public MetadataFetchTask(LoadListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(String... params) {
		url = params[0];
		StringBuilder html = new StringBuilder();
		try {
			URL stream = new URL(url);
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) page.openConnection();
			try {
				connection.setConnectTimeout(TIMEOUT_MILLIS);
				connection.setReadTimeout(TIMEOUT_MILLIS);
				connection.setRequestProperty("User-Agent", USER_AGENT);
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					error = ERROR_NO_STATUS_PAGE;
					return null;
				}
				Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
				char[] buffer = new char[1024];
				int count;
				while (html.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1) {
					html.append(buffer, 0, count);
				}
				reader.close();
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			error = ERROR_NETWORK;
			return null;
		}

		Matcher body = BODY.matcher(html);
		String[] fields = body.find() ? body.group(1).split(",", 7) : new String[0];
		if (fields.length < 7) {
			error = ERROR_NO_STATUS_PAGE;
			return null;
		}
		TrackMetadata metadata = new TrackMetadata();
		try {
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.status = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			error = ERROR_PARSE;
			return null;
		}
		metadata.songTitle = fields[6];
		return metadata;
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		if (metadata == null) {
			listener.onError(url, error);
			// The info dialog still opens, with the title and description only
			metadata = TrackMetadata.empty();
		}
		listener.onLoaded(metadata);
	}
}
