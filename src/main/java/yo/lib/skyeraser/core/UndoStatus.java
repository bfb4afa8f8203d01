package yo.lib.skyeraser.core;

/**
 * Defines if undo operation is allowed
 */
public enum UndoStatus {
    /**
     * NOTHING means there is no step to undo.
     */
    OK, WARNING_UNDO_AUTO, NOTHING
}
