package app.measurement;

/**
 * Stand-in for FirebaseAnalytics as the measurement manager builds it: the served 17.0.0 class has
 * no accessible constructor (the engine makes it). It only holds its manager.
 */
public final class FirebaseAnalytics {
    public final MeasurementManager manager;

    public FirebaseAnalytics(MeasurementManager manager) {
        this.manager = manager;
    }
}
