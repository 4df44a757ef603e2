package app.tasks;

/** An exception that represents a {@link Task} related error. */
public abstract class TaskException extends RuntimeException {
    /**
     * Both constructors forward to RuntimeException, so subclasses stay unchecked.
     */
    public TaskException(String message) {
        super(message);
    }

    public TaskException(Throwable cause) {
        super(cause);
    }
}
