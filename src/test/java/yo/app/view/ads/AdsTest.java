/*
 * Drives the free edition's main activity through FreeEditionFixture and checks the ads it shows.
 * One test finds the banner and its "Remove ads" text, makes PaidUnlock report a purchase, redeems
 * a code, and then expects an unlimited licence, a hidden ads container and no interstitial. The
 * other test sets the launch count and tutorial flag in OptionsGeneral and asks the
 * InterstitialController to show, reading each result as the next activity the main activity
 * started. Both tests keep the launched controller in myController, which the request helper
 * reads.
 */
package yo.app.view.ads;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.b.a.PaidUnlock;
import com.google.android.gms.ads.AdActivity;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import yo.app.R;
import yo.app.activity.FreeEditionFixture;
import yo.app.activity.MainActivity;
import yo.host.Host;
import yo.host.model.LicenseManager;
import yo.host.model.options.OptionsGeneral;
import yo.start.StartRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The free edition's ads on the main screen, through the ad stand-ins: the banner with its "Remove ads" text; the
 * interstitial on InterstitialController's conditions; neither once the unlock stand-in (made paid by the test)
 * reports a purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Set by each test before request is called, because request reads the next started activity
     * from it.
     */
    private ActivityController<MainActivity> myController;

    @After
    public void reset() {
        // Hands cleanup to the fixture after each test, whichever way the test ended.
        FreeEditionFixture.reset();
    }

    @Test
    public void aBannerShowsWithTheRemoveAdsTextAndAPurchaseMakesTheLicenceUnlimitedWithoutAds() throws Exception {
        myController = FreeEditionFixture.launch(FreeEditionFixture.LONDON);
        final ViewGroup container = (ViewGroup) myController.get().findViewById(R.id.ads_container);
        final TextView removeText = (TextView) myController.get().findViewById(R.id.ads_remove_text);
        // Polled rather than read at once, because the assertions below only hold once the text
        // has turned visible.
        FreeEditionFixture.waitFor(() -> removeText.getVisibility() == View.VISIBLE);
        assertEquals("Remove ads", removeText.getText().toString());
        assertEquals(View.VISIBLE, container.getVisibility());
        // The banner is taken as the container's last child, and it is expected to hold exactly
        // one child view.
        AdView banner = (AdView) container.getChildAt(container.getChildCount() - 1);
        assertEquals(1, banner.getChildCount());

        PaidUnlock.paid();
        // The redeem dialog with any code then goes through the unlock, which PaidUnlock.paid()
        // has just set to report a purchase.
        FreeEditionFixture.fragment(myController).redeemCode();
        FreeEditionFixture.enterCode("ANY");
        LicenseManager licence = Host.geti().getModel().getLicenseManager();
        assertFalse(licence.isFree());
        // -1 means no day limit, which is also what LicenseManagerTest expects after a purchase.
        assertEquals(-1, licence.getLimitedDaysCount());
        assertEquals(View.GONE, container.getVisibility());
        assertEquals("Full Version privilege granted.\nAdvertising removed, no limitations.", FreeEditionFixture.lastMessage());

        // where a free licence would show an interstitial at the second request, none shows
        InterstitialController interstitials = FreeEditionFixture.fragment(myController).getApp().getController().getInterstitialController();
        // These are the options under which the other test's second request shows an interstitial,
        // so the nulls below come from the licence alone.
        OptionsGeneral.setLaunchCount(3);
        OptionsGeneral.setTutorialComplete(true);
        assertNull(request(interstitials));
        assertNull(request(interstitials));
    }

    @Test
    public void anInterstitialShowsOnlyPastTheThirdLaunchWithTheTutorialDoneAndNotAgainSoon() throws Exception {
        myController = FreeEditionFixture.launch(FreeEditionFixture.LONDON);
        InterstitialController interstitials = FreeEditionFixture.fragment(myController).getApp().getController().getInterstitialController();
        StartRun.idle(1);

        // Each condition fails on its own here: launch count 3 without the tutorial, then the
        // tutorial done with a launch count of 2, and neither gives an interstitial.
        OptionsGeneral.setLaunchCount(3);
        OptionsGeneral.setTutorialComplete(false);
        assertNull(request(interstitials));
        OptionsGeneral.setTutorialComplete(true);
        OptionsGeneral.setLaunchCount(2);
        assertNull(request(interstitials));

        // the first request that passes is skipped, the next one shows
        OptionsGeneral.setLaunchCount(3);
        assertNull(request(interstitials));
        Intent shown = request(interstitials);
        assertEquals(AdActivity.class.getName(), shown.getComponent().getClassName());
        // The flag is true while the ad activity is open, and finishing and destroying that
        // activity must clear it.
        assertTrue(interstitials.getVisible());
        // The started intent is built into a real AdActivity, so its finish and teardown reach the
        // controller.
        ActivityController<AdActivity> ad = Robolectric.buildActivity(AdActivity.class, shown).setup();
        ad.get().finish();
        ad.pause().stop().destroy();
        assertFalse(interstitials.getVisible());

        // Right after an interstitial has shown, a further request that meets the conditions gives
        // none.
        assertNull(request(interstitials));
    }

    /**
     * The activity the request started (the interstitial), or null.
     */
    private Intent request(InterstitialController interstitials) {
        // The looper is idled so the posted show work runs first, and getNextStartedActivity
        // consumes the intent, so each call sees only what its own request started.
        interstitials.requestShow();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(myController.get()).getNextStartedActivity();
    }
}
