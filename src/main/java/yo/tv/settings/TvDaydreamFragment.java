/*
 * Shows a leanback guided-step screen that explains daydream setup, with no actions of its own.
 * Its guidance panel uses a custom layout. The help text in that layout is built from an HTML
 * string resource, and the inner image getter supplies the inline icons.
 */
package yo.tv.settings;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import rs.lib.locale.RsLocale;

import yo.app.R;

@SuppressLint("NewApi")
public class TvDaydreamFragment extends GuidedStepFragment {
	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = RsLocale.get("Daydream");
        String breadcrumb = "YoWindow";
        Drawable icon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_system_daydream_white_48dp);
        return new GuidanceStylist.Guidance(title, null, breadcrumb, icon);
    }

	@Override
	public GuidanceStylist onCreateGuidanceStylist() {
		// The anonymous stylist swaps in its own layout, then fills the help view once the base
		// class has inflated and bound it. The layout must contain a TextView with id help, or the
		// cast or setText call cannot succeed.
		return new GuidanceStylist(){

			@Override
			public int onProvideLayoutId() {
				int layoutResourceId = R.layout.tv_daydream_guidance;
				return layoutResourceId;
			}

			@Override
			public View onCreateView(LayoutInflater inflater, ViewGroup container,
					GuidanceStylist.Guidance guidance) {
				View view = super.onCreateView(inflater, container, guidance);
				TextView help = (TextView)view.findViewById(R.id.help);
				// This fromHtml overload, which takes flags, exists only from API level 24. The
				// class-level NewApi suppression covers it.
				help.setText(Html.fromHtml(TvDaydreamFragment.this.getString(R.string.daydream_help), 
						Html.FROM_HTML_MODE_COMPACT, new ImageGetter(), null));
				return view;
			}
			
		};
	}

	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		super.onCreateActions(actions, savedInstanceState);
	}
	
	private class ImageGetter implements Html.ImageGetter {

		@Override
		public Drawable getDrawable(String action) {
			int resourceId = 0;
			if (action.equals("settings")) {
				resourceId = R.drawable.ic_settings_white_24px;
			}
			else if (action.equals("daydream")) {
				resourceId = R.drawable.ic_settings_system_daydream_white_24px;
			}
			else return null;
			Drawable drawable = getResources().getDrawable(resourceId);
			// A drawable's bounds start empty, so without this the inline image would be drawn
			// with zero size.
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			return drawable;
		}
		
	}
	
}
