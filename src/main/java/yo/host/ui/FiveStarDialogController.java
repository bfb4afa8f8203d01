/*
 * Builds and shows a rating prompt dialog from an inflated layout, in one of two modes chosen by
 * the static STAR_TRICK flag. With the flag off, a rate button opens the store rating page through
 * the owning MobileFragment. With it on, a star bar sends high ratings to the store page and low
 * ones to a support email, then dismisses the dialog. Showing the dialog marks the rate offer as seen
 * in OptionsGeneral, and both modes report the outcome to Host's tracker.
 */
package yo.host.ui;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.analytics.b_2;

import rs.lib.locale.RsLocale;

import yo.app.R;
import yo.app.activity.MainActivity;
import yo.app.activity.MobileFragment;
import yo.host.Host;
import yo.host.model.options.OptionsGeneral;

public class FiveStarDialogController implements DialogInterface.OnClickListener {

	private final MobileFragment myFragment;
	/**
	 * Assigned in show(); the rating listener and onClick dismiss it, so both rely on show() having
	 * run first.
	 */
	private AlertDialog myDialog;

	public static final int RATE_OFFER_AFTER_COUNTS = 30;
	/**
	 * Global switch between the rate-button mode and the star-bar mode; it is read each time
	 * show() runs.
	 */
	public static boolean STAR_TRICK = false;

	public FiveStarDialogController(MobileFragment f) {
		myFragment = f;
	}

	public void dispose() {
		
	}
	public void show(boolean force) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View layout = inflater.inflate(R.layout.five_star_dialog_layout, null);
		
		
		Button rateButton = (Button)layout.findViewById(R.id.rate_button);
		if (!STAR_TRICK) {
			rateButton.setText(RsLocale.get("Rate YoWindow"));
			rateButton.setOnClickListener(onRateButtonClick);
		}
		else {
			rateButton.setVisibility(View.GONE);
		}

		RatingBar bar = (RatingBar)layout.findViewById(R.id.ratingBar);
		if (STAR_TRICK) {
			bar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
				
				@Override
				public void onRatingChanged(RatingBar bar, float value, boolean changed) {
					analyticsOfferResult(true);

					// With myUpperBound at 4, a rating of 4 or 5 records the rate-click time and
					// opens the store page. A rating of 3 or lower opens the support email
					// instead.
					if (value >= myUpperBound) {
						OptionsGeneral.setRateClickedGmt();
						myFragment.openStoreRatePage();
					}
					else {
						myFragment.sendSupportEmail();
					}
					OptionsGeneral.setRateOfferSeen(true);

					myDialog.dismiss();
				}
			});
			bar.setVisibility(View.VISIBLE);
		}
		else {
			bar.setVisibility(View.GONE);
		}

		String s = "Thank you!";
		s = RsLocale.get(s);
		s = s + " " + ":-)";
		TextView t = (TextView)layout.findViewById(R.id.text_thanks);
		t.setText(s);
		
		builder.setView(layout);
		myDialog = builder.create();
		myDialog.show();
		// The offer counts as seen as soon as the dialog appears, even if the user never answers
		// it.
		OptionsGeneral.setRateOfferSeen(true);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		myDialog.dismiss();
	}
	/**
	 * 1 - 5
	 */
	private int myUpperBound = 4;

	private View.OnClickListener onRateButtonClick = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			OptionsGeneral.setRateClickedGmt();
			myFragment.openStoreRatePage();
			analyticsOfferResult(true);
		}
	};
		
	/**
	 * Sends Host's tracker an event built from "Action", "voteOffer" and "yes" or "no"; every call
	 * in this class passes true.
	 */
	private void analyticsOfferResult(boolean yes) {
		Host.geti().getTracker().a(new b_2.b_3()
        .a("Action")
        .b("voteOffer")
        .c(yes?"yes":"no")
        .a());
		
	}
	
	private MainActivity getActivity() {
		return myFragment.getMainActivity();
	}
}
