package app.tasks;

import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Stand-in for play-services-tasks' private OnSuccessListener holder: the listener DispatchTask 11 tells,
 * guarded by its lock.
 */
public final class SuccessDispatcher {
    public final Object lock = new Object();
    public OnSuccessListener listener;

    public SuccessDispatcher(OnSuccessListener listener) {
        this.listener = listener;
    }
}
