/*
 * Tests the self-update that the bridge starts. Once per class, signUpdates copies the build's
 * resources apk twice and signs each copy with a new key, "app" or "other", using the JDK's
 * keytool and jarsigner. setUp then makes the package manager report the "app" certificate as the
 * installed app's signature. Each test serves the apks from TestHttp, asks for an update and waits
 * for the progress scripts that RecordingWebView records. It then checks which activity was
 * started: the installer through the file provider, the unknown-sources setting, or none, together
 * with an error script and no file left in the cache.
 */
package one.uplay.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.Signature;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 7: the self-update, signed like the installed app or not. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingWebView.class, JarVerifyingPackageManager.class})
public class UpdateTest {
    // Static so that the keys and signed apks are made once per class and shared by every test.
    private static Path work;
    private static byte[] appSigned;
    private static byte[] otherSigned;
    private static byte[] appCertificate;
    private TestHttp http;
    private MainActivity activity;

    // Merges stderr into stdout and reads all output before waitFor, so a full pipe cannot stall
    // the process. A non-zero exit fails with the command and its output.
    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) throw new AssertionError(String.join(" ", command) + "\n" + output);
    }

    private static String tool(String name) {
        // Uses the tools of the JDK running the tests rather than whatever is on PATH.
        return Path.of(System.getProperty("java.home"), "bin", name).toString();
    }

    /** The build's own resources apk, signed with a new key of the given alias. */
    private static byte[] signedUpdate(String alias) throws Exception {
        // A classpath resource whose android_resource_apk property names the build's resources
        // apk.
        Properties config = new Properties();
        try (InputStream in = UpdateTest.class.getClassLoader().getResourceAsStream("com/android/tools/test_config.properties")) {
            config.load(in);
        }
        Path apk = work.resolve(alias + ".apk");
        // The build's apk is copied so that signing changes only the copy. Each alias gives a
        // distinct name inside a fresh folder, so the copy does not hit an existing file.
        Files.copy(Path.of(config.getProperty("android_resource_apk")), apk);
        String keystore = work.resolve(alias + ".p12").toString();
        // A new 2048-bit RSA key for this alias in a PKCS12 keystore, named CN=alias.
        run(tool("keytool"), "-genkeypair", "-keystore", keystore, "-storetype", "PKCS12", "-storepass", "secret", "-keypass", "secret",
                "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + alias, "-validity", "3650");
        // Signs the apk in place, adding signature entries under META-INF.
        run(tool("jarsigner"), "-keystore", keystore, "-storepass", "secret", apk.toString(), alias);
        // Exports the certificate, which by default is binary DER; setUp uses the "app" one as the
        // installed signature.
        run(tool("keytool"), "-exportcert", "-keystore", keystore, "-storepass", "secret", "-alias", alias, "-file", work.resolve(alias + ".cer").toString());
        return Files.readAllBytes(apk);
    }

    @BeforeClass
    public static void signUpdates() throws Exception {
        // Skips the work when the static fields are already set, so the folder and keys are not
        // made again.
        if (work != null) return;
        work = Files.createTempDirectory("uplay-update");
        appSigned = signedUpdate("app");
        otherSigned = signedUpdate("other");
        appCertificate = Files.readAllBytes(work.resolve("app.cer"));
    }

    @Before
    public void setUp() throws Exception {
        RecordingWebView.SCRIPTS.clear();
        // The two signed apks, plus /gone.apk, which answers 404 with an empty body so the
        // download fails.
        http = new TestHttp().bytes("/app.apk", appSigned).bytes("/other.apk", otherSigned)
                .handle("/gone.apk", exchange -> TestHttp.send(exchange, 404, new byte[0]));
        activity = App.launch().get();
        // Empties the queue of started activities, so update() only sees what the update itself
        // starts.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the notification permission request of the start
        }
        // Makes the installed package report the "app" certificate, so only the apk signed with
        // that key matches it.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[] {new Signature(appCertificate)};
    }

    @After
    public void tearDown() {
        http.close();
    }

    // Waits up to 5 s for the 'connecting' progress script, which shows the download has begun. It
    // then waits up to 10 s until an activity has started or any script contains 'error'. peek
    // leaves the intent queued; get then returns it, or null if none was started.
    private Intent update(String path) throws Exception {
        App.bridge(activity).downloadAndInstallUpdate(http.url(path));
        App.awaitScript("onUpdateDownloadProgress(0, 0, 0, 'connecting')", 5000);
        App.await(() -> shadowOf(activity).peekNextStartedActivity() != null
                || RecordingWebView.SCRIPTS.stream().anyMatch(s -> s.contains("'error'")), 10_000);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void updateSignedLikeTheAppOpensTheInstallerThroughTheFileProvider() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        Intent installer = update("/app.apk");
        // A timeout of 0 means the script must already be recorded: progress 100, with the
        // downloaded and total sizes both equal to the apk's length.
        App.awaitScript("onUpdateDownloadProgress(100, " + appSigned.length + ", " + appSigned.length + ", 'ready')", 0);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content", installer.getData().getScheme());
        assertEquals("one.uplay.tv.fileprovider", installer.getData().getAuthority());
        // Without this flag the installer could not read the content URI.
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(installer.getData().getPath().endsWith("/uPlay_update.apk"));
    }

    @Test
    public void updateWithoutInstallPermissionOpensTheUnknownSourcesSetting() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        Intent settings = update("/app.apk");
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // Opens the setting for this app's package only.
        assertEquals("package:one.uplay.tv", settings.getDataString());
    }

    @Test
    public void updateSignedOtherwiseOrNotServedReportsError() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        for (String path : new String[] {"/other.apk", "/gone.apk"}) {
            // Cleared on every pass, so the 'error' from the first path cannot satisfy the wait
            // for the second.
            RecordingWebView.SCRIPTS.clear();
            // Null: neither failure may start an activity.
            assertEquals(null, update(path));
            App.awaitScript("onUpdateDownloadProgress(0, 0, 0, 'error')", 0);
        }
        // Looks in the external cache when there is one, otherwise in the internal one; after
        // either failure no update file may remain there.
        File cache = activity.getExternalCacheDir() != null ? activity.getExternalCacheDir() : activity.getCacheDir();
        assertFalse(new File(cache, "uPlay_update.apk").exists());
    }
}
