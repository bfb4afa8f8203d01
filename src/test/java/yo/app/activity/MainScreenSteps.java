package yo.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import rs.lib.controls.RsControl;
import rs.lib.display.DisplayUtil;
import rs.lib.pixi.Point;
import yo.app.R;
import yo.host.Host;
import yo.host.ui.options.YoPreferenceFragment;
import yo.lib.model.location.LocationManager;
import yo.start.StartRun;

import static org.robolectric.Shadows.shadowOf;

/**
 * The user's steps on the main screen and the screens that it opens, each screen run as Android runs it (the one
 * below paused and stopped, then restarted with the result of the one above). The tests and the start's "run:" steps
 * use them; each takes the main screen's controller.
 */
public class MainScreenSteps {

    /** Settings, Units: the temperature in °C. */
    public static void celsius(ActivityController<MainActivity> main) {
        temperatureUnit(main, 0);
    }

    /** Settings, Units: the temperature in °F. */
    public static void fahrenheit(ActivityController<MainActivity> main) {
        temperatureUnit(main, 1);
    }

    /** Settings, "Get Full Version". */
    public static void getFullVersion(ActivityController<MainActivity> main) {
        ActivityController<? extends Activity> settings = openSettings(main);
        preferences(settings).findPreference("get_full_version").performClick();
        close(settings, main, true);
    }

    /** Settings, Advanced, "Send report". */
    public static void sendReport(ActivityController<MainActivity> main) {
        ActivityController<? extends Activity> settings = openSettings(main);
        preferences(settings).findPreference("advanced").performClick();
        ActivityController<? extends Activity> advanced = open(settings);
        preferences(advanced).findPreference("send_report").performClick();
        close(advanced, settings, true);
        close(settings, main, true);
    }

    /** The first launch: the location permission refused, then the location button's search for London, picked. */
    public static void searchLondon(ActivityController<MainActivity> main) throws Exception {
        ShadowActivity screen = shadowOf(main.get());
        Intent permission = screen.getNextStartedActivity();
        screen.receiveResult(permission, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_DENIED}));
        waitFor(() -> fragment(main).getApp().getController().getInterstitialController() != null);
        tap(main, fragment(main).getApp().getView().screen.getHeaderController().getLocationButtonController().getView());
        waitFor(() -> screen.peekNextStartedActivity() != null);
        ActivityController<? extends Activity> search = open(main);
        ((SearchView) search.get().findViewById(R.id.location_search_view)).setQuery("london", true);
        pick(search, R.id.location_search_list, android.R.id.text1, "London");
        close(search, main, true);
    }

    /** The organizer (the overflow's "add location"): New York City picked. */
    public static void pickNewYork(ActivityController<MainActivity> main) throws Exception {
        pickInOrganizer(main, "New York City");
    }

    /** The organizer: "Current location" picked. */
    public static void pickCurrentLocation(ActivityController<MainActivity> main) throws Exception {
        pickInOrganizer(main, "Current location");
    }

    /** The shown location's properties (the header's location button): Delete. */
    public static void deleteShownLocation(ActivityController<MainActivity> main) {
        fragment(main).openLocationProperties();
        ActivityController<? extends Activity> properties = open(main);
        properties.get().findViewById(R.id.location_properties_delete).performClick();
        close(properties, main, true);
    }

    private static void pickInOrganizer(ActivityController<MainActivity> main, String row) throws Exception {
        fragment(main).openLocationOrganizer();
        ActivityController<? extends Activity> organizer = open(main);
        pick(organizer, R.id.location_organizer_list, R.id.location_organizer_item_name, row);
        close(organizer, main, true);
        // the screen has switched to the location picked (App.atomicSelectLocation leaves a switch running when the
        // location still shown is picked again)
        final LocationManager locations = Host.geti().getModel().getLocationManager();
        waitFor(() -> locations.getSelectedId().equals(fragment(main).getApp().getModel().getLocation().getLocationId()));
    }

    private static void temperatureUnit(ActivityController<MainActivity> main, int index) {
        ActivityController<? extends Activity> settings = openSettings(main);
        preferences(settings).findPreference("units").performClick();
        ActivityController<? extends Activity> units = open(settings);
        preferences(units).findPreference("temperature").performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) ((android.support.v4.app.FragmentActivity) units.get())
                .getSupportFragmentManager().findFragmentByTag("android.support.v14.preference.PreferenceFragment.DIALOG");
        ((AlertDialog) dialog.getDialog()).getListView().performItemClick(null, index, index);
        ShadowLooper.idleMainLooper();
        close(units, settings, false);
        close(settings, main, true);
    }

    private static ActivityController<? extends Activity> openSettings(ActivityController<MainActivity> main) {
        fragment(main).openOptionsActivity();
        return open(main);
    }

    private static MobileFragment fragment(ActivityController<MainActivity> main) {
        return (MobileFragment) main.get().getFragmentManager().findFragmentById(R.id.dock);
    }

    private static YoPreferenceFragment preferences(ActivityController<? extends Activity> screen) {
        return (YoPreferenceFragment) ((android.support.v4.app.FragmentActivity) screen.get())
                .getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Opens the screen that the one below asked for last; the one below is paused and stopped. */
    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> open(ActivityController<? extends Activity> below) {
        Intent intent = shadowOf(below.get()).getNextStartedActivity();
        below.pause().saveInstanceState(new Bundle()).stop();
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The screen finishes (Back, or its own finish); the one below comes back, with its result if it asked for one. */
    private static void close(ActivityController<? extends Activity> screen, ActivityController<? extends Activity> below, boolean forResult) {
        if (!screen.get().isFinishing()) screen.get().finish();
        screen.pause().stop().destroy();
        below.restart();
        ShadowActivity shadow = shadowOf(screen.get());
        if (forResult) shadowOf(below.get()).receiveResult(screen.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        below.resume().postResume();
        StartRun.idle(1);
    }

    /** Waits for the row with the text, clicks it, and waits for the screen to finish. */
    private static void pick(final ActivityController<? extends Activity> screen, int listId, int textId, String text) throws Exception {
        final ListView list = screen.get().findViewById(listId);
        waitFor(() -> position(list, textId, text) >= 0);
        shadowOf(list).performItemClick(position(list, textId, text));
        waitFor(() -> screen.get().isFinishing());
    }

    private static int position(ListView list, int textId, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView view = list.getAdapter().getView(i, null, list).findViewById(textId);
            if (text.equals(view.getText().toString())) return i;
        }
        return -1;
    }

    /** A tap on the middle of a HUD control. */
    private static void tap(ActivityController<MainActivity> main, RsControl control) {
        Point p = DisplayUtil.localToGlobal(control, new Point(control.getWidth() / 2, control.getHeight() / 2));
        View view = fragment(main).getApp().getView().glView;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            MotionEvent e = MotionEvent.obtain(now, now, action, p.x, p.y, 0);
            view.dispatchTouchEvent(e);
            e.recycle();
            StartRun.idle(0);
        }
    }

    /** Waits for the text in the main screen's scene graph. */
    public static void waitForHud(final ActivityController<MainActivity> main, final String text) throws Exception {
        waitFor(() -> StartRun.sceneGraphs(main.get().getWindow().getDecorView()).contains(text));
    }

    /**
     * Runs the app (main looper and GL frames) until the condition holds, a minute at most: the searches and loads
     * work on other threads, in real time.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            StartRun.idle(1);
        }
    }
}
