/*
 * Builds a Robolectric activity that hosts the GL surface view, a location record read from JSON,
 * and a moment model for that location. It then creates the stage on the GL thread, waits for the
 * stage's core textures and finishes the stage's setup there. Every call that touches the stage
 * goes through onGlThread, which queues a runnable on the view's GL thread, blocks until it ends
 * and rethrows any RuntimeException on the caller. showMoment builds the weather on the calling
 * thread and sets the time and the weather on the moment model on the GL thread.
 */
package yo.lib.stage;

import android.app.Activity;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import rs.lib.DeviceProfile;
import rs.lib.Range;
import rs.lib.RsSystemContext;
import rs.lib.bitmap.BitmapManager;
import rs.lib.sound.RsSoundManager;
import rs.lib.task.Task;
import rs.lib.time.TimeUtil;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.model.Weather;
import yo.lib.skyeraser.AppGLSurfaceView;
import yo.start.StartRun;

import static org.junit.Assert.assertTrue;

/**
 * A YoStage for London on the GL view's renderer, its textures loaded, shown 640x400 with the stub sky, as a program
 * sets it up. Not a test: the stage tests share it.
 */
public class StageFixture {
    /**
     * The GL view whose renderer holds the stage and whose event queue onGlThread posts to.
     */
    public final AppGLSurfaceView view;
    public final MomentModel momentModel;
    /**
     * Not final, because it is assigned inside an anonymous runnable, which cannot assign a final
     * field. It is null until that first GL-thread runnable has run.
     */
    public YoStage stage;

    public StageFixture() throws Exception {
        this(false);
    }

    /**
     * With sound, the stage plays through a sound manager on the "sound" assets, as the app's does.
     */
    public StageFixture(boolean sound) throws Exception {
        // The activity goes through setup, so it is created, started and resumed before the system
        // context, device profile and bitmap manager are initialised from it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RsSystemContext.initialize(activity);
        DeviceProfile.init(activity);
        BitmapManager.instantiate(activity);
        view = new AppGLSurfaceView(activity, null);
        activity.setContentView(view);
        // Lets the work pending after the view is attached run before the location is built.
        StartRun.idle(1);

        // A location record in the server's form; it is nested under "server" below because
        // readJson reads it from there.
        JSONObject server = new JSONObject().put("id", "gn:2643743").put("name", "London").put("latitude", "51.5")
            .put("longitude", "-0.13").put("e_time_zone", "1:00").put("season_map", "03.01:spring/06.01:summer/09.01:autumn/12.01:winter");
        LocationInfo info = new LocationInfo(null);
        info.readJson(new JSONObject().put("server", server));
        // Registered in the global collection before the Location is created and given its id.
        LocationInfoCollection.geti().put(info);
        Location location = new Location(new LocationManager(activity), "stage");
        location.setLocationId("2643743");
        momentModel = new MomentModel(location, "stage");

        // Null when sound is off; the stage is created with whatever this holds.
        final RsSoundManager soundManager = sound ? new RsSoundManager(activity, "sound") : null;
        // A one-element array lets the GL-thread runnable hand the task back, because an anonymous
        // class can capture only effectively final locals.
        final Task[] preload = new Task[1];
        onGlThread(new Runnable() {
            @Override
            public void run() {
                stage = new YoStage(momentModel, view.renderer, new Range(320, 640), soundManager);
                preload[0] = stage.getCoreTextures().requestLoadTask();
                preload[0].start();
            }
        });
        // the textures load on worker threads: a busy machine takes longer
        for (int i = 0; i < 20 && !preload[0].isFinished(); i++) StartRun.idle(1);
        // Stops setup here if the textures did not finish loading within those idle passes, so
        // init never runs without them.
        assertTrue("textures loaded", preload[0].isSuccess());
        onGlThread(new Runnable() {
            @Override
            public void run() {
                // These steps run in a single GL-thread call after the textures have loaded.
                // selectLandscape(null) selects no loaded landscape, so the stage shows its stub.
                stage.init();
                stage.selectLandscape(null);
                view.renderer.stage.addChild(stage);
                stage.setBounds(0, 0, 640, 400);
                stage.apply();
            }
        });
    }

    /**
     * Waits up to 10 seconds; a timeout fails with an AssertionError. A RuntimeException thrown by
     * the runnable is caught on the GL thread and rethrown here, so it fails the calling test.
     */
    public void onGlThread(final Runnable runnable) throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        final RuntimeException[] error = new RuntimeException[1];
        view.queueEvent(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (RuntimeException e) {
                    error[0] = e;
                }
                // Counted down after the catch, so the waiting thread is released whether the
                // runnable returned or threw a RuntimeException.
                latch.countDown();
            }
        });
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        // Read only after await has returned; the latch makes the GL thread's write to the array
        // visible to this thread.
        if (error[0] != null) throw error[0];
    }

    /**
     * The moment (an ISO GMT time) and its weather (a weather JSON node, as the server sends it).
     */
    public void showMoment(final String gmt, String weatherJson) throws Exception {
        // The weather is parsed and applied on the calling thread; only the moment model is
        // changed on the GL thread.
        final Weather weather = new Weather();
        weather.reflectJson(new JSONObject(weatherJson));
        weather.apply();
        onGlThread(new Runnable() {
            @Override
            public void run() {
                // The time is set and applied before the weather, and each has its own apply call.
                momentModel.moment.setGmt(TimeUtil.parseIsoDateAndTime(gmt));
                momentModel.moment.apply();
                momentModel.weatherController.setDebugWeather(weather);
                momentModel.weatherController.apply();
            }
        });
    }
}
