/*
 * Reads one typed configuration flag for the current app package, or starts an event-service task,
 * and hands the value back through a shared AtomicReference. The mode given at construction picks
 * the path in run(): 0 reads a long, 2 a string, 3 a boolean and 4 an int. Mode 1 submits a
 * TaskRunnable to the EventService, and any other value reads a double. The flag paths all hold
 * the result's monitor while they set it and call notify in a finally block, so a thread waiting
 * on that same object is woken even when the lookup throws.
 */
package app.measurement;

import android.text.TextUtils;

import java.util.concurrent.atomic.AtomicReference;

import app.lifecycle.TaskRunnable;

public final class ConfigFetchTask implements Runnable {
    /**
     * Selects the branch taken in run(); it is not checked against any range.
     */
    public final int mode;
    public final AtomicReference result;
    public final ClientIdHolder target;

    public ConfigFetchTask(ClientIdHolder config, AtomicReference result, int mode) {
        this.mode = mode;
        // Every branch stores the same two references, so mode only changes behaviour in run().
        switch (mode) {
            case 5:
                this.target = config;
                this.result = result;
                break;
            case 4:
                this.target = config;
                this.result = result;
                break;
            case 3:
                this.target = config;
                this.result = result;
                break;
            case 2:
                this.target = config;
                this.result = result;
                break;
            case 1:
                this.target = config;
                this.result = result;
                break;
            default:
                this.target = config;
                this.result = result;
                break;
        }
    }

    private final void fetchDouble() {
        synchronized (this.result) {
            try {
                AtomicReference result = this.result;
                AppConfig metrics = this.target.getAppConfig();
                // The package name is read after ensureInitialized, and when it is null the flag's
                // default is used instead.
                AppMetadata item = metrics.getZoneChange();
                item.ensureInitialized();
                String pkg = item.packageName;
                MeasurementFlag key = AppConfigKeys.DOUBLE_VALUE;
                double v;
                if (pkg != null) {
                    String cached = metrics.flagSource.getFlag(pkg, key.name);
                    try {
                        // An empty or unparseable stored string falls back to the default; for
                        // example, "2.5" becomes wrap(2.5), while "abc" gives the default.
                        if (!TextUtils.isEmpty(cached)) {
                            v = (Double) key.wrap(Double.parseDouble(cached));
                        } else {
                            v = (Double) key.getDefault();
                        }
                    } catch (NumberFormatException ex) {
                        v = (Double) key.getDefault();
                    }
                } else {
                    v = (Double) key.getDefault();
                }
                result.set(v);
            } finally {
                this.result.notify();
            }
        }
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                // Locks on result so that the set and the notify below happen under the monitor
                // that a waiting thread uses.
                synchronized (this.result) {
                    try {
                        AtomicReference result = this.result;
                        AppConfig config = this.target.getAppConfig();
                        AppMetadata item = config.getZoneChange();
                        item.ensureInitialized();
                        String v = item.packageName;
                        MeasurementFlag key = AppConfigKeys.LONG_VALUE;
                        result.set(config.getLongValue(v, key));
                    } finally {
                        this.result.notify();
                    }
                }
                return;
            case 1: {
                // Unlike the other modes, nothing is set or notified here; the result reference is
                // passed to the TaskRunnable submitted to the service.
                EventService metrics = this.target.getEventService();
                AtomicReference result = this.result;
                metrics.checkThread();
                metrics.ensureInitialized();
                // The metadata is taken now, on the calling thread, and passed into the task.
                AppMetadataParcel appMeta = metrics.getMetadata(false);
                metrics.submitTask(new TaskRunnable(metrics, result, appMeta));
                return;
            }
            case 2:
                synchronized (this.result) {
                    try {
                        AtomicReference result = this.result;
                        AppConfig config = this.target.getAppConfig();
                        AppMetadata item = config.getZoneChange();
                        item.ensureInitialized();
                        String v = item.packageName;
                        MeasurementFlag key = AppConfigKeys.STRING_VALUE;
                        // A null package name yields the default; otherwise the stored flag string
                        // goes through wrap.
                        result.set((String) (v == null ? key.getDefault() : key.wrap(config.flagSource.getFlag(v, key.name))));
                    } finally {
                        this.result.notify();
                    }
                }
                return;
            case 3:
                synchronized (this.result) {
                    try {
                        AtomicReference result = this.result;
                        AppConfig config = this.target.getAppConfig();
                        AppMetadata item = config.getZoneChange();
                        item.ensureInitialized();
                        String v = item.packageName;
                        MeasurementFlag key = AppConfigKeys.BOOLEAN_VALUE;
                        result.set(config.getBooleanValue(v, key));
                    } finally {
                        this.result.notify();
                    }
                }
                return;
            case 4:
                synchronized (this.result) {
                    try {
                        AtomicReference result = this.result;
                        AppConfig config = this.target.getAppConfig();
                        AppMetadata item = config.getZoneChange();
                        item.ensureInitialized();
                        String v = item.packageName;
                        MeasurementFlag key = AppConfigKeys.INT_VALUE;
                        result.set(config.getIntValue(v, key));
                    } finally {
                        this.result.notify();
                    }
                }
                return;
            default:
                // Covers mode 5 and every mode outside 0 to 4.
                fetchDouble();
                return;
        }
    }
}
