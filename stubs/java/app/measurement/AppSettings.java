package app.measurement;

/**
 * Stand-in for the measurement library's upload settings component (obfuscated in play-services-measurement);
 * the project only builds and sets it up.
 */
public final class AppSettings extends BaseTracker {
    public AppSettings(MeasurementManager manager) {
        super(manager);
    }
}
