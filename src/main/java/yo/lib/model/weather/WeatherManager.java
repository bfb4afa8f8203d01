package yo.lib.model.weather;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONObject;

import rs.lib.RsSystemContext;
import rs.lib.event.Signal;
import rs.lib.json.JsonUtil;
import rs.lib.task.NewTaskEvent;
import rs.lib.time.TimeUtil;
import rs.lib.util.RsUtil;

import yo.lib.model.location.LocationUtil;

/**
 * Owns the weather cache and the running weather loads. Loads start and finish on the main thread:
 * onNewTask tells of a load that goes to the server, onWeatherReceived of a cache node that
 * changed. Readers on other threads read the cache under this object's lock.
 */
public class WeatherManager {
	private static final String CACHE_FILE_NAME = "weatherCache.json";
	private static WeatherManager ourInstance;

	public Signal onNewTask = new Signal();
	public Signal onWeatherReceived = new Signal();
	public Signal onProviderChange = new Signal();

	private WeatherCache myCache;
	private ArrayList<WeatherLoadTask> myLoadingTasks = new ArrayList<>();
	private String myCurrentProviderId;

	/**
	 * Made on first use; the cache file is read on the main thread.
	 */
	public static synchronized WeatherManager geti() {
		if (ourInstance == null) {
			ourInstance = new WeatherManager();
			ourInstance.requestCacheLoad();
		}
		return ourInstance;
	}

	private WeatherManager() {
		myCache = new WeatherCache();
		File dir = RsSystemContext.geti().getContext().getFilesDir();
		myCache.path = new File(dir, CACHE_FILE_NAME).getPath();
	}

	private void requestCacheLoad() {
		Runnable load = new Runnable() {
			@Override
			public void run() {
				myCache.load();
			}
		};
		if (Thread.currentThread() == RsSystemContext.geti().mainThreadController.getThread()) {
			load.run();
		}
		else {
			RsSystemContext.geti().mainThreadController.queueEvent(load);
		}
	}

	public WeatherCache getCache() {
		return myCache;
	}

	/**
	 * Every node of the cache that was read from disk counts as received.
	 */
	public void onWeatherCacheLoad() {
		ArrayList<String[]> nodes = new ArrayList<>();
		synchronized (this) {
			JSONObject locations = JsonUtil.getJson(myCache.getJson(), "locations");
			if (locations != null) {
				Iterator<String> ids = locations.keys();
				while (ids.hasNext()) {
					String id = ids.next();
					JSONObject weather = JsonUtil.getJson(JsonUtil.getJson(locations, id), "weather");
					if (weather == null) continue;
					Iterator<String> requests = weather.keys();
					while (requests.hasNext()) {
						nodes.add(new String[] {id, requests.next()});
					}
				}
			}
		}
		for (String[] node : nodes) {
			onWeatherReceived.dispatch(new WeatherManagerEvent("weatherReceived", node[0], node[1], null));
		}
	}

	public synchronized JSONObject getRequestNode(String locationId, String requestId, boolean create) {
		return myCache.getRequestNode(locationId, requestId, create);
	}

	public synchronized boolean isLoading(String locationId, String requestId) {
		String id = LocationUtil.normalizeId(locationId);
		for (WeatherLoadTask task : myLoadingTasks) {
			WeatherRequest request = task.getRequest();
			if (RsUtil.equal(LocationUtil.normalizeId(request.locationId), id) && RsUtil.equal(request.requestId, requestId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the cache has no weather for the request, holds an error for it, or the server's
	 * nextUpdateSec has passed since the download.
	 */
	public synchronized boolean needWeatherUpdate(String locationId, String requestId) {
		Date nextUpdateTime = findNextUpdateTime(locationId, requestId);
		return nextUpdateTime == null || !TimeUtil.createGmt().before(nextUpdateTime);
	}

	/**
	 * The time when the cached weather of the request is due for reload; null when it is due now
	 * (missing, failed or without an expiry).
	 */
	public synchronized Date findNextUpdateTime(String locationId, String requestId) {
		JSONObject node = getRequestNode(locationId, requestId, false);
		if (node == null || node.has("error")) return null;
		Date downloadTime = TimeUtil.parseIsoDateAndTime(JsonUtil.getAttribute(node, "downloadTime"));
		float nextUpdateSec = JsonUtil.getFloat(node, "nextUpdateSec");
		if (downloadTime == null || Float.isNaN(nextUpdateSec)) return null;
		return new Date(downloadTime.getTime() + (long)(nextUpdateSec * 1000));
	}

	public String getCurrentProviderId() {
		return myCurrentProviderId;
	}

	/**
	 * The provider of current weather for locations that have none of their own; a change makes
	 * every location reload its current weather.
	 */
	public void setCurrentProviderId(String providerId) {
		if (RsUtil.equal(myCurrentProviderId, providerId)) return;
		myCurrentProviderId = providerId;
		onProviderChange.dispatch(null);
	}

	/**
	 * Called by a load that goes to the server, on the main thread.
	 */
	void onTaskLaunch(WeatherLoadTask task) {
		synchronized (this) {
			myLoadingTasks.add(task);
		}
		onNewTask.dispatch(new NewTaskEvent(task));
	}

	/**
	 * Called when a load that went to the server finishes, on the main thread: the answer or the
	 * error goes into the cache, then onWeatherReceived tells of it. A cancelled load leaves the
	 * cache as it was.
	 */
	void onTaskFinish(WeatherLoadTask task) {
		synchronized (this) {
			myLoadingTasks.remove(task);
			if (task.isCancelled()) return;
			myCache.update(task);
		}
		myCache.apply();
		WeatherRequest request = task.getRequest();
		onWeatherReceived.dispatch(new WeatherManagerEvent("weatherReceived", request.locationId, request.requestId, task));
	}
}
