package yo.app.activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import rs.lib.D;
import rs.lib.unit.UnitManager;
import yo.host.StandInWeather;
import yo.start.StartRun;

/**
 * After an update error, the overflow's "Update Weather" asks the server again and the HUD shows the weather that the
 * server has now.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherReloadTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StandInWeather.start();
        StandInWeather.removeWeather();
    }

    @Test
    public void updateWeatherAfterAnErrorShowsTheWeatherTheServerHasNow() throws Exception {
        StandInWeather.makeHome();
        ActivityController<MainActivity> main = FreeEditionFixture.launch(StandInWeather.LOCATION_ID);
        MainScreenSteps.waitForHud(main, "\"Update error\"");
        MainScreenSteps.waitForHud(main, "\"Reload\"");
        // no retry of the automatic updates: only the reload can bring the weather
        D.NO_WEATHER_AUTO_UPDATE = true;

        StandInWeather.setTemperatures(10);
        StartRun.step(main, "menu");
        StartRun.step(main, "click:Update Weather");
        MainScreenSteps.waitForHud(main, "\"" + UnitManager.geti().formatAspect("temperature", 10, false) + "\u00B0\"");
        MainScreenSteps.waitForHud(main, "\"Cloudy\"");
    }
}
