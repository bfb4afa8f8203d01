package yo.widget;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One home-screen widget: its Android id and the location it shows ("#home" stands for the home location).
 */
public class WidgetInfo {
    public final int id;
    public final String locationId;

    public WidgetInfo(int id, String locationId) {
        this.id = id;
        this.locationId = locationId;
    }

    static WidgetInfo fromJson(JSONObject json) {
        return new WidgetInfo(json.optInt("id", -1), json.optString("locationId", null));
    }

    void writeJson(JSONObject json) throws JSONException {
        json.put("id", id);
        json.put("locationId", locationId);
    }
}
