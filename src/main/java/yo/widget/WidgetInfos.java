package yo.widget;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import rs.lib.json.JsonUtil;

/**
 * The home-screen widgets' settings, kept in the options under "widgets": the background alpha and the list of
 * widgets with their location (a "widget" element each).
 */
public class WidgetInfos {
    public static final float DEFAULT_BACKGROUND_ALPHA = 0.5f;

    private float myBackgroundAlpha = DEFAULT_BACKGROUND_ALPHA;
    private final ArrayList<WidgetInfo> myInfos = new ArrayList<WidgetInfo>();

    public float getBackgroundAlpha() {
        return myBackgroundAlpha;
    }

    /**
     * Null when no widget has the id.
     */
    public WidgetInfo get(int id) {
        for (WidgetInfo info : myInfos) {
            if (info.id == id) return info;
        }
        return null;
    }

    /**
     * Replaces the widget of the same id.
     */
    public void add(WidgetInfo info) {
        remove(info.id);
        myInfos.add(info);
    }

    public void remove(int id) {
        WidgetInfo info = get(id);
        if (info != null) myInfos.remove(info);
    }

    public void readJson(JSONObject json) throws JSONException {
        myBackgroundAlpha = (float) json.optDouble("backgroundAlpha", DEFAULT_BACKGROUND_ALPHA);
        myInfos.clear();
        if (!json.has("widget")) return;
        JSONArray array = JsonUtil.toArray(json.get("widget"));
        for (int i = 0; i < array.length(); i++) {
            WidgetInfo info = WidgetInfo.fromJson(array.getJSONObject(i));
            if (info.id != -1 && info.locationId != null) add(info);
        }
    }

    public void writeJson(JSONObject json) throws JSONException {
        json.put("backgroundAlpha", myBackgroundAlpha);
        JSONArray array = new JSONArray();
        for (WidgetInfo info : myInfos) {
            JSONObject wo = new JSONObject();
            info.writeJson(wo);
            array.put(wo);
        }
        json.put("widget", array);
    }
}
