/*
 * Holds an action mode together with a string tag, so callers can keep both and read each back
 * later.
 */
package yo.lib.skyeraser.utils;

import android.view.ActionMode;

public class ActionModeWrapper {

    private ActionMode myMode;
    private String myTag;

    public ActionModeWrapper(ActionMode mode, String tag) {
        myMode = mode;
        myTag = tag;
    }

    public ActionMode getMode() {
        return myMode;
    }

    public String getTag() {
        return myTag;
    }
}
