/*
 * Drives one app instance from creation to disposal: it hosts the GL surface view, runs a
 * composite preload, then starts the scene and forwards lifecycle events to it. preload() builds a
 * CompositeTask from a surface-created task, a location step (saved id, server lookup of an input
 * id, or auto-detection) and the host preload. When the surface exists, onGLSurfaceCreated builds
 * the model, stage and wait screen, and the main thread appends texture tasks. Once the launch
 * location is known a landscape load starts, held open by a watcher task; when the composite
 * finishes, afterPreload() and start() run and the wait screen fades out. Work moves between the
 * main thread and the GL thread through their controllers' queues, and many queued runnables
 * return early once dispose() has set myIsDisposing.
 */
package yo.app;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.d;
import com.google.android.gms.common.b_2;

import rs.lib.D;
import rs.lib.DeviceProfile;
import rs.lib.RsSystemContext;
import rs.lib.controls.UiManager;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.pixi.BaseTextureLoadTask;
import rs.lib.pixi.PixiRenderer;
import rs.lib.pixi.Stage;
import rs.lib.pixi.TextureManager;
import rs.lib.sound.RsSoundManager;
import rs.lib.task.CompositeTask;
import rs.lib.task.ManualTask;
import rs.lib.task.RunnableTask;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.texture.TextureAtlas;
import rs.lib.texture.TextureAtlasLoadTask;
import rs.lib.thread.AbstractGLThreadController;
import rs.lib.thread.RsThreadManager;
import rs.lib.util.RsAndroidUtil;
import rs.lib.util.RsUtil;
import rs.lib.util.Timer;

import yo.app.model.AppModel;
import yo.app.videoCapture.VideoCaptureController;
import yo.app.view.AppController;
import yo.app.view.AppGLSurfaceView;
import yo.app.view.AppMomentController;
import yo.app.view.AppView;
import yo.app.view.ads.BannerController;
import yo.app.view.ads.InterstitialController;
import yo.host.Host;
import yo.host.HostPreloadTask;
import yo.host.UiPreloadTask;
import yo.host.controller.AccelerometerController;
import yo.host.controller.SelectLocationTask;
import yo.host.model.HostModel;
import yo.host.model.options.Options;
import yo.host.model.options.OptionsGeneral;
import yo.host.view.WaitScreenController;
import yo.host.view.YoStageController;
import yo.host.view.YoTheme;
import yo.lib.YoLibrary;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.geo.GeoLocationMonitor;
import yo.lib.model.location.geo.GeoLocationRequestTask;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.weather.model.Weather;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeLoadTask;
import yo.lib.ui.screen.wait.ProgressWaitPage;
import yo.lib.ui.screen.wait.WaitScreen;

/**
 * Responsible for setting up the renderer and preloading textures.
 */

@SuppressLint("RtlHardcoded")
public abstract class App {
	/**
	 * Idle time before onResetToLiveTick asks the moment controller to go live: 60 * 1000 = 60000
	 * ms, one minute.
	 */
	private static final long RESET_TO_LIVE_TIMEOUT_MS = 60 * 1000;
	/**
	 * Idle time before onResetToHomeTick selects Location.ID_HOME: 120 * 1000 = 120000 ms, two
	 * minutes, twice the reset-to-live timeout.
	 */
	public static final long RESET_TO_HOME_TIMEOUT_MS = 120 * 1000;
	public static boolean DEBUG_LIFECYCLE = false;
	public static boolean DEBUG_AUTO_RELOAD = false;
	/**
	 * Used by preload() only when a location is already selected: the id is looked up on the
	 * server and, on success, replaces the selection. When nothing is selected, auto-detection
	 * runs and this value is not read.
	 */
	public String inputLocationId;
	/**
	 * When set, it is used as launch landscape.
	 */
	public String inputLandscapeId;
	
	/**
	 * Returned by getFragment(); afterFadeIn() starts interstitials only when it is non-null.
	 */
	protected Fragment myFragment;
	/**
	 * The location switch in flight, or null. A newer atomicSelectLocation() call cancels and
	 * replaces it, and atomicResolveSelectedLocationAndLandscape() treats its target as the
	 * current location.
	 */
	private SelectLocationTask mySelectLocationTask;
	/**
	 * Runs when a SelectLocationTask finishes. A cancelled or failed switch leaves the selected id
	 * untouched; a successful one stores and applies the id, invalidates Options on the main
	 * thread and applies the GL thread's deferred work.
	 */
	private Task.OnFinishListener onLocationSelectFinish = new Task.OnFinishListener() {
		
		@Override
		public void onFinish(TaskEvent e) {
			SelectLocationTask task = (SelectLocationTask)e.getTask();
			// The field is cleared only if it still refers to this task, because a newer switch
			// may already have replaced it.
			if (task == mySelectLocationTask) mySelectLocationTask = null;
			if (task.isCancelled() || task.getError() != null) return;
			String locationId = task.getAbstractId();
			HostModel model = Host.geti().getModel();
			model.getLocationManager().setSelectedId(locationId);
			model.getLocationManager().apply();
			RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
				@Override
				public void run() {
					Options.geti().invalidate();
				}
			});
			glThreadController.getDeferrer().apply();
		}
	
	};

	/**
	 * Runs when a landscape requested through atomicSelectLandscape() finishes loading; the
	 * preload path uses its own callback in preloadLandscape().
	 */
	private Task.OnFinishListener onLandscapeSelectionLoadFinish = new Task.OnFinishListener() {
		
		@Override
		public void onFinish(TaskEvent e) {
			LandscapeLoadTask task = (LandscapeLoadTask)e.getTask();
			// Cleared before the cancel check, so a cancelled load also frees the slot for the
			// next request.
			myLandscapeLoadTask = null;
			if (task.isCancelled()) return;
			Landscape landscape = task.landscape;
			YoStage stage = getView().screen.yostage;
			// A null yostage means the view was disposed, so the loaded landscape is not applied.
			if (stage == null) {
				D.severe("AppController.onLandscapeSelectionLoadFinish(), yostage is null, that means AppView disposed, skipped");
				return;
			}
			stage.selectLandscape(landscape);
			glThreadController.getDeferrer().apply();
		}
	};

	private RsSoundManager mySoundManager;
	/**
	 * Taken from the GL view when the surface is first created. It is null before that and after
	 * dispose(), which is why several listeners check it before queuing work.
	 */
	public AbstractGLThreadController glThreadController;
	/**
	 * Created only on API 23 and later. It keeps the auto-detection composite from finishing until
	 * the permission request reports back, whether or not permission was granted.
	 */
	private ManualTask myFirstLocationPermissionTask;

	/**
	 * Shake handler, registered in start(). On the GL thread it does nothing unless the fun option
	 * is on, and it fires the landscape's special event only when the sky's clouds value is one of
	 * the three listed names.
	 */
	private EventListener onShake = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			D.p("onShake()");
			glThreadController.queueEvent(new Runnable() {
				
				@Override
				public void run() {
					if (!OptionsGeneral.isFunEnabled()) return;
					AppModel model = getModel();
					YoStage stage = getView().screen.yostage;
					Weather w = model.getMomentModel().weather;
					Landscape landscape = stage.getLandscape();
					String clouds = w.sky.clouds.getValue();
					// Each name is compared with RsUtil.equal; for example "partlyCloudy" matches,
					// and any value outside the three names does not.
					boolean williamsClouds = RsUtil.equal(clouds, "fair") || RsUtil.equal(clouds, "partlyCloudy") || RsUtil.equal(clouds, "mostlyCloudy");
					if (williamsClouds) {
						landscape.specialEvent("amelie");
					}
				}
			});
		}
	};
	/**
	 * Both reset timers only queue work on the GL thread. A tick that arrives before the surface
	 * exists, or after dispose() has cleared the controller, is dropped.
	 */
	private EventListener onResetToLiveTick = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			if (glThreadController != null) {
				glThreadController.queueEvent(new Runnable() {
					
					@Override
					public void run() {
						myMomentController.goLive();
					}
				});
			}
		}
	};
	private EventListener onResetToHomeTick = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			if (glThreadController != null) {
				glThreadController.queueEvent(new Runnable() {
					
					@Override
					public void run() {
						// Passes false for isLocationJumpCut; atomicSelectLocation() returns at
						// once if home is already the current location.
						atomicSelectLocation(Location.ID_HOME, false);
					}
				});
			}
		}
	};
	
	/**
	 * Public handle to the launch landscape load started by preloadLandscape().
	 * atomicSelectLandscape() tracks its own loads in myLandscapeLoadTask instead.
	 */
	public LandscapeLoadTask landscapeLoadTask;
	/**
	 * Every signal is dispatched with a null argument. onAfterLaunchWaitScreenShown, onAfterStart
	 * and onAfterFadeIn are dispatched from main-thread runnables during start-up; the lifecycle
	 * and native UI signals fire from their matching methods.
	 */
	public Signal onAfterLaunchWaitScreenShown = new Signal();
	public Signal onAfterFadeIn = new Signal();
	public Signal onAfterStart = new Signal();
	public Signal onStartSignal = new Signal();
	public Signal onStopSignal = new Signal();
	public Signal onResumeSignal = new Signal();
	public Signal onPauseSignal = new Signal();
	public Signal onNativeUiOpen = new Signal();
	public Signal onNativeUiClose = new Signal();
	
	public Signal onAdTapped = new Signal();
	
	protected Context myContext;
	private AppController myController;
	private AccelerometerController myAccelerometerController;
	private AppView myView;
	private AppModel myModel;
	/**
	 * Role number set through setRole(). preload() treats 2 as forcing home when a location is
	 * already selected, createLocationAutoDetectTask() uses IP detection only for 3, and the value
	 * is copied into the stage model's appRole.
	 */
	private int myRole = 1;
	/**
	 * Set first in dispose() and never cleared. Queued runnables and listeners test it so that
	 * work scheduled before disposal does not run against released objects.
	 */
	private boolean myIsDisposing = false;
	/**
	 * True from preload() until afterPreload(). While it is true, onStart() and onStop() only
	 * update flags, and afterPreload() applies a stop that arrived in between.
	 */
	private boolean myIsPreloading = false;
	private Timer myResetToLiveTimer;
	private Timer myResetToHomeTimer;
	public TextureAtlasLoadTask tutorialAtlasTask;
	private UiPreloadTask myUiPreloadTask;
	private LandscapeLoadTask myLandscapeLoadTask;
	private YoLibrary myYoLib;
	/**
	 * Guards glOnLocationKnown(), which can be reached from onGLSurfaceCreated or from
	 * onLocationKnown(), depending on which runs first.
	 */
	private boolean myIsGlOnLocationKnownCalled = false;
	private ScreenshotController myScreenshotController;
	private VideoCaptureController myVideoCaptureController;


	/**
	 * Main preload task.
	 */
	private CompositeTask myPreloadTask;
	/**
	 * Launch id set by onLocationKnown(). A non-null value at surface creation means the location
	 * step finished first.
	 */
	private String myLaunchLocationId;

	/**
	 * Lifecycle state.
	 */
	protected boolean myIsStopped = true;
	/**
	 * Both flags start true, so the first onStart() and onResume() do not log the "already"
	 * errors.
	 */
	protected boolean myIsPaused = true;
	private AppMomentController myMomentController;
	
	protected boolean myIsNativeUiOpen = false;
	
	/**
	 * Builds the view and controller at once; the model, stage and GL controller wait for surface
	 * creation. Both timers are created here with their tick listeners, so dispose() can rely on
	 * them existing.
	 */
	public App(Context context) {
		myContext = context;
		myStartMs = System.currentTimeMillis(); // for profiling
		myView = new AppView(this);
		myController = new AppController(this);
		
		myAccelerometerController = new AccelerometerController();
		myResetToLiveTimer = new Timer(RESET_TO_LIVE_TIMEOUT_MS, 1);
		myResetToLiveTimer.onTick.add(onResetToLiveTick);
		myResetToHomeTimer = new Timer(RESET_TO_HOME_TIMEOUT_MS, 1);
		myResetToHomeTimer.onTick.add(onResetToHomeTick);
		mySoundManager = new RsSoundManager(myContext, "sound");
	}
	
	/**
	 * Tears the instance down. myIsDisposing and the GL controller's disposing flag are set before
	 * anything else, so pending runnables return early. Listeners are detached from their sources
	 * and in-flight tasks are cancelled before the objects they touch are released, and the GL
	 * thread controller is disposed last.
	 */
	public void dispose() {
		myIsDisposing = true;
		if (glThreadController != null) glThreadController.setDisposing(true);
		if (myPreloadTask != null) {
			myPreloadTask.cancel();
			myPreloadTask = null;
		}
		Options.geti().onChange.remove(onOptionsChange);
		myResetToLiveTimer.onTick.remove(onResetToLiveTick);
		myResetToLiveTimer.stop();
		myResetToLiveTimer = null;
		myResetToHomeTimer.onTick.remove(onResetToHomeTick);
		myResetToHomeTimer.stop();
		myResetToHomeTimer = null;
		if (mySelectLocationTask != null) {
			mySelectLocationTask.cancel();
			mySelectLocationTask = null;
		}
		if (myLandscapeLoadTask != null) {
			myLandscapeLoadTask.cancel();
			myLandscapeLoadTask = null;
		}
		myAccelerometerController.onShake.remove(onShake);
		myAccelerometerController.setPlay(false);
		myAccelerometerController = null;
		HostModel hostModel = Host.geti().getModel();
		hostModel.getLicenseManager().onChange.remove(onLicenseChange);
		if (myController != null) {
			myController.dispose();
		}
		
		mySoundManager.dispose();
		mySoundManager = null;
		
		// The theme is created only in glOnUiPreloadFinish(), so it can still be null if disposal
		// happens during preload.
		if (myView.getStage() != null) {
			UiManager uiManager = myView.getStage().getUiManager();
			if (uiManager.theme != null) {
				uiManager.theme.dispose();
				uiManager.theme = null;
			}
		}
		
		if (tutorialAtlasTask != null) {
			TextureAtlas a = tutorialAtlasTask.getAtlas();
			if (a != null) a.dispose();
			tutorialAtlasTask = null;
		}
		
		if (myYoLib != null) {
			myYoLib.dispose();
			myYoLib = null;
		}
		
		myView.waitScreen = null;
		
		myView.dispose();
		myView = null;
		if (myYoStage != null) {
			myYoStage = null;
		}
		// The model and moment controller exist only once the surface was created; the location
		// listener added in start() is removed before the model is disposed.
		if (myModel != null) {
			myModel.getLocation().onChange.remove(onLocationChange);
			myMomentController.dispose();
			myMomentController = null;
			myModel.dispose();
			myModel = null;
		}
		myController = null;
		if (glThreadController != null) {
			glThreadController.dispose();
			glThreadController = null;
		}
	}
	
	/**
	 * Creates the GL view before preload() attaches it. The banner controller starts only when
	 * HostModel.isFree(), the device is not a TV, and none of the screenshot, video capture or
	 * skip-advertising flags is set.
	 */
	public void onCreate() {
		AppGLSurfaceView glView = new AppGLSurfaceView(this);
		myView.glView = glView;
		if (HostModel.isFree() && !DeviceProfile.isTv && !D.SCREEN_SHOOTING && !D.VIDEO_CAPTURE && !HostModel.DEBUG_SKIP_ADVERTISING) {
			myController.startBannerController();
		}
	}
	
	private long myStartMs;
	private Task mySurfaceCreatedTask;
	private YoStage myYoStage;
	/**
	 * Handles surface creation once and removes itself first. A null mySurfaceCreatedTask means a
	 * second call, which is logged and ignored; an existing model is treated as fatal. Its
	 * thread's controller becomes glThreadController, and that thread is bound to the new
	 * YoLibrary instance.
	 */
	private EventListener onGLSurfaceCreated = new EventListener() {

		@Override
		public void onEvent(Event e) {
			myView.glView.onSurfaceCreated.remove(onGLSurfaceCreated);
			if (mySurfaceCreatedTask == null) {
				D.severe("App.onGLSurfaceCreated() called for the second time");
				return;
			}
			glThreadController = myView.glView.getThreadController();
			if (myModel != null) {
				throw new RuntimeException("myModel is already created");
			}
			myModel = new AppModel();
			myModel.getMomentModel().day.setDebugSeasonId(Host.geti().debugSeasonId);
			myModel.getMomentModel().weatherController.setDebugWeather(Host.geti().debugWeather);
			myModel.setWeatherAutoUpdate(true);
			myMomentController = new AppMomentController(App.this);
			// Runnables later queued on glThreadController, such as glOnUiPreloadFinish() and
			// afterPreload(), reach this instance through YoLibrary.getThreadInstance().
			myYoLib = YoLibrary.instantiate(Thread.currentThread());
			UiManager uiManager = myView.getStage().getUiManager();
			
			// On TV the suggested DPI id drops by one when the 720-unit HUD, scaled, would exceed
			// half the display height. For example, scale 1.5 with height 1080 gives 1080 > 540,
			// so the id drops; scale 0.75 gives 540, which is not above 540, so it is kept.
			int dpiId = DeviceProfile.suggestUiDpiId();
			if (DeviceProfile.isTv) {
				// downgrade DPI when the HUD would take more than half of the display height
				float dpiScale = DeviceProfile.getScaleForDpiId(dpiId);
				float dh = DeviceProfile.getDisplayHeight();
				D.p("dpiScale=" + dpiScale + ", displayHeight=" + dh + ", originHudHeight * dpiScale=" + 720 * dpiScale + ", displayHeight / 2 = " + (dh / 2));
				if (720 * dpiScale > dh / 2) dpiId--;
			}
			DeviceProfile.uiDpiId = dpiId;
			uiManager.setDpi(dpiId);

			// The launch wait screen goes onto the stage and starts showing before any landscape
			// exists; the app controller keeps its controller for later location and landscape
			// tasks.
			WaitScreenController waitScreenController = new WaitScreenController(getView().getRenderer());
			waitScreenController.name = "WaitScreenController.App";
			myController.setWaitScreenController(waitScreenController);
			WaitScreen waitScreen = waitScreenController.getView();
			Stage stage = getView().getStage();
			stage.name = "App stage";
			stage.addChild(waitScreen);
			waitScreen.setVisible(true);
			myView.waitScreen = waitScreen;
			waitScreenController.start();

			// The stage shares the moment model, renderer and sound manager. Parallax is enabled
			// everywhere except on TV.
			myYoStage = YoStageController.create("YoStage App", myModel.getMomentModel(), stage.renderer, getSoundManager());
			myYoStage.getStageModel().appRole = myRole;
			myYoStage.setParallaxEnabled(!DeviceProfile.isTv);
			// Background used until glOnUiPreloadFinish() sets it to 0.
			stage.setBackgroundColor(0x117eb1);
			
			// If the location step finished before the surface existed, onLocationKnown() could
			// not queue GL work, so the landscape preload starts from here instead.
			if (myLaunchLocationId != null) glOnLocationKnown();

			// the preload task is extended on the main thread
			RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
				@Override
				public void run() {
					if (mySurfaceCreatedTask == null) {
						D.severe("App.onGLSurfaceCreated() called for the second time");
						return;
					}
					if (myIsDisposing) return;
					// The texture tasks need the renderer, so they are added only now. They are
					// appended before the surface task is marked done, so they are already among
					// the composite's children when that child completes.
					addTexturesToPreloadTask();
					mySurfaceCreatedTask.done();
					mySurfaceCreatedTask = null;
				}
			});

		}

	};

	/**
	 * Runs from a GL-thread runnable after the composite finishes, and disposes the composite in
	 * every case; a cancelled preload stops there. An onStop() received during preload skipped
	 * stopContent(), so it is applied now. The overcast texture and the UI atlas must both exist,
	 * or launch fails with an exception; the license listener is attached before start().
	 */
	private void afterPreload() {
		D.logLiveButton("AppPhoneScreen.afterPreload(), myIsDisposing=" + myIsDisposing + ", isPreloadCancelled=" + myPreloadTask.isCancelled());
		if (myIsDisposing) return;
		myIsPreloading = false;
		boolean preloadCancelled = myPreloadTask.isCancelled();
		myPreloadTask.onFinishCallback = null;
		myPreloadTask.dispose();
		myPreloadTask = null;
		if (preloadCancelled) return;
		if (myIsStopped) {
			stopContent();
		}
		myView.afterPreload(myYoStage);
		BaseTextureLoadTask overcastTask = myYoStage.getCoreTextures().overcastTextureTask;
		if (overcastTask.getTexture() == null) {
			throw new RuntimeException("Overcast texture missing, error=" + overcastTask.getError()); 
		}
		if (YoLibrary.getThreadInstance().uiAtlas == null) {
			throw new RuntimeException("YoLibrary.uiAtlas is null");
		}
		HostModel hostModel = Host.geti().getModel();
		reflectLicense();
		hostModel.getLicenseManager().onChange.add(onLicenseChange);
		myController.afterPreload();
		start();
	}
	
	/**
	 * Main thread call.
	 */
	public void preload(ViewGroup container) {
		// Marks preloading, so lifecycle calls only record flags until afterPreload().
		myIsPreloading = true;
		
		AppGLSurfaceView glView = myView.glView;

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// A value of -1 keeps MATCH_PARENT for that dimension; any other value fixes the view size
		// in pixels.
		if (D.SCREEN_WIDTH != -1) params.width = D.SCREEN_WIDTH;
		if (D.SCREEN_HEIGHT != -1) params.height = D.SCREEN_HEIGHT;
		container.addView(glView, params);

		// Started here and completed on the main thread after onGLSurfaceCreated has built the
		// stage and added the texture tasks, so the composite cannot finish before the surface
		// exists.
		mySurfaceCreatedTask = new ManualTask();
		mySurfaceCreatedTask.setName("Surface Created");
		mySurfaceCreatedTask.start();

		glView.onSurfaceCreated.add(onGLSurfaceCreated);
		if (D.debug) {
			glView.renderer.setDebugSoundManager(mySoundManager);
			glView.setDebugFlags(3);
		}
		
		myPreloadTask = new CompositeTask();
		myPreloadTask.setName("MainActivity.preload task");
		if (mySurfaceCreatedTask != null) myPreloadTask.add(mySurfaceCreatedTask);
		Host host = Host.geti();
		HostModel hostModel = host.getModel();
		LocationManager locationManager = hostModel.getLocationManager();
		
		// For role 2 an existing selection is replaced by home. With no selection, auto-detection
		// below still runs.
		if (locationManager.getSelectedId() != null && RsUtil.equal(myRole, 2)) {
			locationManager.setSelectedId(Location.ID_HOME);
		}
		
		String locationId = locationManager.getSelectedId();
		if (locationId != null) {
			// With no input id the saved selection is used directly; otherwise the server lookup
			// runs first and onInputLocationInfoLoad picks the launch location.
			if (inputLocationId == null) {
				onLocationKnown(locationId);
			} else {
				ServerLocationInfoRequest r = new ServerLocationInfoRequest(inputLocationId);
				Task t = new ServerLocationInfoLoadTask(r);
				t.onFinishSignal.add(onInputLocationInfoLoad);
				myPreloadTask.add(t, true);
			}
		} else {
			// No selection yet: a detection task joins the preload. When no detection is possible,
			// the location is set up at once from a null info.
			Task t = createLocationAutoDetectTask();
			if (t == null) {
				onFirstLocationKnown(null);
			} else {
				myPreloadTask.add(t, true);
			}
		}
		
		HostPreloadTask hostPreloadTask = Host.geti().getPreloadTask();
		// The host preload is shared, so it is waited on only while it is still running.
		if (!hostPreloadTask.isFinished()) {
			myPreloadTask.add(hostPreloadTask);
		}
		
		myPreloadTask.onFinishCallback = onPreloadFinish;
		myPreloadTask.start();
	}
	
	/**
	 * Runs on the main thread once the renderer exists. It adds the UI atlas preload, whose
	 * callback installs the theme, then the tutorial atlas when not on TV and any tutorial or
	 * HUD-swipe step is unfinished or a screenshot/video mode is on, and finally the stage's core
	 * textures.
	 */
	private void addTexturesToPreloadTask() {
		PixiRenderer renderer = getView().getRenderer();
		if (renderer == null) {
			throw new RuntimeException("PixiRenderer is null");
		}
		
		myUiPreloadTask = new UiPreloadTask(renderer);
		// A UiPreloadTask that is already finished gets no callback and is not added to the
		// composite.
		if (!myUiPreloadTask.isFinished()) {
			myUiPreloadTask.onFinishCallback = onUiPreloadFinish;
			myPreloadTask.add(myUiPreloadTask);
		}
		
		if (!DeviceProfile.isTv) {
			if (!OptionsGeneral.isTutorialComplete() || !OptionsGeneral.isTutorialInspectorComplete() || !OptionsGeneral.wasHudSwipedUp() || !OptionsGeneral.wasHudSwipedDown() || D.SCREEN_SHOOTING || D.VIDEO_CAPTURE) {
				TextureAtlasLoadTask t = new TextureAtlasLoadTask(renderer, "tutorial");
				t.filtering = 1;
				tutorialAtlasTask = t;
				myPreloadTask.add(t);
			}
		}

		myPreloadTask.add(myYoStage.getCoreTextures().requestLoadTask());
	}

	/**
	 * Picks how the first location is found. Geolocation is used when the b_2 call returns 0,
	 * location services are on and a geo monitor exists; otherwise IP lookup is used for role 3.
	 * In any other case the result is null, and preload() calls onFirstLocationKnown(null). Each
	 * branch passes an event name with an empty Bundle to host.firebaseAnalytics.
	 */
	private Task createLocationAutoDetectTask() {
		Bundle bundle = new Bundle();

		Host host = Host.geti();
		host.firebaseAnalytics.a("create_location_autodetect_task", bundle);

		LocationManager locationManager = host.getModel().getLocationManager();
		GeoLocationMonitor locationMonitor = locationManager.getGeoLocationMonitor();

		Task result = null;
		if (b_2.a().a(getContext()) == 0 && RsAndroidUtil.isLocationServicesEnabled(getContext()) && locationMonitor != null) {
			Bundle bundl = new Bundle();
			host.firebaseAnalytics.a("location_detection_available", bundl);

			result = createGeoLocationAutoDetectTask();
		} else if (myRole == 3) {
			result = createIpLocationAutoDetectTask();		
		} else {
			bundle = new Bundle();
			host.firebaseAnalytics.a("location_detection_unavailable", bundle);
		}

		return result;
	}

	/**
	 * Builds a composite of an optional permission step plus a geolocation request with a 10000 ms
	 * (10 s) timeout.
	 */
	private Task createGeoLocationAutoDetectTask() {
		CompositeTask composite = new CompositeTask();
		composite.setName("GeoLocation auto-detect composite");
		
		// On API 23 (M) and later, the runtime permission request is a child task, so preload
		// waits for the user's answer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// the permission request is part of the auto-detection
			myFirstLocationPermissionTask = new ManualTask();
			composite.add(myFirstLocationPermissionTask);
		}
		
		HostModel model = Host.geti().getModel();
		LocationManager lm = model.getLocationManager();
		GeoLocationMonitor locationMonitor = lm.getGeoLocationMonitor();
		if (locationMonitor == null) throw new RuntimeException("locationMonitor is null");
		GeoLocationRequestTask t = new GeoLocationRequestTask(locationMonitor);
		t.onFinishSignal.add(onGeoLocationAutoDetectFinish);
		t.timeoutMs = 10000;
		composite.add(t, false, "successive");
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// The permission task is started and the request is issued before the composite is
			// returned. The callback completes the task regardless of isGranted, so a refusal does
			// not hold the composite open.
			myFirstLocationPermissionTask.start();
			atomicRequestLocationPermission(new PermissionCallback() {
				@Override
				public void onResult(boolean isGranted) {
					myFirstLocationPermissionTask.done();
				}
			});
		}
		return composite;
	}
	
	private Task createIpLocationAutoDetectTask() {
		// The server lookup uses the id "auto" instead of a concrete location; its result goes to
		// onFirstLocationKnown().
		ServerLocationInfoRequest r = new ServerLocationInfoRequest("auto");
		Task t = new ServerLocationInfoLoadTask(r);
		t.onFinishSignal.add(onIpLocationAutoDetectFinish);
		return t;
	}

	/**
	 * Both detection handlers pass the finished task's info to onFirstLocationKnown() without
	 * checking for cancellation or error.
	 */
	EventListener onGeoLocationAutoDetectFinish = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			GeoLocationRequestTask t = (GeoLocationRequestTask)((TaskEvent)e).getTask();
			onFirstLocationKnown(t.locationInfo);
		}
	};

	EventListener onIpLocationAutoDetectFinish = new EventListener() {

		@Override
		public void onEvent(Event e) {
			ServerLocationInfoLoadTask t = (ServerLocationInfoLoadTask)((TaskEvent)e).getTask();
			onFirstLocationKnown(t.getInfo());
		}
	};
	
	/**
	 * Handles the server lookup for inputLocationId and detaches itself. On success it selects the
	 * returned id; on failure or cancellation it keeps the previously selected id, which preload()
	 * found non-null before starting the lookup. If no id is selected, it throws.
	 */
	private EventListener onInputLocationInfoLoad = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			ServerLocationInfoLoadTask task = (ServerLocationInfoLoadTask)((TaskEvent)event).getTask();

			Host host = Host.geti();
			HostModel hostModel = host.getModel();
			LocationManager locationManager = hostModel.getLocationManager();

			task.onFinishSignal.remove(this);
			if (!task.isCancelled() && task.getError() == null) {
				LocationInfo info = task.getInfo();
				String locationId = info.getId();
				locationManager.setSelectedId(locationId);
				onLocationKnown(locationId);
			} else {
				// keep inherited
				String locationId = locationManager.getSelectedId();
				if (locationId != null) {
					onLocationKnown(locationId);
				} else {
					throw new RuntimeException("onInputLocationInfoLoad.onFinish(), selectedId is null, error=" + task.getError() + ", cancelled=" + task.isCancelled());
				}
			}
		}
	};
	
	/**
	 * Registers the auto-detected info (null when detection could not run) with the location
	 * manager, then reports the outcome. The launch location is always Location.ID_HOME, whatever
	 * was detected.
	 */
	private void onFirstLocationKnown(LocationInfo info) {
		Host host = Host.geti();
		HostModel model = host.getModel();
		LocationManager locationManager = model.getLocationManager();
		locationManager.addFirstAutoDetectedLocation(info);
		locationManager.apply();

		Bundle bundle = new Bundle();
		host.firebaseAnalytics.a("on_first_location_known", bundle);

		bundle = new Bundle();
		// The event name depends on whether a home id exists after registration, not on whether
		// info was null.
		host.firebaseAnalytics.a(locationManager.getHomeId() != null ? "geo_location_found" : "geo_location_not_found", bundle);

		d tracker = host.getTracker();
		boolean hasHome = locationManager.getHomeId() != null;
		tracker.a(new com.google.android.gms.analytics.b_2.b_3()
				.a("firstLaunch")
				.b("autoDetection")
				.c(hasHome ? "yes" : "no")
				.a());
		
		// Permission counts only when the b_2 call returns 0, location services are on and, from
		// API 23, ACCESS_FINE_LOCATION is granted (0 is PackageManager.PERMISSION_GRANTED).
		boolean locationPermitted = b_2.a().a(getContext()) == 0 && RsAndroidUtil.isLocationServicesEnabled(getContext());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			locationPermitted = locationPermitted 
					&& myContext.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == 0;
		}
		tracker.a(new com.google.android.gms.analytics.b_2.b_3()
			.a("firstLaunch")
			.b("geoLocation")
			.c(locationPermitted ? "yes" : "no")
			.a());

		Options.geti().invalidate();
		String locationId = Location.ID_HOME;
		onLocationKnown(locationId);
	}
	
	/**
	 * Keeps the composite preload open until the launch landscape has loaded. onLocationKnown()
	 * creates it, and preloadLandscape()'s finish callback completes it on the main thread.
	 */
	private ManualTask myLoadLandscapeWatcherTask;
	
	/**
	 * Records the launch id and adds the watcher to the composite before any landscape load
	 * starts. If the GL controller already exists the load is queued there; otherwise
	 * onGLSurfaceCreated starts it once it sees myLaunchLocationId.
	 */
	private void onLocationKnown(String locationId) {
		myLaunchLocationId = locationId;
		myLoadLandscapeWatcherTask = new ManualTask();
		myLoadLandscapeWatcherTask.setName("Load Landscape");
		myPreloadTask.add(myLoadLandscapeWatcherTask);
		myLoadLandscapeWatcherTask.start();
		if (glThreadController != null) {
			glThreadController.queueEvent(new Runnable() {
				
				@Override
				public void run() {
					if (myIsDisposing) return;
					glOnLocationKnown();
				}
			});
		}
	}
	
	/**
	 * Points the model's location at the launch id and starts the landscape load, at most once; a
	 * second call is logged with a stack trace.
	 */
	private void glOnLocationKnown() {
		if (myIsGlOnLocationKnownCalled) {
			D.severeStackTrace("glOnLocationKnown() is already called");
			return;
		}
		myIsGlOnLocationKnownCalled = true;
		myModel.getLocation().setLocationId(myLaunchLocationId);
		preloadLandscape();
	}
	
	/**
	 * A cancelled preload is ignored; otherwise afterPreload() is queued on the GL thread and
	 * skipped if disposal has begun by then.
	 */
	private Task.OnFinishListener onPreloadFinish = new Task.OnFinishListener() {
		
		@Override
		public void onFinish(TaskEvent e) {
			if (e.getTask().isCancelled()) return;
			glThreadController.queueEvent(new Runnable() {
				
				@Override
				public void run() {
					if (myIsDisposing) return;
					afterPreload();
				}
			});
		}
	};
	
	/**
	 * Ignores a cancelled or failed UI preload, and also the case where the GL controller does not
	 * exist yet.
	 */
	private Task.OnFinishListener onUiPreloadFinish = new Task.OnFinishListener() {
		
		@Override
		public void onFinish(TaskEvent e) {
			if (glThreadController == null || e.getTask().isCancelled() || e.getTask().getError() != null) return;
			glThreadController.queueEvent(new Runnable() {
				
				@Override
				public void run() {
					if (myIsDisposing) return;
					glOnUiPreloadFinish();
				}
			});
		}
		
	};
	
	/**
	 * Only a change of home triggers re-resolving the selected location and landscape, without a
	 * jump cut.
	 */
	private EventListener onLocationChange = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			if (myIsDisposing) return;
			LocationDelta delta = (LocationDelta)(((DeltaEvent)e).delta);
			if (delta.home) {
				atomicResolveSelectedLocationAndLandscape(false);
			}
		}
	};
	
	private EventListener onOptionsChange = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			reflectOptions();
		}
	};
	
	/**
	 * Called when the wait screen fade-out started in start() ends; the cancelled flag is not
	 * checked.
	 */
	private WaitScreen.FinishCallback onScreenFadeIn = new WaitScreen.FinishCallback() {
		
		@Override
		public void onFinish(boolean cancelled) {
			afterFadeIn();
		}
	};
	
	private EventListener onLicenseChange = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			if (myIsDisposing) return;
			onLicenseChange();
		}
	};

	/**
	 * Installs the preloaded UI atlas into the thread's YoLibrary and font atlas, then releases
	 * the task. It builds the theme, gives its font styles to the stage and wait screen, and
	 * switches the wait screen to the progress page.
	 */
	private void glOnUiPreloadFinish() {
		if (myIsDisposing) return;
		WaitScreen waitScreen = getView().waitScreen;
		if (myUiPreloadTask.isCancelled()) return;
		YoLibrary.getThreadInstance().uiAtlas = myUiPreloadTask.getAtlas();
		TextureManager textureManager = getView().getRenderer().getTextureManager();
		TextureAtlas atlas = myUiPreloadTask.getAtlas();
		Stage.getThreadInstance().getFontAtlas().setup(textureManager, atlas);
		if (D.debug) {
		}
		myUiPreloadTask.release();
		myUiPreloadTask = null;
		UiManager uiManager = myView.getStage().getUiManager();
		YoTheme theme = new YoTheme(uiManager);
		uiManager.theme = theme;
		myYoStage.mediumFontStyle = theme.getMediumFontStyle();
		myYoStage.smallFontStyle = theme.getSmallFontStyle();
		waitScreen.mediumFontStyle = theme.getMediumFontStyle();
		waitScreen.smallFontStyle = theme.getSmallFontStyle();
		waitScreen.temperatureFontStyle = theme.getTemperatureFontStyle();
		waitScreen.setPage(waitScreen.requestProgressPage());
		getView().getStage().setBackgroundColor(0);
		
		// After a draw pass with the themed wait screen, onAfterLaunchWaitScreenShown is
		// dispatched on the main thread.
		getView().getRenderer().afterDrawCalls.add(new Runnable() {
			
			@Override
			public void run() {
				RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
					
					@Override
					public void run() {
						if (myIsDisposing) return;
						onAfterLaunchWaitScreenShown.dispatch(null);
					}
				});
			}
		});
	}
	
	/**
	 * Starts loading the launch landscape.
	 */
	private void preloadLandscape() {
		Host host = Host.geti();
		String landscapeId = host.getLandscapeStringForLocationId(myLaunchLocationId);
		// An explicit inputLandscapeId overrides the host's choice. When info exists for the
		// resolved launch location, the landscape is also stored there, the location manager is
		// invalidated and Options are invalidated on the main thread.
		if (inputLandscapeId != null) {
			landscapeId = inputLandscapeId;
			HostModel hostModel = host.getModel();
			LocationManager locationManager = hostModel.getLocationManager();
			String resolvedLocationId = locationManager.resolveId(myLaunchLocationId);
			LocationInfo info = LocationInfoCollection.geti().get(resolvedLocationId);
			if (info != null) {
				info.setLandscape(inputLandscapeId);
				locationManager.invalidate();
				RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
					
					@Override
					public void run() {
						Options.geti().invalidate();
					}
				});
			}
		}
		// On success or failure alike, the callback completes the watcher task on the main thread
		// so the composite can finish; during disposal it does nothing.
		LandscapeLoadTask loadLandscapeTask = host.createLandscapeLoadTask(myYoStage, landscapeId);
		loadLandscapeTask.onFinishCallback = new Task.OnFinishListener() {

			@Override
			public void onFinish(TaskEvent event) {
				RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
					@Override
					public void run() {
						if (!myIsDisposing) {
							myLoadLandscapeWatcherTask.done();
							myLoadLandscapeWatcherTask = null;
						}
					}
				});
			}
		};
		landscapeLoadTask = loadLandscapeTask;
		loadLandscapeTask.start();
		
		// The progress page may not exist yet, in which case the location label is not set.
		ProgressWaitPage page = getView().waitScreen.getProgressPage();
		if (page != null) {
			page.setLocationId(myLaunchLocationId);
		}
	}
	
	/**
	 * Runs from afterPreload() on the GL thread. It applies deferred GL work and listens for
	 * location changes. On the main thread it then starts the accelerometer and option tracking,
	 * fires onAfterStart, and adds the wait screen fade-out from within an after-draw callback
	 * rather than directly.
	 */
	private void start() {
		RsThreadManager.getCurrentThreadController().getDeferrer().apply();
		D.p("AppController.start(), ms=" + (System.currentTimeMillis() - myStartMs));
		
		getModel().getLocation().onChange.add(onLocationChange);
		RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
			
			@Override
			public void run() {
				if (myIsDisposing) return;
				myAccelerometerController.setPlay(true);
				myAccelerometerController.onShake.add(onShake);
				myAccelerometerController.setParallaxEnabled(OptionsGeneral.isParallaxEnabled());
				
				onAfterStart.dispatch(null);
				reflectOptions();
				Options.geti().onChange.add(onOptionsChange);
				getView().getRenderer().afterDrawCalls.add(new Runnable() {
					
					@Override
					public void run() {
						getView().getRenderer().afterDrawCalls.add(new Runnable() {
							
							@Override
							public void run() {
								if (myIsDisposing) return;
								WaitScreen waitScreen = getView().waitScreen;
								if (myIsDisposing) return;
								waitScreen.fadeOut(onScreenFadeIn);
							}
						});
					}
				});
			}
		});
	}
	
	/**
	 * Only parallax follows options here; it is applied at start and on every Options change.
	 */
	private void reflectOptions() {
		myAccelerometerController.setParallaxEnabled(OptionsGeneral.isParallaxEnabled());
	}
	
	public boolean isPaused() {
		return myIsPaused;
	}

	public boolean isStopped() {
		return myIsStopped;
	}

	/**
	 * Records the started state and signals it. Content resumes only when preload is over and
	 * disposal has not begun; a repeated call is logged but still proceeds.
	 */
	public void onStart() {
		if (DEBUG_LIFECYCLE) D.p("App.onStart()");
		if (!myIsStopped) {
			D.severe("App.onStart(), already started");
		}
		myIsStopped = false;
		onStartSignal.dispatch(null);
		if (myIsPreloading) return;
		if (myIsDisposing) return;
		startContent();
	}
	
	/**
	 * Mirror of onStart(). While preloading, only the flag is set, and afterPreload() calls
	 * stopContent() if the app is still stopped.
	 */
	public void onStop() {
		if (DEBUG_LIFECYCLE) D.p("App.onStop()");
		if (myIsStopped) {
			D.severe("App.onStop(), already stopped");
		}
		myIsStopped = true;
		onStopSignal.dispatch(null);
		if (myIsPreloading) return;
		if (myIsDisposing) return;
		stopContent();
	}

	/**
	 * Pause state is only recorded and signalled here; stopContent() reads it to decide whether to
	 * pause the GL view.
	 */
	public void onResume() {
		if (DEBUG_LIFECYCLE) D.p("App.resume()");
		if (!myIsPaused) {
			D.severe("App.resume(), already resumed");
		}
		myIsPaused = false;
		onResumeSignal.dispatch(null);
	}

	public void onPause() {
		if (DEBUG_LIFECYCLE) D.p("App.pause()");
		if (myIsPaused) {
			D.severe("App.pause(), already paused");
		}
		myIsPaused = true;
		onPauseSignal.dispatch(null);
	}
	
	/**
	 * Reverse of stopContent(). The reset timers are stopped, the renderer and GL view resume on
	 * the calling thread, then the GL thread releases its sleep and turns weather auto-update back
	 * on.
	 */
	private void startContent() {
		myAccelerometerController.setPlay(true);
		
		stopResetToLiveTimer();
		stopResetToHomeTimer();
		getView().screen.stage.renderer.onAppPauseChange(false);
		getView().glView.onResume();
		glThreadController.queueEvent(new Runnable() {
			
			@Override
			public void run() {
				if (myIsDisposing) return;
				
				myController.releaseSleep();
				myModel.setWeatherAutoUpdate(true);
			}
		});
	}
	
	/**
	 * Stops the accelerometer, then on the GL thread requests sleep and stops weather updates.
	 * Back on the main thread it pauses the GL view and renderer only if the app is still paused
	 * at that moment, so a resume in between leaves them running.
	 */
	private void stopContent() {
		myAccelerometerController.setPlay(false);
		glThreadController.queueEvent(new Runnable() {
			
			@Override
			public void run() {
				if (myIsDisposing) return;
				myController.requestSleep();
				myModel.setWeatherAutoUpdate(false);
				RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
					
					@Override
					public void run() {
						if (myIsDisposing || !myIsPaused) return;
						getView().glView.onPause();
						getView().screen.stage.renderer.onAppPauseChange(true);
					}
				});
			}
		});
	}
	
	public void handleTutorialFinish() {
	}
	
	/**
	 * Called after the wait screen fade finishes.
	 */
	private void afterFadeIn() {
		RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
			
			@Override
			public void run() {
				if (myIsDisposing) return;
				// Interstitials also need a fragment, so they start only when one is set, on top
				// of the free-build and debug-flag checks used for banners.
				if (HostModel.isFree() && !D.SCREEN_SHOOTING && !D.VIDEO_CAPTURE && !HostModel.DEBUG_SKIP_ADVERTISING && getFragment() != null) {
					myController.startInterstitialController();
				}
				onAfterFadeIn.dispatch(null);
			}
		});
	}
	
	/**
	 * Only the banner, when present, reacts to configuration changes.
	 */
	public void onConfigurationChanged() {
		BannerController bannerController = myController.getBannerController();
		if (bannerController != null) bannerController.update();
	}
	
	/**
	 * Copies the license manager's limited days count into the weather controller; called from
	 * afterPreload() and on every license change.
	 */
	private void reflectLicense() {
		AppModel model = getModel();
		HostModel hostModel = Host.geti().getModel();
		model.getMomentModel().weatherController.setLimitedDaysCount(hostModel.getLicenseManager().getLimitedDaysCount());
	}
	
	/**
	 * Called from main thread.
	 */
	private void onLicenseChange() {
		// Updates the weather limit and both ad controllers on the calling thread, then
		// invalidates the screen on the GL thread.
		reflectLicense();
		BannerController bannerController = myController.getBannerController();
		if (bannerController != null) bannerController.update();
		InterstitialController interstitialController = myController.getInterstitialController();
		if (interstitialController != null) interstitialController.update();
		glThreadController.queueEvent(new Runnable() {
			
			@Override
			public void run() {
				if (myIsDisposing) return;
				getView().screen.invalidate();
			}
		});
	}
	/**
	 * Resolve location and landscape from the location manager
	 */
	public void atomicResolveSelectedLocationAndLandscape(boolean isLocationJumpCut) {
		// Compares the selected id with where the app is or is heading: while a switch is in
		// flight, its resolved target counts as current. For example, with current "A", a switch
		// to "B" in flight and "B" selected, no new switch starts and only the landscape for "B"
		// is selected; with "C" selected, a switch to "C" starts.
		HostModel hostModel = Host.geti().getModel();
		LocationManager locationManager = hostModel.getLocationManager();
		String selectedId = locationManager.getSelectedId();
		if (selectedId == null) {
			D.severe("resolveCurrentLocationAndLandscape(), locationManager.selectedId=null, skipped");
			return;
		}
		String currentId = getModel().getLocation().getLocationId();
		
		String currentOrDestinationId = mySelectLocationTask != null ? 
				locationManager.resolveId(mySelectLocationTask.getAbstractId()) : currentId;
		// Location changed?
		boolean changeLocation = !RsUtil.equal(selectedId, currentOrDestinationId);
		if (changeLocation) {
			atomicSelectLocation(selectedId, isLocationJumpCut);
		} else {
			String landscapeId = hostModel.getResolvedLandscapeStringForLocationId(selectedId);
			atomicSelectLandscape(landscapeId, isLocationJumpCut);
		}
	}

	/**
	 * Starts a location switch through the wait screen controller, unless the id is null or
	 * already the current location; an in-flight target is not checked here. Any ad interstitial
	 * is requested first.
	 */
	public void atomicSelectLocation(String id, boolean isLocationJumpCut) {
		
		d tracker = Host.geti().getTracker();
		tracker.a(new com.google.android.gms.analytics.b_2.b_3()
				.a("app")
				.b("atomicSelectLocation")
				.a());
		
		if (id == null) {
			D.severe("atomicSelectLocation(), locationId=null, skipped");
			return;
		}
		boolean same = RsUtil.equal(id, getModel().getLocation().getLocationId());
		if (same) {
			return;
		}
		
		InterstitialController interstitialController = myController.getInterstitialController();
		if (interstitialController != null) interstitialController.requestShow();
		
		AppView view = getView();
		YoStage stage = view.screen.yostage;
		SelectLocationTask t = new SelectLocationTask(stage, id);
		myController.getWaitScreenController().addTask(t, isLocationJumpCut);
		// The old task is cancelled, so its finish handler returns before touching the selection,
		// and the field ends up holding the new task.
		if (mySelectLocationTask != null) mySelectLocationTask.cancel();
		mySelectLocationTask = t;
		t.onFinishCallback = onLocationSelectFinish;
		
		String resolvedId = Host.geti().getModel().getLocationManager().resolveId(id);
		LocationInfo info = LocationInfoCollection.geti().get(resolvedId);
		// The progress page shows the id only when info exists for its resolved id; otherwise it
		// gets null.
		view.waitScreen.requestProgressPage().setLocationId(info == null ? null : id);
	}
	
	public void atomicSelectLandscapeToCurrentLocation(final String landscapeId, final boolean isLocationJumpCut) {
		// Same as the three-argument form with force set to false.
		atomicSelectLandscapeToCurrentLocation(landscapeId, isLocationJumpCut, false);
	}

	/**
	 * Must run on the GL thread. The change runs as a task in the wait screen queue: it reads the
	 * current resolved location's info and, when force is set or the landscape differs, stores the
	 * landscape there, applies it, selects it and invalidates Options on the main thread.
	 */
	public void atomicSelectLandscapeToCurrentLocation(final String landscapeId, final boolean isLocationJumpCut, final boolean force) {
		if (Thread.currentThread() != glThreadController.getThread()) throw new RuntimeException("not GL thread");
		if (landscapeId == null) return;
		
		RunnableTask t = new RunnableTask(new Runnable() {
			
			@Override
			public void run() {
				String locationId = myModel.getLocation().getResolvedId();
				LocationInfo locationInfo = LocationInfoCollection.geti().get(locationId);
				String currentLandscapeId = locationInfo.getLandscape();
				if (force || !RsUtil.equal(currentLandscapeId, landscapeId)) {
					locationInfo.setLandscape(landscapeId);
					locationInfo.apply();
					atomicSelectLandscape(landscapeId, isLocationJumpCut);
					RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
						@Override
						public void run() {
							Options.geti().invalidate();
						}
					});
				}
			}
		});
		myController.getWaitScreenController().addTask(t, isLocationJumpCut);

	}

	/**
	 * Returns the landscape load task, or null if the landscape is already selected or being loaded.
	 */
	public Task atomicSelectLandscape(final String landscapeId, boolean isLocationJumpCut) {
		
		d tracker = Host.geti().getTracker();
		tracker.a(new com.google.android.gms.analytics.b_2.b_3()
				.a("app")
				.b("atomicSelectLandscape")
				.a());
		
		if (landscapeId == null) {
			D.severeStackTrace("AppController.atomicSelectLandscape(), landscapeString=null, skipped");
			return null;
		}
		else {
			// For any non-null id the option flags are updated before the same-landscape check, so
			// re-selecting the current landscape still marks that a landscape was selected.
			// indexOf(...) == 0 is a prefix test; matching ids are also recorded as the native
			// selection.
			RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
				@Override
				public void run() {
					OptionsGeneral.setAnyLandscapeWasSelected();
					if (landscapeId.indexOf("com.yowindow.") == 0) {
						OptionsGeneral.setNativeLandscapeSelected(landscapeId);
					}
				}
			});
		}
		AppView view = getView();
		YoStage stage = view.screen.yostage;
		Landscape landscape = stage.getLandscape();
		String currentId = landscape.info.getId();
		// The reference is the landscape being loaded, if any, else the displayed one. For
		// example, with "x" shown and "y" loading, a request for "y" returns null, while a request
		// for "x" cancels the "y" load and loads "x" again.
		String refId = myLandscapeLoadTask != null ? myLandscapeLoadTask.landscapeString : currentId;
		boolean same = RsUtil.equal(refId, landscapeId);
		if (same) return null;
		Task task = null;
		if (myLandscapeLoadTask != null) {
			myLandscapeLoadTask.cancel();
			myLandscapeLoadTask = null;
		}
		
		LandscapeLoadTask t = Host.geti().createLandscapeLoadTask(stage, landscapeId);
		myLandscapeLoadTask = t;
		
		InterstitialController interstitialController = myController.getInterstitialController();
		if (interstitialController != null) interstitialController.requestShow();
		t.onFinishCallback = onLandscapeSelectionLoadFinish;
		task = t;
		myController.getWaitScreenController().addTask(t, isLocationJumpCut);
		
		return task;
	}

	/**
	 * Queues a forced reload of current weather and forecast on the GL thread; the location must
	 * already have an id or it throws. With DEBUG_AUTO_RELOAD set, one runnable is created that
	 * reloads current weather every 5000 ms by reposting itself.
	 */
	public void updateWeather() {
		glThreadController.queueEvent(new Runnable() {
			
			@Override
			public void run() {
				final Location location = getModel().getLocation();
				if (location.getLocationId() == null) {
					throw new RuntimeException("Location is not initialized yet, App.isDisposing=" + myIsDisposing);
				}
				final LocationWeather locationWeather = location.weather;
				locationWeather.current.reload(true);
				locationWeather.forecast.reload(true);
				
				if (DEBUG_AUTO_RELOAD && myDebugAutoUpdateRunnable == null) {
					myDebugAutoUpdateRunnable = new Runnable() {
						
						@Override
						public void run() {
							locationWeather.current.reload(true);
							glThreadController.postDelayed(this, 5000);
						}
					};
					myDebugAutoUpdateRunnable.run();
				}
			}
		});
	}
	
	private Runnable myDebugAutoUpdateRunnable;
	
	/**
	 * This method and startResetToHomeTimer() are the only places in this class that start the
	 * timers; startContent() stops both.
	 */
	public void startResetToLiveTimer() {
		myResetToLiveTimer.reset();
		myResetToLiveTimer.start();
	}
	
	public void stopResetToLiveTimer() {
		myResetToLiveTimer.stop();
	}
	
	public void startResetToHomeTimer() {
		myResetToHomeTimer.reset();
		myResetToHomeTimer.start();
	}

	public void stopResetToHomeTimer() {
		myResetToHomeTimer.stop();
	}
	
	/**
	 * Opens the unlimited store page with FLAG_ACTIVITY_NEW_TASK, which Android needs when an
	 * activity is started from a context that is not an activity. If no activity handles that URL,
	 * it falls back to the store details page for package id "yo.app".
	 */
	public void openYoWindowUnlimitedStorePage() {
		String url = HostModel.getUnlimitedStorePageUrl();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.parse(url));
		try {
			myContext.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Intent intent2 = new Intent(Intent.ACTION_VIEW);
			intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			String id = "yo.app";
			intent2.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + id));
			myContext.startActivity(intent2);
		}
	}
	
	public boolean isNativeUiOpen() {
		return myIsNativeUiOpen;
	}
	
	/**
	 * Call it in main thread just before native UI opening.
	 */
	public void beforeNativeUiOpen() {
		// Main thread only. Sets the flag and signals, then asks the GL thread to sleep;
		// afterNativeUiClosed() is the counterpart that releases the sleep.
		if (Thread.currentThread() != RsSystemContext.geti().mainThreadController.getThread()) throw new RuntimeException("not main thread");
		myIsNativeUiOpen = true;
		onNativeUiOpen.dispatch(null);
		glThreadController.queueEvent(new Runnable() {
			
			@Override
			public void run() {
				getController().requestSleep();
			}
		});
	}
	
	/**
	 * Call it in main thread after native UI closes.
	 */
	public void afterNativeUiClosed() {
		if (Thread.currentThread() != RsSystemContext.geti().mainThreadController.getThread()) throw new RuntimeException("not main thread");
		// A close without a matching open is logged with a stack trace, but it still signals and
		// releases sleep.
		if (!myIsNativeUiOpen) D.severeStackTrace("already closed");
		myIsNativeUiOpen = false;
		onNativeUiClose.dispatch(null);
		glThreadController.queueEvent(new Runnable() {

			@Override
			public void run() {
				getController().releaseSleep();
			}
		});
	}
	
	public Fragment getFragment() {
		return myFragment;
	}
	
	/**
	 * No banner container or remove label exists at this level; both getters return null unless
	 * overridden.
	 */
	public ViewGroup getBannerContainer() {
		return null;
	}
	
	public TextView getBannerRemoveTextView() {
		return null;
	}
	
	public AppController getController() {
		return myController;
	}
	
	public AppMomentController getMomentController() {
		return myMomentController;
	}
	

	public AccelerometerController getAccelerometerController() {
		return myAccelerometerController;
	}
	
	public RsSoundManager getSoundManager() {
		return mySoundManager;
	}
	
	public AppModel getModel() {
		return myModel;
	}
	
	public AppView getView() {
		return myView;
	}
	
	public Context getContext() {
		return myContext;
	}
	
	public boolean isPreloading() {
		return myIsPreloading;
	}

	/**
	 * Implementations must call the callback; createGeoLocationAutoDetectTask() relies on it to
	 * complete the permission step.
	 */
	public abstract void atomicRequestLocationPermission(PermissionCallback callback);
	public abstract void requestExternalStoragePermission(PermissionCallback callback);
	
	/**
	 * Must be set before preload() to affect location handling, and before surface creation to
	 * reach the stage model.
	 */
	public void setRole(int role) {
		myRole = role;
	}

	public int getRole() {
		return myRole;
	}
	
	/**
	 * Created on first request and reused afterwards; dispose() does not release this controller
	 * or the video capture one.
	 */
	public ScreenshotController requestScreenshotController() {
		if (myScreenshotController == null) myScreenshotController = new ScreenshotController(this);
		return myScreenshotController;
	}
	
	public VideoCaptureController requestVideoCaptureController() {
		if (myVideoCaptureController == null) myVideoCaptureController = new VideoCaptureController(this);
		return myVideoCaptureController;
	}
}
