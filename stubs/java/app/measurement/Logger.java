package app.measurement;

import android.util.Log;

/**
 * Stand-in for the measurement library's logger component (obfuscated in
 * play-services-measurement): one channel per level, all under the log tag "FA". The project's
 * files name the same levels differently, so a level has several fields.
 */
public final class Logger extends BaseTracker {
    public final LogChannel warning = new LogChannel(Log.WARN);
    public final LogChannel couldNotFindPackage = warning;
    public final LogChannel warn = warning;
    public final LogChannel warnLog = warning;
    public final LogChannel error = new LogChannel(Log.ERROR);
    public final LogChannel errorLog = error;
    public final LogChannel info = new LogChannel(Log.INFO);
    public final LogChannel infoLog = info;
    public final LogChannel debugLog = new LogChannel(Log.DEBUG);
    public final LogChannel noAppData = debugLog;
    public final LogChannel verbose = new LogChannel(Log.VERBOSE);
    public final LogChannel verboseLog = verbose;

    public Logger() {
        super(null);
    }

    public Logger(MeasurementManager manager) {
        super(manager);
    }

    /** An app id as it goes into a log line; null stays null. */
    public static Object sanitize(String appId) {
        return appId;
    }
}
