/*
 * Calls onSuccess with the task's result under the adapter's lock; getResult does not throw here
 * because SuccessListenerAdapter queues this notifier only after isSuccessful returned true.
 */
package app.tasks;

public final class SuccessNotifier<ResultT> implements Runnable {
    public final Task<ResultT> result;
    public final SuccessListenerAdapter<? super ResultT> listener;

    public SuccessNotifier(
            SuccessListenerAdapter<? super ResultT> listener,
            Task<ResultT> result) {
        this.listener = listener;
        this.result = result;
    }

    @Override
    public final void run() {
        synchronized (this.listener.lock) {
            if (this.listener.listener != null) {
                this.listener.listener.onSuccess(this.result.getResult());
            }
        }
    }
}
