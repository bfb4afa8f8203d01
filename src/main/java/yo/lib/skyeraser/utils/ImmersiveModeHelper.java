/*
 * Switches an activity between full-screen immersive display and normal display. On KitKat and
 * later it sets system UI visibility flags on the given view group. On older versions it changes
 * the activity window's full-screen flags instead.
 */
package yo.lib.skyeraser.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class ImmersiveModeHelper {

    public static void setImmersiveMode(Activity activity, ViewGroup viewGroup, boolean isImmersive) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setImmersiveUiVisibilityKitKat(viewGroup, isImmersive);
        } else {
            if (isImmersive) {
                // Window.setFlags applies the values only to the bits in the mask, so this sets
                // FLAG_FULLSCREEN and clears FLAG_FORCE_NOT_FULLSCREEN in one call.
                activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                // Forcing not-full-screen after clearing the full-screen flag brings the status
                // bar back.
                activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static void setImmersiveUiVisibilityKitKat(ViewGroup viewGroup, boolean isImmersive) {
        // Immersive mode hides the navigation and status bars and lays the content out behind
        // them, and the sticky flag lets swiped-in bars hide again. SYSTEM_UI_FLAG_VISIBLE clears
        // all of these.
        viewGroup.setSystemUiVisibility(isImmersive ?
                (View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
                : View.SYSTEM_UI_FLAG_VISIBLE);
    }

}
