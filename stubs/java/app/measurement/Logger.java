package app.measurement;

import android.util.Log;

/**
 * Stand-in for the measurement library's logger component (obfuscated in
 * play-services-measurement): one channel per level, all under the log tag "FA".
 */
public final class Logger {
    public final LogChannel debugLog = new LogChannel(Log.DEBUG);
}
