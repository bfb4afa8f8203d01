/*
 * Renders the hourly time bar for the notification's forecast view, reading location and moment
 * from the shared NotificationModel. A tapped time cell broadcasts ACTION_UPDATE with its time, so
 * NotificationController moves the moment there and re-renders.
 */
package yo.host.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.util.Date;

import rs.lib.RsSystemContext;
import rs.lib.time.TimeUtil;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.ui.weather.WeatherIconPicker;
import yo.widget.forecast.TimeBarController;
import yo.widget.forecast.TimerBarModelAdapter;

public class NotificationTimeBarController extends TimeBarController {
    private final NotificationModel myModel;

    public NotificationTimeBarController(Context context, NotificationModel model) {
        super(context, null);
        setAdapter(new NotificationTimerBarAdapter());
        myModel = model;
    }

    @Override
    protected PendingIntent createTimePendingIntent(RemoteViews v, LocationInfo info, Date date) {
        Context context = RsSystemContext.geti().getContext();
        Intent intent = new Intent(NotificationController.ACTION_UPDATE);
        // setPackage limits delivery to this app's receiver.
        intent.setPackage(context.getPackageName());
        intent.putExtra("locationId", myModel.getLocation().getLocationId());
        // The tapped cell's time, which onIntent selects; the live cell has none and goes live.
        if (date != null) intent.putExtra("time", TimeUtil.formatIsoDateAndTime(date));
        // Each cell's minute of the day gives its own request code from RC_SELECT_HOUR on, so with
        // FLAG_UPDATE_CURRENT the cells keep their own extras.
        int requestCode = NotificationController.RC_SELECT_HOUR + (date == null ? 0 : 1 + (int) (TimeUtil.getRealHour(date) * 60));
        // The live cell, whose date is null, gets RC_SELECT_HOUR itself, which is 20; every dated
        // cell gets a code above 20.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    /**
     * Gives the base time bar the notification's model and location instead of a widget's.
     */
    private class NotificationTimerBarAdapter implements TimerBarModelAdapter {

        @Override
        public MomentModel getMomentModel() {
            return myModel.getMomentModel();
        }

        @Override
        public Location getLocation() {
            return myModel.getLocation();
        }

        @Override
        public WeatherIconPicker getWeatherIconPicker() {
            // A new picker is created on every call, not the host model's picker that
            // NotificationController uses for the main icon.
            return new WeatherIconPicker();
        }
    }
}
