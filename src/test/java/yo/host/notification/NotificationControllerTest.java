package yo.host.notification;

import android.app.Notification;
import android.widget.ImageView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import yo.app.R;
import yo.host.StandInWeather;
import yo.host.model.options.Options;
import yo.host.model.options.OptionsNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static yo.host.StandInWeather.content;
import static yo.host.StandInWeather.text;
import static yo.host.StandInWeather.weatherNotification;

/**
 * The status-bar weather notification that the host starts: the home location's weather, as the options say.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationControllerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StandInWeather.start();
    }

    @Test
    public void showsTheHomeWeatherWhileSwitchedOn() throws Exception {
        StandInWeather.makeHome();
        StandInWeather.waitFor(() -> "+10".equals(text(weatherNotification(), R.id.temperature)));
        Notification n = weatherNotification();
        assertEquals("Cloudy. Testville", text(n, R.id.top));
        assertEquals("Wind 5-9 m/s (NE)", text(n, R.id.bottom));
        assertEquals(R.drawable.t10, n.getSmallIcon().getResId());
        ImageView icon = (ImageView) content(n).findViewById(R.id.weather_icon);
        assertEquals(R.drawable.weather_icons_08, shadowOf(icon.getDrawable()).getCreatedFromResId());

        OptionsNotification.setNotificationsEnabled(false);
        Options.geti().apply();
        assertNull(weatherNotification());
        OptionsNotification.setNotificationsEnabled(true);
        Options.geti().apply();
        assertEquals("+10", text(weatherNotification(), R.id.temperature));
    }
}
