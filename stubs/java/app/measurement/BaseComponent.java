/*
 * Keeps logged events, user properties and conditional properties only in in-memory collections,
 * which are lost with the process; the library's backend keeps them in its local database. Here
 * logEvent only appends the event and records its time, and the upload and response methods only
 * write log lines.
 */
package app.measurement;

import android.content.pm.PackageManager;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the measurement library's backend base (obfuscated in play-services-measurement):
 * the part that keeps events, user properties and conditional properties and uploads them; the
 * measurement manager is both the host and this backend. Nothing is uploaded here: there is no
 * measurement server.
 */
public abstract class BaseComponent implements MeasurementHost {
    public final BaseComponent host = this;
    public BaseComponent owner;
    public long lastEventTime;
    public long firstOpenTime;
    public AppSettings appSettings;
    public UploadWorker uploadWorker;
    public EnvironmentInfo environmentInfo;
    public EventStore eventStore;
    public InstallReferrerReporter installReferrerReporter;
    public UploadStore uploadStore;
    public UploadScheduler uploadScheduler;
    public EventUploader eventUploader;
    public CollectionManager collectionManager;
    public final AppConfig.FlagSource defaultSettingsProvider = (appId, name) -> null;
    public int componentCount;
    public int initializedCount;
    public int uploadComponentCount;
    public int uploadInitializedCount;
    public boolean uploadReady;
    public boolean started;
    public List<Runnable> pendingTasks;
    public final List<EventParcel> events = new ArrayList<>();
    public final Map<String, UserAttribute> userProperties = new LinkedHashMap<>();
    public final Map<String, ConditionalPropertyParcel> conditionalProperties = new LinkedHashMap<>();
    public ScreenEventData serviceScreen;
    private final LogFormatter logFormatter = new LogFormatter();
    private RouteTracker routeTracker;

    private MeasurementManager manager() {
        return (MeasurementManager) this;
    }

    public void ensureInitialized() {
        if (!started) throw new IllegalStateException("UploadController is not initialized");
    }

    public void verifyStarted() {
        ensureInitialized();
    }

    public void assertWorkerThread() {
        checkThread();
    }

    public void verifyWorkerThread() {
        checkThread();
    }

    /** Runs the tasks queued before start-up ended, in order. */
    public void drainPendingTasks() {
        checkThread();
        if (!uploadReady || pendingTasks == null) return;
        List<Runnable> due = pendingTasks;
        pendingTasks = null;
        for (Runnable task : due) task.run();
    }

    public AppDataStore getDatabase() {
        return getDataStore();
    }

    public EventStore getDataStore() {
        if (eventStore == null) {
            eventStore = new EventStore(manager());
            eventStore.initialize();
        }
        return eventStore;
    }

    public NetworkUtils getUtils() {
        return getNetworkUtils();
    }

    public AppMetadata getAppMetadata() {
        return manager().getSettings();
    }

    public ClientIdHolder getClientIdHolder() {
        return manager().getLifecycleTracker();
    }

    public LogFormatter getLogFormatter() {
        return logFormatter;
    }

    public BuildFlags getScheduler() {
        return getTaskExecutor();
    }

    public RouteTracker getRouteTracker() {
        if (routeTracker == null) {
            routeTracker = new RouteTracker(manager());
            routeTracker.initialize();
        }
        return routeTracker;
    }

    public SessionState getCurrentSessionState() {
        return new SessionState(manager().screenTracker.currentScreen);
    }

    public boolean canUpload() {
        return manager().isNetworkAllowed();
    }

    public void finishStartup() {
        started = true;
    }

    /** TRUE when the stored app version matches this app's, FALSE when not, null when it is unknown. */
    public Boolean checkVersion(AppData appData) {
        try {
            PackageInfo info = getContext().getPackageManager().getPackageInfo(appData.getPackageName(), 0);
            return info.versionCode == appData.getAppVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public void logEvent(EventParcel event, AppMetadataParcel metadata) {
        synchronized (events) {
            events.add(event);
        }
        lastEventTime = event.timestamp;
    }

    public void startUpload() {
        getLogger().verboseLog.writeValue("No measurement server to upload to; events kept", events.size());
    }

    public void handleResponse(String name, int status, Throwable error, byte[] body, Map<String, List<String>> headers) {
        getLogger().verboseLog.writeValues("Upload response. app, status, error", name, status, error);
    }
}
