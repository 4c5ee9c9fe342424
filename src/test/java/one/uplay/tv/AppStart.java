/*
 * Walks the app's start from end to end and prints each result rather than asserting it. It covers
 * the launched activity's page and bridge, the music browse tree served through the routed media
 * API, the car video screen after the car mode switch, and an install on a TV server on loopback.
 * The steps run in this order because later ones reuse the activity's bridge and the page scripts
 * recorded by RecordingWebView.
 */
package one.uplay.tv;

import static org.robolectric.Shadows.shadowOf;

import android.support.v4.media.MediaBrowserCompat;

import androidx.car.app.Screen;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;

import one.uplay.stubs.LgTvStandIn;
import one.uplay.stubs.MediaApiStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The app's start in Robolectric, its host (README: bash build/start.sh): MainActivity from the
 * launcher intent, the music service and a car app session from their manifest entries, each
 * printing what it shows. Not one of the tests; surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        MainActivity activity = App.launch().get();
        System.out.println("MainActivity loaded: " + shadowOf(App.webView(activity)).getLastLoadedUrl());
        System.out.println("  bridge AndroidBridge: " + (App.bridge(activity) != null ? "set" : "missing")
                + ", LocalMediaServer on 127.0.0.1:" + MainActivity.getLocalServer().getPort());

        // Routing starts before the music service is connected, so the catalogue requests reach
        // the API server on loopback.
        MediaApiStandIn api = ApiRouting.start();
        System.out.println("Music and video API stand-in (stubs/) on 127.0.0.1:" + api.port());
        MediaBrowserCompat browser = App.connectMusic();
        // Each children call waits up to 5 s for one load. The outer wait repeats it for up to 10
        // s until the trending category has items.
        App.await(() -> App.children(browser, "uplay_cat_trending").size() > 0, 10_000);
        System.out.println("UPlayMediaService root " + browser.getRoot() + ":");
        for (MediaBrowserCompat.MediaItem item : App.children(browser, browser.getRoot())) {
            System.out.println("  " + item.getDescription().getTitle() + " — " + item.getDescription().getSubtitle());
        }
        for (MediaBrowserCompat.MediaItem item : App.children(browser, "uplay_cat_my_playlists")) {
            System.out.println("    my playlist: " + item.getDescription().getTitle() + " — " + item.getDescription().getSubtitle());
        }

        // The mode is switched before the session starts: startCarSession takes the first car app
        // service that the package manager resolves, and the switch decides which of the two
        // services is enabled.
        App.bridge(activity).setAndroidAutoMode("video");
        App.idle();
        Screen screen = App.startCarSession();
        ListTemplate template = (ListTemplate) screen.onGetTemplate();
        System.out.println("UPlayCarVideoService main screen: " + template.getTitle());
        for (Object row : template.getSingleList().getItems()) {
            System.out.println("  " + ((Row) row).getTitle() + " — " + ((Row) row).getTexts().get(0));
        }
        // The API server is closed here, after the car screen has been printed.
        api.close();

        try (LgTvStandIn tv = new LgTvStandIn("127.0.0.1")) {
            System.out.println("LG TV stand-in (stubs/) on 127.0.0.1, passphrase " + tv.passphrase);
            App.bridge(activity).installOnLgTv("127.0.0.1", tv.passphrase);
            // The install reports back only through page scripts. The wait therefore ends on
            // whichever of the success or error callbacks is sent first, for up to 60 s.
            App.await(() -> RecordingWebView.SCRIPTS.stream().anyMatch(js -> js.contains("window.onLgInstallSuccess(") || js.contains("window.onLgInstallError(")), 60_000);
            // Each script is cut after its last "window." (7 characters), which leaves the
            // callback name and its argument.
            RecordingWebView.SCRIPTS.stream().filter(js -> js.contains("onLgInstall")).forEach(js -> System.out.println("  page hears: " + js.substring(js.lastIndexOf("window.") + 7)));
            System.out.println("  TV apps installed " + tv.installedApps + ", launched " + tv.launchedApps);
        }
    }
}
