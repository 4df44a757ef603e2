package app.tasks;

import java.util.concurrent.Executor;

/** Common executors that are useful for some Task-related cases. */
public final class TaskExecutors {
    /** An executor that will dispatch a Runnable in the UI thread. */
    public static final Executor mainThreadExecutor = new MainThreadExecutor();

    /** An executor that will dispatch a Runnable in the same thread of execution. */
    public static final Executor directExecutor = new DirectExecutor();
}
