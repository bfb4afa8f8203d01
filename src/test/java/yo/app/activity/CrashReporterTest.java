package yo.app.activity;

import net.hockeyapp.android.b_2;
import net.hockeyapp.android.h;
import net.hockeyapp.android.k;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import yo.host.model.HostModel;
import yo.start.StartRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The beta build's tools on the main screen: the update check at creation, the crash reports and the usage time
 * while the screen shows, all with the crash reporter's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {
    @Test
    public void theBetaBuildChecksForUpdatesRegistersCrashReportsAndTracksUsage() throws Exception {
        int checks = k.checks.size();
        int registrations = b_2.registrations.size();
        long usageMs = h.usageMs;

        ActivityController<MainActivity> controller = FreeEditionFixture.launch(FreeEditionFixture.LONDON);
        StartRun.idle(1);
        controller.pause();

        assertEquals(checks + 1, k.checks.size());
        assertEquals(HostModel.getHockeyAppId(), k.checks.get(checks));
        assertEquals(HostModel.getHockeyAppId(), b_2.registrations.get(registrations));
        assertTrue(h.usageMs - usageMs >= 1000);
    }
}
