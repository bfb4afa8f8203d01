/*
 * Persists downloaded weather responses as one JSON tree keyed by normalized location id and then
 * by request type such as "current" or "forecast". update runs on the main thread for each
 * finished WeatherLoadTask: it refreshes the location's server info, stores either an error node
 * or a cloned weather node with metadata, then invalidates. Validation through the JsonData base
 * writes the tree to disk, except while setJson replaces it under mySaveLock. An OutOfMemoryError
 * while saving is reported through onOutOfMemoryError on the main thread.
 */
package yo.lib.model.weather;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.D;
import rs.lib.RsSystemContext;
import rs.lib.event.Signal;
import rs.lib.json.JsonData;
import rs.lib.json.JsonDiskSaveTask;
import rs.lib.json.JsonUtil;
import rs.lib.time.TimeUtil;
import rs.lib.util.RsUtil;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.StationInfo;

public class WeatherCache extends JsonData {
	private boolean mySaveLock;
	/**
	 * Static, so the GMT correction is computed from the first current response in the process
	 * only.
	 */
	private static boolean ourLocalGmtCorrectionUpdated = false;
	public String path = null;
	public Signal onOutOfMemoryError;

	public WeatherCache () {
		myJson = new JSONObject();
		onOutOfMemoryError = new Signal();
	}

	@Override
	protected void doValidate () {
		super.doValidate();
		// mySaveLock is true only inside setJson, so validation while the tree is being replaced
		// skips writing.
		if (!mySaveLock) save();
	}

	private void save () {
		if (path == null) {
			D.severe("WeatherCache.save(), path missing, skipped");
			return;
		}
		JsonDiskSaveTask task = new JsonDiskSaveTask(path, myJson);
		try {
			task.start();
		} catch (OutOfMemoryError oom) {
			RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {

				@Override
				public void run () {
					onOutOfMemoryError.dispatch(null);
				}
			});
		}
	}

	@Override
	public void setJson (JSONObject json) {
		mySaveLock = true;
		super.setJson(json);
		mySaveLock = false;
		// The manager is notified after the lock is released.
		WeatherManager.geti().onWeatherCacheLoad();
	}

	/**
	 * Returns null when the file does not exist or loads fine, and an Error when path is unset or
	 * the file could not be read or parsed; I/O and JSON exceptions both end up as that same
	 * Error.
	 */
	public Error load () {
		Error ioException = null;
		if (path == null) {
			D.severe("WeatherCache.load(), path missing, skipped");
			return new Error("path missing");
		}
		File f = new File(path);
		if (!f.exists()) return null;
		JSONObject json = null;
		try (FileInputStream is = new FileInputStream(f)) {
			json = JsonUtil.load(is);
		} catch (IOException e) {
		} catch (JSONException e) {
		}
		if (json == null) {
			ioException = new Error("XML load error");
		} else {
			setJson(json);
			apply();
		}
		return ioException;
	}

	public void update (WeatherLoadTask task) {
		// Must run on the main thread; the tree and the static GMT flag are touched without any
		// other locking.
		if (Thread.currentThread() != RsSystemContext.geti().mainThreadController.getThread()) {
			throw new RuntimeException("Not main thread");
		}
		WeatherRequest request = task.getRequest();
		String id = request.locationId;
		String req = request.requestId;

		JSONObject response = task.getJson();
		updateServerLocationInfo(request, response);
		if (req == "current") {
			updateLocalGmtCorrection(response);
		}
		try {
			Exception error = task.getError();
			JSONObject dest;
			// A failed task keeps any previously cached weather and adds an error node beside it.
			if (error != null) {
				dest = getRequestNode(id, req, true);
				dest.put("error", createErrorNode(error));
			} else {
				if (response == null) throw new RuntimeException("response is null");
				JSONObject weather = JsonUtil.getJson(response, "weather");
				if (weather == null) {
					if (D.beta) {
						throw new RuntimeException("weather is null, response...\n" + response.toString());
					}
					D.severeStackTrace("weather is null, response...\n" + response.toString());
					return;
				}
				// Beta builds only: each forecast interval's cloud value and precipitation
				// intensity must be one of the listed strings, otherwise this throws with the task
				// URL.
				if (D.beta && req == "forecast") {
					JSONObject intervalsObj = JsonUtil.getJson(weather, "intervals", false);
					JSONArray intervals = JsonUtil.getArray(intervalsObj, "interval", false);
					if (intervals != null) {
						int count = intervals.length();
						for (int i = 0; i < count; i++) {
							JSONObject interval = null;
							try {
								interval = (JSONObject)intervals.get(i);
							} catch (JSONException e) {
								D.severe(e);
								break;
							}
							JSONObject json = JsonUtil.getJson(interval, "sky/clouds", false);
							String value = JsonUtil.getAttribute(json, "value");
							if (value != null) {
								if (!RsUtil.equal(value, "clear") && !RsUtil.equal(value, "fair") && !RsUtil.equal(value, "partlyCloudy")
									&& !RsUtil.equal(value, "mostlyCloudy") && !RsUtil.equal(value, "overcast")) {
									throw new RuntimeException("unexpected cloud value, value=\"" + value + "\"\nurl=" + task.getUrl());
								}
							}
							json = JsonUtil.getJson(interval, "sky/precipitation", false);
							if (json != null) {
								String intensity = JsonUtil.getAttribute(json, "intensity");
								if (intensity != null) {
									if (!RsUtil.equal(intensity, "unknown") && !RsUtil.equal(intensity,
										"heavy") && !RsUtil.equal(intensity, "regular") && !RsUtil.equal(intensity, "light")) {
										throw new RuntimeException(
											"unexpected intensity value, value=\"" + intensity + "\"\nurl=" + task.getUrl());
									}
								}

							}
						}
					}
				}
				// Cloned so later edits to the cached node do not touch the task's response.
				dest = JsonUtil.deepClone(weather);
				dest.put("nextUpdateSec", response.getString("nextUpdateSec"));
				setNode(id, req, dest);
				JSONObject httpHeaders = JsonUtil.getJson(response, "httpHeaders");
				// Returning here skips the metadata below and the final invalidate, though setNode
				// has already invalidated.
				if (httpHeaders == null) {
					D.severe("WeatherCache.this.fillResponse(), httpHeaders missing");
					return;
				}
				dest.put("httpHeaders", JsonUtil.deepClone(httpHeaders));
			}
			dest.put("providerId", request.providerId);
			if (request.stationId != null) {
				dest.put("stationId", request.stationId);
			}
			String final_ = TimeUtil.formatIsoDateAndTime(TimeUtil.createGmt(), Float.NaN);
			dest.put("downloadTime", final_);

			// Removed first so a no_cache value from an earlier result does not survive when the
			// new request has none.
			dest.remove("noCache");
			String noCache = request.params.get("no_cache");
			if (noCache != null) {
				dest.put("noCache", noCache);
			}

		} catch (JSONException e) {
			D.severe(e);
		}
		invalidate();
	}

	public void setNode (String id, String req, JSONObject json) {
		// Normalized so the key matches getLocationNode lookups.
		JSONObject parent = getLocationNode(LocationUtil.normalizeId(id), true);
		JSONObject weather = JsonUtil.getJson(parent, "weather", true);
		try {
			weather.put(req, json);
		} catch (JSONException e) {
			D.severe(e);
		}
		invalidate();
	}

	/**
	 * Records which provider served the request and, for current requests without a fixed station,
	 * the reported station; the LocationInfo is applied with a server delta only when the server
	 * info reports itself invalid after these setters.
	 */
	private void updateServerLocationInfo (WeatherRequest request, JSONObject response) {
		String id = request.locationId;
		String type = request.requestId;
		LocationInfoCollection c = LocationInfoCollection.geti();
		LocationInfo info = c.get(id);
		if (info == null) {
			D.severeStackTrace("WeatherManager.updateLocationInfo(), info missing, id=" + id);
			return;
		}
		ServerLocationInfo serverInfo = info.getServerInfo();
		JSONObject provider = JsonUtil.getJson(response, "weather/provider");
		if (provider == null) return;
		final String providerId = JsonUtil.getAttribute(provider, "id");
		if (RsUtil.equal("current", type)) {
			serverInfo.setCurrentProviderId(providerId);
			if (request.stationId == null) {
				serverInfo.setStationInfo(StationInfo.fromJson(JsonUtil.getJson(response, "weather/station")));
			}
		} else if (RsUtil.equal("forecast", type)) {
			serverInfo.setForecastProviderId(providerId);
		}
		if (serverInfo.isInvalid()) {
			serverInfo.apply();
			info.requestDelta().server = true;
			info.apply();
		}
	}

	private JSONObject createErrorNode (Exception e) throws JSONException {
		String kind = e.getClass().getName();
		JSONObject o = new JSONObject();
		o.put("id", kind);
		o.put("message", e.getMessage());
		return o;
	}

	/**
	 * Walks locations, then id, then weather, then type; create decides whether missing levels are
	 * made.
	 */
	public JSONObject getRequestNode (String id, String type, boolean create) {
		JSONObject location = getLocationNode(id, create);
		JSONObject weather = (JSONObject)JsonUtil.getChild(location, "weather", create);
		JSONObject child = (JSONObject)JsonUtil.getChild(weather, type, create);
		return child;
	}

	private JSONObject getLocationNode (String id, boolean create) {
		id = LocationUtil.normalizeId(id);
		JSONObject locations = JsonUtil.getJson(myJson, "locations", create);
		JSONObject child = (JSONObject)JsonUtil.getChild(locations, id, create);
		return child;
	}

	@Override
	public JSONObject getJson () {
		return myJson;
	}

	/**
	 * Ids are removed as given, without normalizing, and any non-empty list invalidates even if
	 * none of its ids was present.
	 */
	public void purgeLocations (ArrayList<String> ids) {
		JSONObject locations = JsonUtil.getJson(myJson, "locations");
		boolean changed = false;
		for (String id : ids) {
			locations.remove(id);
			changed = true;
		}
		if (changed) {
			invalidate();
		}
	}

	/**
	 * Estimates once per process the clock offset between the server and this machine from the
	 * response's serverTime.
	 */
	private void updateLocalGmtCorrection (JSONObject response) {
		if (Thread.currentThread() != RsSystemContext.geti().mainThreadController.getThread()) {
			throw new RuntimeException("Not main thread");
		}
		if (response == null || ourLocalGmtCorrectionUpdated) return;
		ourLocalGmtCorrectionUpdated = true;
		String dateString = JsonUtil.getAttribute(response, "serverTime");
		Date date = TimeUtil.parseIsoDateAndTime(dateString);
		if (date == null) return;
		Date now = new Date();
		// getTimezoneOffset gives minutes, so adding 60000 ms per minute shifts local time to GMT.
		int deltaMs = now.getTimezoneOffset();
		now.setTime(now.getTime() + 60000 * deltaMs);

		double serverMinutes = TimeUtil.getMinuteCount(date);
		double localMinutes = TimeUtil.getMinuteCount(now);
		// Now holds the server-minus-local difference in minutes.
		deltaMs = (int)(serverMinutes - localMinutes);
		// round the difference to whole half hours
		float halfHours = ((float)deltaMs) / 30;
		// Example: a 47-minute difference is 1.57 half hours, rounded to 2, giving 60 minutes; 14
		// minutes is 0.47, rounded to 0.
		halfHours = Math.round(halfHours);
		int roundedMinutes = (int)halfHours * 30;

		// The correction is changed and logged only when it differs from the one already in use.
		if (TimeUtil.getLocalGmtCorrectionMinutes() != roundedMinutes) {
			String s = "Significant GMT difference between this computer and Skyview"
				+ " server.\ndelta: " + roundedMinutes + " min, gmt correction: "
				+ roundedMinutes + " min\nserverGmt=" + date + "\nlocalGmt=" + now;
			D.severe(s);
			TimeUtil.setLocalGmtCorrectionMinutes(roundedMinutes);
		}
	}
}
