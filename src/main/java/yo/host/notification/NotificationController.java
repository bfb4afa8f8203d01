/*
 * Keeps an ongoing weather notification in step with the user's options and with a private
 * NotificationModel for the home location. start creates the model, renders once, then listens for
 * option changes and registers a receiver for ACTION_UPDATE broadcasts; dispose undoes these
 * steps. Option changes, moment model changes and broadcasts from tapped forecast cells all lead
 * into update. update switches the moment listener and weather auto-updating on or off when the
 * enabled state flips, and otherwise re-renders. render builds the notification from custom
 * RemoteViews or from plain title and text, depending on the platform level, and posts it under
 * one fixed ID so each post replaces the last.
 */
package yo.host.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Date;

import rs.lib.D;
import rs.lib.DeviceProfile;
import rs.lib.RsSystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtil;
import rs.lib.unit.UnitConverter;
import rs.lib.unit.UnitManager;
import rs.lib.unit.UnitSystem;
import rs.lib.unit.Units;
import rs.lib.util.RsUtil;
import rs.lib.util.StringUtil;

import yo.app.R;
import yo.app.activity.MainActivity;
import yo.host.Host;
import yo.host.model.options.Options;
import yo.host.model.options.OptionsNotification;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.weather.SkyDescriptionLocale;
import yo.lib.model.weather.WeatherUpdater;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.weather.model.Wind;
import yo.lib.ui.weather.WeatherIcon;

public class NotificationController {
    public static final String LOG_TAG = "NotificationController";
    /**
     * Fixed ID shared by notify and cancel, so each render replaces the shown notification and
     * removeTemperatureNotification removes that same one.
     */
    private static final int TEMPERATURE_NOTIFICATION_ID = 30;
    /**
     * Two layouts: STYLE_ANDROID keeps the system background with a tinted circle behind the icon;
     * STYLE_SKY_BACKGROUND paints a sky-coloured backdrop and sets light text colours.
     */
    private static final int STYLE_ANDROID = 1;
    private static final int STYLE_SKY_BACKGROUND = 2;
    private NotificationModel myModel;
    /**
     * Last enabled state applied by update. Only a change of this value adds or removes the moment
     * listener and toggles auto-update, so dispose must reset it for a later start to enable them
     * again.
     */
    private boolean myIsNotificationsEnabled = false;
    /**
     * Request-code bases for the forecast's PendingIntents: day cells use RC_SELECT_DAY plus their
     * index, and time cells use RC_SELECT_HOUR plus an offset, so each cell's broadcast stays
     * distinct.
     */
    public static final int RC_SELECT_DAY = 1;
    public static final int RC_SELECT_HOUR = 20;
    private NotificationBroadcastReceiver myReceiver;
    public static final String ACTION_UPDATE = "yo.host.notification.ACTION_UPDATE";
    /**
     * Location and moment of the last handled broadcast; onIntent copies the model's moment into
     * myMoment with assign rather than keeping a reference to it.
     */
    private String myLocationId = null;
    private Moment myMoment = new Moment();


    public NotificationController() {
        // The returned context is not kept.
        RsSystemContext.geti().getContext();
    }

    public void start() {
        if (myModel != null) {
            D.severeStackTrace("NotificationController.start() called for the second time");
        }
        // The model must exist before update runs, because update dereferences it; a second call
        // only logs and then replaces the model.
        myModel = new NotificationModel();
        update();
        Options.geti().onChange.add(onOptionsChange);
        myReceiver = new NotificationBroadcastReceiver();
        // The receiver is registered on the application context, so it is not tied to any
        // activity; dispose unregisters it on that same context.
        RsSystemContext.geti().getContext().getApplicationContext().registerReceiver(myReceiver, new IntentFilter(ACTION_UPDATE));
    }

    public void dispose() {
        // A second call returns here, since the first one sets myModel to null.
        if (myModel == null) {
            return;
        }
        Options.geti().onChange.remove(onOptionsChange);
        myModel.getMomentModel().onChange.remove(onMomentModelChange);
        myModel.dispose();
        myModel = null;
        // Cleared so that update, after a later start, sees a state change and reattaches the
        // moment listener and auto-update.
        myIsNotificationsEnabled = false;
        if (myReceiver != null) {
            RsSystemContext.geti().getContext().getApplicationContext().unregisterReceiver(myReceiver);
            myReceiver = null;
        }
    }

    private void update() {
        Location located = myModel.getLocation();
        located.name = "Notification";
        LocationWeather locationWeather = located.weather;
        CurrentWeather current = locationWeather.current;
        ForecastWeather forecast = locationWeather.forecast;
        MomentModel momentModel = myModel.getMomentModel();
        boolean isNotificationEnabled = OptionsNotification.isNotificationsEnabled();
        // Below API 21 the notification is shown only if the temperature option is also on; from
        // API 21 on, the general switch alone decides.
        if (Build.VERSION.SDK_INT < 21) {
            isNotificationEnabled = isNotificationEnabled && OptionsNotification.isTemperatureEnabled();
        }
        // Listeners and auto-update change only on a transition, so repeated updates in the same
        // state never add the moment listener twice.
        if (myIsNotificationsEnabled != isNotificationEnabled) {
            myIsNotificationsEnabled = isNotificationEnabled;
            if (!isNotificationEnabled) {
                removeTemperatureNotification();
                momentModel.onChange.remove(onMomentModelChange);
                current.setAutoUpdate(false);
                forecast.setAutoUpdate(false);
                return;
            }
            momentModel.onChange.add(onMomentModelChange);
            // Enabling pins the model to the home location before auto-update starts loading
            // weather for it.
            located.setLocationId(Location.ID_HOME);
            if (!D.NO_WEATHER_AUTO_UPDATE) {
                current.metar.getAutoUpdater().setServerRetryIntervals(WeatherUpdater.LONG_CURRENT_RETRY_INTERVALS);
                current.setAutoUpdate(true);
                forecast.getAutoUpdater().setServerRetryIntervals(WeatherUpdater.LONG_FORECAST_RETRY_INTERVALS);
                forecast.setAutoUpdate(true);
            }
        }
        if (!myIsNotificationsEnabled) {
            return;
        }
        // Reached on every call while enabled, so option and moment changes re-render even when
        // the enabled state did not change.
        render();
    }

    private void render() {
        Context context = RsSystemContext.geti().getContext();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(context);
        if (Build.VERSION.SDK_INT >= 16) {
            // max priority when the temperature is shown, min otherwise
            int priority = OptionsNotification.isTemperatureEnabled() ? 2 : -2;
            b.setPriority(priority);
        }
        // public (1) or secret (-1)
        int visibility = OptionsNotification.showOnLockScreen() || Build.VERSION.SDK_INT < 21 ? 1 : -1;
        b.setVisibility(visibility);

        // API 11 and above get the custom RemoteViews layout; older versions get the plain title
        // and text.
        if (Build.VERSION.SDK_INT >= 11) {
            customUpdateNotificationBuilder(b);
        } else {
            classicUpdateNotificationBuilder(b);
        }

        Intent intent = new Intent(context, MainActivity.class);
        // SINGLE_TOP reuses the activity if it is already on top instead of stacking another one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        b.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        b.setAutoCancel(false);
        b.setOnlyAlertOnce(false);
        // Ongoing with auto-cancel off keeps the notification after taps and swipes until
        // removeTemperatureNotification cancels it.
        b.setOngoing(true);
        Notification n = b.build();
        nm.notify(TEMPERATURE_NOTIFICATION_ID, n);
    }

    private void customUpdateNotificationBuilder(NotificationCompat.Builder builder) {
        // True for Huawei devices unless the model string contains Nexus or a capital Y; these
        // devices, Xiaomi and Letv get the sky background style, and every other device gets
        // STYLE_ANDROID.
        boolean hasHuaweiTextColor = Build.MANUFACTURER.toLowerCase().indexOf("Huawei".toLowerCase()) != -1
                && Build.MODEL.indexOf("Nexus") == -1
                && Build.MODEL.indexOf("Y") == -1;

        // -553648129 = 0xdeffffff is white at 87% opacity
        // -1056964609 = 0xc0ffffff is white at 75% opacity

        int style = STYLE_SKY_BACKGROUND;
        if (!DeviceProfile.deviceXiaomi && !hasHuaweiTextColor && !(Build.MANUFACTURER.toLowerCase().indexOf("Letv".toLowerCase()) != -1)) {
            style = STYLE_ANDROID;
        }

        // -1 means the layout's own colour is kept. In STYLE_ANDROID both values stay -1, so no
        // setTextColor call is made; both are set together, so checking either one gives the same
        // answer.
        int mainTextColor = -1;
        int descriptionColor = -1;
        if (style == STYLE_SKY_BACKGROUND) {
            MomentModel monentModel = myModel.getMomentModel();
            // Daytime overcast makes the description the brighter 87% white; every other case uses
            // 75%.
            boolean hasDarkOvercast = monentModel.weather.sky.isOvercast() && !monentModel.isNight();
            descriptionColor = hasDarkOvercast ? -553648129 : -1056964609;
            mainTextColor = -553648129;
        }

        Context context = RsSystemContext.geti().getContext();
        RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
        builder.setContent(v);
        // The expanded forecast view is attached only when D.debug is set.
        if (D.debug) {
            NotificationForecastController fc = new NotificationForecastController(context, myModel);
            RemoteViews presentation = fc.getPresentation();
            builder.setCustomBigContentView(presentation);
        }

        MomentModel momentModel = myModel.getMomentModel();

        Weather weather = momentModel.weather;

        // notification_icon
        String iconFileName = findSmallIconFileName();
        // getIdentifier resolves the name built by findSmallIconFileName at runtime and returns 0
        // when no drawable has that name.
        int smallResId = context.getResources().getIdentifier(iconFileName, "drawable", context.getPackageName());
        builder.setSmallIcon(smallResId);

        // An index of -1 keeps the ic_yowindow fallback; any other index picks a drawable from the
        // large icon set in sky style or the regular set otherwise, named with the zero-padded
        // index.
        int iconIndex = Host.geti().getModel().getWeatherIconPicker().pickForDayTime(weather, momentModel.isNight());
        String iconNamePrefix = "ic_yowindow";
        if (iconIndex != -1) {
            String folder = (style == STYLE_SKY_BACKGROUND ? "weather_icons_large_" : "weather_icons_");
            iconNamePrefix = folder + StringUtil.zeroPad(iconIndex);
        }
        // Visibility is tested against WeatherIcon.UNSUPPORTED, not against -1; an unsupported
        // icon is made INVISIBLE, so its space in the layout is kept.
        boolean isIconUSed = iconIndex != WeatherIcon.UNSUPPORTED;

        int iconResId = context.getResources().getIdentifier(iconNamePrefix, "drawable", context.getPackageName());
        v.setImageViewResource(R.id.weather_icon, iconResId);
        v.setViewVisibility(R.id.weather_icon, isIconUSed ? View.VISIBLE : View.INVISIBLE);

        boolean isNative = style == STYLE_ANDROID;
        // The circle behind the icon shows only in Android style, and only when an icon is shown.
        int wVisibility = isIconUSed && isNative ? View.VISIBLE : View.INVISIBLE;
        v.setViewVisibility(R.id.weather_icon_background, wVisibility);

        Location location = myModel.getLocation();

        String locationId = location.getLocationId();
        // Without a location ID the name shown is "?".
        String locationName = "?";
        if (locationId != null) {
            locationName = location.getInfo().getName();
        }

        String skyDescriptionName = "";
        // The description appears only for weather that is loaded and not expired. The localized
        // text gets ". " appended so it joins the location name, as in "<description>. <name>".
        if (weather.have && !weather.isExpired()) {
            skyDescriptionName = weather.sky.description.getValue();
            if (skyDescriptionName == null || "".equals(skyDescriptionName)) {
                skyDescriptionName = "";
            } else {
                skyDescriptionName = SkyDescriptionLocale.get(skyDescriptionName) + ". ";
            }
        }

        String mainString = skyDescriptionName + locationName;
        String windString = "";
        // The wind line stays empty for stale weather, or when formatWind returns null because the
        // speed is unknown.
        if (weather.have && !weather.isExpired()) {
            String wind = formatWind(weather);
            if (wind != null) {
                windString = RsLocale.get("Wind") + " " + wind;
            }
        }


        v.setTextViewText(R.id.top, mainString);
        if (mainTextColor != -1) {
            v.setTextColor(R.id.top, mainTextColor);
        }

        v. setTextViewText(R.id.bottom, windString);
        if (descriptionColor != -1) {
            v.setTextColor(R.id.bottom, descriptionColor);
        }

        String temperatureString = WeatherUtil.formatTemperature(weather, false, true);
        v.setTextViewText(R.id.temperature, temperatureString);
        if (mainTextColor != -1) {
            v.setTextColor(R.id.temperature, descriptionColor);
        }

        // findSkyBackground returns an RGB value with no alpha; OR-ing it with 0xFF000000 below
        // makes the tint fully opaque.
        int skyColor = findSkyBackground(momentModel);

        boolean isBackgroundVisible = style == STYLE_SKY_BACKGROUND;
        // The sky style tints the whole background; the Android style tints only the circle behind
        // the icon.
        v.setViewVisibility(R.id.background, isBackgroundVisible ? View.VISIBLE : View.INVISIBLE);

        if (isBackgroundVisible) {
            v.setImageViewResource(R.id.background, R.drawable.notification_background);
            v.setInt(R.id.background, "setColorFilter", skyColor | 0xFF000000);
        } else {
            v.setImageViewResource(R.id.weather_icon_background, R.drawable.notification_circle_background);
            v.setInt(R.id.weather_icon_background, "setColorFilter", skyColor | 0xFF000000);
        }
    }

    /**
     * Picks one of three sky colours from the cloud state, each with a darker night variant.
     * Mostly cloudy is tested before overcast, so it takes precedence if both would match.
     */
    private int findSkyBackground(MomentModel momentModel) {
        int skyColor;
        Weather w = momentModel.weather;
        if (RsUtil.equal(w.sky.clouds.getValue(), "mostlyCloudy")) {
            skyColor = 0x4B7D94;
            if (momentModel.isNight()) {
                skyColor = 0x31444A;
            }
        } else if (w.sky.isOvercast()) {
            skyColor = 0x9AA2A5;
            if (momentModel.isNight()) {
                skyColor = 0x3B4143;
            }
        } else {
            skyColor = 0x017EBC;
            if (momentModel.isNight()) {
                skyColor = 0x222F55;
            }
        }

        return skyColor;
    }

    /**
     * Pre-API-11 path: the same sky description, location and wind as the custom layout, but set
     * as the standard title and text, plus the temperature small icon.
     */
    private void classicUpdateNotificationBuilder(NotificationCompat.Builder b) {
        Context context = RsSystemContext.geti().getContext();
        Location located = myModel.getLocation();
        MomentModel momentModel = myModel.getMomentModel();

        String locationId = located.getLocationId();
        String locationName = "?";
        if (locationId != null) {
            locationName = located.getInfo().getName();
        }

        Weather weather = momentModel.weather;
        String sky = "";
        if (weather.have && !weather.isExpired()) {
            String temperatureNameId = weather.sky.description.getValue();
            if (temperatureNameId != null) {
                sky = SkyDescriptionLocale.get(temperatureNameId) + ".";
            }
        }

        // The description ends in "." with no space and the join adds one; with no description the
        // title starts with a space before the name.
        String contentTitle = sky + " " + locationName;

        String contentText = "";
        if (weather.have && !weather.isExpired()) {
            String wind = formatWind(weather);
            if (wind != null) {
                contentText = RsLocale.get("Wind") + " " + wind;
            }
        }
        b.setContentTitle(contentTitle);
        b.setContentText(contentText);

        // notification_icon
        String iconFileName = findSmallIconFileName();
        int smallResId = context.getResources().getIdentifier(iconFileName, "drawable", context.getPackageName());
        b.setSmallIcon(smallResId);

    }

    /**
     * Returns null when the speed is NaN. Otherwise it joins the formatted speed, "-" and the
     * formatted gust when the two differ by more than 0.01, then the wind_speed unit postfix and
     * the direction. Speed and gust are shown by magnitude, so a negative value prints as
     * positive.
     */
    private String formatWind(Weather w) {
        Wind wind = w.wind;
        String result = null;
        float speed = wind.speed.getValue();
        if (!Float.isNaN(speed)) {
            UnitManager unitManager = UnitManager.geti();
            result = unitManager.formatAspect("wind_speed", Math.abs(speed), false);
            // measuring units added at bottom
            float gust = wind.gustsSpeed.getValue();
            if (!Float.isNaN(gust) && Math.abs(Math.abs(speed) - Math.abs(gust)) > 0.01) {
                result += "-" + unitManager.formatAspect("wind_speed", Math.abs(gust), false);
            }
            result += " " + Units.getPostfix(UnitManager.geti().getUnitSystem().getUnit("wind_speed"));
            // A variable direction prints the localized "Variable"; a NaN bearing adds nothing.
            if (wind.direction.variable) {
                result += " " + RsLocale.get("Variable");
            } else {
                float direction = wind.direction.getValue();
                if (!Float.isNaN(direction)) result += " (" + WeatherUtil.formatWindDirection(direction, true, false) + ")";
            }
        }
        return result;
    }

    /**
     * Converts the temperature from the cwf system's unit to the UI unit, clamps it to -60..130
     * and rounds it. The name is t<n>, or t_<n> for negatives: -4.6 rounds to -5 and gives t_5,
     * -0.4 rounds to 0 and gives t0, and 142 gives t130.
     */
    private String findSmallIconFileName() {
        Weather weather = myModel.getMomentModel().weather;
        float temperature = weather.temperature.getValue();
        float tF = temperature;
        UnitSystem cwfUnitSystem = UnitManager.geti().getUnitSystem("cwf");
        UnitSystem uiUnitSystem = UnitManager.geti().getUnitSystem();
        String tUiUnit = uiUnitSystem.getUnit("temperature");
        String tCwfUnit = cwfUnitSystem.getUnit("temperature");
        tF = UnitConverter.geti().convert(tCwfUnit, tUiUnit, tF);
        // Expired weather counts as unknown even when a value is present, which selects
        // ic_yowindow_transparent.
        if (weather.isExpired()) {
            tF = Float.NaN;
        }
        String iconFileName = "ic_yowindow_transparent";
        if (!Float.isNaN(tF)) {
            int t;
            if (tF >= 0) {
                if (tF > 130) {
                    t = 130;
                } else {
                    t = Math.round(tF);
                }

            } else {
                if (tF < -60) {
                    t = -60;
                } else {
                    t = Math.round(tF);
                }
            }
            if (t >= 0) {
                iconFileName = "t" + Integer.toString(t);
            } else {
                iconFileName = "t_" + Integer.toString(Math.abs(t));
            }
        }
        return iconFileName;
    }

    private void removeTemperatureNotification() {
        Context context = RsSystemContext.geti().getContext();
        NotificationManager ns = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        ns.cancel(TEMPERATURE_NOTIFICATION_ID);
    }

    /**
     * Null before start and after dispose.
     */
    public NotificationModel getModel() {
        return myModel;
    }

    private void log(String format, Object... args) {
        String s = "NotificationController::" + String.format(format, args);
        D.p(s);
    }

    /**
     * A "date" extra selects that day unless the moment already shows the daytime of that day. A
     * "time" extra sets that exact local time, and with neither extra the moment goes live.
     * Intents without locationId, or arriving after dispose, change nothing.
     */
    private void onIntent(Intent intent) {
        Bundle data = intent.getExtras();
        String locationId = data.getString("locationId");
        if (locationId == null) return;
        String dateString = data.getString("date");
        Date date = TimeUtil.parseIsoDate(dateString);
        dateString = data.getString("time");
        Date time = TimeUtil.parseIsoDateAndTime(dateString);
        if (myModel != null) {
            MomentModel momentModel = myModel.getMomentModel();
            Moment moment = momentModel.moment;
            if (date != null) {
                long delta = TimeUtil.getDayDelta(moment.getLocalTime(), date);
                if (delta != 0 || !"day".equals(moment.getDayPart())) {
                    moment.setLocalDay(date);
                }
            } else if (time != null) {
                if (moment.getLocalTimeMs() != time.getTime()) {
                    moment.setLocalTime(time);
                }
            } else {
                if (!moment.isLive()) {
                    moment.goLive();
                }
            }
            // The moment is applied first, then the model is invalidated and applied for the new
            // moment, and update re-renders with it.
            moment.apply();
            momentModel.invalidateAll();
            momentModel.apply();
            myLocationId = locationId;
            myMoment.assign(moment);

            update();
        }

    }

    /**
     * Any option change re-evaluates the enabled state and re-renders.
     */
    private EventListener onOptionsChange = new EventListener(){
        @Override
        public void onEvent(Event e) {
            update();
        }
    };

    /**
     * Added by update only while notifications are enabled, and removed when they are disabled or
     * on dispose.
     */
    private EventListener onMomentModelChange = new EventListener() {
        @Override
        public void onEvent(Event e) {
            update();
        }
    };

    /**
     * Registered in start without a handler, so onReceive runs on the main thread.
     */
    private class NotificationBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            log("onReceive: intent=%s", intent);
            onIntent(intent);
        }
    }
}
