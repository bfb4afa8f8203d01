/*
 * Keeps the current-conditions weather of one Location in sync with the shared WeatherManager
 * cache. The constructor subscribes three listeners to WeatherManager signals. Launched load tasks
 * and received weather for this location's resolved id with request id "current" are re-dispatched
 * as onNewTask and onChange on the location's thread controller. A global provider change rebuilds
 * the auto-updater request, refreshes and reloads. updateData copies the cached "current" node, or
 * a debug JSON, into the Weather and WeatherLink objects; dispose unsubscribes and clears the
 * updater and location later on the main thread, which is why the listeners check myLocation for
 * null.
 */
package yo.lib.model.location.weather;

import java.util.Date;

import org.json.JSONObject;

import rs.lib.D;
import rs.lib.RsSystemContext;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.json.JsonUtil;
import rs.lib.task.NewTaskEvent;
import rs.lib.thread.IThreadController;
import rs.lib.util.RsUtil;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherManagerEvent;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherUpdater;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.weather.model.WeatherLink;

public class MetarCurrentWeather {
	private Location myLocation;
	private Weather myWeather;
	/**
	 * Provider id read from the provider node of the last cached response; it can differ from
	 * getProviderId, which comes from the location or the manager.
	 */
	private String myLastResponseProviderId;
	private WeatherLink myWeatherLink;
	private WeatherUpdater myAutoUpdater;
	/**
	 * When set, updateData reflects this instead of the cached response and skips the provider id
	 * and link refresh.
	 */
	private JSONObject myDebugJson;
	public Signal onChange;
	public Signal onNewTask;

	public MetarCurrentWeather(Location location) {
		myLocation = location;
		myWeather = new Weather();
		myWeatherLink = new WeatherLink();
		myAutoUpdater = new WeatherUpdater();
		myAutoUpdater.name = "current/" + myLocation.name;
		// Each of these three registrations is undone in dispose.
		WeatherManager.geti().onNewTask.add(onLoadTaskLaunch);
		WeatherManager.geti().onWeatherReceived.add(onWeatherChange);
		WeatherManager.geti().onProviderChange.add(onGlobalProviderChange);
		this.onChange = new Signal();
		this.onNewTask = new Signal();
	}
	public void dispose() {
		WeatherManager.geti().onNewTask.remove(onLoadTaskLaunch);
		WeatherManager.geti().onWeatherReceived.remove(onWeatherChange);
		WeatherManager.geti().onProviderChange.remove(onGlobalProviderChange);
		// Clearing is queued on the main thread, so the updater and location stay set until that
		// runnable runs; listener runnables running after it return on their null checks.
		RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
			
			@Override
			public void run() {
				myAutoUpdater.dispose();
				myAutoUpdater = null;
				myLocation = null;
				
			}
		});
	}
	/**
	 * Call after the location's id changes: it re-points the auto-updater at the new id, refreshes
	 * from the cache, then posts the ICAO check.
	 */
	public void onLocationChange() {
		WeatherRequest request = createLoadRequest();
		myAutoUpdater.setRequest(request);
		updateData();
		// Captured before posting so the check uses this id even if the location changes again
		// before the runnable runs.
		final String resolvedId = myLocation.getResolvedId();
		RsSystemContext.geti().getHandler().post(new Runnable() {
			
			@Override
			public void run() {
				handleIcaoChangeInMainThread(resolvedId);
				
			}
		});
	}
	public WeatherRequest createLoadRequest() {
	    String id = myLocation.getLocationId();
	    WeatherRequest req = myLocation.getLocationManager().createCurrentLoadRequest(id);
	    return req;
    }
	/**
	 * Starts a network load of current weather that bypasses the local cache, with force passed to
	 * both the request and the task; without a YoServer singleton nothing is loaded.
	 */
	public void reload(boolean force) {
		YoServer yoServer = YoServer.geti();
		if (yoServer == null) {
			return;
		}
		final WeatherRequest request = createLoadRequest();
		request.setIgnoreLocalCache(true);
		request.setForceUpdate(force);
		RsSystemContext.geti().getHandler().post(new Runnable() {
			
			@Override
			public void run() {
				// Checked on the handler thread so a load already running for this location and
				// "current" is not started twice.
				if (WeatherManager.geti().isLoading(request.locationId, "current"))
					return;
				WeatherLoadTask task = new WeatherLoadTask(request);
				task.setName(task.getName() + ", from MetarCurrentWeather.post()");
				task.setForce(request.getForceUpdate());
				task.start();
				
			}
		});
	}
	
	public String getProviderId() {
	    String id = myLocation.getCurrentProviderId();
	    // Falls back to the manager-wide provider when the location has none of its own.
	    if (id == null) id = WeatherManager.geti().getCurrentProviderId();
	    return id;
    }
 
    private void updateData() {
		JSONObject json = myDebugJson;
		if (json == null) {
			// Holding the manager's lock makes the request node, provider id and link come from
			// one consistent state.
			synchronized (WeatherManager.geti()) {
				String id = getResolvedId();
				json = WeatherManager.geti().getRequestNode(id, "current", false);	
				JSONObject provider = JsonUtil.getJson(json, "provider");
				myLastResponseProviderId = JsonUtil.getAttribute(provider, "id");
				JSONObject link = JsonUtil.getJson(json, "link");
				myWeatherLink.readJson(link);
			}
		}
		// json is null here when nothing is cached yet, and it is passed on as is.
		myWeather.reflectJson(json);
		myWeather.apply();
	}
	public void setDebugJson(JSONObject json) {
		myDebugJson = json;
		updateData();
	}
	/**
	 * Copies the station ICAO id from the cached current response into the location's server info,
	 * applying only on a change; it returns quietly when the location is disposed, auto-update is
	 * off, or any node on the path is missing.
	 */
	private void handleIcaoChangeInMainThread(String id) {
		if (myLocation == null) return;
		if (D.NO_WEATHER_AUTO_UPDATE) return;
		JSONObject json = WeatherManager.geti().getRequestNode(id, "current", false);
		if (json == null) return;
		JSONObject station = JsonUtil.getJson(json, "station");
		if (station == null) return;
		String icao = JsonUtil.getAttribute(station, "icao_id");
		if (icao == null) return;  
		LocationInfo info = LocationInfoCollection.geti().get(id);
		if (info == null) {
			D.severe("checkIcaoChange(), myLocation.info missing");
			return;
		}
		ServerLocationInfo serverInfo = info.getServerInfo();
		String oldIcao = serverInfo.getIcao();
		// A null stored ICAO counts as a change, so the first ICAO received is always stored.
		boolean changed = oldIcao == null || !oldIcao.equals(icao);
		if (changed) {
			serverInfo.setIcao(icao);
			info.apply();
		}
	}

	/**
	 * Filters launched load tasks down to this location's "current" request and re-dispatches a
	 * fresh NewTaskEvent on the location's thread.
	 */
	public EventListener onLoadTaskLaunch = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			if (myLocation == null) return;
			NewTaskEvent e = (NewTaskEvent)event;
			final WeatherLoadTask task = (WeatherLoadTask)(e.getTask());
			WeatherRequest request = task.getRequest();
			String id = request.locationId;
			String req = request.requestId ;
			boolean inting = RsUtil.equal(id, getResolvedId()) && RsUtil.equal(req, "current");
			if (inting) {
				myLocation.getThreadController().queueEvent(new Runnable() {
					
					@Override
					public void run() {
						NewTaskEvent e  = new NewTaskEvent(task);
						onNewTask.dispatch(e);
					}
				});
			}
		}
	};
	private EventListener onWeatherChange = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			WeatherManagerEvent e = (WeatherManagerEvent)event;
			final String id = e.getLocationId();
			final String req = e.getRequestId();
			if (myLocation == null) {
				// dispose removes this listener before myLocation is cleared, so a null here means
				// an event after disposal, and it throws instead of being ignored.
				throw new RuntimeException("myLocation is null");
			}
			if (myLocation.isDisposed()) return;
			myLocation.getThreadController().queueEvent(new Runnable() {
				
				@Override
				public void run() {
					if (myLocation == null) return;
					// Compared inside the runnable so the resolved id at run time decides.
					boolean updating = RsUtil.equal(id, getResolvedId()) && RsUtil.equal(req, "current");
					if (updating) {
						updateData();
						// The delta is a bare Object, so listeners learn only that something
						// changed.
						DeltaEvent e = new DeltaEvent("change", new Object());
						onChange.dispatch(e);
					}
				}
			});
		}
	};
	private EventListener onGlobalProviderChange = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			// Without a thread controller the provider change is dropped after logging a stack
			// trace.
			IThreadController tc = myLocation.getThreadController();
			if (tc == null) {
				D.severeStackTrace("threadController is null, skipped");
				return;
			}
			tc.queueEvent(new Runnable() {
				
				@Override
				public void run() {
					if (myLocation == null || myAutoUpdater == null) return;
					// Skips a location that has no id yet, since createLoadRequest builds the
					// request from it.
					if (myLocation.getLocationId() == null) return;
					myAutoUpdater.setRequest(createLoadRequest());
					updateData();
					// Non-forced reload after the cache refresh, so data from the newly chosen
					// provider is fetched.
					reload(false);
					DeltaEvent e = new DeltaEvent("change", new Object());
					onChange.dispatch(e);
				}
			});
		}
	};
	public String getDataProviderId() {
		return myLastResponseProviderId;
	}
	public Weather getWeather() {
		return myWeather;
	}
	public Date getUpdateTime() {
		return myWeather.updateTime.value;
	}
	@Override
	public String toString() {
		return myWeather.toString();
	}
	public WeatherLink getWeatherLink() {
		return myWeatherLink;
	}
	private String getResolvedId() {
		return myLocation.getResolvedId();
	}
	public WeatherUpdater getAutoUpdater() {
		return myAutoUpdater;
	}
}
