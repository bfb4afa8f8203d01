package yo.widget.forecast;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import yo.app.R;
import yo.host.Host;
import yo.host.StandInWeather;
import yo.lib.model.weather.WeatherLoadTask;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The forecast widget on the home screen: a new one shows the home location's forecast, today and the next days.
 */
@RunWith(RobolectricTestRunner.class)
public class ForecastWidgetTest {
    /**
     * -1 means no widget was created, so removeWidget skips the deletion when a test fails before
     * createWidget returns.
     */
    private int myId = -1;

    @BeforeClass
    public static void startServer() throws Exception {
        StandInWeather.start();
    }

    @After
    public void removeWidget() {
        if (myId == -1) return;
        Application app = RuntimeEnvironment.getApplication();
        // Calls onReceive directly with ACTION_APPWIDGET_DELETED and the id, the way the deletion
        // broadcast would reach the provider.
        new ForecastWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, myId));
    }

    @Test
    public void showsTheForecastOfTheNextDaysAndFollowsTheWeather() throws Exception {
        StandInWeather.makeHome();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        myId = widgets.createWidget(ForecastWidgetProvider.class, R.layout.forecast_widget_layout);
        final View view = widgets.getViewFor(myId);
        // Polls instead of asserting at once because the forecast arrives later. Day 1 reading
        // "+11" marks the first load as shown, so the other fields are then checked without
        // waiting.
        StandInWeather.waitFor(() -> "+11".equals(text(view, R.id.day1_temperature)));
        assertEquals("Today", text(view, R.id.today_name));
        assertEquals("Testville", text(view, R.id.location_name));
        assertEquals("+12", text(view, R.id.day2_temperature));
        assertEquals("+13", text(view, R.id.day3_temperature));
        assertEquals("+14", text(view, R.id.day4_temperature));
        ImageView icon = (ImageView) widgets.getViewFor(myId).findViewById(R.id.day1_weather_icon);
        assertEquals(R.drawable.weather09, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // a new forecast reaches the widget
        StandInWeather.setTemperatures(30);
        WeatherLoadTask load = new WeatherLoadTask(Host.geti().getModel().getLocationManager().createForecastLoadRequest(StandInWeather.LOCATION_ID));
        load.setForce(true);
        load.start();
        // After setTemperatures(30), day 1 is expected to read "+31", one above the base just as
        // "+11" was in the first load.
        StandInWeather.waitFor(() -> "+31".equals(text(widgets.getViewFor(myId), R.id.day1_temperature)));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
