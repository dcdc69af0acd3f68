package app.tasks;

import java.util.concurrent.Executor;

import app.lifecycle.DispatchTask;
import tasks.CompletionListener;

/**
 * Stand-in for play-services-tasks' private continuation holder: once the source task completes,
 * runs the continuation (DispatchTask 9) and completes the result task with its value.
 */
public final class ContinuationDispatcher implements CompletionListener {
    public interface Continuation {
        Object then(TaskCallable task) throws Exception;
    }

    public final Executor executor;
    public final Continuation continuation;
    public final CompletableTask result = new CompletableTask();

    public ContinuationDispatcher(Executor executor, Continuation continuation) {
        this.executor = executor;
        this.continuation = continuation;
    }

    @Override
    public void failUnsupported(TaskCallable task) {
        executor.execute(new DispatchTask(this, task));
    }
}
