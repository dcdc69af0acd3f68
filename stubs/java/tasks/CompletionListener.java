package tasks;

import app.tasks.TaskCallable;

/**
 * Stand-in for play-services-tasks' internal listener interface (package-private there): called
 * with the task once it is complete.
 */
public interface CompletionListener {
    void failUnsupported(TaskCallable task);
}
