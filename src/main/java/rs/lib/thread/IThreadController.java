package rs.lib.thread;

/**
 * A thread with a queue of work.
 */
public interface IThreadController {
    Thread getThread();

    /** Runs the runnable later on this thread, in the order queued. */
    void queueEvent(Runnable runnable);

    void postDelayed(Runnable runnable, long delayMs);

    Deferrer getDeferrer();
}
