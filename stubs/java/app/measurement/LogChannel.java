package app.measurement;

import android.util.Log;

/**
 * Stand-in for one level of the measurement library's logger (obfuscated in
 * play-services-measurement): a message and its values on one log line.
 */
public final class LogChannel {
    public final int priority;

    public LogChannel(int priority) {
        this.priority = priority;
    }

    public void log(String message, Object... values) {
        StringBuilder line = new StringBuilder(message);
        for (int i = 0; i < values.length; i++) line.append(i == 0 ? ": " : ", ").append(values[i]);
        Log.println(priority, "FA", line.toString());
    }

    public void write(String message) {
        log(message);
    }

    public void writeValue(String message, Object value) {
        log(message, value);
    }

    public void writeValues(String message, Object... values) {
        log(message, values);
    }

    public void logValue(String message, Object value) {
        log(message, value);
    }

    public void logValues(String message, Object... values) {
        log(message, values);
    }
}
