package app.measurement;

/**
 * Stand-in for the measurement library's upload component (obfuscated in
 * play-services-measurement): usable once its host marked it initialized.
 */
public class EventUploader {
    public final Logger logger;
    public boolean initialized;
    public BaseComponent host;

    public EventUploader(Logger logger) {
        this.logger = logger;
    }

    /** The upload backend's own uploader, counted by it when built and when prepared. */
    public EventUploader(BaseComponent host) {
        this.logger = host.getLogger();
        this.host = host;
        host.uploadComponentCount++;
    }

    public void prepare() {
        if (initialized) throw new IllegalStateException("Can't initialize twice");
        initialized = true;
        host.uploadInitializedCount++;
    }

    public void ensureInitialized() {
        if (!initialized) throw new IllegalStateException("Not initialized");
    }

    public Logger getLogger() {
        return logger;
    }
}
