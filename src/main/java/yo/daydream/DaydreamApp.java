/*
 * Adapts the shared App for use inside YoDreamService by answering both permission requests as
 * granted without asking and looking up banner views in the service's own content view.
 */
package yo.daydream;

import android.view.ViewGroup;
import android.widget.TextView;

import yo.app.App;
import yo.app.PermissionCallback;
import yo.app.R;

public class DaydreamApp extends App {
	private YoDreamService myService;

	public DaydreamApp(YoDreamService context) {
		super(context);
		myService = context;
	}

	@Override
	public void atomicRequestLocationPermission(PermissionCallback callback) {
		callback.onResult(true);
		
	}

	@Override
	public void requestExternalStoragePermission(PermissionCallback callback) {
		callback.onResult(true);
	}

	@Override
	public ViewGroup getBannerContainer() {
		// The cast assumes the layout the service has already set contains these ids; a missing
		// view gives null.
		return (ViewGroup)myService.findViewById(R.id.ads_container);
	}
	
	@Override
	public TextView getBannerRemoveTextView() {
		return (TextView)myService.findViewById(R.id.ads_remove_text);
	}

}
