package app.tasks;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * FIFO queue of listeners, drained once per flush. Each listener is removed as it is called.
 */
public final class ListenerQueue<ResultT> {
    public final Object lock = new Object();

    public Queue<TaskListener<ResultT>> listeners;
    public boolean flushing;

    /** Adds a {@link TaskListener} to the queue. */
    public final void addListener(TaskListener<ResultT> listener) {
        synchronized (this.lock) {
            if (this.listeners == null) this.listeners = new ArrayDeque<>();
            this.listeners.add(listener);
        }
    }

    /**
     * Immediately flushes all the pending {@link TaskListener} instances by calling their {@link
     * TaskListener#onComplete(Task)} method with the specified {@link Task} as argument.
     *
     * @param task The {@link Task} result that will be passed to the {@link TaskListener} objects.
     */
    public final void flush(Task<ResultT> task) {
        synchronized (this.lock) {
            if (this.listeners == null) return;
            // A flush already in progress drains listeners added meanwhile, so a nested or
            // concurrent call returns at once.
            if (this.flushing) return;
            this.flushing = true;
        }

        while (true) {
            TaskListener<ResultT> taskListener;
            synchronized (this.lock) {
                // Polling removes each listener before it is called, so one added listener is
                // notified at most once per addition.
                taskListener = this.listeners.poll();
                if (taskListener == null) {
                    this.flushing = false;
                    return;
                }
            }

            // Runs outside the lock, so a listener may add listeners or call flush again without
            // deadlocking.
            // A listener that throws ends this flush, and the next flush goes on with the rest.
            try {
                taskListener.onComplete(task);
            } catch (RuntimeException e) {
                synchronized (this.lock) {
                    this.flushing = false;
                }
                throw e;
            }
        }
    }
}
