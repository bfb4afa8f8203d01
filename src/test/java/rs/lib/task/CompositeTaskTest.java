/*
 * Tests CompositeTask with children that are finished by hand. Non-successive children start
 * together, and a successive child starts only after the children before it finish. Children added
 * while it runs start at once, and it finishes a single time once all children finish. doInit can
 * fail it before any child starts, and cancel is passed on to running children. Each finish is
 * recorded as "done", "error" or "cancelled" in myFinished, so a test sees both the outcome and
 * how many finishes there were.
 */
package rs.lib.task;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class CompositeTaskTest {
    private final List<String> myFinished = new ArrayList<>();

    /**
     * The listener checks cancellation before the error, so a cancelled task that also has an
     * error is recorded as "cancelled".
     */
    private CompositeTask composite() {
        CompositeTask composite = new CompositeTask();
        composite.onFinishCallback = new Task.OnFinishListener() {
            @Override
            public void onFinish(TaskEvent e) {
                myFinished.add(e.getTask().isCancelled() ? "cancelled" : e.getTask().getError() != null ? "error" : "done");
            }
        };
        return composite;
    }

    @Test
    public void finishesWhenAllChildrenAreDoneAndRunsSuccessiveChildrenInTurn() {
        CompositeTask composite = composite();
        ManualTask first = new ManualTask();
        ManualTask second = new ManualTask();
        ManualTask finishedAlready = new ManualTask();
        // Already finished before it is added, so the composite never waits on it.
        finishedAlready.start();
        finishedAlready.done();
        composite.add(first);
        // Added as successive, so it waits for first.
        composite.add(second, true, "successive");
        composite.add(finishedAlready);
        composite.start();
        assertTrue(first.isRunning());
        assertFalse(second.isRunning());

        first.done();
        assertTrue(second.isRunning());
        assertFalse(composite.isFinished());
        ManualTask late = new ManualTask();
        // Added while the composite runs: it starts at once, and the composite also waits for it.
        composite.add(late);
        assertTrue(late.isRunning());
        second.done();
        late.done();
        assertTrue(composite.isSuccess());
        // A single finish, reported once second and late are both done.
        assertEquals(List.of("done"), myFinished);
        // a second finish is ignored
        composite.cancel();
        assertEquals(List.of("done"), myFinished);
    }

    @Test
    public void removingAnUnfinishedChildStartsTheSuccessiveChildThatWaitedForIt() {
        CompositeTask composite = composite();
        ManualTask first = new ManualTask();
        ManualTask second = new ManualTask();
        composite.add(first);
        composite.add(second, false, "successive");
        composite.start();

        // Removing the unfinished child that second waits for starts second; the composite then
        // finishes on second alone.
        composite.removeChild(first);
        assertTrue(second.isRunning());
        second.done();
        assertEquals(List.of("done"), myFinished);
    }

    @Test
    public void failsFromInitWithoutStartingChildren() {
        final Exception error = new Exception("no landscape");
        CompositeTask composite = new CompositeTask() {
            @Override
            protected void doInit() {
                // errorFinish inside doInit ends the composite before any child is started. The
                // listener helper is not used, so myFinished stays empty.
                errorFinish(error);
            }
        };
        ManualTask child = new ManualTask();
        composite.add(child);
        composite.start();
        assertSame(error, composite.getError());
        assertFalse(composite.isSuccess());
        assertFalse(child.isRunning());
    }

    @Test
    public void cancelCancelsRunningChildren() {
        CompositeTask composite = composite();
        ManualTask child = new ManualTask();
        composite.add(child);
        composite.start();
        // Cancel reaches the running child, and the composite ends cancelled with no error.
        composite.cancel();
        assertTrue(child.isCancelled());
        assertTrue(composite.isCancelled());
        assertNull(composite.getError());
        assertEquals(List.of("cancelled"), myFinished);
    }
}
