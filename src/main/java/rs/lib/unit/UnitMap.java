package rs.lib.unit;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The units of each aspect, in a fixed order, by unit id.
 */
public class UnitMap {
    private static UnitMap ourInstance;

    public static synchronized UnitMap geti() {
        if (ourInstance == null) ourInstance = new UnitMap();
        return ourInstance;
    }

    private final HashMap<String, Map<String, Object>> myGroups = new HashMap<>();

    private UnitMap() {
        for (Units.Unit unit : Units.all()) {
            Map<String, Object> group = myGroups.get(unit.aspectId);
            if (group == null) {
                group = new LinkedHashMap<>();
                myGroups.put(unit.aspectId, group);
            }
            group.put(unit.id, unit);
        }
        for (Map.Entry<String, Map<String, Object>> entry : myGroups.entrySet()) {
            entry.setValue(Collections.unmodifiableMap(entry.getValue()));
        }
    }

    /**
     * Unit id to unit for the aspect; null for an aspect without units, such as "pressureLevel".
     */
    public Map<String, Object> getGroup(String aspectId) {
        return myGroups.get(aspectId);
    }
}
