/*
 * start() sends onStartSignal, runs doInit and then doStart, unless doInit has already finished
 * the task. Subclasses work through the do* hooks. finish() is the one path by which every ending
 * runs doFinish, the owner's callback and onFinishSignal. The flags and myError are set before
 * doFinish, so subclasses read them there to tell success from failure. dispose() is separate from
 * finishing and runs doDispose at most once.
 */
package rs.lib.task;

import rs.lib.event.Signal;

/**
 * A piece of work that starts once and finishes once: by done(), errorFinish(e) or cancel(). doFinish() runs for all
 * three, then onFinishCallback (the owner's, e.g. to take the task out of its composite parent) and onFinishSignal.
 * A second finish request is ignored.
 */
public class Task {
    public interface OnFinishListener {
        void onFinish(TaskEvent e);
    }

    public Signal onStartSignal = new Signal();
    public Signal onProgressSignal = new Signal();
    public Signal onFinishSignal = new Signal();
    public OnFinishListener onFinishCallback;

    protected String myName;
    protected String myLabel;
    protected Exception myError;
    protected boolean myIsCancelled;
    protected boolean myIsRunning;
    protected boolean myIsFinished;
    protected boolean myIsDisposed;

    public void start() {
        // A finished task cannot be restarted, and a second start while it runs is ignored.
        if (myIsRunning || myIsFinished) return;
        myIsRunning = true;
        onStartSignal.dispatch(new TaskEvent("start", this));
        doInit();
        // doInit may end the task itself, for example with errorFinish when a resource can't be
        // read; doStart is then skipped.
        if (myIsFinished) return;
        doStart();
    }

    public void done() {
        finish();
    }

    public void errorFinish(Exception e) {
        // The first ending wins, so a late error does not overwrite a task that is already done or
        // cancelled.
        if (myIsFinished) return;
        myError = e;
        finish();
    }

    public void cancel() {
        if (myIsFinished) return;
        // The flag is set before doCancel, so both that hook and doFinish see the task as
        // cancelled.
        myIsCancelled = true;
        doCancel();
        finish();
    }

    protected void finish() {
        if (myIsFinished) return;
        // The flags change before any hook or listener runs, so a listener that calls finish,
        // cancel or start again returns at once.
        myIsRunning = false;
        myIsFinished = true;
        TaskEvent e = new TaskEvent("finish", this);
        doFinish(e);
        // The owner's callback runs before the listeners of the public signal.
        if (onFinishCallback != null) onFinishCallback.onFinish(e);
        onFinishSignal.dispatch(e);
    }

    /** Tells the listeners of onProgressSignal that the work went on. */
    protected void progress() {
        onProgressSignal.dispatch(new TaskEvent("progress", this));
    }

    public void dispose() {
        if (myIsDisposed) return;
        myIsDisposed = true;
        doDispose();
    }

    protected void doInit() {
    }

    protected void doStart() {
    }

    protected void doFinish(TaskEvent e) {
    }

    protected void doCancel() {
    }

    protected void doDispose() {
    }

    public void setName(String name) {
        myName = name;
    }

    public String getName() {
        return myName;
    }

    public void setLabel(String label) {
        myLabel = label;
    }

    public String getLabel() {
        return myLabel;
    }

    public boolean isRunning() {
        return myIsRunning;
    }

    public boolean isFinished() {
        return myIsFinished;
    }

    public boolean isCancelled() {
        return myIsCancelled;
    }

    /**
     * A task that is still running is not a success, and a cancel or an error rules success out
     * even after it finishes.
     */
    public boolean isSuccess() {
        return myIsFinished && !myIsCancelled && myError == null;
    }

    public Exception getError() {
        return myError;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + (myName != null ? " " + myName : "");
    }
}
