/*
 * Builds a London location with a set clock, current weather and one forecast interval, wraps it
 * in a moment model, and checks the text an inspector folder shows over that model. setUp fixes
 * the clock, time format and unit system before the location and model are made. tearDown disposes
 * the model before the location it was built on. The single test takes the folder from closed to
 * open, then moves the moment and changes units, and reads each state back through the scene-graph
 * trace.
 */
package yo.lib.ui.inspector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import rs.lib.RsSystemContext;
import rs.lib.controls.Theme;
import rs.lib.display.DisplayTrace;
import rs.lib.font.FontStyle;
import rs.lib.pixi.Stage;
import rs.lib.time.TimeFormat;
import rs.lib.time.TimeUtil;
import rs.lib.unit.UnitManager;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.ui.TemperatureIndicator;
import yo.lib.ui.inspector.phone.PhoneInspector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The inspector folder over a London moment model: the temperature alone while closed, the moment's
 * time and weather while open, following the moment into the forecast.
 */
@RunWith(RobolectricTestRunner.class)
public class InspectorTest {
    /**
     * The set instant that every time here is measured from: 11:00 GMT, which is noon in the
     * location's GMT+1 zone.
     */
    private static final Date NOW = TimeUtil.parseIsoDateAndTime("2015-06-21T11:00:00Z");
    private Location myLocation;
    private MomentModel myModel;

    @Before
    public void setUp() throws Exception {
        // Initialised first, since the next line already reaches the context through
        // RsSystemContext.geti().
        RsSystemContext.initialize(RuntimeEnvironment.getApplication());
        // A 24-hour pattern with an unpadded hour, so noon prints as 12:00 and one in the morning
        // as 1:00, as the assertions expect.
        RsSystemContext.geti().setTimeFormat(TimeFormat.parse("H:mm"));
        // Selected again before each test, because the test switches to US units and tearDown does
        // not switch back.
        UnitManager.geti().selectUnitSystem("metric");
        TimeUtil.setDebugGmt(NOW);
        // The server record the location info is read from; e_time_zone gives the one-hour offset
        // that turns 11:00 GMT into 12:00 local.
        JSONObject server = new JSONObject().put("id", "gn:2643743").put("name", "London").put("latitude", "51.5")
            .put("longitude", "-0.13").put("e_time_zone", "1:00");
        LocationInfo info = new LocationInfo(null);
        info.readJson(new JSONObject().put("server", server));
        // Put into the shared collection before the location below takes the matching id.
        LocationInfoCollection.geti().put(info);
        myLocation = new Location(new LocationManager(RuntimeEnvironment.getApplication()), "test");
        myLocation.setLocationId("2643743");
        // Scalars go through value(), which wraps them as an object with a value field; the
        // precipitation fields are plain strings, and probability 0.4 is what the open inspector
        // shows as 40%.
        JSONObject sky = new JSONObject().put("clouds", value("mostlyCloudy")).put("description", value("Light rain"))
            .put("precipitation", new JSONObject().put("mode", "rain").put("intensity", "light").put("probability", "0.4"));
        JSONObject wind = new JSONObject().put("speed", value("5")).put("direction", value("45")).put("gusts", value("9"));
        // Current observation: 18 degrees, feeling like 16, wind 5 from direction 45 with gusts of
        // 9, which the open inspector shows in metric as NE 5 m/s, gusts 9 m/s.
        myLocation.weather.current.metar.setDebugJson(new JSONObject().put("updateTime", value("2015-06-21T10:50:00Z"))
            .put("temperature", value("18")).put("feelsLike", value("16")).put("sky", sky).put("wind", wind));
        // One forecast interval from 15:00 GMT to 03:00 GMT the next day, at 13 degrees; moving
        // the moment 13 hours ahead lands inside it.
        JSONArray intervals = new JSONArray()
            .put(new JSONObject().put("start", "2015-06-21T15:00:00Z").put("end", "2015-06-22T03:00:00Z").put("temperature", value("13")));
        myLocation.weather.forecast.setDebugJson(new JSONObject().put("intervals", new JSONObject().put("interval", intervals)));
        // Created last, once the location holds both weather sources, and disposed first in
        // tearDown.
        myModel = new MomentModel(myLocation, "test");
    }

    @After
    public void tearDown() {
        myModel.dispose();
        myLocation.dispose();
        TimeUtil.setDebugGmt(null);
    }

    @Test
    public void showsTheMomentsTimeAndWeatherInTheSelectedUnits() {
        Stage stage = new Stage(null);
        // A theme giving a small and a medium font style, installed on the stage's UI manager
        // before any control is made; dispose has nothing to release.
        stage.getUiManager().theme = new Theme() {
            private final FontStyle mySmall = new FontStyle(12);
            private final FontStyle myMedium = new FontStyle(16);
            @Override public FontStyle getSmallFontStyle() { return mySmall; }
            @Override public FontStyle getMediumFontStyle() { return myMedium; }
            @Override public void dispose() { }
        };
        PhoneInspector inspector = new PhoneInspector(myModel);
        TemperatureIndicator indicator = new TemperatureIndicator(myModel);
        InspectorFolder folder = new InspectorFolder(inspector, indicator);
        // init runs before the folder joins the stage, and the inspector already reports itself
        // initialised right after, as asserted below.
        folder.init();
        stage.addChild(folder);
        assertTrue(inspector.isInitialized());
        folder.setWidth(360);
        folder.validate();

        // closed: the temperature alone
        assertFalse(inspector.isVisible());
        // Closed, the folder is exactly as tall as the indicator, with zero tolerance.
        assertEquals(indicator.getHeight(), folder.getHeight(), 0);
        String trace = DisplayTrace.format(folder);
        // Both quotes take part in the match, so the indicator's text must be exactly +18° with
        // the degree sign and no unit letter.
        assertTrue(trace, trace.contains("\"+18\u00B0\""));
        // open: live London at noon (GMT+1)
        folder.setOpen(true);
        folder.validate();
        assertTrue(inspector.isVisible());
        assertFalse(indicator.isVisible());
        assertEquals(inspector.getHeight(), folder.getHeight(), 0);
        trace = DisplayTrace.format(folder);
        // Each text is matched only from its opening quote, so these are prefixes: Sunrise 4:4
        // accepts any minute from 4:40 to 4:49, and Updated accepts any update time. 12:00, Sun is
        // 11:00 GMT moved by the one-hour zone.
        for (String text : new String[] {"12:00, Sun", "+18\u00B0C", "Light rain", "Feels like +16\u00B0C", "Wind NE 5 m/s, gusts 9 m/s",
                "Chance of precipitation 40%", "Sunrise 4:4", "Sunset 21:2", "Updated "}) {
            assertTrue(trace, trace.contains("\"" + text));
        }

        // 13 hours later, in US units: the forecast's night interval
        UnitManager.geti().selectUnitSystem("us");
        // 13 hours after 11:00 GMT is 00:00 GMT, which is 1:00 on Monday locally and falls inside
        // the forecast interval; after apply the trace is read with no further validate.
        myModel.moment.setGmt(new Date(NOW.getTime() + 13 * 3600 * 1000L));
        myModel.moment.apply();
        trace = DisplayTrace.format(folder);
        assertTrue(trace, trace.contains("\"1:00, Mon\""));
        // 13 °C in US units: 13 × 9/5 + 32 = 55.4, shown as 55°F; the next line's closing quote
        // asks for a text that is exactly 55°, which 55°F does not meet.
        assertTrue(trace, trace.contains("\"55\u00B0F\""));
        assertTrue(trace, trace.contains("\"55\u00B0\""));
    }

    /**
     * Wraps a scalar the way the weather JSON carries it: an object with a single value field.
     */
    private static JSONObject value(String value) throws Exception {
        return new JSONObject().put("value", value);
    }
}
