package app.measurement;

/**
 * Stand-in for the measurement library's the app info component (obfuscated in play-services-measurement); the
 * project only builds, initializes and hands it out.
 */
public final class AppInfo extends BaseTracker {
    public AppInfo(MeasurementManager manager) {
        super(manager);
    }
}
