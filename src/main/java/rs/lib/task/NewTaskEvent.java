package rs.lib.task;

/**
 * Announces a task that was just launched.
 */
public class NewTaskEvent extends TaskEvent {
    public NewTaskEvent(Task task) {
        super("newTask", task);
    }
}
