/*
 * Each test launches the main screen through launch(), then drives it with MainScreenSteps, which
 * opens each settings screen on top of the main screen and hands its result back. The tests then
 * check either the text in the HUD's scene graph or the intents that Robolectric records as
 * started from the main screen. launch() rebuilds the home before every test and waits for the
 * place name, so each step runs on a screen that has loaded.
 */
package yo.app.activity;

import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import yo.daydream.HomeFixture;
import yo.host.model.HostModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen takes what the settings hand back: the unit, "Get Full Version" and "Send report". Dreamville
 * (10 °C) is the home.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenResultsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once for the class, before any test, so every launch in this class finds it already
        // running.
        HomeFixture.start();
    }

    @Test
    public void theTemperatureUnitPickedInTheSettingsShowsInTheHud() throws Exception {
        ActivityController<MainActivity> main = launch();
        // The home's 10 °C shows with a sign in Celsius.
        MainScreenSteps.waitForHud(main, "[txt] \"+10°\"");
        MainScreenSteps.fahrenheit(main);
        // After the switch, 10 × 9/5 + 32 = 50 shows as "50°", with no plus sign.
        MainScreenSteps.waitForHud(main, "[txt] \"50°\"");
    }

    @Test
    public void getFullVersionOpensTheStorePageAndSendReportTheMail() throws Exception {
        ActivityController<MainActivity> main = launch();
        MainScreenSteps.getFullVersion(main);
        // getNextStartedActivity takes the oldest recorded intent off the list, so the call for
        // the report below gets the report's intent, not the store's again.
        Intent store = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(HostModel.getUnlimitedStorePageUrl(), store.getDataString());

        MainScreenSteps.sendReport(main);
        // The started intent wraps the mail in EXTRA_INTENT, so the mail's action and subject are
        // read from that inner intent.
        Intent mail = shadowOf(main.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        String subject = mail.getStringExtra(Intent.EXTRA_SUBJECT);
        // The subject is passed as the assertion message, so a failure prints the actual subject.
        assertTrue(subject, subject.contains(HomeFixture.LOCATION_ID + " Dreamville"));
    }

    private static ActivityController<MainActivity> launch() throws Exception {
        HomeFixture.makeHome();
        // setup() runs the activity through create, start and resume, so the HUD can be polled at
        // once.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        MainScreenSteps.waitForHud(main, "[txt] \"Dreamville\"");
        return main;
    }
}
