package yo.lib.model.weather;

import java.util.Date;

import rs.lib.D;
import rs.lib.RsSystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.TaskEvent;
import rs.lib.time.TimeUtil;
import rs.lib.util.RsUtil;

/**
 * Keeps the cached weather of one request fresh while enabled: it loads when the cache is due and
 * waits for the next due time in between. After a failed load it waits the retry intervals in turn
 * (the last one repeats). Its work runs on the main thread; setters may be called from any thread.
 */
public class WeatherUpdater {
	private static final long MINUTE_MS = 60 * 1000;
	private static final long[] DEFAULT_RETRY_INTERVALS = {MINUTE_MS, 5 * MINUTE_MS, 15 * MINUTE_MS, 30 * MINUTE_MS};
	public static final long[] LONG_CURRENT_RETRY_INTERVALS = {5 * MINUTE_MS, 15 * MINUTE_MS, 30 * MINUTE_MS, 60 * MINUTE_MS};
	public static final long[] LONG_FORECAST_RETRY_INTERVALS = {15 * MINUTE_MS, 60 * MINUTE_MS, 3 * 60 * MINUTE_MS};

	public String name;
	private WeatherRequest myRequest;
	private boolean myIsEnabled = false;
	private boolean myIsDisposed = false;
	private long[] myServerRetryIntervals = DEFAULT_RETRY_INTERVALS;
	private int myFailureCount = 0;
	private long myRetryTimeMs = 0;
	private WeatherLoadTask myTask;

	private Runnable myUpdate = new Runnable() {
		@Override
		public void run() {
			update();
		}
	};

	private EventListener onTaskFinish = new EventListener() {
		@Override
		public void onEvent(Event event) {
			WeatherLoadTask task = (WeatherLoadTask)((TaskEvent)event).getTask();
			task.onFinishSignal.remove(this);
			if (task != myTask) return;
			myTask = null;
			if (task.getError() != null) {
				long[] intervals = myServerRetryIntervals;
				long delay = intervals[Math.min(myFailureCount, intervals.length - 1)];
				myFailureCount++;
				myRetryTimeMs = System.currentTimeMillis() + delay;
				if (D.TRACE_WEATHER_AUTO_UPDATE) D.p("WeatherUpdater " + name + ", load failed, retry in " + delay / 1000 + " s");
			}
			else {
				myFailureCount = 0;
				myRetryTimeMs = 0;
			}
			update();
		}
	};

	private EventListener onWeatherReceived = new EventListener() {
		@Override
		public void onEvent(Event event) {
			WeatherManagerEvent e = (WeatherManagerEvent)event;
			WeatherRequest request = myRequest;
			// a load started by someone else for the same request moves the due time
			if (myTask == null && request != null && RsUtil.equal(e.getLocationId(), request.locationId)
				&& RsUtil.equal(e.getRequestId(), request.requestId)) {
				update();
			}
		}
	};

	public WeatherUpdater() {
		WeatherManager.geti().onWeatherReceived.add(onWeatherReceived);
	}

	public void setRequest(final WeatherRequest request) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				myRequest = request;
				myFailureCount = 0;
				myRetryTimeMs = 0;
				update();
			}
		});
	}

	public void setEnabled(final boolean value) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				myIsEnabled = value;
				update();
			}
		});
	}

	public void setServerRetryIntervals(long[] intervals) {
		myServerRetryIntervals = intervals;
	}

	public void dispose() {
		myIsDisposed = true;
		WeatherManager.geti().onWeatherReceived.remove(onWeatherReceived);
		RsSystemContext.geti().getHandler().removeCallbacks(myUpdate);
		if (myTask != null) {
			myTask.onFinishSignal.remove(onTaskFinish);
			myTask = null;
		}
	}

	private void runOnMainThread(Runnable runnable) {
		if (Thread.currentThread() == RsSystemContext.geti().mainThreadController.getThread()) {
			runnable.run();
		}
		else {
			RsSystemContext.geti().mainThreadController.queueEvent(runnable);
		}
	}

	/**
	 * Loads when due, or waits until the cache or the retry interval is due.
	 */
	private void update() {
		RsSystemContext.geti().getHandler().removeCallbacks(myUpdate);
		if (myIsDisposed || !myIsEnabled || myRequest == null || myTask != null) return;
		if (D.NO_WEATHER_AUTO_UPDATE) return;
		WeatherManager manager = WeatherManager.geti();
		String id = myRequest.locationId;
		String req = myRequest.requestId;
		// the load that runs now will report through onWeatherReceived; check again later in case it is cancelled
		if (manager.isLoading(id, req)) {
			schedule(myServerRetryIntervals[0]);
			return;
		}
		long now = System.currentTimeMillis();
		if (myRetryTimeMs > now) {
			schedule(myRetryTimeMs - now);
			return;
		}
		if (!manager.needWeatherUpdate(id, req)) {
			Date next = manager.findNextUpdateTime(id, req);
			schedule(next.getTime() - TimeUtil.createGmt().getTime());
			return;
		}
		if (D.TRACE_WEATHER_AUTO_UPDATE) D.p("WeatherUpdater " + name + ", loading " + myRequest);
		WeatherLoadTask task = new WeatherLoadTask(myRequest);
		task.setName(task.getName() + ", from WeatherUpdater " + name);
		task.onFinishSignal.add(onTaskFinish);
		myTask = task;
		task.start();
	}

	private void schedule(long delayMs) {
		RsSystemContext.geti().getHandler().postDelayed(myUpdate, Math.max(delayMs, 1000));
	}
}
