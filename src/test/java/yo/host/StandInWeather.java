package yo.host;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.Callable;

import rs.lib.time.TimeUtil;
import rs.lib.unit.UnitManager;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.weather.WeatherManager;
import yo.server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The stand-in server of the background jobs' tests (notification, widget, refresh job): one location, LOCATION_ID
 * ("Testville", time zone 0:00), overcast with a north-east wind of 5-9 m/s, whose temperature all through GMT day d
 * (0 today) is base + d; and the weather notification's content as the status bar shows it.
 */
public class StandInWeather {
    public static final String LOCATION_ID = "gn:100";
    private static final long DAY_MS = 24 * 3600 * 1000L;
    private static StandInServer ourServer;
    private static File ourData;

    /**
     * For @BeforeClass, before the program starts: the server (once a run) with the temperatures from 10 today.
     */
    public static void start() throws Exception {
        if (ourServer == null) {
            ourData = Files.createTempDirectory("standin").toFile();
            write("locations/100.json", "{\"name\":\"Testville\",\"latitude\":\"50\",\"longitude\":\"10\",\"e_time_zone\":\"0:00\"}");
            ourServer = new StandInServer(ourData);
            ourServer.start();
        }
        // today's temperatures hold while the test runs: it does not start in the last two minutes of a GMT day
        while (System.currentTimeMillis() % DAY_MS > DAY_MS - 120000) Thread.sleep(1000);
        setTemperatures(10);
        System.setProperty(Host.SERVER_URL_PROPERTY, ourServer.getUrl());
    }

    public static void setTemperatures(int base) throws Exception {
        JSONArray records = new JSONArray();
        long today = System.currentTimeMillis() / DAY_MS * DAY_MS;
        for (int d = -1; d <= 7; d++) {
            // a record every two hours (the current weather is fresh for three) with the day's temperature
            for (long hour = 0; hour < 24; hour += 2) {
                records.put(new JSONObject().put("time", TimeUtil.formatIsoDateAndTime(new Date(TimeUtil.fromWallMs(today + d * DAY_MS + hour * 3600000))))
                    .put("temperature", String.valueOf(base + d)).put("clouds", "overcast").put("description", "Cloudy")
                    .put("windSpeed", "5").put("windGusts", "9").put("windDirection", "45"));
            }
        }
        write("weather/100/sample.json", new JSONObject().put("records", records).toString());
    }

    /** The server knows the location but has no weather for it (its answers are errors) until setTemperatures. */
    public static void removeWeather() {
        new File(ourData, "weather/100/sample.json").delete();
    }

    /**
     * Makes the location the home (in metric units), once its info is loaded from the server. The weather cache
     * outlives the program's start in a test run: what an earlier test loaded goes.
     */
    public static void makeHome() throws Exception {
        WeatherManager.geti().getCache().setJson(new JSONObject());
        UnitManager.geti().selectUnitSystem("metric");
        final ServerLocationInfoLoadTask task = new ServerLocationInfoLoadTask(new ServerLocationInfoRequest(LOCATION_ID));
        task.start();
        waitFor(() -> task.isFinished());
        LocationManager locations = Host.geti().getModel().getLocationManager();
        locations.setHomeId(LOCATION_ID);
        locations.apply();
    }

    /** The weather notification in the status bar, null when there is none. */
    public static Notification weatherNotification() {
        Context context = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(30);
    }

    public static View content(Notification n) {
        Context context = RuntimeEnvironment.getApplication();
        return n.contentView.apply(context, new FrameLayout(context));
    }

    /** The text of the view of the notification's content, null without a notification. */
    public static String text(Notification n, int id) {
        return n == null ? null : ((TextView) content(n).findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the condition holds; the loads answer on other threads. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static void write(String path, String text) throws Exception {
        File file = new File(ourData, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
