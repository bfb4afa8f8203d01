/*
 * Moves one fixture stage through four moments: clear noon, clear midnight, overcast noon, and
 * overcast noon with heavy rain. After each moment it checks the sky model, the light model, and
 * the visibility of display objects found by path under the classic sky and the cover box.
 * Readings from the clear noon serve as the baseline for the later moments.
 */
package yo.lib.stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import rs.lib.display.DisplayUtil;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import yo.lib.stage.model.LightModel;
import yo.lib.stage.sky.model.SkyModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A stage for London shows the sky of the hour and the weather: the sun by day, the stars by night, grey clouds that
 * hide the sun when overcast, falling rain over the landscape when it rains.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class YoStageSkyTest {
    /**
     * GMT instants twelve hours apart, passed straight to showMoment.
     */
    private static final String NOON = "2015-06-21T11:00:00Z";
    private static final String MIDNIGHT = "2015-06-21T23:00:00Z";

    @Test
    public void skyFollowsTheHourAndTheWeather() throws Exception {
        StageFixture f = new StageFixture();
        SkyModel sky = f.stage.getStageModel().getSkyModel();
        LightModel light = f.stage.getStageModel().light;
        DisplayObjectContainer classicSky = f.stage.getClassicSky();
        // A non-null stage reference means the classic sky is attached to a display list.
        assertTrue("the sky is shown", classicSky.stage != null);

        f.showMoment(NOON, "{sky: {clouds: {value: 'clear'}}}");
        assertNotNull(sky.getSunPoint());
        assertTrue(find(classicSky, "body/sun").isVisible());
        assertEquals(0, sky.getStarsAlpha(), 0);
        assertFalse(light.isDarkForHuman());
        // Kept as the clear-day reference that the midnight and overcast checks compare against.
        int clearTop = sky.getTopColor();
        assertTrue("blue sky", blueOverRed(clearTop) > 0.2f);
        float dayLuminance = light.findAmbientLightLuminance();

        f.showMoment(MIDNIGHT, "{sky: {clouds: {value: 'clear'}}}");
        assertNull(sky.getSunPoint());
        assertFalse(find(classicSky, "body/sun").isVisible());
        assertTrue(sky.getStarsAlpha() > 0);
        assertTrue(find(classicSky, "body/stars").isVisible());
        assertTrue(light.isDarkForHuman());
        // Night must fall below half the day's ambient luminance, and the sky top below half the
        // luminance of the clear-day top.
        assertTrue(light.findAmbientLightLuminance() < dayLuminance / 2);
        assertTrue(LightModel.luminance(sky.getTopColor()) < LightModel.luminance(clearTop) / 2);

        f.showMoment(NOON, "{sky: {clouds: {value: 'overcast'}}}");
        // Overcast gives a cloud cover of 1; with a delta of 0, only an exact match passes.
        assertEquals(1, sky.getCloudCover(), 0);
        assertNull(sky.getSunPoint());
        assertTrue(find(classicSky, "body/clouds").isVisible());
        assertTrue("grey sky", blueOverRed(sky.getTopColor()) < blueOverRed(clearTop) / 2);
        assertNull(sky.getPrecipitationMode());
        // Without precipitation, the precipitation container still exists but has no children.
        assertEquals(0, ((DisplayObjectContainer) find(f.stage.getCoverBox(), "precipitation")).children.size());

        f.showMoment(NOON, "{sky: {clouds: {value: 'overcast'}, precipitation: {mode: 'rain', intensity: 'heavy'}}}");
        assertEquals("rain", sky.getPrecipitationMode());
        assertTrue(((DisplayObjectContainer) find(f.stage.getCoverBox(), "precipitation")).children.size() > 0);
        assertTrue(light.findAmbientLightLuminance() < dayLuminance);
    }

    /**
     * Fails with the path as the message when nothing is found, so callers never get null back.
     */
    private static DisplayObject find(DisplayObjectContainer c, String path) {
        DisplayObject dob = DisplayUtil.findDisplayObject(c, path);
        assertNotNull(path, dob);
        return dob;
    }

    /**
     * Blue minus red of an ARGB int, scaled to -1..1. For example, red 0x40 and blue 0xc0 give
     * (192 - 64) / 255 ≈ 0.50, which is above the 0.2 that a clear sky must exceed.
     */
    private static float blueOverRed(int color) {
        return ((color & 0xff) - ((color >> 16) & 0xff)) / 255f;
    }
}
