/*
 * Completes once, with a result or an exception, under the lock, then hands each queued listener
 * the task outside it; a second completion throws IllegalStateException.
 */
package app.tasks;

import com.google.android.gms.tasks.RuntimeExecutionException;

import java.util.ArrayList;
import java.util.List;

import tasks.CompletionListener;

/**
 * Stand-in for play-services-tasks' private Task implementation (zzu there): completes once, with
 * a result, an exception or a cancel, then tells its listeners.
 */
public class CompletableTask implements TaskCallable {
    /** The listeners waiting for completion; flushed once the task completes. */
    public static final class ListenerQueue {
        public final List<CompletionListener> listeners = new ArrayList<>();

        public void flush(TaskCallable task) {
            List<CompletionListener> due;
            synchronized (listeners) {
                due = new ArrayList<>(listeners);
                listeners.clear();
            }
            for (CompletionListener listener : due) listener.failUnsupported(task);
        }
    }

    public final Object lock = new Object();
    public final ListenerQueue listenerQueue = new ListenerQueue();
    public boolean complete;
    public boolean canceled;
    public Exception exception;
    public Object result;

    public void setResult(Object value) {
        synchronized (lock) {
            if (complete) throw new IllegalStateException("Task is already complete");
            complete = true;
            result = value;
        }
        listenerQueue.flush(this);
    }

    public void setException(Exception e) {
        synchronized (lock) {
            if (complete) throw new IllegalStateException("Task is already complete");
            complete = true;
            exception = e;
        }
        listenerQueue.flush(this);
    }

    @Override
    public Object getResult() {
        synchronized (lock) {
            if (!complete) throw new IllegalStateException("Task is not yet complete");
            if (exception != null) throw new RuntimeExecutionException(exception);
            return result;
        }
    }

    @Override
    public Exception getException() {
        synchronized (lock) {
            return exception;
        }
    }
}
