/*
 * Headless fragment that forwards its own lifecycle callbacks as Lifecycle events to the hosting
 * activity's registry. injectIfMissing attaches it under a fixed tag; each callback then calls
 * dispatchEvent, which reaches the registry through LifecycleRegistryOwner or, failing that,
 * through a LifecycleOwner whose Lifecycle is a LifecycleRegistry.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.LifecycleRegistryOwner;
import android.os.Bundle;

public final class LifecycleReportFragment extends Fragment {
    private FragmentListener listener;

    interface FragmentListener {
    }

    public static void injectIfMissing(Activity activity) {
        FragmentManager manager = activity.getFragmentManager();
        // Looking up the tag keeps repeated calls from adding a second fragment.
        if (manager.findFragmentByTag("android.arch.lifecycle.LifecycleDispatcher.report_fragment_tag") == null) {
            manager.beginTransaction()
                    .add(new LifecycleReportFragment(), "android.arch.lifecycle.LifecycleDispatcher.report_fragment_tag")
                    .commit();
            // Runs the commit immediately, so the fragment is attached, and a later lookup by tag
            // finds it, before this method returns.
            manager.executePendingTransactions();
        }
    }

    // Forwards the event to the activity's lifecycle, if it handles events.
    private void dispatchEvent(Lifecycle.Event event) {
        Activity activity = getActivity();
        // An activity passing this check never reaches the LifecycleOwner branch.
        if (activity instanceof LifecycleRegistryOwner) {
            ((LifecycleRegistryOwner) activity).getLifecycle().handleLifecycleEvent(event);
            return;
        }

        // A plain LifecycleOwner receives events only when its Lifecycle is a LifecycleRegistry;
        // any other Lifecycle implementation gets none.
        if (activity instanceof LifecycleOwner) {
            Lifecycle mLifecycleRegistry = ((LifecycleOwner) activity).getLifecycle();
            if (mLifecycleRegistry instanceof LifecycleRegistry) {
                ((LifecycleRegistry) mLifecycleRegistry).handleLifecycleEvent(event);
            }
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // ON_CREATE is sent from onActivityCreated, that is after the activity's own onCreate has
        // finished.
        dispatchEvent(Lifecycle.Event.ON_CREATE);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        dispatchEvent(Lifecycle.Event.ON_DESTROY);
        listener = null;
    }

    @Override
    public final void onPause() {
        super.onPause();
        dispatchEvent(Lifecycle.Event.ON_PAUSE);
    }

    @Override
    public final void onResume() {
        super.onResume();
        dispatchEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    public final void onStart() {
        super.onStart();
        dispatchEvent(Lifecycle.Event.ON_START);
    }

    @Override
    public final void onStop() {
        super.onStop();
        dispatchEvent(Lifecycle.Event.ON_STOP);
    }

}
