/*
 * Mobile variant of App bound to a MobileFragment. Permission requests are handed to that
 * fragment, and the ad banner views are looked up by id in the fragment's root view on each call.
 */
package yo.app.activity;

import android.view.ViewGroup;
import android.widget.TextView;

import yo.app.App;
import yo.app.PermissionCallback;
import yo.app.R;

public class MobileApp extends App {

	/**
	 * Passes the fragment's activity to App and keeps the fragment, which the other methods cast
	 * back to MobileFragment.
	 */
	public MobileApp(MobileFragment fragment) {
		super(fragment.getActivity());
		myFragment = fragment;
	}
	
	public void dispose() {
		super.dispose();
	}
	
	
	public void atomicRequestLocationPermission(PermissionCallback callback) {
		((MobileFragment)myFragment).atomicRequestLocationPermission(callback);
	}
	
	public void requestExternalStoragePermission(PermissionCallback callback) {
		((MobileFragment)myFragment).requestExternalStoragePermission(callback);
	}
	
	public ViewGroup getBannerContainer() {
		return (ViewGroup)((MobileFragment)myFragment).getMyView().findViewById(R.id.ads_container);
	}
	
	public TextView getBannerRemoveTextView() {
		return (TextView)((MobileFragment)myFragment).getMyView().findViewById(R.id.ads_remove_text);
	}


}
