/*
 * Builds the RemoteViews for a ten-tile forecast widget from model data the ForecastModelAdapter
 * already holds, with no fetching. getPresentation walks the tiles in order. Tile 0 gets the
 * "Today" label and the location name. Tiles 1–9 each look up a forecast point for a later day and
 * fill in its name, temperature and icon. Each tile and its two gap views share one background
 * colour, alpha and click PendingIntent, so a tap anywhere in that column acts the same.
 * Subclasses supply the click intents and their request codes, and the adapter's time bar
 * controller writes last into the same views.
 */
package yo.widget.forecast;

import android.app.PendingIntent;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Date;

import rs.lib.locale.RsLocale;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtil;
import rs.lib.unit.UnitManager;

import yo.app.R;
import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.yodata.YoNumber;
import yo.lib.ui.weather.WeatherIconPicker;

/**
 * Gathers forecast data from the model and configures RemoteViews.
 * Real-time data is expected to be ready in the model.
 * No web requests.
 */
public abstract class ForecastController {

    /**
     * RGB only, with no alpha byte; getPresentation ORs in 0xFF000000 before using this or
     * SELECTED_BACKGROUND as a colour filter.
     */
    public static final int BACKGROUND=0x02192E;
    public static final int SELECTED_BACKGROUND=0x3D5161;

    private static final int STYLE_SKY_BACKGROUND = 2;

    /**
     * Two gap views per tile: tile i uses entries 2i and 2i+1, so these 20 entries cover the 10
     * DAY_TILES.
     */
    private static final int[] GAPS = {
        R.id.gap0,
        R.id.gap1,
        R.id.gap2,
        R.id.gap3,
        R.id.gap4,
        R.id.gap5,
        R.id.gap6,
        R.id.gap7,
        R.id.gap8,
        R.id.gap9,
        R.id.gap10,
        R.id.gap11,
        R.id.gap12,
        R.id.gap13,
        R.id.gap14,
        R.id.gap15,
        R.id.gap16,
        R.id.gap17,
        R.id.gap18,
        R.id.gap19
    };

    /**
     * DAY_NAMES, DAY_TEMPERATURES, DAY_WEATHER_ICONS and DAY_TILES are parallel arrays indexed by
     * tile, and index 0 is the live tile.
     */
    private static final int[] DAY_NAMES = {
        R.id.today_name,
        R.id.day1_name,
        R.id.day2_name,
        R.id.day3_name,
        R.id.day4_name,
        R.id.day5_name,
        R.id.day6_name,
        R.id.day7_name,
        R.id.day8_name,
        R.id.day9_name
    };

    private static final int[] DAY_TEMPERATURES = {
        R.id.live_temperature,
        R.id.day1_temperature,
        R.id.day2_temperature,
        R.id.day3_temperature,
        R.id.day4_temperature,
        R.id.day5_temperature,
        R.id.day6_temperature,
        R.id.day7_temperature,
        R.id.day8_temperature,
        R.id.day9_temperature
    };
    private static final int[] DAY_WEATHER_ICONS = {
        R.id.live_weather_icon,
        R.id.day1_weather_icon,
        R.id.day2_weather_icon,

        R.id.day3_weather_icon,
        R.id.day4_weather_icon,
        R.id.day5_weather_icon,
        R.id.day6_weather_icon,
        R.id.day7_weather_icon,
        R.id.day8_weather_icon,
        R.id.day9_weather_icon
    };
    private static final int[] DAY_TILES = {
        R.id.live,
        R.id.day1,
        R.id.day2,
        R.id.day3,
        R.id.day4,
        R.id.day5,
        R.id.day6,
        R.id.day7,
        R.id.day8,
        R.id.day9
    };
    /**
     * RGB only; updateDayTile ORs in full opacity before use.
     */
    private static int HOLIDAY_RED = 0xF7665E;

    private final Context myContext;
    /**
     * Not final, because a subclass may install the adapter after construction through setAdapter,
     * so it can be null until then.
     */
    private ForecastModelAdapter myAdapter;

    public ForecastController(Context context, ForecastModelAdapter adapter) {
        myContext = context;
        myAdapter = adapter;
    }

    protected Context getContext() {
        return myContext;
    }

    /**
     * Writes only text; this method never sets the live tile's temperature or icon views.
     */
    private void updateLiveTile(RemoteViews views, LocationInfo info) {
        views.setTextViewText(R.id.today_name, RsLocale.get("Today"));
        views.setTextViewText(R.id.location_name, info.getName());
    }

    private int pickWeatherIconId(Weather weather, boolean night) {
        WeatherIconPicker picker = new WeatherIconPicker();
        int iconIndex = picker.pickForDayTime(weather, night);
        int id;
        // -1 from the picker means no icon and is passed through unchanged rather than offset.
        if (iconIndex != -1) {
            // Icon drawables are laid out consecutively from this resource id
            id = 2130838061 + iconIndex;
        }
        else {
            id = -1;
        }
        return id;
    }

    private String formatTemperature(YoNumber temperature, boolean expired) {
        String temperatureString;
        float value = temperature.getValue();
        // Shows "?" when the reading is expired or carries an error, and otherwise formats through
        // the global UnitManager.
        if (temperature == null || expired || temperature.error != null) {
            temperatureString = "?";
        }
        else {
            temperatureString = UnitManager.geti().formatAspect("temperature", value, false);
            // A degree sign is appended only when the unit system does not show a plus sign.
            if (!UnitManager.geti().getUnitSystem().showPlusSign()) {
                temperatureString += "°";
            }
        }
        return temperatureString;
    }

    private void updateDayTile(RemoteViews views, LocationInfo info, int dayIndex, Date dayDate) {
        Location location = myAdapter.getLocation();
        ForecastWeather forecast = location.weather.forecast;
        float timeZone = location.getInfo().getTimeZone();
        Date day = TimeUtil.clone(dayDate);
        TimeUtil.floorToDate(day);
        // The date is floored, then shifted by (15 - timeZone) hours, with timeZone in hours:
        // timeZone 3 adds 12 hours (43,200,000 ms), and timeZone -5 adds 20 hours.
        day.setTime(day.getTime() + (long)((15 - timeZone) * (60 * 60 * 1000)));
        // If no point covers that instant, the tile is left untouched, including its visibility.
        WeatherPoint forecastPoint = forecast.findForecastPointForGmt(day);
        if (forecastPoint != null) {
            Weather weather = forecastPoint.getWeather();
            // Only the value is copied into a new YoNumber, so interpolating does not change the
            // forecast point's own temperature.
            YoNumber temperature = new YoNumber();
			temperature.setValue(weather.temperature.getValue());
            if (forecastPoint.getNext() != null) {
                // f is how far the target instant lies through this point's interval. With start
                // 12:00, end 18:00 and target 15:00, f = 0.5, and the temperature is blended
                // toward the next point's value.
                float f = (float)(day.getTime() - forecastPoint.getStart().getTime()) / (float)(forecastPoint.getEnd().getTime() - forecastPoint.getStart().getTime());
                temperature.interpolate(forecastPoint.getNext().getWeather().temperature, f);
            }
            // Tiles 1–4 stay visible even without data; tiles 5–9 are hidden unless the weather
            // reports data.
            boolean rendered = dayIndex < 5 || (weather != null && weather.have);
            views.setViewVisibility(DAY_TILES[dayIndex], rendered ? View.VISIBLE : View.GONE);
            if (weather != null) {
                String dayName = TimeUtil.formatDateShort(dayDate, RsLocale.getLocaleLang(RsLocale.getLocale()));
                int dayNameColor = TimeUtil.isWeekend(dayDate) ? HOLIDAY_RED : 0xFFFFFF;
                // Forces full opacity, so 0xF7665E becomes 0xFFF7665E.
                dayNameColor = 0xFF000000 | dayNameColor;
                int nameId = DAY_NAMES[dayIndex];
                views.setTextColor(nameId, dayNameColor);
                views.setTextViewText(nameId, dayName);
                int temperatureId = DAY_TEMPERATURES[dayIndex];
                boolean expired = weather.isExpired();
                String temperatureStr = formatTemperature(temperature, expired);
                views.setTextViewText(temperatureId, temperatureStr);
                views.setTextColor(temperatureId, 0xCCFFFFFF);
                // INVISIBLE rather than GONE keeps the icon's space, so the tile layout does not
                // shift.
                int weatherIconVisibility = (weather.have && !weather.isExpired()) ? View.VISIBLE : View.INVISIBLE;
                int weatherIconImageId = DAY_WEATHER_ICONS[dayIndex];
                views.setViewVisibility(weatherIconImageId, weatherIconVisibility);
                if (weatherIconVisibility == View.VISIBLE) {
                    // Day tiles always use the daytime icon variant, matching the afternoon
                    // instant they sample.
                    int iconId = pickWeatherIconId(weather, false);
                    views.setImageViewResource(weatherIconImageId, iconId);
                }
            }
        }
    }

    /**
     * Builds a fresh RemoteViews on every call and caches nothing, so the result reflects the
     * adapter's current location and moment.
     */
    public RemoteViews getPresentation() {
        RemoteViews views = new RemoteViews(myContext.getPackageName(), R.layout.forecast_widget_layout);
        int dayCount = DAY_TILES.length;
        Location location = myAdapter.getLocation();
        String locationId = location.getResolvedId();
        LocationInfo info = LocationInfoCollection.geti().get(locationId);

        Date todayDate = myAdapter.getMomentModel().moment.requestTodayDate();
        Moment moment = myAdapter.getMomentModel().moment;
        // The moment's local time decides which day tile is highlighted.
        Date selectedDate = moment.requestLocalTime();

        // One Date is reused for every day tile and overwritten each pass. updateDayTile clones
        // it, and ForecastControllerImpl formats it to text at once, so no tile keeps a reference
        // to it.
        Date date = new Date();
        for (int i=0;i<dayCount;i++) {
            int dayTileId = DAY_TILES[i];
            boolean selected = false;
            if (dayTileId == R.id.live) {
                updateLiveTile(views, info);
                selected = moment.isToday();
            }
            else {
                // Today's date plus 15 hours plus i days: tile 1 is tomorrow at that hour, and
                // tile 9 is nine days ahead.
                date.setTime(TimeUtil.getDateMs(todayDate) + 15*60*60*1000L + i * 24 * 60 *60 * 1000L);
                updateDayTile(views, info, i, date);
                // A tile is selected when its day matches the moment's local date, a day delta of
                // 0.
                selected = TimeUtil.getDayDelta(date, selectedDate) == 0;
            }

            PendingIntent dayIntent;
            if (dayTileId == R.id.live) {
                // The live tile passes a null date.
                dayIntent = createDayPendingIntent(views, info, null, getDayIntentRequestCode(i));
            }
            else {
                dayIntent = createDayPendingIntent(views, info, date, getDayIntentRequestCode(i));
            }
            Host host = Host.geti();
            // Selected tiles other than the live tile get an alpha of at least 0.37, so the
            // highlight shows even when the configured widget alpha is lower.
            float alpha = host.getModel().getWidgetInfos().getBackgroundAlpha();
            int color = 0xFF000000 | BACKGROUND;
            if (selected) {
                color = 0xFF000000 | SELECTED_BACKGROUND;
                float highlightedAlpha = 0.37f;
                if (dayTileId != R.id.live && alpha < highlightedAlpha) {
                    alpha = highlightedAlpha;
                }
            }
            // The cast truncates: 0.37 × 255 = 94.35 becomes 94.
            int selectedAlpha = (int)(alpha * 0xFF);

            // setAlpha and setColorFilter are invoked by name on the ImageView, tinting the shared
            // rectangle drawable.
            views.setImageViewResource(dayTileId, R.drawable.widget_rect_background);
            views.setInt(dayTileId, "setAlpha", selectedAlpha);
            views.setInt(dayTileId, "setColorFilter", color);
            views.setOnClickPendingIntent(dayTileId, dayIntent);

            // The gaps repeat the tile's colour, alpha and intent, so the column looks and clicks
            // as one block.
            int gapId = GAPS[i*2];
            views.setImageViewResource(gapId, R.drawable.widget_rect_background);
            views.setInt(gapId, "setAlpha", selectedAlpha);
            views.setInt(gapId, "setColorFilter", color);
            views.setOnClickPendingIntent(gapId, dayIntent);
            gapId = GAPS[i*2+1];
            views.setImageViewResource(gapId, R.drawable.widget_rect_background);
            views.setInt(gapId, "setAlpha", selectedAlpha);
            views.setInt(gapId, "setColorFilter", color);
            views.setOnClickPendingIntent(gapId, dayIntent);
        }
        // Runs after all tiles, so the time bar's writes land last on the same views.
        myAdapter.getTimeBarController().update(views);
        return views;
    }

    public void setAdapter(ForecastModelAdapter adapter) {
        myAdapter = adapter;
    }

    /**
     * date is null for the live tile; the last argument receives whatever getDayIntentRequestCode
     * returned.
     */
    protected abstract PendingIntent createDayPendingIntent(RemoteViews views, LocationInfo info, Date date, int dayIndex);

    /**
     * Called once per tile on every render.
     */
    protected abstract int getDayIntentRequestCode(int i);

}
