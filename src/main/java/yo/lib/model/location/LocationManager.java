/*
 * Holds the user's ordered location ids, the home and selected ids and the geo-location setting,
 * and resolves the virtual home id to a concrete location id. Mutators record what changed in a
 * pending LocationManagerDelta through requestDelta, and apply hands it to onChange listeners on
 * the main thread, dispatching directly when already there and queuing otherwise. The geo-location
 * flag decides whether the monitor is asked to watch, and monitor updates mark home as changed.
 * State is read from and written to JSON, and provider ids and weather requests are derived from
 * the resolved LocationInfo.
 */
package yo.lib.model.location;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.D;
import rs.lib.RsSystemContext;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.json.JsonUtil;
import rs.lib.thread.IThreadController;
import rs.lib.util.RsUtil;

import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.location.geo.GeoLocationMonitor;
import yo.lib.model.weather.WeatherRequest;

public class LocationManager {
	private Context myContext;
    private String myHomeId;
    public Signal onChange = new Signal();
    private ArrayList<String> myIds;
    private String mySelectedId;
	private LocationManagerDelta myDelta;
    private boolean myIsGeoLocationEnabled = false;
    private GeoLocationInfo myGeoLocationInfo;
    private GeoLocationMonitor myGeoLocationMonitor;
    private boolean myIsMonitoringGeoLocation = false;

    /**
     * Home is flagged only while geo location is enabled, but apply runs either way, publishing
     * any other pending changes.
     */
    private EventListener onLastGeoLocationChange = new EventListener() {
        public void onEvent(Event event) {
            if (myIsGeoLocationEnabled) requestDelta().home = true;
            apply();
        }
    };

    /**
     * Geo watching does not begin here; updateGeoLocationWatching dereferences the monitor when
     * geo location is enabled, so setGeoLocationMonitor must come before start.
     */
    public LocationManager(Context context) {
		myContext = context;
        myGeoLocationInfo = new GeoLocationInfo();
		myIds = new ArrayList<String>();
	}

	public void dispose() {
		// Must run on the main thread; the listener is detached before the monitor is disposed.
		if (Thread.currentThread() != RsSystemContext.geti().mainThreadController.getThread()) {
			throw new RuntimeException("Not main thread");
		}
        if (myIsMonitoringGeoLocation) {
            myGeoLocationMonitor.onLastGeoLocationChange.remove(onLastGeoLocationChange);
            myIsMonitoringGeoLocation = false;
        }
        if (myGeoLocationMonitor != null) {
            myGeoLocationMonitor.dispose();
            myGeoLocationMonitor = null;
            myGeoLocationInfo = null;
        }
    }

    public void setGeoLocationMonitor(GeoLocationMonitor geoLocationMonitor) {
        myGeoLocationMonitor = geoLocationMonitor;
    }

    public void start() {
        updateGeoLocationWatching();
    }

    private void updateGeoLocationWatching() {
        boolean geoLocationEnabled = myIsGeoLocationEnabled;
        // The monitoring flag mirrors the enabled flag so requestWatching and releaseWatching stay
        // paired; a call with an unchanged state does nothing.
        if (myIsMonitoringGeoLocation == geoLocationEnabled) return;
        myIsMonitoringGeoLocation = geoLocationEnabled;
        if (!geoLocationEnabled) {
            myGeoLocationMonitor.onLastGeoLocationChange.remove(onLastGeoLocationChange);
            myGeoLocationMonitor.releaseWatching();
        } else {
            myGeoLocationMonitor.onLastGeoLocationChange.add(onLastGeoLocationChange);
            myGeoLocationMonitor.requestWatching();
        }
    }

    /**
     * Returns the backing list itself rather than a copy.
     */
    public synchronized ArrayList<String> getIds() {
		return myIds;
	}

	public synchronized void clear() {
		myIds = new ArrayList<String>();
		// List mutations only mark everything changed; listeners hear of it at the next apply.
		invalidate();
	}

	public synchronized void add(String id) {
		myIds.add(id);
		invalidate();
	}
	
	public synchronized void addAt(String id, int index) {
		myIds.add(index, id);
		invalidate();
	}

	public synchronized void remove(String id) {
		int index = myIds.indexOf(id);
		// An absent id is logged and ignored; only the first occurrence is removed.
		if(index == -1) {
			D.severe("LocationManager, index not found, id=" + id);
			return;
		}
        myIds.remove(index);
        invalidate();
    }

	public synchronized String getSelectedId() {
		return mySelectedId;
	}
	
	public synchronized void setSelectedId(String value) {
		// Compares references, so an equal but distinct string still records a selection change.
		if(mySelectedId == value) return;
		mySelectedId = value;
		requestDelta().selection = true;
	}

    public synchronized void readJson(JSONObject jo) throws JSONException {
		// A null object leaves all state untouched. Home and selection are cleared first so that
		// missing attributes leave them null.
		if(jo == null) return;
		myHomeId = null;
		mySelectedId = null;

        myIsGeoLocationEnabled = JsonUtil.getBoolean(jo, "geoLocationEnabled", false);

        JSONObject geoLocationJo = null;
        if (jo.has("geoLocation"))
            geoLocationJo = jo.getJSONObject("geoLocation");

        JSONObject lastGeoLocationJo = null;
        if (jo.has("lastGeoLocation"))
            lastGeoLocationJo = jo.getJSONObject("lastGeoLocation");

        // Geo info is read only when at least one of the two geo objects is present.
        if (geoLocationJo != null || lastGeoLocationJo != null)
            myGeoLocationInfo.readJson(geoLocationJo, lastGeoLocationJo);

		myIds = new ArrayList<String>();
		JSONObject lo;
		JSONArray array = JsonUtil.toArray(jo.get("location"));
		for(int i = 0; i < array.length(); i++) {
			lo = array.getJSONObject(i);
			// make sure id is normalized
			String id = LocationUtil.normalizeId(JsonUtil.getAttribute(lo, "id"));
			myIds.add(id);
		}

		String homeId = JsonUtil.getAttribute(jo, "homeLocationId");
		if(homeId != null) {
			// The home id is accepted only if the collection has its info; setHomeId also flags
			// home in the delta.
			if (LocationInfoCollection.geti().get(homeId) != null) setHomeId(homeId);
			else D.severe("home not found in LocationInfoCollection, homeId=" + homeId);
		}

		String selectedId = JsonUtil.getAttribute(jo, "selectedId");
		if(selectedId != null) {
			String resolvedSelectedId = resolveId(selectedId);
			// The unresolved selected id is stored, so "#home" stays virtual; if its resolved info
			// is missing, selection falls back to the home id read above.
			if (LocationInfoCollection.geti().get(resolvedSelectedId) != null) mySelectedId = selectedId;
			else {
				D.severe("selectedId not found in LocationInfoCollection, resolvedSelectedId=" + resolvedSelectedId);
				mySelectedId = myHomeId;
			}
		}
		// Everything is flagged but not dispatched; the caller must still apply.
		myDelta = requestDelta();
		myDelta.all = true;
    }
    
	public synchronized void writeJson(JSONObject jo) throws JSONException {
        JsonUtil.setAttribute(jo, "geoLocationEnabled", myIsGeoLocationEnabled);
		JsonUtil.setAttribute(jo, "homeLocationId", myHomeId);
		JsonUtil.setAttribute(jo, "selectedId", mySelectedId);

        JSONObject geoLocationJson = new JSONObject();
        myGeoLocationInfo.writeJson(geoLocationJson);
        jo.put("geoLocation", geoLocationJson);

		JSONArray a = new JSONArray();
		jo.put("location", a);
		for(int i = 0; i < myIds.size(); i++) {
			String locationId = myIds.get(i);
			LocationInfo locationInfo = LocationInfoCollection.geti().get(locationId);
			// Ids without info in the collection are logged and left out of the saved list.
			if(locationInfo == null) {
				D.severe("LocationManager.write(), LocationInfo missing, id=" + locationId);
				continue;
			}
			JSONObject lo = new JSONObject();
			JsonUtil.setAttribute(lo, "id", locationId);
			a.put(lo);
		}
		
	}

    public synchronized GeoLocationInfo getGeoLocationInfo() {
	    return myGeoLocationInfo;
    }
		
	/**
	 * Example: "#home" with geo enabled and a known geo location id returns that id as is;
	 * otherwise the stored home id, or a fixed default id when none is set. Other ids are
	 * normalized.
	 */
	public synchronized String resolveId(String locationId) {
		String id = null;
		if (locationId == null) return null;
		else if (Location.ID_HOME.equals(locationId)) {
			if (myIsGeoLocationEnabled) {
				id = myGeoLocationInfo.getLocationId();
				if (id != null) return id;
			}
			if (myHomeId != null) id = myHomeId;
			// fall back to the default location
			else id = "2640729";
		}
		else id = LocationUtil.normalizeId(locationId);
		return id;
	}

    public synchronized String getSafeHomeId() {
        return resolveId(Location.ID_HOME);
    }

	public synchronized String getHomeId() {
		return myHomeId;
	}
	
	public synchronized void setHomeId(String value) {
		// Reference comparison again; a null value is logged but still stored and flagged.
		if(myHomeId == value) return;
		if(value == null) {
            D.severe("setHomeId(), myHomeId is null");
        }
		myHomeId = value;
		requestDelta().home = true;
	}

    public synchronized String getLastGeoLocationId() {
        return myGeoLocationInfo.getLocationId();
    }

    public synchronized void setGeoLocationEnabled(boolean value) {
        if (myIsGeoLocationEnabled == value) return;
        myIsGeoLocationEnabled = value;
        // Toggling geo location can change what home resolves to, so home is flagged and watching
        // is started or stopped.
        requestDelta().home = true;
        updateGeoLocationWatching();
    }

    public synchronized boolean isGeoLocationEnabled() {
        return myIsGeoLocationEnabled;
    }
	
	/**
	 * Returns whether a delta was pending. The delta is cleared under the lock and captured in the
	 * event, so a queued dispatch delivers exactly that delta even if new changes begin meanwhile.
	 */
	public synchronized boolean apply() {
		IThreadController systemThreadController = RsSystemContext.geti().mainThreadController;
		if (myDelta == null) return false;
		final DeltaEvent e = new DeltaEvent("change", myDelta);
		myDelta = null;
		// dispatch in main thread only
		if (Thread.currentThread() == systemThreadController.getThread()) onChange.dispatch(e);
		else systemThreadController.queueEvent(new Runnable() {
			public void run() {
				onChange.dispatch(e);
			}
		});
		return true;
	}

    /**
     * Selects the virtual home id and points home at the detected info's id; a null info sets home
     * to null, which setHomeId logs. Nothing is applied here.
     */
    public void addFirstAutoDetectedLocation(LocationInfo li) {
        String homeId = null;
        if (li != null) {
            li.setIsAutoDetected(true);
            homeId = li.getId();
        }
        setSelectedId(Location.ID_HOME);
        setHomeId(homeId);
    }

    public synchronized LocationManagerDelta requestDelta() {
		if(myDelta == null) myDelta = new LocationManagerDelta();
		return myDelta;
	}
	
	public synchronized void invalidate() {
		requestDelta().all = true;
	}

    public GeoLocationMonitor getGeoLocationMonitor() {
        return myGeoLocationMonitor;
    }

    public synchronized boolean have(String id) {
		return myIds.indexOf(id) != -1;
	}
	
	public synchronized int indexOf(String id) {
		return myIds.indexOf(id);
	}

    /**
     * Informs which update provider to use for the location given.
     * Home is a virtual location id, so it has to be mapped to the providerId of the actual location info.
     * @param id - logical location id
     * @return id of the provider to handle location update requests
     */
    public synchronized String getCurrentProviderId(String id) {
        // Returns null when the resolved id has no info.
        String resolvedId = resolveId(id);
        LocationInfo info = LocationInfoCollection.geti().get(resolvedId);
        if (info == null) return null;
        // A home location whose info has a station uses the info's own provider, ahead of any geo
        // provider.
        if (RsUtil.equal(id, Location.ID_HOME) && info.getStationInfo() != null) {
            return info.getCurrentProviderId();
        }
        // geo location provider is used if home is geo located...
        if ((RsUtil.equal(Location.ID_HOME, id) && isGeoLocationEnabled())
                // ...or the id is the geo location id
                || (myGeoLocationInfo != null && RsUtil.equal(id, myGeoLocationInfo.getLocationId()))) {
            String geoLocationProviderId = myGeoLocationInfo.getCurrentProviderId();
            if (geoLocationProviderId != null)
                return geoLocationProviderId;
        }
        return info.getCurrentProviderId();
    }

    /**
     * Informs which forecasts provider to use for the location given.
     * Home is a virtual location id, so it has to be mapped to the providerId of the actual location info.
     * @param id - logical location id
     * @return id of the provider to handle forecasts requests
     */
    public synchronized String getForecastProviderId(String id) {
        if (RsUtil.equal(id, Location.ID_HOME)) {
            // For home the geo forecast provider is tried first, whether or not geo location is
            // enabled.
            String geoLocationProviderId = myGeoLocationInfo.getForecastProviderId();
            if (geoLocationProviderId != null) {
                return geoLocationProviderId;
            }
        }
        String resolvedId = resolveId(id);
        LocationInfo info = LocationInfoCollection.geti().get(resolvedId);
        // Returns null when the resolved id has no info.
        if (info == null) return null;
        return info.getForecastProviderId();
    }

    public synchronized WeatherRequest createCurrentLoadRequest(String id) {
        if (id == null) throw new RuntimeException("id is null");
        String resolvedId = resolveId(id);
		// The request is keyed by the resolved id, while the provider is chosen from the logical
		// id because home has its own provider rules.
		WeatherRequest request = new WeatherRequest(resolvedId, "current");
		request.params = new HashMap<>();
        String providerId = getCurrentProviderId(id);
        request.providerId = providerId;
		LocationInfo info = LocationInfoCollection.geti().get(resolvedId);
		// Station id and the icao parameter are filled only when the resolved id has info.
		if (info != null) {
			StationInfo stationInfo = info.getStationInfo();
			request.stationId = stationInfo != null ? stationInfo.getId() : null;
			String icao = info.getIcao();
			if (icao != null)
				request.params.put("icao", icao);
		}
		return request;
    }

    public synchronized WeatherRequest createForecastLoadRequest(String id) {
        if (id == null) throw new RuntimeException("id is null");
        String resolvedId = resolveId(id);
		WeatherRequest r = new WeatherRequest(resolvedId, "forecast");
		r.params = new HashMap<>();
        String providerId = getForecastProviderId(id);
        // A null provider leaves the request's own providerId untouched.
        if (providerId != null) r.providerId = providerId;
		return r;
    }

	public boolean isAndroidGeoLocationEnabled() {
		boolean isEnabled = true;
		// From API 19 the location mode setting is read; if that setting is missing the mode stays
		// 0 and counts as off. Older versions count any non-empty allowed-providers string as
		// enabled.
		if (Build.VERSION.SDK_INT >= 19) {
			int locationMode = 0;
			try {
				locationMode = Settings.Secure.getInt(myContext.getContentResolver(), Settings.Secure.LOCATION_MODE);
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
			isEnabled = locationMode != 0; // != Settings.Secure.LOCATION_MODE_OFF
		} else {
			String locationProviders = Settings.Secure.getString(myContext.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			isEnabled = !TextUtils.isEmpty(locationProviders);
		}
		return isEnabled;
	}

}
