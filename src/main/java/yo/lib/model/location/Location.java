/*
 * Binds one displayed location to a logical id, which may be the virtual home id, and republishes
 * its changes as batched LocationDelta events on onChange. setLocationId resolves the id through
 * the manager, subscribes to the resolved LocationInfo and to the LocationWeather, and flags a
 * switch. Info, geo-location and home changes from other listeners are queued onto the thread
 * controller captured in the constructor, so deltas are built and applied on that thread. Changes
 * accumulate through requestDelta and are published and cleared only by apply. Metar load tasks
 * are followed so that a changed server digest forces a reload of server location info.
 */
package yo.lib.model.location;

import org.json.JSONObject;

import rs.lib.D;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.json.JsonUtil;
import rs.lib.task.NewTaskEvent;
import rs.lib.task.TaskEvent;
import rs.lib.thread.IThreadController;
import rs.lib.thread.RsThreadManager;
import rs.lib.util.RsUtil;

import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.location.weather.LocationWeatherDelta;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherRequest;

public final class Location {
	public static String ID_HOME = "#home";
	public static String ID_GEO_LOCATION = "#geoLocation";
	public Signal onChange;
	public LocationWeather weather;
	public String name;
	private LocationDelta myDelta;
	private String myLocationId;
	private String myResolvedId;
	private IThreadController myThreadController;
	/**
	 * The delta is read on the dispatching thread but handled on this location's own thread; a
	 * null controller means dispose already ran, so the event is dropped.
	 */
	private EventListener onResolvedInfoChange = new EventListener() {
        public void onEvent(Event event) {
			final LocationInfoDelta delta = (LocationInfoDelta)((DeltaEvent)event).delta;
			if(myThreadController == null) return;
			myThreadController.queueEvent(new Runnable() { public void run() {
				onLocationInfoChange(delta); }});
        }
    };

    private EventListener onGeoLocationInfoChange = new EventListener() {
        public void onEvent(Event event) {
        	if(!isGeoLocation()) return;
        	// The geo location may have moved home to a different id, so the resolved id is
        	// recomputed before anything else, and an id without collected info is ignored.
        	myResolvedId = resolveId(myLocationId);
        	if (LocationInfoCollection.geti().get(myResolvedId) == null) return;
			final LocationInfoDelta delta = (LocationInfoDelta)((DeltaEvent)event).delta;
			if(myThreadController == null) return;
			myThreadController.queueEvent(new Runnable() { public void run() {
				onLocationInfoChange(delta); }});
        }
    };

    private EventListener onWeatherChange = new EventListener() {
        public void onEvent(Event event) {
			LocationWeatherDelta delta = (LocationWeatherDelta)((DeltaEvent)event).delta;
			LocationDelta ld = requestDelta();
			if(ld.weather != null) {
				// we already have weather delta set
				delta = new LocationWeatherDelta();
				// Rather than merge two partial deltas, the pending one is replaced by a delta
				// that marks all weather as changed.
				delta.all = true;
			}
			ld.weather = delta;
			apply();
        }
    };

    private EventListener onMetarTaskLaunch = new EventListener() {
        public void onEvent(Event event) {
			NewTaskEvent e = (NewTaskEvent) event;
			// Tasks launched while the resolved id has no info are not followed.
			if (LocationInfoCollection.geti().get(myResolvedId) == null) return;
			WeatherLoadTask task = (WeatherLoadTask) e.getTask();
			task.onFinishSignal.add(onMetarTaskFinish);
			
		}
	};

	private EventListener onMetarTaskFinish = new EventListener() {
		@Override
		public void onEvent(Event event) {
			WeatherLoadTask task = (WeatherLoadTask) ((TaskEvent)event).getTask();
			task.onFinishSignal.remove(onMetarTaskFinish);
			// A finished task for another id, for example one started before a switch, is ignored;
			// the finish listener has already removed itself.
			if (!task.getRequest().locationId.equals(myResolvedId)) return;
			handleMetarInfoInMainThread(task);
		}
    };

    
    private EventListener onLocationManagerChange = new EventListener() {
        public void onEvent(Event event) {
			DeltaEvent de = (DeltaEvent)event;
			LocationManagerDelta delta = (LocationManagerDelta)de.delta;
			// Only home-related manager changes matter; the re-resolution runs on this location's
			// thread.
			if (delta.all || delta.home) {
				
				if (myThreadController == null) {
					D.severeStackTrace();
				}
				else
					myThreadController.queueEvent(new Runnable() { public void run() {
						// Checked again inside the runnable because dispose may run between
						// queuing and running.
						if (myThreadController == null) return;
				        String resolvedId = resolveId(myLocationId);
				        // If home still resolves to the same id (for example after a
				        // selection-only change), nothing is redone.
				        if (RsUtil.equal(myResolvedId, resolvedId)) return;
						LocationInfo oldInfo = LocationInfoCollection.geti().get(myResolvedId);
						if (oldInfo != null) oldInfo.onChange.remove(onResolvedInfoChange);
						myResolvedId = resolvedId;
						LocationInfo newInfo = LocationInfoCollection.geti().get(resolvedId);
						if (newInfo == null) throw new RuntimeException("info is null, id=" + myLocationId + ", resolvedId=" + resolvedId);
						newInfo.onChange.add(onResolvedInfoChange);
						weather.onLocationSwitch();
						weather.apply();
						// Both home and all are flagged so listeners refresh fully after the home
						// target changes.
						myDelta = requestDelta();
						myDelta.home = true;
						myDelta.all = true;
						apply();
						
					}});
			}
		}
	};
	private LocationManager myLocationManager;
	private boolean myIsListeningHomeChange = false;
	private boolean myIsFun = true;
	
	/**
	 * Must be constructed on a thread that has a controller, otherwise it throws; that controller
	 * later runs every queued event.
	 */
	public Location(LocationManager locationManager, String name) {
		myLocationManager = locationManager;
		this.name = name;
		myLocationManager.getGeoLocationInfo().onChange.add(onGeoLocationInfoChange);
		myThreadController = RsThreadManager.getCurrentThreadController();
		if (myThreadController == null) throw new RuntimeException("threadController is null");
		weather = new LocationWeather(this);
		weather.current.metar.onNewTask.add(onMetarTaskLaunch);
		onChange = new Signal();
	}

	public void dispose() {
		if (myResolvedId != null) {
			LocationInfo locationInfo = LocationInfoCollection.geti().get(myResolvedId);
			if (locationInfo != null) {
				locationInfo.onChange.remove(onResolvedInfoChange);
				weather.onChange.remove(onWeatherChange);
			}
		}
		
		weather.onChange.remove(onWeatherChange);
		weather.current.metar.onNewTask.remove(onMetarTaskLaunch);
		weather.dispose();
		weather = null;
		
		myLocationManager.getGeoLocationInfo().onChange.remove(onGeoLocationInfoChange);
		
		if(myIsListeningHomeChange) myLocationManager.onChange.remove(onLocationManagerChange);
		
		myLocationManager = null;
		myThreadController = null;
	}
	
	
	/**
	 * Set location id
	 * Reloads info and weather if needed
	 * @param locationId
	 */
	public void setLocationId(String locationId) {
		// Setting the same id again does nothing, and an id whose resolved info is missing or
		// incomplete is logged and skipped, leaving the current binding intact.
		if (locationId == null) throw new RuntimeException("locationId is null");
		if(RsUtil.equal(myLocationId, locationId)) return;
		String resolvedId = resolveId(locationId);
		LocationInfo info = LocationInfoCollection.geti().get(resolvedId);
		if (info == null) {
			D.severe("Location.setId(), info missing for id=" + resolvedId + ", skipped");
			return;
		}
		if (!info.isComplete()) {
			D.severe("Location.setId(), info is incomplete, id=" + resolvedId + ", skipped");
			return;
		}
		// Old subscriptions are dropped before the ids change, while the old resolved id can still
		// find its info.
		if(myResolvedId != null) {
			LocationInfo ai = LocationInfoCollection.geti().get(myResolvedId);
			if(ai != null) {
				ai.onChange.remove(onResolvedInfoChange);
				weather.onChange.remove(onWeatherChange);
			}
		}
		myLocationId = locationId;
		myResolvedId = resolvedId;
		if(myResolvedId == null) throw new RuntimeException("resolvedId is null");
		updateHomeChangeListener();
		weather.onLocationSwitch();
		weather.apply();
		// The weather listener is attached only after weather.apply, so changes made by the switch
		// itself do not reach onWeatherChange; switched and all are published instead.
		weather.onChange.add(onWeatherChange);
		info.onChange.add(onResolvedInfoChange);
		myDelta = requestDelta();
		myDelta.all = true;
		myDelta.switched = true;
		apply();
	}
	
	public String getLocationId() {
		return myLocationId;
	}
	
	public String getResolvedId() {
		return myResolvedId;
	}

	/**
	 * The weather listener is detached around the weather update so the resulting weather delta is
	 * copied straight into this location's delta instead of arriving through onWeatherChange.
	 */
	private void onLocationInfoChange(LocationInfoDelta delta) {
		requestDelta().info = (delta != null);
		weather.onChange.remove(onWeatherChange);
		weather.onLocationInfoChange(delta);
		requestDelta().info = true;
		requestDelta().weather = weather.getDelta();
		weather.apply();
		weather.onChange.add(onWeatherChange);
		if(getInfo() == null) throw new RuntimeException("LocationInfo is null");
		apply();
	}

	/**
	 * Creates the pending delta lazily; callers set flags on it and publish it later with apply.
	 */
	public LocationDelta requestDelta() {
		if(myDelta == null) myDelta = new LocationDelta();
		return myDelta;
	}
	
	/**
	 * Failed or cancelled tasks and responses without a non-empty location/digest value are
	 * skipped; otherwise a forced server info load starts only when the digest differs from the
	 * stored one.
	 */
	private static void handleMetarInfoInMainThread(WeatherLoadTask task) {
		WeatherRequest request = task.getRequest();
		if (task.getError() != null || task.isCancelled()) return;
		JSONObject json = JsonUtil.getJson(task.getJson(), "location/digest");
		final String digest = JsonUtil.getAttribute(json, "value");
		if (digest == null || "".equals(digest)) return;
        String locationId = request.locationId;
		LocationInfo info = LocationInfoCollection.geti().get(locationId);
        ServerLocationInfo serverInfo = info.getServerInfo();
		if (serverInfo == null) throw new RuntimeException("serverInfo is null");
        final boolean isDigestChanged = !serverInfo.getDigest().equals(digest);
        if (isDigestChanged) {
            ServerLocationInfoRequest serverRequest = new ServerLocationInfoRequest(locationId);
            serverRequest.setForceUpdate(true);
            new ServerLocationInfoLoadTask(serverRequest).start();
        }
	}
	
	
	public void apply() {
		if(myDelta == null) return;
		DeltaEvent e = new DeltaEvent("change", myDelta);
		// The pending delta is cleared before dispatch, so a listener that calls requestDelta
		// starts a new delta instead of changing the one being delivered.
		myDelta = null;
		onChange.dispatch(e);
	}
	
	/**
	 * Listens to manager changes only while the id is the home id; the flag keeps add and remove
	 * paired.
	 */
	private void updateHomeChangeListener() {
        boolean isHome = ID_HOME.equals(myLocationId);
        if (isHome && myLocationManager == null) {
            D.severeStackTrace("myLocationManager is null");
            return;
        }
        if (myIsListeningHomeChange == isHome) return;
        myIsListeningHomeChange = isHome;
        if(isHome) myLocationManager.onChange.add(onLocationManagerChange);
        else myLocationManager.onChange.remove(onLocationManagerChange);
	}

	/**
	 * Returns info of the current location set with ID
	 */
	public LocationInfo getInfo() {
		return LocationInfoCollection.geti().get(myResolvedId);
	}

	public IThreadController getThreadController() {
		return myThreadController;
	}

    public boolean isDisposed() {
        return myThreadController == null;
    }

	/**
	 * Non-home ids are only normalized. For "#home" the manager's safe home id is used, and a
	 * fixed default id replaces it when the manager is absent or returns null; the result is then
	 * normalized too.
	 */
	public String resolveId(String locationId) {
		String id = null;
		if (locationId == null) id = null;
		else {
			id = locationId;
			if (ID_HOME.equals(locationId)) {
				if (myLocationManager != null)
					id = myLocationManager.getSafeHomeId();
				else {
					D.severe("myLocationManager missing, default id returned");
				}
				if (id == null) id = "5128581";
			}
			id = LocationUtil.normalizeId(id);
		}
		return id;
	}
	
	public boolean isHome() {
		return RsUtil.equal(Location.ID_HOME, myLocationId);
	}
	
	public boolean isGeoLocation() {
		// True only for the home id while the manager has geo location enabled.
		return RsUtil.equal(Location.ID_HOME, myLocationId) && myLocationManager.isGeoLocationEnabled();
	}
	
	
	public GeoLocationInfo getGeoLocationInfo() {
	    return myLocationManager.getGeoLocationInfo();
    }

    public String getCurrentProviderId() {
        return myLocationManager.getCurrentProviderId(getLocationId());
    }
    
    public String getForecastProviderId() {
		return myLocationManager.getForecastProviderId(getLocationId());
    }
	
	public String getSeasonId() {
		// A geo-located home prefers the geo season, falling back to the resolved info's season
		// when the geo info has none.
		if (isGeoLocation()) {
			String seasonId = getGeoLocationInfo().getSeasonId();
			if (seasonId != null) return seasonId;
		}
		return getInfo().getSeasonId();
	}
	
	public void setHaveFun(boolean value) {
		if(myIsFun == value) return;
		myIsFun = value;
		// Only marks the delta; the change is published at the next apply.
		requestDelta().all = true;
	}
	
	public boolean haveFun() {
		return myIsFun;
	}
	
	public LocationManager getLocationManager() {
		return myLocationManager;
	}
	


}
