package app.measurement;

/**
 * Stand-in for the measurement library's engagement timers (obfuscated in
 * play-services-measurement): when one fires, the engagement so far is recorded; kind 1 (the hourly
 * timer) records it even under a second.
 */
public final class EngagementTimer extends DelayedTask {
    public final EngagementTracker tracker;
    public final int kind;

    public EngagementTimer(EngagementTracker tracker, MeasurementManager manager, int kind) {
        super(manager);
        this.tracker = tracker;
        this.kind = kind;
    }

    @Override
    public void execute() {
        tracker.recordEngagement(kind == 1);
    }
}
