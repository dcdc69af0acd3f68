package app.tasks;

/**
 * Stand-in for play-services-tasks' private OnCompleteListener holder: the listener told about the
 * completed task.
 */
public final class CompletionDispatcher {
    public interface Listener {
        void onComplete(TaskCallable task);
    }

    public final Object lock = new Object();
    public Listener listener;

    public CompletionDispatcher(Listener listener) {
        this.listener = listener;
    }
}
