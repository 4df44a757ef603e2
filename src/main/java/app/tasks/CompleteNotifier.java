/*
 * Runs on the adapter's executor and calls onComplete while holding the adapter's lock, so calls
 * through one adapter never overlap; a null listener means nothing is called.
 */
package app.tasks;

public final class CompleteNotifier<ResultT> implements Runnable {
    public final Task<ResultT> result;
    public final CompleteListenerAdapter<ResultT> listener;

    public CompleteNotifier(
            CompleteListenerAdapter<ResultT> listener, Task<ResultT> result) {
        this.listener = listener;
        this.result = result;
    }

    @Override
    public final void run() {
        synchronized (this.listener.lock) {
            if (this.listener.listener != null) {
                this.listener.listener.onComplete(this.result);
            }
        }
    }
}
