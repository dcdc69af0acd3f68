package app.measurement;

import android.os.Bundle;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Stand-in for the measurement library's frontend component (obfuscated in
 * play-services-measurement): the app's config, the service client, the cached app instance id,
 * and the events the app logs.
 */
public class ClientIdHolder extends BaseTracker {
    public final AtomicReference<String> storedId = new AtomicReference<>();
    public final AppConfig appConfig;
    public final EventService eventService;
    public ActivityCallbacks callbacks;
    public boolean collectionDisabled;

    public ClientIdHolder(AppConfig appConfig, EventService eventService) {
        super(null);
        this.appConfig = appConfig;
        this.eventService = eventService;
    }

    public ClientIdHolder(MeasurementManager manager) {
        super(manager);
        this.appConfig = manager.appConfig;
        this.eventService = null;
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    @Override
    public EventService getEventService() {
        return manager == null ? eventService : manager.getEventService();
    }

    public void startCollection() {
        collectionDisabled = false;
    }

    /** Sends the event to the service from the worker thread. */
    public void logEvent(String origin, String name, Bundle params) {
        long now = System.currentTimeMillis();
        getTaskExecutor().execute(() -> getServiceClient().logEvent(getEventInterop().createEventParcel(name, params, origin, now)));
    }
}
