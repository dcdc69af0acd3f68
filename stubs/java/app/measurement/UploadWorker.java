package app.measurement;

/**
 * Stand-in for the measurement library's upload worker component (obfuscated in play-services-measurement);
 * the project only builds and sets it up.
 */
public final class UploadWorker extends BaseTracker {
    public UploadWorker(MeasurementManager manager) {
        super(manager);
    }
}
