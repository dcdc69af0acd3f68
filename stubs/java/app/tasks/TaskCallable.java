package app.tasks;

/**
 * Stand-in for the Task API as play-services-tasks' private implementation sees it: a result or
 * the exception it failed with.
 */
public interface TaskCallable {
    Object getResult();

    Exception getException();
}
