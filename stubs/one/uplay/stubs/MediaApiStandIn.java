/*
 * Stand-in for the app's outside servers (not part of the app): the music API of
 * app.musicstream.example and the video API and files of app.streamhub.example, which cannot be
 * had here. It serves, on loopback only, what stubs/media-api.json holds: playlists, genre
 * themes, trending tracks, stream lookups that point at generated audio clips, generated covers
 * (a colour block with black bars above and below), the video search and the video files (a short
 * generated clip each). Tests and the start point the app's https URLs for those two hosts at it.
 */
package one.uplay.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MediaApiStandIn implements AutoCloseable {
    public static final String MUSIC = "https://app.musicstream.example/api/music/";
    /** Paths asked for, in order, so that a run can tell what the app fetched. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final JSONObject data;
    private final Set<String> trackIds = new HashSet<>();
    private final HttpServer server;

    public MediaApiStandIn(Path dataFile) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        for (String list : new String[] {"playlists", "publicPlaylists"}) {
            JSONArray playlists = data.getJSONArray(list);
            for (int i = 0; i < playlists.length(); i++) collectTrackIds(playlists.getJSONObject(i).getJSONArray("tracks"));
        }
        for (String theme : data.getJSONObject("themes").keySet()) collectTrackIds(data.getJSONObject("themes").getJSONArray(theme));
        collectTrackIds(data.getJSONArray("trending"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(path + (query == null ? "" : "?" + query));
        try {
            if (path.equals("/api/music/playlists")) {
                json(exchange, new JSONObject().put("success", true)
                        .put("playlists", withCovers(data.getJSONArray("playlists")))
                        .put("publicPlaylists", withCovers(data.getJSONArray("publicPlaylists"))));
            } else if (path.equals("/api/music/theme")) {
                JSONArray tracks = data.getJSONObject("themes").optJSONArray(param(query, "id"));
                json(exchange, new JSONObject().put("tracks", tracks == null ? new JSONArray() : tracksWithCovers(tracks)));
            } else if (path.equals("/api/music/trending")) {
                json(exchange, new JSONObject().put("tracks", tracksWithCovers(data.getJSONArray("trending"))));
            } else if (path.equals("/api/music/stream")) {
                stream(exchange, param(query, "id"), "1".equals(param(query, "redirect")));
            } else if (path.startsWith("/api/music/media/") && knownTrack(name(path, ".wav"))) {
                send(exchange, 200, "audio/wav", clip(name(path, ".wav")));
            } else if (path.startsWith("/api/music/cover/") && knownTrack(name(path, ".png"))) {
                send(exchange, 200, "image/png", cover(name(path, ".png")));
            } else if (path.equals("/api/youtube/search")) {
                json(exchange, search(param(query, "q")));
            } else if (path.startsWith("/movie/") || path.startsWith("/series/") || path.startsWith("/auto-live/")
                    || path.startsWith("/api/youtube/stream/")) {
                // Every one of these paths, video files included, gets a three-second WAV tone
                // typed audio/wav whose pitch follows the whole path, never video data.
                send(exchange, 200, "audio/wav", clip(path));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String param(String query, String key) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(key)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String name(String path, String suffix) {
        String last = path.substring(path.lastIndexOf('/') + 1);
        return last.endsWith(suffix) ? last.substring(0, last.length() - suffix.length()) : "";
    }

    private boolean knownTrack(String id) {
        return trackIds.contains(id);
    }

    private void collectTrackIds(JSONArray tracks) throws JSONException {
        for (int i = 0; i < tracks.length(); i++) trackIds.add(tracks.getJSONObject(i).optString("id"));
    }

    private JSONArray withCovers(JSONArray playlists) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < playlists.length(); i++) {
            JSONObject copy = new JSONObject(playlists.getJSONObject(i).toString());
            copy.put("tracks", tracksWithCovers(copy.getJSONArray("tracks")));
            out.put(copy);
        }
        return out;
    }

    private static JSONArray tracksWithCovers(JSONArray tracks) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = new JSONObject(tracks.getJSONObject(i).toString());
            if (track.has("id")) track.put("thumb", MUSIC + "cover/" + track.getString("id") + ".png");
            out.put(track);
        }
        return out;
    }

    private void stream(HttpExchange exchange, String id, boolean redirect) throws IOException, JSONException {
        String media = MUSIC + "media/" + id + ".wav";
        if (!knownTrack(id)) {
            if (redirect) send(exchange, 404, "text/plain", new byte[0]);
            else json(exchange, new JSONObject().put("success", false).put("error", "unknown track"));
        } else if (redirect) {
            exchange.getResponseHeaders().add("Location", media);
            send(exchange, 302, "text/plain", new byte[0]);
        } else {
            json(exchange, new JSONObject().put("success", true).put("url", media));
        }
    }

    private JSONArray search(String query) throws JSONException {
        JSONArray found = new JSONArray();
        JSONArray videos = data.getJSONArray("videos");
        for (int i = 0; i < videos.length(); i++) {
            JSONObject video = videos.getJSONObject(i);
            String text = (video.getString("title") + " " + video.getString("channel")).toLowerCase(Locale.ROOT);
            for (String word : (query == null ? "" : query).toLowerCase(Locale.ROOT).split("\\s+")) {
                if (word.length() >= 3 && text.contains(word)) {
                    found.put(video);
                    break;
                }
            }
        }
        return found;
    }

    /** Three seconds of a tone whose pitch follows the name, as 8 kHz 16-bit mono WAV. */
    static byte[] clip(String name) {
        int samples = 24000;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        double hz = 220 + Math.floorMod(name.hashCode(), 440);
        for (int i = 0; i < samples; i++) wav.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / 8000)));
        return wav.array();
    }

    /** A 480×360 cover: a colour block with 45-pixel black bars above and below, as video thumbnails have. */
    static byte[] cover(String id) throws IOException {
        BufferedImage image = new BufferedImage(480, 360, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, 480, 360);
        g.setColor(Color.getHSBColor(Math.floorMod(id.hashCode(), 360) / 360f, 0.7f, 0.9f));
        g.fillRect(0, 45, 480, 270);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static void json(HttpExchange exchange, Object body) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
