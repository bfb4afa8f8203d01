/*
 * Holds one geographic setting (location id, coordinates, landscape, current and forecast provider
 * ids, season) and reports changes through the onChange signal. Setters skip values equal to the
 * current one and otherwise record the change in a single pending LocationInfoDelta. apply() turns
 * that pending delta into one "change" DeltaEvent and clears it, so callers can run several
 * setters and then call apply once. A non-null location id must already exist in
 * LocationInfoCollection. State is also saved to and restored from JSON.
 */
package yo.lib.model.location.geo;

import java.io.Serializable;

import org.json.JSONObject;

import rs.lib.event.DeltaEvent;
import rs.lib.event.EventDispatcher;
import rs.lib.event.Signal;
import rs.lib.json.JsonUtil;
import rs.lib.util.RsUtil;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDelta;

public class GeoLocationInfo extends EventDispatcher implements Serializable {
	private static final long serialVersionUID = 1L;
	private String myLocationId = null;
	private double myLatitude = Double.NaN;
	private double myLongitude = Double.NaN;
	private String myLandscapeString;
	private String myCurrentProviderId;
	private String myForecastProviderId;	
	private String mySeasonId;
	/**
	 * Both fields are transient: listeners and any unapplied delta are not part of the serialized
	 * form.
	 */
	public transient Signal onChange = new Signal();
    private transient LocationInfoDelta myDelta;

	/**
	 * The source id is checked before any setter runs, so an unknown id throws with no field
	 * changed; apply runs after the lock is released, so listeners are not called while holding
	 * this object's monitor.
	 */
	public void read(GeoLocationInfo source) {
		synchronized(this) {
			if(source.myLocationId != null) {
				LocationInfo info = LocationInfoCollection.geti().get(source.myLocationId);
				if(info == null) throw new RuntimeException("no info for locationId=" + source.myLocationId);
			}
			setLocationId(source.myLocationId);
			setCoordinates(source.myLatitude, source.myLongitude);
			setLandscape(source.myLandscapeString);
			setCurrentProviderId(source.myCurrentProviderId);
			setForecastProviderId(source.myForecastProviderId);
			setSeasonId(source.mySeasonId);
		}
		apply();
	}
	
	/**
	 * Rejecting an id unknown to the collection keeps myLocationId either null or pointing at a
	 * loaded LocationInfo; the throw happens before the field changes.
	 */
	public synchronized void setLocationId(String value) {
		if(RsUtil.equal(myLocationId, value)) return;
		if(value != null) {
			LocationInfo info = LocationInfoCollection.geti().get(value);
			if(info == null) throw new RuntimeException("no info for locationId=" + value);
		}
		myLocationId = value;
		LocationInfoDelta delta = requestDelta();
		delta.all = true;
	}
	
	public synchronized String getLocationId() {
		return myLocationId;
	}
	
	/**
	 * Uses exact ==, and NaN never equals NaN, so setCoordinates(NaN, NaN) on the initial NaN
	 * state still records a delta; a coordinate change alone does not set delta.all.
	 */
	public synchronized void setCoordinates(double latitude, double longitude) {
		if(myLatitude == latitude && myLongitude == longitude) return;
		myLatitude = latitude;
		myLongitude = longitude;
		requestDelta();
	}

	public synchronized double getLatitude() { return myLatitude; }
	public synchronized double getLongitude() { return myLongitude; }
	
	public synchronized void setLandscape(String value) {
		if(RsUtil.equal(myLandscapeString, value)) return;
		myLandscapeString = value;
		LocationInfoDelta delta = requestDelta();
		delta.all = true;
	}
	
	public synchronized String getLandscape() {
		return myLandscapeString;
	}
	
	/**
	 * The delta is taken and cleared under the lock while dispatch happens outside it; with no
	 * pending changes nothing is dispatched.
	 */
	public void apply() {
		DeltaEvent e = null;
		if(myDelta != null) {
			synchronized(this) {
				e = new DeltaEvent("change", myDelta);
				myDelta = null;
			}
			onChange.dispatch(e);
		}
	}
	
	public synchronized LocationInfoDelta requestDelta() {
		if(myDelta == null) {
			myDelta = new LocationInfoDelta();
		}
		return myDelta;
	}
	
	/**
	 * Fields are written directly, so only coordinates pass through change tracking and no apply
	 * happens; when cparent is given it supplies coordinates, locationId and seasonId, and
	 * locationId is read only when both coordinates are numbers; returns false only for a null l.
	 */
	public synchronized boolean readJson(JSONObject l, JSONObject cparent) {
		if(l == null) return false;
		myLandscapeString = JsonUtil.getAttribute(l, "landscape");
		myCurrentProviderId = JsonUtil.getAttribute(l, "currentProviderId"); 
		myForecastProviderId = JsonUtil.getAttribute(l, "forecastProviderId");
		JSONObject cobj = cparent == null ? l : cparent;
		double latitude = JsonUtil.getDouble(cobj, "latitude");
		double longitude = JsonUtil.getDouble(cobj, "longitude");
		if(!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
			setCoordinates(latitude, longitude);
			myLocationId = JsonUtil.getAttribute(cobj, "locationId");
		}
		mySeasonId = JsonUtil.getAttribute(cobj, "seasonId");
		return true;
	}
	
	/**
	 * Writes every key readJson reads into the one object, so reading it back with a null cparent
	 * restores the same fields.
	 */
	public synchronized void writeJson(JSONObject l) {
		JsonUtil.setAttribute(l, "latitude", myLatitude);
		JsonUtil.setAttribute(l, "longitude", myLongitude);
		JsonUtil.setAttribute(l, "locationId", myLocationId);
		JsonUtil.setAttribute(l, "landscape", myLandscapeString);
		JsonUtil.setAttribute(l, "currentProviderId", myCurrentProviderId);
		JsonUtil.setAttribute(l, "forecastProviderId", myForecastProviderId);
		JsonUtil.setAttribute(l, "seasonId", mySeasonId);
	}

	public synchronized void setCurrentProviderId(String value) {
		if(RsUtil.equal(myCurrentProviderId, value)) return;
		myCurrentProviderId = value;
		LocationInfoDelta delta = requestDelta();
		delta.all = true;
	}
	
	public synchronized String getCurrentProviderId() {
		return myCurrentProviderId;
	}
	
	public synchronized void setForecastProviderId(String value) {
		if(RsUtil.equal(myForecastProviderId, value)) return;
		myForecastProviderId = value;
		LocationInfoDelta delta = requestDelta();
		delta.all = true;
	}
	
	public synchronized String getForecastProviderId() {
		return myForecastProviderId;
	}
	
	public String getSeasonId() {
		return mySeasonId;
	}
	
	/**
	 * Unlike the other setters, there is no equality check and no lock, so each call flags a full
	 * change even when the value is unchanged.
	 */
	public void setSeasonId(String value) {
		mySeasonId = value;
		LocationInfoDelta delta = requestDelta();
		delta.all = true;		
	}
	
	public synchronized String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("locatoinId=").append(myLocationId).append(" latitude=").append(myLatitude).append("\n longitude=").append(myLongitude);
		sb.append("\n landscape=").append(getLandscape());
		sb.append("\ncurrentProviderId=").append(myCurrentProviderId);
		sb.append("\nforecastProviderId=").append(myForecastProviderId);
		sb.append("\nseasonId=").append(mySeasonId);
		return sb.toString();
	}

}
