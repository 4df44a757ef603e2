/*
 * Forwards only successful Tasks to an OnSuccessListener; failed or unfinished ones return early,
 * and a non-null listener gets a SuccessNotifier queued on the given executor, which may run it on
 * another thread.
 */
package app.tasks;

import java.util.concurrent.Executor;

public final class SuccessListenerAdapter<ResultT> implements TaskListener<ResultT> {
    public final Object lock = new Object();
    public final OnSuccessListener<? super ResultT> listener;
    public final Executor executor;

    public SuccessListenerAdapter(
            Executor executor, OnSuccessListener<? super ResultT> listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public final void onComplete(Task<ResultT> result) {
        if (!result.isSuccessful()) return;

        synchronized (this.lock) {
            if (this.listener == null) return;
        }

        this.executor.execute(new SuccessNotifier<>(this, result));
    }
}
