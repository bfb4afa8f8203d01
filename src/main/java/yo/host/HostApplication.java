package yo.host;

import android.app.Application;

import rs.lib.DeviceProfile;
import rs.lib.RsSystemContext;
import rs.lib.bitmap.BitmapManager;

/**
 * The program's Android application (named in the manifest): it starts the program before any of its components
 * runs.
 */
public class HostApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		RsSystemContext.initialize(this);
		BitmapManager.instantiate(this);
		DeviceProfile.init(this);
		Host host = new Host(this);
		RsSystemContext.geti().analyticsTracker = host.getTracker();
		host.start();
	}
}
