package app.measurement;

/**
 * Stand-in for the measurement library's upload scheduler (obfuscated in play-services-measurement): an
 * upload component, counted by its backend when built and when prepared.
 */
public final class UploadScheduler {
    public final BaseComponent host;
    public boolean prepared;

    public UploadScheduler(BaseComponent host) {
        this.host = host;
        host.uploadComponentCount++;
    }

    public void prepare() {
        if (prepared) throw new IllegalStateException("Can't initialize twice");
        prepared = true;
        host.uploadInitializedCount++;
    }
}
