/*
 * doStart remembers the controller of the calling thread and listens for the target's finish. It
 * then queues target.start() on the target thread. When the target ends, the listener queues an
 * ending on the home thread that copies the target's cancel, error or success. Cancelling removes
 * the listener first, so the target's later finish is not mirrored a second time.
 */
package rs.lib.task;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.thread.IThreadController;
import rs.lib.thread.RsThreadManager;

/**
 * Runs its target task on another thread and finishes, as the target did, on the thread that started it.
 */
public class ThreadSwitchTask extends Task {
    private final Task myTarget;
    private final IThreadController myTargetThread;
    private IThreadController myHomeThread;

    private final EventListener onTargetFinish = new EventListener() {
        @Override
        public void onEvent(Event e) {
            // The listener removes itself, so the target's finish is mirrored only once.
            myTarget.onFinishSignal.remove(this);
            myHomeThread.queueEvent(new Runnable() {
                @Override
                public void run() {
                    // This runs on the home thread, so this task's own finish listeners are called
                    // there and not on the target thread.
                    if (myTarget.isCancelled()) cancel();
                    else if (myTarget.getError() != null) errorFinish(myTarget.getError());
                    else done();
                }
            });
        }
    };

    public ThreadSwitchTask(Task target, IThreadController targetThread) {
        myTarget = target;
        myTargetThread = targetThread;
    }

    public Task getTarget() {
        return myTarget;
    }

    @Override
    protected void doStart() {
        // This is taken on the thread that calls start, and the ending is later queued on that
        // same thread.
        myHomeThread = RsThreadManager.getCurrentThreadController();
        myTarget.onFinishSignal.add(onTargetFinish);
        myTargetThread.queueEvent(new Runnable() {
            @Override
            public void run() {
                myTarget.start();
            }
        });
    }

    @Override
    protected void doCancel() {
        // The target finishes on its own thread after its cancel, and without its listener that
        // finish would queue a second ending here.
        myTarget.onFinishSignal.remove(onTargetFinish);
        myTargetThread.queueEvent(new Runnable() {
            @Override
            public void run() {
                myTarget.cancel();
            }
        });
    }
}
