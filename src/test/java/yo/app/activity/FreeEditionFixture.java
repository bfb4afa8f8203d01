package yo.app.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.b.a.PaidUnlock;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import yo.app.R;
import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.start.StartRun;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen of the free edition, started as the launcher starts it over the stand-in server's sample data
 * (which TestHostApplication starts); shared by the tests of the ads and the unlocking. reset() puts back what a test changed: the unlock stand-in
 * unpaid and the licence free.
 */
public class FreeEditionFixture {
    public static final String LONDON = "gn:2643743";
    public static final String NEW_YORK = "gn:5128581";

    public static void reset() {
        PaidUnlock.unpaid();
        Host.geti().getModel().getLicenseManager().setUnlimitedPurchased(false);
    }

    /**
     * The location as home and shown; returns once the screen has faded in (the interstitials start then).
     */
    public static ActivityController<MainActivity> launch(String locationId) throws Exception {
        LocationManager locations = Host.geti().getModel().getLocationManager();
        locations.setHomeId(locationId);
        locations.setSelectedId(Location.ID_HOME);
        locations.apply();
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fragment(controller).getApp().getController().getInterstitialController() != null;
            }
        });
        return controller;
    }

    public static MobileFragment fragment(ActivityController<MainActivity> controller) {
        return (MobileFragment) controller.get().getFragmentManager().findFragmentById(R.id.dock);
    }

    /**
     * Runs the app (main looper and GL frames) until the condition holds, 60 s at most.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        boolean met = condition.call();
        for (int i = 0; i < 60 && !met; i++) {
            StartRun.idle(1);
            met = condition.call();
        }
        // the answer seen, not a new one: a state that held may pass again
        assertTrue("timed out", met);
    }

    /**
     * Types the code into the redeem dialog that is open and presses OK.
     */
    public static void enterCode(String code) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartRun.idle(1);
    }

    /**
     * The message of the dialog shown last.
     */
    public static String lastMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
