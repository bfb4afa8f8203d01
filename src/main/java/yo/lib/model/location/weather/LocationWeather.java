package yo.lib.model.location.weather;

import rs.lib.RsSystemContext;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.task.CompositeTask;
import rs.lib.task.NewTaskEvent;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.task.ThreadSwitchTask;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoDelta;
import yo.lib.model.weather.WeatherLoadTask;

/**
 * A location's current weather and forecast, on the location's thread. Their changes batch into a
 * LocationWeatherDelta dispatched by apply(). The loads of both that run at one time are gathered
 * in one CompositeTask, announced by onNewTask; its children are the loads, each wrapped in a
 * ThreadSwitchTask since loads run on the main thread.
 */
public class LocationWeather {
	public CurrentWeather current;
	public ForecastWeather forecast;
	public Signal onChange = new Signal();
	public Signal onNewTask = new Signal();
	private LocationWeatherDelta myDelta;
	private CompositeTask myWeatherLoadTask;

	private EventListener onPartChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			requestDelta().all = true;
			apply();
		}
	};

	private EventListener onLoadTaskLaunch = new EventListener() {
		@Override
		public void onEvent(Event event) {
			WeatherLoadTask task = (WeatherLoadTask)((NewTaskEvent)event).getTask();
			// a load that is over already needs no following
			if (task.isFinished()) return;
			boolean isNew = myWeatherLoadTask == null;
			if (isNew) {
				myWeatherLoadTask = new CompositeTask();
				myWeatherLoadTask.setName("LocationWeather load");
				myWeatherLoadTask.onFinishSignal.add(onWeatherLoadTaskFinish);
			}
			myWeatherLoadTask.add(new ThreadSwitchTask(task, RsSystemContext.geti().mainThreadController), true);
			if (isNew) {
				myWeatherLoadTask.start();
				onNewTask.dispatch(new NewTaskEvent(myWeatherLoadTask));
			}
		}
	};

	private EventListener onWeatherLoadTaskFinish = new EventListener() {
		@Override
		public void onEvent(Event event) {
			Task task = ((TaskEvent)event).getTask();
			task.onFinishSignal.remove(this);
			if (task == myWeatherLoadTask) myWeatherLoadTask = null;
		}
	};

	public LocationWeather(Location location) {
		current = new CurrentWeather(location);
		forecast = new ForecastWeather(location);
		current.metar.onChange.add(onPartChange);
		forecast.onChange.add(onPartChange);
		current.metar.onNewTask.add(onLoadTaskLaunch);
		forecast.onNewTask.add(onLoadTaskLaunch);
	}

	public void dispose() {
		current.metar.onChange.remove(onPartChange);
		forecast.onChange.remove(onPartChange);
		current.metar.onNewTask.remove(onLoadTaskLaunch);
		forecast.onNewTask.remove(onLoadTaskLaunch);
		current.dispose();
		forecast.dispose();
	}

	public void reload(boolean force) {
		current.reload(force);
		forecast.reload(force);
	}

	/**
	 * The loads running now, null when there are none.
	 */
	public Task getWeatherLoadTask() {
		return myWeatherLoadTask;
	}

	/**
	 * The location now stands for another resolved id.
	 */
	public void onLocationSwitch() {
		current.onLocationChange();
		forecast.onLocationChange();
		requestDelta().all = true;
	}

	/**
	 * The location's info changed, and with it may the providers and the station.
	 */
	public void onLocationInfoChange(LocationInfoDelta delta) {
		current.onLocationChange();
		forecast.onLocationChange();
		requestDelta().all = true;
	}

	private LocationWeatherDelta requestDelta() {
		if (myDelta == null) myDelta = new LocationWeatherDelta();
		return myDelta;
	}

	/**
	 * The pending delta, null when nothing changed.
	 */
	public LocationWeatherDelta getDelta() {
		return myDelta;
	}

	public void apply() {
		if (myDelta == null) return;
		DeltaEvent e = new DeltaEvent("change", myDelta);
		myDelta = null;
		onChange.dispatch(e);
	}
}
