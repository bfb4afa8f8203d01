package rs.lib.task;

import java.util.ArrayList;
import java.util.List;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

/**
 * Finishes when all its children are finished. Children start with the composite, or at once when added to a running
 * one; a "successive" child starts only after the children added before it have finished. A child that is finished
 * already when added counts as done. Owned children are disposed with the composite; cancel() cancels the children.
 */
public class CompositeTask extends Task {
    public static final String SUCCESSIVE = "successive";

    private final ArrayList<Task> myChildren = new ArrayList<>();
    private final ArrayList<Task> myOwned = new ArrayList<>();
    private final ArrayList<Task> mySuccessive = new ArrayList<>();

    private final EventListener onChildFinish = new EventListener() {
        @Override
        public void onEvent(Event e) {
            Task child = ((TaskEvent) e).getTask();
            child.onFinishSignal.remove(this);
            if (!myIsRunning) return;
            startWaiting();
            checkComplete();
        }
    };

    public void add(Task task) {
        add(task, false, null);
    }

    public void add(Task task, boolean isOwned) {
        add(task, isOwned, null);
    }

    public void add(Task task, boolean isOwned, String mode) {
        myChildren.add(task);
        if (isOwned) myOwned.add(task);
        if (task.isFinished()) return;
        task.onFinishSignal.add(onChildFinish);
        if (SUCCESSIVE.equals(mode)) mySuccessive.add(task);
        if (myIsRunning) startWaiting();
    }

    public void removeChild(Task task) {
        myChildren.remove(task);
        myOwned.remove(task);
        mySuccessive.remove(task);
        task.onFinishSignal.remove(onChildFinish);
        if (myIsRunning) startWaiting();
        if (myIsRunning) checkComplete();
    }

    public List<Task> getChildren() {
        return myChildren;
    }

    @Override
    protected void doStart() {
        startWaiting();
        checkComplete();
    }

    /** Starts each child that has not started and whose turn has come. */
    private void startWaiting() {
        Task[] children = myChildren.toArray(new Task[0]);
        for (int i = 0; i < children.length && myIsRunning; i++) {
            Task child = children[i];
            if (child.isRunning() || child.isFinished()) continue;
            if (mySuccessive.contains(child) && !finishedBefore(children, i)) continue;
            child.start();
        }
    }

    private boolean finishedBefore(Task[] children, int index) {
        for (int i = 0; i < index; i++) {
            if (!children[i].isFinished()) return false;
        }
        return true;
    }

    private void checkComplete() {
        if (!myIsRunning) return;
        for (Task child : myChildren) {
            if (!child.isFinished()) return;
        }
        done();
    }

    @Override
    protected void doCancel() {
        for (Task child : myChildren.toArray(new Task[0])) {
            child.onFinishSignal.remove(onChildFinish);
            if (child.isRunning()) child.cancel();
        }
    }

    @Override
    protected void doDispose() {
        for (Task child : myOwned) {
            child.dispose();
        }
        myOwned.clear();
    }
}
