package yo.tv;

import android.Manifest;
import android.content.pm.PackageManager;

import yo.app.App;
import yo.app.PermissionCallback;

/**
 * App bound to a TvRootFragment. A TV asks no permission of its own: each callback is answered at once with whether
 * the permission is already granted.
 */
public class TvApp extends App {

	public TvApp(TvRootFragment fragment) {
		super(fragment.getActivity());
		myFragment = fragment;
	}

	@Override
	public void atomicRequestLocationPermission(PermissionCallback callback) {
		callback.onResult(isGranted(Manifest.permission.ACCESS_FINE_LOCATION));
	}

	@Override
	public void requestExternalStoragePermission(PermissionCallback callback) {
		callback.onResult(isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE));
	}

	private boolean isGranted(String permission) {
		return myContext.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}
}
