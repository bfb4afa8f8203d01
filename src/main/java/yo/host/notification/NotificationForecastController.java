/*
 * Renders the forecast into RemoteViews for the notification's expanded view, reading location and
 * moment from the shared NotificationModel through an adapter. Tapping a day cell broadcasts
 * ACTION_UPDATE to NotificationController's receiver instead of opening an activity; the receiver
 * then selects that day and re-renders.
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
import yo.widget.forecast.ForecastController;
import yo.widget.forecast.ForecastModelAdapter;
import yo.widget.forecast.TimeBarController;

public class NotificationForecastController extends ForecastController {
    private final NotificationModel myModel;
    private final NotificationTimeBarController myTimeBarController;

    public NotificationForecastController(Context context, NotificationModel model) {
        super(context, null);
        setAdapter(new NotificationForecastAdapter());
        myModel = model;
        myTimeBarController = new NotificationTimeBarController(context, myModel);
    }

    @Override
    protected PendingIntent createDayPendingIntent(RemoteViews v, LocationInfo info, Date date, int requestCode) {
        Context context = RsSystemContext.geti().getContext();
        Intent intent = new Intent(NotificationController.ACTION_UPDATE);
        // setPackage limits the broadcast to this app.
        intent.setPackage(context.getPackageName());
        intent.putExtra("locationId", myModel.getLocation().getLocationId());
        intent.putExtra("date", TimeUtil.formatIsoDate(date));
        // Request codes differ per day (index 0 gives 1, index 3 gives 4), so FLAG_UPDATE_CURRENT
        // refreshes each cell's own PendingIntent instead of overwriting another day's extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    @Override
    protected int getDayIntentRequestCode(int index) {
        return NotificationController.RC_SELECT_DAY + index;
    }

    /**
     * Reads the model at call time, so it sees the location and moment that onIntent has changed.
     */
    public class NotificationForecastAdapter implements ForecastModelAdapter {

        @Override
        public TimeBarController getTimeBarController() {
            return myTimeBarController;
        }

        @Override
        public Location getLocation() {
            return myModel.getLocation();
        }

        @Override
        public MomentModel getMomentModel() {
            return myModel.getMomentModel();
        }
    }
}
