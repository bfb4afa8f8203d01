/*
 * Lets the user enter a redeem code and grants the unlimited license when the redemption result
 * lists the matching feature. start() shows the input dialog, and OK trims the text and passes it
 * with myBatchCodeListener to b_2.a_2.a. That listener's callbacks set the license flag on success
 * and report the outcome through displayResult. Every dialog here restores the fragment's
 * immersive mode when dismissed.
 */
package yo.app.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.b.a.b_2;
import com.b.a.c_2;
import com.b.a.g;
import com.b.a.j;
import com.b.a.k;
import com.b.a.m;

import rs.lib.D;
import rs.lib.locale.RsLocale;

import yo.app.R;
import yo.host.Host;

public class RedeemController {
	private MobileFragment myFragment;

	public RedeemController(MobileFragment fragment) {
		myFragment = fragment;
	}

	@SuppressLint("InflateParams")
	public void start() {
		AlertDialog.Builder builder = new AlertDialog.Builder(myFragment.getActivity());
		View view = LayoutInflater.from(myFragment.getActivity()).inflate(R.layout.redeem_code_layout, null);
		builder.setView(view);
		final EditText editText = (EditText)view.findViewById(R.id.editText);
		editText.setText("");

		builder.setPositiveButton(RsLocale.get("OK"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Leading and trailing spaces are removed, so " AB12 " is sent as "AB12"; an empty
				// field is still sent.
				String code = editText.getText().toString().trim();
				asyncRedeemCode(code);
			}
		});

		builder.setNegativeButton(RsLocale.get("Cancel"), null);
		AlertDialog d = builder.create();
		d.setTitle(RsLocale.get("Redeem code"));
		d.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				myFragment.updateImmersiveMode();
			}
		});

		d.show();
	}

	private void asyncRedeemCode(String code) {
		D.p("asyncRedeemCode(), code: \"" + code + "\"");
		b_2.a_2.a(code, myBatchCodeListener);
	}

	/**
	 * Shows the grant message when success is true, otherwise "Unexpected code".
	 */
	private void displayResult(boolean success) {
		AlertDialog.Builder builder = new AlertDialog.Builder(myFragment.getActivity());

		String s = success ? RsLocale.get("Full Version privilege granted.") + "\n" + RsLocale.get("Advertising removed, no limitations."): RsLocale.get("Unexpected code");
		builder.setMessage(s);
		builder.setTitle("YoWindow");

		AlertDialog d = builder.create();
		d.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				myFragment.updateImmersiveMode();
			}
		});

		d.show();
	}

	private c_2 myBatchCodeListener = new c_2() {

		@Override
		public void onRedeemCodeSuccess(String code, m redeemResult) {
			D.p("onRedeemCodeSuccess(), code=" + code);
			boolean ok = false;
			// ok holds whether the last listed feature reference equals "UNLIMITED"; an empty list
			// leaves it false.
			for (k f: redeemResult.c()) {
				String ref = f.b();
				D.p("featureRef=" + ref + ", value=" + f.a());
				ok = "UNLIMITED".equals(ref);
			}

			if (ok) {
				Host.geti().getModel().getLicenseManager().setUnlimitedPurchased(true);
			}
			displayResult(ok);
		}

		@Override
		public void onRedeemCodeFailed(String code, j failureReason, g redeemError) {
			D.p("onRedeemCodeFailed(), code=" + code + ", reason=" + failureReason);
			displayResult(false);
		}

	};


}
