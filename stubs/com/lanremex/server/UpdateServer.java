package com.lanremex.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Sustituto del servidor de actualizaciones del juego, que no está aquí: sirve
 * un archivo por HTTP en 127.0.0.1, en el puerto y la ruta de la URL dada. Otra
 * ruta responde 404.
 */
public final class UpdateServer {
    private UpdateServer() {}

    public static HttpServer serve(String url, Path file) throws IOException {
        URI uri = URI.create(url);
        HttpServer server = HttpServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), uri.getPort()), 0);
        server.createContext(uri.getPath(), exchange -> {
            byte[] body = Files.readAllBytes(file);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
