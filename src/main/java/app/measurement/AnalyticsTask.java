/*
 * Runs one of three settings jobs chosen by an action code: code 0 resets the app's analytics
 * state, code 1 stores a minimum session duration and any other code stores a session timeout. The
 * single long argument is the value stored, and for code 0 it is the reset time. Each path works
 * on the shared ClientIdHolder, reading and writing its preferences, timers and flags. The reset
 * path also clears the local message rows and ends by queuing an EventServiceTask on the event
 * service.
 */
package app.measurement;

import android.database.sqlite.SQLiteException;

import java.util.Objects;

public final class AnalyticsTask implements Runnable {
    /**
     * Selects the branch in run(): 0 is reset, 1 is minimum session duration, and any other value
     * is session timeout.
     */
    public final int action;
    public final ClientIdHolder service;
    public final long durationMillis;

    /**
     * All three branches assign the same two fields, so the action value does not change how the
     * task is built.
     */
    public AnalyticsTask(ClientIdHolder service, long durationMillis, int action) {
        this.action = action;
        if (action != 1) {
            if (action != 2) {
                this.service = service;
                this.durationMillis = durationMillis;
                return;
            }
            this.service = service;
            this.durationMillis = durationMillis;
            return;
        }
        this.service = service;
        this.durationMillis = durationMillis;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                {
                    ClientIdHolder service = this.service;
                    long resetTimeMillis = this.durationMillis;
                    // The reset must run on the worker thread after the holder is initialized, and
                    // these checks come before any state is touched.
                    service.checkOnWorkerThread();
                    service.checkInitialized();
                    service.getLogger().info.log("Resetting analytics data (FE)");
                    EngagementTracker tracker = service.getEngagementTracker();
                    // Cancelling both timers and zeroing the session start means no engagement
                    // from before the reset is carried over.
                    tracker.engagementTimer.cancel();
                    tracker.idleTimer.cancel();
                    tracker.sessionStartMs = 0L;
                    AppConfig config = service.getConfig();
                    AppMetadata appMetadata = service.getAppMetadata();
                    appMetadata.checkInitialized();
                    String appId = appMetadata.appId;
                    Objects.requireNonNull(config);
                    // The reset time is stored only when the reset feature is on for this app id;
                    // otherwise the stored value is left as it was.
                    if (config.isFeatureEnabled(appId, FeatureFlags.RESET_ANALYTICS)) {
                        service.getPreferences().resetTime.set(resetTimeMillis);
                    }
                    boolean enabled = service.manager.isMeasurementEnabled();
                    // Deferred collection mirrors the enabled state only when the config has no
                    // collection override; with an override the preference is left alone.
                    if (!service.getConfig().hasCollectionOverride()) {
                        service.getPreferences().setDeferredCollection(!enabled);
                    }
                    EventService eventService = service.getEventService();
                    eventService.checkOnWorkerThread();
                    eventService.checkInitialized();
                    // Metadata is captured before the local rows are deleted and is passed to the
                    // queued task afterwards.
                    AppMetadataParcel appMetadataParcel = eventService.getMetadata(false);
                    ClientSettings localStore = eventService.getLocalStore();
                    localStore.checkOnWorkerThread();
                    try {
                        // A delete with a null where clause removes every row of the table and
                        // returns the count; a database error is logged and the reset carries on.
                        int delete = localStore.getDatabase().delete("messages", null, null) + 0;
                        if (delete > 0) {
                            localStore.getLogger().verbose.logValue("Reset local analytics data. records", delete);
                        }
                    } catch (SQLiteException e) {
                        localStore.getLogger().error.logValue("Error resetting local analytics data. error", e);
                    }
                    eventService.submitTask(new EventServiceTask(eventService, appMetadataParcel, 0));
                    // This is set last, after the task is queued, from the enabled value that was
                    // read before the deletes.
                    service.collectionDisabled = !enabled;
                    return;
                }
            case 1:
                this.service.getPreferences().minimumSessionDuration.set(this.durationMillis);
                this.service.getLogger().info.logValue("Minimum session duration set", Long.valueOf(this.durationMillis));
                return;
            default:
                this.service.getPreferences().sessionTimeout.set(this.durationMillis);
                this.service.getLogger().info.logValue("Session timeout duration set", Long.valueOf(this.durationMillis));
                return;
        }
    }
}
