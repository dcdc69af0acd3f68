package app.tasks;

import com.google.android.gms.tasks.OnFailureListener;

import java.util.concurrent.Executor;

import app.lifecycle.DispatchTask;
import tasks.CompletionListener;

/**
 * Stand-in for play-services-tasks' private OnFailureListener holder: once the task completes, hands it to
 * the executor as DispatchTask 12.
 */
public final class FailureDispatcher implements CompletionListener {
    public final Object lock = new Object();
    public final Executor executor;
    public OnFailureListener listener;

    public FailureDispatcher(Executor executor, OnFailureListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public void failUnsupported(TaskCallable task) {
        executor.execute(new DispatchTask(this, task));
    }
}
