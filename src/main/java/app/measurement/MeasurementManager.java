/*
 * Builds and wires the process-wide measurement manager. getInstance creates it at most once, and
 * the constructor passes the manager to each component it builds so they can reach shared services
 * through its getters. Components are created and initialized in a fixed order, activity lifecycle
 * callbacks are registered on the Application, and the remaining start-up is handed to a
 * DispatchTask on the task executor. Getters fail fast through assertComponentCreated or
 * assertInitialized. isMeasurementEnabled and isNetworkAllowed require the initialized flag to be
 * set and run under the executor's thread check.
 */
package app.measurement;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import com.google.android.gms.common.api.internal.GoogleServices;
import com.google.android.gms.common.util.Clock;
import com.google.android.gms.common.util.DefaultClock;
import com.google.android.gms.common.wrappers.Wrappers;

import core.ComponentBase;
import app.lifecycle.DispatchTask;

import java.util.Objects;

public class MeasurementManager extends BaseComponent implements MeasurementHost {

    public static volatile MeasurementManager instance;
    public final BuildFlags taskExecutor;
    public final Context context;
    public final Clock clock;
    public final long startTime;
    public final AppConfig appConfig;
    public final TimeTracker timeTracker;
    public EventService eventService;
    public final PreferenceStore preferences;
    public final Logger logger;
    public final NetworkUtils networkUtils;
    public final AppInfo appInfo;
    public final AppMeasurement appMeasurement;
    public final FirebaseAnalytics firebaseAnalytics;
    public DebugHelper debugHelper;
    public AppMetadata settings;
    public final ScreenTracker screenTracker;
    public final EngagementTracker engagementTracker;
    public AnalyticsSubsystem analyticsSubsystem;
    public final ClientIdHolder lifecycleTracker;
    public ClientSettings clientSettings;
    public Boolean hasPermissions;
    public long lastPermissionCheck;
    public int pendingCount;
    public int retryCount;
    public boolean initialized = false;

    public MeasurementManager(InitConfig config) {
        owner = this;
        this.context = config.context;
        // Prefer the application context unless the context uses device-protected storage
        synchronized (ContextHolder.lock) {
            Context applicationContext;
            // isDeviceProtectedStorage exists only from API 24, hence the version check. A null
            // application context also falls back to the given context.
            if (Build.VERSION.SDK_INT >= 24 && this.context.isDeviceProtectedStorage()
                    || (applicationContext = this.context.getApplicationContext()) == null) {
                applicationContext = this.context;
            }
            // Moving to a different context drops ContextHolder.cached, so a value computed for
            // the old context is not reused.
            if (ContextHolder.appContext != applicationContext) {
                ContextHolder.cached = null;
            }
            ContextHolder.appContext = applicationContext;
        }

        lastEventTime = -1L;
        this.clock = DefaultClock.getInstance();
        this.startTime = System.currentTimeMillis();
        // Most components call initialize() before being stored, because their getters use
        // assertInitialized. TimeTracker, AppMeasurement and FirebaseAnalytics are stored without
        // that call, and the getters for TimeTracker, AppInfo, NetworkUtils and PreferenceStore
        // only check that the component exists.
        this.appConfig = new AppConfig(this);
        PreferenceStore preferenceStore = new PreferenceStore(this);
        preferenceStore.initialize();
        this.preferences = preferenceStore;
        Logger newLogger = new Logger(this);
        newLogger.initialize();
        this.logger = newLogger;
        NetworkUtils newNetworkUtils = new NetworkUtils(this);
        newNetworkUtils.initialize();
        this.networkUtils = newNetworkUtils;
        AppInfo newAppInfo = new AppInfo(this);
        newAppInfo.initialize();
        this.appInfo = newAppInfo;
        this.timeTracker = new TimeTracker(this);
        ScreenTracker screenTracker = new ScreenTracker(this);
        screenTracker.initialize();
        this.screenTracker = screenTracker;
        ClientIdHolder clientIdHolder = new ClientIdHolder(this);
        clientIdHolder.initialize();
        this.lifecycleTracker = clientIdHolder;
        this.appMeasurement = new AppMeasurement(this);
        this.firebaseAnalytics = new FirebaseAnalytics(this);
        EngagementTracker engagementTracker = new EngagementTracker(this);
        engagementTracker.initialize();
        this.engagementTracker = engagementTracker;
        BuildFlags executor = new BuildFlags(this);
        executor.initialize();
        this.taskExecutor = executor;
        LogChannel logger2;
        String message;
        // getLifecycleTracker and getLogger assert that their components are initialized, so this
        // block must stay after the initialize calls for ClientIdHolder and Logger.
        if (this.context.getApplicationContext() instanceof Application) {
            ClientIdHolder tracker = this.getLifecycleTracker();
            if (tracker.getContext().getApplicationContext() instanceof Application) {
                Application application = (Application) tracker.getContext().getApplicationContext();
                if (tracker.callbacks == null) {
                    tracker.callbacks = new ActivityCallbacks(tracker, null);
                }

                // Unregistering first keeps the same callbacks object from being registered twice
                // on one Application if this code runs again.
                application.unregisterActivityLifecycleCallbacks(tracker.callbacks);
                application.registerActivityLifecycleCallbacks(tracker.callbacks);
                logger2 = tracker.getLogger().info;
                message = "Registered activity lifecycle callback";
                logger2.log(message);
            }
        } else {
            logger2 = this.getLogger().warn;
            message = "Application context is not an Application";
            logger2.log(message);
        }

        AppSettings newAppSettings = new AppSettings(this);
        newAppSettings.setUp();
        this.appSettings = newAppSettings;
        UploadWorker newUploadWorker = new UploadWorker(this);
        newUploadWorker.setUp();
        this.uploadWorker = newUploadWorker;
        // The start-up task is queued last, so it sees every field assigned above.
        this.taskExecutor.execute(new DispatchTask(this, config));
    }

    /**
     * Uses double-checked locking on the volatile field. The unlocked read skips the lock once the
     * instance exists, and the second check inside the lock stops two racing callers from each
     * building a manager. A null context or null application context throws NullPointerException
     * even when an instance already exists.
     */
    public static MeasurementManager getInstance(Context context) {
        Objects.requireNonNull(context, "null reference");
        Objects.requireNonNull(context.getApplicationContext(), "null reference");
        if (instance == null) {
            synchronized (MeasurementManager.class) {
                if (instance == null) {
                    InitConfig config = new InitConfig(context);
                    instance = new MeasurementManager(config);
                }
            }
        }

        return instance;
    }

    /**
     * Returns false when the app config is disabled. Otherwise a stored "measurement_enabled"
     * preference wins. When that preference is absent, the default comes from the
     * "firebase_analytics_collection_enabled" flag, or, if the flag is unset, from whether Google
     * services explicitly disables measurement. For example, with the flag unset, no explicit
     * disable and no stored preference, the result is true.
     */
    public final boolean isMeasurementEnabled() {
        this.checkThread();
        if (!this.initialized) {
            throw new IllegalStateException("AppMeasurement is not initialized");
        } else if (this.appConfig.isDisabled()) {
            return false;
        } else {
            Boolean collectionEnabled = this.appConfig.getBoolean("firebase_analytics_collection_enabled");
            boolean enabledByDefault;
            if (collectionEnabled != null) {
                enabledByDefault = collectionEnabled;
            } else {
                enabledByDefault = !GoogleServices.isMeasurementExplicitlyDisabled();
            }

            PreferenceStore preferenceStore = this.getPreferences();
            // The preference store must be initialized before its SharedPreferences are read.
            preferenceStore.ensureInitialized();
            return preferenceStore.getSharedPreferences().getBoolean("measurement_enabled", enabledByDefault);
        }
    }

    /**
     * A cached true is returned for as long as it is cached. A cached false is reused only within
     * 1000 ms of the last check, so a failing check is recomputed at most about once per second. A
     * lastPermissionCheck of 0 counts as never checked. For example, if false was cached at
     * elapsed 5000, a call at 5800 returns false, and a call at 6200 recomputes.
     */
    public final boolean isNetworkAllowed() {
        if (!this.initialized) {
            throw new IllegalStateException("AppMeasurement is not initialized");
        } else {
            this.checkThread();
            Boolean cachedResult = this.hasPermissions;
            if (cachedResult != null && this.lastPermissionCheck != 0L) {
                if (cachedResult) {
                    return this.hasPermissions;
                }

                // The clock must be a DefaultClock or the cast throws. The time itself is read
                // directly from SystemClock.elapsedRealtime.
                Objects.requireNonNull((DefaultClock) this.getClock());
                if (Math.abs(SystemClock.elapsedRealtime() - this.lastPermissionCheck) <= 1000L) {
                    return this.hasPermissions;
                }
            }

            Objects.requireNonNull((DefaultClock) this.getClock());
            this.lastPermissionCheck = SystemClock.elapsedRealtime();
            // Both INTERNET and ACCESS_NETWORK_STATE are required, plus either an instant-app
            // caller or both the receiver and the service being registered. Because && binds
            // tighter than ||, the instant-app check alone replaces the two registration checks.
            this.hasPermissions =
                    this.getNetworkUtils().hasPermission("android.permission.INTERNET") && this.getNetworkUtils().hasPermission("android.permission.ACCESS_NETWORK_STATE")
                            && (Wrappers.packageManager(this.getContext()).isCallerInstantApp() || DeviceInfo.isReceiverRegistered(this.getContext())
                            && ServiceRegistrationChecker.isServiceRegistered(this.getContext()));

            // Only a positive result is refined by checkNetwork for the app's package name. That
            // final value is what gets cached and returned.
            if (this.hasPermissions) {
                NetworkUtils utils = this.getNetworkUtils();
                AppMetadata metadata = this.getSettings();
                metadata.ensureInitialized();
                this.hasPermissions = utils.checkNetwork(metadata.packageName);
            }

            return this.hasPermissions;
        }
    }

    /**
     * Checks only for null, for components that have no initialized state to verify.
     */
    public static void assertComponentCreated(ComponentBase component) {
        if (component == null) {
            throw new IllegalStateException("Component not created");
        }
    }

    /**
     * Checks both that the component exists and that it has been initialized. The error message
     * names the runtime class.
     */
    public static void assertInitialized(BaseTracker component) {
        if (component == null) {
            throw new IllegalStateException("Component not created");
        } else if (!component.isInitialized()) {
            String className = String.valueOf(component.getClass());
            throw new IllegalStateException("Component not initialized: " + className);
        }
    }

    public final TimeTracker getTimeTracker() {
        assertComponentCreated(this.timeTracker);
        return this.timeTracker;
    }

    public final ClientIdHolder getLifecycleTracker() {
        assertInitialized(this.lifecycleTracker);
        return this.lifecycleTracker;
    }

    /**
     * settings, eventService and analyticsSubsystem are not assigned in the constructor, so their
     * getters throw "Component not created" until those fields are set.
     */
    public final AppMetadata getSettings() {
        assertInitialized(this.settings);
        return this.settings;
    }

    public final EventService getEventService() {
        assertInitialized(this.eventService);
        return this.eventService;
    }

    public final ScreenTracker getScreenTracker() {
        assertInitialized(this.screenTracker);
        return this.screenTracker;
    }

    @Override
    public final void checkThread() {
        // Delegates to the task executor, whose getter first asserts that the executor is
        // initialized.
        this.getTaskExecutor().checkThread();
    }

    @Override
    public final BuildFlags getTaskExecutor() {
        assertInitialized(this.taskExecutor);
        return this.taskExecutor;
    }

    @Override
    public final Context getContext() {
        return this.context;
    }

    @Override
    public final Logger getLogger() {
        assertInitialized(this.logger);
        return this.logger;
    }

    /**
     * The clock and appConfig are always assigned in the constructor, so their getters skip the
     * assertions.
     */
    @Override
    public final Clock getClock() {
        return this.clock;
    }

    @Override
    public final AnalyticsSubsystem getConfigHelper() {
        assertInitialized(this.analyticsSubsystem);
        return this.analyticsSubsystem;
    }

    @Override
    public final AppInfo getAppInfo() {
        assertComponentCreated(this.appInfo);
        return this.appInfo;
    }

    @Override
    public final NetworkUtils getNetworkUtils() {
        assertComponentCreated(this.networkUtils);
        return this.networkUtils;
    }

    @Override
    public final PreferenceStore getPreferences() {
        assertComponentCreated(this.preferences);
        return this.preferences;
    }

    @Override
    public final AppConfig getAppConfig() {
        return this.appConfig;
    }
}
