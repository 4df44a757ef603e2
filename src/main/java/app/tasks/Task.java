package app.tasks;

/**
 * Holds the outcome of an asynchronous operation.
 *
 * <p>The {@link Task} is completed once, either with {@link #setResult(Object)} or with {@link
 * #setException(Exception)}; the queued listeners are notified on completion.
 *
 * @param <T> The Task's result type.
 */
public final class Task<T> {
    public final Object lock = new Object();
    /**
     * Listeners stay queued until a flush after completion. Listeners added after completion wait
     * for the next notifyListeners call.
     */
    public final ListenerQueue listeners = new ListenerQueue();
    /**
     * Set once, under lock, by whichever setter runs first. The second setter call throws
     * IllegalStateException.
     */
    public boolean complete;
    public T result;
    public Exception exception;

    public Task() {
    }

    /**
     * Completes the {@link Task} result with an exception, calling attached listeners.
     *
     * @param exception the exception to set as task result.
     * @throws IllegalStateException if the {@link Task} was already completed.
     */
    public final void setException(Exception exception) {
        synchronized (this.lock) {
            if (this.complete)
                throw new IllegalStateException(
                        "Task is already complete");
            this.complete = true;
            this.exception = exception;
        }
        // Flushes outside the task lock, because listeners call isSuccessful and getResult, which
        // take that lock again.
        this.listeners.flush(this);
    }

    /**
     * Completes the {@link Task} result with a value, calling attached listeners.
     *
     * @param result the value to set as {@link Task} result.
     * @throws IllegalStateException if the {@link Task} was already completed.
     */
    public final void setResult(T result) {
        synchronized (this.lock) {
            if (this.complete)
                throw new IllegalStateException(
                        "Task is already complete");
            this.complete = true;
            this.result = result;
        }
        this.listeners.flush(this);
    }

    /**
     * Returns {@link Task} result, throwing an exception if the task is complete but has no result.
     *
     * <p>The behavior of this method is immediately implied by the status of the {@link Task}.
     *
     * <ul>
     *   <li>If the {@link Task} has not finished yet then an {@link IllegalStateException} is thrown.
     *   <li>If the {@link Task} has completed successfully then the result will be returned.
     *   <li>If the {@link Task} has completed having called {@link #setException(Exception)} then a
     *       {@link TaskExecutionException} will be thrown.
     * </ul>
     *
     * <p>{@link #isSuccessful()} can be used to protect calls to getResult and avoid the exceptions.
     *
     * @return the value set via {@link #setResult(Object)}.
     * @throws IllegalStateException       if the {@link Task} has not finished yet.
     * @throws TaskExecutionException if the {@link Task} completed in error.
     */
    public final T getResult() {
        synchronized (this.lock) {
            if (!this.complete)
                throw new IllegalStateException("Task is not yet complete");
            // Failure is judged only by a non-null exception. After setException(null), this
            // returns a null result as if successful.
            if (this.exception != null) throw new TaskExecutionException(this.exception);
            return this.result;
        }
    }

    /** Notifies listeners about the completion of a {@link Task}. */
    public final void notifyListeners() {
        // Does nothing before completion, so early calls never hand listeners an unfinished task.
        synchronized (this.lock) {
            if (!this.complete) return;
        }
        this.listeners.flush(this);
    }

    /**
     * Returns whether the {@link Task} completed successfully.
     *
     * @return {@code true} if the {@link Task} is complete and was successful, {@code false} if the
     * {@link Task} is not complete yet or completed with an {@link Exception}.
     */
    public final boolean isSuccessful() {
        synchronized (this.lock) {
            // An incomplete task reports false here, the same as a failed one.
            return this.complete && this.exception == null;
        }
    }
}
