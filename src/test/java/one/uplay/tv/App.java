package one.uplay.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.car.app.Screen;
import androidx.car.app.Session;
import androidx.car.app.testing.SessionController;
import androidx.car.app.testing.TestCarContext;
import androidx.car.app.testing.TestScreenManager;
import androidx.lifecycle.Lifecycle;
import androidx.media.MediaBrowserServiceCompat;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app's parts as the system does, from their manifest entries, and reads what they show. */
public final class App {
    private App() {}

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** MainActivity built from the launcher intent of the manifest. */
    public static ActivityController<? extends MainActivity> launch() throws Exception {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends MainActivity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(MainActivity.class);
        return Robolectric.buildActivity(cls, launch).setup();
    }

    /** The device as a TV reports itself: with the leanback feature. */
    public static void makeTelevision() {
        shadowOf(app().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK, true);
    }

    public static WebView webView(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    public static MainActivity.AndroidBridge bridge(MainActivity activity) {
        return (MainActivity.AndroidBridge) shadowOf(webView(activity)).getJavascriptInterface("AndroidBridge");
    }

    /** Runs what is queued on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Reads the whole stream as the WebView and players do, with a full buffer each time. */
    public static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try (java.io.InputStream stream = in) {
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) != -1; ) out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Asserts that the car mode has the one car service enabled and the other disabled. */
    public static void assertCarService(Class<?> enabled, Class<?> disabled) {
        android.content.pm.PackageManager pm = app().getPackageManager();
        org.junit.Assert.assertEquals(android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                pm.getComponentEnabledSetting(new ComponentName(app(), enabled)));
        org.junit.Assert.assertEquals(android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(new ComponentName(app(), disabled)));
    }

    /** Runs the main looper until the condition holds, or fails after the timeout. */
    public interface Check {
        boolean holds() throws Exception;
    }

    public static void await(Check condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** As await, with the clock moving on meanwhile for what a player schedules ahead. */
    public static void awaitWithClock(Check condition, long timeoutMs) throws Exception {
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            return condition.holds();
        }, timeoutMs);
    }

    /** The first script sent to the page that contains the text, after the waiting. */
    public static String awaitScript(String text, long timeoutMs) throws Exception {
        await(() -> RecordingWebView.SCRIPTS.stream().anyMatch(s -> s.contains(text)), timeoutMs);
        return RecordingWebView.SCRIPTS.stream().filter(s -> s.contains(text)).findFirst().get();
    }

    private static Class<?> serviceFor(String action) throws Exception {
        List<ResolveInfo> found = app().getPackageManager().queryIntentServices(
                new Intent(action).setPackage(app().getPackageName()), 0);
        return Class.forName(found.get(0).serviceInfo.name);
    }

    /** The music service that connectMusic started. */
    public static MediaBrowserServiceCompat musicService;

    /** A field of the app or of a library that a test reads, as no public call shows it. */
    public static Object field(Object owner, Class<?> type, String name) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** A media browser client connected to the music service that the manifest registers. */
    public static MediaBrowserCompat connectMusic() throws Exception {
        Class<?> cls = serviceFor(MediaBrowserServiceCompat.SERVICE_INTERFACE);
        Intent bind = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE);
        MediaBrowserServiceCompat service = Robolectric.buildService(cls.asSubclass(MediaBrowserServiceCompat.class), bind).create().get();
        musicService = service;
        ComponentName name = new ComponentName(app(), cls);
        shadowOf(app()).setComponentNameAndServiceForBindService(name, service.onBind(bind));
        MediaBrowserCompat browser = new MediaBrowserCompat(app(), name, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        await(browser::isConnected, 5000);
        return browser;
    }

    public static List<MediaBrowserCompat.MediaItem> children(MediaBrowserCompat browser, String parentId) throws Exception {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        boolean[] done = {false};
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> children) {
                items.addAll(children);
                done[0] = true;
            }
        });
        await(() -> done[0], 5000);
        browser.unsubscribe(parentId);
        return items;
    }

    /** A car session of the car app service that the manifest registers, with its first screen. */
    public static TestCarContext carContext;

    public static Screen startCarSession() throws Exception {
        Class<?> cls = serviceFor("androidx.car.app.CarAppService");
        androidx.car.app.CarAppService service = (androidx.car.app.CarAppService) Robolectric.buildService(cls.asSubclass(androidx.car.app.CarAppService.class)).create().get();
        carContext = TestCarContext.createCarContext(app());
        Session session = service.onCreateSession();
        new SessionController(session, carContext, new Intent()).moveToState(Lifecycle.State.RESUMED);
        return carContext.getCarService(TestScreenManager.class).getTop();
    }
}
