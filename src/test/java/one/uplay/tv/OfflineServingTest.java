/*
 * Robolectric tests that call the activity's WebViewClient and its loopback media server directly,
 * checking the bundled offline page, the switch to offline mode on a site error, how downloaded
 * files are served whole or by byte range, and that paths leading out of the downloads folder are
 * refused. Each test launches a new activity and starts a TestHttp with the movie and poster
 * bytes, which DownloadsTest.download is given. tearDown stops that server. Every WebView check
 * goes through intercept, which builds a GET request on the site host and hands it to
 * shouldInterceptRequest, so no page is actually loaded.
 */
package one.uplay.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs 2–4: the offline page, downloaded media in the WebView, and LocalMediaServer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class OfflineServingTest {
    /**
     * Host that the intercepted URLs are built on; the start test expects the app to open
     * /app/movie on this host.
     */
    private static final String SITE = "https://app.mediaportal.example";
    /**
     * Same bytes that DownloadsTest uses, so what the download stores can be compared byte for
     * byte with what is served.
     */
    private static final byte[] MOVIE = DownloadsTest.MOVIE;
    private TestHttp http;
    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void setUp() throws Exception {
        // The list is static and outlives each test, so it is emptied here to hold only this
        // test's scripts.
        RecordingWebView.SCRIPTS.clear();
        // Each path answers 200 with the whole array; the server is passed to
        // DownloadsTest.download, so these are the bytes a later intercept must return.
        http = new TestHttp().bytes("/movie.mp4", MOVIE).bytes("/poster.jpg", DownloadsTest.POSTER);
        activity = App.launch().get();
        webView = App.webView(activity);
        // The client the activity set on its WebView; the tests call its methods directly instead
        // of loading pages.
        client = shadowOf(webView).getWebViewClient();
    }

    @After
    public void tearDown() {
        http.close();
    }

    /**
     * Builds a request that carries the URL, frame flag and headers as given; the method is always
     * GET, and it is never a redirect or a user gesture.
     */
    private static WebResourceRequest request(String url, boolean mainFrame, Map<String, String> headers) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    /**
     * With a null range no Range header is sent; otherwise the value is passed unchanged, for
     * example "bytes=1000-70000". Every request here is marked as main frame.
     */
    private WebResourceResponse intercept(String path, String range) {
        Map<String, String> headers = range == null ? Collections.emptyMap() : Collections.singletonMap("Range", range);
        return client.shouldInterceptRequest(webView, request(SITE + path, true, headers));
    }

    @Test
    public void offlinePageAndItsAssetsComeFromTheApk() throws Exception {
        // The page as packaged in the assets, used as the reference for every served copy below.
        byte[] page = App.readAll(activity.getAssets().open("www/index.html"));
        // Both URLs must give the same packaged page as text/html.
        for (String path : new String[] {"/offline-mode", "/offline"}) {
            WebResourceResponse response = intercept(path, null);
            assertEquals("text/html", response.getMimeType());
            assertArrayEquals(page, App.readAll(response.getData()));
        }
        String html = new String(page, "UTF-8");
        // The page must call the bridge methods that list downloads and leave forced offline mode,
        // and it must build local play URLs.
        assertTrue(html.contains("AndroidBridge.getDownloadedList()") && html.contains("localPlayUrl")
                && html.contains("AndroidBridge.setForceOfflineMode(false)"));
        // Paths under /offline-assets/ are expected to map into the same asset folder as the page.
        // An asset that is missing gives null, so the WebView falls back to its own network load.
        assertArrayEquals(page, App.readAll(intercept("/offline-assets/index.html", null).getData()));
        assertNull(intercept("/offline-assets/none.png", null));
    }

    @Test
    public void mainFrameErrorOnTheSiteGoesOffline() {
        // Passed as null: the test expects the client to decide from the request alone, without
        // reading the error.
        WebResourceError error = null;
        // Neither of these may switch to offline mode: the first is a main frame on another host,
        // the second a subresource on the site.
        client.onReceivedError(webView, request("https://other.example/", true, Collections.emptyMap()), error);
        client.onReceivedError(webView, request(SITE + "/img.png", false, Collections.emptyMap()), error);
        // Still the start URL, which shows that the two errors above were ignored.
        assertEquals(SITE + "/app/movie", shadowOf(webView).getLastLoadedUrl());
        client.onReceivedError(webView, request(SITE + "/app/movie", true, Collections.emptyMap()), error);
        assertEquals(SITE + "/offline-mode", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void downloadedFileAndPosterServedInTheWebView() throws Exception {
        // Stores a download under the id "w1". The tests expect it to be reachable as w1.uplay and
        // its poster as w1_poster.jpg.
        DownloadsTest.download(App.bridge(activity), http, "w1");
        WebResourceResponse whole = intercept("/local-offline-media/w1.uplay", null);
        assertEquals(200, whole.getStatusCode());
        assertArrayEquals(MOVIE, App.readAll(whole.getData()));

        // Both ends of the range are inclusive: bytes=1000-70000 covers 69001 bytes, so the
        // expected slice is copyOfRange(1000, 70001), whose end is exclusive.
        WebResourceResponse part = intercept("/local-offline-media/w1.uplay", "bytes=1000-70000");
        assertEquals(206, part.getStatusCode());
        assertEquals("bytes 1000-70000/" + MOVIE.length, part.getResponseHeaders().get("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(MOVIE, 1000, 70001), App.readAll(part.getData()));
        // A suffix range "bytes=-77" means the last 77 bytes, from length - 77 to the end.
        assertArrayEquals(Arrays.copyOfRange(MOVIE, MOVIE.length - 77, MOVIE.length),
                App.readAll(intercept("/local-offline-media/w1.uplay", "bytes=-77").getData()));

        assertArrayEquals(DownloadsTest.POSTER, App.readAll(intercept("/local-offline-media/w1_poster.jpg", null).getData()));
    }

    @Test
    public void filesOutsideTheDownloadsFolderAreNotServed() throws Exception {
        // private.txt lies in filesDir, one level above downloads, so "..%2F" decoded to "../"
        // would reach it from inside that folder.
        new java.io.File(activity.getFilesDir(), "downloads").mkdirs(); // as an internal recording leaves it
        java.nio.file.Files.write(new java.io.File(activity.getFilesDir(), "private.txt").toPath(), new byte[] {1, 2, 3});
        // The encoded slash must not let the WebView path leave the downloads folder; null means
        // nothing is served.
        assertNull(intercept("/local-offline-media/..%2Fprivate.txt", null));
        // The same escape attempt through the loopback server must give 404.
        String url = "http://127.0.0.1:" + MainActivity.getLocalServer().getPort() + "/media/..%2Fprivate.txt";
        assertEquals(404, open(url, "GET", null).getResponseCode());
    }

    /**
     * openConnection does not connect yet. The request goes out on the first call to
     * getResponseCode or getInputStream, so the method and Range header set here are sent with it.
     */
    private static HttpURLConnection open(String url, String method, String range) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        if (range != null) conn.setRequestProperty("Range", range);
        return conn;
    }

    @Test
    public void localMediaServerDecryptsWholeAndRanges() throws Exception {
        DownloadsTest.download(App.bridge(activity), http, "s1");
        // The port is read from the server the activity started, because it is not fixed.
        String url = "http://127.0.0.1:" + MainActivity.getLocalServer().getPort() + "/media/s1.uplay";

        HttpURLConnection whole = open(url, "GET", null);
        assertEquals(200, whole.getResponseCode());
        assertArrayEquals(MOVIE, App.readAll(whole.getInputStream()));

        // Each row gives the Range header, the first byte index and the end index, which is
        // exclusive. The rows cover a closed range, an open-ended one ("150001-" runs to n), a
        // suffix (the last 333 bytes) and a single byte (0-0).
        int n = MOVIE.length;
        Object[][] ranges = {
            {"bytes=17-40016", 17, 40017}, {"bytes=150001-", 150001, n}, {"bytes=-333", n - 333, n}, {"bytes=0-0", 0, 1},
        };
        for (Object[] range : ranges) {
            HttpURLConnection part = open(url, "GET", (String) range[0]);
            assertEquals(206, part.getResponseCode());
            // Content-Range shows an inclusive end, so it is the exclusive end minus one: for the
            // first row, "bytes 17-40016/n".
            assertEquals("bytes " + range[1] + "-" + ((int) range[2] - 1) + "/" + n, part.getHeaderField("Content-Range"));
            assertArrayEquals((String) range[0], Arrays.copyOfRange(MOVIE, (int) range[1], (int) range[2]), App.readAll(part.getInputStream()));
        }

        // HEAD must report the full size in Content-Length with status 200, just as a whole GET
        // would.
        HttpURLConnection head = open(url, "HEAD", null);
        assertEquals(200, head.getResponseCode());
        assertEquals(String.valueOf(n), head.getHeaderField("Content-Length"));
        // OPTIONS is answered with 204 and no body.
        assertEquals(204, open(url, "OPTIONS", null).getResponseCode());
        // An unknown id and any prefix other than /media/ both give 404.
        assertEquals(404, open(url.replace("s1", "none"), "GET", null).getResponseCode());
        assertEquals(404, open(url.replace("/media/", "/other/"), "GET", null).getResponseCode());
    }
}
