/*
 * Loads a Location's weather from a StandInServer serving files in a temporary directory, going
 * through Location, WeatherManager and WeatherLoadTask. setUp writes two location files and a
 * METAR file for 2643743 with records half an hour before now and two and four hours after. It
 * also points YoServer at the server, empties the WeatherManager cache and counts each onNewTask
 * event as one server load. Tests run in name order, so the device-zone test comes first. Location
 * 100 has a location file but no weather file, which produces the server-error case.
 */
package yo.lib.model.weather;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import rs.lib.RsSystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.TimeUtil;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.model.Weather;
import yo.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A location's weather loaded from the stand-in server, through Location and WeatherManager. The device's zone test
 * goes first (by name): the first current weather of a process sets the GMT correction.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WeatherLoadTest {
    /**
     * One hour in milliseconds; record times are offsets from the current wall-clock time.
     */
    private static final long HOUR_MS = 3600 * 1000;
    private StandInServer myServer;
    private Location myLocation;
    /**
     * Counts server loads through onNewTask; JUnit makes a new instance per test, so each test
     * starts at zero.
     */
    private int myServerLoadCount;
    /**
     * Held in a field so tearDown can remove this exact listener from the singleton
     * WeatherManager; otherwise listeners would pile up across tests.
     */
    private final EventListener onNewTask = new EventListener() {
        @Override
        public void onEvent(Event e) {
            myServerLoadCount++;
        }
    };

    @Before
    public void setUp() throws Exception {
        RsSystemContext.initialize(RuntimeEnvironment.getApplication());
        File data = Files.createTempDirectory("weather").toFile();
        long now = System.currentTimeMillis();
        write(data, "locations/2643743.json", "{\"name\":\"London\",\"latitude\":\"51.5\",\"longitude\":\"-0.13\",\"e_time_zone\":\"0:00\"}");
        write(data, "locations/100.json", "{\"name\":\"Nowhere\",\"latitude\":\"10\",\"longitude\":\"10\",\"e_time_zone\":\"0:00\"}");
        // Half an hour ago: 11.5, overcast, rain at 0.8; then 15 and fair at +2 h, and 13 and
        // clear at +4 h.
        JSONArray records = new JSONArray()
            .put(record(now - HOUR_MS / 2, "11.5", "overcast").put("precipitation", "rain").put("probability", "0.8"))
            .put(record(now + 2 * HOUR_MS, "15", "fair"))
            .put(record(now + 4 * HOUR_MS, "13", "clear"));
        write(data, "weather/2643743/metar.json", new JSONObject().put("records", records).toString());
        myServer = new StandInServer(data);
        String url = myServer.start();
        if (YoServer.geti() == null) YoServer.instantiate(url);
        else YoServer.geti().setServerUrl(url);
        // Empties the shared cache so that loads from earlier tests are not answered from it.
        WeatherManager.geti().getCache().setJson(new JSONObject());
        WeatherManager.geti().onNewTask.add(onNewTask);
    }

    @After
    public void tearDown() {
        WeatherManager.geti().onNewTask.remove(onNewTask);
        if (myLocation != null) myLocation.dispose();
        TimeUtil.setDebugGmt(null);
        myServer.stop();
    }

    @Test
    public void aDeviceZoneOtherThanGmtLeavesTheClockAndTheWeatherAsInGmt() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Asia/Kolkata is five and a half hours from GMT; the test checks that this offset does
        // not leak into GMT arithmetic, and finally restores the saved zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            openLocation("2643743");
            myLocation.weather.current.reload(false);
            waitFor(() -> myLocation.weather.current.weather.have);
            // the server's clock is this one: no correction, and the record of half an hour ago is current
            assertEquals(0, TimeUtil.getLocalGmtCorrectionMinutes());
            assertFalse(myLocation.weather.current.weather.isExpired());
            // GMT as WeatherCache builds it: its fields read GMT's wall clock in the device's zone
            Date gmt = new Date();
            // getTimezoneOffset is -330 in Kolkata, so the time moves back 5 h 30 min and the
            // Date's local fields read GMT's wall clock; the comparison allows one minute.
            gmt.setTime(gmt.getTime() + gmt.getTimezoneOffset() * 60000L);
            assertEquals(gmt.getTime(), TimeUtil.createGmt().getTime(), 60000);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void loadsCurrentAndForecastThenAnswersFromTheCacheWithinItsExpiry() throws Exception {
        openLocation("2643743");
        myLocation.weather.reload(false);
        // Waits for both parts: the current weather is present and the forecast has points.
        waitFor(() -> myLocation.weather.current.weather.have && !myLocation.weather.forecast.forecastPoints.isEmpty());
        // Waits for the combined load task to clear, so the count checked next is final.
        waitFor(() -> myLocation.weather.getWeatherLoadTask() == null);
        // Two server loads: one for current weather and one for the forecast.
        assertEquals(2, myServerLoadCount);

        Weather current = myLocation.weather.current.weather;
        assertEquals(11.5f, current.temperature.getValue(), 0);
        assertTrue(current.sky.isOvercast());
        assertEquals(0.8f, current.sky.precipitation.probability, 0.001);
        assertNull(current.getError());
        // the forecast runs from the record before now: 11.5 until now+2h, then 15
        WeatherPoint first = myLocation.weather.forecast.forecastPoints.get(0);
        assertEquals(2, myLocation.weather.forecast.forecastPoints.size());
        assertEquals(15f, first.getNext().getWeather().temperature.getValue(), 0);
        Date middle = new Date((first.getStart().getTime() + first.getEnd().getTime()) / 2);
        // Halfway through the first point, from now minus 30 min to now plus 2 h, interpolation
        // between 11.5 and 15 gives 11.5 + 0.5 × 3.5 = 13.25.
        assertEquals(13.25f, myLocation.weather.forecast.findTemperatureForGmt(middle), 0.01);

        // within the expiry the cache answers, the server is not asked
        LocationManager manager = myLocation.getLocationManager();
        // The cached current weather is still within its expiry, so no update is needed.
        assertFalse(WeatherManager.geti().needWeatherUpdate("2643743", "current"));
        WeatherLoadTask cached = new WeatherLoadTask(manager.createCurrentLoadRequest("2643743"));
        cached.start();
        // Checked without waiting: start() is answered from the cache, and the load count stays at
        // 2.
        assertTrue(cached.isSuccess());
        assertEquals(2, myServerLoadCount);

        // past nextUpdateSec the server is asked again
        TimeUtil.setDebugGmt(new Date(TimeUtil.fromWallMs(System.currentTimeMillis() + 3 * HOUR_MS + 60000)));
        assertTrue(WeatherManager.geti().needWeatherUpdate("2643743", "current"));
        final WeatherLoadTask reload = new WeatherLoadTask(manager.createCurrentLoadRequest("2643743"));
        reload.start();
        waitFor(() -> reload.isFinished());
        assertTrue(reload.isSuccess());
        // Exactly one more server request, bringing the count to 3.
        assertEquals(3, myServerLoadCount);
    }

    @Test
    public void aServerErrorShowsAsTheWeathersErrorNotAsValues() throws Exception {
        openLocation("100");
        myLocation.weather.current.reload(false);
        // Waits for an error rather than for values, since location 100 has no weather file.
        waitFor(() -> myLocation.weather.current.weather.getError() != null);
        Weather current = myLocation.weather.current.weather;
        // The message starts with the server's error, no values are set, and an update is still
        // needed.
        assertTrue(current.getError(), current.getError().startsWith("id=3, No weather for location 100"));
        assertFalse(current.have);
        assertFalse(current.temperature.isProvided());
        assertTrue(WeatherManager.geti().needWeatherUpdate("100", "current"));
    }

    private void openLocation(String id) throws Exception {
        // The info is loaded into LocationInfoCollection before the Location is bound to its id.
        final ServerLocationInfoLoadTask task = new ServerLocationInfoLoadTask(new ServerLocationInfoRequest(id));
        task.start();
        waitFor(() -> task.isFinished());
        assertTrue(task.isSuccess());
        myLocation = new Location(new LocationManager(RuntimeEnvironment.getApplication()), "test");
        myLocation.setLocationId(id);
    }

    private static JSONObject record(long time, String temperature, String clouds) throws Exception {
        // Times pass through fromWallMs before formatting, the same conversion used for the debug
        // clock, so record times line up with TimeUtil's GMT.
        return new JSONObject().put("time", TimeUtil.formatIsoDateAndTime(new Date(TimeUtil.fromWallMs(time))))
            .put("temperature", temperature).put("clouds", clouds);
    }

    private static void write(File dir, String path, String text) throws Exception {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main looper until the condition holds; loads answer on other threads. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Ten seconds of wall time at most, after which the test fails as timed out.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
