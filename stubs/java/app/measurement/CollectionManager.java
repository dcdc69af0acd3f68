package app.measurement;

/**
 * Stand-in for the measurement library's collection component of the upload backend (obfuscated
 * in play-services-measurement); the backend only builds it.
 */
public final class CollectionManager {
    public final BaseComponent host;

    public CollectionManager(BaseComponent host) {
        this.host = host;
    }
}
