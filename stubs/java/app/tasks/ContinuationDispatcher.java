package app.tasks;

/**
 * Stand-in for play-services-tasks' private continuation holder: the continuation DispatchTask 9
 * runs and the task its value completes.
 */
public final class ContinuationDispatcher {
    public interface Continuation {
        Object then(TaskCallable task) throws Exception;
    }

    public final Continuation continuation;
    public final CompletableTask result = new CompletableTask();

    public ContinuationDispatcher(Continuation continuation) {
        this.continuation = continuation;
    }
}
