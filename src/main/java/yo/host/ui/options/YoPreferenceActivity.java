package yo.host.ui.options;

import android.os.Bundle;
import android.view.MenuItem;

import yo.host.ui.YoAppCompatActivity;

/**
 * Base of the settings screens. A subclass adds its YoPreferenceFragment to android.R.id.content
 * in onCreate; the fragment's layout (set by preferenceTheme in the screens' theme) holds the
 * toolbar_actionbar Toolbar, which becomes the action bar with an up button.
 */
public class YoPreferenceActivity extends YoAppCompatActivity {

	/**
	 * The fragment added in onCreate gets its view in onStart, which runs before this.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (getActionBarToolbar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			navigateUpOrBack(this, null);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
