/*
 * Exercises the bridge's download calls against a local TestHttp server, judging each outcome by
 * the scripts that RecordingWebView recorded and by the files left in the downloads directory.
 * setUp serves a full movie, a poster, a 404 source, and a held source that sends 1000 bytes and
 * then blocks on the release latch until a test opens it. Tests start downloads through the bridge
 * and wait for matching onDownloadUpdate scripts. They then check the stored files, the JSON
 * index, and the bridge's listings. tearDown opens the latch before closing the server so no held
 * response stays blocked.
 */
package one.uplay.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 5: downloads through the bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class DownloadsTest {
    /**
     * Static so that LiveRecordingTest and the helpers can share it; both the completion check and
     * the stored-size check compare against MOVIE.length.
     */
    static final byte[] MOVIE = TestHttp.data(200_003);
    static final byte[] POSTER = TestHttp.data(517);
    /**
     * JUnit builds a new test instance for each test, so every test gets its own closed latch,
     * which can be opened only once.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private TestHttp http;
    private MainActivity activity;
    private MainActivity.AndroidBridge bridge;

    @Before
    public void setUp() throws Exception {
        // SCRIPTS is static and outlives a test, so it must be emptied first; otherwise
        // awaitScript could match a line left by an earlier test.
        RecordingWebView.SCRIPTS.clear();
        http = new TestHttp().bytes("/movie.mp4", MOVIE).bytes("/poster.jpg", POSTER)
                .handle("/missing.mp4", exchange -> TestHttp.send(exchange, 404, new byte[0]))
                .handle("/held.mp4", exchange -> {
                    // Declaring the full length makes the client expect MOVIE.length bytes, so the
                    // download stays in progress after the first 1000.
                    exchange.sendResponseHeaders(200, MOVIE.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(MOVIE, 0, 1000);
                        out.flush();
                        // await gives up after 10 s and returns false, and the rest is then
                        // written anyway, so the response always ends.
                        release.await(10, TimeUnit.SECONDS);
                        out.write(MOVIE, 1000, MOVIE.length - 1000);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                });
        activity = App.launch().get();
        bridge = App.bridge(activity);
    }

    @After
    public void tearDown() {
        // Counting down a latch that is already at zero has no effect, so this is harmless in
        // tests that released it themselves.
        release.countDown();
        http.close();
    }

    static File downloads(MainActivity activity) {
        // The first external files directory; LiveRecordingTest reuses this to find recordings.
        return new File(activity.getExternalFilesDirs(null)[0], "downloads");
    }

    /** Downloads MOVIE as the page would and waits for its completion. */
    static void download(MainActivity.AndroidBridge bridge, TestHttp http, String id) throws Exception {
        bridge.startDownload(http.url("/movie.mp4"), id, "Filme " + id, http.url("/poster.jpg"), "movie", 0);
        // Waits up to 10 s for a script that starts with this text; the leading text fixes the id,
        // progress 100 and the completed state.
        App.awaitScript("onDownloadUpdate('" + id + "', 100, 'completed'", 10_000);
    }

    @Test
    public void downloadIsQueuedStoredEncryptedIndexedAndListed() throws Exception {
        download(bridge, http, "m1");
        // A timeout of 0 only checks scripts already recorded: queued and downloading must have
        // been posted before completion.
        App.awaitScript("onDownloadUpdate('m1', 0, 'queued'", 0);
        App.awaitScript("onDownloadUpdate('m1', 0, 'downloading'", 0);

        // The stored file has MOVIE's exact length but different bytes, so it is transformed
        // without changing its size rather than copied.
        byte[] stored = Files.readAllBytes(new File(downloads(activity), "m1.uplay").toPath());
        assertEquals(MOVIE.length, stored.length);
        assertFalse(java.util.Arrays.equals(MOVIE, stored));
        // The poster, unlike the movie, is stored byte for byte.
        assertArrayEquals(POSTER, Files.readAllBytes(new File(downloads(activity), "m1_poster.jpg").toPath()));

        JSONArray index = new JSONArray(new String(Files.readAllBytes(new File(downloads(activity), "downloads_index.json").toPath()), "UTF-8"));
        assertEquals("m1.uplay", index.getJSONObject(0).getString("fileName"));

        JSONObject listed = new JSONArray(bridge.getDownloadedList()).getJSONObject(0);
        assertEquals("Filme m1", listed.getString("title"));
        assertEquals("http://127.0.0.1:" + MainActivity.getLocalServer().getPort() + "/media/m1.uplay", listed.getString("localPlayUrl"));
        // The poster URL is not on the local server; it uses a fixed https origin with the
        // poster's file name appended.
        assertEquals("https://app.mediaportal.example/local-offline-media/m1_poster.jpg", listed.getString("localPosterUrl"));

        JSONObject storage = new JSONArray(bridge.getStorageOptions()).getJSONObject(0);
        assertEquals(0, storage.getInt("index"));
        // The first storage option points at the same directory that downloads() resolves from.
        assertEquals(activity.getExternalFilesDirs(null)[0].getAbsolutePath(), storage.getString("path"));
    }

    /** Starts a download whose source holds its second part until the test releases it. */
    private void startHeld(String id) throws Exception {
        bridge.startDownload(http.url("/held.mp4"), id, "Retido " + id, null, "movie", 0);
        // The held source has sent only 1000 bytes by now, so the download is certain to be
        // mid-transfer when this returns.
        App.awaitScript("onDownloadUpdate('" + id + "', 0, 'downloading'", 5000);
    }

    @Test
    public void pausedDownloadWaitsUntilResumed() throws Exception {
        startHeld("p1");
        // Pausing before release makes the remaining bytes available while paused; the 1.5 s sleep
        // gives an unpaused worker time to finish, which the no-completed check would catch.
        bridge.pauseDownload("p1");
        release.countDown();
        Thread.sleep(1500);
        App.awaitScript("'paused'", 0);
        assertTrue(RecordingWebView.SCRIPTS.stream().noneMatch(s -> s.contains("'completed'")));

        // After resuming, the download must fetch the rest, and the file must reach MOVIE's full
        // length.
        bridge.resumeDownload("p1");
        App.awaitScript("onDownloadUpdate('p1', 100, 'completed'", 10_000);
        assertEquals(MOVIE.length, new File(downloads(activity), "p1.uplay").length());
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        startHeld("c1");
        bridge.cancelDownload("c1");
        release.countDown();
        File file = new File(downloads(activity), "c1.uplay");
        // Waits until exactly two 'cancelled' scripts for c1 have been recorded, then checks that
        // the partial file is gone and nothing is listed.
        App.await(() -> RecordingWebView.SCRIPTS.stream().filter(s -> s.contains("'c1', 0, 'cancelled'")).count() == 2, 5000);
        assertFalse(file.exists());
        assertEquals("[]", bridge.getDownloadedList());
    }

    @Test
    public void sourceAnsweringNotFoundReportsError() throws Exception {
        bridge.startDownload(http.url("/missing.mp4"), "e1", "Erro", null, "movie", 0);
        // A 404 answer must end in an error script with progress 0 and leave no file.
        App.awaitScript("onDownloadUpdate('e1', 0, 'error'", 5000);
        assertFalse(new File(downloads(activity), "e1.uplay").exists());
    }

    @Test
    public void deleteRemovesFilePosterAndIndexEntry() throws Exception {
        // Two downloads, so that deleting one can be shown to keep the other in the list.
        download(bridge, http, "d1");
        download(bridge, http, "d2");
        assertTrue(bridge.deleteDownloadedMedia("d1"));
        assertFalse(new File(downloads(activity), "d1.uplay").exists());
        assertFalse(new File(downloads(activity), "d1_poster.jpg").exists());
        JSONArray listed = new JSONArray(bridge.getDownloadedList());
        assertEquals(1, listed.length());
        assertEquals("d2", listed.getJSONObject(0).getString("id"));
        // A second delete of the same id returns false once its entry is gone.
        assertFalse(bridge.deleteDownloadedMedia("d1"));
    }

    @Test
    public void televisionIgnoresDownloads() throws Exception {
        App.makeTelevision();
        assertFalse(bridge.isOfflineSupported());
        bridge.startDownload(http.url("/movie.mp4"), "tv1", "TV", null, "movie", 0);
        // No script is expected here, so there is nothing to await; the sleep gives background
        // work time to start, and App.idle is called before checking that no script mentions tv1.
        Thread.sleep(300);
        App.idle();
        assertTrue(RecordingWebView.SCRIPTS.stream().noneMatch(s -> s.contains("tv1")));
        assertFalse(new File(downloads(activity), "tv1.uplay").exists());
    }
}
