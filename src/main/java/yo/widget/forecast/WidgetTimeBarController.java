/*
 * Widget version of the time bar. It reads the moment, location and icon picker from a WidgetModel
 * through an inner adapter. Each column's click broadcasts an APPWIDGET_UPDATE to
 * ForecastWidgetProvider carrying the widget id, the location id and, when present, the chosen
 * time in ISO form.
 */
package yo.widget.forecast;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.util.Date;

import rs.lib.time.TimeUtil;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.ui.weather.WeatherIconPicker;
import yo.widget.WidgetController;
import yo.widget.WidgetModel;

public class WidgetTimeBarController extends TimeBarController {
    private final WidgetModel myModel;

    public WidgetTimeBarController(Context context, WidgetModel model) {
        // The adapter is an inner class instance and cannot be created before super() returns, so
        // null is passed here and setAdapter follows.
        super(context, null);
        setAdapter(new WidgetTimerBarAdapter());
        this.myModel = model;
    }

    @Override
    protected PendingIntent createTimePendingIntent(RemoteViews views, LocationInfo info, Date date) {
        String location_id = info.getId();
        Intent intent = new Intent(getContext(), ForecastWidgetProvider.class);
        intent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
        intent.putExtra("appWidgetId", myModel.getInfo().id);
        intent.putExtra("locationId", location_id);
        if (date != null) intent.putExtra("time", TimeUtil.formatIsoDateAndTime(date));
        // A fresh request code on each call keeps the nine cells' PendingIntents distinct, so
        // FLAG_UPDATE_CURRENT does not let one column's extras replace another's.
        int requestCode = ++WidgetController.requestCounter;
        return PendingIntent.getBroadcast(getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private class WidgetTimerBarAdapter implements TimerBarModelAdapter {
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
            return myModel.getWeatherIconPicker();
        }
    }
}
