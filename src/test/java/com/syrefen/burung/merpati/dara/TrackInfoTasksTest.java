/*
 * Robolectric tests for three background tasks: MetadataFetchTask, which fetches a station's
 * status page over HTTP, and AssetInfoTask and StreamMetadataTask, which read tags through
 * MediaMetadataRetriever. AsyncTask work is redirected to a single-thread executor, and finish()
 * drains it and then idles the main looper so that callbacks posted there run. The listener and
 * the callback log each call into calls and add a suffix when a call runs off the main thread, so
 * a wrong thread shows up as a mismatched string. Local HttpServer instances serve fixed bodies,
 * and an optional latch pair lets a test hold a response mid-request.
 */
package com.syrefen.burung.merpati.dara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final List<String> calls = new ArrayList<String>();
	/**
	 * Gets an entry only from onLoaded and onMetadata, not from onError. Its indices therefore
	 * count only the calls that carry a result.
	 */
	private final List<TrackMetadata> results = new ArrayList<TrackMetadata>();
	private ExecutorService background;
	private final List<HttpServer> servers = new ArrayList<HttpServer>();
	/**
	 * Written on the server's handler thread and read on the test thread, so it is volatile. It
	 * keeps only the most recent request's header.
	 */
	private volatile String userAgent;

	private final MetadataFetchTask.LoadListener listener = new MetadataFetchTask.LoadListener() {
		@Override
		public void onLoaded(TrackMetadata metadata) {
			// Compared by identity, so "loaded empty" is logged only when the task hands back the
			// very instance TrackMetadata.empty() returns.
			record(metadata == TrackMetadata.empty() ? "loaded empty" : "loaded");
			results.add(metadata);
		}

		@Override
		public void onError(String url, int code) {
			record("error " + url + " " + code);
		}
	};

	private final MetadataCallback callback = new MetadataCallback() {
		@Override
		public void onMetadata(TrackMetadata metadata) {
			record("metadata");
			results.add(metadata);
		}
	};

	@Before
	public void setUp() {
		// A new executor is needed for each test because finish() shuts it down. Its single thread
		// runs tasks one at a time in execute order, which keeps the failure test's log order
		// predictable.
		background = Executors.newSingleThreadExecutor();
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	@After
	public void tearDown() {
		// shutdownNow interrupts a task still blocked when a test has failed before reaching
		// finish().
		background.shutdownNow();
		for (HttpServer server : servers) {
			server.stop(0);
		}
	}

	@Test
	public void statusPageIsParsedIntoItsFields() throws Exception {
		// The server answers only /7.html, while the task is given the stream URL, so the test
		// relies on the task requesting /7.html on the same host. The seventh field itself
		// contains a comma, and the assertion expects "Artist - Song, live" to stay whole.
		String base = serve("/7.html", "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
				+ "<body>3,1,5,100,4,128,Artist - Song, live</body></html>", null);

		new MetadataFetchTask(listener).execute(base + "/;stream.mp3");
		finish();

		assertEquals(Arrays.asList("loaded"), calls);
		TrackMetadata metadata = results.get(0);
		assertEquals(3, metadata.currentListeners);
		assertEquals(1, metadata.status);
		assertEquals(5, metadata.peakListeners);
		assertEquals(100, metadata.maxListeners);
		assertEquals(4, metadata.uniqueListeners);
		assertEquals(128, metadata.bitrate);
		assertEquals("Artist - Song, live", metadata.getSongTitle());
		// The request must send a browser-style User-Agent.
		assertTrue(userAgent.startsWith("Mozilla/"));
	}

	@Test
	public void failuresReportTheirCodeWithTheUrlThenEmptyMetadata() throws Exception {
		// page is served but lacks the comma list, and missing has no /7.html context, so it gets
		// a 404. Both expect ERROR_NO_STATUS_PAGE. In garbled the third field "x" is not a number,
		// so it expects ERROR_PARSE.
		String page = serve("/7.html", "<html><body>Welcome to our radio</body></html>", null) + "/page";
		String missing = serve("/other", "", null) + "/missing";
		String garbled = serve("/7.html", "<body>1,1,x,100,1,128,Song</body>", null) + "/garbled";
		// Binding port 0 and then closing the socket leaves a local port with nothing listening,
		// so connecting to it is expected to fail with ERROR_NETWORK.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		String unreachable = "http://127.0.0.1:" + closed.getLocalPort() + "/live";
		closed.close();

		for (String url : new String[]{page, missing, garbled, unreachable}) {
			new MetadataFetchTask(listener).execute(url);
		}
		finish();

		// Each failure yields onError with the URL exactly as given, followed by onLoaded with the
		// empty metadata.
		assertEquals(Arrays.asList(
				"error " + page + " " + MetadataFetchTask.ERROR_NO_STATUS_PAGE, "loaded empty",
				"error " + missing + " " + MetadataFetchTask.ERROR_NO_STATUS_PAGE, "loaded empty",
				"error " + garbled + " " + MetadataFetchTask.ERROR_PARSE, "loaded empty",
				"error " + unreachable + " " + MetadataFetchTask.ERROR_NETWORK, "loaded empty"), calls);
	}

	@Test
	public void cancelledTaskReportsNothing() throws Exception {
		CountDownLatch requested = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		// With latches, the handler signals that the request arrived, then holds its answer until
		// release is counted down.
		String base = serve("/7.html", "<body>1,1,5,100,1,128,Song</body>", new CountDownLatch[]{requested, release});

		MetadataFetchTask task = new MetadataFetchTask(listener);
		task.execute(base + "/");
		assertTrue(requested.await(10, TimeUnit.SECONDS));
		// The cancel is issued while the request is in flight. The release afterwards lets the
		// handler finish, and the task must then report neither a result nor an error.
		task.cancel(true);
		release.countDown();
		finish();

		assertEquals(new ArrayList<String>(), calls);
	}

	@Test
	public void tagTasksDeliverArtistAlbumAndYear() throws Exception {
		AssetFileDescriptor afd = openFile();
		// The shadow returns these tags only for a source with this same descriptor, offset and
		// length.
		DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bird");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Songs");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		String remote = "http://127.0.0.1/track.mp3";
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dove");

		new AssetInfoTask(callback).execute(afd);
		new StreamMetadataTask(callback).execute(remote);
		finish();

		assertEquals(Arrays.asList("metadata", "metadata"), calls);
		assertEquals("Bird", results.get(0).artist);
		assertEquals("Songs", results.get(0).album);
		assertEquals("1999", results.get(0).year);
		// The asset task must close the descriptor it was given once it has read the tags.
		assertFalse(afd.getFileDescriptor().valid());
		assertEquals("Dove", results.get(1).artist);
		// Tags the shadow does not hold come back as empty strings, not null.
		assertEquals("", results.get(1).album);
		assertEquals("", results.get(1).year);
	}

	@Test
	public void tagTasksDeliverNullWhenNoTagsCanBeRead() throws Exception {
		String broken = "http://127.0.0.1/broken.mp3";
		// Makes setting this URL as the data source throw.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException("no media"));

		// This fresh descriptor has no registered tags. Both it and the throwing URL must yield a
		// null result through onMetadata rather than being skipped.
		new AssetInfoTask(callback).execute(openFile());
		new StreamMetadataTask(callback).execute(broken);
		finish();

		assertEquals(Arrays.asList("metadata", "metadata"), calls);
		assertNull(results.get(0));
		assertNull(results.get(1));
	}

	private void record(String call) {
		// Appends the suffix whenever the callback runs off the main looper's thread, so the
		// exact-list assertions also check the thread.
		calls.add(Thread.currentThread() == Looper.getMainLooper().getThread() ? call : call + " off the main thread");
	}

	/** Waits for the background work, then runs what it posted to the main thread. */
	private void finish() throws InterruptedException {
		// shutdown lets queued tasks finish but accepts no new ones, so finish() can only be
		// called once per test.
		background.shutdown();
		// Fails the test if the background work hangs instead of blocking indefinitely.
		assertTrue(background.awaitTermination(20, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private AssetFileDescriptor openFile() throws IOException {
		File file = folder.newFile();
		FileOutputStream out = new FileOutputStream(file);
		// The content is never read for tags, which come from the shadow. It only gives the file a
		// nonzero length.
		out.write(new byte[64]);
		out.close();
		// The descriptor covers the whole file, from offset 0 to file.length().
		return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
	}

	/** Serves body at path on 127.0.0.1; latches[0] counts the request down, the answer waits for latches[1]. */
	private String serve(String path, final String body, final CountDownLatch[] latches) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext(path, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// Records the header of every request, so the latest one wins.
				userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
				if (latches != null) {
					latches[0].countDown();
					try {
						// The wait is capped so a test that never releases cannot hang the server
						// thread indefinitely.
						latches[1].await(10, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						// Restores the interrupt flag so shutdown can still see it.
						Thread.currentThread().interrupt();
					}
				}
				byte[] bytes = body.getBytes("UTF-8");
				exchange.sendResponseHeaders(200, bytes.length);
				OutputStream out = exchange.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
		server.start();
		servers.add(server);
		// Returns the base URL with no trailing slash. Callers append a path, which the failure
		// test also uses to tell its URLs apart.
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}
}
