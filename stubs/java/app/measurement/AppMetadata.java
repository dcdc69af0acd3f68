package app.measurement;

import android.content.Context;

/**
 * Stand-in for the measurement library's app metadata component (obfuscated in
 * play-services-measurement): the package this app measures, read from its context.
 */
public class AppMetadata {
    public String packageName;

    public AppMetadata(Context context) {
        this.packageName = context.getPackageName();
    }

    public void ensureInitialized() {
        if (packageName == null) throw new IllegalStateException("Not initialized");
    }
}
