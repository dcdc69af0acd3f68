package app.measurement;

/**
 * Stand-in for the measurement library's log formatter (obfuscated in play-services-measurement):
 * how an event name goes into a log line.
 */
public final class LogFormatter {
    public String formatEventName(String name) {
        return name;
    }
}
