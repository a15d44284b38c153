/*
 * Lets a subclass that reacts to a single transition event, such as its end, extend this class and
 * leave the other four callbacks empty.
 */
package unnamed;

import android.transition.Transition;

/**
 * Transition listener with empty methods, to override only those needed.
 */
public abstract class TransitionAdapter implements Transition.TransitionListener {

    @Override
    public void onTransitionStart(Transition transition) {
    }

    @Override
    public void onTransitionEnd(Transition transition) {
    }

    @Override
    public void onTransitionCancel(Transition transition) {
    }

    @Override
    public void onTransitionPause(Transition transition) {
    }

    @Override
    public void onTransitionResume(Transition transition) {
    }
}
