/*
 * Robolectric tests of AudioCacheService against a local HTTP server on a random port. Each test
 * sends start commands to the service; runStartedServices and await then drive the helper services
 * it starts and the main looper until a broadcast or state appears. setUp serves a valid audio
 * body, an HTML page and a slow endless stream, registers a receiver that records the cache
 * broadcasts, and creates the service. tearDown destroys the helpers and stops the server.
 * Assertions read back broadcasts, files on disk and the service's per-URI state.
 */
package com.syrefen.burung.merpati.dara;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Action, broadcast and extra names are built by appending a suffix such as DOWNLOAD or
     * FROM_URI to these prefixes.
     */
    private static final String ACTION = "com.syrefen.burung.merpati.dara.AudioCache.action.";
    private static final String BROADCAST = "com.syrefen.burung.merpati.dara.AudioCache.broadcast.";
    private static final String EXTRA = "com.syrefen.burung.merpati.dara.extra.";
    /**
     * Only the bytes matter: the saved file is compared with them, and the server labels them
     * audio/mpeg.
     */
    private static final byte[] AUDIO = "ID3 not really an mp3, but audio/mpeg".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final Map<String, ServiceController<?>> helpers = new HashMap<>();
    private final List<String> helperJobs = new ArrayList<>();
    private HttpServer server;
    private String base;
    /**
     * Written on the server's thread and read on the test thread, hence volatile.
     */
    private volatile String acceptHeader;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * A shared counter, so every startCommand, to the cache service or to a helper, gets a new
     * start id.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        // Answers HTTP 200 with an HTML content type, which the service must refuse despite the
        // .mp3 name.
        server.createContext("/page.mp3", exchange -> {
            byte[] html = "<html><body>Not found</body></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, html.length);
            exchange.getResponseBody().write(html);
            exchange.close();
        });
        // Sends a chunk every 20 ms until the client goes away (at most 10 s).
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 makes the server send the body chunked, with no length known in
            // advance, so the download stays open as long as chunks keep coming.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream body = exchange.getResponseBody()) {
                for (int i = 0; i < 500; i++) {
                    body.write(new byte[1024]);
                    body.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // the downloader hung up
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction(BROADCAST + name);
        }
        // Added so that broadcasts carrying CATEGORY_DEFAULT still match; a filter without it
        // would reject them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        startCacheService();
    }

    @After
    public void tearDown() {
        for (ServiceController<?> helper : helpers.values()) {
            helper.destroy();
        }
        server.stop(0);
    }

    private void startCacheService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    private void send(String action, String extra, String value) {
        Intent intent = new Intent(ACTION + action, null, app, AudioCacheService.class);
        intent.putExtra(EXTRA + extra, value);
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * Runs the intents the cache service started, each on one instance per helper service (as
     * Android would), so a CANCEL reaches the running download; their jobs run on their own threads.
     */
    private void runStartedServices() {
        Intent intent;
        // Drains the start requests the app recorded, in order, and stops when none are left.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // Logs 'SimpleClassName FILENAME' for each job, e.g. 'AudioCacheLoader a.dat', which
            // the queueFile test compares in order.
            helperJobs.add(name.substring(name.lastIndexOf('.') + 1) + " " + intent.getStringExtra(EXTRA + "FILENAME"));
            ServiceController<?> helper = helpers.get(name);
            // One controller per class, like Android's single instance per service, so a later
            // intent such as a cancel reaches the instance already running the job.
            if (helper == null) {
                helper = Robolectric.buildService(serviceClass(name), intent).create();
                helpers.put(name, helper);
            }
            helper.withIntent(intent).startCommand(0, ++startId);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            // The name comes from the started intent's component; a class that cannot be found
            // fails the test.
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Polls every 10 ms for up to 10 s. Each round runs newly started helpers and drains the main
     * looper before checking, because broadcasts and state changes reach the test only through
     * them.
     */
    private void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    private Intent awaitBroadcast(String name) throws Exception {
        await(() -> lastBroadcast(name) != null);
        return lastBroadcast(name);
    }

    /**
     * Searches from the newest, so a repeated broadcast yields the latest one; returns null if
     * none has arrived.
     */
    private Intent lastBroadcast(String name) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if ((BROADCAST + name).equals(received.get(i).getAction())) {
                return received.get(i);
            }
        }
        return null;
    }

    private String download(String path) throws Exception {
        String uri = base + path;
        send("DOWNLOAD", "FROM_URI", uri);
        return uri;
    }

    @Test
    public void downloadSavesTheServedFileAndASecondDownloadFindsItInTheCache() throws Exception {
        String uri = download("/track.mp3");
        Intent downloaded = awaitBroadcast("DOWNLOADED");

        assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        File file = new File(downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        // The broadcast path must equal the service's stored path and lie under its cache
        // directory.
        assertEquals(service.getFilePath(uri), file.getPath());
        assertTrue(file.getPath().startsWith(service.getCachePath()));
        assertTrue(service.isSaved(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(uri));
        assertEquals("audio/*", acceptHeader);

        // A second download of the same URI must answer ALREADY_IN_CACHE with the same path, leave
        // the status READY and start no helper.
        send("DOWNLOAD", "FROM_URI", uri);
        Intent already = awaitBroadcast("ALREADY_IN_CACHE");
        assertEquals(file.getPath(), already.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.CacheState.READY, service.getStatus(uri));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void anHtmlAnswerIsRefusedWithAnError() throws Exception {
        String uri = download("/page.mp3");
        Intent error = awaitBroadcast("ERROR");

        // The message names the refused content type, and the FILE extra carries the URI.
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
        assertEquals(CacheItem.CacheState.ERROR, service.getStatus(uri));
        assertFalse(service.isSaved(uri));
        // No file may remain at the path the service assigned.
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void cancelDownloadDuringADownloadEndsCancelled() throws Exception {
        String uri = download("/slow.mp3");
        // Waits until the slow download is really running before cancelling it.
        await(() -> service.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);

        service.cancelDownload(uri);
        await(() -> service.getStatus(uri) == CacheItem.CacheState.CANCELLED);

        assertFalse(service.isSaved(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
        // Neither the final file nor its .part file may be left behind.
        assertFalse(new File(service.getFilePath(uri) + ".part").exists());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        String uri = download("/track.mp3");
        File file = new File(awaitBroadcast("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));

        send("DELETE", "FROM_URI", uri);
        Intent deleted = awaitBroadcast("DELETED");

        assertEquals(uri, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isSaved(uri));
        // After the delete the item is back to READY and no longer saved.
        assertEquals(CacheItem.CacheState.READY, service.getStatus(uri));

        // A delete that ends after the service is destroyed is still reported
        received.clear();
        download("/track.mp3");
        awaitBroadcast("DOWNLOADED");
        send("DELETE", "FROM_URI", uri);
        // The cache service is destroyed right after the DELETE is sent; the DELETED broadcast
        // must still arrive.
        controller.destroy();
        assertEquals(uri, awaitBroadcast("DELETED").getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void aSavedCacheIsLoadedByANewServiceInstance() throws Exception {
        String uri = base + "/track.mp3";
        // Sets the fields directly, so the save records a path, the saved flag, progress 4200 and
        // PAUSED, plus a second item that is QUEUED.
        service.setFilePath(uri, "/some/path/track.mp3");
        service.setSaved(uri, true);
        service.setItemState(uri, 4200, CacheItem.CacheState.PAUSED);
        service.setStatus(base + "/other.mp3", CacheItem.CacheState.QUEUED);
        send("SAVE_CACHE", "FILENAME", "test_cache.dat");
        assertEquals("test_cache.dat", awaitBroadcast("SAVED").getStringExtra(EXTRA + "FILENAME"));
        controller.destroy();

        // A new instance holds nothing until LOAD_CACHE runs.
        startCacheService();
        assertFalse(service.hasItem(uri));
        send("LOAD_CACHE", "FILENAME", "test_cache.dat");
        awaitBroadcast("LOADED");

        CacheItem item = service.getItem(uri);
        assertTrue(item.saved);
        assertEquals(CacheItem.CacheState.PAUSED, item.status);
        assertEquals("/some/path/track.mp3", item.filePath);
        assertEquals(4200, item.progress);
        assertEquals(CacheItem.CacheState.QUEUED, service.getStatus(base + "/other.mp3"));
    }

    @Test
    public void queueFileSavesTheLoadedCacheBeforeItLoadsAnother() throws Exception {
        String uri = base + "/track.mp3";
        // With no file loaded yet, queueFile only loads a.dat.
        service.queueFile("a.dat");
        awaitBroadcast("LOADED");
        service.setStatus(uri, CacheItem.CacheState.QUEUED);

        // Switching files saves the current one first, so the QUEUED item goes into a.dat and
        // b.dat starts without it.
        service.queueFile("b.dat");
        await(() -> "b.dat".equals(lastBroadcast("LOADED").getStringExtra(EXTRA + "FILENAME")));
        assertFalse(service.hasItem(uri));

        service.queueFile("a.dat");
        await(() -> "a.dat".equals(lastBroadcast("LOADED").getStringExtra(EXTRA + "FILENAME")));
        assertEquals(CacheItem.CacheState.QUEUED, service.getStatus(uri));
        // The helper log proves the order: load a, save a, load b, save b, load a.
        assertEquals("[AudioCacheLoader a.dat, AudioCacheSaver a.dat, AudioCacheLoader b.dat,"
                + " AudioCacheSaver b.dat, AudioCacheLoader a.dat]", helperJobs.toString());
    }
}
