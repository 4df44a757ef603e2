/*
 * Forwards only Tasks that are not successful to an OnFailureListener by queuing a FailureNotifier
 * on the given executor; a successful Task returns early before the lock is taken.
 */
package app.tasks;

import java.util.concurrent.Executor;

public final class FailureListenerAdapter<ResultT> implements TaskListener<ResultT> {
    public final Object lock = new Object();
    public final OnFailureListener listener;
    public final Executor executor;

    public FailureListenerAdapter(Executor executor, OnFailureListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public final void onComplete(Task<ResultT> result) {
        if (result.isSuccessful()) return;

        synchronized (this.lock) {
            if (this.listener == null) return;
        }

        this.executor.execute(new FailureNotifier<>(this, result));
    }
}
