package app.tasks;

/**
 * An exception that stores a Throwable. Thrown when the result of a {@link Task} that completed
 * with an exception is requested.
 */
public class TaskExecutionException extends TaskException {
    /**
     * Wraps the exception stored by Task.setException when getResult is called.
     */
    public TaskExecutionException(Throwable cause) {
        super(cause);
    }
}
