package app.measurement;

/**
 * Stand-in for the measurement library's service-side app runnable (obfuscated in
 * play-services-measurement): kind 0 resets the app's analytics data in the backend; kinds 1
 * (disconnect) and 2 (set-up) hold nothing per app here.
 */
public final class ServiceRunnable implements Runnable {
    public final MeasurementServiceImpl service;
    public final AppMetadataParcel metadata;
    public final int kind;

    public ServiceRunnable(MeasurementServiceImpl service, AppMetadataParcel metadata, int kind) {
        this.service = service;
        this.metadata = metadata;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind != 0) return;
        synchronized (service.host.events) {
            service.host.events.clear();
        }
        service.host.userProperties.clear();
    }
}
