/*
 * Serves fixed responses from one handler on a loopback port the system picks, so download and
 * playback tests run without a network. Every request increments the requests counter before
 * anything else, so tests can count hits, including those that end in 404. The slow path counts
 * down slowRequested on arrival and then holds its handler until release() is called or ten
 * seconds pass, which lets a test act while a transfer is stuck. stop() releases first so a held
 * handler can finish.
 */
package com.mivorio.dev774470.app880277;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A web server on loopback that stands for the web: /song.mp3 (3 MB of audio), /page.html (an
 * HTML page), /missing (404) and /slow.mp3, which answers once release() is called.
 */
final class LocalWeb {
    static final byte[] SONG = new byte[3 * 1024 * 1024];
    static {
        // Each byte is the low eight bits of i * 31, a repeating pattern rather than zeros, so a
        // truncated or misordered copy fails a byte comparison.
        for (int i = 0; i < SONG.length; i++)
            SONG[i] = (byte) (i * 31);
    }

    final AtomicInteger requests = new AtomicInteger();
    final CountDownLatch slowRequested = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private final HttpServer server;

    LocalWeb() throws IOException {
        // Port 0 binds a free port, which url() reads back. No executor is set, so handlers run on
        // the server's own thread, and other requests wait while /slow.mp3 is held.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // Any path not ending in .html gets the song body and the audio/mpeg type, /slow.mp3
            // and unknown paths included.
            byte[] body = path.endsWith(".html") ? "<html>not audio</html>".getBytes() : SONG;
            if (path.equals("/slow.mp3")) {
                slowRequested.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.equals("/missing")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // The exact length is declared, so clients see a Content-Length of 3 MB for audio
                // and can report progress against it.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    void release() {
        release.countDown();
    }

    void stop() {
        release();
        server.stop(0);
    }
}
