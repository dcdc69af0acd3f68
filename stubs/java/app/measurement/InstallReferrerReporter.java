package app.measurement;

import android.content.pm.PackageManager;

/**
 * Stand-in for the measurement library's install-referrer component (obfuscated in
 * play-services-measurement): usable when the Play Store is 8.3.73 or later.
 */
public final class InstallReferrerReporter {
    public final MeasurementManager manager;
    public InstallReferrerConnection connection;

    public InstallReferrerReporter(MeasurementManager manager) {
        this.manager = manager;
    }

    public boolean isAvailable() {
        try {
            return manager.context.getPackageManager().getPackageInfo("com.android.vending", 128).versionCode >= 80837300;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
