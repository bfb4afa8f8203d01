/*
 * Carries the task it reports on and also makes that task the event's target.
 */
package rs.lib.task;

import rs.lib.event.Event;

public class TaskEvent extends Event {
    private final Task myTask;

    public TaskEvent(String type, Task task) {
        super(type);
        myTask = task;
        setTarget(task);
    }

    public Task getTask() {
        return myTask;
    }
}
