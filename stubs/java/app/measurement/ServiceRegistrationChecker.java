package app.measurement;

/**
 * Stand-in for the measurement library's AppMeasurementService helper (obfuscated in
 * play-services-measurement): holds the service it works for.
 */
public final class ServiceRegistrationChecker {
    public final Object serviceHandler;

    public ServiceRegistrationChecker(Object serviceHandler) {
        this.serviceHandler = serviceHandler;
    }
}
