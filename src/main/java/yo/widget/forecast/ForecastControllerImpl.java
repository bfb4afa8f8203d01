/*
 * Concrete forecast controller for one widget instance. It feeds ForecastController from a
 * WidgetModel through an inner adapter, and makes each tile tap broadcast an update intent to
 * ForecastWidgetProvider carrying the widget id, location id and tile date.
 */
package yo.widget.forecast;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.util.Date;

import rs.lib.time.TimeUtil;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.moment.MomentModel;
import yo.widget.WidgetController;
import yo.widget.WidgetModel;

/**
 * Implements {@link yo.widget.forecast.ForecastController}.
 */
public class ForecastControllerImpl extends ForecastController {
    private final WidgetTimeBarController myTimeBarController;
    private final WidgetController myWidgetController;
    private final WidgetModel myModel;

    public ForecastControllerImpl(Context context, WidgetModel model, WidgetController widgetController) {
        // The inner adapter needs this, which cannot be used inside the super call, so null is
        // passed and the adapter is set right after. The adapter reads myModel lazily, so
        // assigning myModel afterwards works.
        super(context, null);
        setAdapter(new WidgetForecastModelAdapter());
        myModel = model;
        myWidgetController = widgetController;
        myTimeBarController = new WidgetTimeBarController(context, model);
    }

    @Override
    protected PendingIntent createDayPendingIntent(RemoteViews views, LocationInfo info, Date date, int dayIndex) {
        Intent updateIntent = new Intent(getContext(), ForecastWidgetProvider.class);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, myModel.getInfo().id);
        updateIntent.putExtra("locationId", myModel.getLocation().getLocationId());
        // The date is formatted now, so the Date object that getPresentation reuses is captured as
        // text before it changes.
        updateIntent.putExtra("date", TimeUtil.formatIsoDate(date));
        
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // The fourth argument is a request code. Intent matching ignores extras, so only distinct
        // request codes keep FLAG_UPDATE_CURRENT from replacing one tile's extras with another's.
        return PendingIntent.getBroadcast(getContext(), dayIndex, updateIntent, flags);
    }

    @Override
    protected int getDayIntentRequestCode(int i) {
        // Ignores i and takes the next code from the widget controller.
        return myWidgetController.getNextRequestCode();
    }

    private class WidgetForecastModelAdapter implements ForecastModelAdapter {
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
