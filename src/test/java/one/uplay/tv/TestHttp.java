/*
 * Wraps the JDK HttpServer on loopback at a port picked by the system. A test adds handlers by
 * path, chaining the calls, reads full URLs from url, and stops the server with close.
 */
package one.uplay.tv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Random;
import java.util.concurrent.Executors;

/** A loopback HTTP server that a test fills with the media, streams and updates it needs. */
public final class TestHttp implements AutoCloseable {
    private final HttpServer server;

    public TestHttp() throws IOException {
        // Port 0 lets the system choose a free port, which url reads back. A backlog of 0 uses the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each exchange can run on its own pooled thread, so a slow handler does not hold up other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public TestHttp handle(String path, HttpHandler handler) {
        // HttpServer matches contexts by path prefix, and registering the same path twice throws.
        server.createContext(path, handler);
        return this;
    }

    public TestHttp bytes(String path, byte[] body) {
        return handle(path, exchange -> send(exchange, 200, body));
    }

    public static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        // -1 declares that no body follows; a length of 0 would mean a chunked body of unknown
        // length instead.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Repeatable bytes that are not all alike. */
    public static byte[] data(int length) {
        byte[] bytes = new byte[length];
        // Seeded with the length, so a given size always yields the same bytes from run to run.
        new Random(length).nextBytes(bytes);
        return bytes;
    }

    @Override
    public void close() {
        // A delay of 0 stops the server at once, without waiting for exchanges still in progress.
        server.stop(0);
    }
}
