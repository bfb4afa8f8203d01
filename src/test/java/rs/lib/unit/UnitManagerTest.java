/*
 * Checks two things: converting a value between units of one aspect, and how the manager formats
 * an aspect in the selected unit system (rounding, plus sign, postfix). It also checks that a
 * custom system's setUnit changes show only after apply(), while presets keep their units.
 */
package rs.lib.unit;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UnitManagerTest {
    /**
     * The manager is a shared singleton, so the selected system carries over between tests; each
     * test selects the system it needs first.
     */
    private final UnitManager myManager = UnitManager.geti();

    @Test
    public void convertsBetweenUnitsOfAnAspect() {
        UnitConverter converter = UnitConverter.geti();
        // 100 × 9/5 + 32 = 212; at -40 both scales agree.
        assertEquals(212f, converter.convert("c", "f", 100), 0.01f);
        assertEquals(-40f, converter.convert("f", "c", -40), 0.01f);
        // 10 m/s × 3.6 = 36 km/h, and 36 / 1.609 ≈ 22.37 mph.
        assertEquals(36f, converter.convert("mps", "kph", 10), 0.01f);
        assertEquals(22.37f, converter.convert("mps", "mph", 10), 0.01f);
        // 1013.25 mbar, which is the same as hPa, equals 760 mmHg and 29.92 inHg.
        assertEquals(760f, converter.convert("mbar", "mmHg", 1013.25f), 0.1f);
        assertEquals(29.92f, converter.convert("hPa", "inHg", 1013.25f), 0.01f);
    }

    @Test
    public void formatsTemperatureAndWindInTheSelectedSystem() {
        myManager.selectUnitSystem("metric");
        assertTrue(myManager.getUnitSystem().showPlusSign());
        // The last argument adds the unit; 12.4 rounds to 12, and the metric system prefixes "+".
        assertEquals("+12\u00B0C", myManager.formatAspect("temperature", 12.4f, true));
        assertEquals("-3", myManager.formatAspect("temperature", -3.4f, false));
        // 0.3 rounds to 0, shown with no sign.
        assertEquals("0", myManager.formatAspect("temperature", 0.3f, false));
        assertEquals("5 m/s", myManager.formatAspect("wind_speed", 5, true));

        myManager.selectUnitSystem("us");
        assertFalse(myManager.getUnitSystem().showPlusSign());
        // 12.4 × 9/5 + 32 = 54.32, rounded to 54 with no plus sign in this system.
        assertEquals("54\u00B0F", myManager.formatAspect("temperature", 12.4f, true));
        // 5 m/s ≈ 11.18 mph, rounded to 11.
        assertEquals("11", myManager.formatAspect("wind_speed", 5, false));
        assertEquals("mph", Units.getPostfix(myManager.getUnitSystem().getUnit("wind_speed")));
    }

    @Test
    public void customUnitsTakeEffectOnApplyAndLeavePresetsAlone() {
        UnitSystem custom = myManager.getUnitSystem("custom");
        custom.setUnit("temperature", "c");
        custom.setUnit("wind_speed", "kph");
        custom.apply();
        custom.setUnit("wind_speed", "knot");
        // The change made after apply() is not visible through getUnit until the next apply().
        assertEquals("kph", custom.getUnit("wind_speed"));

        myManager.selectUnitSystem("custom");
        assertEquals("36 km/h", myManager.formatAspect("wind_speed", 10, true));
        assertEquals("+20\u00B0C", myManager.formatAspect("temperature", 20, true));
        custom.apply();
        // After the second apply(), 10 m/s ≈ 19.44 knots, rounded to 19.
        assertEquals("19 kn", myManager.formatAspect("wind_speed", 10, true));
        // Changing the custom system leaves the metric preset's wind unit as it was.
        assertEquals("mps", myManager.getUnitSystem("metric").getUnit("wind_speed"));
    }
}
