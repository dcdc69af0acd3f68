package app.measurement;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Stand-in for the measurement library's worker future (obfuscated in play-services-measurement):
 * a task for the worker thread whose failure is logged with its message.
 */
public final class WorkerFutureTask<V> extends FutureTask<V> {
    public final BuildFlags scheduler;
    public final boolean isMainTask;
    public final String errorMessage;

    public WorkerFutureTask(BuildFlags scheduler, Callable<V> callable, boolean isMainTask, String errorMessage) {
        super(callable);
        this.scheduler = scheduler;
        this.isMainTask = isMainTask;
        this.errorMessage = errorMessage;
    }

    @Override
    protected void setException(Throwable t) {
        scheduler.getLogger().errorLog.writeValue(errorMessage, t);
        super.setException(t);
    }
}
