package yo.app.activity;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rs.lib.controls.RsButton;
import rs.lib.display.DisplayUtil;
import rs.lib.pixi.Point;
import rs.lib.time.Moment;
import rs.lib.unit.UnitManager;
import yo.app.App;
import yo.app.R;
import yo.app.view.AppGLSurfaceView;
import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.weather.WeatherCache;
import yo.lib.model.weather.WeatherManager;
import yo.server.StandInServer;
import yo.start.StartRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen, started as the launcher starts it, over the stand-in server's sample data (each location's
 * temperature made constant, so that the HUD's is known): the wait screen, then the selected location in the HUD;
 * the overflow menu's weather update; a first launch's default landscape; a swipe through time and back to live;
 * links that open a location; leaving.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String LONDON = "2643743";
    private static final String OXFORD = "2640729";
    private static File ourData;
    private static StandInServer ourServer;

    private ActivityController<MainActivity> myController;

    @BeforeClass
    public static void startServer() throws Exception {
        ourData = Files.createTempDirectory("main").toFile();
        Path sample = Paths.get("stubs/yo/server/sample");
        for (Path path : (Iterable<Path>) Files.walk(sample)::iterator) {
            Path target = ourData.toPath().resolve(sample.relativize(path).toString());
            if (Files.isDirectory(path)) Files.createDirectories(target);
            else Files.copy(path, target);
        }
        ourServer = new StandInServer(ourData);
        System.setProperty("yo.server.url", ourServer.start());
        // the app loads its fallback location's weather at its start, before setUp
        setTemperature(OXFORD, 23);
    }

    @Before
    public void setUp() throws Exception {
        setTemperature(LONDON, 11);
        setTemperature(OXFORD, 23);
        // the weather that earlier runs in this process keep would show before the server's
        WeatherCache cache = WeatherManager.geti().getCache();
        if (cache.getJson().has("locations")) cache.purgeLocations(new ArrayList<>(Arrays.asList("gn:" + LONDON, "gn:" + OXFORD)));
    }

    @AfterClass
    public static void stopServer() {
        ourServer.stop();
        System.clearProperty("yo.server.url");
    }

    @Test
    public void showsTheWaitScreenThenTheSelectedLocationAndUpdatesItsWeatherFromTheMenu() throws Exception {
        launch();
        String start = hud();
        assertTrue(start, start.contains("waitScreen") && !start.contains("[INVISIBLE]waitScreen"));
        waitForHud("\"London\"");
        waitForHud("\"" + temperature(11) + "\"");
        waitForHud("[INVISIBLE]waitScreen");

        setTemperature(LONDON, 17);
        // the header's overflow button, top right
        tap(glView().getWidth() - 10, 20);
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.overflow_menu_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == OverflowMenuController.ID_UPDATE_WEATHER) list.performItemClick(null, i, OverflowMenuController.ID_UPDATE_WEATHER);
        }
        waitForHud("\"" + temperature(17) + "\"");
    }

    @Test
    public void aFirstLaunchShowsTheDefaultVillageWithNoLandscapeError() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        StartRun.setDeviceLocation(51.75, -1.26);
        myController = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        waitForHud("\"Oxford\"");
        // the village's placeholder: the live sky over its land
        waitForHud("PlaceholderLandscape, ");
        String hud = hud();
        assertTrue(hud, hud.contains("sky, ") && hud.contains("village, ") && hud.contains("ground, "));
        assertFalse(hud, hud.contains("Landscape: "));
    }

    @Test
    public void aLandscapeErrorShowsEachTimeItComes() throws Exception {
        launch();
        waitForHud("\"" + temperature(11) + "\"");
        landscapeError(new Exception("Broken"));
        waitForHud("\"Landscape: Broken\"");
        landscapeError(null);
        for (int i = 0; i < 30 && hud().contains("Landscape: "); i++) StartRun.idle(1);
        assertFalse(hud().contains("Landscape: "));
        landscapeError(new Exception("Broken again"));
        waitForHud("\"Landscape: Broken again\"");
    }

    /** As a landscape that fails to load, then one that loads, sets it. */
    private void landscapeError(final Exception e) {
        final App app = fragment().getApp();
        app.getView().glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                app.getView().screen.yostage.setLandscapeError(e);
            }
        });
        StartRun.idle(1);
    }

    @Test
    public void aSwipeMovesTheTimeAndLiveReturnsToNow() throws Exception {
        // London's midnight (GMT) would move the live cursor to the left end: the test does not start just before it
        while (System.currentTimeMillis() % DateUtils.DAY_IN_MILLIS > DateUtils.DAY_IN_MILLIS - 2 * DateUtils.MINUTE_IN_MILLIS) Thread.sleep(1000);
        launch();
        waitForHud("\"" + temperature(11) + "\"");
        float cursor = cursorX();
        final App app = fragment().getApp();
        long before = app.getModel().getMomentModel().moment.getLocalTimeMs();

        // a drag to the right goes forward in time: 5 hours an inch; the cursor follows the hour (past midnight too)
        swipe(40, 300, 280);
        StartRun.idle(1);
        assertFalse(app.getModel().getMomentModel().moment.isLive());
        assertTrue(app.getModel().getMomentModel().moment.getLocalTimeMs() > before + DateUtils.HOUR_IN_MILLIS);
        assertTrue(Math.abs(cursorX() - cursor) > 10);

        final RsButton live = fragment().getApp().getView().screen.getLiveButtonController().getView();
        // the button slides in from the left edge
        FreeEditionFixture.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return live.isVisible() && live.getX() >= 0;
            }
        });
        Point p = DisplayUtil.localToGlobal(live, new Point(live.getWidth() / 2, live.getHeight() / 2));
        tap(p.x, p.y);
        // the time slides back to now
        FreeEditionFixture.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.getModel().getMomentModel().moment.isLive();
            }
        });
        StartRun.idle(1);
        assertEquals(cursor, cursorX(), 2);
    }

    @Test
    public void aWeatherLinkOpensItsLocationAndAnUnknownIdLeavesTheScreenAsItIs() throws Exception {
        launch();
        waitForHud("\"London\"");
        LocationManager locations = Host.geti().getModel().getLocationManager();

        // a place the program has not met: its details come from the location server
        myController.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/weather?location_id=" + OXFORD)));
        waitForHud("\"Oxford\"");
        waitForHud("\"" + temperature(23) + "\"");
        assertEquals("gn:" + OXFORD, locations.resolveId(locations.getSelectedId()));

        // the server knows no such place: the selection fails and the screen stays
        myController.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/weather?location_id=999999")));
        StartRun.idle(3);
        String hud = hud();
        assertTrue(hud, hud.contains("\"Oxford\"") && hud.contains("\"" + temperature(23) + "\""));
        assertEquals("gn:" + OXFORD, locations.resolveId(locations.getSelectedId()));
    }

    @Test
    public void afterTheResetTimesAwayTheScreenIsLiveThenAtHomeAndBackLeaves() throws Exception {
        launch();
        waitForHud("\"London\"");
        final LocationManager locations = Host.geti().getModel().getLocationManager();
        myController.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/weather?location_id=" + OXFORD)));
        waitForHud("\"Oxford\"");
        swipe(40, 300, 280);
        StartRun.idle(1);
        final Moment moment = fragment().getApp().getModel().getMomentModel().moment;
        assertFalse(moment.isLive());

        // the home key: back after a minute away, the time is now; after two, the place is the home
        myController.pause().stop();
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        myController.restart().resume();
        FreeEditionFixture.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return moment.isLive();
            }
        });
        assertEquals("gn:" + OXFORD, locations.resolveId(locations.getSelectedId()));
        myController.pause().stop();
        ShadowLooper.idleMainLooper(121, TimeUnit.SECONDS);
        myController.restart().resume();
        waitForHud("\"London\"");
        assertEquals(Location.ID_HOME, locations.getSelectedId());

        myController.get().onBackPressed();
        assertTrue(myController.get().isFinishing());
    }

    /** The launcher's start, with London the home and shown. */
    private void launch() {
        LocationManager locations = Host.geti().getModel().getLocationManager();
        locations.setHomeId("gn:" + LONDON);
        locations.setSelectedId(Location.ID_HOME);
        locations.apply();
        myController = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        StartRun.idle(1);
    }

    private MobileFragment fragment() {
        return (MobileFragment) myController.get().getFragmentManager().findFragmentById(R.id.dock);
    }

    private AppGLSurfaceView glView() {
        return fragment().getApp().getView().glView;
    }

    /** The scene graph dump (StartRun makes it on the GL thread). */
    private String hud() {
        return StartRun.sceneGraphs(myController.get().getWindow().getDecorView());
    }

    private void waitForHud(String text) {
        for (int i = 0; i < 30 && !hud().contains(text); i++) StartRun.idle(1);
        String hud = hud();
        assertTrue(text + " not in\n" + hud, hud.contains(text));
    }

    /** Where the time bar's cursor (the moment's hour) is. */
    private float cursorX() {
        Matcher m = Pattern.compile("timeBarCursor, x=([-0-9.E]+)").matcher(hud());
        assertTrue(m.find());
        return Float.parseFloat(m.group(1));
    }

    /** A temperature as the HUD shows it, in the selected units. */
    private static String temperature(float celsius) {
        return UnitManager.geti().formatAspect("temperature", celsius, false) + "\u00B0";
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        StartRun.idle(1);
    }

    private void swipe(float fromX, float y, float toX) {
        touch(MotionEvent.ACTION_DOWN, fromX, y);
        for (int i = 1; i <= 10; i++) touch(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y);
        touch(MotionEvent.ACTION_UP, toX, y);
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        View view = glView();
        view.dispatchTouchEvent(e);
        e.recycle();
        StartRun.idle(0);
    }

    /**
     * Every record of the sample's weather of the location gets the temperature (°C), and comes again half an hour
     * later: records 3 hours apart would let the current weather (fresh for 3 hours) expire, and show as "?", while a
     * test runs across the hour of the next record.
     */
    private static void setTemperature(String locationId, int celsius) throws Exception {
        File file = new File(ourData, "weather/" + locationId + "/sample.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/yo/server/sample/weather/" + locationId + "/sample.json")), StandardCharsets.UTF_8));
        JSONArray records = json.getJSONArray("records");
        for (int i = 0, n = records.length(); i < n; i++) {
            JSONObject record = records.getJSONObject(i).put("temperature", Integer.toString(celsius));
            records.put(new JSONObject(record.toString()).put("time", record.getString("time").replace(":00", ":30")));
        }
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
