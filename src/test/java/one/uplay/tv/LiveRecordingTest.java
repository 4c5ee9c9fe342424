/*
 * Tests the bridge's live recording against endless HTTP streams served by TestHttp, whose bytes
 * depend only on their position so recordings can be checked exactly. setUp serves /live, /channel
 * (a 302 redirect to /live) and /drop, which cuts its first connection after 8192 bytes. start()
 * begins a recording, waits for the started script and for the first recorded bytes. Tests then
 * stop, discard or time out the recording and read the result back through the local server's
 * /media/ path. tearDown stops recording before closing the server.
 */
package one.uplay.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 6: live recording from a stream that keeps sending until stopped. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class LiveRecordingTest {
    /**
     * Counts connections to /drop; only the first one gets a byte limit.
     */
    private final AtomicInteger dropConnections = new AtomicInteger();
    private TestHttp http;
    private MainActivity activity;
    private MainActivity.AndroidBridge bridge;

    /**
     * Each byte depends only on its stream position, so any recorded byte can be checked; for
     * example, position 7 gives 7*31 + 1 = 218.
     */
    static byte streamByte(long position) {
        return (byte) (position * 31 + position / 7);
    }

    /** Sends the live stream from its start, 4 KiB every 20 ms, until the client leaves (or 80 s). */
    private static void live(HttpExchange exchange, long limit) throws IOException {
        // A length of 0 makes HttpServer send a chunked response with no declared end.
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            long end = System.nanoTime() + 80_000_000_000L;
            byte[] chunk = new byte[4096];
            // With a limit of 8192, chunks at 0 and 4096 are sent, then the loop ends and the
            // response closes.
            for (long sent = 0; sent < limit && System.nanoTime() < end; sent += chunk.length) {
                // Every connection fills its chunks from position 0, so a reconnect repeats the
                // stream from its start.
                for (int i = 0; i < chunk.length; i++) chunk[i] = streamByte(sent + i);
                out.write(chunk);
                out.flush();
                Thread.sleep(20);
            }
        } catch (IOException | InterruptedException gone) {
            // the recorder hung up
        }
    }

    @Before
    public void setUp() throws Exception {
        RecordingWebView.SCRIPTS.clear();
        http = new TestHttp()
                .handle("/live", exchange -> live(exchange, Long.MAX_VALUE))
                .handle("/channel", exchange -> {
                    exchange.getResponseHeaders().add("Location", "/live");
                    TestHttp.send(exchange, 302, new byte[0]);
                })
                .handle("/drop", exchange -> live(exchange, dropConnections.incrementAndGet() == 1 ? 8192 : Long.MAX_VALUE));
        activity = App.launch().get();
        bridge = App.bridge(activity);
    }

    @After
    public void tearDown() {
        // Called with null so that any recording still running is stopped before the server it
        // reads from closes.
        bridge.stopLiveRecording(null);
        http.close();
    }

    private String start(String path, int minutes) throws Exception {
        // A duration of 0 gives a recording marked isManual, while 1 minute gives one that is not,
        // as the tests below check.
        String id = new JSONObject(bridge.startLiveRecording(http.url(path), "ch7", "Canal 7", null, minutes, 0)).getString("recordingId");
        App.awaitScript("onRecordingUpdate('" + id + "', 'ch7', 'started'", 5000);
        // Waiting for recorded bytes confirms that data is flowing, not just that the started
        // script was posted.
        App.await(() -> activeBytes() > 0, 5000);
        return id;
    }

    private long activeBytes() throws Exception {
        JSONArray active = new JSONArray(bridge.getActiveRecordings());
        // Returns 0 when no recording is active; otherwise it returns the byte count of the first
        // active recording.
        return active.length() == 0 ? 0 : active.getJSONObject(0).getLong("bytes");
    }

    private byte[] playBack(String id) throws Exception {
        URL url = new URL("http://127.0.0.1:" + MainActivity.getLocalServer().getPort() + "/media/" + id + ".uplay");
        return App.readAll(url.openStream());
    }

    @Test
    public void recordingFollowsRedirectShowsNotificationAndIsSavedWhenStopped() throws Exception {
        String id = start("/channel", 0);
        assertTrue(bridge.isLiveRecordingActive("ch7"));
        JSONObject active = new JSONArray(bridge.getActiveRecordings()).getJSONObject(0);
        assertEquals("Canal 7", active.getString("channelName"));
        assertTrue(active.getBoolean("isManual"));
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The recording's notification is posted under the hash code of its recording id.
        Notification shown = shadowOf(nm).getNotification(id.hashCode());
        assertEquals("🔴 uPlay DVR: Canal 7", shown.extras.getString(Notification.EXTRA_TITLE));

        bridge.stopLiveRecording(id);
        App.awaitScript("onRecordingUpdate('" + id + "', 'ch7', 'completed'", 5000);
        assertFalse(bridge.isLiveRecordingActive("ch7"));
        JSONObject saved = new JSONArray(bridge.getDownloadedList()).getJSONObject(0);
        assertEquals("live_recording", saved.getString("type"));
        byte[] recorded = playBack(id);
        assertTrue(recorded.length > 0);
        // The recording must equal the stream from position 0 with no gap, so the redirect was
        // followed from the stream's start.
        byte[] expected = new byte[recorded.length];
        for (int i = 0; i < expected.length; i++) expected[i] = streamByte(i);
        assertArrayEquals(expected, recorded);
    }

    @Test
    public void discardedRecordingLeavesNothing() throws Exception {
        String id = start("/live", 0);
        bridge.discardLiveRecording(id);
        App.awaitScript("onRecordingUpdate('" + id + "', 'ch7', 'discarded'", 5000);
        assertFalse(new File(DownloadsTest.downloads(activity), id + ".uplay").exists());
        assertEquals("[]", bridge.getDownloadedList());
    }

    @Test
    public void droppedStreamIsReconnectedIntoTheSameFile() throws Exception {
        String id = start("/drop", 0);
        // Waits for the second connection and for more than 8192 bytes, so data from the reconnect
        // has been written.
        App.await(() -> dropConnections.get() == 2 && activeBytes() > 8192, 10_000);
        bridge.stopLiveRecording(id);
        App.awaitScript("onRecordingUpdate('" + id + "', 'ch7', 'completed'", 5000);
        byte[] recorded = playBack(id);
        // Byte 8191 is the last byte of the first connection, and byte 8192 is streamByte(0)
        // again, so the reconnect appends to the same file rather than overwriting it.
        assertEquals(streamByte(0), recorded[8192]);
        assertEquals(streamByte(8191), recorded[8191]);
    }

    @Test
    public void recordingEndsByItselfAtItsDuration() throws Exception {
        // A 1-minute recording must stop by itself without stopLiveRecording.
        String id = start("/live", 1);
        assertFalse(new JSONArray(bridge.getActiveRecordings()).getJSONObject(0).getBoolean("isManual"));
        // The app reads the wall clock, so this takes the whole minute.
        App.awaitScript("onRecordingUpdate('" + id + "', 'ch7', 'completed'", 70_000);
    }

    @Test
    public void televisionRefusesRecording() throws Exception {
        App.makeTelevision();
        // On a television the start call must answer success false, and no recording may be
        // active.
        assertFalse(new JSONObject(bridge.startLiveRecording(http.url("/live"), "ch7", "Canal 7", null, 0, 0)).getBoolean("success"));
        assertFalse(bridge.isLiveRecordingActive(null));
    }
}
