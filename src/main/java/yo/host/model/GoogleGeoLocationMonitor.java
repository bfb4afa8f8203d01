/*
 * Watches the device location while anything needs it and turns fixes into server location-info
 * lookups. updateWatching decides whether to watch from the watch-request count and pending
 * request tasks. Watching registers a connectivity receiver and connects the Play services client,
 * and geo tracking starts once connected. Tracking reads the last known location, then requests
 * updates. Fixes pass through isInfoLoadRequired, and igniteLocationInfoTask starts a
 * ServerLocationInfoLoadTask only when none is held. Its finish listener either stores the result
 * in the location manager's GeoLocationInfo and reports to the request tasks, or arms a one-shot
 * retry timer. All callbacks share myAndroidLocation, myLocationInfoTask, myRetryTimer and
 * myRetryCount.
 */
package yo.host.model;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.c_2;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.d;

import java.util.Arrays;
import java.util.List;

import rs.lib.D;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.RsUtil;
import rs.lib.util.Timer;

import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.location.geo.GeoLocationMonitor;
import yo.lib.model.location.geo.GeoLocationRequestTask;

/**
 * Tracks the device location with Google Play services.
 * Features:
 * - get the last known location when tracking starts and receive location updates afterwards.
 * - use high accuracy updates while location requests are pending, balanced power updates otherwise.
 * - load location info from the server if it is not yet downloaded for the last GeoLocation, or if the
 * location drifted away from the point where it was fetched last time.
 * - retry a failed location info load with growing intervals, and again when the network connects.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class GoogleGeoLocationMonitor extends GeoLocationMonitor implements c_2.b_2, c_2.c_3 {
	/**
	 * Lets the owner react to a failed Play services connection; when none is set,
	 * onConnectionError only logs the result.
	 */
	public static interface ConnectionErrorHandler {
		void onConnectionError(ConnectionResult result);
	}

	/**
	 * Smallest displacement, in meters, between updates while no request task is pending;
	 * setupLocationRequest drops it to 0 otherwise.
	 */
	private static final float MIN_DISTANCE_METERS = 500;
	/**
	 * Retry delays in seconds, indexed by myRetryCount: the first failure waits 1 s, the second 5
	 * s, the seventh 1800 s, and every later failure reuses the last entry, 1800 s.
	 */
	private static List<Integer> RETRY_INTERVALS_SEC = Arrays.asList(1, 5, 10, 60, 300, 900, 1800);
	private c_2 myGoogleApiClient;
	private LocationRequest myLocationRequest;
	private ConnectionErrorHandler myConnectionErrorHandler;
	/**
	 * Created on the first info-load failure; success, dispose and each new ignite stop it and
	 * drop it.
	 */
	private Timer myRetryTimer;
	private com.google.android.gms.location.c_2 myLocationListener = new com.google.android.gms.location.c_2() {
		@Override
		public void onLocationChanged(Location location) {
			int i;
			if (TRACE) {
				D.p("GeoLocationManager.onLocationChanged()");
				D.p("location: " + (location == null ? "null" : (location.getLatitude() + ", " + location.getLongitude()) +
						", accuracy=" + location.getAccuracy()));
			}
			// A null fix is ignored. A real one replaces myAndroidLocation even when no info load
			// follows.
			if (location != null) {
				myAndroidLocation = location;
				if (isInfoLoadRequired(location)) {
					// Stale info and any running load are dropped, so igniteLocationInfoTask,
					// which starts nothing while a task is held, starts a load for the new
					// position.
					myLocationInfo = null;
					if (myLocationInfoTask != null) {
						myLocationInfoTask.cancel();
						myLocationInfoTask = null;
					}
					igniteLocationInfoTask();
				}
				// Every pending request task gets the raw coordinates, whether or not an info load
				// was started.
				for (i = 0; i < myLocationRequestTasks.size(); i++) {
					GeoLocationRequestTask task = myLocationRequestTasks.get(i);
					task.onLocationCoordinatesReceived(location);
				}
			}
		}
	};
	/**
	 * Registered in startWatching and unregistered in stopWatching; both run only when
	 * myIsWatching flips, which keeps them paired.
	 */
	private BroadcastReceiver myBroadcastReceived = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				onConnectivityAction(context);
			}
		}
	};
	private EventListener onLocationInfoLoadFinish = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// The field is cleared before the handlers run, so a retry or new load they start is
			// not blocked by the finished task.
			ServerLocationInfoLoadTask task = myLocationInfoTask;
			myLocationInfoTask = null;
			task.onFinishSignal.remove(this);
			if (TRACE) D.p("onLocationInfoLoadFinish(), success=" + task.isSuccess() + ", error=" + task.getError());
			// A cancelled load neither retries nor reports to the request tasks.
			if (task.isCancelled()) return;
			if (task.getError() != null) {
				onLocationInfoError(task);
			} else {
				onLocationInfoLoadSuccess(task);
			}
		}
	};
	private EventListener onRetryTick = new EventListener() {
		@Override
		public void onEvent(Event event) {
			D.p("onRetryTick()");
			// Ignite discards this timer and loads info for the latest myAndroidLocation, not the
			// position that failed.
			igniteLocationInfoTask();
		}
	};
	private boolean myIsWatching = false;
	private boolean myIsGeoTracking = false;
	private ServerLocationInfoLoadTask myLocationInfoTask = null;
	/**
	 * Index into RETRY_INTERVALS_SEC; a successful load resets it to 0.
	 */
	private int myRetryCount = 0;
	/**
	 * Starts false, so the first broadcast that reports a connected network counts as a change and
	 * may ignite a load.
	 */
	private boolean myIsNetworkConnected = false;

	
	/**
	 * Only builds the client and registers this object for its callbacks; no location work happens
	 * until watching starts.
	 */
	public GoogleGeoLocationMonitor(LocationManager locationManager, Context context) {
		super(locationManager, context);
		// Google API client with the location services API
		myGoogleApiClient = new c_2.a_2(context)
				.a((c_2.b_2) this)
				.a((c_2.c_3) this)
				.a(d.a)
				.b();
	}

	@Override
	public void dispose() {
		// Stopping the timer and removing its listener keeps a pending retry from igniting a load
		// after disposal.
		if (myRetryTimer != null) {
			myRetryTimer.stop();
			myRetryTimer.onTick.remove(onRetryTick);
			myRetryTimer = null;
		}
		super.dispose();
	}

	@Override
	public void onConnected(Bundle bundle) {
		if (TRACE) D.p("GoogleGeoLocationMonitor.onConnected()");
		startGeoTracking();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		D.severe("GoogleGeoLocationMonitor.onConnectionFailed(), errorCode=" + result.c());
		onConnectionError(result);
	}

	@Override
	public void onConnectionSuspended(int cause) {
		D.severe("GoogleGeoLocationMonitor.onConnectionSuspended(), cause=" + cause);
		// Clearing the tracking flag first lets the next onConnected start tracking without the
		// already-tracking trace.
		stopGeoTracking();
		// reconnect
		myGoogleApiClient.c();
	}

	private void onConnectionError(ConnectionResult result) {
		if (myConnectionErrorHandler != null) {
			myConnectionErrorHandler.onConnectionError(result);
		} else {
			D.severe("Connection failed, result...\n" + result);
		}
	}

	@Override
	protected void updateWatching() {
		// Example: a watch count of 0 with one pending request task gives b = true, so watching
		// starts or stays on.
		boolean b = myWatchingRequestCount != 0 || myLocationRequestTasks.size() != 0;
		if (TRACE) D.p("GoogleGeoLocationMonitor.updateWatching(), b=" + b);
		if (myIsWatching == b) {
			// With the state unchanged, the request is still rebuilt, because the number of
			// pending tasks decides its priority and intervals.
			if (b && myIsGeoTracking) {
				updateTracking();
			}
			return;
		}
		myIsWatching = b;
		if (!b) {
			stopWatching();
		} else {
			startWatching();
		}
	}

	private void startWatching() {
		IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		myContext.registerReceiver(myBroadcastReceived, intentFilter);
		// connect, tracking starts in onConnected() unless already connected
		myGoogleApiClient.c();
		if (myGoogleApiClient.e()) {
			startGeoTracking();
		}
	}

	private void stopWatching() {
		if (TRACE) D.p("GeoLocationManager.stopWatching()");
		// The guard skips the already-stopped trace when tracking never started, for example when
		// the client never connected.
		if (myIsGeoTracking) stopGeoTracking();
		// disconnect
		myGoogleApiClient.d();
		myContext.unregisterReceiver(myBroadcastReceived);
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void startGeoTracking() {
		if (myIsGeoTracking) {
			D.severeStackTrace("GoogleGeoLocationMonitor.startTracking(), is already tracking");
		}
		// The flag is set even when permission is denied, so later stop and update calls treat
		// tracking as on.
		myIsGeoTracking = true;
		// Without fine location permission on API 23 and above, the pending request tasks fail at
		// once and no location is read or requested.
		if (Build.VERSION.SDK_INT >= 23 && myContext.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			onPermissionDenied();
			return;
		}
		// last known location
		myAndroidLocation = d.b.a(myGoogleApiClient);
		if (TRACE) {
			D.p("GoogleGeoLocationMonitor.startUpdating(), location: " +
					(myAndroidLocation == null ? "null" : (myAndroidLocation.getLatitude() + ", " + myAndroidLocation.getLongitude()) +
							", accuracy=" + myAndroidLocation.getAccuracy()));
		}
		// The last known location can start an info load before any update arrives.
		if (myAndroidLocation != null) {
			// Unlike a live fix, the last known location keeps the current myLocationInfo and only
			// replaces the running load.
			if (isInfoLoadRequired(myAndroidLocation)) {
				if (myLocationInfoTask != null) {
					myLocationInfoTask.cancel();
					myLocationInfoTask = null;
				}
				igniteLocationInfoTask();
			}
		}
		// One request object is reused by updateTracking; stopGeoTracking drops it so the next
		// start builds a fresh one.
		if (myLocationRequest == null) myLocationRequest = LocationRequest.a();
		setupLocationRequest(myLocationRequest);
		// request location updates
		d.b.a(myGoogleApiClient, myLocationRequest, myLocationListener);
	}

	private void onPermissionDenied() {
		// One shared error goes to each pending task, with no location and no info.
		RuntimeException error = new RuntimeException("Permission denied");
		for (int i = 0; i < myLocationRequestTasks.size(); i++) {
			myLocationRequestTasks.get(i).onLocationDetectionFinish(null, null, error);
		}
	}

	private void stopGeoTracking() {
		if (!myIsGeoTracking) {
			D.severeStackTrace("GoogleGeoLocationMonitor.stopTracking(), tracking is already stopped");
		}
		myIsGeoTracking = false;
		if (myGoogleApiClient.e()) {
			// remove location updates
			d.b.a(myGoogleApiClient, myLocationListener);
		}
		// Cleared after updates are removed, so setupLocationRequest must not be reached through
		// updateTracking until tracking starts again.
		myLocationRequest = null;
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void updateTracking() {
		if (!myIsGeoTracking) {
			D.severeStackTrace("GoogleGeoLocationMonitor.updateTracking(), tracking is not enabled, skipped");
			return;
		}
		// While the client is not ready or permission is missing, it returns silently and, unlike
		// startGeoTracking, fails no tasks.
		if (!myGoogleApiClient.e()) return;
		if (Build.VERSION.SDK_INT >= 23 && myContext.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		// re-request updates with the current settings
		d.b.a(myGoogleApiClient, myLocationListener);
		// Updates are removed and requested again with settings recomputed from the current task
		// count.
		setupLocationRequest(myLocationRequest);
		d.b.a(myGoogleApiClient, myLocationRequest, myLocationListener);
	}
	
	private void setupLocationRequest(LocationRequest request) {
		if (request == null) {
			D.severeStackTrace("request is null");
			return;
		}
		long minTime;
        float minDistanceMeters;
        int priotity;
        minTime = 300000L;
        minDistanceMeters = MIN_DISTANCE_METERS;
        // Example: no pending tasks gives a 300000 ms (5 min) interval, 500 m and priority 102.
        // One or more tasks, or mock locations, give 0 ms, 0 m and priority 100.
        if (myLocationRequestTasks.size() != 0 || DEBUG_MOCK_LOCATIONS) {
        	minTime = 0;
        	minDistanceMeters = 0;
        }
        // balanced power accuracy
        priotity = 102;
        if (myLocationRequestTasks.size() != 0 || DEBUG_MOCK_LOCATIONS) {
        	// high accuracy
        	priotity = 100;
        }
        request.a(priotity);
        if (TRACE) D.p("GoogleGeoLocationMonitor.setupLocationRequest(), minTime=" + minTime + ", minDistanceMeters=" +
        		minDistanceMeters + ", priority=" + priotity);
        // interval, fastest interval and smallest displacement
        request.a(minTime);
        request.b(minTime);
        request.a(minDistanceMeters);		
	}

	/**
	 * With stored coordinates, a load is needed only past 500 m of drift: 600 m gives true, 300 m
	 * false. Debug coordinates replace the fix when DEBUG_LOCATION is on.
	 */
	private boolean isInfoLoadRequired(Location location) {
		double latitude = location.getLatitude();
		double longitude = location.getLongitude();
		if (DEBUG_LOCATION) {
			latitude = debugLatitude;
			longitude = debugLongitude;
		}
		GeoLocationInfo locInfo = myLocationManager.getGeoLocationInfo();
		double oldLatitude = locInfo.getLatitude();
		double oldLongitude = locInfo.getLongitude();
		if (!Double.isNaN(oldLatitude) && !Double.isNaN(oldLongitude)) {
			double distanceMeters = RsUtil.getDistanceBetweenEarthCoordinatesInMeters(oldLatitude, oldLongitude, latitude, longitude);
			if (TRACE) D.p("GoogleGeoLocationMonitor.isInfoLoadRequired(), distance between location and last lastGeoLocation is " + distanceMeters + " meters");
			return distanceMeters > 500.0;
		}
		// With no stored coordinates (NaN), a load is needed only while none is running.
		return myLocationInfoTask == null;
	}

	private void onConnectivityAction(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		boolean b = activeNetwork != null && activeNetwork.isConnected();
		// Acts only when the connected state changes; regaining a network with a known position
		// loads info at once and cancels any pending retry.
		if (myIsNetworkConnected != b) {
			myIsNetworkConnected = b;
			if (TRACE) D.p("networkConnected=" + b);
			if (b && myAndroidLocation != null) {
				igniteLocationInfoTask();
			}
		}
	}

	private ServerLocationInfoLoadTask createLocationInfoTask(Location location) {
		double latitude = location.getLatitude();
		double longitude = location.getLongitude();
		if (DEBUG_LOCATION) {
			latitude = debugLatitude;
			longitude = debugLongitude;
		}
		ServerLocationInfoRequest request = new ServerLocationInfoRequest(null);
		// Coordinates are narrowed to float for the request; the debug override matches
		// isInfoLoadRequired.
		request.setCoordinates((float)latitude, (float)longitude);
		return new ServerLocationInfoLoadTask(request);
	}

	private void onLocationInfoLoadSuccess(ServerLocationInfoLoadTask task) {
		// The reset and timer drop make the next failure start again at the 1 s delay.
		myRetryCount = 0;
		if (myRetryTimer != null) {
			myRetryTimer.stop();
			myRetryTimer.onTick.remove(onRetryTick);
			myRetryTimer = null;
		}
		myLocationInfo = task.getInfo();
		if (myLocationInfo != null) {
			if (TRACE) D.p("id=" + myLocationInfo.getId() + ", name=" + myLocationInfo.getName());
			GeoLocationInfo geoLocation = myLocationManager.getGeoLocationInfo();
			// The stored point is the requested one, not the latest fix, so isInfoLoadRequired
			// measures drift from where info was actually fetched.
			geoLocation.setCoordinates(task.getRequest().getLatitude(), task.getRequest().getLongitude());
			geoLocation.setLocationId(myLocationInfo.getId());
			geoLocation.apply();
			onLastGeoLocationChange.dispatch(null);
		}
		// Each pending task is told detection finished, even when the server returned no info.
		for (int i = 0; i < myLocationRequestTasks.size(); i++) {
			GeoLocationRequestTask task2 = myLocationRequestTasks.get(i);
			task2.onLocationDetectionFinish(myAndroidLocation, myLocationInfo, task.getError());
		}
	}

	private void onLocationInfoError(ServerLocationInfoLoadTask task) {
		// Example: myRetryCount 2 gives 10 * 1000 = 10000 ms and becomes 3. At 7, the list size,
		// the count stays and the last entry gives 1800000 ms.
		int interval = RETRY_INTERVALS_SEC.get(RETRY_INTERVALS_SEC.size() - 1) * 1000;
		if (myRetryCount < RETRY_INTERVALS_SEC.size()) {
			interval = RETRY_INTERVALS_SEC.get(myRetryCount) * 1000;
			myRetryCount++;
		}
		D.p("onLocationInfoError(), retryIntervalMs=" + interval + ", myRetryCount=" + myRetryCount);
		if (myRetryTimer == null) {
			myRetryTimer = new Timer(1000, 1);
			myRetryTimer.onTick.add(onRetryTick);
		} else {
			// A reused timer is stopped before its new delay is set.
			myRetryTimer.stop();
		}
		myRetryTimer.setDelay(interval);
		D.p("myRetryTimer.start(), ms=" + interval);
		myRetryTimer.start();
	}

	private void igniteLocationInfoTask() {
		// A load needs a position; callers reach this before any fix only when the guards around
		// them miss it.
		if (myAndroidLocation == null) {
			D.severeStackTrace("igniteLocationInfoLoad(), myAndroidLocation is null, skipped");
			return;
		}
		// Any pending retry is dropped even when a held task prevents a new start, because that
		// task's finish will decide what follows.
		if (myRetryTimer != null) {
			myRetryTimer.stop();
			myRetryTimer.onTick.remove(onRetryTick);
			myRetryTimer = null;
		}
		if (myLocationInfoTask == null) {
			myLocationInfoTask = createLocationInfoTask(myAndroidLocation);
			myLocationInfoTask.onFinishSignal.add(onLocationInfoLoadFinish);
			if (TRACE) D.p("Start LocationInfo load for lat=" + myAndroidLocation.getLatitude() + ", lon=" + myAndroidLocation.getLongitude());
			myLocationInfoTask.start();
		}
	}

	/**
	 * Set the handler for Google API connection failures
	 */
	public void setConnectionErrorHandler(ConnectionErrorHandler value) {
		// May be null, in which case connection failures are only logged.
		myConnectionErrorHandler = value;
	}
}
