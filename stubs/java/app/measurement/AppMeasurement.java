package app.measurement;

import android.os.Bundle;

/**
 * Stand-in for AppMeasurement as the measurement manager builds it: the served 17.0.0 class has no
 * accessible constructor (the engine makes it). The API object over the manager's frontend.
 */
public final class AppMeasurement {
    public final MeasurementManager manager;

    public AppMeasurement(MeasurementManager manager) {
        this.manager = manager;
    }

    public void logEvent(String origin, String name, Bundle params) {
        manager.getLifecycleTracker().logEvent(origin, name, params);
    }
}
