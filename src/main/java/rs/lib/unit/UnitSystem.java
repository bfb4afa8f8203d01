package rs.lib.unit;

import org.json.JSONObject;

import java.util.HashMap;

import rs.lib.json.JsonUtil;

/**
 * A unit for each aspect and the pressure level. setUnit, setPressureLevel and read only stage changes; apply makes
 * them the system's units.
 */
public class UnitSystem {
    private final String myId;
    private final String myName;
    private final HashMap<String, String> myUnits = new HashMap<>();
    private final HashMap<String, String> myEditedUnits = new HashMap<>();

    /**
     * units: one unit id per entry of Aspects.ALL, in that order (the pressure level in its place).
     */
    UnitSystem(String id, String name, String... units) {
        myId = id;
        myName = name;
        for (int i = 0; i < Aspects.ALL.length; i++) {
            myUnits.put(Aspects.ALL[i], units[i]);
        }
    }

    public String getId() {
        return myId;
    }

    /**
     * A locale key.
     */
    public String getName() {
        return myName;
    }

    public String getUnit(String aspectId) {
        return myUnits.get(aspectId);
    }

    public void setUnit(String aspectId, String unitId) {
        myEditedUnits.put(aspectId, unitId);
    }

    /**
     * "sea" or "location".
     */
    public String getPressureLevel() {
        return myUnits.get("pressureLevel");
    }

    public void setPressureLevel(String level) {
        myEditedUnits.put("pressureLevel", level);
    }

    /**
     * Temperatures above zero get a "+" where they are shown in Celsius, as they may as well be below zero.
     */
    public boolean showPlusSign() {
        return "c".equals(getUnit("temperature"));
    }

    public void apply() {
        myUnits.putAll(myEditedUnits);
        myEditedUnits.clear();
    }

    /**
     * Stages the units found in the JSON object, by aspect id.
     */
    public void read(JSONObject json) {
        for (String aspectId : Aspects.ALL) {
            String unitId = JsonUtil.getAttribute(json, aspectId);
            if (unitId != null) myEditedUnits.put(aspectId, unitId);
        }
    }

    public void write(JSONObject json) {
        for (String aspectId : Aspects.ALL) {
            JsonUtil.setAttribute(json, aspectId, myUnits.get(aspectId));
        }
    }
}
