package app.tasks;

/**
 * An interface implemented to gain access to a Task's successful results.
 *
 * @param <ResultT> The type of the {@link Task} result.
 */
public interface OnSuccessListener<ResultT> {
    /**
     * Invoked when a {@link Task} has completed successfully.
     *
     * @param result the result of the {@link Task}.
     */
    public void onSuccess(ResultT result);
}
