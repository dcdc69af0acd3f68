package app.measurement;

import android.os.Handler;
import android.os.Looper;

import app.lifecycle.DispatchTask;
import app.wrapper.ObjectWrapper;

/**
 * Stand-in for the measurement library's delayed runnable (obfuscated in
 * play-services-measurement): work a component runs later on behalf of its host. Scheduling posts
 * DispatchTask 2 on the main thread, which hands the work to the host's worker.
 */
public abstract class DelayedTask {
    private static Handler handler;
    public final MeasurementHost host;
    public volatile long scheduledAt;
    private DispatchTask runner;

    public DelayedTask(MeasurementHost host) {
        this.host = host;
    }

    public abstract void execute();

    private static synchronized Handler handler() {
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        return handler;
    }

    public void schedule(long delayMs) {
        cancel();
        if (delayMs < 0) return;
        if (runner == null) runner = new DispatchTask(this, new ObjectWrapper<>((MeasurementManager) host));
        scheduledAt = System.currentTimeMillis();
        handler().postDelayed(runner, delayMs);
    }

    public void cancel() {
        scheduledAt = 0L;
        if (runner != null) handler().removeCallbacks(runner);
    }
}
