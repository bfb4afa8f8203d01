/*
 * After the idle delay, asks the fragment to show the alert for the given landscape and finishes
 * only when the fragment runs the callback it was passed.
 */
package yo.app.activity.guide;

import yo.app.activity.MobileFragment;
import yo.app.activity.NewLandscapeAlertInfo;

public class NewLandscapeAlertGuide extends IdleGuide {
    private final NewLandscapeAlertInfo myAlertInfo;

    public NewLandscapeAlertGuide(GuideController controller, NewLandscapeAlertInfo alertInfo) {
        super(controller);
        myAlertInfo = alertInfo;
    }

    @Override
    protected void launch() {
        MobileFragment fragment = getMobileFragment();
        // finish() is deferred to the fragment's callback rather than called right after.
        fragment.alertNewLandscape(myAlertInfo, new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }
}
