/*
 * Serves zero bytes of fixed length from the JDK's built-in HTTP server on the loopback interface,
 * choosing the answer by request path, and counts every request so tests can tell a download from
 * a cache hit. A test creates one, builds URLs with url, and stops it with close.
 */
package com.quatefen.sadsongs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A songs server on this machine for the tests: /song.mp3 and /other.mp3 are songs, /slow.mp3 a
 * song sent slowly, /page.html a web page and /broken.mp3 a server error.
 */
final class SongServer implements AutoCloseable {
    static final int SONG_SIZE = 40000;

    final AtomicInteger requests = new AtomicInteger();
    private final HttpServer server;

    SongServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            boolean page = path.endsWith(".html");
            exchange.getResponseHeaders().add("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.startsWith("/broken")) {
                // A length of -1 sends the 500 with no body.
                exchange.sendResponseHeaders(500, -1);
            } else {
                exchange.sendResponseHeaders(200, SONG_SIZE);
                try (OutputStream out = exchange.getResponseBody()) {
                    // The song goes out as 40 chunks of 1000 bytes; the slow path sleeps 100 ms
                    // after each, about four seconds in all.
                    for (int sent = 0; sent < SONG_SIZE; sent += 1000) {
                        out.write(new byte[1000]);
                        out.flush();
                        if (path.startsWith("/slow")) {
                            Thread.sleep(100);
                        }
                    }
                } catch (IOException | InterruptedException e) {
                    // the client went away
                }
            }
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
