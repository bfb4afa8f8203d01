package yo.lib.model.location.geo;

import android.location.Location;

import rs.lib.D;
import rs.lib.RsSystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.TaskEvent;
import rs.lib.task.Task;
import rs.lib.util.Timer;

import yo.lib.model.location.LocationInfo;

/**
 * Finds the location the device is at, through the monitor, which watches while the task waits.
 * It finishes with locationInfo once the monitor knows the location for a position it received,
 * with the monitor's error when detection failed, or, after timeoutMs (0 waits without end), with
 * locationInfo still null.
 */
public class GeoLocationRequestTask extends Task {
	public long timeoutMs = 0;
	/**
	 * The location found, null until then and when none was.
	 */
	public LocationInfo locationInfo;
	private GeoLocationMonitor myMonitor;
	private Timer myTimeoutTimer;

	private EventListener onTimeout = new EventListener() {
		@Override
		public void onEvent(Event event) {
			D.p("GeoLocationRequestTask, timeout after " + timeoutMs + " ms");
			done();
		}
	};

	public GeoLocationRequestTask(GeoLocationMonitor monitor) {
		myMonitor = monitor;
		setLabel("Detecting location...");
	}

	@Override
	protected void doStart() {
		if (timeoutMs > 0) {
			myTimeoutTimer = new Timer(timeoutMs, 1);
			myTimeoutTimer.onTick.add(onTimeout);
			myTimeoutTimer.start();
		}
		myMonitor.addRequestTask(this);
	}

	/**
	 * The device reported a position; when the monitor already knows its location, that is the
	 * answer, otherwise the task waits for onLocationDetectionFinish.
	 */
	public void onLocationCoordinatesReceived(Location location) {
		if (isFinished()) return;
		LocationInfo info = myMonitor.myLocationInfo;
		if (info != null) onLocationDetectionFinish(location, info, null);
	}

	public void onLocationDetectionFinish(Location location, LocationInfo info, Exception error) {
		if (isFinished()) return;
		locationInfo = info;
		if (error != null) errorFinish(error);
		else done();
	}

	/**
	 * The monitor calls the waiting tasks in a loop, so the task leaves its list afterwards, on
	 * the main thread.
	 */
	@Override
	protected void doFinish(TaskEvent e) {
		if (myTimeoutTimer != null) {
			myTimeoutTimer.stop();
			myTimeoutTimer.onTick.remove(onTimeout);
			myTimeoutTimer = null;
		}
		RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
			@Override
			public void run() {
				myMonitor.removeRequestTask(GeoLocationRequestTask.this);
			}
		});
	}
}
