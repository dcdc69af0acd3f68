package app.measurement;

/**
 * Stand-in for the measurement library's exposure-time component (obfuscated in
 * play-services-measurement): the elapsed time of the last screen change.
 */
public final class TimeTracker extends BaseTracker {
    public long lastRecorded;

    public TimeTracker(MeasurementManager manager) {
        super(manager);
    }

    public void recordTime(long elapsedRealtime) {
        lastRecorded = elapsedRealtime;
    }
}
