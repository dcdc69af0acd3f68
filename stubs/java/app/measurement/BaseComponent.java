package app.measurement;

/**
 * Stand-in for the measurement library's backend base (obfuscated in play-services-measurement):
 * the part that stores events in the local database and uploads them; the engine implements it.
 */
public abstract class BaseComponent {
    public abstract void ensureInitialized();

    public abstract AppDataStore getDatabase();

    /** TRUE when the stored app version matches, FALSE when not, null when it is unknown. */
    public abstract Boolean checkVersion(AppData appData);

    public abstract Logger getLogger();

    public abstract void logEvent(EventParcel event, AppMetadata2 metadata);

    public abstract void startUpload();
}
