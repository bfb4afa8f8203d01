/*
 * Abstract base for the fragment that MainActivity hosts; it exposes the pause, destroy-request
 * and root-view state and declares the activity callbacks each subclass must handle.
 */
package yo.app.activity;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;

public abstract class MainFragment extends Fragment {

	protected boolean myIsDestroyRequested = false;
	/**
	 * Starts true, matching MainActivity's initial paused state.
	 */
	protected boolean myIsPaused = true;
	protected View myView;

	public MainActivity getMainActivity() {
		return (MainActivity) getActivity();
	}

	public boolean isDestroyRequested() {
		return myIsDestroyRequested;
	}

	public boolean isPaused() {
		return myIsPaused;
	}

	public View getMyView() {
		return myView;
	}

	public abstract void onNewIntent(Intent intent);
	
	public abstract void onWindowFocusChanged(boolean hasFocus);
	
	public abstract void onPostResume();
	
	public abstract boolean onBackPressed();
}
