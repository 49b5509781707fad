/*
 * Serves files from a JDK HttpServer on a free loopback port and drives DOWNLOAD, DELETE and
 * cancel through the service with Host. Paths starting with /missing get a 404, /slow streams 200
 * KB slowly, and every other path returns SONG; a .html suffix is sent as text/html and everything
 * else as audio/mpeg. The tests check the downloaded bytes and cached state, a repeat download of
 * a cached uri, deletion, an HTTP error, a refused type, cancellation, and a DOWNLOAD with no URI.
 */
package com.cymedex.char3iya;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    static final byte[] SONG = "ID3 some audio bytes".getBytes();

    HttpServer server;
    String base;
    Host host = new Host();

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free port, which is read back when base is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The content type is chosen by suffix, so page.html is refused through the
            // unacceptable-MIME-type path.
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            if (path.startsWith("/missing")) {
                // A length of -1 means a response with no body.
                exchange.sendResponseHeaders(404, -1);
            } else if (path.startsWith("/slow")) {
                // A length of 0 means a body of unknown length: 200 chunks of 1024 bytes, 50 ms
                // apart, about ten seconds in all, which leaves time for a cancel to land
                // mid-stream.
                exchange.sendResponseHeaders(200, 0);
                try (OutputStream out = exchange.getResponseBody()) {
                    for (int i = 0; i < 200; i++) {
                        out.write(new byte[1024]);
                        out.flush();
                        Thread.sleep(50);
                    }
                } catch (IOException | InterruptedException e) {
                    // the client went away
                }
            } else {
                // The exact length is sent, so the client reads SONG and then reaches the end of
                // the stream.
                exchange.sendResponseHeaders(200, SONG.length);
                exchange.getResponseBody().write(SONG);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void download(String uri) throws Exception {
        host.send("DOWNLOAD", "FROM_URI", uri);
    }

    @Test
    public void downloadsFilesIntoTheCache() throws Exception {
        download(base + "one.mp3");
        download(base + "two.mp3");
        AudioCacheService service = host.service();
        // Downloads run one at a time in order, so waiting on two.mp3 means one.mp3 has finished
        // before the loop checks both.
        host.runUntil(() -> service.getStatus(base + "two.mp3") == DownloadStatus.DOWNLOADED);
        for (String uri : new String[] {base + "one.mp3", base + "two.mp3"}) {
            assertEquals(DownloadStatus.DOWNLOADED, service.getStatus(uri));
            assertTrue(service.isCached(uri));
            assertArrayEquals(SONG, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
        }
        assertNotNull(host.broadcast("DOWNLOADING"));
        // host.broadcast returns the last broadcast with that action, and that is the one for
        // two.mp3.
        assertEquals(base + "two.mp3", host.broadcast("DOWNLOADED").getStringExtra("com.cymedex.char3iya.extra.FROM_URI"));
    }

    @Test
    public void cachedFileIsAlreadyInCacheAndDeletes() throws Exception {
        download(base + "one.mp3");
        AudioCacheService service = host.service();
        host.runUntil(() -> service.isCached(base + "one.mp3"));
        // Asking again for a cached uri fetches nothing; the service answers ALREADY_IN_CACHE and
        // sets the status to READY.
        download(base + "one.mp3");
        assertNotNull(host.broadcast("ALREADY_IN_CACHE"));
        assertEquals(DownloadStatus.READY, service.getStatus(base + "one.mp3"));

        File file = new File(service.getFilePath(base + "one.mp3"));
        host.send("DELETE", "FROM_URI", base + "one.mp3");
        host.runUntil(() -> host.broadcast("DELETED") != null);
        assertFalse(file.exists());
        assertFalse(service.isCached(base + "one.mp3"));
    }

    @Test
    public void httpErrorAndRefusedTypeEndInError() throws Exception {
        download(base + "missing.mp3");
        AudioCacheService service = host.service();
        host.runUntil(() -> service.getStatus(base + "missing.mp3") == DownloadStatus.ERROR);
        // The service's ERROR broadcast carries the downloader's message in FILE, here including
        // the 404 code.
        assertTrue(host.broadcast("ERROR").getStringExtra("com.cymedex.char3iya.extra.FILE").contains("404"));

        download(base + "page.html");
        host.runUntil(() -> service.getStatus(base + "page.html") == DownloadStatus.ERROR);
        assertTrue(host.broadcast("ERROR").getStringExtra("com.cymedex.char3iya.extra.FILE").contains("text/html"));
        // The type check comes before the output file is opened, so nothing is ever created at the
        // temp path.
        assertFalse(new File(service.getTempPath(base + "page.html")).exists());
    }

    @Test
    public void cancelStopsADownloadAndLeavesNoFile() throws Exception {
        download(base + "slow.mp3");
        AudioCacheService service = host.service();
        // Waiting for DOWNLOADING makes the cancel arrive while the read loop is running.
        host.runUntil(() -> service.getStatus(base + "slow.mp3") == DownloadStatus.DOWNLOADING);
        service.cancelDownload(base + "slow.mp3");
        host.runUntil(() -> service.getStatus(base + "slow.mp3") == DownloadStatus.CANCELLED);
        assertFalse(new File(service.getTempPath(base + "slow.mp3")).exists());
        assertNull(host.broadcast("DOWNLOADED"));
    }

    @Test
    public void downloadWithoutUriStartsNothing() throws Exception {
        host.send("DOWNLOAD", null, null);
        // Only AudioCacheService itself has been built, so no FileDownloader was started.
        assertEquals(1, host.services.size());
    }
}
