/*
 * Converts a value between two units of one aspect by mapping it linearly into the aspect's base
 * unit and back out, through one lazily created shared instance.
 */
package rs.lib.unit;

public class UnitConverter {
    private static UnitConverter ourInstance;

    public static synchronized UnitConverter geti() {
        if (ourInstance == null) ourInstance = new UnitConverter();
        return ourInstance;
    }

    /**
     * Converts through the aspect's base unit; both units must measure the same aspect.
     */
    public float convert(String fromUnitId, String toUnitId, float value) {
        // Equal ids return the value untouched, without looking either unit up.
        if (fromUnitId.equals(toUnitId)) return value;
        Units.Unit from = Units.get(fromUnitId);
        Units.Unit to = Units.get(toUnitId);
        if (!from.aspectId.equals(to.aspectId)) {
            throw new IllegalArgumentException("Units of different aspects, from=" + fromUnitId + ", to=" + toUnitId);
        }
        // The target's mapping is inverted: from scale 2, offset 1 to scale 4, offset 3, value 3
        // gives base 7, then (7 - 3) / 4 = 1.
        double base = value * from.scale + from.offset;
        return (float) ((base - to.offset) / to.scale);
    }
}
