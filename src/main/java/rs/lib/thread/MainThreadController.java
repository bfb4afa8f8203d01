/*
 * Queued and delayed work both go to the given Handler, while getThread always reports the main
 * looper's thread. The Deferrer queues its passes through queueEvent, so they run on the Handler's
 * looper as well.
 */
package rs.lib.thread;

import android.os.Handler;
import android.os.Looper;

/**
 * The Android main thread: its queue is the main looper's.
 */
public class MainThreadController implements IThreadController {
    private final Handler myHandler;
    private final Deferrer myDeferrer = new Deferrer(this);

    public MainThreadController(Handler handler) {
        myHandler = handler;
    }

    @Override
    public Thread getThread() {
        return Looper.getMainLooper().getThread();
    }

    @Override
    public void queueEvent(Runnable runnable) {
        myHandler.post(runnable);
    }

    @Override
    public void postDelayed(Runnable runnable, long delayMs) {
        myHandler.postDelayed(runnable, delayMs);
    }

    @Override
    public Deferrer getDeferrer() {
        return myDeferrer;
    }
}
