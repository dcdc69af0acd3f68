package app.measurement;

import android.os.Looper;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * Stand-in for the measurement library's scheduler component (obfuscated in
 * play-services-measurement): one worker thread all measurement work runs on, in order, and one
 * network thread.
 */
public final class BuildFlags extends BaseTracker {
    public volatile Thread workerThread;
    public volatile Thread networkThread;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> workerThread = new Thread(r, "Measurement Worker"));
    private final ExecutorService network = Executors.newSingleThreadExecutor(r -> networkThread = new Thread(r, "Measurement Network"));

    public BuildFlags(MeasurementManager manager) {
        super(manager);
    }

    /** Work that reaches the main thread is handed on to the worker. */
    public static boolean shouldDefer() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public void execute(Runnable task) {
        worker.execute(task);
    }

    public void post(Runnable task) {
        worker.execute(task);
    }

    public void enqueue(FutureTask<?> task) {
        worker.execute(task);
    }

    @Override
    public void checkThread() {
        if (Thread.currentThread() != workerThread) throw new IllegalStateException("Call expected from worker thread");
    }

    /** Waits until the work queued on both threads so far has run. */
    public void flush() {
        try {
            network.submit(() -> { }).get();
            worker.submit(() -> { }).get();
        } catch (InterruptedException | ExecutionException e) {
            getLogger().warnLog.writeValue("Interrupted waiting for the measurement threads", e);
        }
    }
}
