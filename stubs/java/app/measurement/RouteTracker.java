package app.measurement;

/**
 * Stand-in for the measurement library's the ad-exposure tracker (obfuscated in play-services-measurement); the
 * project only builds, initializes and hands it out.
 */
public final class RouteTracker extends BaseTracker {
    public RouteTracker(MeasurementManager manager) {
        super(manager);
    }
}
