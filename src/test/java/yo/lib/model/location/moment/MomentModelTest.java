/*
 * Checks MomentModel over a London Location whose current observation and forecast are set
 * directly from JSON, with the clock pinned by TimeUtil.setDebugGmt. The test moves the moment's
 * GMT to 12 and then 48 hours later, and finally back to live, calling apply after each step.
 * After each step it checks the weather source and temperature, the sun elevation, the night flag,
 * the season and the deltas fired. tearDown disposes the model and the location and unpins the
 * clock, so other tests see real time.
 */
package yo.lib.model.location.moment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rs.lib.RsSystemContext;
import rs.lib.astro.EarthPosition;
import rs.lib.astro.SunMoonStateComputer;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.TimeUtil;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The weather and the sun of a location at live time and at a later hour.
 */
@RunWith(RobolectricTestRunner.class)
public class MomentModelTest {
    /**
     * Midsummer 11:00 GMT, which is local noon in the +1 zone given below.
     */
    private static final Date NOW = TimeUtil.parseIsoDateAndTime("2015-06-21T11:00:00Z");
    private Location myLocation;
    private MomentModel myModel;

    @Before
    public void setUp() throws Exception {
        RsSystemContext.initialize(RuntimeEnvironment.getApplication());
        // Pinned before anything is built, so live time is NOW throughout setUp.
        TimeUtil.setDebugGmt(NOW);
        // The zone is 1:00, and in the four-season map June falls under 06.01:summer.
        JSONObject server = new JSONObject().put("id", "gn:2643743").put("name", "London").put("latitude", "51.5")
            .put("longitude", "-0.13").put("e_time_zone", "1:00").put("season_map", "03.01:spring/06.01:summer/09.01:autumn/12.01:winter");
        LocationInfo info = new LocationInfo(null);
        info.readJson(new JSONObject().put("server", server));
        LocationInfoCollection.geti().put(info);
        myLocation = new Location(new LocationManager(RuntimeEnvironment.getApplication()), "test");
        myLocation.setLocationId("2643743");
        // The current observation is 18 degrees, ten minutes before NOW.
        myLocation.weather.current.metar.setDebugJson(new JSONObject()
            .put("updateTime", value("2015-06-21T10:50:00Z")).put("temperature", value("18")));
        // Two intervals: 20 degrees from 09:00 to 15:00, then 13 degrees from 15:00 to 03:00 the
        // next day, with nothing after that.
        JSONArray intervals = new JSONArray()
            .put(interval("2015-06-21T09:00:00Z", "2015-06-21T15:00:00Z", "20"))
            .put(interval("2015-06-21T15:00:00Z", "2015-06-22T03:00:00Z", "13"));
        myLocation.weather.forecast.setDebugJson(new JSONObject().put("intervals", new JSONObject().put("interval", intervals)));
        // Built last, over a location whose weather is already set.
        myModel = new MomentModel(myLocation, "test");
    }

    @After
    public void tearDown() {
        myModel.dispose();
        myLocation.dispose();
        TimeUtil.setDebugGmt(null);
    }

    @Test
    public void givesCurrentWeatherAtLiveTimeAndTheForecastsIntervalLater() {
        EarthPosition london = new EarthPosition(51.5, -0.13);
        SunMoonStateComputer computer = new SunMoonStateComputer();

        // live: the current weather and the sun at noon (GMT+1)
        assertTrue(myModel.moment.isLive());
        // The time zone comes from the info's e_time_zone of 1:00.
        assertEquals(1f, myModel.moment.getTimeZone(), 0);
        assertEquals("current", myModel.weather.getSource());
        assertEquals(18f, myModel.weather.temperature.getValue(), 0);
        computer.setGmt(NOW);
        // The same SunMoonStateComputer at the same GMT and position gives the expected elevation,
        // so the model is checked against the library rather than a fixed number.
        assertEquals(computer.computeSunPosition(london).elevation, myModel.astro.sunMoonState.sunPosition.elevation, 1e-9);
        assertFalse(myModel.isNight());
        assertEquals("summer", myModel.day.getSeasonId());

        // 12 hours later, at 23:00 GMT+0: the forecast's night interval, and the sun below the horizon
        final List<MomentModelDelta> deltas = new ArrayList<>();
        myModel.onChange.add(new EventListener() {
            @Override
            public void onEvent(Event e) {
                deltas.add((MomentModelDelta)((DeltaEvent)e).delta);
            }
        });
        // NOW + 12 h is 23:00 GMT on 2015-06-21, inside the 15:00 to 03:00 interval, so 13 degrees
        // is expected.
        Date later = new Date(NOW.getTime() + 12 * 3600 * 1000L);
        myModel.moment.setGmt(later);
        myModel.moment.apply();
        // One setGmt and apply yield exactly one delta, with moment, weather, astro and day all
        // flagged.
        assertEquals(1, deltas.size());
        assertTrue(deltas.get(0).moment && deltas.get(0).weather && deltas.get(0).astro && deltas.get(0).day);
        assertEquals("forecast", myModel.weather.getSource());
        assertEquals(13f, myModel.weather.temperature.getValue(), 0);
        computer.setGmt(later);
        assertEquals(computer.computeSunPosition(london).elevation, myModel.astro.sunMoonState.sunPosition.elevation, 1e-9);
        assertTrue(myModel.isNight());

        // past the forecast's end there is no weather; back to live, the current one again
        myModel.moment.setGmt(new Date(NOW.getTime() + 48 * 3600 * 1000L));
        myModel.moment.apply();
        assertFalse(myModel.weather.have);
        // goLive, like setGmt, is followed by apply before the current weather is read again.
        myModel.moment.goLive();
        myModel.moment.apply();
        assertEquals(18f, myModel.weather.temperature.getValue(), 0);
    }

    /**
     * Wraps a string as a value field, the shape used for both observation and interval values.
     */
    private static JSONObject value(String value) throws Exception {
        return new JSONObject().put("value", value);
    }

    private static JSONObject interval(String start, String end, String temperature) throws Exception {
        return new JSONObject().put("start", start).put("end", end).put("temperature", value(temperature));
    }
}
