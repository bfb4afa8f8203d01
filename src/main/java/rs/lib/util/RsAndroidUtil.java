package rs.lib.util;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;

/**
 * Android based helpers.
 */
public class RsAndroidUtil {
	private static final double MB = 1024 * 1024;

	public static boolean isTv(Context context) {
		UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
		return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
	}

	/** True when the GPS or the network location provider is on. */
	public static boolean isLocationServicesEnabled(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) return false;
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/** Heap the VM may still give this process, in megabytes: the limit less what is in use. */
	public static double getAvailableMemoryMb() {
		Runtime rt = Runtime.getRuntime();
		long used = rt.totalMemory() - rt.freeMemory();
		return (rt.maxMemory() - used) / MB;
	}

	/** The VM's heap limit in megabytes. */
	public static double getMaxMemoryMb() {
		return Runtime.getRuntime().maxMemory() / MB;
	}

	/** True when some activity can handle the intent. */
	public static boolean isCallable(Context context, Intent intent) {
		return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	public static boolean isPackageInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
