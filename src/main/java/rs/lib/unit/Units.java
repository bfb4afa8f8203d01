package rs.lib.unit;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Every unit by its id: the aspect it measures, how it converts to that aspect's base unit (degree Celsius, m/s,
 * millibar, kilometre, mm per hour), the text put after a number and the digits shown after the point.
 */
public class Units {

    static final class Unit {
        final String id;
        final String aspectId;
        final String postfix;
        final String shortName;
        /**
         * A value in the base unit is value * scale + offset.
         */
        final double scale;
        final double offset;
        final int fractionDigits;

        Unit(String id, String aspectId, String postfix, String shortName, double scale, double offset, int fractionDigits) {
            this.id = id;
            this.aspectId = aspectId;
            this.postfix = postfix;
            this.shortName = shortName;
            this.scale = scale;
            this.offset = offset;
            this.fractionDigits = fractionDigits;
        }
    }

    private static final LinkedHashMap<String, Unit> ourUnits = new LinkedHashMap<>();

    static {
        add(new Unit("c", "temperature", "\u00B0C", "Celsius", 1, 0, 0));
        add(new Unit("f", "temperature", "\u00B0F", "Fahrenheit", 5.0 / 9, -160.0 / 9, 0));
        add(new Unit("mps", "wind_speed", "m/s", "m/s", 1, 0, 0));
        add(new Unit("kph", "wind_speed", "km/h", "km/h", 1 / 3.6, 0, 0));
        add(new Unit("mph", "wind_speed", "mph", "mph", 0.44704, 0, 0));
        add(new Unit("knot", "wind_speed", "kn", "Knots", 1852.0 / 3600, 0, 0));
        add(new Unit("mbar", "pressure", "mbar", "mbar", 1, 0, 0));
        add(new Unit("hPa", "pressure", "hPa", "hPa", 1, 0, 0));
        add(new Unit("mmHg", "pressure", "mmHg", "mmHg", 1.333224, 0, 0));
        add(new Unit("inHg", "pressure", "inHg", "inHg", 33.863886, 0, 2));
        add(new Unit("km", "distance", "km", "km", 1, 0, 1));
        add(new Unit("mile", "distance", "mi", "Miles", 1.609344, 0, 1));
        add(new Unit("mm", "rain_rate", "mm/h", "mm/h", 1, 0, 1));
        add(new Unit("in", "rain_rate", "in/h", "in/h", 25.4, 0, 2));
    }

    private static void add(Unit unit) {
        ourUnits.put(unit.id, unit);
    }

    public static String getPostfix(String unitId) {
        return get(unitId).postfix;
    }

    /**
     * A locale key naming the unit.
     */
    public static String getShortName(String unitId) {
        return get(unitId).shortName;
    }

    static Unit get(String unitId) {
        Unit unit = ourUnits.get(unitId);
        if (unit == null) throw new IllegalArgumentException("Unknown unit, id=" + unitId);
        return unit;
    }

    static Collection<Unit> all() {
        return ourUnits.values();
    }

    /**
     * The value rounded to the unit's digits; never "-0".
     */
    static String formatValue(String unitId, float value) {
        if (Float.isNaN(value)) return "?";
        int digits = get(unitId).fractionDigits;
        if (digits == 0) {
            return Long.toString(Math.round(value));
        }
        String text = String.format(Locale.US, "%." + digits + "f", value);
        if (text.startsWith("-") && Double.parseDouble(text) == 0) text = text.substring(1);
        return text;
    }
}
