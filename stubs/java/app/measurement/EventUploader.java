package app.measurement;

/**
 * Stand-in for the measurement library's upload component (obfuscated in
 * play-services-measurement): usable once its host marked it initialized.
 */
public class EventUploader {
    public final Logger logger;
    public boolean initialized;

    public EventUploader(Logger logger) {
        this.logger = logger;
    }

    public void ensureInitialized() {
        if (!initialized) throw new IllegalStateException("Not initialized");
    }

    public Logger getLogger() {
        return logger;
    }
}
