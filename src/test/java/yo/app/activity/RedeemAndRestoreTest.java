/*
 * Each test launches the main screen with London as the home and calls the fragment's entry
 * points, redeemCode and restorePrivileges, directly. It then reads the dialog text through
 * FreeEditionFixture.lastMessage and checks that the licence manager still reports free. Every
 * attempt in these tests is expected to be refused.
 */
package yo.app.activity;

import android.Manifest;
import android.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import yo.host.Host;
import yo.start.StartRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Redeem a code and restore privileges, from the main screen as the settings' results start them, against the
 * unlock stand-in, which answers unpaid: the codes' messages show and the licence stays free.
 */
@RunWith(RobolectricTestRunner.class)
public class RedeemAndRestoreTest {
    @After
    public void reset() {
        // Runs after every test, failed ones too, so that the fixture's state does not carry over
        // into the next test.
        FreeEditionFixture.reset();
    }

    @Test
    public void aCodeIsRefusedWithTheCodesMessageAndSoIsAnEmptyOne() throws Exception {
        MobileFragment fragment = FreeEditionFixture.fragment(FreeEditionFixture.launch(FreeEditionFixture.LONDON));

        fragment.redeemCode();
        FreeEditionFixture.enterCode("NOT-A-CODE");
        assertEquals("Unexpected code", FreeEditionFixture.lastMessage());

        fragment.redeemCode();
        // A code made only of spaces gets the same message as a malformed one.
        FreeEditionFixture.enterCode("   ");
        assertEquals("Unexpected code", FreeEditionFixture.lastMessage());
        assertTrue(Host.geti().getModel().getLicenseManager().isFree());
    }

    @Test
    public void aRestoreFindsNothingAndARefusedPermissionGetsTheSameMessage() throws Exception {
        MobileFragment fragment = FreeEditionFixture.fragment(FreeEditionFixture.launch(FreeEditionFixture.LONDON));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        fragment.restorePrivileges();
        // Lets the app run so that the restore's answer can show its message before it is read.
        StartRun.idle(1);
        assertEquals("No privileges available", FreeEditionFixture.lastMessage());

        // without the permission the unlock service is never asked: the message shows at once
        AlertDialog restored = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.GET_ACCOUNTS);
        // A new controller started directly, with the permission now denied.
        new RestorePrivilegesController(fragment).start();
        assertNotSame(restored, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("No privileges available", FreeEditionFixture.lastMessage());
        // Neither restore changed the licence.
        assertTrue(Host.geti().getModel().getLicenseManager().isFree());
    }
}
