/*
 * Exercises the AdMob adapter under Robolectric the way a mediation layer drives it. configure()
 * sets up one adapter from a JSON settings object before each test. Each test then creates a
 * banner or interstitial, gives it ad-unit settings and two listeners, loads it, and idles the
 * main looper so the queued load callbacks arrive. Every loaded, failed, opened, click-out and
 * closed callback appends one short string to a shared list, and the tests assert the exact order
 * of those strings. JUnit makes a fresh instance per test, so the list and adapter start empty
 * each time.
 */
package com.bribetra.sdk.mediation.admob;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.bribetra.sdk.common.exception.PermissionException;
import com.bribetra.sdk.mediation.LoadListener;
import com.bribetra.sdk.mediation.MediationError;
import com.bribetra.sdk.mediation.banner.AdBannerAdapter;
import com.bribetra.sdk.mediation.interstitial.AdInterstitialAdapter;
import com.bribetra.sdk.mediation.interstitial.InterstitialListener;
import com.bribetra.sdk.model.banner.BannerSize;
import com.google.android.gms.ads.AdActivity;
import com.google.android.gms.ads.MobileAds;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The AdMob adapter alone (not the program), called as the mediation SDK calls it: configured with the network's
 * settings, it loads a banner and an interstitial through the ad stand-in and relays their events.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdMobMediationAdapterTest {
    /**
     * Shared by both listener kinds; the assertions compare the whole list, so an extra or missing
     * callback changes the result.
     */
    private final List<String> myEvents = new ArrayList<String>();
    private Activity myActivity;
    private AdMobMediationAdapter myNetwork;

    @Before
    public void configure() throws Exception {
        // setup() takes the activity through create, start and resume, so the adapter is handed a
        // live activity.
        myActivity = Robolectric.buildActivity(Activity.class).setup().get();
        myNetwork = new AdMobMediationAdapter();
        // The asserts below show that "k" becomes the AdMob app id and "m" turns app muting on;
        // the other two flags are passed but not checked here.
        myNetwork.configure(myActivity, new JSONObject("{\"dff\":true,\"cdt\":true,\"m\":true,\"k\":\"pub-1\"}"));
        // These read fields on MobileAds directly, so they see what configure() wrote.
        assertEquals("pub-1", MobileAds.appId);
        assertTrue(MobileAds.isAppMuted);
        // The version is compared as text, so a change in what the adapter reports fails setup for
        // every test.
        assertEquals("11020000", myNetwork.getVersion(myActivity));
    }

    @Test
    public void aBannerLoadsAndATapIsRelayed() throws Exception {
        AdBannerAdapter banner = myNetwork.createBanner(myActivity, BannerSize.BANNER_320x50, true);
        banner.parseSettings(new JSONObject("{\"aui\":\"unit-1\"}"));
        // The load listener gets loaded and failed results; the adapter listener gets the
        // click-out, logged with its flag as "left true".
        banner.setEventListener(myLoadListener);
        banner.setAdapterListener((adapter, adFlag) -> myEvents.add("left " + adFlag));
        banner.load();
        // Checked before idling: the banner reports not ready until the main looper runs its
        // queued work.
        assertFalse(banner.isReady());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(banner.isReady());

        ((ViewGroup) banner.getView()).getChildAt(0).performClick();
        assertEquals(Arrays.asList("loaded", "left true"), myEvents);
        // After destroy() getView() returns null, so a caller cannot keep using the view past this
        // point.
        banner.destroy();
        assertNull(banner.getView());
    }

    @Test
    public void aManifestWithoutThePlayServicesVersionFailsTheInterstitialCheck() throws Exception {
        // the manifest's one application meta-data taken away
        shadowOf(myActivity.getPackageManager()).getInternalMutablePackageInfo(myActivity.getPackageName()).applicationInfo.metaData = null;
        // checkPermissions() is expected to throw; fail() catches the case where it returns
        // normally.
        try {
            myNetwork.createInterstitial(myActivity).checkPermissions();
            fail();
        } catch (PermissionException e) {
            // Matched by substring, so the text around the meta-data name may change; the message
            // is also the assertion's failure text.
            assertTrue(e.getMessage(), e.getMessage().contains("Missing meta-data 'com.google.android.gms.version'"));
        }
    }

    @Test
    public void anInterstitialLoadsShowsAndRelaysItsEventsAndAFailedLoad() throws Exception {
        AdInterstitialAdapter interstitial = myNetwork.createInterstitial(myActivity);
        // Passes here because Robolectric rebuilds package state for each test, so the meta-data
        // removed in the test above is present again.
        interstitial.checkPermissions();
        interstitial.parseSettings(new JSONObject("{\"aui\":\"unit-2\"}"));
        interstitial.setEventListener(myLoadListener);
        // Each callback logs one word, so the list shows the show sequence in order: opened, left,
        // closed.
        interstitial.setAdapterListener(new InterstitialListener() {
            @Override
            public void onAdLeftApplication(AdInterstitialAdapter adapter) {
                myEvents.add("left");
            }

            @Override
            public void onAdOpened() {
                myEvents.add("opened");
            }

            @Override
            public void onAdClosed(AdInterstitialAdapter adapter) {
                myEvents.add("closed");
            }
        });
        interstitial.load();
        // As with the banner, the load result arrives only once the main looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(interstitial.isReady());

        // show() uses up the loaded ad; isReady() is false at once, so showing again needs a new
        // load.
        interstitial.show();
        assertFalse(interstitial.isReady());
        // show() starts AdActivity with an intent. Robolectric does not launch started activities,
        // so the test takes that intent and builds the activity itself.
        Intent shown = shadowOf(myActivity).getNextStartedActivity();
        ActivityController<AdActivity> ad = Robolectric.buildActivity(AdActivity.class, shown).setup();
        ((ViewGroup) ad.get().findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertTrue(ad.get().isFinishing());
        // The activity is taken through the rest of its lifecycle before the list is checked, so
        // the close callback has had its chance to run.
        ad.pause().stop().destroy();
        assertEquals(Arrays.asList("loaded", "opened", "left", "closed"), myEvents);

        // AdMob refuses a request without an ad unit; the adapter relays it as an integration error
        interstitial.parseSettings(new JSONObject("{\"aui\":\"\"}"));
        // Reloading with an empty ad unit makes the request fail; the result again arrives only
        // after idling.
        interstitial.load();
        shadowOf(Looper.getMainLooper()).idle();
        // Index 4 is the first event after the four above; the error's text names the network, the
        // category INTEGRATION and the code 1.
        assertEquals("failed AdMob: INTEGRATION (1)", myEvents.get(4));
    }

    private final LoadListener myLoadListener = new LoadListener() {
        @Override
        public void onAdLoaded() {
            myEvents.add("loaded");
        }

        @Override
        public void onAdLoadFailed(MediationError error) {
            myEvents.add("failed " + error);
        }
    };
}
