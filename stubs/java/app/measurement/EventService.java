package app.measurement;

import android.content.ComponentName;
import android.os.RemoteException;

/**
 * Stand-in for the measurement library's service client (obfuscated in
 * play-services-measurement): it runs tasks against IMeasurementService on the worker thread.
 * No Google Play services process exists here, so it connects to the in-process service
 * (MeasurementServiceImpl over the manager's backend), as the library does when it runs the
 * service in the app.
 */
public class EventService extends BaseTracker {
    /** The bound service, or null while not connected. */
    public IMeasurementService service;
    public final ServiceConnectionHolder connection = new ServiceConnectionHolder(this);

    public EventService(MeasurementManager manager) {
        super(manager);
    }

    @Override
    public void setUp() {
        super.setUp();
        reconnectService();
    }

    public static void handleServiceDisconnected(EventService client, ComponentName name) {
        client.checkThread();
        client.service = null;
        client.getLogger().verboseLog.writeValue("Service disconnected", name);
    }

    public void disconnectService() {
        service = null;
    }

    public void reconnectService() {
        if (service == null) service = new MeasurementServiceImpl(manager);
    }

    public ClientIdHolder getClientIdHolder() {
        return manager.getLifecycleTracker();
    }

    public ClientSettings getLocalStore() {
        MeasurementManager.assertInitialized(manager.clientSettings);
        return manager.clientSettings;
    }

    public AppMetadataParcel getMetadata(boolean forceRefresh) {
        AppMetadata app = getAppMetadata();
        return new AppMetadataParcel(app.packageName, app.packageName, app.gmpAppId, getClientIdHolder().storedId.get(),
                getPreferences().firstOpenPreference.get(), 0L, 0L, null, null, manager.isMeasurementEnabled(), false,
                null, 0L, 0, 0L, null, false);
    }

    /** Runs a task that uses the service, on the worker thread. */
    public void submitTask(Runnable task) {
        checkThread();
        task.run();
    }

    /** Called after a task used the service, so the idle disconnect is rescheduled. */
    public void flushAndWait() {
        checkThread();
    }

    public void logEvent(EventParcel event) {
        submitTask(() -> {
            try {
                if (service == null) {
                    getLogger().errorLog.write("Discarding data. Failed to send event to service");
                    return;
                }
                service.logEvent(event, getMetadata(false));
                flushAndWait();
            } catch (RemoteException e) {
                getLogger().errorLog.writeValue("Failed to send event to the service", e);
            }
        });
    }

    public void sendConditionalProperty(ConditionalPropertyParcel property) {
        submitTask(() -> {
            try {
                if (service == null) {
                    getLogger().errorLog.write("Discarding data. Failed to send conditional user property to service");
                    return;
                }
                service.setConditionalUserProperty(property, getMetadata(false));
                flushAndWait();
            } catch (RemoteException e) {
                getLogger().errorLog.writeValue("Failed to send conditional user property to the service", e);
            }
        });
    }
}
