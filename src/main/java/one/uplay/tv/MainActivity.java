/*
 * Hosts a full-screen WebView front end and gives it native services: device-type checks,
 * encrypted offline storage, live-stream recording, update install, biometrics, media
 * notifications and picture-in-picture. Page script reaches the activity through the AndroidBridge
 * object, whose methods run off the UI thread. Results go back to the page by evaluating window
 * callbacks such as onDownloadUpdate and onRecordingUpdate on the UI thread. Downloads and
 * recordings write AES/CTR-encrypted .uplay files plus a JSON index under a downloads folder, and
 * the same key and per-id counter derivation is applied again when the WebView intercept or the
 * loopback LocalMediaServer streams them back with byte-range support. Shared per-id
 * ConcurrentHashMaps carry the cancel, pause, stop and discard flags between bridge calls and the
 * worker threads.
 */
package one.uplay.tv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.session.MediaSession;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * The activity owns the WebView, the local server, both worker executors and the media session,
 * and onDestroy shuts these down. State in the per-id maps below therefore lives only as long as
 * this instance, except for the static sDownloadLock and sLocalServerInstance.
 */
public class MainActivity extends FragmentActivity {

    /**
     * Origin of the hosted front end. The error handlers compare failing URLs against it by
     * prefix, and recording stream paths beginning with '/' are resolved against it.
     */
    public static final String OFFICIAL_URL = "https://app.mediaportal.example";
    /**
     * Shares the official origin, but shouldInterceptRequest answers its /offline-mode path from
     * the bundled assets, so loading it needs no network.
     */
    public static final String OFFLINE_MODE_URL = OFFICIAL_URL + "/offline-mode";
    public static final String LOCAL_FALLBACK_URL = "file:///android_asset/www/index.html";
    
    private WebView mWebView;
    /**
     * Instance server, stopped in onDestroy. getDownloadedList uses its port to choose between
     * loopback play URLs and intercepted ones.
     */
    private LocalMediaServer mLocalServer;
    /**
     * Static handle set in onCreate so code without an activity reference can reach the server
     * through getLocalServer. It is assigned whenever construction and start() return, and since
     * start() catches its own bind errors, getPort() can then still read 0.
     */
    public static volatile LocalMediaServer sLocalServerInstance = null;

    /**
     * Static, so it serializes download tasks even across activity instances that each have their
     * own single-thread queue. Each task locks before any work and unlocks in its finally block.
     */
    private static final java.util.concurrent.locks.ReentrantLock sDownloadLock = new java.util.concurrent.locks.ReentrantLock();
    /**
     * One worker thread, so queued downloads run strictly one after another in submission order.
     */
    private final ExecutorService mQueueExecutor = Executors.newSingleThreadExecutor();
    /**
     * True while a download id is queued or running. cancelDownload flips it to false, which the
     * task checks before starting and on every buffer read, and the task's finally block removes
     * the entry.
     */
    private final Map<String, Boolean> mActiveDownloads = new ConcurrentHashMap<>();
    private final Map<String, String> mDownloadStatuses = new ConcurrentHashMap<>(); // queued, downloading, paused, completed, error, cancelled
    /**
     * Mirrors the persisted force-offline flag. It is set in onCreate and by setForceOfflineMode,
     * and read back by isForceOfflineMode.
     */
    private boolean mForceOfflineMode = false;
    /**
     * True while the page has paused an id; the download loop waits on it in one-second slices.
     */
    private final Map<String, Boolean> mPausedDownloads = new ConcurrentHashMap<>();
    /**
     * Monitor the download loop waits on while paused. resumeDownload notifies it so the worker
     * wakes at once instead of after the next one-second timeout.
     */
    private final Object mDownloadPauseLock = new Object();
    
    // Gerenciamento de Gravações Ao Vivo (Live Recording DVR)
    private final ExecutorService mRecordingExecutor = Executors.newCachedThreadPool();
    /**
     * Recording flags keyed by the rec_ id: true while recording, false once stop or discard asks
     * the worker to finish. Every map in this group is filled in startLiveRecording and emptied in
     * the worker's finally block.
     */
    private final Map<String, Boolean> mActiveRecordings = new ConcurrentHashMap<>();
    /**
     * Set true by discardLiveRecording before the active flag is cleared. When the worker loop
     * exits, it then deletes the file instead of indexing it.
     */
    private final Map<String, Boolean> mDiscardedRecordings = new ConcurrentHashMap<>();
    /**
     * Timed wake locks per recording, released in the worker's finally block if still held.
     */
    private final Map<String, PowerManager.WakeLock> mRecordingWakeLocks = new ConcurrentHashMap<>();
    /**
     * Start time, byte count, channel label and planned minutes feed getActiveRecordings. The byte
     * count is refreshed after every successful read.
     */
    private final Map<String, Long> mRecordingStartTimes = new ConcurrentHashMap<>();
    private final Map<String, Long> mRecordingBytes = new ConcurrentHashMap<>();
    private final Map<String, String> mRecordingChannels = new ConcurrentHashMap<>();
    private final Map<String, Integer> mRecordingDurationMinutes = new ConcurrentHashMap<>();
    /**
     * Current connection and input stream per recording, replaced after each reconnect. Stop and
     * discard calls from the bridge thread close them, which breaks a worker blocked in read().
     */
    private final Map<String, HttpURLConnection> mRecordingConnections = new ConcurrentHashMap<>();
    private final Map<String, InputStream> mRecordingInputStreams = new ConcurrentHashMap<>();

    /**
     * Mixed with the package name to derive the single AES key used for every encrypted file, so
     * changing it leaves existing .uplay files undecryptable.
     */
    private static final String CRYPTO_SECRET = "CRYPTO_SECRET_PLACEHOLDER";

    /**
     * Offline-mode preferences file, separate from the uplay_prefs file that holds the car mode
     * and last-video entries.
     */
    private static final String PREFS_NAME = "uplay_offline_prefs";
    private static final String KEY_FORCE_OFFLINE = "force_offline_mode";
    private static final String KEY_LAST_ONLINE_CHECK = "last_online_check_time";
    /**
     * 259,200,000 ms. If a forced offline mode has lasted longer than this since the last online
     * check, it is dropped at the next launch.
     */
    private static final long THREE_DAYS_MS = 3 * 24 * 60 * 60 * 1000L;

    /**
     * Counts a device as a TV when the UI mode says so, when it declares the leanback feature, or
     * when it has no touchscreen at all. A touchless box with a normal UI mode therefore still
     * returns true. The result also disables downloads and recording through isOfflineSupported.
     */
    public boolean isTv() {
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        boolean isUiModeTv = uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        boolean hasLeanbackFeature = getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
        boolean hasTouchscreen = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
        return isUiModeTv || hasLeanbackFeature || !hasTouchscreen;
    }

    /**
     * Uses the smallest width, which does not change with rotation, so a 600 dp by 960 dp screen
     * counts as a tablet in both orientations.
     */
    public boolean isTablet() {
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * Phone means neither check matched, so a device without a touchscreen is never a phone.
     */
    public boolean isPhone() {
        return !isTv() && !isTablet();
    }

    /**
     * The WebView is created and set as content before configureWebView touches its settings. The
     * server is started before the first loadUrl, so a page that asks for getDownloadedList
     * already sees its port. The launch intent is handled last, after a page has started loading.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen awake while this activity is visible, for video playback.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // TVs and tablets get sensor landscape. Phones start locked to portrait and can switch
        // later through setOrientation or toggleOrientation.
        if (isTv() || isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
        hideSystemUI();

        // On Android 13 and later, notifications (music controls, DVR progress) need runtime
        // consent; failures of the request are swallowed.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            try {
                if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 101);
                }
            } catch (Exception ignored) {}
        }

        // The WebView is the whole UI; it is built in code rather than inflated from a layout.
        mWebView = new WebView(this);
        setContentView(mWebView);

        // A server failure is only logged. getDownloadedList then sees no positive port and hands
        // out intercepted /local-offline-media/ URLs instead.
        try {
            mLocalServer = new LocalMediaServer(this);
            mLocalServer.start();
            sLocalServerInstance = mLocalServer;
        } catch (Exception e) {
            e.printStackTrace();
        }

        configureWebView();

        // Sincroniza o modo atual de Android Auto nativo (Música vs Vídeo)
        try {
            // Re-applies the stored car mode on every launch so exactly one of UPlayMediaService
            // and UPlayCarVideoService is enabled; a missing preference means music. DONT_KILL_APP
            // keeps the running process alive while the component states change.
            android.content.SharedPreferences prefs = getSharedPreferences("uplay_prefs", MODE_PRIVATE);
            String autoMode = prefs.getString("uplay_android_auto_mode", "music");
            android.content.pm.PackageManager pm = getPackageManager();
            android.content.ComponentName musicComponent = new android.content.ComponentName(this, UPlayMediaService.class);
            android.content.ComponentName videoComponent = new android.content.ComponentName(this, UPlayCarVideoService.class);
            if ("video".equalsIgnoreCase(autoMode)) {
                pm.setComponentEnabledSetting(videoComponent, android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED, android.content.pm.PackageManager.DONT_KILL_APP);
                pm.setComponentEnabledSetting(musicComponent, android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, android.content.pm.PackageManager.DONT_KILL_APP);
            } else {
                pm.setComponentEnabledSetting(videoComponent, android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, android.content.pm.PackageManager.DONT_KILL_APP);
                pm.setComponentEnabledSetting(musicComponent, android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED, android.content.pm.PackageManager.DONT_KILL_APP);
            }
        } catch (Exception e) {
            android.util.Log.e("uPlayAuto", "Erro ao sincronizar modo inicial do Android Auto", e);
        }

        // Lógica de carregamento inicial offline/online
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Example: forced offline, with the last online check four days ago. That is more than
        // three days, so the flag is cleared and the online start page loads. If the check was
        // never recorded (0), the app stays offline until the page turns the mode off.
        boolean forceOffline = prefs.getBoolean(KEY_FORCE_OFFLINE, false);
        long lastOnlineCheck = prefs.getLong(KEY_LAST_ONLINE_CHECK, 0L);
        long now = System.currentTimeMillis();

        if (forceOffline) {
            if (lastOnlineCheck > 0 && (now - lastOnlineCheck) > THREE_DAYS_MS) {
                mForceOfflineMode = false;
                prefs.edit().putBoolean(KEY_FORCE_OFFLINE, false).apply();
                mWebView.loadUrl(getStartUrl());
            } else {
                mForceOfflineMode = true;
                mWebView.loadUrl(OFFLINE_MODE_URL);
            }
        } else {
            mForceOfflineMode = false;
            // Every online start refreshes the timestamp that limits how long a later
            // forced-offline state can last.
            prefs.edit().putLong(KEY_LAST_ONLINE_CHECK, now).apply();
            mWebView.loadUrl(getStartUrl());
        }

        // Handles a launch that came from a notification action; later taps on a running instance
        // arrive through onNewIntent.
        handleMediaIntent(getIntent());
    }

    /**
     * Maps the three notification button actions to page functions. Each script checks typeof
     * first, so a page without the music player loaded ignores the tap. Posted to the UI thread
     * because evaluateJavascript is called there everywhere in this class.
     */
    private void handleMediaIntent(android.content.Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        String action = intent.getAction();
        if ("one.uplay.tv.ACTION_MUSIC_TOGGLE".equals(action)) {
            runOnUiThread(() -> {
                if (mWebView != null) {
                    mWebView.evaluateJavascript("if (typeof toggleMusicPlay === 'function') toggleMusicPlay();", null);
                }
            });
        } else if ("one.uplay.tv.ACTION_MUSIC_NEXT".equals(action)) {
            runOnUiThread(() -> {
                if (mWebView != null) {
                    mWebView.evaluateJavascript("if (typeof playNextMusic === 'function') playNextMusic();", null);
                }
            });
        } else if ("one.uplay.tv.ACTION_MUSIC_PREV".equals(action)) {
            runOnUiThread(() -> {
                if (mWebView != null) {
                    mWebView.evaluateJavascript("if (typeof playPrevMusic === 'function') playPrevMusic();", null);
                }
            });
        }
    }

    /**
     * The notification intents carry SINGLE_TOP and CLEAR_TOP, so a running instance receives taps
     * here instead of being recreated.
     */
    @Override
    protected void onNewIntent(android.content.Intent intent) {
        super.onNewIntent(intent);
        handleMediaIntent(intent);
    }

    public static LocalMediaServer getLocalServer() {
        return sLocalServerInstance;
    }

    /**
     * Online landing page; its /app/movie path pairs with the fixed 'movie' value reported by
     * getAppFlavor.
     */
    public String getStartUrl() {
        return OFFICIAL_URL + "/app/movie";
    }

    /**
     * Prepares the WebView for a remote single-page app that also reads local files: JavaScript,
     * DOM storage, autoplay without a gesture, file and content access, and mixed content. It then
     * installs a chrome client that suppresses dialogs, a client that redirects failed loads and
     * serves local media, and the AndroidBridge interface.
     */
    private void configureWebView() {
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
        settings.setDisplayZoomControls(false);

        // Appends an app token to the platform user agent. If fetching the default agent throws, a
        // fixed full agent string with the same token is used instead.
        try {
            String defaultUa = WebSettings.getDefaultUserAgent(this);
            settings.setUserAgentString(defaultUa + " uPlay/2.4.0");
        } catch (Exception e) {
            settings.setUserAgentString("Mozilla/5.0 (Linux; Android 14; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0.0.0 Mobile Safari/537.36 uPlay/2.4.0");
        }

        // Focusable in both touch and non-touch modes so key events, such as a remote's D-pad,
        // reach the page.
        mWebView.setFocusable(true);
        mWebView.setFocusableInTouchMode(true);

        mWebView.setWebChromeClient(new android.webkit.WebChromeClient() {
            // Every confirm() and alert() is cancelled without showing a dialog. Returning true
            // marks the call as handled, and a cancelled confirm() yields false to the page.
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, android.webkit.JsResult result) {
                result.cancel();
                return true;
            }
            @Override
            public boolean onJsAlert(WebView view, String url, String message, android.webkit.JsResult result) {
                result.cancel();
                return true;
            }
            // A 1×1 transparent bitmap replaces the WebView's default video poster, so nothing is
            // drawn over a video element before playback starts.
            @Override
            public android.graphics.Bitmap getDefaultVideoPoster() {
                return android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888);
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            // Cancelling refuses the load on any certificate error instead of proceeding.
            @Override
            public void onReceivedSslError(WebView view, android.webkit.SslErrorHandler handler, android.net.http.SslError error) {
                handler.cancel();
            }

            // Legacy callback used on older API levels. Only failures on the official origin
            // switch to the offline page, so failed third-party loads are left alone.
            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (failingUrl != null && failingUrl.startsWith(OFFICIAL_URL)) {
                    view.loadUrl(OFFLINE_MODE_URL);
                }
            }

            // Newer callback, limited to main-frame requests so a failing image or script does not
            // replace the whole app with the offline page.
            @Override
            public void onReceivedError(WebView view, android.webkit.WebResourceRequest request, android.webkit.WebResourceError error) {
                if (request.isForMainFrame()) {
                    String failingUrl = request.getUrl().toString();
                    if (failingUrl.startsWith(OFFICIAL_URL)) {
                        view.loadUrl(OFFLINE_MODE_URL);
                    }
                }
            }

            // Runs on a WebView background thread for every request and matches on the path alone,
            // whatever the host. /offline-mode and /offline serve the bundled page, and
            // /offline-assets/ serves bundled files. Any path containing /local-offline-media/
            // serves downloaded posters and video, with decryption and Range support. Everything
            // else falls through to the network.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, android.webkit.WebResourceRequest request) {
                android.net.Uri url = request.getUrl();
                if (url != null && url.getPath() != null) {
                    String path = url.getPath();
                    
                    // Rota virtual para a página offline servida dos assets
                    if (path.equals("/offline-mode") || path.equals("/offline-mode/") || path.equals("/offline") || path.equals("/offline/")) {
                        // The bundled page is returned as HTML with a wildcard CORS header and
                        // no-cache; if the asset cannot be opened, the request falls through to
                        // the network.
                        try {
                            java.io.InputStream inputStream = getAssets().open("www/index.html");
                            java.util.Map<String, String> headers = new java.util.HashMap<>();
                            headers.put("Access-Control-Allow-Origin", "*");
                            headers.put("Cache-Control", "no-cache");
                            return new WebResourceResponse("text/html", "UTF-8", 200, "OK", headers, inputStream);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    
                    // Maps /offline-assets/<name> to www/<name>. 'logo.png' becomes image/png,
                    // '.jpg' becomes image/jpeg, and anything else is application/octet-stream. A
                    // missing asset is logged and falls through.
                    if (path.startsWith("/offline-assets/")) {
                        try {
                            String assetName = path.substring("/offline-assets/".length());
                            java.io.InputStream inputStream = getAssets().open("www/" + assetName);
                            String mimeType = assetName.endsWith(".png") ? "image/png" : assetName.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
                            java.util.Map<String, String> headers = new java.util.HashMap<>();
                            headers.put("Access-Control-Allow-Origin", "*");
                            return new WebResourceResponse(mimeType, "UTF-8", 200, "OK", headers, inputStream);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // The last path segment goes to findDownloadedFile, which accepts bare ids and
                // either extension and skips names that resolve outside the downloads folder.
                if (url != null && url.getPath() != null && url.getPath().contains("/local-offline-media/")) {
                    String fileName = url.getLastPathSegment();
                    if (fileName == null) return super.shouldInterceptRequest(view, request);

                    // Se for miniatura / poster
                    if (fileName.endsWith("_poster.jpg") || fileName.endsWith(".jpg") || fileName.endsWith(".png")) {
                        // Image hits are always labelled image/jpeg, even for .png. If no image
                        // file is found, the same name is tried again below as media and then
                        // falls through.
                        File posterFile = findDownloadedFile(fileName);
                        if (posterFile != null && posterFile.exists()) {
                            try {
                                java.io.InputStream inputStream = new java.io.FileInputStream(posterFile);
                                java.util.Map<String, String> headers = new java.util.HashMap<>();
                                headers.put("Access-Control-Allow-Origin", "*");
                                return new WebResourceResponse("image/jpeg", "UTF-8", 200, "OK", headers, inputStream);
                            } catch (Exception ignore) {}
                        }
                    }

                    // Video branch. The Range header is found by scanning all request headers with
                    // equalsIgnoreCase, so any capitalization matches.
                    File file = findDownloadedFile(fileName);
                    if (file != null && file.exists()) {
                        try {
                            long length = file.length();
                            String rangeHeader = null;
                            if (request.getRequestHeaders() != null) {
                                for (java.util.Map.Entry<String, String> entry : request.getRequestHeaders().entrySet()) {
                                    if ("range".equalsIgnoreCase(entry.getKey())) {
                                        rangeHeader = entry.getValue();
                                        break;
                                    }
                                }
                            }

                            // Encryption is decided by the resolved file's extension. The IV id
                            // comes from the requested name with both extensions stripped, so
                            // 'abc.uplay', 'abc.mp4' and 'abc' all give 'abc', which must equal
                            // the id used when the file was written.
                            boolean isEncrypted = file.getName().endsWith(".uplay");
                            String id = fileName.replace(".uplay", "").replace(".mp4", "");
                            byte[] aesKey = deriveAesKey();
                            byte[] initialCounter = deriveInitialIv(id);

                            java.util.Map<String, String> headers = new java.util.HashMap<>();
                            headers.put("Access-Control-Allow-Origin", "*");
                            headers.put("Accept-Ranges", "bytes");

                            // Parses one byte range. With length 1000, 'bytes=100-' gives 100–999
                            // (900 bytes), 'bytes=-200' gives 800–999, and 'bytes=0-4999' is
                            // clamped to 0–999. An unparsable start stays 0.
                            if (rangeHeader != null && rangeHeader.startsWith("bytes=")) {
                                String rangeVal = rangeHeader.substring("bytes=".length()).trim();
                                long start = 0;
                                long end = length - 1;
                                if (rangeVal.startsWith("-")) {
                                    long suffixLen = 0;
                                    try {
                                        suffixLen = Long.parseLong(rangeVal.substring(1).trim());
                                        start = Math.max(0L, length - suffixLen);
                                    } catch (Exception ignore) {}
                                } else {
                                    String[] parts = rangeVal.split("-");
                                    try { start = Long.parseLong(parts[0].trim()); } catch (Exception ignore) {}
                                    if (parts.length > 1 && !parts[1].trim().isEmpty()) {
                                        try { end = Long.parseLong(parts[1].trim()); } catch (Exception ignore) {}
                                    }
                                }
                                
                                // Clamping keeps chunkLen positive: a start past the end is pulled
                                // back to the end, giving a one-byte slice instead of a negative
                                // length.
                                if (end >= length) end = length - 1;
                                if (start > end) start = end;
                                long chunkLen = end - start + 1;

                                java.io.InputStream chunkStream;
                                // Encrypted files are decrypted starting from the cipher block
                                // that holds start. Plain files are positioned at start directly
                                // and capped to chunkLen.
                                if (isEncrypted) {
                                    chunkStream = createDecryptedRangeStream(file, start, chunkLen, aesKey, initialCounter);
                                } else {
                                    java.io.FileInputStream fis = new java.io.FileInputStream(file);
                                    fis.getChannel().position(start);
                                    chunkStream = new BoundedInputStream(fis, chunkLen);
                                }

                                // ResilientRangeInputStream absorve o skip inicial igual ao início do range já posicionado
                                chunkStream = new ResilientRangeInputStream(chunkStream, start, chunkLen);

                                // 206 with Content-Range tells the player which slice it got, for
                                // example 'bytes 100-999/1000' with Content-Length 900.
                                headers.put("Content-Range", "bytes " + start + "-" + end + "/" + length);
                                headers.put("Content-Length", String.valueOf(chunkLen));
                                headers.put("Content-Type", "video/mp4");
                                return new WebResourceResponse("video/mp4", null, 206, "Partial Content", headers, chunkStream);
                            } else {
                                // Without a Range header the whole file goes out with 200. The
                                // encrypted path still uses the range decryptor, starting at
                                // offset 0 for the full length.
                                headers.put("Content-Length", String.valueOf(length));
                                headers.put("Content-Type", "video/mp4");
                                java.io.InputStream fullStream;
                                if (isEncrypted) {
                                    fullStream = createDecryptedRangeStream(file, 0, length, aesKey, initialCounter);
                                } else {
                                    fullStream = new java.io.FileInputStream(file);
                                }
                                return new WebResourceResponse("video/mp4", null, 200, "OK", headers, fullStream);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }
        });

        // Exposed to page script as window.AndroidBridge in this WebView.
        mWebView.addJavascriptInterface(new AndroidBridge(), "AndroidBridge");
    }

    /**
     * SHA-256 of the secret, '#' and the package name, truncated to 16 bytes for AES-128. Every
     * file gets the same key, so a different package name or secret cannot read files written
     * here.
     */
    private byte[] deriveAesKey() throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] passHash = digest.digest((CRYPTO_SECRET + "#" + getPackageName()).getBytes("UTF-8"));
        return Arrays.copyOf(passHash, 16);
    }

    /**
     * Per-item starting counter: the first 16 bytes of SHA-256 over id + '#IV#uPlay'. Writers pass
     * the download id or rec_ id, and readers must pass the same string, which is why files are
     * named <id>.uplay and readers strip the extension.
     */
    private byte[] deriveInitialIv(String id) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] ivHash = digest.digest((id + "#IV#uPlay").getBytes("UTF-8"));
        return Arrays.copyOf(ivHash, 16);
    }

    /**
     * Limits a stream to a fixed byte count, so a range response stops exactly at its
     * Content-Length even though the file goes on.
     */
    private static class BoundedInputStream extends java.io.FilterInputStream {
        private long remaining;
        public BoundedInputStream(java.io.InputStream in, long length) {
            super(in);
            this.remaining = length;
        }
        @Override
        public int read() throws java.io.IOException {
            if (remaining <= 0) return -1;
            int b = super.read();
            if (b >= 0) remaining--;
            return b;
        }
        @Override
        public int read(byte[] b, int off, int len) throws java.io.IOException {
            // toRead never exceeds remaining, so the budget cannot go negative. The int cast is
            // exact because the minimum is at most len.
            if (remaining <= 0) return -1;
            int toRead = (int) Math.min(len, remaining);
            // Repete a leitura até obter ao menos um byte ou chegar ao fim do arquivo.
            int totalRead = 0;
            while (totalRead == 0 && remaining > 0) {
                int n = in.read(b, off, toRead);
                if (n == -1) {
                    return (totalRead > 0) ? totalRead : -1;
                }
                if (n > 0) {
                    totalRead += n;
                    remaining -= n;
                }
            }
            return totalRead;
        }
        @Override
        public long skip(long n) throws java.io.IOException {
            if (remaining <= 0) return 0;
            long target = Math.min(n, remaining);
            long skipped = super.skip(target);
            if (skipped > 0) remaining -= skipped;
            return skipped;
        }
        @Override
        public int available() throws java.io.IOException {
            return (int) Math.min(super.available(), remaining);
        }
    }

    // ResilientRangeInputStream absorve a primeira chamada de skip(N) quando N coincide com o
    // início do range, pois o fluxo interno já foi posicionado nesse deslocamento.
    private static class ResilientRangeInputStream extends java.io.FilterInputStream {
        /**
         * Bytes still to serve. It mirrors BoundedInputStream, so the outer wrapper also stops at
         * the range length.
         */
        private long remaining;
        private boolean initialSkipAbsorbed = false;
        /**
         * The range start the inner stream is already positioned at. A value of 0 disables
         * absorption.
         */
        private final long expectedSkip;
        
        public ResilientRangeInputStream(java.io.InputStream in, long initialSkip, long length) {
            super(in);
            this.expectedSkip = initialSkip;
            this.remaining = length;
        }
        
        @Override
        public long skip(long n) throws java.io.IOException {
            // Pedido de pular exatamente expectedSkip bytes: já posicionado, só confirma o skip.
            if (!initialSkipAbsorbed && expectedSkip > 0 && n == expectedSkip) {
                // Example: the range starts at 5,000,000. The first skip(5,000,000) returns
                // 5,000,000 without moving, so the next read still returns the first byte of the
                // range. A later identical skip is a real skip.
                initialSkipAbsorbed = true;
                return n;
            }
            
            if (remaining <= 0) return 0;
            long target = Math.min(n, remaining);
            long skipped = super.skip(target);
            if (skipped > 0) remaining -= skipped;
            return skipped;
        }
        
        @Override
        public int read() throws java.io.IOException {
            if (remaining <= 0) return -1;
            int b = super.read();
            if (b >= 0) remaining--;
            return b;
        }
        
        @Override
        public int read(byte[] b, int off, int len) throws java.io.IOException {
            if (remaining <= 0) return -1;
            int toRead = (int) Math.min(len, remaining);
            int totalRead = 0;
            // Same loop as BoundedInputStream: it reads the inner stream directly and retries
            // until data arrives or the stream ends.
            while (totalRead == 0 && remaining > 0) {
                int n = in.read(b, off, toRead);
                if (n == -1) {
                    return (totalRead > 0) ? totalRead : -1;
                }
                if (n > 0) {
                    totalRead += n;
                    remaining -= n;
                }
            }
            return totalRead;
        }
        
        @Override
        public int available() throws java.io.IOException {
            return (int) Math.min(super.available(), remaining);
        }
    }

    /**
     * Starts CTR decryption mid-file without reading from byte 0. It computes the counter for
     * block start/16, positions the file at that block's first byte, and discards the first
     * start%16 decrypted bytes. Example: start 100 gives block 6 and offset 4, so the counter is
     * IV + 6, the file sits at byte 96, 4 bytes are dropped, and then length bytes are served.
     */
    private java.io.InputStream createDecryptedRangeStream(File file, long start, long length, byte[] aesKey, byte[] initialIv) throws Exception {
        long blockNumber = start / 16;
        int blockOffset = (int) (start % 16);
        byte[] counterBlock = initialIv.clone();
        // Adds blockNumber to the counter as 128-bit big-endian arithmetic: the low eight bytes
        // take the bytes of blockNumber, and the carry held in sum ripples through all sixteen.
        // Example: an IV whose last byte is 0xFF, plus block 1, gives last byte 0x00 with 1
        // carried into byte 14. This matches how the cipher advances the counter while encrypting.
        long carry = blockNumber;
        long sum = 0;
        for (int i = 15; i >= 0; i--) {
            long addend = (i >= 8) ? (carry & 0xFF) : 0;
            if (i >= 8) carry >>>= 8;
            sum = (counterBlock[i] & 0xFF) + addend + sum;
            counterBlock[i] = (byte) (sum & 0xFF);
            sum >>>= 8;
        }
        // CTR with NoPadding is a stream mode, so ciphertext offsets equal plaintext offsets and
        // any block can be entered by its counter alone.
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        SecretKeySpec spec = new SecretKeySpec(aesKey, "AES");
        IvParameterSpec iv = new IvParameterSpec(counterBlock);
        cipher.init(Cipher.DECRYPT_MODE, spec, iv);
        java.io.FileInputStream fis = new java.io.FileInputStream(file);
        fis.getChannel().position(blockNumber * 16);
        java.io.InputStream cis = new javax.crypto.CipherInputStream(fis, cipher);
        // Reads and discards the bytes before start inside the first block; a file that ends early
        // stops the loop on -1.
        if (blockOffset > 0) {
            byte[] skipBuf = new byte[blockOffset];
            int skipped = 0;
            while (skipped < blockOffset) {
                int s = cis.read(skipBuf, skipped, blockOffset - skipped);
                if (s == -1) break;
                skipped += s;
            }
        }
        // The bound stops output after exactly length plaintext bytes.
        return new BoundedInputStream(cis, length);
    }

    /**
     * Pushes update progress to window.onUpdateDownloadProgress on the UI thread. The status is
     * one of the fixed words used by downloadAndInstallUpdate (connecting, downloading, ready,
     * error), placed inside single quotes.
     */
    private void notifyUpdateProgress(final int percent, final long downloaded, final long total, final String status) {
        runOnUiThread(() -> {
            String js = String.format(java.util.Locale.US, "if (window.onUpdateDownloadProgress) window.onUpdateDownloadProgress(%d, %d, %d, '%s');", percent, downloaded, total, status);
            mWebView.evaluateJavascript(js, null);
        });
    }

    /**
     * Accepts a downloaded APK only if it declares this package name and its signer set equals the
     * installed app's. The signers are compared as sets, so order does not matter. A parse
     * failure, missing signatures or any exception counts as a mismatch.
     */
    @SuppressWarnings("deprecation")
    private boolean isSignedLikeInstalledApp(File apkFile) {
        try {
            PackageManager pm = getPackageManager();
            android.content.pm.PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !getPackageName().equals(archive.packageName)
                    || archive.signatures == null || archive.signatures.length == 0) {
                return false;
            }
            android.content.pm.PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            return new java.util.HashSet<>(Arrays.asList(archive.signatures))
                    .equals(new java.util.HashSet<>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Hands the APK to the system installer on the UI thread. On Android 8+, without permission to
     * request installs, it opens this app's install-sources settings page and returns; the file
     * stays in the cache, and the page must start the update again.
     */
    private void installApk(File apkFile) {
        runOnUiThread(() -> {
            try {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    if (!getPackageManager().canRequestPackageInstalls()) {
                        android.widget.Toast.makeText(this, "Autorize a instalação para atualizar o uPlay", android.widget.Toast.LENGTH_LONG).show();
                        android.content.Intent intent = new android.content.Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        return;
                    }
                }
                
                android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW);
                Uri apkUri;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    apkUri = androidx.core.content.FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apkFile);
                    intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION | android.content.Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                } else {
                    apkUri = Uri.fromFile(apkFile);
                }
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // Grants read access on the URI to each activity that can handle the intent, in
                // addition to the grant flag carried by the intent.
                java.util.List<android.content.pm.ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY);
                for (android.content.pm.ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    grantUriPermission(packageName, apkUri, android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                android.widget.Toast.makeText(this, "Erro ao abrir instalador: " + e.getMessage(), android.widget.Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Methods run on a WebView background thread, not the UI thread, so anything touching views,
     * the WebView or window settings is posted with runOnUiThread. Long work goes to executors or
     * new threads and is reported back asynchronously through window callbacks.
     */
    public class AndroidBridge {
        @JavascriptInterface
        public boolean isTv() {
            return MainActivity.this.isTv();
        }

        @JavascriptInterface
        public boolean isTablet() {
            return MainActivity.this.isTablet();
        }

        @JavascriptInterface
        public boolean isPhone() {
            return MainActivity.this.isPhone();
        }

        /**
         * Downloads and DVR recording are refused on anything isTv reports as a TV.
         */
        @JavascriptInterface
        public boolean isOfflineSupported() {
            return !MainActivity.this.isTv();
        }

        @JavascriptInterface
        public String getStartUrl() {
            return MainActivity.this.getStartUrl();
        }

        /**
         * Falls back to fixed version values if the package lookup throws.
         */
        @JavascriptInterface
        public int getVersionCode() {
            try {
                return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            } catch (Exception e) {
                return 30;
            }
        }

        @JavascriptInterface
        public String getVersionName() {
            try {
                return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (Exception e) {
                return "2.5.9";
            }
        }
        /**
         * Downloads an APK on its own thread into the external cache (or internal cache if there
         * is none), checks its signature against the installed app, and only then launches the
         * installer. The status goes connecting → downloading … → ready. It reports error on a
         * non-200 reply, an exception or a signature mismatch.
         */
        @JavascriptInterface
        public void downloadAndInstallUpdate(final String downloadUrl) {
            new Thread(() -> {
                HttpURLConnection conn = null;
                InputStream in = null;
                OutputStream out = null;
                try {
                    notifyUpdateProgress(0, 0, 0, "connecting");
                    URL url = new URL(downloadUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestProperty("User-Agent", "Mozilla/5.0 uPlay/2.5.1 OTA");
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(30000);
                    conn.connect();

                    int responseCode = conn.getResponseCode();
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        notifyUpdateProgress(0, 0, 0, "error");
                        return;
                    }

                    // getContentLength is -1 when the server sends no length; the percentage then
                    // stays at 0 while byte counts still update.
                    long fileLength = conn.getContentLength();
                    File cacheDir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
                    File apkFile = new File(cacheDir, "uPlay_update.apk");
                    // Any earlier update file is deleted so the new download starts from an empty
                    // file.
                    if (apkFile.exists()) {
                        apkFile.delete();
                    }

                    in = conn.getInputStream();
                    out = new FileOutputStream(apkFile);

                    byte[] buffer = new byte[65536];
                    long total = 0;
                    int count;
                    long lastNotifyTime = 0;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        total += count;
                        long now = System.currentTimeMillis();
                        // Throttled to one update per 250 ms. Example: 5,242,880 of 10,485,760
                        // bytes gives 50%.
                        if (now - lastNotifyTime >= 250) {
                            int percent = fileLength > 0 ? (int) (total * 100 / fileLength) : 0;
                            notifyUpdateProgress(percent, total, fileLength, "downloading");
                            lastNotifyTime = now;
                        }
                    }

                    // The streams are closed before the signature check so the archive parser
                    // reads the complete file. The finally block closing them again has no further
                    // effect.
                    out.flush();
                    out.close();
                    in.close();

                    // A mismatched APK is deleted at once and reported as error, so it is never
                    // handed to the installer.
                    if (!isSignedLikeInstalledApp(apkFile)) {
                        apkFile.delete();
                        notifyUpdateProgress(0, 0, 0, "error");
                        return;
                    }

                    notifyUpdateProgress(100, total, fileLength, "ready");
                    installApk(apkFile);
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyUpdateProgress(0, 0, 0, "error");
                } finally {
                    try {
                        if (in != null) in.close();
                    } catch (Exception ignore) {}
                    try {
                        if (out != null) out.close();
                    } catch (Exception ignore) {}
                    try {
                        if (conn != null) conn.disconnect();
                    } catch (Exception ignore) {}
                }
            }, "OTA-Update-Worker").start();
        }

        /**
         * BIOMETRIC_WEAK counts any enrolled biometric class as available; any exception reports
         * no support.
         */
        @JavascriptInterface
        public boolean hasBiometrics() {
            try {
                androidx.biometric.BiometricManager bm = androidx.biometric.BiometricManager.from(MainActivity.this);
                return bm.canAuthenticate(androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK) == androidx.biometric.BiometricManager.BIOMETRIC_SUCCESS;
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Builds and shows the prompt on the UI thread. Callbacks arrive on the main executor, so
         * they call evaluateJavascript directly. Success and single failed attempts go to
         * onBiometricSuccessFromNative and onBiometricFailed. Error text is escaped with
         * JSONObject.quote before it is embedded in the script.
         */
        @JavascriptInterface
        public void requestBiometrics(final String profileName) {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        java.util.concurrent.Executor executor = androidx.core.content.ContextCompat.getMainExecutor(MainActivity.this);
                        androidx.biometric.BiometricPrompt biometricPrompt = new androidx.biometric.BiometricPrompt(MainActivity.this, executor, 
                            new androidx.biometric.BiometricPrompt.AuthenticationCallback() {
                                @Override
                                public void onAuthenticationError(int errorCode, CharSequence errString) {
                                    super.onAuthenticationError(errorCode, errString);
                                    if (mWebView != null) {
                                        // Só repassa erros reais, não o cancelamento nem o botão negativo ("Digitar PIN")
                                        if (errorCode != androidx.biometric.BiometricPrompt.ERROR_USER_CANCELED && errorCode != androidx.biometric.BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                                            mWebView.evaluateJavascript("if (typeof onBiometricError === 'function') onBiometricError(" + JSONObject.quote(String.valueOf(errString)) + ");", null);
                                        }
                                    }
                                }

                                @Override
                                public void onAuthenticationSucceeded(androidx.biometric.BiometricPrompt.AuthenticationResult result) {
                                    super.onAuthenticationSucceeded(result);
                                    if (mWebView != null) {
                                        mWebView.evaluateJavascript("if (typeof onBiometricSuccessFromNative === 'function') onBiometricSuccessFromNative();", null);
                                    }
                                }

                                @Override
                                public void onAuthenticationFailed() {
                                    super.onAuthenticationFailed();
                                    if (mWebView != null) {
                                        mWebView.evaluateJavascript("if (typeof onBiometricFailed === 'function') onBiometricFailed();", null);
                                    }
                                }
                            });

                        androidx.biometric.BiometricPrompt.PromptInfo.Builder builder = new androidx.biometric.BiometricPrompt.PromptInfo.Builder()
                                .setTitle("uPlay • Acesso por Biometria")
                                .setNegativeButtonText("Digitar PIN");
                        
                        // The subtitle names the profile when one is given; a null or blank name
                        // gets the generic subtitle.
                        if (profileName != null && !profileName.trim().isEmpty()) {
                            builder.setSubtitle("Desbloquear perfil " + profileName);
                        } else {
                            builder.setSubtitle("Desbloquear perfil");
                        }

                        androidx.biometric.BiometricPrompt.PromptInfo promptInfo = builder.build();
                        biometricPrompt.authenticate(promptInfo);
                    } catch (Exception e) {
                        if (mWebView != null) {
                            mWebView.evaluateJavascript("if (typeof onBiometricError === 'function') onBiometricError(" + JSONObject.quote(String.valueOf(e.getMessage())) + ");", null);
                        }
                    }
                }
            });
        }
        /**
         * Persists the flag and reloads: on loads the offline page, off loads the online start
         * page with a fresh last-online timestamp. That timestamp restarts the three-day limit
         * checked in onCreate.
         */
        @JavascriptInterface
        public void setForceOfflineMode(boolean enable) {
            mForceOfflineMode = enable;
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            prefs.edit().putBoolean(KEY_FORCE_OFFLINE, enable).apply();
            if (!enable) {
                prefs.edit().putLong(KEY_LAST_ONLINE_CHECK, System.currentTimeMillis()).apply();
            }
            runOnUiThread(() -> {
                if (enable) {
                    mWebView.loadUrl(OFFLINE_MODE_URL);
                } else {
                    mWebView.loadUrl(getStartUrl());
                }
            });
        }

        @JavascriptInterface
        public boolean isForceOfflineMode() {
            return mForceOfflineMode;
        }

        /**
         * Ethernet is reported as 'wifi', so the page only sees wifi, cellular or none. Any other
         * transport, a missing network or an exception gives 'none'.
         */
        @JavascriptInterface
        public String getNetworkType() {
            try {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                if (cm == null) return "none";
                Network nw = cm.getActiveNetwork();
                if (nw == null) return "none";
                NetworkCapabilities actNw = cm.getNetworkCapabilities(nw);
                if (actNw == null) return "none";
                if (actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
                if (actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "wifi";
                if (actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular";
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "none";
        }
        /**
         * Only sets flags. The download worker notices the pause before writing its next buffer
         * and waits there with the connection still open.
         */
        @JavascriptInterface
        public void pauseDownload(final String id) {
            mPausedDownloads.put(id, true);
            mDownloadStatuses.put(id, "paused");
            notifyDownloadStatus(id, -1, "paused", 0, 0);
        }

        /**
         * The pause flag is cleared before notifying, so a woken worker re-checks the map and
         * leaves its wait loop.
         */
        @JavascriptInterface
        public void resumeDownload(final String id) {
            mPausedDownloads.put(id, false);
            mDownloadStatuses.put(id, "downloading");
            notifyDownloadStatus(id, -1, "downloading", 0, 0);
            synchronized (mDownloadPauseLock) {
                mDownloadPauseLock.notifyAll();
            }
        }

        /**
         * Returns a JSON result at once and records on its own pooled thread, so several channels
         * can record in parallel. The id is 'rec_' + channelId + '_' + current milliseconds, for
         * example rec_42_123456. That id names the file and poster, seeds the IV, keys every
         * recording map and the notification, and lets isLiveRecordingActive match by channel.
         */
        @JavascriptInterface
        public String startLiveRecording(final String streamUrl, final String channelId, final String channelName, final String poster, final int durationMinutes, final int storageIndex) {
            if (!isOfflineSupported()) {
                return "{\"success\":false,\"error\":\"Não suportado em TV\"}";
            }
            
            // On Android 13+, asks again for notification permission from the UI thread, since DVR
            // progress is shown as a notification.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                runOnUiThread(() -> {
                    try {
                        if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 101);
                        }
                    } catch (Exception ignored) {}
                });
            }
            
            final String uniqueRecId = "rec_" + channelId + "_" + System.currentTimeMillis();
            
            // The maps are filled before the task is queued, so getActiveRecordings and stop calls
            // see the recording even before its thread starts.
            mActiveRecordings.put(uniqueRecId, true);
            mDiscardedRecordings.put(uniqueRecId, false);
            mRecordingStartTimes.put(uniqueRecId, System.currentTimeMillis());
            mRecordingChannels.put(uniqueRecId, channelName != null && !channelName.isEmpty() ? channelName : "Canal Ao Vivo");
            mRecordingBytes.put(uniqueRecId, 0L);
            mRecordingDurationMinutes.put(uniqueRecId, durationMinutes);
            
            mRecordingExecutor.execute(() -> {
                String finalUrlStr = streamUrl;
                long startTime = System.currentTimeMillis();
                // 0 minutes means no time limit; otherwise, for example, 30 minutes gives
                // 1,800,000 ms.
                long maxDurationMs = durationMinutes > 0 ? durationMinutes * 60000L : 0L;
                
                // WakeLock para não derrubar gravação com tela/TV bloqueada/desligada
                try {
                    android.os.PowerManager pm = (android.os.PowerManager) getSystemService(android.content.Context.POWER_SERVICE);
                    if (pm != null) {
                        PowerManager.WakeLock wl = pm.newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK, "uplay:dvr:" + uniqueRecId);
                        // Timed acquire: the planned length plus two minutes (30 min → 32 min), or
                        // six hours for open-ended recordings. The lock then expires by itself
                        // even if release never runs.
                        long wlDuration = maxDurationMs > 0 ? maxDurationMs + 2 * 60 * 1000L : 6 * 60 * 60 * 1000L; // max 6 horas
                        wl.acquire(wlDuration);
                        mRecordingWakeLocks.put(uniqueRecId, wl);
                    }
                } catch (Exception e) {
                    android.util.Log.w("uPlayDVR", "Não foi possível obter WakeLock: " + e.getMessage());
                }
                
                File targetFile = null;
                InputStream inputStream = null;
                OutputStream outputStream = null;
                HttpURLConnection conn = null;
                long bytesRecorded = 0;
                
                try {
                    String statusMsg = durationMinutes > 0 
                            ? String.format(Locale.US, "🔴 Gravando: 00:00 / %02d:00 (0 MB)", durationMinutes)
                            : "🔴 Gravando canal ao vivo em segundo plano...";
                    updateDvrNotification(uniqueRecId, channelName, statusMsg, true);

                    // An out-of-range or null storage entry falls back to internal files storage.
                    // startDownload instead falls back to the first external directory.
                    File[] dirs = getExternalFilesDirs(null);
                    File targetDir;
                    if (storageIndex >= 0 && storageIndex < dirs.length && dirs[storageIndex] != null) {
                        targetDir = dirs[storageIndex];
                    } else {
                        targetDir = getFilesDir();
                    }
                    File downloadsDir = new File(targetDir, "downloads");
                    if (!downloadsDir.exists()) downloadsDir.mkdirs();
                    String fileName = uniqueRecId + ".uplay";
                    targetFile = new File(downloadsDir, fileName);
                    
                    // Baixar o poster
                    File posterFile = null;
                    // Only http(s) posters are fetched, once, as <id>_poster.jpg beside the
                    // recording. Failures are ignored and leave the recording without a local
                    // poster.
                    if (poster != null && (poster.startsWith("http://") || poster.startsWith("https://"))) {
                        posterFile = new File(downloadsDir, uniqueRecId + "_poster.jpg");
                        try {
                            if (!posterFile.exists()) {
                                URL url = new URL(poster);
                                HttpURLConnection posterConn = (HttpURLConnection) url.openConnection();
                                posterConn.setConnectTimeout(6000);
                                posterConn.setReadTimeout(8000);
                                if (posterConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                    try (java.io.InputStream posterIn = posterConn.getInputStream();
                                         FileOutputStream posterOut = new FileOutputStream(posterFile)) {
                                        byte[] buf = new byte[8192];
                                        int l;
                                        while ((l = posterIn.read(buf)) != -1) {
                                            posterOut.write(buf, 0, l);
                                        }
                                    }
                                }
                                posterConn.disconnect();
                            }
                        } catch (Exception ignore) {}
                    }
                    
                    // Notifica o Frontend que gravação subiu
                    notifyRecordingStatus(uniqueRecId, channelId, "started", 0, 0);
                    
                    // Stream paths beginning with '/' are resolved against the official origin.
                    if (finalUrlStr != null && finalUrlStr.startsWith("/")) {
                        finalUrlStr = OFFICIAL_URL + finalUrlStr;
                    }
                    // Segue redirecionamentos manualmente (até 6), inclusive entre HTTP e HTTPS.
                    conn = null;
                    // Up to six requests. A 301, 302, 307 or 308 with a Location header is
                    // followed by hand, because HttpURLConnection does not follow redirects that
                    // switch between http and https. An absolute path is rebuilt on the current
                    // protocol, host and explicit port. After six redirects the last 3xx code
                    // remains and is rejected below.
                    int responseCode = -1;
                    for (int redirectCount = 0; redirectCount < 6; redirectCount++) {
                        conn = (java.net.HttpURLConnection) new URL(finalUrlStr).openConnection();
                        conn.setInstanceFollowRedirects(true);
                        conn.setRequestProperty("User-Agent", "Mozilla/5.0 uPlay/2.5.4");
                        conn.setRequestProperty("Accept", "*/*");
                        conn.setConnectTimeout(15000);
                        conn.setReadTimeout(20000);
                        conn.connect();
                        responseCode = conn.getResponseCode();
                        if (responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                            responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                            responseCode == 307 || responseCode == 308) {
                            String location = conn.getHeaderField("Location");
                            if (location == null || location.isEmpty()) break;
                            if (location.startsWith("/")) {
                                java.net.URL base = new java.net.URL(finalUrlStr);
                                finalUrlStr = base.getProtocol() + "://" + base.getHost()
                                        + (base.getPort() > 0 ? ":" + base.getPort() : "")
                                        + location;
                            } else {
                                finalUrlStr = location;
                            }
                            conn.disconnect();
                            continue;
                        }
                        break;
                    }
                    // Only 200 or 206 start a recording. Anything else reports error, removes the
                    // notification and returns, leaving map cleanup to the finally block.
                    if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                        android.util.Log.e("uPlayDVR", "Erro de conexão HTTP: " + responseCode + " na URL: " + finalUrlStr);
                        notifyRecordingStatus(uniqueRecId, channelId, "error", 0, 0);
                        cancelDvrNotification(uniqueRecId);
                        return;
                    }
                    // Published so stop and discard can close them from the bridge thread.
                    mRecordingConnections.put(uniqueRecId, conn);
                    inputStream = conn.getInputStream();
                    mRecordingInputStreams.put(uniqueRecId, inputStream);
                    
                    outputStream = new FileOutputStream(targetFile);
                    
                    // Encrypts with the shared key and an IV derived from the recording id, so
                    // LocalMediaServer and the WebView intercept can later decrypt <id>.uplay.
                    byte[] aesKey = deriveAesKey();
                    byte[] initialIv = deriveInitialIv(uniqueRecId);
                    Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
                    SecretKeySpec secretKeySpec = new SecretKeySpec(aesKey, "AES");
                    IvParameterSpec ivParameterSpec = new IvParameterSpec(initialIv);
                    cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
                    
                    byte[] buffer = new byte[65536];
                    int read;
                    long lastNotifyTime = 0;
                    long lastFrontendNotifyTime = 0;
                    
                    // Loop de gravação com reconexão automática quando o stream cai
                    while (true) {
                        // Checked before each read, so a stop between reads ends the loop without
                        // waiting on the network.
                        boolean isStillActive = Boolean.TRUE.equals(mActiveRecordings.get(uniqueRecId));
                        if (!isStillActive) break;
                        
                        // Tenta ler bytes do stream
                        read = -1;
                        // Any read exception is treated like end of stream and handled in the else
                        // branch, including the one raised when stop or discard closes the stream.
                        try {
                            read = inputStream.read(buffer);
                        } catch (Exception readEx) {
                            read = -1;
                        }
                        
                        // Se leu com sucesso (> 0)
                        if (read > 0) {
                            // CTR output has the same length as its input, so bytesRecorded counts
                            // both received and written bytes.
                            byte[] encryptedData = cipher.update(buffer, 0, read);
                            if (encryptedData != null) {
                                outputStream.write(encryptedData);
                            }
                            bytesRecorded += read;
                            mRecordingBytes.put(uniqueRecId, bytesRecorded);
                            
                            long now = System.currentTimeMillis();
                            long elapsedMs = now - startTime;
                            long elapsedSec = elapsedMs / 1000L;
                            
                            // The time limit is only checked when data arrives or a read fails, so
                            // the recording ends at the first such event after the deadline.
                            if (maxDurationMs > 0 && elapsedMs >= maxDurationMs) {
                                break;
                            }
                            
                            // Page updates go out every second, notification updates every three
                            // seconds. Example: 125 s elapsed, a 30-minute limit and 3,145,728
                            // bytes show '02:05 / 30:00 (3.0 MB)'.
                            if (now - lastFrontendNotifyTime >= 1000L) {
                                notifyRecordingStatus(uniqueRecId, channelId, "recording", elapsedSec, bytesRecorded);
                                lastFrontendNotifyTime = now;
                            }
                            
                            if (now - lastNotifyTime >= 3000L) {
                                long mins = elapsedSec / 60;
                                long secs = elapsedSec % 60;
                                double mbSize = bytesRecorded / (1024.0 * 1024.0);
                                String notificationText;
                                if (durationMinutes > 0) {
                                    notificationText = String.format(java.util.Locale.US, "🔴 Gravando: %02d:%02d / %02d:00 (%.1f MB)", mins, secs, durationMinutes, mbSize);
                                } else {
                                    notificationText = String.format(java.util.Locale.US, "🔴 Gravando: %02d:%02d (%.1f MB)", mins, secs, mbSize);
                                }
                                updateDvrNotification(uniqueRecId, channelName, notificationText, true);
                                lastNotifyTime = now;
                            }
                        } else {
                            // A stream closed by stop or discard lands here, and the flag check
                            // ends the loop before any reconnect is tried.
                            if (!Boolean.TRUE.equals(mActiveRecordings.get(uniqueRecId))) {
                                break;
                            }
                            if (maxDurationMs > 0 && System.currentTimeMillis() - startTime >= maxDurationMs) {
                                break;
                            }
                            // Conexão caiu ou stream pausou! Tenta reconectar silenciosamente em segundo plano por até 15 vezes.
                            android.util.Log.w("uPlayDVR", "Stream temporariamente interrompido (EOF/timeout). Reconectando canal em segundo plano...");
                            // The old stream and connection are closed, but the same cipher and
                            // output file are kept. New bytes therefore continue the counter
                            // sequence, and the file stays decryptable as one piece.
                            try {
                                if (inputStream != null) {
                                    inputStream.close();
                                }
                            } catch (Exception ignore) {}
                            try {
                                if (conn != null) {
                                    conn.disconnect();
                                }
                            } catch (Exception ignore) {}
                            
                            boolean reused = false;
                            int reconnectRetries = 0;
                            
                            // Each try is preceded by the sleep, so giving up takes at least 18 s.
                            // Every try repeats the redirect handling from the last resolved URL.
                            // Any exception, including an interrupted sleep, only counts as one
                            // failed try.
                            while (reconnectRetries < 15) {
                                if (!Boolean.TRUE.equals(mActiveRecordings.get(uniqueRecId))) {
                                    break;
                                }
                                try {
                                    // Aguarda ~1.2 segundos antes de tentar recuperar
                                    Thread.sleep(1200);
                                    
                                    // Realiza a nova conexão silenciosa
                                    String retryUrlStr = finalUrlStr;
                                    int connRetryCode = -1;
                                    java.net.HttpURLConnection connRetry = null;
                                    
                                    for (int redirectCount = 0; redirectCount < 6; redirectCount++) {
                                        java.net.URL retryUrl = new java.net.URL(retryUrlStr);
                                        connRetry = (java.net.HttpURLConnection) retryUrl.openConnection();
                                        connRetry.setInstanceFollowRedirects(true);
                                        connRetry.setRequestProperty("User-Agent", "Mozilla/5.0 uPlay/2.5.4");
                                        connRetry.setRequestProperty("Accept", "*/*");
                                        connRetry.setConnectTimeout(15000);
                                        connRetry.setReadTimeout(30000);
                                        connRetry.connect();
                                        
                                        connRetryCode = connRetry.getResponseCode();
                                        if (connRetryCode == HttpURLConnection.HTTP_MOVED_PERM ||
                                            connRetryCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                                            connRetryCode == 307 || connRetryCode == 308) {
                                            
                                            String locationHeader = connRetry.getHeaderField("Location");
                                            if (locationHeader == null || locationHeader.isEmpty()) break;
                                            if (locationHeader.startsWith("/")) {
                                                java.net.URL baseUrl = new java.net.URL(retryUrlStr);
                                                retryUrlStr = baseUrl.getProtocol() + "://" + baseUrl.getHost()
                                                        + (baseUrl.getPort() > 0 ? ":" + baseUrl.getPort() : "")
                                                        + locationHeader;
                                            } else {
                                                retryUrlStr = locationHeader;
                                            }
                                            connRetry.disconnect();
                                            continue;
                                        }
                                        break;
                                    }
                                    
                                    // On success the new connection and stream replace the
                                    // published ones, so later stop calls close the live objects.
                                    if (connRetry != null && (connRetry.getResponseCode() == HttpURLConnection.HTTP_OK ||
                                                             connRetry.getResponseCode() == HttpURLConnection.HTTP_PARTIAL)) {
                                        // Sucesso! Retoma a leitura gravando no mesmo arquivo
                                        conn = connRetry;
                                        inputStream = conn.getInputStream();
                                        mRecordingConnections.put(uniqueRecId, conn);
                                        mRecordingInputStreams.put(uniqueRecId, inputStream);
                                        reused = true;
                                        android.util.Log.i("uPlayDVR", "Canal reconectado com sucesso na tentativa " + (reconnectRetries + 1));
                                        break;
                                    } else if (connRetry != null) {
                                        connRetry.disconnect();
                                    }
                                } catch (Exception reErr) {
                                    android.util.Log.w("uPlayDVR", "Tentativa de reconexão " + (reconnectRetries + 1) + " falhou: " + reErr.getMessage());
                                }
                                reconnectRetries++;
                            }
                            
                            // After the last failed try the loop ends; what was recorded so far is
                            // still finalized and indexed below.
                            if (!reused) {
                                android.util.Log.e("uPlayDVR", "Não foi possível reconectar após 15 tentativas. Finalizando gravação.");
                                break;
                            }
                        }
                    }
                    // In CTR mode doFinal adds no data, but it completes the cipher. The file is
                    // closed before its length is read for the metadata.
                    try {
                        byte[] finalEncrypted = cipher.doFinal();
                        if (finalEncrypted != null) {
                            outputStream.write(finalEncrypted);
                        }
                    } catch (Exception ignore) {}
                    
                    try { outputStream.flush(); } catch (Exception ignore) {}
                    try { outputStream.close(); } catch (Exception ignore) {}
                    try { inputStream.close(); } catch (Exception ignore) {}
                    
                    // Discard overrides completion: the file and poster are deleted, and the page
                    // receives 'discarded'.
                    if (Boolean.TRUE.equals(mDiscardedRecordings.get(uniqueRecId))) {
                        if (targetFile.exists()) targetFile.delete();
                        if (posterFile != null && posterFile.exists()) posterFile.delete();
                        cancelDvrNotification(uniqueRecId);
                        notifyRecordingStatus(uniqueRecId, channelId, "discarded", 0, 0);
                    } else {
                        // A non-empty file is indexed as type live_recording in the directory it
                        // was written to, and the notification switches to a dismissible
                        // completion message. An empty file is deleted and reported as discarded.
                        if (targetFile.exists() && targetFile.length() > 0) {
                            String recordingTitle = "🔴 Gravação: " + (channelName != null && !channelName.isEmpty() ? channelName : "Canal Ao Vivo");
                            saveDownloadMetadata(targetDir, uniqueRecId, recordingTitle, poster, "live_recording", fileName, targetFile.length(), storageIndex);
                            long totalDuration = (System.currentTimeMillis() - startTime) / 1000L;
                            notifyRecordingStatus(uniqueRecId, channelId, "completed", totalDuration, targetFile.length());
                            double finalMb = targetFile.length() / (1024.0 * 1024.0);
                            updateDvrNotification(uniqueRecId, channelName, String.format(java.util.Locale.US, "✅ Gravação concluída! (%.1f MB) Salva em Downloads.", finalMb), false);
                        } else {
                            if (targetFile.exists()) targetFile.delete();
                            if (posterFile != null && posterFile.exists()) posterFile.delete();
                            notifyRecordingStatus(uniqueRecId, channelId, "discarded", 0, 0);
                            cancelDvrNotification(uniqueRecId);
                        }
                    }
                } catch (Exception e) {
                    // On an exception the discard flag still decides the outcome: the file is
                    // deleted, or error is reported with the byte count so far. On error the
                    // partial file stays on disk without an index entry.
                    e.printStackTrace();
                    if (Boolean.TRUE.equals(mDiscardedRecordings.get(uniqueRecId))) {
                        if (targetFile != null && targetFile.exists()) targetFile.delete();
                        cancelDvrNotification(uniqueRecId);
                        notifyRecordingStatus(uniqueRecId, channelId, "discarded", 0, 0);
                    } else {
                        notifyRecordingStatus(uniqueRecId, channelId, "error", 0, bytesRecorded);
                        cancelDvrNotification(uniqueRecId);
                    }
                } finally {
                    // Every map entry for this id is removed here whatever the outcome, so a
                    // finished recording drops out of getActiveRecordings and
                    // isLiveRecordingActive.
                    mActiveRecordings.remove(uniqueRecId);
                    mDiscardedRecordings.remove(uniqueRecId);
                    mRecordingStartTimes.remove(uniqueRecId);
                    mRecordingBytes.remove(uniqueRecId);
                    mRecordingChannels.remove(uniqueRecId);
                    mRecordingDurationMinutes.remove(uniqueRecId);
                    mRecordingConnections.remove(uniqueRecId);
                    mRecordingInputStreams.remove(uniqueRecId);
                    PowerManager.WakeLock wl = mRecordingWakeLocks.remove(uniqueRecId);
                    if (wl != null && wl.isHeld()) {
                        try { wl.release(); } catch (Exception ignore) {}
                    }
                    try {
                        if (inputStream != null) inputStream.close();
                    } catch (Exception ignore) {}
                    try {
                        if (outputStream != null) outputStream.close();
                    } catch (Exception ignore) {}
                    try {
                        if (conn != null) conn.disconnect();
                    } catch (Exception ignore) {}
                }
            });
            // The id is returned before recording begins; the page follows progress through
            // onRecordingUpdate.
            return "{\"success\":true,\"recordingId\":\"" + uniqueRecId + "\"}";
        }

        /**
         * Ends a recording but keeps its file. The flag is cleared, then the stream and connection
         * are closed to break a blocked read, and the worker finalizes and indexes the file. A
         * null or empty id stops every recording in the map.
         */
        @JavascriptInterface
        public void stopLiveRecording(final String recordingId) {
            if (recordingId == null || recordingId.isEmpty()) {
                // Interrompe todas as gravações ativas!
                for (String active : mActiveRecordings.keySet()) {
                    stopLiveRecording(active);
                }
                return;
            }
            // The entry is set to false, not removed; the worker's finally block removes it.
            mActiveRecordings.put(recordingId, false);
            try {
                java.io.InputStream in = mRecordingInputStreams.remove(recordingId);
                if (in != null) in.close();
            } catch (Exception ignore) {}
            try {
                HttpURLConnection conn = mRecordingConnections.remove(recordingId);
                if (conn != null) conn.disconnect();
            } catch (Exception ignore) {}
        }

        /**
         * Sets discarded before clearing the active flag. With the opposite order, the worker
         * could leave its loop and test the discard flag while it was still false, and index a
         * recording meant to be deleted. A null or empty id discards every recording.
         */
        @JavascriptInterface
        public void discardLiveRecording(final String recordingId) {
            if (recordingId == null || recordingId.isEmpty()) {
                for (String active : mActiveRecordings.keySet()) {
                    discardLiveRecording(active);
                }
                return;
            }
            mDiscardedRecordings.put(recordingId, true);
            mActiveRecordings.put(recordingId, false);
            cancelDvrNotification(recordingId);
            try {
                java.io.InputStream in = mRecordingInputStreams.remove(recordingId);
                if (in != null) in.close();
            } catch (Exception ignore) {}
            try {
                HttpURLConnection conn = mRecordingConnections.remove(recordingId);
                if (conn != null) conn.disconnect();
            } catch (Exception ignore) {}
        }

        /**
         * Matches by channel id inside the recording id: '42' matches rec_42_123456 because '_42_'
         * is contained in it. A null or empty id asks whether any recording is running.
         */
        @JavascriptInterface
        public boolean isLiveRecordingActive(final String id) {
            for (java.util.Map.Entry<String, Boolean> entry : mActiveRecordings.entrySet()) {
                if (Boolean.TRUE.equals(entry.getValue())) {
                    if (id == null || id.isEmpty() || entry.getKey().contains("_" + id + "_")) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Builds one JSON object per running recording from the side maps. Missing entries default
         * to zero or the generic channel label, and isManual is true when no positive duration was
         * set.
         */
        @JavascriptInterface
        public String getActiveRecordings() {
            org.json.JSONArray arr = new org.json.JSONArray();
            long now = System.currentTimeMillis();
            for (java.util.Map.Entry<String, Boolean> entry : mActiveRecordings.entrySet()) {
                if (Boolean.TRUE.equals(entry.getValue())) {
                    String recId = entry.getKey();
                    Long startTimeObj = mRecordingStartTimes.get(recId);
                    Long bytesObj = mRecordingBytes.get(recId);
                    String channelName = mRecordingChannels.get(recId);
                    Integer durationMinObj = mRecordingDurationMinutes.get(recId);
                    
                    try {
                        org.json.JSONObject obj = new org.json.JSONObject();
                        obj.put("recordingId", recId);
                        obj.put("channelName", channelName != null ? channelName : "Canal Ao Vivo");
                        obj.put("elapsedSeconds", startTimeObj != null ? (now - startTimeObj) / 1000L : 0L);
                        obj.put("durationMinutes", durationMinObj != null ? durationMinObj : 0);
                        obj.put("isManual", durationMinObj == null || durationMinObj <= 0);
                        obj.put("bytes", bytesObj != null ? bytesObj : 0L);
                        obj.put("bytesFormatted", formatBytes(bytesObj != null ? bytesObj : 0L));
                        arr.put(obj);
                    } catch (Exception ignore) {}
                }
            }
            return arr.toString();
        }

        /**
         * Marks the download active and queued, then queues it on the single-thread executor. The
         * task takes the static lock, resolves the storage directory and fetches the poster. It
         * then streams the body through AES/CTR into <id>.uplay and indexes it. Cancel and pause
         * flags are checked on every buffer.
         */
        @JavascriptInterface
        public void startDownload(final String url, final String id, final String title, final String poster, final String type, final int storageIndex) {
            if (!isOfflineSupported()) return;
            
            mActiveDownloads.put(id, true);
            mDownloadStatuses.put(id, "queued");
            notifyDownloadStatus(id, 0, "queued", 0, 0);

            mQueueExecutor.execute(() -> {
                // The lock is taken before the try, so the unlock in finally always pairs with a
                // lock that succeeded.
                sDownloadLock.lock();
                HttpURLConnection conn = null;
                java.io.InputStream in = null;
                FileOutputStream out = null;
                try {
                    // A cancel that arrived while the task waited in the queue ends it here,
                    // before any network access.
                    if (!Boolean.TRUE.equals(mActiveDownloads.get(id))) {
                        notifyDownloadStatus(id, 0, "cancelled", 0, 0);
                        return;
                    }

                    File[] dirs = getExternalFilesDirs(null);
                    File targetDir = null;
                    // An invalid storage index falls back to the first external directory. If that
                    // is also unavailable, the task returns without a further status update.
                    if (storageIndex >= 0 && storageIndex < dirs.length && dirs[storageIndex] != null) {
                        targetDir = dirs[storageIndex];
                    } else {
                        targetDir = dirs[0];
                    }

                    if (targetDir == null) {
                        return;
                    }

                    File downloadsDir = new File(targetDir, "downloads");
                    if (!downloadsDir.exists()) {
                        downloadsDir.mkdirs();
                    }

                    String fileName = id + ".uplay";
                    File targetFile = new File(downloadsDir, fileName);

                    // Baixa o poster localmente uma única vez
                    if (poster != null && (poster.startsWith("http://") || poster.startsWith("https://"))) {
                        try {
                            File posterFile = new File(downloadsDir, id + "_poster.jpg");
                            if (!posterFile.exists()) {
                                URL posterUrl = new URL(poster);
                                HttpURLConnection posterConn = (HttpURLConnection) posterUrl.openConnection();
                                posterConn.setConnectTimeout(8000);
                                posterConn.setReadTimeout(10000);
                                if (posterConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                    try (java.io.InputStream posterIn = posterConn.getInputStream();
                                         FileOutputStream posterOut = new FileOutputStream(posterFile)) {
                                        byte[] buf = new byte[8192];
                                        int l;
                                        while ((l = posterIn.read(buf)) != -1) {
                                            posterOut.write(buf, 0, l);
                                        }
                                    }
                                }
                                posterConn.disconnect();
                            }
                        } catch (Exception posterEx) {
                            posterEx.printStackTrace();
                        }
                    }

                    // Only now does the status move from queued to downloading.
                    mDownloadStatuses.put(id, "downloading");
                    notifyDownloadStatus(id, 0, "downloading", 0, 0);

                    URL urlObj = new URL(url);
                    conn = (HttpURLConnection) urlObj.openConnection();
                    conn.setRequestProperty("User-Agent", "Mozilla/5.0 uPlay/2.4.2");
                    conn.setConnectTimeout(20000);
                    conn.setReadTimeout(30000);
                    conn.connect();

                    int responseCode = conn.getResponseCode();
                    // Any reply other than 200 or 206 ends the task as error before the target
                    // file is created.
                    if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                        mDownloadStatuses.put(id, "error");
                        notifyDownloadStatus(id, 0, "error", 0, 0);
                        return;
                    }

                    // The length is -1 when unknown. Progress then stays at 0, and the equality
                    // check below never fires.
                    long fileLength = conn.getContentLengthLong();
                    in = conn.getInputStream();
                    out = new FileOutputStream(targetFile);

                    // Criptografia AES/CTR do arquivo baixado
                    byte[] aesKey = deriveAesKey();
                    byte[] initialIv = deriveInitialIv(id);
                    Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
                    SecretKeySpec secretKeySpec = new SecretKeySpec(aesKey, "AES");
                    IvParameterSpec ivParameterSpec = new IvParameterSpec(initialIv);
                    cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);

                    byte[] buffer = new byte[65536];
                    int count;
                    long total = 0;
                    long lastNotifyTime = 0;

                    while ((count = in.read(buffer)) != -1) {
                        // On cancel the partial file is closed, deleted and reported as cancelled;
                        // the finally block still removes the flag and releases the lock.
                        if (!Boolean.TRUE.equals(mActiveDownloads.get(id))) {
                            out.close();
                            in.close();
                            if (targetFile.exists()) {
                                targetFile.delete();
                            }
                            mDownloadStatuses.put(id, "cancelled");
                            notifyDownloadStatus(id, 0, "cancelled", 0, 0);
                            return;
                        }

                        // While paused, the buffer already read is held. The loop waits in
                        // one-second slices and re-checks cancel, then writes that buffer after
                        // resume, so no bytes are lost across a pause.
                        while (Boolean.TRUE.equals(mPausedDownloads.get(id))) {
                            if (!Boolean.TRUE.equals(mActiveDownloads.get(id))) {
                                out.close();
                                in.close();
                                if (targetFile.exists()) {
                                    targetFile.delete();
                                }
                                mDownloadStatuses.put(id, "cancelled");
                                notifyDownloadStatus(id, 0, "cancelled", 0, 0);
                                return;
                            }
                            try {
                                synchronized (mDownloadPauseLock) {
                                    mDownloadPauseLock.wait(1000);
                                }
                            } catch (InterruptedException ignore) {}
                        }

                        // Encryption happens after the pause wait, so the cipher counter only
                        // advances for bytes that are actually written.
                        byte[] encryptedData = cipher.update(buffer, 0, count);
                        if (encryptedData != null) {
                            out.write(encryptedData);
                        }
                        total += count;
                        long now = System.currentTimeMillis();
                        // Throttled to one update per 300 ms, plus a forced update when the count
                        // reaches the announced length. Example: 78,643,200 of 104,857,600 bytes
                        // gives 75%.
                        if (now - lastNotifyTime > 300 || total == fileLength) {
                            int progress = fileLength > 0 ? (int) (total * 100 / fileLength) : 0;
                            notifyDownloadStatus(id, progress, "downloading", total, fileLength);
                            lastNotifyTime = now;
                        }
                    }

                    byte[] finalBytes = cipher.doFinal();
                    if (finalBytes != null) {
                        out.write(finalBytes);
                    }

                    out.flush();
                    out.close();
                    in.close();

                    // The recorded size is the file's length on disk, which under CTR equals the
                    // bytes received.
                    long finalSize = targetFile.length();
                    saveDownloadMetadata(targetDir, id, title, poster, type, fileName, finalSize, storageIndex);

                    mDownloadStatuses.put(id, "completed");
                    notifyDownloadStatus(id, 100, "completed", total, total);

                } catch (Exception e) {
                    e.printStackTrace();
                    mDownloadStatuses.put(id, "error");
                    notifyDownloadStatus(id, 0, "error", 0, 0);
                } finally {
                    // Removing the flag lets a later startDownload of the same id start fresh. The
                    // lock is released last, so the next queued task starts only after this
                    // cleanup.
                    mActiveDownloads.remove(id);
                    try {
                        if (in != null) in.close();
                    } catch (Exception ignore) {}
                    try {
                        if (out != null) out.close();
                    } catch (Exception ignore) {}
                    try {
                        if (conn != null) conn.disconnect();
                    } catch (Exception ignore) {}
                    sDownloadLock.unlock();
                }
            });
        }

        /**
         * Works for both queued and running downloads, since the flag is read before the task
         * starts and on every buffer. The page is told 'cancelled' immediately, and the worker
         * reports it again when it stops.
         */
        @JavascriptInterface
        public void cancelDownload(final String id) {
            mActiveDownloads.put(id, false);
            mDownloadStatuses.put(id, "cancelled");
            notifyDownloadStatus(id, 0, "cancelled", 0, 0);
        }

        /**
         * Merges the downloads_index.json of every storage root, external roots first and internal
         * storage last, skipping duplicate roots. An entry is listed only when its file is still
         * found, and an id indexed in two roots appears twice. Any exception returns an empty
         * array.
         */
        @JavascriptInterface
        public String getDownloadedList() {
            try {
                org.json.JSONArray list = new org.json.JSONArray();
                java.util.List<File> allDirs = new java.util.ArrayList<>();
                File[] externalDirs = getExternalFilesDirs(null);
                if (externalDirs != null) {
                    for (File d : externalDirs) {
                        if (d != null && !allDirs.contains(d)) {
                            allDirs.add(d);
                        }
                    }
                }
                File filesDir = getFilesDir();
                if (filesDir != null && !allDirs.contains(filesDir)) {
                    allDirs.add(filesDir);
                }

                for (File baseDir : allDirs) {
                    if (baseDir == null) continue;
                    File downloadsDir = new File(baseDir, "downloads");
                    File indexFile = new File(downloadsDir, "downloads_index.json");
                    if (indexFile.exists()) {
                        FileInputStream fis = new FileInputStream(indexFile);
                        byte[] data = new byte[(int) indexFile.length()];
                        fis.read(data);
                        fis.close();
                        // The index is the JSON array written by saveDownloadMetadata.
                        org.json.JSONArray index = new org.json.JSONArray(new String(data, "UTF-8"));
                        for (int j = 0; j < index.length(); j++) {
                            org.json.JSONObject item = index.getJSONObject(j);
                            String fileName = item.optString("fileName");
                            // findDownloadedFile searches all roots, so the file may be found in a
                            // different root than the index that lists it.
                            File localFile = findDownloadedFile(fileName);
                            if (localFile != null && localFile.exists()) {
                                String actualFileName = localFile.getName();
                                int port = mLocalServer != null ? mLocalServer.getPort() : -1;
                                if (port > 0) {
                                    item.put("localPlayUrl", "http://127.0.0.1:" + port + "/media/" + actualFileName);
                                } else {
                                    item.put("localPlayUrl", OFFICIAL_URL + "/local-offline-media/" + actualFileName);
                                }
                                item.put("actualSizeBytes", localFile.length());
                                
                                // Resolve caminho local da foto/capa!
                                String baseId = item.optString("id");
                                // The poster URL always uses the intercepted route, whichever
                                // media URL was chosen.
                                File posterFile = findDownloadedFile(baseId + "_poster.jpg");
                                if (posterFile != null && posterFile.exists()) {
                                    item.put("localPosterUrl", OFFICIAL_URL + "/local-offline-media/" + posterFile.getName());
                                }
                                list.put(item);
                            }
                        }
                    }
                }
                return list.toString();
            } catch (Exception e) {
                return "[]";
            }
        }

        /**
         * Removes <id>.uplay, <id>.mp4 and <id>_poster.jpg from every root and rewrites each
         * existing index without that id. Returns true only if a media file was deleted; deleting
         * a poster alone does not count. An exception stops the sweep and returns what was deleted
         * up to then.
         */
        @JavascriptInterface
        public boolean deleteDownloadedMedia(final String id) {
            boolean deleted = false;
            try {
                // Gravações também caem na pasta interna quando o índice de armazenamento é inválido
                java.util.List<File> dirs = new java.util.ArrayList<>(java.util.Arrays.asList(getExternalFilesDirs(null)));
                dirs.add(getFilesDir());
                for (File baseDir : dirs) {
                    if (baseDir == null) continue;
                    File downloadsDir = new File(baseDir, "downloads");
                    File targetFile = new File(downloadsDir, id + ".uplay");
                    if (targetFile.exists()) {
                        if (targetFile.delete()) deleted = true;
                    }
                    File targetMp4File = new File(downloadsDir, id + ".mp4");
                    if (targetMp4File.exists()) {
                        if (targetMp4File.delete()) deleted = true;
                    }
                    
                    // Deleta o poster local correspondente
                    File posterFile = new File(downloadsDir, id + "_poster.jpg");
                    if (posterFile.exists()) {
                        posterFile.delete();
                    }
                    
                    File indexFile = new File(downloadsDir, "downloads_index.json");
                    if (indexFile.exists()) {
                        FileInputStream fis = new FileInputStream(indexFile);
                        byte[] data = new byte[(int) indexFile.length()];
                        fis.read(data);
                        fis.close();
                        // Each index is rewritten even when the id was absent, keeping the other
                        // entries in their order.
                        org.json.JSONArray index = new org.json.JSONArray(new String(data, "UTF-8"));
                        org.json.JSONArray newIndex = new org.json.JSONArray();
                        for (int j = 0; j < index.length(); j++) {
                            org.json.JSONObject item = index.getJSONObject(j);
                            if (!id.equals(item.optString("id"))) {
                                newIndex.put(item);
                            }
                        }
                        FileOutputStream fos = new FileOutputStream(indexFile);
                        fos.write(newIndex.toString().getBytes("UTF-8"));
                        fos.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return deleted;
        }

        /**
         * TVs and tablets stay in sensor landscape whatever is asked. Phones go landscape only for
         * 'landscape' in any case, and portrait for anything else, including null.
         */
        @JavascriptInterface
        public void setOrientation(String mode) {
            runOnUiThread(() -> {
                if (isTv() || isTablet()) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    if ("landscape".equalsIgnoreCase(mode)) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }
            });
        }

        /**
         * Unlike setOrientation, tablets can toggle here; only TVs are excluded. The choice
         * follows the current configuration, so a phone in landscape flips to portrait.
         */
        @JavascriptInterface
        public void toggleOrientation() {
            runOnUiThread(() -> {
                if (isTv()) return;
                int current = getResources().getConfiguration().orientation;
                if (current == Configuration.ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            });
        }

        @JavascriptInterface
        public void enterPip() {
            runOnUiThread(() -> enterPipMode());
        }

        /**
         * Passes the address and token to LgInstaller and relays its callbacks to the
         * window.onLgInstall* functions. Single quotes are stripped and newlines turned into
         * spaces so each message fits inside a single-quoted script string.
         */
        @JavascriptInterface
        public void installOnLgTv(final String tvIp, final String authToken) {
            LgInstaller.startInstall(MainActivity.this, tvIp, authToken, new LgInstaller.InstallCallback() {
                @Override
                public void onProgress(int progress, final String message) {
                    runOnUiThread(() -> {
                        String safeMessage = message.replace("'", "").replace("\n", " ");
                        mWebView.evaluateJavascript("if (window.onLgInstallProgress) window.onLgInstallProgress(" + progress + ", '" + safeMessage + "');", null);
                    });
                }

                @Override
                public void onSuccess(final String message) {
                    runOnUiThread(() -> {
                        String safeMessage = message.replace("'", "").replace("\n", " ");
                        mWebView.evaluateJavascript("if (window.onLgInstallSuccess) window.onLgInstallSuccess('" + safeMessage + "');", null);
                    });
                }

                @Override
                public void onError(final String message) {
                    runOnUiThread(() -> {
                        String safeMessage = message.replace("'", "").replace("\n", " ");
                        mWebView.evaluateJavascript("if (window.onLgInstallError) window.onLgInstallError('" + safeMessage + "');", null);
                    });
                }
            });
        }

        /**
         * Relays each found address and the final result to window.onLgTvFound and
         * window.onLgScanComplete on the UI thread.
         */
        @JavascriptInterface
        public void scanLgTv() {
            LgInstaller.scanSubnetForLgTv(new LgInstaller.ScanCallback() {
                @Override
                public void onTvFound(final String tvIp) {
                    runOnUiThread(() -> mWebView.evaluateJavascript("if (window.onLgTvFound) window.onLgTvFound('" + tvIp + "');", null));
                }

                @Override
                public void onScanComplete(final boolean found) {
                    runOnUiThread(() -> mWebView.evaluateJavascript("if (window.onLgScanComplete) window.onLgScanComplete(" + (found ? "true" : "false") + ");", null));
                }
            });
        }

        /**
         * The index is the position in getExternalFilesDirs, the same value startDownload and
         * startLiveRecording accept as storageIndex. Null entries are skipped without renumbering,
         * so indexes stay aligned. Every index above 0 is labelled as a memory card.
         */
        @JavascriptInterface
        public String getStorageOptions() {
            try {
                File[] dirs = getExternalFilesDirs(null);
                org.json.JSONArray arr = new org.json.JSONArray();
                for (int i = 0; i < dirs.length; i++) {
                    File d = dirs[i];
                    if (d == null) continue;
                    org.json.JSONObject obj = new org.json.JSONObject();
                    obj.put("index", i);
                    obj.put("path", d.getAbsolutePath());
                    boolean isSd = i > 0;
                    obj.put("isSdCard", isSd);
                    obj.put("name", isSd ? "Cartão MicroSD" : "Memória Interna");
                    
                    long avail = d.getFreeSpace();
                    long total = d.getTotalSpace();
                    obj.put("freeBytes", avail);
                    obj.put("totalBytes", total);
                    obj.put("freeFormatted", formatBytes(avail));
                    obj.put("totalFormatted", formatBytes(total));
                    
                    arr.put(obj);
                }
                return arr.toString();
            } catch (Exception e) {
                return "[]";
            }
        }

        // ── Android Auto: modo de exibição (configurável pelo usuário no App) ──
        @JavascriptInterface
        public String getAndroidAutoMode() {
            // Reads the same key onCreate uses to pick the enabled media service; defaults to
            // 'music'.
            try {
                android.content.SharedPreferences prefs = getSharedPreferences("uplay_prefs", MODE_PRIVATE);
                return prefs.getString("uplay_android_auto_mode", "music");
            } catch (Exception e) {
                return "music";
            }
        }

        /**
         * Anything other than 'video' in any case is stored as 'music'. The preference is written
         * first and the components are switched afterwards on the UI thread, so the next launch
         * applies the same choice even if switching fails here.
         */
        @JavascriptInterface
        public void setAndroidAutoMode(String mode) {
            mode = "video".equalsIgnoreCase(mode) ? "video" : "music";
            try {
                android.content.SharedPreferences prefs = getSharedPreferences("uplay_prefs", MODE_PRIVATE);
                prefs.edit().putString("uplay_android_auto_mode", mode).apply();
                final String finalMode = mode;
                runOnUiThread(() -> {
                    try {
                        android.content.pm.PackageManager pm = getPackageManager();
                        android.content.ComponentName musicComponent = new android.content.ComponentName(MainActivity.this, UPlayMediaService.class);
                        android.content.ComponentName videoComponent = new android.content.ComponentName(MainActivity.this, UPlayCarVideoService.class);
                        if ("video".equals(finalMode)) {
                            pm.setComponentEnabledSetting(videoComponent, android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED, android.content.pm.PackageManager.DONT_KILL_APP);
                            pm.setComponentEnabledSetting(musicComponent, android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, android.content.pm.PackageManager.DONT_KILL_APP);
                            android.widget.Toast.makeText(MainActivity.this, "🚗 Android Auto: Modo Vídeo (Fermata Edition) Ativado! (Reconecte no carro se já estiver conectado)", android.widget.Toast.LENGTH_LONG).show();
                        } else {
                            pm.setComponentEnabledSetting(videoComponent, android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, android.content.pm.PackageManager.DONT_KILL_APP);
                            pm.setComponentEnabledSetting(musicComponent, android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED, android.content.pm.PackageManager.DONT_KILL_APP);
                            android.widget.Toast.makeText(MainActivity.this, "🚗 Android Auto: Modo Música Ativado! (Reconecte no carro se já estiver conectado)", android.widget.Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        android.util.Log.e("uPlayAuto", "Erro ao alternar modo do Android Auto", e);
                    }
                });
            } catch (Exception e) {
                android.util.Log.e("uPlayAuto", "Erro ao salvar modo do Android Auto", e);
            }
        }

        /**
         * Saves the last video's title, URL and position in uplay_prefs. Calls with no URL are
         * ignored, and a null title is stored as a default label.
         */
        @JavascriptInterface
        public void notifyVideoPlaying(String title, String url, long position) {
            try {
                if (url != null && !url.isEmpty()) {
                    android.content.SharedPreferences prefs = getSharedPreferences("uplay_prefs", MODE_PRIVATE);
                    prefs.edit()
                            .putString("last_video_title", title != null ? title : "Vídeo do uPlay")
                            .putString("last_video_url", url)
                            .putLong("last_video_pos", position)
                            .apply();
                }
            } catch (Exception ignore) {}
        }

        /**
         * Fixed flavor, matching the /app/movie start path.
         */
        @JavascriptInterface
        public String getAppFlavor() {
            return "movie";
        }

        /**
         * Uses the same API 26 check as enterPipMode.
         */
        @JavascriptInterface
        public boolean isPipSupported() {
            return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O;
        }

        /**
         * Capitalizes the maker and avoids repeating it. Maker 'abc' with model 'Z5' gives 'Abc
         * Z5', while model 'ABC 10' is returned alone because it already starts with the maker,
         * ignoring case. An empty maker returns the model unchanged.
         */
        @JavascriptInterface
        public String getDeviceModel() {
            try {
                String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
                String model = Build.MODEL != null ? Build.MODEL : "";
                if (manufacturer.length() > 0) {
                    manufacturer = Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
                }
                if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
                    return model;
                }
                return (manufacturer + " " + model).trim();
            } catch (Exception e) {
                return "";
            }
        }

        /**
         * Session and notification updates run on the UI thread; see showMusicNotification.
         */
        @JavascriptInterface
        public void updateMediaNotification(String title, String artist, String artUrl, boolean isPlaying, int positionSec, int durationSec) {
            runOnUiThread(() -> {
                showMusicNotification(title, artist, artUrl, isPlaying, positionSec, durationSec);
            });
        }

        @JavascriptInterface
        public void clearMediaNotification() {
            runOnUiThread(() -> {
                cancelMusicNotification();
            });
        }
    }

    /**
     * Creates the DVR channel only if it is missing. On Android 8+ a notification posted to a
     * channel that does not exist is not shown, so every DVR update calls this first.
     */
    private void initDvrNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            try {
                NotificationManager nm = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
                if (nm != null && nm.getNotificationChannel("uplay_dvr_channel") == null) {
                    NotificationChannel channel = new NotificationChannel(
                            "uplay_dvr_channel",
                            "Gravações DVR uPlay",
                            NotificationManager.IMPORTANCE_DEFAULT
                    );
                    channel.setDescription("Gravação de canais de TV ao vivo em segundo plano");
                    channel.setShowBadge(true);
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    nm.createNotificationChannel(channel);
                }
            } catch (Exception ignore) {}
        }
    }

    /**
     * Posts or replaces one recording's notification, using recordingId.hashCode() as its id so
     * updates overwrite each other and cancelDvrNotification can remove it. Ongoing progress
     * notifications cannot be swiped away and alert only once. The final one is high priority and
     * dismissible. Tapping it brings the existing activity to the front.
     */
    private void updateDvrNotification(String recordingId, String channelName, String text, boolean ongoing) {
        try {
            initDvrNotificationChannel();
            NotificationManager nm = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            Intent openIntent = new Intent(this, MainActivity.class);
            openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, openIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            String title = channelName == null || channelName.isEmpty() ? "Canal Ao Vivo" : channelName;
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "uplay_dvr_channel")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("🔴 uPlay DVR: " + title)
                    .setContentText(text)
                    .setContentIntent(contentIntent)
                    .setOngoing(ongoing)
                    .setAutoCancel(!ongoing)
                    .setOnlyAlertOnce(ongoing)
                    .setPriority(ongoing ? NotificationCompat.PRIORITY_DEFAULT : NotificationCompat.PRIORITY_HIGH);
            nm.notify(recordingId.hashCode(), builder.build());
        } catch (Exception e) {
            Log.w("uPlayDVR", "Falha na notificação: " + e.getMessage());
        }
    }

    /**
     * Uses the same hashCode id as updateDvrNotification.
     */
    private void cancelDvrNotification(String recordingId) {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancel(recordingId.hashCode());
            }
        } catch (Exception ignore) {}
    }

    /**
     * Sends recording status to window.onRecordingUpdate on the UI thread. The status words used
     * in this class are started, recording, completed, discarded and error.
     */
    private void notifyRecordingStatus(final String recordingId, final String channelId, final String status, final long elapsedSec, final long bytes) {
        runOnUiThread(() -> {
            String js = String.format(Locale.US, "if (window.onRecordingUpdate) window.onRecordingUpdate('%s', '%s', '%s', %d, %d);", recordingId, channelId, status, elapsedSec, bytes);
            mWebView.evaluateJavascript(js, null);
        });
    }

    /**
     * Sends download status to window.onDownloadUpdate on the UI thread. The statuses sent in this
     * class are queued, downloading, paused, completed, error and cancelled.
     */
    private void notifyDownloadStatus(final String id, final int progress, final String status, final long downloaded, final long total) {
        runOnUiThread(() -> {
            String js = String.format(java.util.Locale.US, "if (window.onDownloadUpdate) window.onDownloadUpdate('%s', %d, '%s', %d, %d);", id, progress, status, downloaded, total);
            mWebView.evaluateJavascript(js, null);
        });
    }

    /**
     * Read-modify-write of <root>/downloads/downloads_index.json, synchronized on the activity so
     * the download worker and recording threads cannot interleave rewrites. An older entry with
     * the same id is dropped and the new one appended at the end. Errors are only logged, which
     * leaves the media file on disk but unlisted.
     */
    private synchronized void saveDownloadMetadata(File basePath, String id, String title, String poster, String type, String fileName, long size, int storageIndex) {
        try {
            File downloadsDir = new File(basePath, "downloads");
            if (!downloadsDir.exists()) downloadsDir.mkdirs();
            File indexFile = new File(downloadsDir, "downloads_index.json");
            org.json.JSONArray index = new org.json.JSONArray();
            if (indexFile.exists()) {
                FileInputStream fis = new FileInputStream(indexFile);
                byte[] data = new byte[(int) indexFile.length()];
                fis.read(data);
                fis.close();
                index = new org.json.JSONArray(new String(data, "UTF-8"));
            }
            org.json.JSONObject newItem = new org.json.JSONObject();
            newItem.put("id", id);
            newItem.put("title", title);
            // poster keeps the remote URL. localPoster, set next, always points at the intercepted
            // route, even when no poster file was saved.
            newItem.put("poster", poster);
            
            // URL local do poster salvo na pasta de downloads
            newItem.put("localPoster", OFFICIAL_URL + "/local-offline-media/" + id + "_poster.jpg");
            
            newItem.put("type", type);
            newItem.put("fileName", fileName);
            newItem.put("sizeBytes", size);
            newItem.put("storageIndex", storageIndex);
            // Any index above 0 is labelled as a memory card, matching getStorageOptions.
            // Recordings that fell back to internal storage keep the index they were given.
            newItem.put("storageName", storageIndex > 0 ? "Cartão MicroSD" : "Memória Interna");
            newItem.put("isEncrypted", fileName.endsWith(".uplay"));
            newItem.put("savedAt", System.currentTimeMillis());

            org.json.JSONArray newIndex = new org.json.JSONArray();
            for (int k = 0; k < index.length(); k++) {
                org.json.JSONObject item = index.getJSONObject(k);
                if (!id.equals(item.optString("id"))) {
                    newIndex.put(item);
                }
            }
            newIndex.put(newItem);

            FileOutputStream fos = new FileOutputStream(indexFile);
            fos.write(newIndex.toString().getBytes("UTF-8"));
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks for a name under downloads/ in each external root, then internal storage, and returns
     * the first hit. Extension fallbacks: 'abc.mp4' also tries 'abc.uplay' and the reverse, and a
     * bare 'abc' tries 'abc.uplay' then 'abc.mp4'.
     */
    private File findDownloadedFile(String fileName) {
        if (fileName == null) return null;
        java.util.List<File> allDirs = new java.util.ArrayList<>();
        File[] externalDirs = getExternalFilesDirs(null);
        if (externalDirs != null) {
            for (File d : externalDirs) {
                if (d != null && !allDirs.contains(d)) {
                    allDirs.add(d);
                }
            }
        }
        File filesDir = getFilesDir();
        if (filesDir != null && !allDirs.contains(filesDir)) {
            allDirs.add(filesDir);
        }

        for (File baseDir : allDirs) {
            if (baseDir == null) continue;
            File downloadsDir = new File(baseDir, "downloads");
            File candidate = new File(downloadsDir, fileName);
            try {
                // O nome vem de requisições: só vale o que fica dentro da pasta de downloads
                if (!candidate.getCanonicalPath().startsWith(downloadsDir.getCanonicalPath() + File.separator)) continue;
            } catch (java.io.IOException e) {
                // A path that cannot be canonicalized is skipped for this root only.
                continue;
            }
            if (candidate.exists()) return candidate;
            
            // Fallback cruzado: se tiver .mp4 tenta .uplay e vice-versa
            if (fileName.endsWith(".mp4")) {
                // Fallbacks run only after the requested name passed the containment check, and
                // they change nothing but the extension.
                File altCandidate = new File(downloadsDir, fileName.replace(".mp4", ".uplay"));
                if (altCandidate.exists()) return altCandidate;
            }
            if (fileName.endsWith(".uplay")) {
                File altCandidate = new File(downloadsDir, fileName.replace(".uplay", ".mp4"));
                if (altCandidate.exists()) return altCandidate;
            }
            if (!fileName.endsWith(".mp4") && !fileName.endsWith(".uplay")) {
                File uplayCandidate = new File(downloadsDir, fileName + ".uplay");
                if (uplayCandidate.exists()) return uplayCandidate;
                File mp4Candidate = new File(downloadsDir, fileName + ".mp4");
                if (mp4Candidate.exists()) return mp4Candidate;
            }
        }
        return null;
    }

    /**
     * Sizes of at least 1 GiB get one decimal; smaller ones get whole MiB, rounded. Examples:
     * 1,610,612,736 → '1.5 GB', 5,242,880 → '5 MB', 100 → '0 MB'. Zero or negative gives '0 B'.
     */
    private String formatBytes(long bytes) {
        if (bytes <= 0) return "0 B";
        long gb = 1024L * 1024L * 1024L;
        long mb = 1024L * 1024L;
        if (bytes >= gb) {
            return String.format(java.util.Locale.US, "%.1f GB", (double) bytes / gb);
        } else {
            return String.format(java.util.Locale.US, "%.0f MB", (double) bytes / mb);
        }
    }

    /**
     * Requests a 16:9 window on Android 8+; any exception is only logged.
     */
    public void enterPipMode() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            try {
                android.app.PictureInPictureParams.Builder paramsBuilder = new android.app.PictureInPictureParams.Builder();
                paramsBuilder.setAspectRatio(new android.util.Rational(16, 9));
                enterPictureInPictureMode(paramsBuilder.build());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sessão de mídia nativa (MediaSession) usada pela notificação de música do uPlay.
     * Repassa os controles da tela de bloqueio e da central de notificações ao player web.
     */
    private MediaSession mMediaSession;

    /**
     * Creates the session once and activates it, so lock-screen and media-button controls reach
     * the page. onPlay and onPause both call toggleMusicPlay, which flips the page player rather
     * than setting a state. onSeekTo converts milliseconds to seconds, so 90,500 becomes 90.5 on
     * the uplay-music-audio element.
     */
    private synchronized void initMediaSession() {
        if (mMediaSession != null) return;
        try {
            mMediaSession = new MediaSession(this, "uPlayMediaSession");
            mMediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            
            // Intercepta nativamente o botão de Play/Pause/Próximo/Anterior da tela de bloqueio e central de áudios
            mMediaSession.setCallback(new MediaSession.Callback() {
                @Override
                public void onPlay() {
                    runOnUiThread(() -> {
                        if (mWebView != null) {
                            mWebView.evaluateJavascript("if (typeof toggleMusicPlay === 'function') toggleMusicPlay();", null);
                        }
                    });
                }
                @Override
                public void onPause() {
                    runOnUiThread(() -> {
                        if (mWebView != null) {
                            mWebView.evaluateJavascript("if (typeof toggleMusicPlay === 'function') toggleMusicPlay();", null);
                        }
                    });
                }
                @Override
                public void onSkipToNext() {
                    runOnUiThread(() -> {
                        if (mWebView != null) {
                            mWebView.evaluateJavascript("if (typeof playNextMusic === 'function') playNextMusic();", null);
                        }
                    });
                }
                @Override
                public void onSkipToPrevious() {
                    runOnUiThread(() -> {
                        if (mWebView != null) {
                            mWebView.evaluateJavascript("if (typeof playPrevMusic === 'function') playPrevMusic();", null);
                        }
                    });
                }
                @Override
                public void onSeekTo(long pos) {
                    runOnUiThread(() -> {
                        if (mWebView != null) {
                            mWebView.evaluateJavascript("var a = document.getElementById('uplay-music-audio'); if (a) { a.currentTime = " + (pos / 1000.0) + "; syncMediaSessionPosition(); }", null);
                        }
                    });
                }
            });
            
            mMediaSession.setActive(true);
        } catch (Exception e) {
            android.util.Log.w("uPlayMedia", "Erro ao iniciar MediaSession: " + e.getMessage());
        }
    }

    /**
     * Low importance, with sound and vibration off, so frequent playback updates stay silent.
     */
    private void createMusicNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            try {
                android.app.NotificationManager nm = (android.app.NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
                if (nm == null) return;
                if (nm.getNotificationChannel("uplay_music_channel_v5") == null) {
                    android.app.NotificationChannel channel = new android.app.NotificationChannel(
                            "uplay_music_channel_v5",
                            "uPlay Música",
                            android.app.NotificationManager.IMPORTANCE_LOW
                    );
                    channel.setDescription("Controles de reprodução de música na tela de bloqueio e central de notificações");
                    channel.setShowBadge(false);
                    channel.setSound(null, null);
                    channel.enableVibration(false);
                    channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
                    nm.createNotificationChannel(channel);
                }
            } catch (Exception ignore) {}
        }
    }

    /**
     * Updates the session's state and metadata, then posts notification 998877 with previous,
     * play/pause and next actions. Each action reopens the activity with an action string that
     * handleMediaIntent handles. Cover art at an http(s) URL is fetched on a separate thread, and
     * the same notification is re-posted with it.
     */
    private void showMusicNotification(String title, String artist, String artUrl, boolean isPlaying, int positionSec, int durationSec) {
        try {
            android.app.NotificationManager nm = (android.app.NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            createMusicNotificationChannel();
            initMediaSession();

            // Duration is never below position: 200 s played of a track reported as 0 s gives
            // 200,000 ms for both, so the progress bar does not run past its end.
            long posMs = Math.max(0, positionSec) * 1000L;
            long durMs = Math.max(posMs, durationSec * 1000L);

            if (mMediaSession != null) {
                // Atualiza estado (playing/paused) no MediaSession
                android.media.session.PlaybackState.Builder stateBuilder = new android.media.session.PlaybackState.Builder()
                        .setActions(android.media.session.PlaybackState.ACTION_STOP
                                | android.media.session.PlaybackState.ACTION_PLAY
                                | android.media.session.PlaybackState.ACTION_PAUSE
                                | android.media.session.PlaybackState.ACTION_PLAY_PAUSE
                                | android.media.session.PlaybackState.ACTION_SKIP_TO_NEXT
                                | android.media.session.PlaybackState.ACTION_SKIP_TO_PREVIOUS
                                | android.media.session.PlaybackState.ACTION_SEEK_TO)
                        .setState(isPlaying 
                                ? android.media.session.PlaybackState.STATE_PLAYING 
                                : android.media.session.PlaybackState.STATE_PAUSED, posMs, 1.0f);
                mMediaSession.setPlaybackState(stateBuilder.build());

                // Atualiza metadados para popular as informações da música
                android.media.MediaMetadata.Builder metaBuilder = new android.media.MediaMetadata.Builder()
                        .putString(android.media.MediaMetadata.METADATA_KEY_TITLE, title != null && !title.isEmpty() ? title : "uPlay Música")
                        .putString(android.media.MediaMetadata.METADATA_KEY_ARTIST, artist != null && !artist.isEmpty() ? artist : "uPlay Music")
                        .putString(android.media.MediaMetadata.METADATA_KEY_ALBUM, "uPlay Music")
                        .putLong(android.media.MediaMetadata.METADATA_KEY_DURATION, durMs);
                mMediaSession.setMetadata(metaBuilder.build());
            }

            android.content.Intent openIntent = new android.content.Intent(this, MainActivity.class);
            openIntent.setFlags(android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP | android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
            android.app.PendingIntent contentIntent = android.app.PendingIntent.getActivity(
                    this, 10, openIntent,
                    android.app.PendingIntent.FLAG_IMMUTABLE | android.app.PendingIntent.FLAG_UPDATE_CURRENT);

            // Distinct request codes 10–13 keep the open, previous, toggle and next PendingIntents
            // from replacing each other.
            android.content.Intent prevIntent = new android.content.Intent(this, MainActivity.class);
            prevIntent.setAction("one.uplay.tv.ACTION_MUSIC_PREV");
            prevIntent.setFlags(android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP | android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
            android.app.PendingIntent prevPendingIntent = android.app.PendingIntent.getActivity(
                    this, 11, prevIntent,
                    android.app.PendingIntent.FLAG_IMMUTABLE | android.app.PendingIntent.FLAG_UPDATE_CURRENT);

            android.content.Intent toggleIntent = new android.content.Intent(this, MainActivity.class);
            toggleIntent.setAction("one.uplay.tv.ACTION_MUSIC_TOGGLE");
            toggleIntent.setFlags(android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP | android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
            android.app.PendingIntent togglePendingIntent = android.app.PendingIntent.getActivity(
                    this, 12, toggleIntent,
                    android.app.PendingIntent.FLAG_IMMUTABLE | android.app.PendingIntent.FLAG_UPDATE_CURRENT);

            android.content.Intent nextIntent = new android.content.Intent(this, MainActivity.class);
            nextIntent.setAction("one.uplay.tv.ACTION_MUSIC_NEXT");
            nextIntent.setFlags(android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP | android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
            android.app.PendingIntent nextPendingIntent = android.app.PendingIntent.getActivity(
                    this, 13, nextIntent,
                    android.app.PendingIntent.FLAG_IMMUTABLE | android.app.PendingIntent.FLAG_UPDATE_CURRENT);

            android.app.Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    ? new android.app.Notification.Builder(this, "uplay_music_channel_v5")
                    : new android.app.Notification.Builder(this);

            android.app.Notification.MediaStyle mediaStyle = new android.app.Notification.MediaStyle();
            if (mMediaSession != null) {
                mediaStyle.setMediaSession(mMediaSession.getSessionToken());
            }
            // The compact view shows actions 0, 1 and 2, which are previous, toggle and next in
            // the order they are added below.
            mediaStyle.setShowActionsInCompactView(0, 1, 2);

            builder.setStyle(mediaStyle)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(title != null && !title.isEmpty() ? title : "uPlay Música")
                    .setContentText(artist != null && !artist.isEmpty() ? artist : "Reproduzindo")
                    .setContentIntent(contentIntent)
                    .setOngoing(isPlaying)
                    .setAutoCancel(!isPlaying)
                    .setOnlyAlertOnce(true)
                    .setShowWhen(false)
                    .setVisibility(android.app.Notification.VISIBILITY_PUBLIC)
                    .setCategory(android.app.Notification.CATEGORY_TRANSPORT)
                    .setColor(0xFFE50914)
                    .setColorized(true)
                    .addAction(new android.app.Notification.Action.Builder(
                            android.R.drawable.ic_media_previous,
                            "Anterior",
                            prevPendingIntent).build())
                    .addAction(new android.app.Notification.Action.Builder(
                            isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                            isPlaying ? "Pausar" : "Tocar",
                            togglePendingIntent).build())
                    .addAction(new android.app.Notification.Action.Builder(
                            android.R.drawable.ic_media_next,
                            "Próxima",
                            nextPendingIntent).build());

            // The art-less notification is posted by the last line. This thread re-posts the same
            // id with the image once it arrives and refreshes the session metadata with it. A
            // failed fetch or decode leaves the art-less version.
            if (artUrl != null && !artUrl.isEmpty() && artUrl.startsWith("http")) {
                // Thread própria: a fila de downloads não segura a capa
                new Thread(() -> {
                    try {
                        java.net.URL url = new java.net.URL(artUrl);
                        java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                        conn.setConnectTimeout(4000);
                        conn.setReadTimeout(5000);
                        android.graphics.Bitmap bmp;
                        try (java.io.InputStream artIn = conn.getInputStream()) {
                            bmp = android.graphics.BitmapFactory.decodeStream(artIn);
                        } finally {
                            conn.disconnect();
                        }
                        if (bmp != null) {
                            // Atualiza a capa no MediaSession
                            if (mMediaSession != null) {
                                android.media.MediaMetadata.Builder metaBuilder = new android.media.MediaMetadata.Builder()
                                        .putString(android.media.MediaMetadata.METADATA_KEY_TITLE, title != null && !title.isEmpty() ? title : "uPlay Música")
                                        .putString(android.media.MediaMetadata.METADATA_KEY_ARTIST, artist != null && !artist.isEmpty() ? artist : "uPlay Music")
                                        .putString(android.media.MediaMetadata.METADATA_KEY_ALBUM, "uPlay Music")
                                        .putLong(android.media.MediaMetadata.METADATA_KEY_DURATION, durMs)
                                        .putBitmap(android.media.MediaMetadata.METADATA_KEY_ALBUM_ART, bmp)
                                        .putBitmap(android.media.MediaMetadata.METADATA_KEY_ART, bmp);
                                mMediaSession.setMetadata(metaBuilder.build());
                            }
                            builder.setLargeIcon(bmp);
                            nm.notify(998877, builder.build());
                        }
                    } catch (Exception ignore) {}
                }).start();
            }

            nm.notify(998877, builder.build());
        } catch (Exception e) {
            android.util.Log.w("uPlayMusic", "Erro na notificação de música: " + e.getMessage());
        }
    }

    /**
     * Removes the notification and marks the session stopped; the session itself stays alive until
     * onDestroy releases it.
     */
    private void cancelMusicNotification() {
        try {
            android.app.NotificationManager nm = (android.app.NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancel(998877);
            }
            if (mMediaSession != null) {
                android.media.session.PlaybackState.Builder stateBuilder = new android.media.session.PlaybackState.Builder()
                        .setState(android.media.session.PlaybackState.STATE_STOPPED, 0L, 1.0f);
                mMediaSession.setPlaybackState(stateBuilder.build());
            }
        } catch (Exception ignore) {}
    }

    /**
     * Leaving picture-in-picture re-hides the system bars. The page is told of both transitions
     * through onEnterPip and onExitPip.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, android.content.res.Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        if (isInPictureInPictureMode) {
            mWebView.evaluateJavascript("if (window.onEnterPip) window.onEnterPip();", null);
        } else {
            hideSystemUI();
            mWebView.evaluateJavascript("if (window.onExitPip) window.onExitPip();", null);
        }
    }

    /**
     * Cancels the music notification, stops the server, and shuts down both executors. Tasks
     * already running continue, but no new ones start. Then it releases the media session.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelMusicNotification();
        if (mLocalServer != null) {
            mLocalServer.stop();
        }
        mQueueExecutor.shutdown();
        mRecordingExecutor.shutdown();
        if (mMediaSession != null) {
            mMediaSession.release();
            mMediaSession = null;
        }
    }

    /**
     * When the user leaves via Home, enters picture-in-picture only if the page reports a video
     * element that is playing and past time 0. evaluateJavascript returns the result as JSON text,
     * hence the comparison with 'true'.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String jsCheck = "(function() { "
                    + "var v = document.getElementById('player-video') || document.getElementById('video-element'); "
                    + "return (v && !v.paused && v.currentTime > 0); "
                    + "})()";
            mWebView.evaluateJavascript(jsCheck, value -> {
                if ("true".equals(value)) {
                    enterPipMode();
                }
            });
        }
    }

    /**
     * Sticky immersive full screen: status and navigation bars are hidden, a swipe shows them
     * briefly, and the layout stays stable. It is reapplied on focus gain and when
     * picture-in-picture ends.
     */
    private void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
    }

    /**
     * Reapplies immersive mode whenever the window regains focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemUI();
        }
    }

    /**
     * Back is always consumed here and decided asynchronously. The page script tries, in order: a
     * global handler, the music full-screen modal, the offline player, the player view, any open
     * modal, the profile view, a non-home tab, then App.handleBackKey. If none reports handling
     * it, the activity finishes.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            String js = "(function() { "
                    + "  if (typeof handleGlobalBackPress === 'function') { var h = handleGlobalBackPress(); if (h) return true; } "
                    + "  var fs = document.getElementById('music-fullscreen-modal'); "
                    + "  if (fs && (fs.classList.contains('active') || fs.style.display === 'flex')) { if (typeof closeFullscreenMusicPlayer === 'function') closeFullscreenMusicPlayer(); return true; } "
                    + "  var offM = document.getElementById('offline-player-modal'); "
                    + "  if (offM && offM.style.display === 'flex') { if (typeof closeOfflinePlayer === 'function') closeOfflinePlayer(); return true; } "
                    + "  var pv = document.getElementById('player-view'); "
                    + "  if (pv && pv.style.display === 'flex') { if (typeof closePlayer === 'function') closePlayer(); return true; } "
                    + "  var mod = document.querySelector('.modal-overlay.active, .modal-overlay[style*=\"display: flex\"], .modal-backdrop[style*=\"display: flex\"]'); "
                    + "  if (mod && mod.style.display !== 'none' && mod.id !== 'music-fullscreen-modal') { mod.style.display = 'none'; return true; } "
                    + "  var vp = document.getElementById('view-profile'); "
                    + "  if (vp && vp.style.display === 'block') { if (typeof switchTab === 'function') switchTab('home'); return true; } "
                    + "  if (typeof currentTab !== 'undefined' && currentTab !== 'home') { if (typeof switchTab === 'function') switchTab('home'); return true; } "
                    + "  if (window.App && typeof window.App.handleBackKey === 'function') { return window.App.handleBackKey(); } "
                    + "  return false; "
                    + "})()";
            mWebView.evaluateJavascript(js, result -> {
                if (!"true".equals(result)) {
                    finish();
                }
            });
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Minimal HTTP/1.1 server on the loopback interface. It streams downloaded files, decrypting
     * .uplay on the fly, and supports Range, HEAD and CORS preflight. Each connection serves one
     * request and is then closed.
     */
    public static class LocalMediaServer {
        private ServerSocket serverSocket;
        private int port = 0;
        private volatile boolean running = false;
        private final ExecutorService threadPool = Executors.newCachedThreadPool();
        private final MainActivity activity;

        public LocalMediaServer(MainActivity activity) {
            this.activity = activity;
        }

        public void start() {
            try {
                serverSocket = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
                port = serverSocket.getLocalPort();
                running = true;

                // Accept loop on its own thread; each client is handled on the cached pool, so a
                // long stream does not block new connections. stop() closes the socket, the
                // pending accept throws, and the loop exits because running is false.
                new Thread(() -> {
                    while (running) {
                        try {
                            Socket client = serverSocket.accept();
                            threadPool.execute(() -> handleClient(client));
                        } catch (Exception e) {
                            if (!running) break;
                        }
                    }
                }, "LocalMediaServer-Acceptor").start();

                android.util.Log.d("LocalMediaServer", "Servidor local offline iniciado na porta " + port);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * running is cleared before the socket is closed, so the acceptor treats the resulting
         * exception as shutdown. shutdownNow then interrupts handler threads.
         */
        public void stop() {
            running = false;
            try {
                if (serverSocket != null) {
                    serverSocket.close();
                }
            } catch (Exception ignored) {}
            threadPool.shutdownNow();
        }

        /**
         * Parses the request line and headers, keeping only Range. It answers OPTIONS with a CORS
         * 204, unknown paths with 404, and /media/<name> with the file as 200 or 206. The 15 s
         * socket timeout bounds waiting for request data, and try-with-resources closes the socket
         * after one response.
         */
        private void handleClient(Socket client) {
            try (Socket socket = client) {
                socket.setSoTimeout(15000);
                InputStream rawIn = socket.getInputStream();
                OutputStream rawOut = socket.getOutputStream();
                BufferedReader reqReader = new BufferedReader(new InputStreamReader(rawIn, java.nio.charset.StandardCharsets.UTF_8));

                // leitura de primeira linha: ex: GET /media/fileName HTTP/1.1
                String firstLine = reqReader.readLine();
                // An empty connection or a malformed request line is closed without a reply.
                if (firstLine == null) return;

                String[] tokens = firstLine.split(" ");
                if (tokens.length < 2) return;

                String method = tokens[0];
                String path = tokens[1];

                String rangeHeader = null;
                String line;
                // Headers end at the first blank line. The header name is matched
                // case-insensitively, and the value keeps its case.
                while ((line = reqReader.readLine()) != null && !line.isEmpty()) {
                    String lowerLine = line.toLowerCase(java.util.Locale.US);
                    if (lowerLine.startsWith("range:")) {
                        rangeHeader = line.substring(6).trim();
                    }
                }

                // Tratamento de requisições OPTIONS (preflight CORS)
                if ("OPTIONS".equalsIgnoreCase(method)) {
                    // The preflight reply allows the Range header so players on another origin can
                    // send range requests, and it answers private-network preflights.
                    PrintWriter writer = new PrintWriter(new OutputStreamWriter(rawOut, java.nio.charset.StandardCharsets.UTF_8));
                    writer.print("HTTP/1.1 204 No Content\r\n");
                    writer.print("Access-Control-Allow-Origin: *\r\n");
                    writer.print("Access-Control-Allow-Methods: GET, HEAD, OPTIONS\r\n");
                    writer.print("Access-Control-Allow-Headers: Range, Content-Type, Accept, Origin\r\n");
                    writer.print("Access-Control-Allow-Private-Network: true\r\n");
                    writer.print("Access-Control-Max-Age: 86400\r\n");
                    writer.print("Content-Length: 0\r\n");
                    writer.print("Connection: close\r\n\r\n");
                    writer.flush();
                    return;
                }

                if (!path.startsWith("/media/")) {
                    send404(rawOut);
                    return;
                }

                // The query string is dropped and the name percent-decoded before lookup, and the
                // lookup applies the downloads-folder containment check.
                String fileName = path.substring("/media/".length());
                int qIdx = fileName.indexOf('?');
                if (qIdx != -1) {
                    fileName = fileName.substring(0, qIdx);
                }

                try {
                    fileName = java.net.URLDecoder.decode(fileName, "UTF-8");
                } catch (Exception ignore) {}

                File file = activity.findDownloadedFile(fileName);
                if (file == null || !file.exists()) {
                    send404(rawOut);
                    return;
                }

                long totalSize = file.length();

                // As in the WebView intercept, the IV id is the file name without its extension.
                boolean isEncrypted = file.getName().endsWith(".uplay");
                String id = file.getName().replace(".uplay", "").replace(".mp4", "");
                byte[] aesKey = activity.deriveAesKey();
                byte[] initialCounter = activity.deriveInitialIv(id);

                long start = 0;
                long end = totalSize - 1;
                boolean isPartial = false;

                // Same parsing and clamping as the WebView intercept. Any bytes= header makes the
                // reply 206, even when it asks for the whole file.
                if (rangeHeader != null && rangeHeader.startsWith("bytes=")) {
                    isPartial = true;
                    String rangeVal = rangeHeader.substring("bytes=".length()).trim();
                    if (rangeVal.startsWith("-")) {
                        long suffixLen = 0;
                        try {
                            suffixLen = Long.parseLong(rangeVal.substring(1).trim());
                            start = Math.max(0L, totalSize - suffixLen);
                        } catch (Exception ignore) {}
                    } else {
                        String[] parts = rangeVal.split("-");
                        try { start = Long.parseLong(parts[0].trim()); } catch (Exception ignore) {}
                        if (parts.length > 1 && !parts[1].trim().isEmpty()) {
                            try { end = Long.parseLong(parts[1].trim()); } catch (Exception ignore) {}
                        }
                    }
                    if (end >= totalSize) end = totalSize - 1;
                    if (start > end) start = end;
                }

                // Example: a 1000-byte file asked for 'bytes=100-' sends 900 bytes, labelled
                // 100-999/1000.
                long dispatchSize = end - start + 1;

                // Envia headers HTTP com suporte Range (CORS Liberado)
                PrintWriter respWriter = new PrintWriter(new OutputStreamWriter(rawOut, java.nio.charset.StandardCharsets.UTF_8));
                if (isPartial) {
                    respWriter.print("HTTP/1.1 206 Partial Content\r\n");
                    respWriter.print("Content-Range: bytes " + start + "-" + end + "/" + totalSize + "\r\n");
                } else {
                    respWriter.print("HTTP/1.1 200 OK\r\n");
                }

                // Files whose names contain rec_, and .ts files, are sent as MPEG transport
                // stream; everything else is sent as MP4.
                if (file.getName().contains("rec_") || file.getName().endsWith(".ts")) {
                    respWriter.print("Content-Type: video/mp2t\r\n");
                } else {
                    respWriter.print("Content-Type: video/mp4\r\n");
                }
                respWriter.print("Content-Length: " + dispatchSize + "\r\n");
                respWriter.print("Accept-Ranges: bytes\r\n");
                respWriter.print("Access-Control-Allow-Origin: *\r\n");
                respWriter.print("Access-Control-Allow-Private-Network: true\r\n");
                respWriter.print("Access-Control-Expose-Headers: Content-Range, Content-Length, Accept-Ranges\r\n");
                respWriter.print("Connection: close\r\n\r\n");
                // The headers are flushed through the writer before the body goes to the raw
                // stream. Without this flush, body bytes could reach the socket ahead of buffered
                // header text.
                respWriter.flush();

                // HEAD gets the same headers and no body.
                if ("HEAD".equalsIgnoreCase(method)) return;

                // The body comes from the decrypting or plain range stream, both capped to
                // Content-Length, and is copied in 64 KiB chunks. A client disconnect throws, and
                // the outer catch ignores it.
                try (InputStream rangeStream = isEncrypted ? 
                       activity.createDecryptedRangeStream(file, start, dispatchSize, aesKey, initialCounter) : 
                       createPlainRangeStream(file, start, dispatchSize)) {
                    
                    byte[] buf = new byte[65536];
                    int r;
                    while ((r = rangeStream.read(buf)) != -1) {
                        rawOut.write(buf, 0, r);
                    }
                    rawOut.flush();
                }

            } catch (Exception ignore) {}
        }

        /**
         * Positions the file at start and caps the stream at length.
         */
        private java.io.InputStream createPlainRangeStream(File file, long start, long length) throws Exception {
            java.io.FileInputStream fis = new java.io.FileInputStream(file);
            fis.getChannel().position(start);
            return new BoundedInputStream(fis, length);
        }

        /**
         * Bare 404 with an empty body and no CORS headers.
         */
        private void send404(OutputStream rawOut) {
            try {
                PrintWriter writer = new PrintWriter(new OutputStreamWriter(rawOut, java.nio.charset.StandardCharsets.UTF_8));
                writer.print("HTTP/1.1 404 Not Found\r\n");
                writer.print("Content-Length: 0\r\n\r\n");
                writer.flush();
            } catch (Exception ignore) {}
        }

        /**
         * Reads 0 until start() binds, and stays 0 if binding failed.
         */
        public int getPort() {
            return port;
        }
    }

}
