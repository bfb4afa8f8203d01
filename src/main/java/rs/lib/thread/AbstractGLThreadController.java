package rs.lib.thread;

import java.util.ArrayList;

import rs.lib.event.Signal;

/**
 * The GL thread: its renderer calls tick() once per drawn frame. A tick runs the delayed work that is due, tells
 * onTick and applies the Deferrer. The thread is known from the first surface on (setThread), which also registers
 * the controller with RsThreadManager.
 */
public abstract class AbstractGLThreadController implements IThreadController {
    private volatile Thread myThread;
    private final Deferrer myDeferrer = new Deferrer(this);
    private final Signal myOnTickSignal = new Signal();
    private final ArrayList<DelayedRunnable> myDelayed = new ArrayList<>();
    private volatile boolean myIsDisposing;
    private volatile boolean myIsDisposed;

    @Override
    public Thread getThread() {
        return myThread;
    }

    public void setThread(Thread thread) {
        myThread = thread;
        RsThreadManager.registerThreadController(this);
    }

    @Override
    public Deferrer getDeferrer() {
        return myDeferrer;
    }

    public Signal getOnTickSignal() {
        return myOnTickSignal;
    }

    /** Runs the runnable on a tick of this thread once delayMs have passed. */
    @Override
    public void postDelayed(Runnable runnable, long delayMs) {
        synchronized (myDelayed) {
            myDelayed.add(new DelayedRunnable(runnable, System.currentTimeMillis() + delayMs));
        }
    }

    /** Called by the renderer on the GL thread after each frame. */
    public void tick() {
        if (myIsDisposed) return;
        long now = System.currentTimeMillis();
        ArrayList<Runnable> due = new ArrayList<>();
        synchronized (myDelayed) {
            for (int i = 0; i < myDelayed.size(); ) {
                DelayedRunnable delayed = myDelayed.get(i);
                if (delayed.timeMs <= now) {
                    due.add(delayed.runnable);
                    myDelayed.remove(i);
                } else {
                    i++;
                }
            }
        }
        for (Runnable runnable : due) {
            runnable.run();
        }
        myOnTickSignal.dispatch(null);
        myDeferrer.apply();
    }

    /** While disposing, the renderer draws no frames. */
    public boolean isDisposing() {
        return myIsDisposing;
    }

    public void setDisposing(boolean value) {
        myIsDisposing = value;
    }

    public boolean isDisposed() {
        return myIsDisposed;
    }

    /** Work queued or delayed after this is dropped. */
    public void dispose() {
        myIsDisposed = true;
        synchronized (myDelayed) {
            myDelayed.clear();
        }
        if (myThread != null) RsThreadManager.unregisterThreadController(this);
    }

    private static class DelayedRunnable {
        final Runnable runnable;
        final long timeMs;

        DelayedRunnable(Runnable runnable, long timeMs) {
            this.runnable = runnable;
            this.timeMs = timeMs;
        }
    }
}
