package app.tasks;

import com.google.android.gms.tasks.OnSuccessListener;

import java.util.concurrent.Executor;

import app.lifecycle.DispatchTask;
import tasks.CompletionListener;

/**
 * Stand-in for play-services-tasks' private OnSuccessListener holder: once the task completes, hands it to
 * the executor as DispatchTask 11.
 */
public final class SuccessDispatcher implements CompletionListener {
    public final Object lock = new Object();
    public final Executor executor;
    public OnSuccessListener listener;

    public SuccessDispatcher(Executor executor, OnSuccessListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public void failUnsupported(TaskCallable task) {
        executor.execute(new DispatchTask(this, task));
    }
}
