package yo.host.notification;

import android.app.Notification;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.D;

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

    /** A developer build's expanded notification has the day's time bar: a tapped hour is the one selected. */
    @Test
    public void anHourTappedInTheExpandedNotificationIsSelected() throws Exception {
        D.debug = true;
        try {
            StandInWeather.makeHome();
            StandInWeather.waitFor(() -> weatherNotification() != null && weatherNotification().bigContentView != null);
            // a cell amid the day (the fifth, or the third while the fifth holds the live hour); a tapped day would
            // select none, and a time every cell shared the last one's
            int middle = R.id.cell_col_click0 + 6 * 4;
            int cell = ((ImageView) expanded().findViewById(middle)).getImageAlpha() == 204 ? middle - 6 * 2 : middle;
            expanded().findViewById(cell).performClick();
            StandInWeather.waitFor(() -> ((ImageView) expanded().findViewById(cell)).getImageAlpha() == 204);
        } finally {
            D.debug = false;
        }
    }

    /** The expanded notification; a selected hour's cell is drawn at 80 % alpha. */
    private static View expanded() {
        Context context = RuntimeEnvironment.getApplication();
        return weatherNotification().bigContentView.apply(context, new FrameLayout(context));
    }
}
