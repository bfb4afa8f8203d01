/*
 * Restores earlier purchases and tells the user the outcome in a dialog. start() first checks the
 * GET_ACCOUNTS permission; without it the failure dialog is shown at once, otherwise
 * myBatchRestoreListener is handed to b_2.a_2.a. The listener's callbacks both end in
 * displayResult(), and a success that contains an "UNLIMITED" entry also sets the license
 * manager's unlimited flag first.
 */
package yo.app.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import com.b.a.b_2;
import com.b.a.d_2;
import com.b.a.j;
import com.b.a.k;

import java.util.List;

import rs.lib.D;
import rs.lib.locale.RsLocale;

import yo.host.Host;

public class RestorePrivilegesController {

	private MobileFragment myFragment;

	public RestorePrivilegesController(MobileFragment controller) {
		myFragment = controller;
	}

	public void start() {
		// Runtime permissions exist only from API 23; older devices hold the permission from
		// install, so they skip straight to the restore.
		if (Build.VERSION.SDK_INT >= 23 && myFragment.getMainActivity().checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
			// No permission. Just notify about failure
			D.p("No permission for GET_ACCOUNTS granted");
			displayResult(false);
		}
		else {
			// From here the outcome arrives only through onRestoreSucceed or onRestoreFailed
			// below.
			b_2.a_2.a(myBatchRestoreListener);
		}
	}

	private d_2 myBatchRestoreListener = new d_2() {
		@Override
		public void onRestoreSucceed(List<k> eList) {
			D.p("BatchRestoreListener.onRestoreSucceed()");
			// One matching entry is enough, and duplicates change nothing: for entries with b()
			// values ["X", "UNLIMITED"] the result is true.
			boolean privilegeFound = false;
			if(!eList.isEmpty()) {
				for (k entitlements : eList) {
					String ref = entitlements.b();
					D.p("featureRef=" + ref + ", value=" + entitlements.a());
					// Calling equals on the literal keeps a null b() value from throwing.
					if ("UNLIMITED".equals(ref)) {
						privilegeFound = true;
					}
				}
			} else {
				D.p("Features are empty");
			}

			if(privilegeFound) {
				// The flag is only ever set here, never cleared, so a later restore that finds
				// nothing leaves an earlier purchase in place.
				Host.geti().getModel().getLicenseManager().setUnlimitedPurchased(true);
			}
			displayResult(privilegeFound);
		}

		@Override
		public void onRestoreFailed(j aEx) {
			D.p("onRestoreFailed()");
			displayResult(false);
		}
	};

	private void displayResult(boolean hasPrivileges) {
		AlertDialog.Builder ad = new AlertDialog.Builder(myFragment.getActivity());
		String message = hasPrivileges ? RsLocale.get("Full Version privilege granted.") + "\n" + RsLocale.get("Advertising removed, no limitations.") : RsLocale.get("No privileges available");
		ad.setMessage(message);
		ad.setTitle("YoWindow");
		AlertDialog dialog = ad.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Showing the dialog can disturb the fragment's immersive mode, so it is reapplied
				// once the dialog closes.
				myFragment.updateImmersiveMode();
			}
		});

		dialog.show();
	}

}
