package app.measurement;

/**
 * Stand-in for the measurement library's service client (obfuscated in
 * play-services-measurement): it binds IMeasurementService and runs tasks against it on the
 * worker thread; the binding engine implements the abstract members.
 */
public abstract class EventService {
    /** The bound remote service, or null while not connected. */
    public MeasurementService2 service;

    public abstract Logger getLogger();

    public abstract PreferenceStore getPreferences();

    public abstract ClientIdHolder getClientIdHolder();

    public abstract void checkThread();

    public abstract void ensureInitialized();

    public abstract AppMetadata2 getMetadata(boolean forceRefresh);

    public abstract void submitTask(Runnable task);

    /** Called after a task used the service, so the idle disconnect is rescheduled. */
    public abstract void flushAndWait();
}
