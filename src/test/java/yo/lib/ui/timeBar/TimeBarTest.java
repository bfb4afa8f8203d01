/*
 * Builds a London location whose forecast covers two local days in five intervals, a moment model
 * over it, and a UI atlas with a frame for every weather icon, then checks the icons and the
 * cursor that a time bar lays out. setUp puts the set clock, location, forecast and atlas in place
 * before the bar exists. tearDown disposes the model, location and library. The test reads the
 * icons by walking the bar's display tree, first for the day of the set instant and then after
 * moving the moment into the next day.
 */
package yo.lib.ui.timeBar;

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
import rs.lib.controls.Theme;
import rs.lib.font.FontStyle;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.PixiRenderer;
import rs.lib.pixi.Stage;
import rs.lib.texture.TextureAtlas;
import rs.lib.time.TimeUtil;
import yo.lib.YoLibrary;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.ui.weather.WeatherIcon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The time bar over the forecast of a London day (GMT+1).
 */
@RunWith(RobolectricTestRunner.class)
public class TimeBarTest {
    /**
     * 11:00 GMT is noon in the GMT+1 zone, which puts the cursor halfway across a local
     * midnight-to-midnight day.
     */
    private static final Date NOW = TimeUtil.parseIsoDateAndTime("2015-06-21T11:00:00Z");
    private Location myLocation;
    private MomentModel myModel;
    private YoLibrary myLibrary;

    @Before
    public void setUp() throws Exception {
        RsSystemContext.initialize(RuntimeEnvironment.getApplication());
        TimeUtil.setDebugGmt(NOW);
        // With this one-hour offset, a local day runs from 23:00 GMT to 23:00 GMT, and that
        // decides which intervals fall inside it.
        JSONObject server = new JSONObject().put("id", "gn:2643743").put("name", "London").put("latitude", "51.5")
            .put("longitude", "-0.13").put("e_time_zone", "1:00");
        LocationInfo info = new LocationInfo(null);
        info.readJson(new JSONObject().put("server", server));
        LocationInfoCollection.geti().put(info);
        myLocation = new Location(new LocationManager(RuntimeEnvironment.getApplication()), "test");
        myLocation.setLocationId("2643743");
        // In local time: 22:00–4:00 clear, 4:00–10:00 clear, 10:00–16:00 overcast with rain,
        // 16:00–4:00 overcast, then 4:00–16:00 overcast with snow; the intervals carry a sky only,
        // with no temperatures.
        JSONArray intervals = new JSONArray()
            .put(interval("2015-06-20T21:00:00Z", "2015-06-21T03:00:00Z", "clear", "no"))
            .put(interval("2015-06-21T03:00:00Z", "2015-06-21T09:00:00Z", "clear", "no"))
            .put(interval("2015-06-21T09:00:00Z", "2015-06-21T15:00:00Z", "overcast", "rain"))
            .put(interval("2015-06-21T15:00:00Z", "2015-06-22T03:00:00Z", "overcast", "no"))
            .put(interval("2015-06-22T03:00:00Z", "2015-06-22T15:00:00Z", "overcast", "snow"));
        myLocation.weather.forecast.setDebugJson(new JSONObject().put("intervals", new JSONObject().put("interval", intervals)));
        myModel = new MomentModel(myLocation, "test");

        // the UI atlas with a 32x32 frame for each weather icon
        JSONArray frames = new JSONArray();
        // One frame per icon name, laid in a single row 32 px apart, so the name at index 3 gets x
        // = 96.
        String[] names = WeatherIcon.getNames();
        for (int i = 0; i < names.length; i++) {
            frames.put(new JSONObject().put("name", names[i]).put("x", i * 32).put("y", 0).put("width", 32).put("height", 32));
        }
        // Made for the current thread and given the atlas before the bar is built; tearDown
        // disposes it.
        myLibrary = YoLibrary.instantiate(Thread.currentThread());
        myLibrary.uiAtlas = new TextureAtlas(new PixiRenderer(null).createTexture(), new JSONObject().put("frames", frames));
    }

    @After
    public void tearDown() {
        myModel.dispose();
        myLocation.dispose();
        myLibrary.dispose();
        TimeUtil.setDebugGmt(null);
    }

    @Test
    public void showsTheForecastsWeatherAcrossTheDayAndTheCursorAtTheMoment() {
        Stage stage = new Stage(null);
        stage.getUiManager().theme = new Theme() {
            private final FontStyle myStyle = new FontStyle(12);
            @Override public FontStyle getSmallFontStyle() { return myStyle; }
            @Override public FontStyle getMediumFontStyle() { return myStyle; }
            @Override public void dispose() { }
        };
        // The bar is added to the stage, sized and validated before any icon is read.
        TimeBar bar = new TimeBar(myModel);
        stage.addChild(bar);
        bar.setWidth(480);
        bar.validate();

        // at midnight clear and the sun down, rain from 10:00, overcast from 16:00; a repeat shows no icon
        List<WeatherIcon> icons = findIcons(bar);
        // Three icons, not four: the 4:00–10:00 interval is as clear as the one before it, and a
        // weather equal to the previous one adds no icon.
        assertEquals(3, icons.size());
        // The first interval covers local midnight with the sun down, so its clear sky gets the
        // night icon.
        assertEquals(WeatherIcon.CLEAR_NIGHT, icons.get(0).frameIndex);
        assertEquals(WeatherIcon.RAIN, icons.get(1).frameIndex);
        assertEquals(WeatherIcon.OVERCAST, icons.get(2).frameIndex);
        // the cursor at noon: between the rain (10:00) and the overcast (16:00), in the middle of the bar
        float cursorX = bar.getCursor().getX() + bar.getCursor().getWidth() / 2;
        assertEquals(240, cursorX, 1);
        assertTrue(icons.get(0).getX() < icons.get(1).getX());
        // 10:00 and 16:00 fall at 200 and 320 px of the 480, so a cursor at 240 lies strictly
        // between the rain and overcast icons.
        assertTrue(icons.get(1).getX() < cursorX && cursorX < icons.get(2).getX());

        // the next day at 7:00: overcast, then snow from 4:00
        myModel.moment.setGmt(TimeUtil.parseIsoDateAndTime("2015-06-22T06:00:00Z"));
        myModel.moment.apply();
        // Counted straight after apply, before any further validate.
        icons = findIcons(bar);
        assertEquals(2, icons.size());
        assertEquals(WeatherIcon.OVERCAST, icons.get(0).frameIndex);
        assertEquals(WeatherIcon.SNOW, icons.get(1).frameIndex);
        // Laid out again before the cursor is read: 7:00 is 7/24 of 480, about 140 px, left of the
        // middle.
        bar.validate();
        assertTrue(bar.getCursor().getX() < 240);
    }

    /**
     * Depth-first in child order, so icons come back in the order the bar holds them; nested
     * containers are searched, but a WeatherIcon's own children are not.
     */
    private static List<WeatherIcon> findIcons(DisplayObjectContainer container) {
        List<WeatherIcon> icons = new ArrayList<>();
        for (DisplayObject child : container.children) {
            if (child instanceof WeatherIcon) icons.add((WeatherIcon) child);
            else if (child instanceof DisplayObjectContainer) icons.addAll(findIcons((DisplayObjectContainer) child));
        }
        return icons;
    }

    /**
     * An interval with a sky only: cloud cover wrapped as an object with a value field, and a
     * precipitation mode with no intensity.
     */
    private static JSONObject interval(String start, String end, String clouds, String precipitation) throws Exception {
        return new JSONObject().put("start", start).put("end", end)
            .put("sky", new JSONObject().put("clouds", new JSONObject().put("value", clouds))
                .put("precipitation", new JSONObject().put("mode", precipitation)));
    }
}
