/*
 * Hosts a GL surface that renders a YoStage and brings it up in stages. onCreate adds the GL view
 * and starts a composite preload task whose only initial child is a manual task. When the surface
 * is created, the listener registers the calling thread as the GL thread and builds the location,
 * moment model and stage. It then posts to the main thread, which adds the core texture load and
 * marks the manual task done. When the composite finishes, the subclass hook runs and stage setup
 * is queued onto the GL thread. The hour and layout setters only work once the stage exists;
 * onDestroy tears it all down.
 */
package yo.lib.skyeraser.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;
import android.widget.TextView;

import rs.lib.D;
import rs.lib.DeviceProfile;
import rs.lib.Range;
import rs.lib.RsSystemContext;
import rs.lib.bitmap.BitmapManager;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.Stage;
import rs.lib.task.CompositeTask;
import rs.lib.task.ManualTask;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.thread.GLSurfaceViewThreadController;
import rs.lib.thread.RsThreadManager;

import yo.lib.R;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.skyeraser.AppGLSurfaceView;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.Landscape;

public abstract class YoWindowBasedActivity extends AppCompatActivity {

	private LocationManager myLocationManager;
	private MomentModel myMomentModel;
	private Location myLocation;
	/**
	 * Written by the surface-created listener and read and cleared by onDestroy, which may run on
	 * different threads.
	 */
	private volatile YoStage myYoStage;
	private CompositeTask myPreloadTask;
	/**
	 * Child of the preload composite, so the composite cannot complete until the surface-created
	 * path calls done() on it.
	 */
	private ManualTask mySurfaceCreatedTask;
	private final int myLayoutId;
	private AppGLSurfaceView myGlView;
	private GLSurfaceViewThreadController myGlThreadController;

	private EventListener onSurfaceCreated = new EventListener() {

		@Override
		public void onEvent(Event event) {
			// Whatever thread fires surface creation becomes this controller's thread;
			// onPreloadFinish later queues glInitStage through it.
			myGlThreadController = new GLSurfaceViewThreadController(myGlView);
			myGlThreadController.setThread(Thread.currentThread());
			RsThreadManager.registerThreadController(myGlThreadController);

			myLocation = new Location(myLocationManager, "dummy");
			myLocation.setLocationId("498817");
			myMomentModel = new MomentModel(myLocation, "Main moment model");
			// Spans the smaller side of the smallest screen to the larger side of the largest,
			// e.g. smallest 480x800 and largest 1080x1920 give 480..1920.
			Range range = new Range(
					Math.min(DeviceProfile.getSmallestScreenSize().x,
							DeviceProfile.getSmallestScreenSize().y) + 0,
					Math.max(DeviceProfile.getLargestScreenSize().x,
							DeviceProfile.getLargestScreenSize().y) + 0);
			myYoStage = new YoStage(myMomentModel, myGlView.renderer, range,
					null);

			RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {

						/**
						 * yoStage preloading is queued on the main thread
						 */
						@Override
						public void run() {
							// The texture load is added to the composite before the manual task is
							// marked done.
							myPreloadTask.add(myYoStage.getCoreTextures()
									.requestLoadTask());
							mySurfaceCreatedTask.done();
						}
					});
		}
	};

	private Task.OnFinishListener onPreloadFinish = new Task.OnFinishListener() {

		@Override
		public void onFinish(TaskEvent event) {
			// The subclass hook runs before stage init is queued; myGlThreadController is set
			// because the manual task only completes after the surface listener has run.
			onYoWindowCreated();

			myGlThreadController.queueEvent(new Runnable() {

				@Override
				public void run() {
					glInitStage();
				}
			});
		}
	};

	private EventListener onStageResize = new EventListener() {

		@Override
		public void onEvent(Event event) {
			layout();
		}
	};
	
	public YoWindowBasedActivity(int layoutId) {
		myLayoutId = layoutId;
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		D.p("onCreate(), total memory: "
				+ Runtime.getRuntime().maxMemory() / 1024 / 1024
				+ "MB, memory consumed: " + Runtime.getRuntime().totalMemory()
				/ 1024 / 1024 + "MB");

		setContentView(myLayoutId);

		// Process-wide singletons are created only when absent, so later activities reuse them.
		if (RsSystemContext.geti() == null)
			RsSystemContext.initialize(this);
		
		if (BitmapManager.geti() == null){
			BitmapManager.instantiate(getApplicationContext());
		}

		CompositeTask loadTask = new CompositeTask();

		myLocationManager = new LocationManager(this);

		TextView debugInfo = (TextView) findViewById(R.id.debugInfo);
		// create view that graphics will play
		myGlView = new AppGLSurfaceView(this, debugInfo);
		myGlView.onSurfaceCreated.add(onSurfaceCreated);
		LinearLayout mainContent = (LinearLayout) findViewById(R.id.main_content);
		if (mainContent != null) {
			mainContent.addView(myGlView);
		}

		mySurfaceCreatedTask = new ManualTask();
		loadTask.add(mySurfaceCreatedTask);

		myPreloadTask = loadTask;
		// The finish callback is attached before start() is called.
		myPreloadTask.onFinishCallback = onPreloadFinish;
		myPreloadTask.start();
	}

	protected abstract void onYoWindowCreated();
	
	public interface LightCallback{
		public void onAmbientColorReceived(int color);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A null stage means the surface was never created, so the GL objects were never built and
		// only the location manager and the GL view need tearing down.
		if (myYoStage != null) {
			// The controller is flagged as disposing before the stage and models it drives are
			// disposed.
			myGlThreadController.setDisposing(true);
			myYoStage.dispose();
			myYoStage = null;
			myMomentModel.dispose();
			myMomentModel = null;
			myLocation.dispose();
			myLocation = null;
			myGlThreadController.dispose();
		}
		myLocationManager.dispose();
		myLocationManager = null;
		myGlView.dispose();
	}

	/**
	 * Runs on the GL thread: hooks resize, initialises the stage with no landscape, attaches it
	 * and sizes it once for the current stage size.
	 */
	private void glInitStage() {

		Stage stage = myGlView.renderer.stage;
		stage.onResize.add(onStageResize);
		myYoStage.init();
		myYoStage.selectLandscape(null);
		stage.addChild(myYoStage);
		layout();

	}

	private void layout() {
		Stage stage = myGlView.renderer.stage;
		// A zero width means the surface has no size yet; the resize listener calls layout again
		// once it does.
		if (stage.getWidth() == 0)
			return;
		myYoStage.setBounds(0, 0, stage.getWidth(), stage.getHeight());
	}
	
	/**
	 * Queued on the stage's thread: sets the hour and applies the moment model, then reads the
	 * ambient light colour. The callback therefore runs on that thread, not the caller's, and the
	 * stage must already exist.
	 */
	protected final void setYoWindowHour(final float hour, final LightCallback callback) {
		myYoStage.getThreadController().queueEvent(new Runnable() {
			@Override
			public void run() {
				MomentModel momentModel = myYoStage.getStageModel().momentModel;
				myYoStage.getStageModel().moment.setLocalRealHour(hour);
				momentModel.apply();
				int color = myYoStage.getStageModel().light.getAmbientLightColor();
				callback.onAmbientColorReceived(color);
			}
		});
	}
	
	/**
	 * Reads on the calling thread, unlike the setters, which queue their work.
	 */
	public float getHour(){
		return myYoStage.getStageModel().moment.getLocalRealHour();
	}

	/**
	 * The horizon level is truncated to int, e.g. 120.7 gives 120, and is skipped when no
	 * landscape is selected.
	 */
	public void updateYoWindowLayout(final float x, final float y, final float w, final float h, final float horizonLevel) {
		myYoStage.getThreadController().queueEvent(new Runnable() {
			@Override
			public void run() {
				myYoStage.setBounds(x, y, w, h);
				Landscape landscape = myYoStage.getLandscape();
				if (landscape != null) {
					landscape.info.setHorizonLevel((int) horizonLevel);
					landscape.apply();
				}
			}
		});
	}

}
