/*
 * Packages one deferred unit of work as a Runnable whose three Object fields take different roles
 * per task, and run() casts them back according to type. The branches complete a
 * TaskCompletionSource from a bundle request, hand two intents to an IntentHandler, or finish a
 * job after a log line. Others fetch an app instance id into a shared AtomicReference, log a
 * measurement event with or without an app-data lookup, or catch up a late-added LifecycleCallback
 * on CallbackHostFragment or LifecycleFragment.
 */
package app.lifecycle;

import android.app.job.JobParameters;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.google.android.gms.common.api.internal.LifecycleCallback;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import app.measurement.AppData;
import app.measurement.AppMetadataParcel;
import app.measurement.BaseComponent;
import app.measurement.EventParcel;
import app.measurement.EventService;
import app.measurement.Logger;
import app.measurement.IMeasurementService;
import app.measurement.MeasurementServiceImpl;
import app.measurement.ServiceHandler;
import app.measurement.ServiceRegistrationChecker;
import u2.BundleProcessor;
import u2.IntentHandler;

// One runnable for several deferred tasks; the type set by the constructor selects which one runs.
public final class TaskRunnable implements Runnable {
    /**
     * Values 1 through 6 have their own branches. Value 0 falls out of the switch to the code
     * after it, while 7 and any unlisted value take the default branch.
     */
    public final int type;
    /**
     * For type 7 owner is the TaskCompletionSource, for type 5 it is the JobParameters, and for
     * types 2 and 3 it is the service whose host logs the event.
     */
    public final Object owner;
    public final Object target;
    public final Object argument;

    /**
     * Type 7: the bundle returned by the processor's client becomes the listener's result.
     */
    public TaskRunnable(BundleProcessor processor, Bundle args, TaskCompletionSource listener) {
        super();
        this.type = 7;
        this.target = processor;
        this.argument = args;
        this.owner = listener;
    }

    /**
     * Type 4: the AtomicReference is both the monitor that waiters block on and the slot that
     * receives the app instance id.
     */
    public TaskRunnable(EventService service, AtomicReference atomicReference, AppMetadataParcel appMetadataParcel) {
        super();
        this.type = 4;
        this.owner = service;
        this.target = atomicReference;
        this.argument = appMetadataParcel;
    }

    /**
     * Type 5: logs, then finishes the given job through the checker's service handler.
     */
    public TaskRunnable(ServiceRegistrationChecker checker, Logger logger, JobParameters jobParameters) {
        super();
        this.type = 5;
        this.target = checker;
        this.argument = logger;
        this.owner = jobParameters;
    }

    /**
     * Type 6: intent goes to handleIntent before intent2 goes to dispatchIntent.
     */
    public TaskRunnable(IntentHandler handler, Intent intent, Intent intent2) {
        super();
        this.type = 6;
        this.owner = handler;
        this.target = intent;
        this.argument = intent2;
    }

    /**
     * Type 2: logs the event with the metadata the caller supplied.
     */
    public TaskRunnable(MeasurementServiceImpl session, EventParcel eventParcel, AppMetadataParcel appMetadataParcel) {
        super();
        this.type = 2;
        this.owner = session;
        this.target = eventParcel;
        this.argument = appMetadataParcel;
    }

    /**
     * Type 3: builds metadata from the stored app data found for appId before logging.
     */
    public TaskRunnable(MeasurementServiceImpl session, EventParcel eventParcel, String appId) {
        super();
        this.type = 3;
        this.owner = session;
        this.target = eventParcel;
        this.argument = appId;
    }

    @Override
    public final void run() {
        switch (this.type) {
            default: {
                BundleProcessor processor = (BundleProcessor)this.target;
                Bundle args = (Bundle)this.argument;
                TaskCompletionSource listener = (TaskCompletionSource)this.owner;
                Objects.requireNonNull(processor);
                try {
                    // Only IOException turns into a failed task; any other exception escapes run
                    // and leaves the listener uncompleted by this runnable.
                    Bundle result = processor.client.request(args);
                    listener.setResult(result);
                } catch (IOException e) {
                    listener.setException(e);
                }
                return;
            }
            case 6: {
                ((IntentHandler)this.owner).handleIntent((Intent)this.target);
                ((IntentHandler)this.owner).dispatchIntent((Intent)this.argument);
                return;
            }
            case 5: {
                ServiceRegistrationChecker checker = (ServiceRegistrationChecker)this.target;
                JobParameters jobParameters = (JobParameters)this.owner;
                Logger logger = (Logger)this.argument;
                Objects.requireNonNull(checker);
                logger.info.log("AppMeasurementJobService processed last upload request.");
                ((ServiceHandler)checker.serviceHandler).jobFinished(jobParameters, false);
                return;
            }
            case 4: {
                AtomicReference reference = (AtomicReference)this.target;
                // The monitor is held so that notify in the finally block is legal. Finally runs
                // on every exit, so a waiting thread wakes even when the service is missing or the
                // call throws, and then finds the reference unchanged.
                synchronized (reference) {
                    try {
                        IMeasurementService measurementService = ((EventService)this.owner).service;
                        if (measurementService == null) {
                            ((EventService)this.owner).getLogger().warning.log("Failed to get app instance id");
                            return;
                        }
                        ((AtomicReference)this.target).set(measurementService.getAppInstanceId((AppMetadataParcel)this.argument));
                        String appInstanceId = (String)((AtomicReference)this.target).get();
                        // Preference and stored id are only overwritten with a non-null id, yet
                        // flushAndWait still runs when the id is null.
                        if (appInstanceId != null) {
                            ((EventService)this.owner).getPreferences().instanceIdPreference.setValue(appInstanceId);
                            ((EventService)this.owner).getClientIdHolder().storedId.set(appInstanceId);
                        }
                        ((EventService)this.owner).flushAndWait();
                        return;
                    }
                    catch (RemoteException remoteException) {
                        ((EventService)this.owner).getLogger().warning.log("Failed to get app instance id", remoteException);
                        return;
                    }
                    finally {
                        ((AtomicReference)this.target).notify();
                    }
                }
            }
            case 3: {
                ((MeasurementServiceImpl)this.owner).host.ensureInitialized();
                // The host is initialized before its database is used.
                BaseComponent component = ((MeasurementServiceImpl)this.owner).host;
                EventParcel eventParcel = (EventParcel)this.target;
                String appId = (String)this.argument;
                AppData appData = component.getDatabase().findAppByPackage(appId);
                // Missing app data or an empty app id drops the event with the noAppData log
                // below.
                if (appData != null && !TextUtils.isEmpty(appData.getAppId())) {
                    // A null result logs a could-not-find-package warning (skipped for the "_ui"
                    // event) but still logs the event; false drops it and true proceeds. For
                    // example, a "_ui" event with a null check logs no warning and is still
                    // recorded.
                    Object value = component.checkVersion(appData);
                    if (value == null) {
                        if (!"_ui".equals(eventParcel.name)) {
                            component.getLogger().couldNotFindPackage.log("Could not find package. appId", Logger.sanitize(appId));
                        }
                    } else if (!((Boolean)value).booleanValue()) {
                        component.getLogger().warning.log("App version does not match; dropping event. appId", Logger.sanitize(appId));
                        return;
                    }
                    // The metadata is rebuilt from the stored record, reusing the value variable;
                    // the remaining arguments are fixed constants.
                    value = new AppMetadataParcel(appId, appData.getPackageName(), appData.getAppId(), appData.getAppInstanceId(), appData.getFirstOpenTime(), appData.getLastOpenTime(), appData.getAppVersionCode(), null, appData.getAppStoreOrigin(), false, appData.getAdsEnabled(), appData.getTimeZone(), 0L, 0, appData.getSessionId(), appData.getGmpIdentifier(), false);
                    component.logEvent(eventParcel, (AppMetadataParcel)value);
                    return;
                }
                component.getLogger().noAppData.log("No app data available; dropping event", appId);
                return;
            }
            // No lookup or version check here; the caller's metadata is used as is.
            case 2: {
                ((MeasurementServiceImpl)this.owner).host.ensureInitialized();
                ((MeasurementServiceImpl)this.owner).host.logEvent((EventParcel)this.target, (AppMetadataParcel)this.argument);
                return;
            }
            case 1: {
                // A callback added after the host passed some stages replays each reached stage in
                // order. For example, at stage 4 (stopped) it gets onCreate, onStart, onResume
                // and onStop, but not onDestroy. Saved state is read only once the host is
                // created.
                Bundle bundle = ((CallbackHostFragment)this.owner).lifecycleState > 0 ? ((CallbackHostFragment)this.owner).savedBundle : null;
                // The callback receives the sub-bundle stored under argument, its key; this is
                // null when nothing was saved there.
                bundle = (bundle = bundle != null ? bundle.getBundle((String)this.argument) : null);
                if (((CallbackHostFragment)this.owner).lifecycleState >= 1) {
                    ((LifecycleCallback)this.target).onCreate(bundle);
                }
                if (((CallbackHostFragment)this.owner).lifecycleState >= 2) {
                    ((LifecycleCallback)this.target).onStart();
                }
                if (((CallbackHostFragment)this.owner).lifecycleState >= 3) {
                    ((LifecycleCallback)this.target).onResume();
                }
                if (((CallbackHostFragment)this.owner).lifecycleState >= 4) {
                    ((LifecycleCallback)this.target).onStop();
                }
                if (((CallbackHostFragment)this.owner).lifecycleState < 5) return;
                ((LifecycleCallback)this.target).onDestroy();
                return;
            }
            case 0: 
        }
        // Type 0 replays the same stages against LifecycleFragment.state. At state 3 the callback
        // gets onCreate with its saved sub-bundle, then onStart and onResume. At state 0 it gets
        // no calls, and the saved bundle is not read.
        Bundle bundle = ((LifecycleFragment)this.owner).state > 0 ? ((LifecycleFragment)this.owner).savedBundle : null;
        bundle = (bundle = bundle != null ? bundle.getBundle((String)this.argument) : null);
        if (((LifecycleFragment)this.owner).state >= 1) {
            ((LifecycleCallback)this.target).onCreate(bundle);
        }
        if (((LifecycleFragment)this.owner).state >= 2) {
            ((LifecycleCallback)this.target).onStart();
        }
        if (((LifecycleFragment)this.owner).state >= 3) {
            ((LifecycleCallback)this.target).onResume();
        }
        if (((LifecycleFragment)this.owner).state >= 4) {
            ((LifecycleCallback)this.target).onStop();
        }
        if (((LifecycleFragment)this.owner).state < 5) return;
        ((LifecycleCallback)this.target).onDestroy();
    }
}
