package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Part of the phone (host) stand-in: the package signatures as a device has them. The app is installed signed with the
 * key kept in stubs/server/update-key.p12 (PKCS12, alias and password below), the key the stand-in's update packages are
 * signed with (jarsigner): sign(app) gives the installed package that key's certificate as its signature.
 * getPackageArchiveInfo with GET_SIGNATURES reads an archive's (JAR, v1) signature as a device's package manager does,
 * where Robolectric's parse of the archive fails whole if asked for it: every entry outside META-INF must match its signed digest and be signed by the same
 * signers, whose certificates are the signatures; an archive with an entry unsigned or signed otherwise has none.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class DevicePackages extends ShadowApplicationPackageManager {
    public static final File KEY = new File("stubs/server/update-key.p12");
    static final String ALIAS = "update", PASSWORD = "itaxi-stand-in";

    /** The installed app is signed with the key in KEY. */
    public static void sign(Context app) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY)) {
            store.load(in, PASSWORD.toCharArray());
        }
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(store.getCertificate(ALIAS).getEncoded())};
    }

    @Implementation
    protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
        // Robolectric parses the archive, but fails whole where it is asked for the signature
        PackageInfo info = super.getPackageArchiveInfo(archiveFilePath, flags & ~PackageManager.GET_SIGNATURES);
        if (info != null && (flags & PackageManager.GET_SIGNATURES) != 0) info.signatures = signers(archiveFilePath);
        return info;
    }

    static Signature[] signers(String path) {
        try (JarFile jar = new JarFile(path, true)) {
            Certificate[] signers = null;
            for (JarEntry entry : Collections.list(jar.entries())) {
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                // the certificates of an entry are known once it is read to its end (its digest checked)
                try (InputStream in = jar.getInputStream(entry)) {
                    in.readAllBytes();
                }
                Certificate[] certs = entry.getCertificates();
                if (certs == null || signers != null && !Arrays.equals(certs, signers)) return null;
                signers = certs;
            }
            if (signers == null) return null;
            Signature[] signatures = new Signature[signers.length];
            for (int i = 0; i < signers.length; i++) signatures[i] = new Signature(signers[i].getEncoded());
            return signatures;
        } catch (Exception notSigned) {
            return null;
        }
    }
}
