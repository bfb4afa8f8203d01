package rs.lib.ui;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Helpers for Android screens.
 */
public class RsUiUtil {

    /**
     * Lifts the popup by the elevation in dp (drawn as a shadow) where the system has elevation,
     * from Android 5.
     */
    public static void setElevation(PopupWindow popup, float dp) {
        if (Build.VERSION.SDK_INT < 21) return;
        float density = popup.getContentView() != null
            ? popup.getContentView().getResources().getDisplayMetrics().density
            : 1;
        popup.setElevation(dp * density);
    }

    /**
     * Hides the status bar over the activity; the view (its root layout) is laid out under it.
     */
    public static void enterFullScreen(Activity activity, View view) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (view != null) {
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }
}
