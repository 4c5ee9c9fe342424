package one.uplay.tv;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;

import one.uplay.stubs.MediaApiStandIn;

/**
 * Points the app's https requests for its music and video hosts at the API stand-in on loopback,
 * at the JVM's URL level (the app's URLs stay as they are); any other https host is unreachable.
 */
public final class ApiRouting {
    private static volatile int port;

    private ApiRouting() {}

    public static synchronized MediaApiStandIn start() throws Exception {
        MediaApiStandIn standIn = new MediaApiStandIn(java.nio.file.Path.of("stubs", "media-api.json"));
        if (port == 0) {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    if (!url.getHost().equals("app.musicstream.example") && !url.getHost().equals("app.streamhub.example")) {
                        throw new UnknownHostException(url.getHost());
                    }
                    return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
                }
            } : null);
        }
        port = standIn.port();
        return standIn;
    }
}
