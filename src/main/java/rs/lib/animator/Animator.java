/*
 * Keeps the listener list for animations; subclasses implement start, cancel and isRunning and
 * call the matching notify method at each moment. Nothing here calls onAnimationRepeat.
 */
package rs.lib.animator;

import java.util.ArrayList;

/**
 * Something that changes over time from start() until it ends or is cancelled, telling its
 * listeners as it goes.
 */
public abstract class Animator {

    public interface AnimatorListener {
        void onAnimationStart(Animator animator);

        /**
         * Also follows a cancel.
         */
        void onAnimationEnd(Animator animator);

        void onAnimationCancel(Animator animator);

        void onAnimationRepeat(Animator animator);
    }

    private final ArrayList<AnimatorListener> myListeners = new ArrayList<AnimatorListener>();

    public abstract void start();

    public abstract void cancel();

    public abstract boolean isRunning();

    /**
     * Duplicates are kept, so a listener added twice hears each event twice.
     */
    public void addListener(AnimatorListener listener) {
        myListeners.add(listener);
    }

    protected void notifyStart() {
        for (AnimatorListener listener : copyListeners()) {
            listener.onAnimationStart(this);
        }
    }

    protected void notifyEnd() {
        for (AnimatorListener listener : copyListeners()) {
            listener.onAnimationEnd(this);
        }
    }

    protected void notifyCancel() {
        for (AnimatorListener listener : copyListeners()) {
            listener.onAnimationCancel(this);
        }
    }

    /**
     * Callbacks run over a snapshot, so a listener added during a callback does not break the loop
     * and first hears the next event.
     */
    private AnimatorListener[] copyListeners() {
        return myListeners.toArray(new AnimatorListener[0]);
    }
}
