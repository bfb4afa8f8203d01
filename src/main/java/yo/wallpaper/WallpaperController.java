package yo.wallpaper;

import android.content.Context;
import android.view.MotionEvent;

import rs.lib.DeviceProfile;
import rs.lib.android.LaunchBarSizeDetector;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.PixiRenderer;
import rs.lib.pixi.Quad;
import rs.lib.pixi.Stage;
import rs.lib.sound.RsSoundManager;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.thread.AbstractGLThreadController;
import rs.lib.util.RsUtil;

import yo.host.Host;
import yo.host.HostPreloadTask;
import yo.host.UiPreloadTask;
import yo.host.controller.AccelerometerController;
import yo.host.model.options.Options;
import yo.host.view.YoStageController;
import yo.host.view.YoTheme;
import yo.lib.YoLibrary;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.LandscapeLoadTask;
import yo.lib.ui.inspector.phone.PhoneInspector;
import yo.wallpaper.model.options.OptionsWallpaper;
import yo.wallpaper.model.options.OptionsWallpaperInspector;

/**
 * The live wallpaper's scene on its renderer: the home location's landscape (or the one the wallpaper settings
 * chose), under a dark glass when asked, with the weather (the inspector) on top when asked. The scene is built on
 * the GL thread once the surface exists and follows the wallpaper options as they change: landscape, animations,
 * parallax, dark glass, centered (otherwise the landscape pans with the home screen's pages), the shift above a
 * launch bar that hides the bottom, sound and weather. Main thread, but where it says GL thread.
 */
public class WallpaperController {
	private static final float GLASS_ALPHA = 0.4f;

	private final Context myContext;
	private final PixiRenderer myRenderer;
	private final AbstractGLThreadController myThreadController;
	private final RsSoundManager mySoundManager;
	private final AccelerometerController myAccelerometerController;
	private final int myStatusBarHeight;

	private Location myLocation;
	private MomentModel myMomentModel;
	private YoLibrary myYoLib;
	private YoStage myYoStage;
	private YoStageController myYoStageController;
	private CompositeTask myPreloadTask;
	private UiPreloadTask myUiPreloadTask;
	private LandscapeLoadTask myLandscapeLoadTask;
	private Quad myGlass;
	private PhoneInspector myInspector;
	private volatile boolean myIsVisible = false;
	private boolean myIsSleeping = false;
	private volatile boolean myIsDisposed = false;
	/**
	 * GL thread: the scene is built (the preload is over).
	 */
	private boolean myIsStarted = false;
	/**
	 * Where the home screen is among its pages, 0 the leftmost, 1 the rightmost.
	 */
	private float myXOffset = 0.5f;

	private EventListener onSurfaceCreated = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// GL thread; a surface made again (after the wallpaper was hidden) finds the scene built
			if (myYoStage == null) glStart();
		}
	};

	private EventListener onOptionsChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			myAccelerometerController.setParallaxEnabled(OptionsWallpaper.isParallaxEnabled());
			updateSound();
			myThreadController.queueEvent(new Runnable() {
				@Override
				public void run() {
					if (!isStarted()) return;
					glReflectOptions();
				}
			});
		}
	};

	private EventListener onLocationChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// GL thread: another home, or the home's landscape changed
			if (!isStarted()) return;
			glReflectLandscape();
		}
	};

	private EventListener onStageResize = new EventListener() {
		@Override
		public void onEvent(Event e) {
			glLayout();
		}
	};

	private Task.OnFinishListener onPreloadFinish = new Task.OnFinishListener() {
		@Override
		public void onFinish(TaskEvent e) {
			if (e.getTask().isCancelled()) return;
			myThreadController.queueEvent(new Runnable() {
				@Override
				public void run() {
					if (myIsDisposed) return;
					glAfterPreload();
				}
			});
		}
	};

	private Task.OnFinishListener onLandscapeLoadFinish = new Task.OnFinishListener() {
		@Override
		public void onFinish(TaskEvent e) {
			LandscapeLoadTask task = (LandscapeLoadTask) e.getTask();
			if (task != myLandscapeLoadTask) return;
			myLandscapeLoadTask = null;
			if (task.isCancelled() || myIsDisposed) return;
			myYoStage.setLandscapeError(task.getError());
			myYoStage.selectLandscape(task.getError() == null ? task.landscape : null);
			glLayout();
		}
	};

	public WallpaperController(Context context, PixiRenderer renderer, AbstractGLThreadController threadController, RsSoundManager soundManager) {
		myContext = context;
		myRenderer = renderer;
		myThreadController = threadController;
		mySoundManager = soundManager;
		myAccelerometerController = new AccelerometerController();
		myAccelerometerController.setParallaxEnabled(OptionsWallpaper.isParallaxEnabled());
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		myStatusBarHeight = id == 0 ? 0 : context.getResources().getDimensionPixelSize(id);
		renderer.onSurfaceCreated.add(onSurfaceCreated);
		Options.geti().onChange.add(onOptionsChange);
		updateSound();
	}

	public void dispose() {
		myIsDisposed = true;
		myRenderer.onSurfaceCreated.remove(onSurfaceCreated);
		Options.geti().onChange.remove(onOptionsChange);
		myAccelerometerController.setPlay(false);
		if (myPreloadTask != null) {
			myPreloadTask.cancel();
			myPreloadTask = null;
		}
		if (myLandscapeLoadTask != null) {
			myLandscapeLoadTask.cancel();
			myLandscapeLoadTask = null;
		}
		if (myYoStageController != null) {
			myYoStageController.dispose();
			myYoStageController = null;
		}
		Stage stage = myRenderer.stage;
		if (stage != null) {
			stage.onResize.remove(onStageResize);
			if (stage.getUiManager().theme != null) {
				stage.getUiManager().theme.dispose();
				stage.getUiManager().theme = null;
			}
		}
		if (myYoLib != null) {
			myYoLib.dispose();
			myYoLib = null;
		}
		if (myLocation != null) {
			myLocation.onChange.remove(onLocationChange);
			myMomentModel.dispose();
			myMomentModel = null;
			myLocation.dispose();
			myLocation = null;
		}
	}

	/**
	 * While hidden the landscape stops, the weather stops updating and the sound is off.
	 */
	public void setVisible(final boolean value) {
		myIsVisible = value;
		myAccelerometerController.setPlay(value);
		updateSound();
		myThreadController.queueEvent(new Runnable() {
			@Override
			public void run() {
				if (!isStarted()) return;
				glReflectPlay();
			}
		});
	}

	/**
	 * The home screen moved to another page.
	 */
	public void setXOffset(final float value) {
		myThreadController.queueEvent(new Runnable() {
			@Override
			public void run() {
				myXOffset = value;
				if (!isStarted()) return;
				glLayout();
			}
		});
	}

	/**
	 * A touch of the home screen reaches the landscape (its creatures answer a tap).
	 */
	public void onTouchEvent(MotionEvent event) {
		// the platform recycles the event once this returns, the GL thread gets a copy
		final MotionEvent copy = MotionEvent.obtain(event);
		final long timestamp = event.getEventTime();
		myThreadController.queueEvent(new Runnable() {
			@Override
			public void run() {
				if (isStarted()) myRenderer.stage.onTouchEvent(copy, timestamp);
				copy.recycle();
			}
		});
	}

	private void updateSound() {
		mySoundManager.setVolume(myIsVisible ? OptionsWallpaper.getSoundVolume() : 0);
	}

	/**
	 * GL thread: the model of the home location, the stage, and the preload of its textures, the UI (for the
	 * weather) and the landscape.
	 */
	private void glStart() {
		Host host = Host.geti();
		myLocation = new Location(host.getModel().getLocationManager(), "wallpaper");
		myMomentModel = new MomentModel(myLocation, "wallpaper");
		myYoLib = YoLibrary.instantiate(Thread.currentThread());
		Stage stage = myRenderer.stage;
		stage.name = "Wallpaper stage";
		stage.getUiManager().setDpi(DeviceProfile.uiDpiId);

		myYoStage = YoStageController.create("YoStage Wallpaper", myMomentModel, myRenderer, mySoundManager);
		myYoStageController = new YoStageController(myYoStage, myContext);
		// the stage is made for the model first, then the model is given its place, as the app does
		myLocation.setLocationId(Location.ID_HOME);

		myPreloadTask = new CompositeTask();
		myPreloadTask.setName("Wallpaper preload");
		myPreloadTask.add(myYoStage.getCoreTextures().requestLoadTask());
		myUiPreloadTask = new UiPreloadTask(myRenderer);
		myPreloadTask.add(myUiPreloadTask);
		myLandscapeLoadTask = host.createLandscapeLoadTask(myYoStage, resolveLandscapeId());
		myPreloadTask.add(myLandscapeLoadTask);
		// the texts of the weather come with the host's preload
		HostPreloadTask hostPreloadTask = host.getPreloadTask();
		if (!hostPreloadTask.isFinished()) myPreloadTask.add(hostPreloadTask);
		myPreloadTask.onFinishCallback = onPreloadFinish;
		myPreloadTask.start();
	}

	private void glAfterPreload() {
		myPreloadTask.onFinishCallback = null;
		myPreloadTask.dispose();
		myPreloadTask = null;
		Stage stage = myRenderer.stage;

		if (myUiPreloadTask.getError() == null) {
			myYoLib.uiAtlas = myUiPreloadTask.getAtlas();
			stage.getFontAtlas().setup(myRenderer.getTextureManager(), myYoLib.uiAtlas);
			myUiPreloadTask.release();
			YoTheme theme = new YoTheme(stage.getUiManager());
			stage.getUiManager().theme = theme;
			myYoStage.mediumFontStyle = theme.getMediumFontStyle();
			myYoStage.smallFontStyle = theme.getSmallFontStyle();
		}
		myUiPreloadTask = null;

		LandscapeLoadTask landscapeTask = myLandscapeLoadTask;
		myLandscapeLoadTask = null;
		myYoStageController.afterPreload(landscapeTask);
		myYoStageController.setAccelerometerController(myAccelerometerController);
		stage.addChild(myYoStage);
		myGlass = new Quad();
		myGlass.name = "glass";
		myGlass.setColor(0x000000);
		myGlass.setAlpha(GLASS_ALPHA);
		stage.addChild(myGlass);
		stage.onResize.add(onStageResize);
		myLocation.onChange.add(onLocationChange);
		myIsStarted = true;
		glReflectOptions();
	}

	private boolean isStarted() {
		return myIsStarted && !myIsDisposed;
	}

	private void glReflectOptions() {
		myYoStage.setParallaxEnabled(OptionsWallpaper.isParallaxEnabled());
		myGlass.setVisible(OptionsWallpaper.isDarkGlass());
		boolean showWeather = OptionsWallpaperInspector.isVisible() && myRenderer.stage.getUiManager().theme != null;
		if (showWeather && myInspector == null) {
			myInspector = new PhoneInspector(myMomentModel);
			myRenderer.stage.addChild(myInspector);
		}
		if (myInspector != null) myInspector.setVisible(showWeather);
		glReflectPlay();
		glReflectLandscape();
		glLayout();
	}

	/**
	 * The landscape moves while shown, with animations enabled.
	 */
	private void glReflectPlay() {
		myLocation.weather.current.setAutoUpdate(myIsVisible);
		myLocation.weather.forecast.setAutoUpdate(myIsVisible);
		boolean sleep = !myIsVisible || !OptionsWallpaper.isDynamicMode();
		if (sleep == myIsSleeping) return;
		myIsSleeping = sleep;
		if (sleep) myYoStageController.requestSleep();
		else myYoStageController.releaseSleep();
	}

	private void glReflectLandscape() {
		String landscapeId = resolveLandscapeId();
		String currentId = myLandscapeLoadTask != null ? myLandscapeLoadTask.landscapeString : myYoStage.getLandscape() != null ? myYoStage.getLandscape().info.getId() : null;
		if (RsUtil.equal(landscapeId, currentId)) return;
		if (myLandscapeLoadTask != null) myLandscapeLoadTask.cancel();
		LandscapeLoadTask task = Host.geti().createLandscapeLoadTask(myYoStage, landscapeId);
		myLandscapeLoadTask = task;
		task.onFinishCallback = onLandscapeLoadFinish;
		task.start();
	}

	/**
	 * The wallpaper's own choice, else the home location's landscape.
	 */
	private String resolveLandscapeId() {
		String landscapeId = OptionsWallpaper.getSelectedLandscape();
		if (landscapeId == null) landscapeId = Host.geti().getLandscapeStringForLocationId(Location.ID_HOME);
		return landscapeId;
	}

	/**
	 * Centered, the landscape fills the screen; otherwise it is as wide as the screen's longer side and pans with
	 * the pages. With the shift on (upright), it ends above the launch bar.
	 */
	private void glLayout() {
		Stage stage = myRenderer.stage;
		float width = stage.getWidth();
		float height = stage.getHeight();
		float landscapeWidth = OptionsWallpaper.isCentered() ? width : Math.max(width, height);
		float shift = 0;
		if (OptionsWallpaper.isShiftEnabled() && height > width) {
			shift = OptionsWallpaper.getShiftPixels();
			if (shift == -1) shift = Math.max(0, LaunchBarSizeDetector.geti().getPortraitHeight());
		}
		myYoStage.setBounds(-(landscapeWidth - width) * myXOffset, 0, landscapeWidth, height - shift);
		myYoStage.apply();
		myGlass.setSize(width, height);
		if (myInspector != null && myInspector.isVisible()) {
			myInspector.setWidth(width);
			myInspector.validate();
			myInspector.setY(myStatusBarHeight);
		}
	}
}
