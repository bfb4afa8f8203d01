package rs.lib.unit;

/**
 * The quantities a unit system chooses units for. "pressureLevel" is not a unit: it says whether pressure is shown
 * for sea level ("sea") or for the location's height ("location").
 */
public class Aspects {
    public static final String[] ALL = {"temperature", "wind_speed", "pressure", "pressureLevel", "distance", "rain_rate"};
    /**
     * Locale keys of the aspects, by the index in ALL.
     */
    public static final String[] TITLES = {"Temperature", "Wind speed", "Pressure", "Display pressure for", "Distance", "Rain rate"};

    public static String getTitle(String aspectId) {
        for (int i = 0; i < ALL.length; i++) {
            if (ALL[i].equals(aspectId)) return TITLES[i];
        }
        return null;
    }
}
