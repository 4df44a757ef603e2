/*
 * Runs on the adapter's executor and, under the adapter's lock, reads the task's exception under
 * the task's own lock before passing it to onFailure; the locks are taken adapter first, then
 * task.
 */
package app.tasks;

public final class FailureNotifier<ResultT> implements Runnable {
    public final Task<ResultT> result;
    public final FailureListenerAdapter<ResultT> listener;

    public FailureNotifier(
            FailureListenerAdapter<ResultT> listener, Task<ResultT> result) {
        this.listener = listener;
        this.result = result;
    }

    @Override
    public final void run() {
        synchronized (this.listener.lock) {
            if (this.listener.listener != null) {
                Exception exception;
                synchronized (this.result.lock) {
                    exception = this.result.exception;
                }
                this.listener.listener.onFailure(exception);
            }
        }
    }
}
