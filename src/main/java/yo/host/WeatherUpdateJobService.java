package yo.host;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import rs.lib.D;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.TaskEvent;

import yo.lib.model.location.LocationManager;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;

/**
 * Updates the current weather for the home location. The update is skipped when the weather is already
 * loading or up to date, otherwise a new weather load task is started and the job finishes when it ends.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class WeatherUpdateJobService extends JobService {
	public static final int JOB_ID = 1;
	private static final long PERIOD_MS = 30 * 60 * 1000;

	/**
	 * Set only when a weather load is started, and read again when that load finishes to report
	 * the job as done.
	 */
	private JobParameters myPendingJobParameters;
	private WeatherLoadTask myPendingWeatherTask;

	@Override
	public boolean onStartJob(JobParameters params) {
		// Returning false tells the scheduler the work is already complete, so only the branch
		// that starts a task may set this to true.
		boolean pending = false;
		LocationManager locationManager = Host.geti().getModel().getLocationManager();
		String currentId = locationManager.getSafeHomeId();
		D.p("WeatherUpdateJobService.onStartJob(), homeId=" + currentId);
		WeatherRequest currentRequest = Host.geti().getModel().getLocationManager().createCurrentLoadRequest(currentId);
		D.p("WeatherUpdateJobService.onStartJob(), currentRequest=" + currentRequest);
		if (WeatherManager.geti().isLoading(currentRequest.locationId, currentRequest.requestId)) {
			D.p("Weather update skipped because the weather is loading");
		} else if (!WeatherManager.geti().needWeatherUpdate(currentRequest.locationId, currentRequest.requestId)) {
			D.p("Weather update skipped because the weather is up to date");
		} else {
			myPendingJobParameters = params;
			WeatherLoadTask weatherTask = new WeatherLoadTask(currentRequest);
			weatherTask.setName(weatherTask.getName() + ", from WeatherUpdateJobService");
			weatherTask.setForce(false);
			// The listener is removed again when the load finishes, so a finished task keeps no
			// reference to this service.
			weatherTask.onFinishSignal.add(onWeatherTaskFinish);
			myPendingWeatherTask = weatherTask;
			weatherTask.start();
			pending = true;
		}
		return pending;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		D.p("WeatherUpdateJobService.onStopJob()");
		// Returning false means a stopped job is not rescheduled; the running load task is not
		// cancelled here.
		return false;
	}

	private EventListener onWeatherTaskFinish = new EventListener() {
		public void onEvent(Event event) {
			D.p("DummyJobService.onWeatherTaskFinish()");
			WeatherLoadTask task = (WeatherLoadTask)((TaskEvent)event).getTask();
			// Only one load is tracked at a time; a finish from any other task means the pending
			// state is inconsistent.
			if (myPendingWeatherTask != task) throw new RuntimeException("myPendingWeatherTask != task");
			task.onFinishSignal.remove(this);
			myPendingWeatherTask = null;
			// The second argument asks the scheduler to retry with backoff: only a failed load needs it,
			// a done one waits for the next period.
			jobFinished(myPendingJobParameters, !task.isSuccess());
		}
	};

	/**
	 * Asks the system to run the job every PERIOD_MS while a network is there; a new schedule replaces the one of the
	 * same id.
	 */
	public static void schedule(Context context) {
		JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, WeatherUpdateJobService.class))
				.setPeriodic(PERIOD_MS)
				.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
				.build();
		JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		scheduler.schedule(job);
	}
}
