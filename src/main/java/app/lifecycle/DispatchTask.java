/*
 * Packs many unrelated jobs into one Runnable so any of them can be posted to an executor or
 * handler. Each constructor fixes taskCode and stores its two arguments in primary and secondary,
 * and run() switches on the code and casts the slots back. The jobs include timing out an IPC
 * request, handling an intent, task-completion plumbing, the measurement startup sequence, screen
 * reporting, binding to the install referrer service, running a deferred scheduled task, and
 * handling a sign-in reply. Which argument lands in which slot differs between constructors, and
 * run() relies on that exact pairing.
 */
package app.lifecycle;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.internal.zach;
import com.google.android.gms.common.internal.IAccountAccessor;
import com.google.android.gms.common.internal.ResolveAccountResponse;
import com.google.android.gms.common.stats.ConnectionTracker;
import com.google.android.gms.common.util.DefaultClock;
import com.google.android.gms.common.wrappers.Wrappers;
import com.google.android.gms.signin.internal.zaj;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.RuntimeExecutionException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import app.ipc.IpcMessage;
import app.ipc.IpcMessenger;
import app.ipc.PendingRequest;
import app.ipc.RequestError;
import app.measurement.AppInfo;
import app.measurement.AppMetadata;
import app.measurement.AppMetadataParcel;
import app.measurement.BaseComponent;
import app.measurement.BuildFlags;
import app.measurement.ClientIdHolder;
import app.measurement.ClientSettings;
import app.measurement.CollectionManager;
import app.measurement.DeviceInfo;
import app.measurement.EnvironmentInfo;
import app.measurement.EventService;
import app.measurement.EventUploader;
import app.measurement.InitConfig;
import app.measurement.InstallReferrerConnection;
import app.measurement.InstallReferrerReporter;
import app.measurement.LogChannel;
import app.measurement.Logger;
import app.measurement.LongPreference;
import app.measurement.MeasurementManager;
import app.measurement.MeasurementService;
import app.measurement.PreferenceStore;
import app.measurement.IMeasurementService;
import app.measurement.DelayedTask;
import app.measurement.ScreenEventData;
import app.measurement.ScreenTracker;
import app.measurement.ServiceConnectionHolder;
import app.measurement.ServiceRegistrationChecker;
import app.measurement.StringPreference;
import app.measurement.UploadScheduler;
import app.measurement.UploadStore;
import app.tasks.CompletableTask;
import app.tasks.CompletionDispatcher;
import app.tasks.ContinuationDispatcher;
import app.tasks.FailureDispatcher;
import app.tasks.SuccessDispatcher;
import app.tasks.TaskAwaiter;
import app.tasks.TaskCallable;

public final class DispatchTask implements Runnable {
    // Selects which of the bundled tasks run() performs.
    public final int taskCode;
    /**
     * The type held here depends on taskCode; a slot holding a type other than the one its case
     * casts to throws ClassCastException in run().
     */
    public final Object primary;
    public final Object secondary;

    /**
     * Code 15 has no case label, so it reaches the default branch and runs timeoutRequest.
     */
    public DispatchTask(com.google.firebase.iid.MessengerIpcConnection client, PendingRequest request) {
        this.taskCode = 15;
        this.primary = client;
        this.secondary = request;
    }

    /**
     * Fails a request that is still waiting: it is removed from the client's pending map, failed
     * with RequestError code 3, and then updateIdle runs. If the id is no longer in the map,
     * nothing happens.
     */
    private final void timeoutRequest() {
        com.google.firebase.iid.MessengerIpcConnection client = (com.google.firebase.iid.MessengerIpcConnection) this.primary;
        int n = ((PendingRequest) this.secondary).requestId;
        // The lookup and removal run under the client's monitor, so no other code synchronized on
        // the same client can interleave between them.
        synchronized (client) {
            PendingRequest pendingRequest = client.pendingRequests.get(n);
            if (pendingRequest != null) {
                // Capacity 31 is the 20-character prefix plus at most 11 characters for an int,
                // the length of -2147483648.
                Log.w("MessengerIpcClient", new StringBuilder(31).append("Timing out request: ").append(n).toString());
                client.pendingRequests.remove(n);
                pendingRequest.fail(new RequestError(3, "Timed out waiting for response"));
                client.updateIdle();
            }
        }
    }

    @Override
    public final void run() {
        switch (this.taskCode) {
            // Also catches any code without its own case, not only 15.
            default:
                this.timeoutRequest();
                return;
            case 14:
                // Code 14: finish() on the message runs only if handleIntent returns normally; an
                // exception from the handler skips it.
                if (Log.isLoggable("EnhancedIntentService", Log.DEBUG)) {
                    Log.d("EnhancedIntentService", "bg processing of the intent starting now");
                }
                ((IpcMessenger) this.secondary).service.handleIntent(((IpcMessage) this.primary).intent);
                ((IpcMessage) this.primary).finish();
                return;
            case 13: {
                // Code 13: the callable's return value becomes the task result. Any Exception
                // becomes the task's failure; Errors are not caught.
                try {
                    ((CompletableTask) this.primary).setResult(((Callable) this.secondary).call());
                }
                catch (Exception exception) {
                    ((CompletableTask) this.primary).setException(exception);
                }
                return;
            }
            case 12: {
                // Code 12: while holding the dispatcher's lock, the task's exception is read and
                // the value discarded, then the listener's latch is released. The listener must be
                // a TaskAwaiter.LatchListener, or the cast fails.
                synchronized (((FailureDispatcher) this.secondary).lock) {
                    // A null listener means none is attached, and nothing is signalled.
                    if (((FailureDispatcher) this.secondary).listener != null) {
                        OnFailureListener listener = ((FailureDispatcher) this.secondary).listener;
                        ((TaskCallable) this.primary).getException();
                        ((TaskAwaiter.LatchListener) listener).latch.countDown();
                    }
                    return;
                }
            }
            case 11: {
                // Code 11 mirrors code 12 for success: the result is read and discarded, then the
                // latch is released.
                synchronized (((SuccessDispatcher) this.secondary).lock) {
                    if (((SuccessDispatcher) this.secondary).listener != null) {
                        OnSuccessListener listener = ((SuccessDispatcher) this.secondary).listener;
                        ((TaskCallable) this.primary).getResult();
                        ((TaskAwaiter.LatchListener) listener).latch.countDown();
                    }
                    return;
                }
            }
            case 10: {
                // Code 10: the listener is called under the dispatcher's lock with the finished
                // task.
                synchronized (((CompletionDispatcher) this.secondary).lock) {
                    if (((CompletionDispatcher) this.secondary).listener != null) {
                        ((CompletionDispatcher) this.secondary).listener.onComplete((TaskCallable) this.primary);
                    }
                    return;
                }
            }
            case 9: {
                // Code 9: a canceled source task cancels the dependent result instead of running
                // the continuation.
                if (((CompletableTask) (TaskCallable) this.primary).canceled) {
                    CompletableTask taskCompletionSource = ((ContinuationDispatcher) this.secondary).result;
                    synchronized (taskCompletionSource.lock) {
                        // A result that is already complete keeps its outcome; returning here also
                        // prevents its listeners from being flushed twice.
                        if (taskCompletionSource.complete) {
                            return;
                        }
                        taskCompletionSource.complete = true;
                        taskCompletionSource.canceled = true;
                    }
                    // Listeners are flushed after the lock is released, so they never run while it
                    // is held.
                    taskCompletionSource.listenerQueue.flush(taskCompletionSource);
                } else {
                    Object value;
                    try {
                        // The continuation receives the source task; whatever it returns becomes
                        // the dependent result.
                        value = ((ContinuationDispatcher) this.secondary).continuation.then((TaskCallable) this.primary);
                    }
                    catch (RuntimeExecutionException executionException) {
                        // A RuntimeExecutionException is unwrapped so the result fails with the
                        // underlying exception. The wrapper itself is used only when its cause is
                        // not an Exception.
                        if (executionException.getCause() instanceof Exception) {
                            ((ContinuationDispatcher) this.secondary).result.setException((Exception) executionException.getCause());
                            return;
                        }
                        ((ContinuationDispatcher) this.secondary).result.setException(executionException);
                        return;
                    }
                    catch (Exception exception) {
                        ((ContinuationDispatcher) this.secondary).result.setException(exception);
                        return;
                    }
                    ((ContinuationDispatcher) this.secondary).result.setResult(value);
                }
                return;
            }
            case 8: {
                ((BaseComponent) this.primary).verifyStarted();
                BaseComponent object = (BaseComponent) this.primary;
                Runnable runnable = (Runnable) this.secondary;
                object.verifyWorkerThread();
                if (object.pendingTasks == null) {
                    object.pendingTasks = new ArrayList<Runnable>();
                }
                object.pendingTasks.add(runnable);
                ((BaseComponent) this.primary).drainPendingTasks();
                return;
            }
            case 7: {
                // Code 7 forwards the disconnect of the named component to the service held by the
                // connection holder.
                EventService.handleServiceDisconnected(((ServiceConnectionHolder) this.secondary).service, (ComponentName) this.primary);
                return;
            }
            case 6: {
                // Code 6: with no bound service, the screen is dropped and an error is logged.
                EventService eventService = (EventService) this.secondary;
                IMeasurementService object = eventService.service;
                if (object == null) {
                    eventService.getLogger().errorLog.write("Failed to send current screen to service");
                    return;
                }
                try {
                    // A null screen is sent as id 0 with a null name and class, along with the
                    // package name.
                    if ((ScreenEventData) this.primary == null) {
                        object.setCurrentScreen(0L, null, null, ((EventService) this.secondary).getContext().getPackageName());
                    } else {
                        long l = ((ScreenEventData) this.primary).id;
                        String string2 = ((ScreenEventData) this.primary).name;
                        object.setCurrentScreen(l, string2, ((ScreenEventData) this.primary).className, ((EventService) this.secondary).getContext().getPackageName());
                    }
                    ((EventService) this.secondary).flushAndWait();
                    return;
                }
                catch (RemoteException remoteException) {
                    ((EventService) this.secondary).getLogger().errorLog.writeValue("Failed to send current screen to the service", remoteException);
                    return;
                }
            }
            case 5: {
                // Code 5: after the timestamp update, the pending screen is cleared. A new task is
                // then queued through the EventService constructor, so it runs as code 6 with a
                // null screen.
                ScreenTracker.updateScreenTimestamp((ScreenTracker) this.secondary, (ScreenEventData) this.primary);
                ((ScreenTracker) this.secondary).pendingScreen = null;
                EventService eventService = ((ScreenTracker) this.secondary).getEventService();
                eventService.ensureWorkerThread();
                eventService.ensureInitialized();
                eventService.submitTask(new DispatchTask(eventService, null));
                return;
            }
            case 4: {
                // Code 4 performs measurement startup on the worker thread. Core components are
                // built first, then upload components, then persisted state is checked.
                MeasurementManager manager = (MeasurementManager) this.secondary;
                InitConfig initConfig = (InitConfig) this.primary;
                manager.assertWorkerThread();
                // Each component is constructed, set up, and only then assigned to the manager, in
                // the order environment, metadata, client settings, event service.
                EnvironmentInfo environmentInfo = new EnvironmentInfo(manager);
                environmentInfo.setUp();
                manager.environmentInfo = environmentInfo;
                AppMetadata appMetadata = new AppMetadata(manager);
                appMetadata.setUp();
                manager.settings = appMetadata;
                ClientSettings eventStore = new ClientSettings(manager);
                eventStore.setUp();
                manager.clientSettings = eventStore;
                EventService eventService = new EventService(manager);
                eventService.setUp();
                manager.eventService = eventService;
                manager.networkUtils.start();
                manager.preferences.start();
                manager.installReferrerReporter = new InstallReferrerReporter(manager);
                manager.settings.start();
                manager.getLogger().infoLog.writeValue("App measurement is starting up, version", 12451L);
                manager.getLogger().infoLog.write("To enable debug logging run: adb shell setprop log.tag.FA VERBOSE");
                appMetadata.ensureInitialized();
                String appId = appMetadata.appId;
                if (manager.getUtils().isFastDebugApp(appId)) {
                    manager.getLogger().infoLog.write("Faster debug mode event logging enabled. To disable, run:\n  adb shell setprop debug.firebase.analytics.app .none.");
                } else {
                    LogChannel channel = manager.getLogger().infoLog;
                    // String.valueOf turns a null appId into "null". For appId "com.example" the
                    // command ends in "debug.firebase.analytics.app com.example", and an empty
                    // appId leaves the bare command.
                    String object = String.valueOf(appId);
                    object = object.length() != 0 ? "To enable faster debug mode event logging run:\n  adb shell setprop debug.firebase.analytics.app ".concat(object) : new String("To enable faster debug mode event logging run:\n  adb shell setprop debug.firebase.analytics.app ");
                    channel.write(object);
                }
                manager.getLogger().debugLog.write("Debug-level message logging enabled");
                // A count mismatch is only logged; startup continues regardless.
                if (manager.initializedCount != manager.componentCount) {
                    manager.getLogger().errorLog.writeValues("Not all components initialized", manager.initializedCount, manager.componentCount);
                }
                manager.assertWorkerThread();
                // The second phase builds the upload components from manager.host and checks their
                // own counters in the same way.
                UploadStore uploadStore = new UploadStore(manager.host);
                uploadStore.prepare();
                manager.uploadStore = uploadStore;
                manager.settings.settingsProvider = manager.defaultSettingsProvider;
                UploadScheduler uploadScheduler = new UploadScheduler(manager.host);
                uploadScheduler.prepare();
                manager.uploadScheduler = uploadScheduler;
                EventUploader eventUploader = new EventUploader(manager.host);
                eventUploader.prepare();
                manager.eventUploader = eventUploader;
                manager.collectionManager = new CollectionManager(manager.host);
                if (manager.uploadInitializedCount != manager.uploadComponentCount) {
                    manager.getLogger().errorLog.writeValues("Not all upload components initialized", manager.uploadInitializedCount, manager.uploadComponentCount);
                }
                // Both flags are set before persisted state is examined below.
                manager.uploadReady = true;
                manager.initialized = true;
                // Same object as manager above, re-read from the slot.
                MeasurementManager obj = (MeasurementManager) this.secondary;
                obj.assertWorkerThread();
                // Zero means no start time was ever stored, so the wall-clock time is stored once
                // and later runs keep it. The clock is only checked for null; the time comes from
                // System.currentTimeMillis.
                if (obj.getPreferences().initialStartTime.get() == 0L) {
                    LongPreference startTime = obj.getPreferences().initialStartTime;
                    Objects.requireNonNull((DefaultClock) obj.clock);
                    startTime.set(System.currentTimeMillis());
                }
                // First-open time is persisted only when the stored value is still 0.
                if (Long.valueOf(obj.getPreferences().firstOpenPreference.get()).longValue() == 0L) {
                    obj.getLogger().verboseLog.writeValue("Persisting first open", obj.firstOpenTime);
                    obj.getPreferences().firstOpenPreference.set(obj.firstOpenTime);
                }
                // When uploading is possible, the stored GMP app id is reconciled and collection
                // is started; otherwise only diagnostics are logged.
                if (obj.canUpload()) {
                    AppMetadata object5 = obj.getAppMetadata();
                    object5.ensureInitialized();
                    // An empty gmpAppId skips the stored-id comparison entirely.
                    if (!TextUtils.isEmpty(object5.gmpAppId)) {
                        PreferenceStore store = obj.getPreferences();
                        store.ensureWorkerThread();
                        String storedAppId = store.getSharedPreferences().getString("gmp_app_id", null);
                        // No id stored yet: the current one is recorded and nothing is reset.
                        if (storedAppId == null) {
                            PreferenceStore object = obj.getPreferences();
                            object5 = obj.getAppMetadata();
                            object5.ensureInitialized();
                            String object2 = object5.gmpAppId;
                            object.ensureWorkerThread();
                            SharedPreferences.Editor editor = object.getSharedPreferences().edit();
                            editor.putString("gmp_app_id", object2);
                            editor.apply();
                        } else {
                            object5 = obj.getAppMetadata();
                            object5.ensureInitialized();
                            // On an id change, the preferences are wiped except
                            // measurement_enabled, the service connection is restarted, the new id
                            // is stored, first-open is reset to this run's time, and the instance
                            // id is cleared.
                            if (!storedAppId.equals(object5.gmpAppId)) {
                                obj.getLogger().infoLog.write("Rechecking which service to use due to a GMP App Id change");
                                PreferenceStore object3 = obj.getPreferences();
                                object3.ensureWorkerThread();
                                object3.getLogger().verboseLog.write("Clearing collection preferences.");
                                // Example: a stored measurement_enabled=false gives bl=true and
                                // bl2=false, so false is written back after the clear. If the key
                                // was absent, nothing is rewritten.
                                boolean bl = object3.getSharedPreferences().contains("measurement_enabled");
                                boolean bl2;
                                if (bl) {
                                    object3.ensureWorkerThread();
                                    bl2 = object3.getSharedPreferences().getBoolean("measurement_enabled", true);
                                } else {
                                    bl2 = true;
                                }
                                // clear() also removes gmp_app_id, which is why the new id is
                                // written again below.
                                SharedPreferences.Editor clearEditor = object3.getSharedPreferences().edit();
                                clearEditor.clear();
                                clearEditor.apply();
                                if (bl) {
                                    object3.setMeasurementEnabled(bl2);
                                }
                                obj.eventService.disconnectService();
                                obj.eventService.reconnectService();
                                PreferenceStore object = obj.getPreferences();
                                AppMetadata metadata = obj.getAppMetadata();
                                metadata.ensureInitialized();
                                String object2 = metadata.gmpAppId;
                                object.ensureWorkerThread();
                                SharedPreferences.Editor editor = object.getSharedPreferences().edit();
                                editor.putString("gmp_app_id", object2);
                                editor.apply();
                                obj.getPreferences().firstOpenPreference.set(obj.firstOpenTime);
                                obj.getPreferences().instanceIdPreference.setValue(null);
                            }
                        }
                    }
                    ClientIdHolder clientIdHolder = obj.getClientIdHolder();
                    StringPreference idPreference = obj.getPreferences().instanceIdPreference;
                    // Lazy load: the first access reads the key from shared preferences and caches
                    // it; later accesses use the cached value, including a cached null.
                    if (!idPreference.loaded) {
                        idPreference.loaded = true;
                        idPreference.cachedValue = idPreference.storage.getSharedPreferences().getString(idPreference.key, null);
                    }
                    String storedId = idPreference.cachedValue;
                    clientIdHolder.storedId.set(storedId);
                    object5 = obj.getAppMetadata();
                    object5.ensureInitialized();
                    if (!TextUtils.isEmpty(object5.gmpAppId)) {
                        boolean bl2 = obj.isMeasurementEnabled();
                        // Deferred collection is stored as the inverse of measurement-enabled, but
                        // only if neither the preference key nor a collection setting exists yet.
                        if (!obj.getPreferences().rawPreferences.contains("deferred_analytics_collection") && !obj.settings.hasCollectionSetting()) {
                            obj.getPreferences().setDeferredCollection(!bl2);
                        }
                        AppMetadata settings = obj.settings;
                        AppMetadata metadata = obj.getAppMetadata();
                        metadata.ensureInitialized();
                        // Collection starts when the setting is not enabled for this appId or when
                        // measurement is enabled.
                        if (!settings.isEnabledFor(metadata.appId) || bl2) {
                            obj.getClientIdHolder().startCollection();
                        }
                        EventService service = obj.getEventService();
                        AtomicReference reference = new AtomicReference<>();
                        service.ensureWorkerThread();
                        service.ensureInitialized();
                        AppMetadataParcel appInfo = service.getMetadata(false);
                        // The empty AtomicReference and the metadata parcel are handed to the
                        // queued TaskRunnable; nothing here reads the reference afterwards.
                        service.submitTask(new TaskRunnable(service, reference, appInfo));
                    }
                } else if (obj.isMeasurementEnabled()) {
                    if (!obj.getUtils().hasPermission("android.permission.INTERNET")) {
                        obj.getLogger().errorLog.write("App is missing INTERNET permission");
                    }
                    if (!obj.getUtils().hasPermission("android.permission.ACCESS_NETWORK_STATE")) {
                        obj.getLogger().errorLog.write("App is missing ACCESS_NETWORK_STATE permission");
                    }
                    // Receiver and service registration checks are skipped for instant apps.
                    if (!Wrappers.packageManager(obj.context).isCallerInstantApp()) {
                        if (!DeviceInfo.isReceiverRegistered(obj.context)) {
                            obj.getLogger().errorLog.write("AppMeasurementReceiver not registered/enabled");
                        }
                        if (!ServiceRegistrationChecker.isServiceRegistered(obj.context)) {
                            obj.getLogger().errorLog.write("AppMeasurementService not registered/enabled");
                        }
                    }
                    // Logged whenever this branch runs, even if every check above passed.
                    obj.getLogger().errorLog.write("Uploading is not possible. App measurement disabled");
                }
                obj.assertWorkerThread();
                obj.getDataStore().runMaintenance();
                // After the earlier stamp, this writes only if the stored start time is still 0.
                if (obj.getPreferences().initialStartTime.get() == 0L) {
                    LongPreference startTime = obj.getPreferences().initialStartTime;
                    Objects.requireNonNull((DefaultClock) obj.clock);
                    startTime.set(System.currentTimeMillis());
                }
                // Runs last, after every step of startup above.
                obj.finishStartup();
                return;
            }
            case 3: {
                // Code 3: a missing reporter is logged on the logger passed in the secondary slot.
                InstallReferrerReporter object = ((MeasurementManager) this.primary).installReferrerReporter;
                if (object == null) {
                    ((Logger) this.secondary).errorLog.write("Install Referrer Reporter is null");
                    return;
                }
                object.manager.assertWorkerThread();
                // When the reporter is unavailable, its connection is cleared and no bind is
                // attempted.
                if (!object.isAvailable()) {
                    object.manager.getLogger().infoLog.write("Install Referrer Reporter is not available");
                    object.connection = null;
                    return;
                }
                object.connection = new InstallReferrerConnection(object, null);
                object.manager.getLogger().infoLog.write("Install Referrer Reporter is initializing");
                object.manager.assertWorkerThread();
                // The intent is made explicit by naming the Play Store package and its referrer
                // service component.
                Intent intent = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE");
                intent.setComponent(new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService"));
                PackageManager packageManager = object.manager.context.getPackageManager();
                if (packageManager == null) {
                    object.manager.getLogger().warnLog.write("Failed to obtain Package Manager to verify binding conditions");
                    return;
                }
                List<ResolveInfo> services = packageManager.queryIntentServices(intent, 0);
                if (services == null || services.isEmpty()) {
                    object.manager.getLogger().infoLog.write("Play Service for fetching Install Referrer is unavailable on device");
                    return;
                }
                // Only the first matching service is checked.
                ServiceInfo serviceInfo = services.get(0).serviceInfo;
                // A null serviceInfo ends the task without logging.
                if (serviceInfo == null) return;
                String packageName = serviceInfo.packageName;
                // Any failing condition ends the task with the same incompatibility message and no
                // bind.
                if (serviceInfo.name == null || object.connection == null || !"com.android.vending".equals(packageName) || !object.isAvailable()) {
                    object.manager.getLogger().infoLog.write("Play Store missing or incompatible. Version 8.3.73 or later required");
                    return;
                }
                // Binding uses a copy of the intent rather than the one used for the query.
                Intent bindIntent = new Intent(intent);
                try {
                    // Bind exceptions are logged and never
                    // rethrown to the worker.
                    boolean bl = ConnectionTracker.getInstance().bindService(object.manager.context, bindIntent, object.connection, Context.BIND_AUTO_CREATE);
                    // The logged value reflects bindService's boolean return.
                    object.manager.getLogger().infoLog.writeValue("Install Referrer Service is", bl ? "available" : "not available");
                }
                catch (Exception exception) {
                    object.manager.getLogger().errorLog.writeValue("Exception occurred while binding to Install Referrer Service", exception.getMessage());
                }
                return;
            }
            case 2: {
                ((MeasurementService) this.primary).getWorker();
                if (BuildFlags.shouldDefer()) {
                    ((MeasurementService) this.primary).getWorker().post(this);
                    return;
                }
                // A nonzero scheduledAt means the task is still scheduled. Clearing it before
                // execute means a second run finds 0 and returns, so for example scheduledAt=1500
                // executes once and the next run does nothing.
                int n = ((DelayedTask) this.secondary).scheduledAt != 0L ? 1 : 0;
                ((DelayedTask) this.secondary).scheduledAt = 0L;
                if (n == 0) return;
                ((DelayedTask) this.secondary).execute();
                return;
            }
            case 0: {
                // Code 0 handles a sign-in reply. Outer failure reports the outer result, inner
                // failure reports the inner one, and success forwards the accessor and scopes.
                ConnectionManager coordinator = (ConnectionManager) this.secondary;
                zaj reply = (zaj) this.primary;
                Objects.requireNonNull(coordinator);
                ConnectionResult outcome = reply.getConnectionResult();
                if (outcome.isSuccess()) {
                    ResolveAccountResponse resolution = reply.zacx();
                    outcome = resolution.getConnectionResult();
                    if (outcome.isSuccess()) {
                        zach handler = coordinator.connectionHelper;
                        IAccountAccessor accessor = resolution.getAccountAccessor();
                        Set<Scope> scopes = coordinator.scopes;
                        Objects.requireNonNull(handler);
                        // The handler (GoogleApiManager's client callbacks) reports a success
                        // without an accessor or scopes as a failure with outcome code 4, and
                        // otherwise stores both and forwards them once the client is bound.
                        handler.zaa(accessor, scopes);
                    } else {
                        String s = String.valueOf(outcome);
                        // 48 is the exact length of the message prefix, so the builder never
                        // grows.
                        int capacity = s.length() + 48;
                        Log.wtf("SignInCoordinator", new StringBuilder(capacity).append("Sign-in succeeded with resolve account failure: ").append(s).toString(), new Exception());
                        coordinator.connectionHelper.zag(outcome);
                    }
                } else {
                    coordinator.connectionHelper.zag(outcome);
                }
                // Every outcome reaches this line, so the client is disconnected after success and
                // failure alike.
                coordinator.client.disconnect();
                return;
            }
        }
    }

    /**
     * Reply goes in primary and coordinator in secondary, matching the casts in case 0.
     */
    public DispatchTask(ConnectionManager coordinator, zaj reply) {
        this.taskCode = 0;
        this.secondary = coordinator;
        this.primary = reply;
    }

    /**
     * The scheduled task goes in secondary and the service in primary, as case 2 expects.
     */
    public DispatchTask(DelayedTask scheduledTask, MeasurementService service) {
        this.taskCode = 2;
        this.secondary = scheduledTask;
        this.primary = service;
    }

    public DispatchTask(MeasurementManager manager, Logger logger) {
        this.taskCode = 3;
        this.primary = manager;
        this.secondary = logger;
    }

    /**
     * The manager goes in secondary, where case 4 reads it twice.
     */
    public DispatchTask(MeasurementManager manager, InitConfig initConfig) {
        this.taskCode = 4;
        this.secondary = manager;
        this.primary = initConfig;
    }

    public DispatchTask(ScreenTracker screenTracker, ScreenEventData screen) {
        this.taskCode = 5;
        this.secondary = screenTracker;
        this.primary = screen;
    }

    public DispatchTask(EventService eventService, ScreenEventData screen) {
        this.taskCode = 6;
        this.secondary = eventService;
        this.primary = screen;
    }

    public DispatchTask(ServiceConnectionHolder holder, ComponentName name) {
        this.taskCode = 7;
        this.secondary = holder;
        this.primary = name;
    }

    public DispatchTask(BaseComponent component, Runnable runnable) {
        this.taskCode = 8;
        this.primary = component;
        this.secondary = runnable;
    }

    public DispatchTask(IpcMessenger messenger, IpcMessage message) {
        this.taskCode = 14;
        this.secondary = messenger;
        this.primary = message;
    }

    public DispatchTask(ContinuationDispatcher dispatcher, TaskCallable task) {
        this.taskCode = 9;
        this.secondary = dispatcher;
        this.primary = task;
    }

    public DispatchTask(SuccessDispatcher dispatcher, TaskCallable task) {
        this.taskCode = 11;
        this.secondary = dispatcher;
        this.primary = task;
    }

    public DispatchTask(FailureDispatcher dispatcher, TaskCallable task) {
        this.taskCode = 12;
        this.secondary = dispatcher;
        this.primary = task;
    }

    public DispatchTask(CompletableTask task, Callable callable) {
        this.taskCode = 13;
        this.primary = task;
        this.secondary = callable;
    }
}
