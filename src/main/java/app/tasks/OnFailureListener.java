package app.tasks;

/**
 * An interface implemented to gain access to a Task's failures.
 */
public interface OnFailureListener {
    /**
     * Invoked when a {@link Task} has failed.
     *
     * @param exception an exception containing details about the failure.
     */
    public void onFailure(Exception exception);
}
