package unnamed;

import android.arch.lifecycle.Lifecycle;

/**
 * A class that can provide its lifecycle to other classes.
 */
public interface LifecycleProvider {
    /**
     * Returns the lifecycle of the provider.
     *
     * @return The lifecycle of the provider.
     */
    Lifecycle getLifecycle();
}
