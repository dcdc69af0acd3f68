package app.measurement;

import app.lifecycle.DispatchTask;

/**
 * Stand-in for the measurement library's screen-change runnable (obfuscated in
 * play-services-measurement): applies the new screen on the worker thread (DispatchTask 5).
 */
public final class ScreenChangeTask implements Runnable {
    public final ScreenTracker tracker;
    public final boolean async;
    public final ScreenEventData previous;
    public final ScreenEventData current;

    public ScreenChangeTask(ScreenTracker tracker, boolean async, ScreenEventData previous, ScreenEventData current) {
        this.tracker = tracker;
        this.async = async;
        this.previous = previous;
        this.current = current;
    }

    @Override
    public void run() {
        tracker.pendingScreen = current;
        new DispatchTask(tracker, current).run();
    }
}
