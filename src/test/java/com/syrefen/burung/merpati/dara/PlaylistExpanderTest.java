/*
 * Tests Playlist.PlaylistExpander against a local HttpServer that answers every path with the same
 * two-entry M3U text and counts the requests. expand takes parallel arrays of urls, titles,
 * descriptions and types. Entries of type playlist are fetched and replaced by the tracks they
 * list, and build turns the result into a Playlist. In the cancel test, the server calls cancel on
 * the expander while serving the first request, so the test can show that no later entry is
 * fetched or added.
 */
package com.syrefen.burung.merpati.dara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.syrefen.burung.merpati.dara.AudioItem.TrackType;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistExpanderTest {
    /**
     * The first entry is an absolute stream address with duration -1. The second is a relative
     * path with 215 s, which the test expects to be resolved against the playlist's own URL.
     */
    private static final String M3U = "#EXTM3U\n#EXTINF:-1,Live Radio\nhttp://radio.test:8000/live\n"
            + "#EXTINF:215,Second Song\nsongs/two.mp3\n";

    private HttpServer server;
    private String base;
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * volatile because the server's handler thread reads it while the test thread sets it.
     */
    private volatile Playlist.PlaylistExpander cancelOnRequest;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.incrementAndGet();
                if (cancelOnRequest != null) {
                    cancelOnRequest.cancel();
                }
                byte[] body = M3U.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Binds a free local port and closes it at once, so connecting to that address is expected to
     * be refused and the entry skipped.
     */
    private static String unreachableUrl() throws IOException {
        ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        int port = socket.getLocalPort();
        socket.close();
        return "http://127.0.0.1:" + port + "/gone.m3u";
    }

    /**
     * The timeout keeps a stalled network call from hanging the run.
     */
    @Test(timeout = 20000)
    public void playlistEntriesBecomeTheirTracksAndUnreachableOnesAreSkipped() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio270302/list", "List");
        assertTrue(expander.isPending());
        Playlist p = expander.expand(
                new String[] {"intro.mp3", unreachableUrl(), base + "/lists/radio.m3u"},
                new String[] {"Intro", "Gone", "Radio"},
                new String[] {"d1", "d2", "d3"},
                new String[] {"asset", "playlist", "playlist"}).build();

        // expand has finished by the time it returns, so the expander is in none of its
        // in-progress or cancelled states.
        assertFalse(expander.isPending() || expander.isRunning() || expander.isCancelled());
        // Three items: intro plus the two tracks from radio.m3u. The unreachable "Gone" entry adds
        // nothing.
        assertEquals(3, p.size());
        assertEquals("intro.mp3", p.getUri(0));
        assertEquals(TrackType.ASSET, p.getItem(0).type);
        assertEquals("Live Radio", p.getItem(1).title);
        assertEquals("http://radio.test:8000/live", p.getUri(1));
        assertEquals(TrackType.STREAM, p.getItem(1).type);
        assertEquals("Second Song", p.getItem(2).title);
        // "songs/two.mp3" resolved against base + "/lists/radio.m3u" gives base +
        // "/lists/songs/two.mp3".
        assertEquals(base + "/lists/songs/two.mp3", p.getUri(2));
        assertEquals(TrackType.FILE, p.getItem(2).type);
        // The expanded tracks take the description "d3" of the playlist entry that held them, not
        // anything from the M3U.
        assertEquals("d3", p.getItem(2).description);
    }

    @Test(timeout = 20000)
    public void cancelStopsTheExpansion() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio270302/list", "List");
        cancelOnRequest = expander;
        Playlist p = expander.expand(
                new String[] {base + "/one.m3u", base + "/two.m3u", "after.mp3"},
                new String[] {"One", "Two", "After"},
                new String[] {"", "", ""},
                new String[] {"playlist", "playlist", "asset"}).build();

        assertTrue(expander.isCancelled());
        // One request in total: cancelling while /one.m3u is served stops the expansion before
        // /two.m3u is fetched, and the later asset "after.mp3" is not added either.
        assertEquals(1, requests.get());
        assertEquals(-1, p.indexOfUrl("after.mp3"));
    }
}
