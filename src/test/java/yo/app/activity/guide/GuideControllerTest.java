package yo.app.activity.guide;

import android.Manifest;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import yo.app.R;
import yo.app.activity.FreeEditionFixture;
import yo.app.activity.MainActivity;
import yo.host.Host;
import yo.host.model.HostModel;
import yo.host.model.options.OptionsGeneral;
import yo.lib.model.location.LocationManager;
import yo.start.StartRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The guides that the main screen shows after its start, on the conditions of the options: the search for a home on
 * a first start without one, then the time swipe tutorial; the five-star prompt once every guide is done.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideControllerTest {
    /** The header's location button pulsing: its content's alpha below 1. */
    private static final Pattern HIGHLIGHT = Pattern.compile("location-button,[^\n]*\n[^\n]*AlphaSkin[^\n]*\n[^\n]*RsFlowContainer[^\n]*alpha=");

    private ActivityController<MainActivity> myController;

    @After
    public void tearDown() {
        FreeEditionFixture.reset();
    }

    @Test
    public void withoutAHomeTheSearchIsHighlightedThenTheTimeSwipeIsTaught() throws Exception {
        // allowed to locate, but the device knows no place: no home
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        myController = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        waitForHud(HIGHLIGHT);
        assertTrue(hud().contains("\"Tap to search for a location\""));
        assertFalse(hud().contains("tutorialFinger"));

        // the search found a home: the tutorial starts at once, and shows once the home's landscape is in and the
        // wait screen, which takes the touches meanwhile, is gone
        LocationManager locations = Host.geti().getModel().getLocationManager();
        locations.setHomeId(FreeEditionFixture.LONDON);
        locations.apply();
        final String landscape = Host.geti().getModel().getResolvedLandscapeStringForLocationId(locations.getSelectedId());
        final Pattern finger = Pattern.compile("\n *tutorialFinger");
        FreeEditionFixture.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return landscape.equals(FreeEditionFixture.fragment(myController).getApp().getView().screen.yostage.getLandscape().info.getId())
                        && finger.matcher(hud()).find();
            }
        });
        assertTrue(hud().contains("\"Swipe to change time\""));

        StartRun.step(myController, "swipe:60,250,260,250");
        FreeEditionFixture.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return OptionsGeneral.isTutorialComplete() && !hud().contains("tutorialFinger");
            }
        });
    }

    @Test
    public void theFiveStarPromptComesOnceTheGuidesAreDoneAndLeadsToTheStore() throws Exception {
        OptionsGeneral.setTutorialComplete(true);
        OptionsGeneral.setTutorialInspectorComplete(true);
        OptionsGeneral.setLandscapeButtonTapped();
        OptionsGeneral.markHudSwipedUp();
        OptionsGeneral.markHudSwipedDown();
        OptionsGeneral.setLaunchCount(OptionsGeneral.getNextRateOfferLaunchCount());
        myController = FreeEditionFixture.launch(FreeEditionFixture.LONDON);

        // after five seconds without a touch
        FreeEditionFixture.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        assertTrue(OptionsGeneral.isRateOfferSeen());
        View rate = ShadowDialog.getLatestDialog().findViewById(R.id.rate_button);
        rate.performClick();
        Intent store = shadowOf(myController.get()).getNextStartedActivity();
        assertEquals(HostModel.getProductRatePageUrl(), store.getDataString());
        assertNotNull(OptionsGeneral.getRateClickedGmt());
    }

    private String hud() {
        return StartRun.sceneGraphs(myController.get().getWindow().getDecorView());
    }

    private void waitForHud(final Pattern pattern) throws Exception {
        FreeEditionFixture.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pattern.matcher(hud()).find();
            }
        });
    }
}
