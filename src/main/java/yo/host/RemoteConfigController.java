package yo.host;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;

import rs.lib.D;
import rs.lib.event.Signal;

/**
 * The switches the program takes from Firebase Remote Config: whether the BribeTra ad network serves ads, and its
 * interstitials. Both are off until a fetch brings other values; onChange tells of each fetch that did.
 */
public class RemoteConfigController {
	private static final String KEY_BRIBETRA_ENABLED = "bribetra_enabled";
	private static final String KEY_BRIBETRA_INTERSTITIAL_ENABLED = "bribetra_interstitial_enabled";
	/**
	 * Fetched values are kept for 12 hours.
	 */
	private static final long CACHE_EXPIRATION_SEC = 12 * 3600;

	public Signal onChange = new Signal();
	private final FirebaseRemoteConfig myConfig;

	private OnCompleteListener<Void> onFetchComplete = new OnCompleteListener<Void>() {
		@Override
		public void onComplete(Task<Void> task) {
			if (!task.isSuccessful()) {
				D.p("RemoteConfigController, fetch failed: " + task.getException());
				return;
			}
			myConfig.activateFetched();
			onChange.dispatch(null);
		}
	};

	public RemoteConfigController() {
		myConfig = FirebaseRemoteConfig.getInstance();
		HashMap<String, Object> defaults = new HashMap<String, Object>();
		defaults.put(KEY_BRIBETRA_ENABLED, false);
		defaults.put(KEY_BRIBETRA_INTERSTITIAL_ENABLED, false);
		myConfig.setDefaults(defaults);
	}

	/**
	 * Main thread. The result comes while the activity runs.
	 */
	public void fetch(Activity activity) {
		myConfig.fetch(CACHE_EXPIRATION_SEC).addOnCompleteListener(activity, onFetchComplete);
	}

	public boolean isBribeTraEnabled() {
		return myConfig.getBoolean(KEY_BRIBETRA_ENABLED);
	}

	public boolean isBribeTraInterstitialEnabled() {
		return myConfig.getBoolean(KEY_BRIBETRA_INTERSTITIAL_ENABLED);
	}
}
