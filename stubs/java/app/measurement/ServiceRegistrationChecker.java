package app.measurement;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

/**
 * Stand-in for the measurement library's AppMeasurementService helper (obfuscated in
 * play-services-measurement): holds the service it works for, and checks the manifest declares it.
 */
public final class ServiceRegistrationChecker {
    public final Object serviceHandler;

    public ServiceRegistrationChecker(Object serviceHandler) {
        this.serviceHandler = serviceHandler;
    }

    /** Whether the app declares an enabled AppMeasurementService. */
    public static boolean isServiceRegistered(Context context) {
        try {
            ServiceInfo info = context.getPackageManager().getServiceInfo(
                    new ComponentName(context, "com.google.android.gms.measurement.AppMeasurementService"), 0);
            return info != null && info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
