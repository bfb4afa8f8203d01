package rs.lib.thread;

import java.util.ArrayList;

/**
 * Work put off to the end of the current pass of its thread. apply() runs what is pending; work added while it runs
 * waits for the next pass, which the deferrer queues on its thread by itself.
 */
public class Deferrer {
    private final IThreadController myController;
    private ArrayList<Runnable> myPending = new ArrayList<>();
    private boolean myIsQueued;

    private final Runnable myApply = new Runnable() {
        @Override
        public void run() {
            myIsQueued = false;
            apply();
        }
    };

    public Deferrer(IThreadController controller) {
        myController = controller;
    }

    public void invokeLater(Runnable runnable) {
        myPending.add(runnable);
        if (!myIsQueued) {
            myIsQueued = true;
            myController.queueEvent(myApply);
        }
    }

    public void apply() {
        if (myPending.isEmpty()) return;
        ArrayList<Runnable> pass = myPending;
        myPending = new ArrayList<>();
        for (Runnable runnable : pass) {
            runnable.run();
        }
    }
}
