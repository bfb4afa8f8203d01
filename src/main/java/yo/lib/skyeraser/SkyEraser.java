/*
 * Static entry points that launch SkyEraserActivity with the open-any action, either without a
 * result from a plain Context or for a result from an Activity.
 */
package yo.lib.skyeraser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import yo.lib.skyeraser.activity.SkyEraserActivity;

public final class SkyEraser {
    /**
     * The request code that an Activity caller sees in onActivityResult after open(Activity).
     */
    public static final int REQUEST_CODE_OPEN = 1;

    private SkyEraser() {
    }

    public static void open(Context context) {
        Intent intent = new Intent(context, SkyEraserActivity.class);
        intent.setAction(SkyEraserActivity.ACTION_OPEN_ANY);
        context.startActivity(intent);
    }

    public static void open(Activity activity) {
        Intent intent = new Intent(activity, SkyEraserActivity.class);
        intent.setAction(SkyEraserActivity.ACTION_OPEN_ANY);
        activity.startActivityForResult(intent, REQUEST_CODE_OPEN);
    }
}
