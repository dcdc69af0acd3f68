package app.measurement;

/**
 * Stand-in for the measurement library's feature flags (obfuscated in play-services-measurement):
 * switches read per app id, off unless the flag source says otherwise.
 */
public final class FeatureFlags {
    public static final MeasurementFlag<Boolean> RESET_ANALYTICS = new MeasurementFlag<>("measurement.reset_analytics.persist_time", false);
    public static final MeasurementFlag<Boolean> DEFERRED_COLLECTION = new MeasurementFlag<>("measurement.collection.deferred", false);
}
