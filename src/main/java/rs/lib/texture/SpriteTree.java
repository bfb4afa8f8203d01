package rs.lib.texture;

import org.json.JSONArray;
import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.pixi.BaseTexture;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Rectangle;
import rs.lib.pixi.Sprite;
import rs.lib.pixi.Texture;

/**
 * A tree of named display objects over one texture, built from a JSON node:
 * {"name", "type", "x", "y", "width", "height", "region": {"x", "y", "width", "height"},
 * "children": [nodes]} (numbers may be written as strings). A node of type "image" becomes a
 * Sprite showing its region of the texture, drawn at its width and height; any other node becomes
 * a container. Children are added in order.
 */
public class SpriteTree {

    /**
     * Scale of the texture to the size the tree stands for (1 unless the image was reduced).
     */
    public float scale = 1;

    private final BaseTexture myBaseTexture;
    private final JSONObject myJson;
    private DisplayObjectContainer myRoot;

    public SpriteTree(BaseTexture baseTexture, JSONObject json) {
        myBaseTexture = baseTexture;
        myJson = json;
    }

    public BaseTexture getBaseTexture() {
        return myBaseTexture;
    }

    /**
     * The display object of the root node, built on the first call and the same one afterwards.
     */
    public DisplayObjectContainer requestRoot() {
        if (myRoot == null) {
            myRoot = build(myJson);
        }
        return myRoot;
    }

    /**
     * A new display object built from the first node named key (depth first, the root
     * included), or null when there is none.
     */
    public DisplayObject buildDobForKey(String key) {
        JSONObject node = findNode(myJson, key);
        return node == null ? null : build(node);
    }

    /**
     * Disposes the texture; objects built from the tree must not be drawn after it.
     */
    public void dispose() {
        if (!myBaseTexture.isDisposed()) {
            myBaseTexture.dispose();
        }
    }

    private JSONObject findNode(JSONObject node, String name) {
        if (name.equals(node.optString("name", null))) return node;
        JSONArray children = node.optJSONArray("children");
        int n = children == null ? 0 : children.length();
        for (int i = 0; i < n; i++) {
            JSONObject child = children.optJSONObject(i);
            if (child == null) continue;
            JSONObject found = findNode(child, name);
            if (found != null) return found;
        }
        return null;
    }

    private DisplayObjectContainer build(JSONObject node) {
        DisplayObjectContainer dob;
        if ("image".equals(node.optString("type"))) {
            JSONObject region = node.optJSONObject("region");
            Rectangle frame = new Rectangle(
                    JsonUtil.getFloat(region, "x", 0),
                    JsonUtil.getFloat(region, "y", 0),
                    JsonUtil.getFloat(region, "width", 0),
                    JsonUtil.getFloat(region, "height", 0));
            Sprite image = new Sprite(new Texture(myBaseTexture, frame));
            float width = JsonUtil.getFloat(node, "width", frame.width);
            float height = JsonUtil.getFloat(node, "height", frame.height);
            if (frame.width != 0 && width != frame.width) image.setScaleX(width / frame.width);
            if (frame.height != 0 && height != frame.height) image.setScaleY(height / frame.height);
            dob = image;
        }
        else {
            dob = new DisplayObjectContainer();
        }

        dob.name = node.optString("name", null);
        dob.setX(JsonUtil.getFloat(node, "x", 0));
        dob.setY(JsonUtil.getFloat(node, "y", 0));

        JSONArray children = node.optJSONArray("children");
        int n = children == null ? 0 : children.length();
        for (int i = 0; i < n; i++) {
            JSONObject child = children.optJSONObject(i);
            if (child == null) continue;
            dob.addChild(build(child));
        }
        return dob;
    }
}
