/*
 * Delayed task that, on execute, ensures the EventUploader is initialized, logs a debug line and
 * starts an upload on the given component.
 */
package app.measurement;

public final class DelayedUploadTask extends DelayedTask {
    public final EventUploader service;
    public final BaseComponent uploader;

    @Override
    public final void execute() {
        this.service.ensureInitialized();
        this.service.getLogger().debugLog.log("Starting upload from DelayedRunnable");
        this.uploader.startUpload();
    }

    public DelayedUploadTask(EventUploader component, MeasurementHost clock, BaseComponent resources) {
        // The MeasurementHost goes to the DelayedTask base.
        super(clock);
        this.service = component;
        this.uploader = resources;
    }
}
