package rs.lib.thread;

/**
 * Runs its runnable once after any number of invalidate() calls: at apply(), or at the end of the thread's current
 * pass (its Deferrer) when nobody applies it before.
 */
public class DeferredAction {
    private Runnable myRunnable;
    private final String myName;
    private boolean myIsPending;
    private boolean myIsScheduled;

    private final Runnable myDeferredApply = new Runnable() {
        @Override
        public void run() {
            myIsScheduled = false;
            apply();
        }
    };

    public DeferredAction(Runnable runnable, String name) {
        myRunnable = runnable;
        myName = name;
    }

    public void invalidate() {
        if (myRunnable == null) throw new IllegalStateException("disposed: " + myName);
        myIsPending = true;
        if (myIsScheduled) return;
        IThreadController controller = RsThreadManager.getCurrentThreadController();
        if (controller != null) {
            myIsScheduled = true;
            controller.getDeferrer().invokeLater(myDeferredApply);
        }
    }

    public void apply() {
        if (!myIsPending || myRunnable == null) return;
        myIsPending = false;
        myRunnable.run();
    }

    public void cancel() {
        myIsPending = false;
    }

    public void dispose() {
        myIsPending = false;
        myRunnable = null;
    }

    @Override
    public String toString() {
        return "DeferredAction " + myName;
    }
}
