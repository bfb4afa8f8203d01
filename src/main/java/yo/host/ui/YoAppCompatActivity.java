/*
 * Base activity that looks up the layout's toolbar_actionbar Toolbar on first request and installs
 * it as the support action bar. It also offers a static up-navigation helper. The helper takes an
 * up intent from the activity, or one built toward the fallback class, and calls onBackPressed
 * when neither yields one.
 */
package yo.host.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import yo.app.R;

public class YoAppCompatActivity extends AppCompatActivity {
	private Toolbar myActionBarToolbar;
	
	/**
	 * The toolbar is cached after the first lookup that finds it. A layout without it returns null
	 * and is searched again on every call, so call this after setContentView.
	 */
	protected Toolbar getActionBarToolbar() {
		if (myActionBarToolbar == null) {
			myActionBarToolbar = (Toolbar)findViewById(R.id.toolbar_actionbar);
			if (myActionBarToolbar != null)
				setSupportActionBar(myActionBarToolbar);
		}
		
		return myActionBarToolbar;
	}

	public static void navigateUpOrBack(Activity activity, Class<? extends Activity> closeToClassIfUpNotSupported) {
		Intent upIntent = NavUtils.getParentActivityIntent(activity);
		if (upIntent == null && closeToClassIfUpNotSupported != null) {
			try {
				// A missing fallback class is only logged; upIntent stays null, so the method
				// falls back to back navigation.
				upIntent = NavUtils.getParentActivityIntent(activity, closeToClassIfUpNotSupported);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		if (upIntent == null) {
			activity.onBackPressed();
		}
		else if (NavUtils.shouldUpRecreateTask(activity, upIntent)) {
			// This activity is NOT part of this app's task, so create a new task
			// when navigating up, with a synthesized back stack.
			TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(activity);
			// Add all of this activity's parents to the back stack
			taskStackBuilder.addNextIntentWithParentStack(upIntent);
			// Navigate up to the closest parent
			taskStackBuilder.startActivities();
		} 
		else {
			// This activity is part of this app's task, so simply
			// navigate up to the logical parent activity.
			NavUtils.navigateUpTo(activity, upIntent);
		}
		
	}

}
