package app.tasks;

/**
 * An interface implemented to gain access to a Task.
 *
 * @param <ResultT> the result of the {@link Task} that represents this listener.
 */
public interface OnCompleteListener<ResultT> {
    /**
     * Invoked when a {@link Task} is completed.
     *
     * @param task The completed {@link Task}. Note that, if the {@link Task} was unsuccessful,
     *             calls to {@link Task#getResult()} will throw an exception. Use
     *             {@link Task#isSuccessful()} to determine what operations can be safely
     *             performed on the {@link Task}.
     */
    public void onComplete(Task<ResultT> task);
}
