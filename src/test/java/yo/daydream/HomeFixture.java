package yo.daydream;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import rs.lib.unit.UnitManager;
import yo.host.Host;
import yo.host.StandInWeather;
import yo.lib.landscape.NativeLandscapes;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.weather.WeatherManager;
import yo.lib.stage.landscape.SkyLandscape;
import yo.server.StandInServer;

/**
 * The stand-in server of the screen saver, wallpaper and TV tests: a location of their own, "Dreamville" (LOCATION_ID,
 * time zone 0:00), overcast at 10 °C every day; its own id keeps it apart from what other tests leave of theirs.
 */
public class HomeFixture {
    public static final String LOCATION_ID = "gn:16";
    private static StandInServer ourServer;

    /** For @BeforeClass, before the program starts: the server, once a run. */
    public static void start() throws Exception {
        if (ourServer == null) {
            File data = Files.createTempDirectory("home").toFile();
            write(data, "locations/16.json", "{\"name\":\"Dreamville\",\"latitude\":\"50\",\"longitude\":\"10\",\"e_time_zone\":\"0:00\"}");
            JSONArray records = new JSONArray();
            // a record every hour: the current weather is always less than its 3 hours old
            for (int hour = 0; hour < 24; hour++) {
                records.put(new JSONObject().put("time", String.format("%02d:00", hour)).put("temperature", "10").put("clouds", "overcast")
                    .put("description", "Cloudy").put("windSpeed", "5").put("windDirection", "45"));
            }
            write(data, "weather/16/sample.json", new JSONObject().put("records", records).toString());
            ourServer = new StandInServer(data);
            ourServer.start();
        }
        System.setProperty(Host.SERVER_URL_PROPERTY, ourServer.getUrl());
    }

    /**
     * Dreamville is the home, shown (as the app left it), in metric units, with the first landscape of the build
     * (not the sky); answers that landscape's class, as scene graphs name it.
     */
    public static String makeHome() throws Exception {
        WeatherManager.geti().getCache().setJson(new JSONObject());
        UnitManager.geti().selectUnitSystem("metric");
        final ServerLocationInfoLoadTask task = new ServerLocationInfoLoadTask(new ServerLocationInfoRequest(LOCATION_ID));
        task.start();
        StandInWeather.waitFor(() -> task.isFinished());
        LocationManager locations = Host.geti().getModel().getLocationManager();
        locations.setHomeId(LOCATION_ID);
        locations.setSelectedId(Location.ID_HOME);
        locations.apply();
        for (NativeLandscapes.Item item : NativeLandscapes.ALL) {
            if (!item.id.equals(SkyLandscape.ID) && NativeLandscapes.createInfo("landscape", item) != null) {
                LocationInfo home = LocationInfoCollection.geti().get(LOCATION_ID);
                home.setLandscape(item.id);
                home.apply();
                return item.className;
            }
        }
        throw new AssertionError("no landscape in the build");
    }

    /** The home's temperature as the HUD and the inspector begin it, in the selected units. */
    public static String temperature() {
        return UnitManager.geti().formatAspect("temperature", 10, false) + "\u00B0";
    }

    private static void write(File dir, String path, String text) throws Exception {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
