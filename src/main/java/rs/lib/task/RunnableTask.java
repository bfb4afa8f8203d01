package rs.lib.task;

/**
 * Runs its runnable when started, then finishes.
 */
public class RunnableTask extends Task {
    private final Runnable myRunnable;

    public RunnableTask(Runnable runnable) {
        myRunnable = runnable;
    }

    @Override
    protected void doStart() {
        myRunnable.run();
        done();
    }
}
