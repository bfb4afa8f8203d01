package yo.widget.forecast;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import yo.host.Host;
import yo.host.model.options.Options;
import yo.lib.model.location.Location;
import yo.widget.WidgetInfo;
import yo.widget.WidgetInfos;

/**
 * The forecast widget's receiver (named in the manifest, with res/xml/forecast_widget_info.xml). Each widget gets a
 * ForecastWidgetController that lives as long as the process; a new widget shows the home location, and its entry
 * is kept in the options' widget list. The taps come back as APPWIDGET_UPDATE broadcasts that carry a locationId and
 * go to the tapped widget's controller.
 */
public class ForecastWidgetProvider extends AppWidgetProvider {
    private static final SparseArray<ForecastWidgetController> ourControllers = new SparseArray<ForecastWidgetController>();

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction()) && extras != null && extras.getString("locationId") != null) {
            int id = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (id == AppWidgetManager.INVALID_APPWIDGET_ID) return;
            requestController(context, id).onReceive(intent);
            return;
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int id : appWidgetIds) {
            ForecastWidgetController controller = ourControllers.get(id);
            // a new controller draws as it starts
            if (controller == null) requestController(context, id);
            else controller.onUpdate();
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        WidgetInfos infos = Host.geti().getModel().getWidgetInfos();
        for (int id : appWidgetIds) {
            ForecastWidgetController controller = ourControllers.get(id);
            if (controller != null) {
                controller.dispose();
                ourControllers.remove(id);
            }
            infos.remove(id);
        }
        Options.geti().invalidate();
        Options.geti().apply();
    }

    private static ForecastWidgetController requestController(Context context, int id) {
        ForecastWidgetController controller = ourControllers.get(id);
        if (controller != null) return controller;
        WidgetInfos infos = Host.geti().getModel().getWidgetInfos();
        WidgetInfo info = infos.get(id);
        if (info == null) {
            info = new WidgetInfo(id, Location.ID_HOME);
            infos.add(info);
            Options.geti().invalidate();
            Options.geti().apply();
        }
        controller = new ForecastWidgetController(context.getApplicationContext(), info);
        ourControllers.put(id, controller);
        controller.start();
        return controller;
    }
}
