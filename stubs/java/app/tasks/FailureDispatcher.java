package app.tasks;

import com.google.android.gms.tasks.OnFailureListener;

/**
 * Stand-in for play-services-tasks' private OnFailureListener holder: the listener DispatchTask 12 tells,
 * guarded by its lock.
 */
public final class FailureDispatcher {
    public final Object lock = new Object();
    public OnFailureListener listener;

    public FailureDispatcher(OnFailureListener listener) {
        this.listener = listener;
    }
}
