/*
 * Drives MainActivity's AndroidBridge as the page would and checks both ways it answers. One is
 * the state it sets on the activity, preferences and system services; the other is the JavaScript
 * it sends back, which RecordingWebView collects in SCRIPTS. setUp clears SCRIPTS and launches a
 * fresh activity for each test, so awaitScript only finds scripts from the current test.
 * answerLastScript plays the page's reply to the last evaluated script.
 */
package one.uplay.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.media.session.MediaSession;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Jobs 8–14: the bridge's calls that the page makes, and what the page hears back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class BridgeTest {
    private ActivityController<? extends MainActivity> controller;
    private MainActivity activity;
    private MainActivity.AndroidBridge bridge;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        RecordingWebView.SCRIPTS.clear();
        controller = App.launch();
        activity = controller.get();
        bridge = App.bridge(activity);
        webView = App.webView(activity);
    }

    /**
     * Calls the callback of the most recent evaluateJavascript with the given value, as if the
     * page had returned it. It is used right after the activity sends a script whose result it
     * waits for.
     */
    private void answerLastScript(String value) {
        @SuppressWarnings("unchecked")
        ValueCallback<String> callback = shadowOf(webView).getLastEvaluatedJavascriptCallback();
        callback.onReceiveValue(value);
    }

    @Test
    public void biometricPromptReportsSuccessFailureAndRealErrorsOnly() throws Exception {
        // hasBiometrics follows the shadowed BiometricManager, so the test can switch it both
        // ways.
        ShadowBiometricManager biometrics = Shadow.extract(activity.getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(false);
        assertFalse(bridge.hasBiometrics());
        biometrics.setCanAuthenticate(true);
        assertTrue(bridge.hasBiometrics());

        // The prompt is shown asynchronously, hence the wait before reading its subtitle.
        bridge.requestBiometrics("Ana");
        App.await(() -> ShadowBiometricPrompt.getCurrentPrompt() != null, 5000);
        assertEquals("Desbloquear perfil Ana", ShadowBiometricPrompt.getCurrentPrompt().getSubtitle().toString());
        // A failed attempt keeps the prompt open and only notifies the page, so the same session
        // can then succeed.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        App.awaitScript("onBiometricFailed()", 5000);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        App.awaitScript("onBiometricSuccessFromNative()", 5000);

        // Of these codes only lockout (7) must reach the page. User cancel (10) and the negative
        // button (13) are dropped, which the check after the loop proves by the error text.
        for (int code : new int[] {BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, BiometricPrompt.BIOMETRIC_ERROR_NEGATIVE_BUTTON,
                BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT}) {
            bridge.requestBiometrics("");
            App.await(() -> ShadowBiometricPrompt.getCurrentPrompt() != null, 5000);
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(code, "erro " + code);
            App.idle();
        }
        App.awaitScript("onBiometricError(\"erro 7\")", 5000);
        assertTrue(RecordingWebView.SCRIPTS.stream().noneMatch(s -> s.contains("erro 10") || s.contains("erro 13")));
    }

    @Test
    public void offlineModeSwitchLoadsThePageAndIsSaved() throws Exception {
        // Switching offline mode on reloads the page at the offline URL and stores the choice.
        bridge.setForceOfflineMode(true);
        App.idle();
        assertTrue(bridge.isForceOfflineMode());
        assertEquals("https://app.mediaportal.example/offline-mode", shadowOf(webView).getLastLoadedUrl());
        // A newly launched activity opening the offline URL shows that the flag survived in
        // preferences.
        assertEquals("https://app.mediaportal.example/offline-mode", shadowOf(App.webView(App.launch().get())).getLastLoadedUrl());

        bridge.setForceOfflineMode(false);
        App.idle();
        assertFalse(bridge.isForceOfflineMode());
        assertEquals("https://app.mediaportal.example/app/movie", shadowOf(webView).getLastLoadedUrl());
        // The default of true makes this pass only if false was actually written.
        assertFalse(activity.getSharedPreferences("uplay_offline_prefs", Context.MODE_PRIVATE).getBoolean("force_offline_mode", true));
    }

    @Test
    public void deviceFactsOfAPhone() {
        // Without screen qualifiers the device counts as a phone, not a TV or tablet.
        assertFalse(bridge.isTv());
        assertFalse(bridge.isTablet());
        assertTrue(bridge.isPhone());
        assertTrue(bridge.isOfflineSupported());
        assertEquals("https://app.mediaportal.example/app/movie", bridge.getStartUrl());
        assertEquals(30, bridge.getVersionCode());
        assertEquals("2.5.9", bridge.getVersionName());
        assertEquals("movie", bridge.getAppFlavor());
        assertTrue(bridge.isPipSupported());
        // getDeviceModel puts the capitalised manufacturer and a space before a model that lacks
        // it. A model that already begins with the manufacturer's name comes back unchanged.
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-T500");
        assertEquals("Samsung SM-T500", bridge.getDeviceModel());
        ShadowBuild.setModel("samsung SM-T500");
        assertEquals("samsung SM-T500", bridge.getDeviceModel());
        android.net.ConnectivityManager cm = activity.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities cellular = ShadowNetworkCapabilities.newInstance();
        shadowOf(cellular).addTransportType(android.net.NetworkCapabilities.TRANSPORT_CELLULAR);
        // A cellular transport in the active network's capabilities gives "cellular".
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), cellular);
        assertEquals("cellular", bridge.getNetworkType());
        // With no active network info the answer is "none".
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("none", bridge.getNetworkType());
    }

    @Test
    @Config(qualifiers = "sw720dp")
    public void tabletStaysInLandscape() throws Exception {
        assertTrue(bridge.isTablet());
        assertFalse(bridge.isPhone());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        bridge.setOrientation("portrait");
        App.idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void orientationAndPictureInPicture() throws Exception {
        // A phone starts in portrait. setOrientation takes effect through the main looper, so each
        // call is followed by idle.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        bridge.setOrientation("landscape");
        App.idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        bridge.setOrientation("portrait");
        App.idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // Toggling from portrait goes to sensor landscape.
        bridge.toggleOrientation();
        App.idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

        // On user leaving, the activity asks the page whether to enter picture-in-picture and acts
        // on the reply. "false" keeps the window as it is, and "true" enters picture-in-picture.
        controller.userLeaving();
        answerLastScript("false");
        assertFalse(activity.isInPictureInPictureMode());
        controller.userLeaving();
        answerLastScript("true");
        assertTrue(activity.isInPictureInPictureMode());

        activity.onPictureInPictureModeChanged(true, new Configuration());
        // With a timeout of 0, await gives up at the first failed check after its deadline, so the
        // script has to be sent at once.
        App.awaitScript("window.onEnterPip()", 0);
        activity.onPictureInPictureModeChanged(false, new Configuration());
        App.awaitScript("window.onExitPip()", 0);
    }

    @Test
    public void backKeyAsksThePageAndClosesWhenUnhandled() {
        // Back is consumed at once and the page is asked to close its offline player; a reply of
        // true means the page handled back.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("closeOfflinePlayer()"));
        answerLastScript("true");
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // A reply of false leaves back unhandled, so the activity finishes.
        answerLastScript("false");
        assertTrue(activity.isFinishing());
    }

    /**
     * Follows MainActivity's private mMediaSession to the platform session's mCallback wrapper,
     * and from it to the app's own MediaSession.Callback. A rename of any of these fields breaks
     * the chain.
     */
    private static MediaSession.Callback sessionCallback(MainActivity activity) throws Exception {
        Object session = App.field(activity, MainActivity.class, "mMediaSession");
        Object handler = App.field(session, MediaSession.class, "mCallback");
        return (MediaSession.Callback) App.field(handler, handler.getClass(), "mCallback");
    }

    @Test
    public void musicNotificationButtonsAndLockScreenControlsReachThePage() throws Exception {
        bridge.updateMediaNotification("Tempo Perdido", "Legião Urbana", "", true, 30, 200);
        App.idle();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getNotification(998877);
        assertEquals("Tempo Perdido", shown.extras.getString(Notification.EXTRA_TITLE));
        // The three actions are, in order, previous, play/pause and next. Each carries an Intent
        // that makes the activity send the matching page call when it arrives as a new intent.
        assertEquals(3, shown.actions.length);
        String[] expected = {"playPrevMusic()", "toggleMusicPlay()", "playNextMusic()"};
        for (int i = 0; i < 3; i++) {
            Intent pressed = shadowOf(shown.actions[i].actionIntent).getSavedIntent();
            // newIntent delivers the saved intent as if the button's PendingIntent had fired.
            controller.newIntent(pressed);
            App.awaitScript(expected[i], 0);
        }

        // Robolectric's MediaController does not reach a session, so the lock screen's calls go
        // straight to the callback that the app set on its session.
        MediaSession.Callback lockScreen = sessionCallback(activity);
        // Without this, the playNextMusic() already sent for the notification button would satisfy
        // the next wait.
        RecordingWebView.SCRIPTS.clear();
        lockScreen.onSkipToNext();
        App.awaitScript("playNextMusic()", 5000);
        // Seek positions arrive in milliseconds and reach the page in seconds: 42000 ms becomes
        // currentTime = 42.0.
        lockScreen.onSeekTo(42_000);
        App.awaitScript("a.currentTime = 42.0", 5000);

        // Clearing removes the notification under the same id 998877.
        bridge.clearMediaNotification();
        App.idle();
        assertNull(shadowOf(nm).getNotification(998877));
    }

    @Test
    public void carModeSwitchEnablesOneCarServiceAndVideoIsOffered() throws Exception {
        // "VIDEO" in capitals is read back as video and enables only the car video service.
        bridge.setAndroidAutoMode("VIDEO");
        App.idle();
        assertEquals("video", bridge.getAndroidAutoMode());
        App.assertCarService(UPlayCarVideoService.class, UPlayMediaService.class);
        // A value other than video, here radio, selects music and enables the media browser
        // service instead.
        bridge.setAndroidAutoMode("radio");
        App.idle();
        assertEquals("music", bridge.getAndroidAutoMode());
        App.assertCarService(UPlayMediaService.class, UPlayCarVideoService.class);

        // The second call, with an empty URL and position 0, leaves the saved last video
        // untouched, so the preferences still hold the first title and 5000.
        bridge.notifyVideoPlaying("Duna", "https://app.streamhub.example/movie/duna.mp4", 5000);
        bridge.notifyVideoPlaying("Nada", "", 0);
        android.content.SharedPreferences prefs = activity.getSharedPreferences("uplay_prefs", Context.MODE_PRIVATE);
        assertEquals("Duna", prefs.getString("last_video_title", null));
        assertEquals(5000L, prefs.getLong("last_video_pos", 0));
    }
}
