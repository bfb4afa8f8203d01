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

/**
 * Time bar in the expanded notification. Its taps also come back to NotificationController as
 * ACTION_UPDATE broadcasts.
 */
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
        intent.setPackage(context.getPackageName());
        intent.putExtra("locationId", myModel.getLocation().getLocationId());
        // Sends the date of the moment currently shown, not the tapped date, with no "time" extra.
        // onIntent therefore selects that whole day.
        intent.putExtra("date", TimeUtil.formatIsoDate(myModel.getMomentModel().moment.createLocalDate()));
        // Every time cell shares RC_SELECT_HOUR, so with FLAG_UPDATE_CURRENT they all end up with
        // the extras of the last intent created.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, NotificationController.RC_SELECT_HOUR, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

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
            // A new picker is built on each call, separate from the one the host model uses.
            return new WeatherIconPicker();
        }
    }
}
