package rs.lib.unit;

import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * The unit systems by id and the one the program shows values in. Weather values come in the units of the "cwf"
 * system; "custom" holds the units the user picks one by one.
 */
public class UnitManager {
    private static UnitManager ourInstance;

    public static synchronized UnitManager geti() {
        if (ourInstance == null) ourInstance = new UnitManager();
        return ourInstance;
    }

    private final LinkedHashMap<String, UnitSystem> mySystems = new LinkedHashMap<>();
    private final UnitSystem myCwfSystem;
    private UnitSystem mySelectedSystem;

    private UnitManager() {
        // Units by Aspects.ALL: temperature, wind speed, pressure, pressure level, distance, rain rate.
        add(new UnitSystem("us", "US", "f", "mph", "inHg", "sea", "mile", "in"));
        add(new UnitSystem("metric", "Metric", "c", "mps", "mbar", "sea", "km", "mm"));
        add(new UnitSystem("uk", "UK", "c", "mph", "mbar", "sea", "mile", "mm"));
        add(new UnitSystem("finland", "Finland", "c", "mps", "hPa", "sea", "km", "mm"));
        add(new UnitSystem("russia", "Russia", "c", "mps", "mmHg", "location", "km", "mm"));
        add(new UnitSystem("custom", "Custom", "c", "mps", "mbar", "sea", "km", "mm"));
        myCwfSystem = new UnitSystem("cwf", "Weather data", "c", "mps", "mbar", "sea", "km", "mm");
        add(myCwfSystem);
        mySelectedSystem = mySystems.get(detectUnitSystemIdForSystemLocale());
    }

    private void add(UnitSystem system) {
        mySystems.put(system.getId(), system);
    }

    public UnitSystem getUnitSystem() {
        return mySelectedSystem;
    }

    /**
     * Null for an unknown id.
     */
    public UnitSystem getUnitSystem(String id) {
        return mySystems.get(id);
    }

    public void selectUnitSystem(String id) {
        UnitSystem system = mySystems.get(id);
        if (system == null) throw new IllegalArgumentException("Unknown unit system, id=" + id);
        mySelectedSystem = system;
    }

    public String detectUnitSystemIdForSystemLocale() {
        String country = Locale.getDefault().getCountry();
        if (country.equals("US")) return "us";
        if (country.equals("GB")) return "uk";
        if (country.equals("FI")) return "finland";
        if (country.equals("RU")) return "russia";
        return "metric";
    }

    /**
     * A weather value (in the "cwf" unit of the aspect) in the selected system's unit, rounded, for example "+12",
     * "-3", "54" or with the unit "+12°C", "5 m/s".
     */
    public String formatAspect(String aspectId, float value, boolean withUnit) {
        UnitSystem system = mySelectedSystem;
        String unitId = system.getUnit(aspectId);
        float v = UnitConverter.geti().convert(myCwfSystem.getUnit(aspectId), unitId, value);
        String text = Units.formatValue(unitId, v);
        if (aspectId.equals("temperature") && system.showPlusSign() && !text.equals("?") && Double.parseDouble(text) > 0) {
            text = "+" + text;
        }
        if (withUnit) {
            String postfix = Units.getPostfix(unitId);
            text += postfix.startsWith("\u00B0") ? postfix : " " + postfix;
        }
        return text;
    }
}
