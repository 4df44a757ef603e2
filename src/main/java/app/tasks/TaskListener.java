package app.tasks;

/**
 * Interface for notifying completion of a {@link Task}.
 *
 * @param <ResultT> the {@link Task} result's type.
 */
public interface TaskListener<ResultT> {
    /** Notifies completion of the {@link Task} represented by this listener. */
    void onComplete(Task<ResultT> task);
}
