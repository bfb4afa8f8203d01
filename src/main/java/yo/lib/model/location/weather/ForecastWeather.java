/*
 * Keeps a location's forecast as a linked list of WeatherPoints, read from the cached "forecast"
 * node or from a debug JSON, and answers lookups by GMT time. The two WeatherManager listeners
 * move their work onto the location's thread through its thread controller. There forecastPoints
 * is rebuilt and onChange or onNewTask is dispatched. The auto-updater gets its request only in
 * onLocationChange. reload posts a one-off load that bypasses the local cache. dispose unhooks
 * both listeners and disposes the updater on the main thread.
 */
package yo.lib.model.location.weather;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import rs.lib.RsSystemContext;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.json.JsonUtil;
import rs.lib.task.NewTaskEvent;
import rs.lib.time.DateRange;
import rs.lib.time.TimeUtil;
import rs.lib.util.RsUtil;

import yo.lib.model.location.Location;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherManagerEvent;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherUpdater;
import yo.lib.model.weather.model.Weather;

/**
 * A location's forecast: the intervals of the cached "forecast" node,
 * {"intervals":{"interval":[{"start":"<iso>", "end":"<iso>", <weather as in Weather>}, ...]}},
 * kept in step with WeatherManager on the location's thread like MetarCurrentWeather.
 */
public class ForecastWeather {
	/**
	 * Each update assigns a new list rather than clearing this one, so a caller holding the
	 * previous list keeps its contents.
	 */
	public ArrayList<WeatherPoint> forecastPoints = new ArrayList<>();
	public Signal onChange = new Signal();
	public Signal onNewTask = new Signal();
	private Location myLocation;
	private WeatherUpdater myAutoUpdater;
	private JSONObject myDebugJson;

	private EventListener onLoadTaskLaunch = new EventListener() {
		@Override
		public void onEvent(Event event) {
			if (myLocation == null) return;
			final WeatherLoadTask task = (WeatherLoadTask)((NewTaskEvent)event).getTask();
			WeatherRequest request = task.getRequest();
			// Only loads for this location's resolved id and the "forecast" request are passed on;
			// loads for other locations or for "current" are ignored.
			if (!RsUtil.equal(request.locationId, myLocation.getResolvedId()) || !RsUtil.equal(request.requestId, "forecast")) return;
			myLocation.getThreadController().queueEvent(new Runnable() {
				@Override
				public void run() {
					onNewTask.dispatch(new NewTaskEvent(task));
				}
			});
		}
	};

	private EventListener onWeatherChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			WeatherManagerEvent e = (WeatherManagerEvent)event;
			final String id = e.getLocationId();
			final String req = e.getRequestId();
			// The same check is repeated inside the queued runnable, because dispose may null
			// myLocation before it runs.
			if (myLocation == null || myLocation.isDisposed()) return;
			myLocation.getThreadController().queueEvent(new Runnable() {
				@Override
				public void run() {
					if (myLocation == null) return;
					if (RsUtil.equal(id, myLocation.getResolvedId()) && RsUtil.equal(req, "forecast")) {
						updateData();
						// The payload object carries nothing; listeners such as LocationWeather
						// react only to the event itself.
						onChange.dispatch(new DeltaEvent("change", new Object()));
					}
				}
			});
		}
	};

	public ForecastWeather(Location location) {
		myLocation = location;
		myAutoUpdater = new WeatherUpdater();
		myAutoUpdater.name = "forecast/" + location.name;
		WeatherManager.geti().onNewTask.add(onLoadTaskLaunch);
		WeatherManager.geti().onWeatherReceived.add(onWeatherChange);
	}

	public void dispose() {
		WeatherManager.geti().onNewTask.remove(onLoadTaskLaunch);
		WeatherManager.geti().onWeatherReceived.remove(onWeatherChange);
		myLocation = null;
		// The updater is kept in a local because the field is nulled before the queued runnable
		// runs; its dispose runs on the main thread, where its work runs.
		final WeatherUpdater updater = myAutoUpdater;
		myAutoUpdater = null;
		RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
			@Override
			public void run() {
				updater.dispose();
			}
		});
	}

	void onLocationChange() {
		// This is the only place the auto-updater receives a request; until then enabling it loads
		// nothing, since its update returns while the request is null.
		myAutoUpdater.setRequest(createLoadRequest());
		updateData();
	}

	private WeatherRequest createLoadRequest() {
		return myLocation.getLocationManager().createForecastLoadRequest(myLocation.getLocationId());
	}

	/**
	 * Loads from the server even when the cache is fresh; force asks the server to refresh too.
	 */
	public void reload(boolean force) {
		// Without a server, reload does nothing.
		if (YoServer.geti() == null) return;
		final WeatherRequest request = createLoadRequest();
		// Ignoring the local cache makes WeatherLoadTask skip its freshness check; force
		// additionally asks the server for no_cache.
		request.setIgnoreLocalCache(true);
		request.setForceUpdate(force);
		RsSystemContext.geti().getHandler().post(new Runnable() {
			@Override
			public void run() {
				// A reload that arrives while a forecast load for this location runs starts no
				// second load.
				if (WeatherManager.geti().isLoading(request.locationId, "forecast")) return;
				WeatherLoadTask task = new WeatherLoadTask(request);
				task.setName(task.getName() + ", from ForecastWeather.reload()");
				task.setForce(request.getForceUpdate());
				task.start();
			}
		});
	}

	/**
	 * A debug JSON, once set, stands for the cached node; null returns to the cache.
	 */
	public void setDebugJson(JSONObject json) {
		myDebugJson = json;
		updateData();
	}

	public void setAutoUpdate(boolean value) {
		myAutoUpdater.setEnabled(value);
	}

	public WeatherUpdater getAutoUpdater() {
		return myAutoUpdater;
	}

	private void updateData() {
		// The list is replaced first, so a missing node or missing intervals leave the forecast
		// empty.
		forecastPoints = new ArrayList<>();
		JSONObject json = myDebugJson;
		if (json != null) {
			readPoints(json);
			return;
		}
		// The read happens under WeatherManager's lock, because the cache is written on the main
		// thread while this runs on the location's thread.
		synchronized (WeatherManager.geti()) {
			readPoints(WeatherManager.geti().getRequestNode(myLocation.getResolvedId(), "forecast", false));
		}
	}

	private void readPoints(JSONObject json) {
		JSONArray intervals = JsonUtil.getArray(JsonUtil.getJson(json, "intervals"), "interval");
		if (intervals == null) return;
		// The node's download time is used as the update time of any interval that carries none.
		Date downloadTime = TimeUtil.parseIsoDateAndTime(JsonUtil.getAttribute(json, "downloadTime"));
		int n = intervals.length();
		WeatherPoint prev = null;
		for (int i = 0; i < n; i++) {
			JSONObject interval = intervals.optJSONObject(i);
			Date start = TimeUtil.parseIsoDateAndTime(JsonUtil.getAttribute(interval, "start"));
			Date end = TimeUtil.parseIsoDateAndTime(JsonUtil.getAttribute(interval, "end"));
			// an interval without an end lasts until the next one starts
			if (end == null && i + 1 < n) {
				end = TimeUtil.parseIsoDateAndTime(JsonUtil.getAttribute(intervals.optJSONObject(i + 1), "start"));
			}
			// An interval without a start is dropped, and so is the last one when it has no end.
			// For example, an interval starting 09:00 with no end, followed by one starting 12:00,
			// becomes [09:00, 12:00).
			if (start == null || end == null) continue;
			Weather weather = new Weather();
			weather.setSource("forecast");
			weather.reflectJson(interval);
			// The update time must be set before apply().
			if (weather.updateTime.value == null) weather.updateTime.value = downloadTime;
			weather.apply();
			WeatherPoint point = new WeatherPoint(start, end, weather);
			// Links join consecutive kept points; dropped intervals are bridged over.
			// findTemperatureForGmt uses these links.
			if (prev != null) prev.myNext = point;
			forecastPoints.add(point);
			prev = point;
		}
	}

	/**
	 * The index of the interval that holds the time, -1 when none does.
	 */
	public int findForecastPointIndexForGmt(Date gmt) {
		int n = forecastPoints.size();
		for (int i = 0; i < n; i++) {
			WeatherPoint point = forecastPoints.get(i);
			// Intervals are half-open, so a time equal to one interval's end matches the next
			// interval. A zero-length interval never matches.
			if (!gmt.before(point.getStart()) && gmt.before(point.getEnd())) return i;
		}
		return -1;
	}

	public WeatherPoint findForecastPointForGmt(Date gmt) {
		int i = findForecastPointIndexForGmt(gmt);
		return i == -1 ? null : forecastPoints.get(i);
	}

	public Weather findWeatherForGmt(Date gmt) {
		WeatherPoint point = findForecastPointForGmt(gmt);
		return point == null ? null : point.getWeather();
	}

	/**
	 * The temperature at the time, blended from the interval's toward the next one's by how far the
	 * time lies through the interval; NaN outside the forecast.
	 */
	public float findTemperatureForGmt(Date gmt) {
		WeatherPoint point = findForecastPointForGmt(gmt);
		if (point == null) return Float.NaN;
		float t = point.getWeather().temperature.getValue();
		WeatherPoint next = point.getNext();
		// With no next point, or no temperature on the next point, the interval's own value is
		// returned unblended.
		if (next == null || !next.getWeather().temperature.isProvided()) return t;
		// f is the fraction of this interval that has passed. For example, in a 12:00–15:00
		// interval at 10° with the next at 16°, 13:00 gives f=1/3 and a result of 12°.
		float f = (gmt.getTime() - point.getStart().getTime()) / (float)(point.getEnd().getTime() - point.getStart().getTime());
		return t + (next.getWeather().temperature.getValue() - t) * f;
	}

	/**
	 * From the first interval's start to the last one's end; null without a forecast.
	 */
	public DateRange getTimeRangeGmt() {
		if (forecastPoints.isEmpty()) return null;
		// This relies on the points being in the server's time order.
		return new DateRange(forecastPoints.get(0).getStart(), forecastPoints.get(forecastPoints.size() - 1).getEnd());
	}
}
