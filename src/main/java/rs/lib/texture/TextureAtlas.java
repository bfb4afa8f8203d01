package rs.lib.texture;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;

import rs.lib.json.JsonUtil;
import rs.lib.pixi.BaseTexture;
import rs.lib.pixi.Rectangle;
import rs.lib.pixi.Sprite;
import rs.lib.pixi.Texture;

/**
 * One texture holding many images, each a named frame (rectangle) of it. The description lists
 * the frames: {"frames": [{"name": "pencil", "x": 0, "y": 0, "width": 32, "height": 32}, ...]}
 * (numbers may be written as strings).
 */
public class TextureAtlas {

    private BaseTexture myBaseTexture;
    private final HashMap<String, Rectangle> myFrames = new HashMap<String, Rectangle>();

    public TextureAtlas(BaseTexture baseTexture, JSONObject description) {
        myBaseTexture = baseTexture;

        JSONArray frames = description.optJSONArray("frames");
        int n = frames == null ? 0 : frames.length();
        for (int i = 0; i < n; i++) {
            JSONObject frame = frames.optJSONObject(i);
            if (frame == null) continue;
            myFrames.put(frame.optString("name"), new Rectangle(
                    JsonUtil.getFloat(frame, "x", 0),
                    JsonUtil.getFloat(frame, "y", 0),
                    JsonUtil.getFloat(frame, "width", 0),
                    JsonUtil.getFloat(frame, "height", 0)));
        }
    }

    /**
     * A new texture showing the named frame, or null when the atlas has no such frame.
     */
    public Texture createTexture(String name) {
        Rectangle frame = myFrames.get(name);
        if (frame == null) return null;
        return new Texture(myBaseTexture, new Rectangle(frame.x, frame.y, frame.width, frame.height));
    }

    /**
     * A new sprite showing the named frame, or null when the atlas has no such frame.
     */
    public Sprite createImage(String name) {
        Texture texture = createTexture(name);
        return texture == null ? null : new Sprite(texture);
    }

    /**
     * Disposes the texture; the frames' textures and sprites must not be drawn after it.
     */
    public void dispose() {
        myBaseTexture.dispose();
    }
}
