package app.measurement;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Stand-in for the measurement library's frontend component (obfuscated in
 * play-services-measurement): the app's config, the service client, and the cached app instance id.
 */
public class ClientIdHolder {
    public final AtomicReference<String> storedId = new AtomicReference<>();
    public final AppConfig appConfig;
    public final EventService eventService;

    public ClientIdHolder(AppConfig appConfig, EventService eventService) {
        this.appConfig = appConfig;
        this.eventService = eventService;
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    public EventService getEventService() {
        return eventService;
    }
}
