/*
 * Checks which WeatherIcon index the picker chooses for a Weather built from clouds, precipitation
 * and intensity, by day and by night, and for a weather without a sky or with no values at all.
 */
package yo.lib.ui.weather;

import org.junit.Test;

import yo.lib.model.weather.model.Weather;

import static org.junit.Assert.assertEquals;

public class WeatherIconPickerTest {
    /**
     * One picker serves every case; each call passes a weather and a flag that is true for night.
     */
    private final WeatherIconPicker myPicker = new WeatherIconPicker();

    @Test
    public void picksTheIconOfTheSkyByDayAndNight() {
        Weather clear = weather("clear", null, null);
        assertEquals(WeatherIcon.CLEAR, myPicker.pickForDayTime(clear, false));
        assertEquals(WeatherIcon.CLEAR_NIGHT, myPicker.pickForDayTime(clear, true));
        assertEquals("clear_night", WeatherIcon.getName(myPicker.pickForDayTime(clear, true)));
        assertEquals(WeatherIcon.PARTLY_CLOUDY_NIGHT, myPicker.pickForDayTime(weather("partlyCloudy", null, null), true));
        // overcast has one icon for day and night
        Weather overcast = weather("overcast", null, null);
        assertEquals(WeatherIcon.OVERCAST, myPicker.pickForDayTime(overcast, false));
        assertEquals(WeatherIcon.OVERCAST, myPicker.pickForDayTime(overcast, true));
    }

    @Test
    public void precipitationWinsOverTheCloudsByItsKindAndIntensity() {
        assertEquals(WeatherIcon.RAIN, myPicker.pickForDayTime(weather("overcast", "rain", "regular"), false));
        assertEquals(WeatherIcon.HEAVY_RAIN, myPicker.pickForDayTime(weather("mostlyCloudy", "rain", "heavy"), true));
        assertEquals(WeatherIcon.LIGHT_SNOW, myPicker.pickForDayTime(weather("overcast", "snow", "light"), false));
        // With clouds null and an intensity of unknown, the snow mode alone still gives the plain
        // snow icon.
        assertEquals(WeatherIcon.SNOW, myPicker.pickForDayTime(weather(null, "snow", "unknown"), true));
        // "no" is no precipitation
        assertEquals(WeatherIcon.FAIR, myPicker.pickForDayTime(weather("fair", "no", null), false));
        // a weather without a sky has no icon, no weather at all gives -1
        Weather temperatureOnly = new Weather();
        // A temperature alone, applied, gives a weather that has a value but no sky.
        temperatureOnly.temperature.setValue(12);
        temperatureOnly.apply();
        assertEquals(WeatherIcon.UNSUPPORTED, myPicker.pickForDayTime(temperatureOnly, false));
        // A weather never given a value or applied yields -1 rather than UNSUPPORTED.
        assertEquals(-1, myPicker.pickForDayTime(new Weather(), false));
    }

    /**
     * Sets each sky field as given, null included, then applies the weather so the picker sees the
     * values.
     */
    private static Weather weather(String clouds, String precipitation, String intensity) {
        Weather weather = new Weather();
        weather.sky.clouds.setValue(clouds);
        weather.sky.precipitation.mode = precipitation;
        weather.sky.precipitation.intensity = intensity;
        weather.apply();
        return weather;
    }
}
