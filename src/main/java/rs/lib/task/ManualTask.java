package rs.lib.task;

/**
 * Finishes only when somebody calls done().
 */
public class ManualTask extends Task {
}
