package one.uplay.tv;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Robolectric's host cannot check an APK's signature on the JVM (the framework's verifiers need
 * Android's native zip and buffer classes). This shadow lets the framework parse the archive and
 * checks its JAR (v1) signature with the JDK instead, giving the signers' certificates as
 * Android does, or no package for a tampered archive.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class JarVerifyingPackageManager extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(archiveFilePath, flags & ~PackageManager.GET_SIGNATURES);
        if (info == null || (flags & PackageManager.GET_SIGNATURES) == 0) return info;
        try (JarFile jar = new JarFile(archiveFilePath, true)) {
            JarEntry manifest = jar.getJarEntry("AndroidManifest.xml");
            try (InputStream in = jar.getInputStream(manifest)) {
                in.readAllBytes();
            }
            Certificate[] certificates = manifest.getCertificates();
            if (certificates == null) return info;
            info.signatures = new Signature[certificates.length];
            for (int i = 0; i < certificates.length; i++) {
                info.signatures[i] = new Signature(certificates[i].getEncoded());
            }
            return info;
        } catch (Exception tampered) {
            return null;
        }
    }
}
