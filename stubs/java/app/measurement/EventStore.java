package app.measurement;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the measurement library's event database (obfuscated in play-services-measurement):
 * the stored app records, and the backend's events trimmed to the newest 1000.
 */
public final class EventStore extends BaseTracker implements AppDataStore {
    public final Map<String, AppData> apps = new HashMap<>();

    public EventStore(MeasurementManager manager) {
        super(manager);
    }

    @Override
    public AppData findAppByPackage(String appId) {
        synchronized (apps) {
            return apps.get(appId);
        }
    }

    public void runMaintenance() {
        synchronized (manager.events) {
            while (manager.events.size() > 1000) manager.events.remove(0);
        }
    }
}
