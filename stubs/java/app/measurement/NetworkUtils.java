package app.measurement;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the measurement library's utils component (obfuscated in
 * play-services-measurement): permission checks, ids, and event parcels from the app's input.
 */
public final class NetworkUtils extends BaseTracker {
    private final AtomicLong ids = new AtomicLong(new SecureRandom().nextLong() >>> 1);

    public NetworkUtils(MeasurementManager manager) {
        super(manager);
    }

    public static boolean equalsSafe(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }

    public boolean hasPermission(String permission) {
        return getContext().checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Whether the app id is set, which uploading needs. */
    public boolean checkNetwork(String appId) {
        return !TextUtils.isEmpty(appId);
    }

    /** Fast debug mode is on for the app named by the system property debug.firebase.analytics.app. */
    public boolean isFastDebugApp(String appId) {
        return appId != null && appId.equals(System.getProperty("debug.firebase.analytics.app"));
    }

    public long nextId() {
        return ids.incrementAndGet();
    }

    /**
     * An event parcel for a conditional property's event; null for no event name. A name must
     * start with a letter, hold only letters, digits and '_', and be at most 40 long.
     */
    public EventParcel createEventParcel(String name, Bundle params, String origin, long timestamp) {
        if (TextUtils.isEmpty(name)) return null;
        if (name.length() > 40 || !name.matches("[A-Za-z][A-Za-z0-9_]*")) {
            throw new IllegalArgumentException("Invalid conditional property event name");
        }
        return new EventParcel(name, new EventParams(params == null ? new Bundle() : new Bundle(params)), origin, timestamp);
    }
}
