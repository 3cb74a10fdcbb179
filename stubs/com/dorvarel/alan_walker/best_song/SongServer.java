package com.dorvarel.alan_walker.best_song;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stand-in for the song server that the playlist's addresses name (res/values/arrays.xml): plain
 * HTTP on this machine's loopback, port 8765. GET /songs/NAME answers the file stubs/songs/NAME as
 * audio/wav; GET /songs/ answers an HTML list of the songs; anything else is 404.
 */
public final class SongServer {
    static final int PORT = 8765;
    private static final Path SONGS = Paths.get("stubs", "songs").toAbsolutePath();
    private static HttpServer server;

    private SongServer() {
    }

    /** Starts the server once for this process. */
    public static synchronized void start() throws IOException {
        if (server != null)
            return;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/songs/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/songs/".length());
            Path file = SONGS.resolve(name).normalize();
            byte[] body;
            if (name.isEmpty()) {
                try (Stream<Path> songs = Files.list(SONGS)) {
                    body = songs.map(p -> "<a href=\"" + p.getFileName() + "\">" + p.getFileName() + "</a><br>")
                            .collect(Collectors.joining("", "<html><body>", "</body></html>")).getBytes(StandardCharsets.UTF_8);
                }
                exchange.getResponseHeaders().set("Content-Type", "text/html");
            } else if (file.startsWith(SONGS) && Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
                exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }
}
