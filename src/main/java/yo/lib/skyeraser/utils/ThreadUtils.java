/*
 * Posts runnables to the main thread through one handler that is bound to the main looper when the
 * class loads.
 */
package yo.lib.skyeraser.utils;

import android.os.Handler;
import android.os.Looper;

public final class ThreadUtils {

    private static final Handler uiThreadHandler = new Handler(Looper.getMainLooper());

    private ThreadUtils() {
    }

    public static void scheduleOnMain(Runnable runnable) {
        // The runnable runs later on the main thread, after messages already queued, even when
        // called from that thread.
        uiThreadHandler.post(runnable);
    }
}
