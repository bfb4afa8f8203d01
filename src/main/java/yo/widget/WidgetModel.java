package yo.widget;

import rs.lib.D;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.ui.weather.WeatherIconPicker;

/**
 * What one widget shows: its location (with its weather kept up to date while the model lives) seen at a moment.
 * Made and used on the main thread.
 */
public class WidgetModel {
    private final WidgetInfo myInfo;
    private final Location myLocation;
    private final MomentModel myMomentModel;

    public WidgetModel(WidgetInfo info) {
        myInfo = info;
        myLocation = new Location(Host.geti().getModel().getLocationManager(), "widget" + info.id);
        myMomentModel = new MomentModel(myLocation, "widget" + info.id);
        myLocation.setLocationId(info.locationId);
        if (!D.NO_WEATHER_AUTO_UPDATE) {
            myLocation.weather.current.setAutoUpdate(true);
            myLocation.weather.forecast.setAutoUpdate(true);
        }
    }

    /**
     * Disposing the location stops its weather updates.
     */
    public void dispose() {
        myMomentModel.dispose();
        myLocation.dispose();
    }

    public WidgetInfo getInfo() {
        return myInfo;
    }

    public Location getLocation() {
        return myLocation;
    }

    public MomentModel getMomentModel() {
        return myMomentModel;
    }

    public WeatherIconPicker getWeatherIconPicker() {
        return Host.geti().getModel().getWeatherIconPicker();
    }
}
