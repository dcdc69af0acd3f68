package app.measurement;

/**
 * Stand-in for the measurement library's environment info component (obfuscated in play-services-measurement);
 * the project only builds and sets it up.
 */
public final class EnvironmentInfo extends BaseTracker {
    public EnvironmentInfo(MeasurementManager manager) {
        super(manager);
    }
}
