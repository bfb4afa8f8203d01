/*
 * Builds a LicenseManager directly, without a test runner or a host, and checks the free-edition
 * limits it starts with. It then reports a purchase through setUnlimitedPurchased and checks that
 * the limits lift and onChange fires.
 */
package yo.host.model;

import org.junit.Test;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import yo.lib.stage.landscape.LandscapeInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The licence: the free edition with its limits until the unlock service reports the purchase.
 */
public class LicenseManagerTest {

    @Test
    public void theFreeEditionLimitsForecastAndLandscapesUntilAPurchaseIsReported() {
        LicenseManager licence = new LicenseManager();
        assertTrue(HostModel.isFree());
        assertTrue(licence.isFree());
        assertFalse(licence.isNoAdsPurchased());
        assertEquals(LicenseManager.FREE_FORECAST_DAYS_COUNT, licence.getLimitedDaysCount());
        assertTrue(licence.isLandscapeLimited(LandscapeInfo.NATIVE_ID_PREFIX + "town"));
        assertFalse(licence.isLandscapeLimited(LandscapeInfo.NATIVE_ID_PREFIX + "village"));
        // A path outside the native prefix, such as a landscape file on storage, is not limited.
        assertFalse(licence.isLandscapeLimited("/sdcard/yo/landscapes/mine.yla"));

        // An array, so the anonymous listener can count into a final local.
        final int[] changes = {0};
        licence.onChange.add(new EventListener() {
            @Override
            public void onEvent(Event e) {
                changes[0]++;
            }
        });
        // what the unlock service's callbacks do on a purchase
        licence.setUnlimitedPurchased(true);
        // One purchase report must fire exactly one change event.
        assertEquals(1, changes[0]);
        assertFalse(licence.isFree());
        assertTrue(licence.isNoAdsPurchased());
        assertEquals(-1, licence.getLimitedDaysCount());
        assertFalse(licence.isLandscapeLimited(LandscapeInfo.NATIVE_ID_PREFIX + "town"));
    }
}
