/*
 * Singleton `TaskExecutor` that forwards every call to a replaceable `delegate`, which starts as a
 * `DefaultTaskExecutor`. `getInstance` uses double-checked locking on a volatile field, so the
 * instance is created once. The two static executors route `execute` through the singleton to the
 * main thread or to disk IO.
 */
package unnamed;

import android.arch.core.executor.DefaultTaskExecutor;
import android.arch.core.executor.TaskExecutor;

import java.util.concurrent.Executor;

public class AppExecutors extends TaskExecutor {
    private static volatile AppExecutors instance;

    private AppExecutors() {
        // Field initialisers run before the constructor body, so `defaultDelegate` is already
        // built here.
        delegate = defaultDelegate;
    }

    public static AppExecutors getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (AppExecutors.class) {
            if (instance == null) {
                instance = new AppExecutors();
            }
        }
        return instance;
    }

    @Override
    public final void postToMainThread(Runnable runnable) {
        delegate.postToMainThread(runnable);
    }

    @Override
    public final boolean isMainThread() {
        return delegate.isMainThread();
    }

    @Override
    public final void executeOnDiskIO(Runnable runnable) {
        delegate.executeOnDiskIO(runnable);
    }

    private TaskExecutor defaultDelegate = new DefaultTaskExecutor();
    /**
     * Public and mutable; assigning it redirects all later forwarded calls, including those from
     * the static executors.
     */
    public TaskExecutor delegate;

    private static final Executor mainExecutor = new Executor() {
        @Override
        public void execute(Runnable command) {
            getInstance().postToMainThread(command);
        }
    };

    private static final Executor backgroundExecutor = new Executor() {
        @Override
        public void execute(Runnable command) {
            getInstance().executeOnDiskIO(command);
        }
    };
}
