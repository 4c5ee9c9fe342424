/*
 * Robolectric tests of the start from the launcher intent: the bridge is created, the loopback
 * server accepts connections, the car service is chosen from a saved preference, and either the
 * start URL or the offline page loads, depending on the forced-offline flag and how old the last
 * online check is. Tests write SharedPreferences before launching, so the new activity reads those
 * values when it starts.
 */
package one.uplay.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the start from the launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * One day in milliseconds, 86,400,000. The L suffix makes the product a long.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * The preferences file the app is expected to read its offline state from.
     */
    private static SharedPreferences offlinePrefs() {
        return App.app().getSharedPreferences("uplay_offline_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Launches a new activity on each call, so the result reflects the preferences as they are at
     * that moment.
     */
    private static String loadedUrl() throws Exception {
        return shadowOf(App.webView(App.launch().get())).getLastLoadedUrl();
    }

    @Test
    public void launcherIntentStartsBridgeServerCarServiceAndStartUrl() throws Exception {
        MainActivity activity = App.launch().get();
        assertNotNull(App.bridge(activity));
        assertEquals("https://app.mediaportal.example/app/movie", shadowOf(App.webView(activity)).getLastLoadedUrl());
        // The connect throws if nothing listens on that port, so simply opening the socket is the
        // check.
        new Socket("127.0.0.1", MainActivity.getLocalServer().getPort()).close();
        App.assertCarService(UPlayMediaService.class, UPlayCarVideoService.class);
    }

    @Test
    public void savedVideoCarModeEnablesTheVideoService() throws Exception {
        // commit writes synchronously, so the value is stored before launch reads it.
        App.app().getSharedPreferences("uplay_prefs", Context.MODE_PRIVATE).edit()
                .putString("uplay_android_auto_mode", "video").commit();
        App.launch();
        App.assertCarService(UPlayCarVideoService.class, UPlayMediaService.class);
    }

    @Test
    public void forcedOfflineLoadsTheOfflinePageUntilThreeDaysPass() throws Exception {
        long now = System.currentTimeMillis();
        // Two days since the last check is within the limit, so the offline page is expected.
        offlinePrefs().edit().putBoolean("force_offline_mode", true).putLong("last_online_check_time", now - 2 * DAY).commit();
        assertEquals("https://app.mediaportal.example/offline-mode", loadedUrl());

        // Three days plus one minute is past the limit, so the start URL must load and the flag
        // must be cleared.
        offlinePrefs().edit().putLong("last_online_check_time", now - 3 * DAY - 60_000).commit();
        assertEquals("https://app.mediaportal.example/app/movie", loadedUrl());
        assertFalse(offlinePrefs().getBoolean("force_offline_mode", true));
    }
}
