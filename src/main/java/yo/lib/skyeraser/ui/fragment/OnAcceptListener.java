package yo.lib.skyeraser.ui.fragment;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Interface that notifies container (activity) from inside fragment that
 * we should proceed to some other state.
 */
public interface OnAcceptListener {
    /**
     * Caller codes passed to onAccept, telling the activity which screen finished and so which
     * state comes next.
     */
    int CUT_FRAME_FRAGMENT = 1;
    int CUT_HORIZON_FRAGMENT = 2;
    int SKY_ERASER_FRAGMENT = 3;
    int PREVIEW_FRAGMENT = 4;
    int PREFERENCE_FRAGMENT = 5;
    int SHARE_FRAGMENT = 6;
    int GO_TO_START = 7;
    int NEW_LANDSCAPE_CONFIRMATION = 8;

    /**
     * callerType is one of the constants above.
     */
    void onAccept(int callerType);

    @Retention(RetentionPolicy.SOURCE)
    @interface AcceptCallerType {}
}
