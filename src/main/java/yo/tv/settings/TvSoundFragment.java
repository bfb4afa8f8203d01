/*
 * Offers the sound volume as eleven single-choice rows, from 0% to 100% in steps of ten, with the
 * row nearest the stored volume checked. Picking a row writes the volume immediately, computed
 * from the row id.
 */
package yo.tv.settings;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import android.support.v4.content.ContextCompat;

import java.util.List;

import rs.lib.locale.RsLocale;

import yo.app.R;
import yo.host.model.options.OptionsSound;

@SuppressLint("NewApi")
public class TvSoundFragment extends GuidedStepFragment {
	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = RsLocale.get("Sound");
        String breadcrumb = null;
        String description = null;
        Drawable icon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_volume_up_white_48dp);
        return new GuidanceStylist.Guidance(title, description, breadcrumb, icon);
    }

	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		// Example: a stored volume of 0.57 gives 57; dividing by 10 gives 5.7, which rounds to 6,
		// so the 60% row (id 6) is checked.
		float volumePercent = OptionsSound.getVolume() * 100;
		for (int i = 0; i < 11; i++) {
			float k = i * 10;
			String title = (int)Math.floor(k) + "%";
			// checkSetId 1 puts every row in one set, so checking one row unchecks the others.
			GuidedAction action = new GuidedAction.Builder()
					.id((long) i)
					.title(title)
					.checkSetId(1)
					.build();
			// Only the step nearest the stored value is checked.
			if (i == Math.round(volumePercent / 10)) {
				action.setChecked(true);
			}
			actions.add(action);
		}
		super.onCreateActions(actions, savedInstanceState);
	}

	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		int actionId = (int)action.getId();
		// Ids run from 0 to 10, so they map back to 0.0 through 1.0. For example, the 70% row has
		// id 7 and stores 0.7.
		float volume = actionId / 10.0f;
		OptionsSound.setVolume(volume);
		super.onGuidedActionClicked(action);
	}

}
