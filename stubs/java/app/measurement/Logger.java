package app.measurement;

import android.util.Log;

/**
 * Stand-in for the measurement library's logger component (obfuscated in
 * play-services-measurement): one channel per level, all under the log tag "FA".
 */
public final class Logger {
    public final LogChannel warning = new LogChannel(Log.WARN);
    public final LogChannel couldNotFindPackage = new LogChannel(Log.WARN);
    public final LogChannel info = new LogChannel(Log.INFO);
    public final LogChannel debugLog = new LogChannel(Log.DEBUG);
    public final LogChannel noAppData = new LogChannel(Log.DEBUG);

    /** An app id as it goes into a log line; null stays null. */
    public static Object sanitize(String appId) {
        return appId;
    }
}
