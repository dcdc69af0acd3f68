package app.measurement;

/**
 * Stand-in for the measurement library's in-process IMeasurementService implementation
 * (obfuscated in play-services-measurement): hands calls to the backend it serves.
 */
public class MeasurementServiceImpl {
    public final BaseComponent host;

    public MeasurementServiceImpl(BaseComponent host) {
        this.host = host;
    }
}
