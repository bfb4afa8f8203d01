package yo.lib.model.location.geo;

import android.content.Context;
import android.location.Location;

import java.util.ArrayList;

import rs.lib.D;
import rs.lib.event.Signal;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationManager;

/**
 * Follows where the device is. It watches while anyone asked it to (requestWatching, released by
 * releaseWatching) or a GeoLocationRequestTask waits for a position; a subclass does the tracking
 * in updateWatching(). When the place found moves to another location, the subclass stores it in
 * the manager's GeoLocationInfo and dispatches onLastGeoLocationChange.
 */
public abstract class GeoLocationMonitor {
	protected static final boolean TRACE = false;
	/**
	 * Debug switches: stand the fixed debug coordinates in for the device's, and ask for updates
	 * as fast as mock locations come.
	 */
	protected static final boolean DEBUG_LOCATION = false;
	protected static final boolean DEBUG_MOCK_LOCATIONS = false;
	protected static double debugLatitude = 51.51;
	protected static double debugLongitude = -0.13;

	public Signal onLastGeoLocationChange = new Signal();
	protected LocationManager myLocationManager;
	protected Context myContext;
	/**
	 * The last position the device reported, null before the first.
	 */
	protected Location myAndroidLocation;
	/**
	 * The location found for myAndroidLocation, null while unknown.
	 */
	protected LocationInfo myLocationInfo;
	protected ArrayList<GeoLocationRequestTask> myLocationRequestTasks = new ArrayList<GeoLocationRequestTask>();
	protected int myWatchingRequestCount = 0;

	public GeoLocationMonitor(LocationManager locationManager, Context context) {
		myLocationManager = locationManager;
		myContext = context;
	}

	/**
	 * Stops watching and cancels the request tasks still waiting.
	 */
	public void dispose() {
		ArrayList<GeoLocationRequestTask> tasks = new ArrayList<GeoLocationRequestTask>(myLocationRequestTasks);
		for (GeoLocationRequestTask task : tasks) {
			task.cancel();
		}
		myLocationRequestTasks.clear();
		myWatchingRequestCount = 0;
		updateWatching();
	}

	public void requestWatching() {
		myWatchingRequestCount++;
		updateWatching();
	}

	public void releaseWatching() {
		if (myWatchingRequestCount == 0) {
			D.severeStackTrace("GeoLocationMonitor.releaseWatching(), not watching");
			return;
		}
		myWatchingRequestCount--;
		updateWatching();
	}

	void addRequestTask(GeoLocationRequestTask task) {
		myLocationRequestTasks.add(task);
		updateWatching();
	}

	void removeRequestTask(GeoLocationRequestTask task) {
		if (!myLocationRequestTasks.remove(task)) return;
		updateWatching();
	}

	/**
	 * Starts or stops tracking to match the watch requests and the waiting request tasks.
	 */
	protected abstract void updateWatching();
}
