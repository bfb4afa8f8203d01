package yo.host;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONObject;

import java.io.File;

import rs.lib.D;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.TaskEvent;

import yo.host.model.HostModel;
import yo.host.notification.NotificationController;
import yo.host.model.options.Options;
import yo.host.model.options.OptionsDebug;
import yo.host.model.options.OptionsGeneral;
import yo.host.model.options.OptionsWeather;
import yo.lib.model.location.LocationManager;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.model.Weather;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.LandscapeClassLoadTask;
import yo.lib.stage.landscape.LandscapeFileLoadTask;
import yo.lib.stage.landscape.LandscapeLoadTask;

/**
 * The program's state that every screen, service and widget shares: the model, the analytics, the remote config,
 * the widgets' selection and the preload that the screens wait for. HostApplication makes it when the program
 * starts and start() brings up the options, the server address and the location and weather managers.
 */
public class Host {
	/**
	 * System property that gives the server's address when the debug options name none.
	 */
	public static final String SERVER_URL_PROPERTY = "yo.server.url";
	private static final String OPTIONS_FILE_NAME = "options.json";
	private static Host ourInstance;

	public static Host geti() {
		return ourInstance;
	}

	public FirebaseAnalytics firebaseAnalytics;
	/**
	 * Set when the platform lacks what the program needs to start; the main screen then shows it and starts nothing.
	 */
	public Exception poorAndroidException;
	/**
	 * An error of the start, held back until the main screen raises it.
	 */
	public Exception launchException;
	/**
	 * Debug overrides that the moment models take: a season id and a weather; null for the real ones.
	 */
	public String debugSeasonId;
	public Weather debugWeather;

	private final Context myContext;
	private final HostModel myModel;
	private final Tracker myTracker;
	private final RemoteConfigController myRemoteConfigController;
	private final WidgetSelectionController myWidgetSelectionController;
	private final HostPreloadTask myPreloadTask;

	private EventListener onPreloadFinish = new EventListener() {
		@Override
		public void onEvent(Event e) {
			HostPreloadTask task = (HostPreloadTask)((TaskEvent)e).getTask();
			task.onFinishSignal.remove(this);
			if (task.getError() != null) launchException = task.getError();
		}
	};

	public Host(Context context) {
		ourInstance = this;
		myContext = context;
		myTracker = new Tracker();
		firebaseAnalytics = FirebaseAnalytics.getInstance(context);
		myModel = new HostModel(context);
		myRemoteConfigController = new RemoteConfigController();
		myWidgetSelectionController = new WidgetSelectionController();
		myPreloadTask = new HostPreloadTask(context);
	}

	/**
	 * Main thread. Reads the options from the files folder into the model, points the server at its address and
	 * starts the location manager (its geo location monitor), the weather manager and the preload.
	 */
	public void start() {
		File dir = myContext.getFilesDir();
		if (dir == null) {
			poorAndroidException = new Exception("The program's files folder is not available");
			return;
		}
		Options options = Options.geti();
		options.path = new File(dir, OPTIONS_FILE_NAME).getPath();
		// the options come from the file alone, not from what an earlier start of this process left
		options.setJson(new JSONObject());
		options.load();
		// a fresh install keeps its version code: the new-landscape guide speaks only to older installs
		if (OptionsGeneral.getLaunchCount() == 0 && OptionsGeneral.getInstallVersionCode() == -1) {
			try {
				OptionsGeneral.setInstallVersionCode(myContext.getPackageManager().getPackageInfo(myContext.getPackageName(), 0).versionCode);
			} catch (PackageManager.NameNotFoundException e) {
				D.severe(e);
			}
		}

		String serverUrl = OptionsDebug.getServerUrl();
		if (serverUrl == null) serverUrl = System.getProperty(SERVER_URL_PROPERTY);
		// with no address set, YoServer takes its own
		if (YoServer.geti() == null) YoServer.instantiate(serverUrl);
		else if (serverUrl != null) YoServer.geti().setServerUrl(serverUrl);
		// the location search asks the same server
		YoServer.geti().locationServerUrl = YoServer.geti().getServerUrl();

		WeatherManager.geti().setCurrentProviderId(OptionsWeather.getCurrentProviderId());

		LocationManager locationManager = myModel.getLocationManager();
		locationManager.apply();
		locationManager.start();

		// the weather notification follows the options itself: shown, hidden, shown again
		new NotificationController().start();
		if (Build.VERSION.SDK_INT >= 21) WeatherUpdateJobService.schedule(myContext);

		myPreloadTask.onFinishSignal.add(onPreloadFinish);
		myPreloadTask.start();
	}

	/**
	 * A landscape file (an absolute path) loads from the file, any other id from the landscape class registered for
	 * it.
	 */
	public LandscapeLoadTask createLandscapeLoadTask(YoStage stage, String landscapeId) {
		if (new File(landscapeId).isAbsolute()) {
			return new LandscapeFileLoadTask(stage, landscapeId);
		}
		return new LandscapeClassLoadTask(stage, landscapeId);
	}

	public String getLandscapeStringForLocationId(String locationId) {
		return myModel.getResolvedLandscapeStringForLocationId(locationId);
	}

	public HostModel getModel() {
		return myModel;
	}

	public Tracker getTracker() {
		return myTracker;
	}

	public RemoteConfigController getRemoteConfigController() {
		return myRemoteConfigController;
	}

	public WidgetSelectionController getWidgetSelectionController() {
		return myWidgetSelectionController;
	}

	public HostPreloadTask getPreloadTask() {
		return myPreloadTask;
	}
}
