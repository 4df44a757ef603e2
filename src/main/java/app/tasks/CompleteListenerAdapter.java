/*
 * Passes each finished Task, successful or not, to an OnCompleteListener through the given
 * executor; CompleteNotifier checks the listener again under this adapter's lock on the executor's
 * thread.
 */
package app.tasks;

import java.util.concurrent.Executor;

public final class CompleteListenerAdapter<ResultT> implements TaskListener<ResultT> {
    public final Object lock = new Object();
    public final OnCompleteListener<ResultT> listener;
    public final Executor executor;

    public CompleteListenerAdapter(Executor executor, OnCompleteListener<ResultT> listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public final void onComplete(Task<ResultT> result) {
        synchronized (this.lock) {
            if (this.listener == null) return;
        }

        this.executor.execute(new CompleteNotifier<>(this, result));
    }
}
