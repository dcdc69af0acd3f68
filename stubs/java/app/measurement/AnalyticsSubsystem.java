package app.measurement;

/**
 * Stand-in for the measurement library's the analytics config helper (obfuscated in play-services-measurement); the
 * project only builds, initializes and hands it out.
 */
public final class AnalyticsSubsystem extends BaseTracker {
    public AnalyticsSubsystem(MeasurementManager manager) {
        super(manager);
    }
}
