package app.measurement;

import android.os.RemoteException;

/**
 * Stand-in for the measurement library's service-client runnable (obfuscated in
 * play-services-measurement): kind 0 tells the service to reset the app's analytics data.
 */
public final class EventServiceTask implements Runnable {
    public final EventService client;
    public final AppMetadataParcel metadata;
    public final int kind;

    public EventServiceTask(EventService client, AppMetadataParcel metadata, int kind) {
        this.client = client;
        this.metadata = metadata;
        this.kind = kind;
    }

    @Override
    public void run() {
        IMeasurementService service = client.service;
        if (service == null) {
            client.getLogger().errorLog.write("Failed to reset data on the service: not connected to service");
            return;
        }
        try {
            service.resetAnalyticsData(metadata);
            client.flushAndWait();
        } catch (RemoteException e) {
            client.getLogger().errorLog.writeValue("Failed to reset data on the service", e);
        }
    }
}
