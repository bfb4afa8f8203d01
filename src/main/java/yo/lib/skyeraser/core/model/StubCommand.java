/*
 * A pass-through command that adds nothing of its own: its result is whatever the previous command
 * in the chain produces, and undoing it always reports OK.
 */
package yo.lib.skyeraser.core.model;

import android.graphics.Bitmap;

import yo.lib.skyeraser.core.UndoStatus;
import yo.lib.skyeraser.utils.Logger;

public class StubCommand extends Command {
    public static final String LOG_TAG = "StubCommand";

    public StubCommand(Command previous) {
        super(previous);
    }

    @Override
    public UndoStatus undo() {
        return UndoStatus.OK;
    }

    @Override
    public Bitmap getResult() {
        if (getPrevious() == null) {
            Logger.e(LOG_TAG, "It doesn't have previous command!!!");
            return null;
        }
        return getPrevious().getResult();
    }
}
