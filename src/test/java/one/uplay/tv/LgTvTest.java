/*
 * Tests the bridge's TV install and subnet scan against LgTvStandIn servers, reading results from
 * the scripts recorded by RecordingWebView. A successful install must post every progress step,
 * install and launch the app, and upload a file identical to the bundled asset. Failures must come
 * back as window.onLgInstallError scripts. These cover a wrong passphrase, an address where
 * nothing listens, an empty IP and a short passphrase. The scan test first makes sure it runs in
 * the expected network namespace, then scans once with no TV present and once with one bound to
 * that address.
 */
package one.uplay.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import one.uplay.stubs.LgTvStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs 15–16: installing on an LG TV (the stand-in in stubs/) and finding one on the subnet. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class LgTvTest {
    private MainActivity activity;
    private MainActivity.AndroidBridge bridge;

    @Before
    public void setUp() throws Exception {
        RecordingWebView.SCRIPTS.clear();
        activity = App.launch().get();
        bridge = App.bridge(activity);
    }

    /**
     * Clears SCRIPTS first so that the returned error script belongs to this call; it waits up to
     * 30 s.
     */
    private String installError(String ip, String passphrase) throws Exception {
        RecordingWebView.SCRIPTS.clear();
        bridge.installOnLgTv(ip, passphrase);
        return App.awaitScript("window.onLgInstallError(", 30_000);
    }

    @Test
    public void installUploadsInstallsAndLaunchesTheApp() throws Exception {
        try (LgTvStandIn tv = new LgTvStandIn("127.0.0.1")) {
            // The IP carries surrounding spaces, and the install still succeeds, so the bridge
            // accepts padded input.
            bridge.installOnLgTv(" 127.0.0.1 ", tv.passphrase);
            App.awaitScript("window.onLgInstallSuccess(", 60_000);
            // A timeout of 0: every listed progress value must already have been posted by the
            // time success is reported.
            for (int progress : new int[] {15, 40, 60, 80, 95}) App.awaitScript("onLgInstallProgress(" + progress + ",", 0);
            assertTrue(tv.installedApps.contains("com.example.stream"));
            assertEquals(List.of("com.example.stream"), tv.launchedApps);
            // The file uploaded to the TV must match the bundled .ipk asset byte for byte.
            assertArrayEquals(activity.getAssets().open("com.example.stream.ipk").readAllBytes(),
                    Files.readAllBytes(tv.root.resolve("media/developer/temp/com.example.stream.ipk")));
        }
    }

    @Test
    public void wrongPassphraseMissingKeyServerAndBadInputEndInErrors() throws Exception {
        try (LgTvStandIn tv = new LgTvStandIn("127.0.0.1")) {
            // Picks whichever of two fixed values differs from the TV's passphrase, so the guess
            // is always wrong.
            installError("127.0.0.1", tv.passphrase.equals("ZZZZZZ") ? "YYYYYY" : "ZZZZZZ");
            assertTrue(tv.installedApps.isEmpty());
        }
        // The TV's server was closed when the try block ended, so connecting to the same address
        // is refused.
        assertTrue(installError("127.0.0.1", "ABCDEF").contains("Connection refused"));
        // Empty IP and too-short passphrase are rejected with the bridge's own Portuguese
        // messages.
        assertTrue(installError("", "ABCDEF").contains("Informe o IP da TV LG"));
        assertTrue(installError("127.0.0.1", "ABC").contains("Informe a Passphrase de 6 caracteres"));
    }

    /** The scan reaches the whole /24 of the first private address: only ever inside build/test.sh's namespace. */
    private static void requireTestNamespace() throws Exception {
        // Collects the IPv4 addresses of every interface except loopback.
        List<String> addresses = Collections.list(NetworkInterface.getNetworkInterfaces()).stream()
                .filter(i -> !i.getName().equals("lo"))
                .flatMap(i -> Collections.list(i.getInetAddresses()).stream())
                .filter(a -> a instanceof Inet4Address).map(InetAddress::getHostAddress).collect(Collectors.toList());
        assertEquals("the scan test runs only inside the network namespace of build/test.sh", List.of("10.77.0.1"), addresses);
    }

    @Test
    public void scanFindsTheTvOnTheSubnetOrNothing() throws Exception {
        requireTestNamespace();
        bridge.scanLgTv();
        // With no TV listening yet, the scan must complete and report false.
        App.awaitScript("window.onLgScanComplete(false)", 15_000);

        try (LgTvStandIn tv = new LgTvStandIn("10.77.0.1")) {
            // Clearing the scripts stops the earlier false result from being confused with this
            // run's scripts.
            RecordingWebView.SCRIPTS.clear();
            bridge.scanLgTv();
            App.awaitScript("window.onLgScanComplete(true)", 15_000);
            App.awaitScript("window.onLgTvFound('10.77.0.1')", 0);
        }
    }
}
