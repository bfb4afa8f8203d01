/*
 * Keeps one process-wide instance, set by initialize and read through geti, which returns null
 * until initialize has run. The constructor binds a Handler to the main looper and wraps it in a
 * MainThreadController registered with RsThreadManager. Calling initialize again replaces the
 * instance and registers one more controller.
 */
package rs.lib;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;

import com.google.android.gms.analytics.d;

import rs.lib.thread.IThreadController;
import rs.lib.thread.MainThreadController;
import rs.lib.thread.RsThreadManager;
import rs.lib.time.TimeFormat;

/**
 * The program's Android context and its main thread, made once when the program starts.
 */
public class RsSystemContext {
    private static RsSystemContext ourInstance;

    public static RsSystemContext geti() {
        return ourInstance;
    }

    public static RsSystemContext initialize(Context context) {
        // Falls back to the given context when getApplicationContext() returns null.
        ourInstance = new RsSystemContext(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        return ourInstance;
    }

    public final IThreadController mainThreadController;
    /**
     * The program's analytics tracker, set when the program starts.
     */
    public d analyticsTracker;
    private final Context myContext;
    private final Handler myHandler;
    private TimeFormat myTimeFormat;

    private RsSystemContext(Context context) {
        myContext = context;
        // Bound to the main looper whatever thread calls initialize, so work posted through it
        // always runs on the main thread.
        myHandler = new Handler(Looper.getMainLooper());
        mainThreadController = new MainThreadController(myHandler);
        RsThreadManager.registerThreadController(mainThreadController);
    }

    public Context getContext() {
        return myContext;
    }

    public Handler getHandler() {
        return myHandler;
    }

    public AssetManager getAssetManager() {
        return myContext.getAssets();
    }

    public TimeFormat getTimeFormat() {
        // Built from the device's 24-hour setting on first use and then cached;
        // setTimeFormat(null) makes the next call read the setting again.
        if (myTimeFormat == null) {
            myTimeFormat = TimeFormat.parse(DateFormat.is24HourFormat(myContext) ? "H:mm" : "h:mm a");
        }
        return myTimeFormat;
    }

    public void setTimeFormat(TimeFormat format) {
        myTimeFormat = format;
    }

    public boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) myContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Gives false when there is no connectivity service or no active network.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
