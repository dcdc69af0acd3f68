package app.measurement;

import android.content.Context;

import com.google.android.gms.common.util.Clock;

import core.ComponentBase;

/**
 * Stand-in for the measurement library's initializable component (obfuscated in
 * play-services-measurement): counted by its manager when built and when initialized, and reaching
 * the manager's other components through it.
 */
public abstract class BaseTracker extends ComponentBase {
    public final MeasurementManager manager;
    public boolean initialized;

    public BaseTracker(MeasurementManager manager) {
        this.manager = manager;
        if (manager != null) manager.componentCount++;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /** Whether the component did its own set-up work when initialized. */
    public boolean isEnabled() {
        return false;
    }

    public boolean isSdkEnabled() {
        return isEnabled();
    }

    public void initialize() {
        if (initialized) throw new IllegalStateException("Can't initialize twice");
        initialized = true;
        if (manager != null) manager.initializedCount++;
    }

    public void setUp() {
        initialize();
    }

    /** Second start-up phase, once every component exists. */
    public void start() {
        ensureInitialized();
    }

    public void ensureInitialized() {
        if (!initialized) throw new IllegalStateException("Not initialized");
    }

    public void checkInitialized() {
        ensureInitialized();
    }

    public void checkThread() {
        manager.checkThread();
    }

    public void checkOnWorkerThread() {
        checkThread();
    }

    public void ensureWorkerThread() {
        checkThread();
    }

    public Context getContext() {
        return manager.getContext();
    }

    public Clock getClock() {
        return manager.getClock();
    }

    public Logger getLogger() {
        return manager.getLogger();
    }

    public BuildFlags getTaskExecutor() {
        return manager.getTaskExecutor();
    }

    public AppMetadata getAppMetadata() {
        return manager.getSettings();
    }

    public TimeTracker getTimeTracker() {
        return manager.getTimeTracker();
    }

    public ScreenTracker getScreenTracker() {
        return manager.getScreenTracker();
    }

    public EngagementTracker getEngagementTracker() {
        MeasurementManager.assertInitialized(manager.engagementTracker);
        return manager.engagementTracker;
    }

    public NetworkUtils getIdGenerator() {
        return manager.getNetworkUtils();
    }

    public NetworkUtils getEventInterop() {
        return manager.getNetworkUtils();
    }

    public EventService getEventService() {
        return manager.getEventService();
    }

    public EventService getServiceClient() {
        return manager.getEventService();
    }

    public PreferenceStore getPreferences() {
        return manager.getPreferences();
    }

    public AppConfig getConfig() {
        return manager.getAppConfig();
    }

    public AppMeasurement getAppMeasurement() {
        return manager.appMeasurement;
    }
}
