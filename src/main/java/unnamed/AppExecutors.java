package unnamed;

import java.util.concurrent.Executor;

/**
 * Singleton that forwards every call to a replaceable delegate.
 */
public class AppExecutors extends TaskExecutor {
    private static volatile AppExecutors instance;

    private AppExecutors() {
        // Field initializers run before this body, so defaultDelegate is already set here.
        delegate = defaultDelegate;
    }

    /**
     * Double-checked locking. The volatile field ensures other threads see a fully constructed
     * instance.
     */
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
    public final void postToMain(Runnable runnable) {
        delegate.postToMain(runnable);
    }

    @Override
    public final boolean isMainThread() {
        return delegate.isMainThread();
    }

    @Override
    public final void executeBackground(Runnable runnable) {
        delegate.executeBackground(runnable);
    }

    private TaskExecutor defaultDelegate = new DefaultTaskExecutor();
    public TaskExecutor delegate;

    private static final Executor mainExecutor = new Executor() {
        @Override
        public void execute(Runnable command) {
            getInstance().postToMain(command);
        }
    };

    private static final Executor backgroundExecutor = new Executor() {
        @Override
        public void execute(Runnable command) {
            getInstance().executeBackground(command);
        }
    };
}
